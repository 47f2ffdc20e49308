/*
 * Checks ShareDialog's share, permission, gallery and Instagram calls, and the package's
 * AlertDialog, against the callback codes they report. Each test starts the game activity and
 * passes this::record as the callback, so every answer lands in results as "code" or "code value".
 * Robolectric only records started activities and permission requests, so the tests play the
 * system's part: they close the recorded chooser, or answer a permission request, by calling
 * FoundationFragment directly. The tests call GameTestSupport.idle() before comparing results.
 * DeviceMediaScanner replaces MediaScannerConnection.scanFile through @Config, so saved files are
 * recorded in scan order instead of going to the media store.
 */
package org.galvivo.foundation.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.beldavel.GameTestSupport;
import com.beldavel.LLActivity.LLActivity;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.FoundationFragment;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareDialogTest.DeviceMediaScanner.class)
public class ShareDialogTest {

    /**
     * Both storage permissions, in this order; the tests grant both at once and answer requests
     * with two-element result arrays in the same order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The device's media scanner: it adds each file to the media store and answers with its URI.
     */
    @Implements(MediaScannerConnection.class)
    public static class DeviceMediaScanner {
        /**
         * Static, so it outlives each test's activity, and startGame must clear it. Entry i is the
         * (i+1)-th path scanned, and its URI ends in i+1.
         */
        static final List<String> scanned = new ArrayList<>();

