/*
 * Shows one AdMob banner in a PopupWindow laid over the current LLActivity, driven by static entry
 * points. The static LL* methods reach one lazily built instance. Most of them post their work to
 * the UI thread, while consent, test device IDs and callbacks are set directly. Every init,
 * unit-ID change or resize goes through createBanner, which tears down the old AdView and popup,
 * builds new ones from size and position ordinals, and sends a request that reads the consent flag
 * and test device list at that moment. bannerShow records that showing was asked for and
 * bannerLoad records a loaded ad; the ad listener joins them, so a banner requested before its ad
 * arrives appears once it loads.
 */
package com.beldavel.LLAdmobManager;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.ActivityListenerImpl;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

public class LLAdmobManager
{
	private static final String TAG = LLAdmobManager.class.getSimpleName();
	private AdView banner;

	private BannerSize currentSize;
	private BannerPosition currentPosition;

	private BeldaVelCallbackProxy bannerClickCallback;
	private BeldaVelCallbackProxy loadAdCallback;

	private String[] testDevicesIds;
	private String unitId;
	private boolean isConsent;

	/**
	 * True only between onAdLoaded and the next createBanner or load failure; while it is false,
	 * showBanner only records the request.
	 */
	private boolean bannerLoad;
	/**
	 * Set by showBanner and cleared only by hideBanner, so it survives banner recreation and makes
	 * onAdLoaded show the newly loaded ad.
	 */
	private boolean bannerShow;

	/**
	 * Wraps the current AdView and is replaced by each createBanner; after destroyBanner the field
	 * still holds the dismissed popup.
	 */
	private PopupWindow popupWindow;

	/**
	 * Declared order matters because the int size codes from the static API are ordinals, so 0 is
	 * BannerType and 9 is InvalidType.
	 */
	enum BannerSize
	{
		BannerType,
		LargeBannerType,
		MediumRectangleType,
		FullBannerType,
		LeaderboardType,
		SkyscraperType,
		SmartBannerPortraitType,
		SmartBannerLandscapeType,
		FluidType,
		InvalidType,
	}

	/**
	 * Position codes are ordinals too, from 0 for AdPositionTop to 5 for AdPositionBottomRight.
	 */
	enum BannerPosition
	{
		AdPositionTop,
		AdPositionBottom,
		AdPositionTopLeft,
		AdPositionTopRight,
		AdPositionBottomLeft,
		AdPositionBottomRight,
	}

	/**
	 * Holder idiom: the instance, and the handler registration in its constructor, are created on
	 * the first getInstance call.
	 */
	private static class Singleton
	{
		private static final LLAdmobManager instance = new LLAdmobManager();

		private static LLAdmobManager getInstance()
		{
			return instance;
		}
	}

	private LLAdmobManager()
	{
		LLCustomDebug.logDebug(TAG, "Create LLAdmobManager");
		// Ties teardown of the AdView and its popup to the activity's onDestroy;
		// LLActivity.getSelfInstance must return the activity when the first static call is made.
		LLActivity.getSelfInstance().AddHandler(new ActivityListenerImpl() {
			@Override
			public void onDestroy() {
				destroyBanner();
			}
		});

		bannerClickCallback = new BeldaVelCallbackProxy();
		loadAdCallback = new BeldaVelCallbackProxy();
	}

	private static LLAdmobManager getInstance() {
		return Singleton.getInstance();
	}

	private void initialize(String appId,
							final String unitIdValue,
							final int sizeTypeValue,
							final int positionTypeValue) {
		LLCustomDebug.logDebug(TAG, "Init LLAdmobManager");
		Activity activity = getCurrentActivity();

		// An empty appId skips MobileAds.initialize but still creates the banner and loads it.
		if (!appId.equals("")) {
			MobileAds.initialize(activity, appId);
		}

		unitId = unitIdValue;
		createBanner(activity, sizeTypeValue, positionTypeValue);
	}

