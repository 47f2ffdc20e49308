/*
 * Static helpers that share text and media through the Android chooser, copy images and videos
 * into the public Pictures directory, and hand files straight to Instagram. Chooser sharing first
 * writes in-memory images to a shared.png file under Foundation's shared storage. startShareIntent
 * then registers a ShareDialogListener under a fresh request code before launching the chooser, so
 * the outcome returns through that listener. Gallery saves pass through runWithStoragePermission,
 * write or copy the file, and run a media scan whose outcome reaches the GalleryCallback through
 * postCallback. Instagram helpers return a boolean at once and report no later outcome.
 */
package org.galvivo.foundation.dialogs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.RequestPermissionsHandler;
import org.galvivo.foundation.UnityThreadHandler;
import org.galvivo.foundation.callbacks.AndroidCallbackProxy1;

/**
 * Holds no instance state; every member is static and the private constructor prevents
 * instantiation.
 */
public final class ShareDialog {

    private ShareDialog() {
    }

    public static final int SHARE_DIALOG_RESULT_UNDEFINED           = 0;    // unknown result
    public static final int SHARE_DIALOG_RESULT_OK                  = 1;    // shared successfully or file saved
    public static final int SHARE_DIALOG_RESULT_CANCELLED           = 2;    // share dialog closed without selecting target application
    public static final int SHARE_DIALOG_RESULT_FAILED              = 3;    // operation failed
    public static final int SHARE_DIALOG_RESULT_NOT_SUPPORTED       = 100;  // no sharing applications found
    public static final int SHARE_DIALOG_RESULT_EMPTY_REQUEST       = 101;  // no data to share
    public static final int SHARE_DIALOG_RESULT_UNAUTHORIZED        = 102;  // storage access denied
    public static final int SHARE_DIALOG_RESULT_PERMISSION_DENIED   = 103;  // storage access permission denied
    
