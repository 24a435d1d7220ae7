package com.android.providers.media;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host's media provider (authority "media"), for Robolectric runs only; a device
 * has its own. It keeps the images collection in SQLite and the files on disk under the external
 * storage folder, and files an image saved under RELATIVE_PATH Pictures/&lt;album&gt;/ in bucket
 * &lt;album&gt;, as Android does. Only the owning app deletes without asking: another app's image
 * needs create_delete_request, whose system prompt is answered with answerDeleteRequest.
 * An owner_package_name given on insert stands for an image another app saved.
 */
public class MediaProvider extends ContentProvider {

    private static final String TABLE = "images";

    private SQLiteDatabase db;
    private final List<Uri> askedDeletes = new ArrayList<>();

    /**
     * Registers a fresh provider for the "media" authority the way Robolectric registers any
     * provider (Robolectric.setupContentProvider), and returns it.
     */
    public static MediaProvider install() {
        try {
            return (MediaProvider) Class.forName("org.robolectric.Robolectric")
                    .getMethod("setupContentProvider", Class.class, String.class)
                    .invoke(null, MediaProvider.class, MediaStore.AUTHORITY);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Robolectric is needed to install the media stand-in", e);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.openOrCreateDatabase(getContext().getDatabasePath("external.db"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _display_name TEXT, mime_type TEXT, relative_path TEXT, bucket_display_name TEXT,"
                + " datetaken INTEGER, date_added INTEGER, _data TEXT, owner_package_name TEXT)");
        return true;
    }

    /** The id of an item Uri, or -1 for the collection; null when the Uri is not an image one. */
    private static Long idOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"images".equals(segments.get(1)) || !"media".equals(segments.get(2))) {
            return null;
        }
        return segments.size() > 3 ? Long.parseLong(segments.get(3)) : -1L;
    }

    private static String[] idArg(long id) {
        return new String[]{String.valueOf(id)};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Long id = idOf(uri);
        if (id == null) {
            return null;
        }
        if (id >= 0) {
            selection = "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(id));
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            selectionArgs = args.toArray(new String[0]);
        }
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (idOf(uri) == null) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File file = values.containsKey(MediaStore.MediaColumns.DATA)
                ? new File(values.getAsString(MediaStore.MediaColumns.DATA))
                : new File(new File(Environment.getExternalStorageDirectory(),
                relativePath == null ? Environment.DIRECTORY_PICTURES : relativePath),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (!values.containsKey(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)) {
            row.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
        }
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert(TABLE, null, row));
    }

    /** Deletes one image and its file; a missing one counts 0. Another app's image throws. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Long id = idOf(uri);
        if (id == null || id < 0) {
            return 0;
        }
        try (Cursor c = db.query(TABLE, new String[]{"owner_package_name"}, "_id=?", idArg(id), null, null, null)) {
            if (!c.moveToFirst()) {
                return 0;
            }
            if (!getContext().getPackageName().equals(c.getString(0))) {
                throw new SecurityException(getContext().getPackageName() + " has no access to " + uri);
            }
        }
        return remove(id);
    }

    private int remove(long id) {
        try (Cursor c = db.query(TABLE, new String[]{"_data"}, "_id=?", idArg(id), null, null, null)) {
            if (c.moveToFirst()) {
                new File(c.getString(0)).delete();
            }
        }
        return db.delete(TABLE, "_id=?", idArg(id));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Long id = idOf(uri);
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (id == null || id < 0 || c == null || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * create_delete_request (MediaStore.createDeleteRequest): remembers the images and returns the
     * PendingIntent of the system prompt.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) {
            return null;
        }
        ClipData clip = extras.getParcelable("clip_data");
        askedDeletes.clear();
        for (int i = 0; i < clip.getItemCount(); i++) {
            askedDeletes.add(clip.getItemAt(i).getUri());
        }
        Intent prompt = new Intent("com.android.providers.media.action.DELETE_REQUEST");
        prompt.setClipData(clip);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, prompt, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** The user's answer in the system's delete prompt: allowing deletes the asked images. */
    public void answerDeleteRequest(boolean allow) {
        if (allow) {
            for (Uri uri : askedDeletes) {
                remove(idOf(uri));
            }
        }
        askedDeletes.clear();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