	private void setConsent(boolean isUsingConsent) {
		LLCustomDebug.logDebug(TAG, "setConsent " + isUsingConsent);
		isConsent = isUsingConsent;
	}

	private void changeUnitId(final String newUnitId) {
		// The same ID does nothing and triggers no reload; a new ID rebuilds the banner with its
		// current size and position.
		if (!unitId.equals(newUnitId)) {
			LLCustomDebug.logDebug(TAG, "Change unitId to " + newUnitId);
			unitId = newUnitId;
			createBanner(getCurrentActivity(), currentSize.ordinal(), currentPosition.ordinal());
		}
	}

	private void setTestDevicesIDs(final boolean isTestDevice, String[] testDevicesIdsValue) {
		// Passing false keeps the earlier list rather than clearing it, and a list only takes
		// effect on the next createBanner.
		if (isTestDevice) {
			testDevicesIds = testDevicesIdsValue;
		}
	}

	private void setCallbacks(final ILLLibSetCallback bannerClickCallbackValue,
							  final ILLLibSetCallback LoadAdCallbackValue) {
		bannerClickCallback.setCallback(bannerClickCallbackValue,
				BeldaVelCallbackProxy.HandlerMode.SaveThread);
		loadAdCallback.setCallback(LoadAdCallbackValue,
				BeldaVelCallbackProxy.HandlerMode.SaveThread);
	}

	private void resizeBanner(final int sizeTypeValue, final int positionTypeValue) {
		createBanner(getCurrentActivity(), sizeTypeValue, positionTypeValue);
	}

	private void setPositionBanner(final int positionTypeValue) {
		if (banner != null) {
			// The position is stored only while a banner exists; it is applied at once if the
			// banner is meant to be visible: showAtLocation ignores a showing popup, so it is
			// dismissed first.
			currentPosition = BannerPosition.values()[positionTypeValue];
			if (bannerShow) {
				popupWindow.dismiss();
				showPopUpWindow(currentPosition);
			}
		}
	}

	private void showBanner() {
		// Recorded before the load check so that a call made while the ad is still loading is
		// honored later by onAdLoaded.
		bannerShow = true;

		if (bannerLoad) {
			LLCustomDebug.logDebug(TAG, "showBanner");
			banner.setVisibility(View.VISIBLE);
			// The guard stops a repeated show from calling showAtLocation on a popup already on
			// screen and from resuming the AdView twice.
			if (!popupWindow.isShowing()) {
				showPopUpWindow(currentPosition);
				banner.resume();
			}
		}
	}

	private void hideBanner() {
		if (banner != null) {
			LLCustomDebug.logDebug(TAG, "hideBanner");
			// Cleared so that a load completing after the hide does not bring the banner back.
			bannerShow = false;
			banner.setVisibility(View.GONE);
			popupWindow.dismiss();
			// This pause pairs with the resume in showBanner.
			banner.pause();
		}
	}

	private Activity getCurrentActivity() {
		return LLActivity.getSelfInstance();
	}