        /**
         * Answers every path inside the call, so the listener runs before scanFile returns. The
         * MIME types are ignored, and the callback must be non-null because it is called
         * unchecked.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                scanned.add(path);
                // The number is the count after adding, so the first file scanned gets .../media/1
                // and the fourth .../media/4. The gallery test expects "1
                // /external/images/media/N", which is the path part of this URI.
                callback.onScanCompleted(path, Uri.parse("content://media/external/images/media/" + scanned.size()));
            }
        }
    }

    /**
     * Gives each test a fresh directory, used here for a file whose name has no extension.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<LLActivity> game;
    /**
     * Each callback appends one string, so toString() reads in call order, like "[2, 1, 1]".
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void startGame() {
        game = GameTestSupport.startGame();
        Foundation.setSharedFileProviderAuthorities("com.beldavel.LLActivity.fileprovider");
        DeviceMediaScanner.scanned.clear();
    }

    private FoundationFragment fragment() {
        // The tests feed chooser and permission results to this fragment by hand, because
        // Robolectric never answers them.
        return (FoundationFragment) game.get().getFragmentManager().findFragmentByTag("FoundationFragment");
    }

    private void record(int code) {
        // Matches callbacks that pass only a code; a share closed with RESULT_OK records "1".
        results.add(String.valueOf(code));
    }

    private void record(int code, String value) {
        // Matches callbacks that also pass a string. An empty value still leaves the space, giving
        // "3 " as in the missing-file test, while null would read "3 null".
        results.add(code + " " + value);
    }

    /** The chooser that the share opened, and its share intent. */
    private ShadowActivity.IntentForResult closeChooser(int resultCode) {
        // Taking the entry removes it from the queue, so each call closes the next chooser. A test
        // that wants to read the intent beforehand must peek at it, as the text test does.
        ShadowActivity.IntentForResult chooser = shadowOf(game.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Passing back the recorded request code lets the fragment match the result to the pending
        // share; the result data is null.
        fragment().onActivityResult(chooser.requestCode, resultCode, null);
        return chooser;
    }

    private static Intent shared(ShadowActivity.IntentForResult chooser) {
        // The chooser wraps the actual share intent in EXTRA_INTENT, which holds the text, type,
        // stream and flags checked below.
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Writes the bytes 1, 2, 3 into shared storage; the gallery test reads a copy back and expects
     * these same three bytes.
     */
    private File callersFile(String name) throws Exception {
        File file = new File(Foundation.getSharedStorage(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    @Test
    public void shareTextOpensTheChooserAndReportsItsResult() {
        ShareDialog.shareText("Share", "hello", this::record);
        // Peeks, leaving the entry for closeChooser to take and answer.
        ShadowActivity.IntentForResult chooser = shadowOf(game.get()).peekNextStartedActivityForResult();
        assertEquals("hello", shared(chooser).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", shared(chooser).getType());
        closeChooser(Activity.RESULT_OK);
        GameTestSupport.idle();
        // A single RESULT_OK close gives a single "1".
        assertEquals("[1]", results.toString());
    }

    @Test
    public void sharedImagesAreTemporaryWhileTheCallersFileIsKept() throws Exception {
        // The path the image shares write their data to before the chooser opens.
        File temporary = new File(Foundation.getSharedStorage(), "shared.png");
        ShareDialog.shareTextAndImageData("Share", "look", new byte[] {9, 9}, this::record);
        assertTrue(temporary.exists());
        Intent image = shared(closeChooser(Activity.RESULT_CANCELED));
        // The stream URI is built from the authority set in startGame plus the file name under
        // "shared". It carries a read grant so the receiving app can open it.
        assertEquals("content://com.beldavel.LLActivity.fileprovider/shared/shared.png", image.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((image.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The temporary image is gone once the chooser answers, even when the share was cancelled.
        assertFalse(temporary.exists());

        ShareDialog.shareTextAndBitmap("Share", "look", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), this::record);
        assertTrue(temporary.exists());
        closeChooser(Activity.RESULT_OK);
        assertFalse(temporary.exists());

        File mine = callersFile("mine.mp4");
        // Null text is accepted when a file is given; the share type comes from the MIME argument.
        ShareDialog.shareTextAndFileAtPath("Share", null, mine.getPath(), "video/mp4", this::record);
        assertEquals("video/mp4", shared(closeChooser(Activity.RESULT_OK)).getType());
        // Unlike shared.png, the caller's own file is kept after sharing.
        assertTrue(mine.exists());
        GameTestSupport.idle();
        // The cancelled chooser recorded 2; the two accepted ones recorded 1 each.
        assertEquals("[2, 1, 1]", results.toString());
    }

    @Test
    public void nothingToShareOrAMissingFileFails() {
        // Null text with nothing else, an empty image with null text, and a path to no file each
        // fail with 3, and no chooser is started for any of them.
        ShareDialog.shareText("Share", null, this::record);
        ShareDialog.shareTextAndImageData("Share", null, new byte[0], this::record);
        ShareDialog.shareTextAndFileAtPath("Share", "text", "/no/such/file.png", null, this::record);
        GameTestSupport.idle();
        assertEquals("[3, 3, 3]", results.toString());
        assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
    }

    @Test
    public void storagePermissionIsAskedOnlyWhenMissing() {
        // A fresh Robolectric application holds no permissions, so the check starts out false.
        assertFalse(ShareDialog.checkPermissions());
        // The test relies on requestPermissions taking the request code one above
        // getNextRequestCode().
        int requestCode = Foundation.getNextRequestCode() + 1;
        ShareDialog.requestPermissions(this::record);
        // Both results are 0 (PackageManager.PERMISSION_GRANTED), which gives the first "1".
        fragment().onRequestPermissionsResult(requestCode, STORAGE, new int[] {0, 0});
        shadowOf(game.get().getApplication()).grantPermissions(STORAGE);
        assertTrue(ShareDialog.checkPermissions());
        // With both permissions now granted, this second request reports 1 without any result
        // being fed to the fragment.
        ShareDialog.requestPermissions(this::record);
        GameTestSupport.idle();
        assertEquals("[1, 1]", results.toString());
    }

    @Test
    public void savedMediaGoesToPicturesAndIsScanned() throws Exception {
        // Granting up front lets the saves below write at once instead of asking first.
        shadowOf(game.get().getApplication()).grantPermissions(STORAGE);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // The four saves are scanned in call order, so their URIs end in 1 to 4 and scanned.get(i)
        // belongs to the (i+1)-th call.
        ShareDialog.saveImageDataToGallery(new byte[] {7, 7}, "Album", "shot.png", this::record);
        ShareDialog.saveBitmapToGallery(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), null, "bitmap.png", this::record);
        ShareDialog.saveImageFileToGallery(callersFile("photo.jpg").getPath(), "Album", this::record);
        ShareDialog.saveVideoFileToGallery(callersFile("clip.mp4").getPath(), null, this::record);
        GameTestSupport.idle();

        assertEquals("[1 /external/images/media/1, 1 /external/images/media/2, 1 /external/images/media/3,"
                + " 1 /external/images/media/4]", results.toString());
        // A named album becomes a subfolder of Pictures; with a null album, the bitmap lands in
        // Pictures itself.
        assertEquals(new File(pictures, "Album/shot.png").getPath(), DeviceMediaScanner.scanned.get(0));
        assertEquals(new File(pictures, "bitmap.png").getPath(), DeviceMediaScanner.scanned.get(1));
        File copy = new File(DeviceMediaScanner.scanned.get(2));
        assertEquals(new File(pictures, "Album"), copy.getParentFile());
        // A saved file is copied under a new name that starts with img_ and keeps the source's
        // .jpg extension; video copies start with mov_.
        assertTrue(copy.getName().startsWith("img_") && copy.getName().endsWith(".jpg"));
        assertTrue(new File(DeviceMediaScanner.scanned.get(3)).getName().startsWith("mov_"));
        byte[] copied = java.nio.file.Files.readAllBytes(copy.toPath());
        // The copy holds the same three bytes that callersFile wrote.
        assertArrayEquals(new byte[] {1, 2, 3}, copied);
    }

    @Test
    public void aMissingSourceFileOrOneWithoutAnExtensionIsNotSaved() throws Exception {
        shadowOf(game.get().getApplication()).grantPermissions(STORAGE);
        // A path to no file fails before anything is written or scanned.
        ShareDialog.saveImageFileToGallery("/no/such/photo.png", null, this::record);
        // A real file with no extension; the expected results show it fails for both the image
        // save and the video save.
        File plain = folder.newFile("photo");
        java.nio.file.Files.write(plain.toPath(), new byte[] {1});
        ShareDialog.saveImageFileToGallery(plain.getPath(), null, this::record);
        ShareDialog.saveVideoFileToGallery(plain.getPath(), null, this::record);
        GameTestSupport.idle();
        // Each failure passes an empty value, hence "3 " with a trailing space.
        assertEquals("[3 , 3 , 3 ]", results.toString());
        assertTrue(DeviceMediaScanner.scanned.isEmpty());
    }

    @Test
    public void refusedStoragePermissionIsDeniedForGoodOrUnauthorizedWhileItMayBeAskedAgain() {
        // Each request takes the next request code, so the second save below is answered with
        // requestCode + 1.
        int requestCode = Foundation.getNextRequestCode() + 1;
        ShareDialog.saveImageDataToGallery(new byte[] {1}, null, null, this::record);
        // Both results are -1 (PackageManager.PERMISSION_DENIED), and no rationale flag is set
        // yet; the expected results show this refusal reports 103.
        fragment().onRequestPermissionsResult(requestCode, STORAGE, new int[] {-1, -1});

        PackageManager packageManager = game.get().getPackageManager();
        // Once shouldShowRequestPermissionRationale answers true for both permissions, the same
        // refusal reports 102 instead.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        ShareDialog.saveImageDataToGallery(new byte[] {1}, null, null, this::record);
        fragment().onRequestPermissionsResult(requestCode + 1, STORAGE, new int[] {-1, -1});
        GameTestSupport.idle();
        assertEquals("[103 , 102 ]", results.toString());
        // Neither refused save reached the scanner.
        assertTrue(DeviceMediaScanner.scanned.isEmpty());
    }

    @Test
    public void instagramSharesOnlyWhereItResolves() throws Exception {
        // No activity in Robolectric's package manager takes the share yet, so both the check and
        // the share answer false.
        assertFalse(ShareDialog.canShareToInstagram());
        assertFalse(ShareDialog.shareImageDataToInstagram(new byte[] {1}));

        // Registering this component with an ACTION_SEND, DEFAULT-category filter for any data
        // type makes the share resolvable.
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.share.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(game.get().getPackageManager()).addActivityIfNotPresent(instagram);
        shadowOf(game.get().getPackageManager()).addIntentFilterForActivity(instagram, filter);

        assertTrue(ShareDialog.canShareToInstagram());
        assertTrue(ShareDialog.shareBitmapToInstagram(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        Intent started = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(instagram, started.getComponent());
        assertEquals("image/*", started.getType());
        assertTrue(ShareDialog.shareVideoFileToInstagram(callersFile("clip.mp4").getPath()));
        assertEquals("video/*", shadowOf(game.get()).getNextStartedActivity().getType());
        // A missing path and a null path both answer false.
        assertFalse(ShareDialog.shareImageFileToInstagram("/no/such/photo.png"));
        assertFalse(ShareDialog.shareImageFileToInstagram(null));
    }

    @Test
    public void alertDialogButtonsAndBackReportTheCallersCodes() {
        AlertDialogCallback callback = this::record;
        // As the assertions show, the negative button reports 11 and the back key reports 13; with
        // null neutral text, the neutral button is hidden.
        AlertDialog.show("Quit?", "Leave the game?", "Yes", 10, "No", 11, null, 12, 13, callback);
        GameTestSupport.idle();
        // The unqualified AlertDialog is this package's own class; the dialog shown on screen is
        // the framework's android.app.AlertDialog.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        AlertDialog.show("Quit?", "Leave the game?", "Yes", 10, "No", 11, null, 12, 13, callback);
        GameTestSupport.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog consumes the back key, closes, and reports the back code it was given.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.isShowing());
        GameTestSupport.idle();
        // The negative click came first, then the back key.
        assertEquals("[11, 13]", results.toString());
    }
}
