package com.velradex.greeting.cards.marker;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Removes a saved card given its content Uri string or file path. A card that is already gone is
 * ignored, and no error reaches the caller.
 */
public class FileDeleter {

    public FileDeleter(Context context, String path) {
        try {
            Uri uri = Uri.parse(path);
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                context.getContentResolver().delete(uri, null, null);
            } else {
                new File(path).delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