	private void createBanner(Activity activity, final int sizeTypeValue, final int positionTypeValue) {
		LLCustomDebug.logDebug(TAG, "Create banner with unitId: " + unitId);
		if (banner != null) {
			destroyBanner();
		}

		// Reset so availability reports false, and showBanner only records intent, until the new
		// request succeeds.
		bannerLoad = false;
		banner = new AdView(activity);
		banner.setAdUnitId(unitId);
		banner.setAdListener(adListener);
		banner.setVisibility(View.GONE);

		// Ordinal lookup: sizeTypeValue 2 gives MediumRectangleType and positionTypeValue 1 gives
		// AdPositionBottom. A value outside the enum range throws ArrayIndexOutOfBoundsException
		// after the old banner is gone and before any request is sent.
		currentSize = BannerSize.values()[sizeTypeValue];
		currentPosition = BannerPosition.values()[positionTypeValue];

		// The size must be set before createPopupWindow, which sizes the popup from it.
		banner.setAdSize(getBannerAdSizeType(currentSize));
		createPopupWindow();

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		// Without consent, the npa extra asks AdMob for non-personalized ads.
		if (!isConsent) {
			LLCustomDebug.logDebug(TAG, "Disable personalized ads");
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}

		// Test IDs are added on each rebuild, so a list set after init applies from the next
		// change of unit ID or size onward.
		if (testDevicesIds != null) {
			for (int i = 0; i < testDevicesIds.length; i++) {
				adRequestBuilder.addTestDevice(testDevicesIds[i]);
			}
		}

		AdRequest adRequest = adRequestBuilder.build();
		LLCustomDebug.logDebug(TAG, "This device will receive test ads = "
				+ adRequest.isTestDevice(getCurrentActivity()));
		banner.loadAd(adRequest);
	}

	private void createPopupWindow() {
		Activity activity = getCurrentActivity();
		// A smart banner spans the parent's width; every other size is converted to pixels for
		// this activity's screen density.
		int width = (banner.getAdSize().equals(AdSize.SMART_BANNER))
				? ViewGroup.LayoutParams.MATCH_PARENT
				: banner.getAdSize().getWidthInPixels(activity);
		int height = banner.getAdSize().getHeightInPixels(activity);
		popupWindow = new PopupWindow(banner, width, height);

		// Copies the game window's system UI flags onto the popup content so the banner follows the
		// same system UI mode.
		int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		popupWindow.getContentView().setSystemUiVisibility(flags);
	}

	private void showPopUpWindow(BannerPosition positionTypeValue) {
		// The decor root is the anchor, and the zero offsets place the popup flush against the
		// edges chosen by gravity.
		View parent = getCurrentActivity().getWindow().getDecorView().getRootView();
		int position = getLayoutGravityForPositionCode(positionTypeValue);
		popupWindow.showAtLocation(parent, position, 0, 0);
	}

	private static int getLayoutGravityForPositionCode(BannerPosition positionType) {
		// AdPositionTop has no case of its own and takes this default.
		int layoutGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		switch (positionType) {
			case AdPositionBottom:
				layoutGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				break;
			case AdPositionTopLeft:
				layoutGravity = Gravity.TOP | Gravity.LEFT;
				break;
			case AdPositionTopRight:
				layoutGravity = Gravity.TOP | Gravity.RIGHT;
				break;
			case AdPositionBottomLeft:
				layoutGravity = Gravity.BOTTOM | Gravity.LEFT;
				break;
			case AdPositionBottomRight:
				layoutGravity = Gravity.BOTTOM | Gravity.RIGHT;
				break;
		}
		return layoutGravity;
	}

	private AdSize getBannerAdSizeType(BannerSize sizeType) {
		AdSize size;
		switch (sizeType) {
			case BannerType:
				size = AdSize.BANNER;
				break;

			case LargeBannerType:
				size = AdSize.LARGE_BANNER;
				break;

			case FullBannerType:
				size = AdSize.FULL_BANNER;
				break;

			case LeaderboardType:
				size = AdSize.LEADERBOARD;
				break;

			case MediumRectangleType:
				size = AdSize.MEDIUM_RECTANGLE;
				break;

			case FluidType:
				size = AdSize.FLUID;
				break;

			case SkyscraperType:
				size = AdSize.WIDE_SKYSCRAPER;
				break;

			case SmartBannerPortraitType:
			case SmartBannerLandscapeType:
				// Smart banner не позволяет устанавливать размер, размер вычисляется автоматически
				size = AdSize.SMART_BANNER;
				break;

			// InvalidType yields a zero-by-zero AdSize; with every constant listed, the default
			// branch is not reached.
			case InvalidType:
				size = new AdSize(0, 0);
				break;

			default:
				size = AdSize.BANNER;
				break;

		}

		return size;
	}

