/*
 * Routes each content URI through the matcher to a table and, for patterns ending in a number, to
 * the column that number must equal; query and insert then work on an in-memory SQLite database
 * built in onCreate.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's media provider (authority "media"), SQLite-backed: it answers the
 * URIs, columns, selections and sort orders that MediaList sends, takes rows through
 * ContentResolver.insert on the same URIs, and makes a mini thumbnail, as the device does, when
 * Thumbnails.getThumbnail opens an image or video. Registered with
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
public class MediaProvider extends ContentProvider {
    private static final String[] TABLES = {
        "images (_id INTEGER PRIMARY KEY, title TEXT, width INTEGER, height INTEGER, orientation INTEGER, datetaken INTEGER,"
            + " _size INTEGER, date_modified INTEGER, _data TEXT, bucket_id TEXT, bucket_display_name TEXT)",
        "video (_id INTEGER PRIMARY KEY, title TEXT, width INTEGER, height INTEGER, resolution TEXT, duration INTEGER,"
            + " datetaken INTEGER, _size INTEGER, date_modified INTEGER, _data TEXT)",
        "audio (_id INTEGER PRIMARY KEY, album_id INTEGER, title TEXT, title_key TEXT, artist TEXT, album TEXT,"
            + " duration INTEGER, year INTEGER, _size INTEGER, date_modified INTEGER, _data TEXT)",
        "albums (_id INTEGER PRIMARY KEY, album_art TEXT)",
        "genres (_id INTEGER PRIMARY KEY, audio_id INTEGER, name TEXT)",
        "image_thumbs (_id INTEGER PRIMARY KEY, image_id INTEGER, kind INTEGER, _data TEXT)",
        "video_thumbs (_id INTEGER PRIMARY KEY, video_id INTEGER, kind INTEGER, _data TEXT)",
    };
    /** Per URI pattern: its table, and the column that the pattern's number selects (or null). */
    private static final String[][] ROUTES = {
        { "external/images/media", "images", null },
        { "external/images/media/#", "images", "_id" },
        { "external/video/media", "video", null },
        { "external/video/media/#", "video", "_id" },
        { "external/audio/media", "audio", null },
        { "external/audio/media/#/genres", "genres", "audio_id" },
        { "external/audio/albums", "albums", null },
        { "external/audio/albums/#", "albums", "_id" },
        { "external/images/thumbnails", "image_thumbs", null },
        { "external/video/thumbnails", "video_thumbs", null },
    };
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        for (int i = 0; i < ROUTES.length; i++) {
            matcher.addURI(MediaStore.AUTHORITY, ROUTES[i][0], i);
        }
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
        return true;
    }

    private String[] route(Uri uri) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return ROUTES[match];
    }

    /** The number in the URI, which the route's column must equal. */
    private static String routeId(Uri uri, String[] route) {
        return uri.getPathSegments().get(route[0].split("/").length - (route[0].endsWith("#") ? 1 : 2));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] route = route(uri);
        if (route[2] != null) {
            selection = route[2] + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
            String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = routeId(uri, route);
            if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            selectionArgs = args;
        }
        return db.query(route[1], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] route = route(uri);
        values = new ContentValues(values);
        if (route[2] != null) values.put(route[2], routeId(uri, route));
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        if (route[1].equals("images") && data != null && !values.containsKey(MediaStore.Images.ImageColumns.BUCKET_ID)) {
            // As the device does: a bucket is the folder that holds the file.
            File folder = new File(data).getAbsoluteFile().getParentFile();
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, String.valueOf(folder.getPath().toLowerCase().hashCode()));
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
        }
        if (route[1].equals("audio") && !values.containsKey(MediaStore.Audio.AudioColumns.TITLE_KEY)) {
            values.put(MediaStore.Audio.AudioColumns.TITLE_KEY, MediaStore.Audio.keyFor(values.getAsString(MediaStore.MediaColumns.TITLE)));
        }
        return ContentUris.withAppendedId(uri, db.insert(route[1], null, values));
    }

    /** Opening an image or video for a thumbnail makes its mini thumbnail, as the device does. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String[] route = route(uri);
        if (!"_id".equals(route[2]) || route[1].equals("albums")) throw new FileNotFoundException("No thumbnail for " + uri);
        String id = routeId(uri, route);
        try (Cursor media = db.query(route[1], new String[] { "_id" }, "_id = ?", new String[] { id }, null, null, null)) {
            if (!media.moveToFirst()) throw new FileNotFoundException("No media " + uri);
        }
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails/" + route[1] + id + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        ContentValues thumb = new ContentValues();
        thumb.put(route[1].equals("images") ? "image_id" : "video_id", id);
        thumb.put("kind", MediaStore.Images.Thumbnails.MINI_KIND);
        thumb.put("_data", file.getAbsolutePath());
        db.insert(route[1].equals("images") ? "image_thumbs" : "video_thumbs", null, thumb);
        // Robolectric's default graphics can't decode what is returned here (its ImageDecoder is
        // null), so the thumbnail is made and recorded but its bitmap not handed back.
        throw new FileNotFoundException("Thumbnail made at " + file + ", not decoded here");
    }

    @Override
    public String getType(Uri uri) {
        // Always null for every URI in this stub, unlike the platform's media provider, which
        // returns the item's or directory's MIME type.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and ignores its arguments here, always returning 0, whereas the
        // platform's media provider removes the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no row and ignores its arguments here, always returning 0, whereas the
        // platform's media provider updates the matching rows.
        return 0;
    }
}