    /**
     * Returns false instead of throwing; if write fails the stream is closed and the partial file
     * removed.
     */
    private static boolean saveBytesToFile(@NonNull byte[] bytes, @NonNull File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return false;
        }
    }

    /**
     * Encodes the bitmap as PNG; the quality value 100 has no effect for lossless PNG. Returns
     * compress's own result, so a bitmap that fails to encode yields false even though the stream
     * opened, and any exception also yields false.
     */
    private static boolean saveBitmapToFile(@NonNull Bitmap bitmap, @NonNull File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return compressed;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds an ACTION_SEND intent and launches it wrapped in a chooser titled with title. text
     * and file are each optional and added only when present; a file goes in as an EXTRA_STREAM
     * URI from Foundation.getUriForSharedFile, with read permission granted to the receiving app.
     * cleanupAfterClose and the callback travel with the ShareDialogListener. That listener is
     * registered under the request code before startActivityForResult, so the result has a
     * listener to reach.
     */
    private static void startShareIntent(@Nullable String title, final @Nullable String text, final @Nullable File file,
                                         @NonNull String mimeType, boolean cleanupAfterClose,
                                         final @Nullable AndroidCallbackProxy1<Integer> callback) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // setTypeAndNormalize lower-cases the MIME type and drops parameters, so "Image/PNG"
        // becomes "image/png".
        shareIntent.setTypeAndNormalize(mimeType);
        if (text != null) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (file != null) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Foundation.getUriForSharedFile(file));
        }

        int requestCode = Foundation.getNextRequestCode();
        Foundation.addActivityLifecycleListener(new ShareDialogListener(requestCode, file, cleanupAfterClose, callback));
        Foundation.startActivityForResult(Intent.createChooser(shareIntent, title), requestCode);
    }

    /**
     * Only a null text fails at once with FAILED instead of opening a chooser; an empty string
     * still opens one.
     */
    public static void shareText(@Nullable String title, final @Nullable String text,
                                 final @Nullable AndroidCallbackProxy1<Integer> callback) {
        if (text == null) {
            // nothing to share, report error
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
            return;
        }
        
        startShareIntent(title, text, null, "text/plain", true, callback);
    }
    
    /**
     * A null or zero-length image falls back to text-only sharing. Example: no image and null text
     * ends with FAILED from shareText.
     */
    public static void shareTextAndImageData(@Nullable String title, @Nullable String text, @Nullable byte[] image,
                                             final @Nullable AndroidCallbackProxy1<Integer> callback) {
        if (image == null || image.length == 0) {
            shareText(title, text, callback);
            return;
        }

        // Every call reuses the fixed name shared.png, so a new share overwrites the previous
        // copy; this generated copy is passed with cleanupAfterClose true.
        File file = new File(Foundation.getSharedStorage(), "shared.png");
        if (!saveBytesToFile(image, file)) {
            // failed to create temporary share file, report error
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
            return;
        }

        startShareIntent(title, text, file, "image/png", true, callback);
    }

    /**
     * Same flow as shareTextAndImageData, but the bitmap is encoded to PNG instead of the bytes
     * being written as given.
     */
    public static void shareTextAndBitmap(@Nullable String title, @Nullable String text, @Nullable Bitmap image,
                                          final @Nullable AndroidCallbackProxy1<Integer> callback) {
        if (image == null) {
            shareText(title, text, callback);
            return;
        }

        File file = new File(Foundation.getSharedStorage(), "shared.png");
        if (!saveBitmapToFile(image, file)) {
            // failed to create temporary share file, report error
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
            return;
        }

        startShareIntent(title, text, file, "image/png", true, callback);
    }
    
    public static void shareTextAndFileAtPath(@Nullable String title, @Nullable String text, @Nullable String filePath,
                                              @Nullable String mimeType, final @Nullable AndroidCallbackProxy1<Integer> callback) {
        if (filePath == null || filePath.isEmpty()) {
            shareText(title, text, callback);
            return;
        }
        
        if (mimeType == null) {
            mimeType = "*/*";
        }

        File file = new File(filePath);
        if (!file.exists()) {
            // file not found
            UnityThreadHandler.post(callback, SHARE_DIALOG_RESULT_FAILED);
            return;
        }

        // The file is the caller's own path, not a copy made here, so cleanupAfterClose is false.
        startShareIntent(title, text, file, mimeType, false, callback);
    }
    
    /**
     * True only when both read and write external storage are granted; if either is missing the
     * result is false.
     */
    public static boolean checkPermissions() {
        return Foundation.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == Foundation.PERMISSION_STATE_GRANTED &&
                Foundation.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == Foundation.PERMISSION_STATE_GRANTED;
    }
    
    /**
     * Passes runWithStoragePermission's code through unchanged (OK, UNDEFINED or CANCELLED) and
     * posts it to callback through UnityThreadHandler. The gallery savers remap these codes; this
     * method does not.
     */
    public static void requestPermissions(final @Nullable AndroidCallbackProxy1<Integer> callback) {
        runWithStoragePermission(new GalleryPermissionsCallback() {
            @Override
            public void onComplete(int resultCode) {
                UnityThreadHandler.post(callback, resultCode);
            }
        });
    }
    
    /**
     * When both permissions are already held, it calls callback synchronously with OK and shows no
     * request. Otherwise it requests both permissions and folds the returned per-permission states
     * into one code.
     */
    private static void runWithStoragePermission(final @Nullable GalleryPermissionsCallback callback) {
        if (checkPermissions()) {
            if (callback != null) {
                callback.onComplete(SHARE_DIALOG_RESULT_OK);
            }
            return;
        }

        Foundation.requestPermissions(new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, new RequestPermissionsHandler() {
            @Override
            public void onComplete(String[] permissions, int[] grantResults, int[] permissionStates) {
                // Starting at OK means OK is reported when every state is GRANTED or the arrays
                // are empty. permissionStates is indexed up to permissions.length, so both arrays
                // are expected to be the same length.
                int permissionsResult = SHARE_DIALOG_RESULT_OK;
                // Any DENIED wins and stops the loop; an UNAUTHORIZED gives UNDEFINED unless a later
                // entry is DENIED. Example: states {UNAUTHORIZED, DENIED} give CANCELLED,
                // {UNAUTHORIZED, GRANTED} give UNDEFINED.
                for (int i = 0; i < permissions.length; ++i) {
                    if (permissionStates[i] == Foundation.PERMISSION_STATE_UNAUTHORIZED) {
                        permissionsResult = SHARE_DIALOG_RESULT_UNDEFINED;
                    } else if (permissionStates[i] == Foundation.PERMISSION_STATE_DENIED) {
                        permissionsResult = SHARE_DIALOG_RESULT_CANCELLED;
                        break;
                    }
                }
                if (callback != null) {
                    callback.onComplete(permissionsResult);
                }
            }
        });
    }
    
    @NonNull
    private static File getPublicDirectory(@NonNull String type, @Nullable String directory) {
        File dir = Environment.getExternalStoragePublicDirectory(type);
        if (directory != null && !directory.isEmpty()) {
            dir = new File(dir, directory);
        }
        dir.mkdirs();
        return dir;
    }

    @Nullable
    private static File createOutputFile(@Nullable String fileName, @NonNull String prefix, @NonNull String ext, @NonNull File dir) {
        if (fileName == null || fileName.isEmpty()) {
            try {
                return File.createTempFile(prefix, ext, dir);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return new File(dir, fileName);
        }
    }
    
    /**
     * Copies in to out with FileChannel.transferTo. Returns true only when every byte was
     * transferred and the output stream closed without error. Each opened stream is closed on
     * every path. A failure to close the input is ignored, but a failure to close the output
     * returns false even after a complete copy.
     */
    private static boolean copyFile(File in, File out) {
        boolean result = true;
        FileInputStream inStream = null;
        FileOutputStream outStream;
        try {
            inStream = new FileInputStream(in);
            outStream = new FileOutputStream(out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
            // outStream must be definitely assigned on this path because it is read after the try;
            // null marks it as never opened.
            outStream = null;
        }
        if (result) {
            try {
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                // A single transferTo call may copy fewer bytes than requested, so it is called
                // until the whole file is copied or it copies nothing more.
                long size = inChannel.size();
                long position = 0;
                long copied;
                do {
                    copied = inChannel.transferTo(position, size - position, outChannel);
                    position += copied;
                } while (copied > 0 && position < size);
                // If transferTo returns 0 before the end, position stays below size and the copy
                // reports false. Example: a 10-byte file copied as 6 then 4 bytes ends with
                // position 10 and true.
                result = position >= size;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        }
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                return false;
            }
        }
        return result;
    }
    
    /**
     * Delivers through UnityThreadHandler and turns a null resultValue into "", so receivers never
     * get null. A null callback drops the result.
     */
    private static void postCallback(@Nullable final GalleryCallback callback, final int resultCode, @Nullable final String resultValue) {
        if (callback != null) {
            UnityThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(resultCode, resultValue != null ? resultValue : "");
                }
            });
        }
    }
    
    private static void scanMediaFile(@Nullable File file, final @Nullable GalleryCallback callback) {
        if (file != null) {
            MediaScannerConnection.scanFile(Foundation.getApplicationContext(), new String[] { file.getAbsolutePath() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (uri != null) {
                        postCallback(callback, SHARE_DIALOG_RESULT_OK, uri.getPath());
                    } else {
                        postCallback(callback, SHARE_DIALOG_RESULT_FAILED, null);
                    }
                }
            });
        } else {
            postCallback(callback, SHARE_DIALOG_RESULT_EMPTY_REQUEST, null);
        }
    }

    /**
     * Parameters are final because the save may run later, inside the permission result, rather
     * than during this call.
     */
    public static void saveBitmapToGallery(final @NonNull Bitmap bitmap, final @Nullable String album,
                                           final @Nullable String fileName, final @Nullable GalleryCallback callback) {
        runWithStoragePermission(new GalleryPermissionsCallback() {
            @Override
            public void onComplete(int resultCode) {
                if (resultCode == SHARE_DIALOG_RESULT_OK) {
                    saveBitmapToGalleryInternal(bitmap, album, fileName, callback);
                } else {
                    // UNDEFINED maps to UNAUTHORIZED; any other non-OK code, including CANCELLED,
                    // maps to PERMISSION_DENIED.
                    postCallback(callback, resultCode == SHARE_DIALOG_RESULT_UNDEFINED ? SHARE_DIALOG_RESULT_UNAUTHORIZED :
                                                                                         SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
                }
            }
        });
    }

    /**
     * Writes the bitmap as PNG into Pictures or Pictures/album. It uses fileName when given,
     * otherwise a generated img_ name ending in .png; a given fileName is used as is, with no .png
     * added.
     */
    private static void saveBitmapToGalleryInternal(@NonNull Bitmap bitmap, @Nullable String album,
                                                    @Nullable String filename, final @Nullable GalleryCallback callback) {
        File imageDir = getPublicDirectory(Environment.DIRECTORY_PICTURES, album);
        File imageFile = createOutputFile(filename, "img_", ".png", imageDir);
        if (imageFile != null && saveBitmapToFile(bitmap, imageFile)) {
            scanMediaFile(imageFile, callback);
        } else {
            // failed to save bitmap, report error
            postCallback(callback, SHARE_DIALOG_RESULT_FAILED, null);
        }
    }

    /**
     * Same permission gate and code mapping as saveBitmapToGallery, but with raw bytes instead of
     * a bitmap.
     */
    public static void saveImageDataToGallery(final @NonNull byte[] imageData, final @Nullable String album,
                                              final @Nullable String fileName, final @Nullable GalleryCallback callback) {
        runWithStoragePermission(new GalleryPermissionsCallback() {
            @Override
            public void onComplete(int resultCode) {
                if (resultCode == SHARE_DIALOG_RESULT_OK) {
                    saveImageDataToGalleryInternal(imageData, album, fileName, callback);
                } else {
                    postCallback(callback, resultCode == SHARE_DIALOG_RESULT_UNDEFINED ? SHARE_DIALOG_RESULT_UNAUTHORIZED :
                                                                                         SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
                }
            }
        });
    }

    /**
     * The bytes are written unchanged, yet a generated name always ends in .png whatever format
     * the data has.
     */
    private static void saveImageDataToGalleryInternal(@NonNull byte[] imageData, @Nullable String album,
                                                       @Nullable String filename, final @Nullable GalleryCallback callback) {
        File imageDir = getPublicDirectory(Environment.DIRECTORY_PICTURES, album);
        File imageFile = createOutputFile(filename, "img_", ".png", imageDir);
        if (imageFile != null && saveBytesToFile(imageData, imageFile)) {
            scanMediaFile(imageFile, callback);
        } else {
            // failed to save image, report error
            postCallback(callback, SHARE_DIALOG_RESULT_FAILED, null);
        }
    }

    /**
     * The destination name is always generated here because there is no fileName parameter.
     */
    public static void saveImageFileToGallery(final @NonNull String path, final @Nullable String album,
                                              final @Nullable GalleryCallback callback) {
        runWithStoragePermission(new GalleryPermissionsCallback() {
            @Override
            public void onComplete(int resultCode) {
                if (resultCode == SHARE_DIALOG_RESULT_OK) {
                    saveImageFileToGalleryInternal(path, album, callback);
                } else {
                    postCallback(callback, resultCode == SHARE_DIALOG_RESULT_UNDEFINED ? SHARE_DIALOG_RESULT_UNAUTHORIZED :
                                                                                         SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
                }
            }
        });
    }

    private static void saveImageFileToGalleryInternal(@NonNull String path, @Nullable String album,
                                                       final @Nullable GalleryCallback callback) {
        // A missing source reports FAILED before any directory is created.
        File imageSrc = new File(path);
        if (!imageSrc.exists()) {
            postCallback(callback, SHARE_DIALOG_RESULT_FAILED, null);
            return;
        }

        File imageDir = getPublicDirectory(Environment.DIRECTORY_PICTURES, album);
        // The extension is taken from the last "." in the path; a path with no dot has none, and
        // saving it is reported as a failure.
        int extensionStart = path.lastIndexOf(".");
        // Example: a source ending in photo.jpg yields .jpg, so the copy gets a name of the form
        // img_ plus a generated part plus .jpg.
        File imageDst = extensionStart < 0 ? null : createOutputFile(null, "img_", path.substring(extensionStart), imageDir);
        if (imageDst != null && copyFile(imageSrc, imageDst)) {
            scanMediaFile(imageDst, callback);
        } else {
            // failed to save image, report error
            postCallback(callback, SHARE_DIALOG_RESULT_FAILED, null);
        }
    }

    /**
     * Same permission gate and code mapping as the image variants.
     */
    public static void saveVideoFileToGallery(final @NonNull String path, final @Nullable String album,
                                              final @Nullable GalleryCallback callback) {
        runWithStoragePermission(new GalleryPermissionsCallback() {
            @Override
            public void onComplete(int resultCode) {
                if (resultCode == SHARE_DIALOG_RESULT_OK) {
                    saveVideoFileToGalleryInternal(path, album, callback);
                } else {
                    postCallback(callback, resultCode == SHARE_DIALOG_RESULT_UNDEFINED ? SHARE_DIALOG_RESULT_UNAUTHORIZED :
                                                                                         SHARE_DIALOG_RESULT_PERMISSION_DENIED, null);
                }
            }
        });
    }

    private static void saveVideoFileToGalleryInternal(@NonNull String path, @Nullable String album,
                                                       final @Nullable GalleryCallback callback) {
        File videoSrc = new File(path);
        if (!videoSrc.exists()) {
            postCallback(callback, SHARE_DIALOG_RESULT_FAILED, null);
            return;
        }

        // Follows saveImageFileToGalleryInternal's directory and extension rule, with a mov_
        // prefix instead of img_.
        File videoDir = getPublicDirectory(Environment.DIRECTORY_PICTURES, album);
        int extensionStart = path.lastIndexOf(".");
        File videoDst = extensionStart < 0 ? null : createOutputFile(null, "mov_", path.substring(extensionStart), videoDir);
        if (videoDst != null && copyFile(videoSrc, videoDst)) {
            scanMediaFile(videoDst, callback);
        } else {
            // failed to save video, report error
            postCallback(callback, SHARE_DIALOG_RESULT_FAILED, null);
        }
    }

    @Nullable
    private static Intent createInstagramIntent(@Nullable File file, @Nullable String mimeType) {
        if (file != null && !file.exists()) {
            return null;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType != null ? mimeType : "*/*");
        
        if (file != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Foundation.getUriForSharedFile(file));
        }

        shareIntent.setPackage("com.instagram.android");

        boolean isInstalled = false;
        // MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents in the default
        // category. The first one whose package starts with the Instagram name is pinned with
        // setClassName, so the launch goes straight to it.
        List<ResolveInfo> resInfoList = Foundation.getApplication().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resInfo : resInfoList) {
            if (resInfo.activityInfo.packageName.startsWith("com.instagram.android")) {
                shareIntent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                isInstalled = true;
                break;
            }
        }
        
        return isInstalled ? shareIntent : null;
    }
    
    public static boolean canShareToInstagram() {
        return createInstagramIntent(null, null) != null;
    }

    /**
     * False when the file is missing or Instagram cannot be resolved. True means only that the
     * activity was started, not that anything was posted.
     */
    public static boolean shareFileToInstagram(@NonNull File file, @NonNull String mimeType) {
        Intent shareIntent = createInstagramIntent(file, mimeType);
        if (shareIntent == null) {
            return false;
        }

        Foundation.startActivity(shareIntent);
        return true;
    }
    
    public static boolean shareBitmapToInstagram(@Nullable Bitmap image) {
        if (image == null) {
            return false;
        }

        File file = new File(Foundation.getSharedStorage(), "shared.png");
        if (!saveBitmapToFile(image, file)) {
            return false;
        }

        return shareFileToInstagram(file, "image/*");
    }

    /**
     * Only null is rejected here; unlike shareTextAndImageData, a zero-length array is not turned
     * away up front.
     */
    public static boolean shareImageDataToInstagram(@Nullable byte[] image) {
        if (image == null) {
            return false;
        }

        File file = new File(Foundation.getSharedStorage(), "shared.png");
        if (!saveBytesToFile(image, file)) {
            return false;
        }

        return shareFileToInstagram(file, "image/*");
    }
    
    /**
     * Only a null path is rejected here. An empty or missing path returns false from
     * createInstagramIntent, because that File does not exist.
     */
    public static boolean shareImageFileToInstagram(@Nullable String filePath) {
        if (filePath == null) {
            return false;
        }

        return shareFileToInstagram(new File(filePath), "image/*");
    }

    public static boolean shareVideoFileToInstagram(@Nullable String filePath) {
        if (filePath == null) {
            return false;
        }

        return shareFileToInstagram(new File(filePath), "video/*");
    }
}