	private void destroyBanner() {
		if (banner != null) {
			// The popup is dismissed and the AdView is detached from its container before destroy.
			popupWindow.dismiss();
			ViewParent viewParent = banner.getParent();

			if (viewParent instanceof ViewGroup) {
				((ViewGroup) viewParent).removeView(banner);
			}

			banner.destroy();
			// Nulling the field tells createBanner, hideBanner and setPositionBanner that there is
			// no banner; bannerShow is left as it was.
			banner = null;
		}
	}

	private AdListener adListener = new AdListener()
	{
		@Override
		public void onAdLoaded() {
			LLCustomDebug.logDebug(TAG, "onAdLoaded");
			// Set before the showBanner call, which checks it.
			bannerLoad = true;
			if (bannerShow) {
				showBanner();
			}

			if (loadAdCallback != null)
				loadAdCallback.OnCallback(true);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			LLCustomDebug.logDebug(TAG, "onAdFailedToLoad with errorCode = " + String.valueOf(errorCode));
			bannerLoad = false;
			// Hides the view but leaves the popup and bannerShow unchanged; the load callback
			// receives false.
			banner.setVisibility(View.GONE);
			loadAdCallback.OnCallback(false);
		}

		@Override
		public void onAdOpened() {
			LLCustomDebug.logDebug(TAG, "onAdOpened");
		}

		@Override
		public void onAdLeftApplication() {
			LLCustomDebug.logDebug(TAG, "onAdLeftApplication");
			// Leaving the app after a tap is the only event forwarded to the click callback.
			bannerClickCallback.OnCallback();
		}

		@Override
		public void onAdClosed() {
			LLCustomDebug.logDebug(TAG, "onAdClosed");
		}
	};

	// STATIC

	public static void LLAdmobInit(final String appId,
								   final String unitIdValue,
								   final int sizeTypeValue,
								   final int positionTypeValue) {
		// Posted to the UI thread because it builds views; consent and test IDs set before this
		// call apply to the first request.
		getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getInstance().initialize(appId, unitIdValue, sizeTypeValue, positionTypeValue);
			}
		});
	}

	public static void LLAdmobSetUserConsent(final boolean isConsentValue) {
		// Runs on the caller's thread and only affects requests made by later banner creations.
		getInstance().setConsent(isConsentValue);
	}

	public static void LLAdmobChangeUnitId(final String unitIdValue) {
		getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getInstance().changeUnitId(unitIdValue);
			}
		});
	}

	public static void LLAdmobSetTestDevicesIDs(final boolean isTestDevice, final String[] testDevicesIDs) {
		getInstance().setTestDevicesIDs(isTestDevice, testDevicesIDs);
	}

	public static void LLAdmobRegisterCallbacks(final ILLLibSetCallback bannerClickCallback,
												final ILLLibSetCallback LoadAdCallback) {
		// Both proxies are created in the constructor, so registering later still routes events
		// that fire after this call.
		getInstance().setCallbacks(bannerClickCallback, LoadAdCallback);
	}

	public static void LLAdmobResize(final int newSizeTypeValue, final int newPositionTypeValue) {
		getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getInstance().resizeBanner(newSizeTypeValue, newPositionTypeValue);
			}
		});
	}

	public static void LLAdmobSetPosition(final int newPositionTypeValue) {
		getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getInstance().setPositionBanner(newPositionTypeValue);
			}
		});
	}


	public static void LLAdmobShowBanner() {
		getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getInstance().showBanner();
			}
		});
	}

	public static void LLAdmobHideBanner() {
		getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getInstance().hideBanner();
			}
		});
	}

	public static boolean LLAdmobIsBannerAvalaible() {
		// Read on the caller's thread; it is false from the start of each new request until
		// onAdLoaded.
		return getInstance().bannerLoad;
	}
}
