package storage;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import com.velradex.greeting.cards.marker.media.Media;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Saves cards into the gallery album and removes them again through MediaStore. A removal that
 * needs the user's consent returns the system's IntentSender instead of deleting.
 */
public class MediaDeleteHelper {

    /**
     * Stores the bitmap as captureTime.jpg in the album and returns its content Uri, or null when
     * nothing could be saved. The caller's disposables are not used here.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, long captureTime, CompositeDisposable disposables) {
        String name = captureTime + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, captureTime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/All Greeting Card Maker/");
        } else {
            File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "All Greeting Card Maker");
            album.mkdirs();
            values.put(MediaStore.Images.Media.DATA, new File(album, name).getAbsolutePath());
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            resolver.delete(uri, null, null);
            return null;
        }
    }

    /**
     * Deletes the card when the app may do so and returns null; a card that is already gone also
     * gives null. Otherwise returns the request that asks the user.
     */
    public static IntentSender createDeleteRequest(Context context, Media media) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse(media.getPath());
        try {
            resolver.delete(uri, null, null);
            return null;
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return MediaStore.createDeleteRequest(resolver, Collections.singletonList(uri)).getIntentSender();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                return ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
            }
            throw e;
        }
    }

    /**
     * One system request that deletes all the given cards once the user agrees.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    public static IntentSender requestDeleteAll(Context context, ArrayList<Media> mediaList) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Media media : mediaList) {
            uris.add(Uri.parse(media.getPath()));
        }
        return MediaStore.createDeleteRequest(context.getContentResolver(), uris).getIntentSender();
    }
}
