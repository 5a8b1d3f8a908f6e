/*
 * Reads the device's external media tables through a ContentResolver and turns each row into a
 * Bundle of plain values. Every list method runs one query, reads columns by name, skips rows that
 * lack required columns, and stores one Bundle per key in a LinkedHashMap, so the map keeps the
 * query's sort order. Each map is dumped to the debug log after the cursor is closed. The
 * thumbnail helpers look up a stored mini thumbnail, ask the platform to generate one if none is
 * found, and query again. Audio rows also pull an album artwork path and a genre name through two
 * further queries per track.
 */
package com.brilavan.medialist;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.GenresColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;

import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MediaList {
    /**
     * Log tag for every message written by this class; MediaListJson uses the same string.
     */
    public static final String TAG = "MediaList";

    //////////////////////////////////////////////////////////////////////
    //                                Image                             //
    //////////////////////////////////////////////////////////////////////

    public static Map<String, Bundle> getImageBucketMap(ContentResolver cr) {
        // Groups external images by BUCKET_ID into one Bundle per bucket holding "title", "date",
        // "imgid" and "count".
        Map<String, Bundle> bucketMap = new LinkedHashMap<String, Bundle>();
        String[] projections = new String[] { ImageColumns._ID, ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns.BUCKET_ID, ImageColumns.DATE_TAKEN };	    
        // Newest first, so the first row seen for a bucket is its most recent image, and the
        // LinkedHashMap orders buckets by their newest image.
        final String orderBy = ImageColumns.DATE_TAKEN + " DESC";

        Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI, projections, null, null, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Bundle bundle = null;
                int imgidCol = cursor.getColumnIndex(ImageColumns._ID);
                int bucketIdCol = cursor.getColumnIndex(ImageColumns.BUCKET_ID);
                int bucketTitleCol = cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
                int dateCol = cursor.getColumnIndex(ImageColumns.DATE_TAKEN);

                // A row without an id, bucket id or bucket name is skipped and is not counted in
                // any bucket.
                if (imgidCol == -1 || bucketIdCol == -1 || bucketTitleCol == -1) continue;

                String bucketId = cursor.getString(bucketIdCol);

                // Later rows of a known bucket only raise its count: a bucket with three images
                // ends with "count" 3 and keeps the id and date of its newest one.
                if (bucketMap.containsKey(bucketId)) {
                    bundle = bucketMap.get(bucketId);
                    int size = bundle.getInt("count");
                    size++;
                    bundle.putInt("count", size);
                } else {
                    // First row of a bucket sets its title, date and representative image id;
                    // DATE_TAKEN is in milliseconds and is divided by 1000 to store seconds.
                    bundle = new Bundle();

                    String imgId = cursor.getString(imgidCol);			   		
                    String bucketTitle = cursor.getString(bucketTitleCol);			   		

                    bundle.putString("title", bucketTitle);
                    if (dateCol != -1) 
                        bundle.putLong("date", cursor.getLong(dateCol) / 1000);
                    bundle.putString("imgid", imgId);
                    bundle.putInt("count", 1);
                    bucketMap.put(bucketId, bundle);
                }
            }
            // The cursor is closed before logging, since the dump reads only the finished map.
            cursor.close();

            // Debug dump of every bucket; each key is read with the same type it was stored with.
            for (Map.Entry<String, Bundle> entry : bucketMap.entrySet()) {
                String key = entry.getKey();
                Log.d(TAG, key + ": ");
                Bundle bundle = bucketMap.get(key);
                Set<String> fields = bundle.keySet();
                for (String field : fields) {
                    if (field.equals("count")) {
                        Log.d(TAG, "++++" + field + " : " + bundle.getInt(field));
                    } else if (field.equals("date")) {
                        Log.d(TAG, "++++" + field + " : " + bundle.getLong(field));
                    } else {
                        Log.d(TAG, "++++" + field + " : " + bundle.getString(field));
                    }
                }
            }
        }
        // When the query returns a null cursor, the map is returned empty.
        return bucketMap;
    }

    public static Map<String, Bundle> getImageMap(ContentResolver cr, String bucketId) {
        // Lists the images of one bucket, keyed by image _ID, newest modification first.
        Map<String, Bundle> imageMap = new LinkedHashMap<String,Bundle>();
        String[] projections = new String[] { ImageColumns._ID, ImageColumns.TITLE, ImageColumns.WIDTH, ImageColumns.HEIGHT, ImageColumns.ORIENTATION,
            ImageColumns.DATE_TAKEN, ImageColumns.SIZE, ImageColumns.DATE_MODIFIED, ImageColumns.DATA, }; 
        // The bucket id is bound through the "?" placeholder rather than written into the SQL
        // text.
        final String where = ImageColumns.BUCKET_ID + "=?";
        final String[] whereArgs = { bucketId };
        final String orderBy = ImageColumns.DATE_MODIFIED + " DESC";

        Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI, projections, where, whereArgs, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Bundle bundle = null;
                int imgidCol = cursor.getColumnIndex(ImageColumns._ID);
                int titleCol = cursor.getColumnIndex(ImageColumns.TITLE);
                int widthCol = cursor.getColumnIndex(ImageColumns.WIDTH);
                int heightCol = cursor.getColumnIndex(ImageColumns.HEIGHT);
                int orientationCol = cursor.getColumnIndex(ImageColumns.ORIENTATION);
                int dateCol = cursor.getColumnIndex(ImageColumns.DATE_TAKEN);
                int sizeCol = cursor.getColumnIndex(ImageColumns.SIZE);
                int mtimeCol = cursor.getColumnIndex(ImageColumns.DATE_MODIFIED);
                int dataCol = cursor.getColumnIndex(ImageColumns.DATA);

                // Rows without an id, title or file path are skipped; the other columns are
                // optional and are only stored when present.
                if (imgidCol == -1 || titleCol == -1 || dataCol == -1) continue;

                bundle = new Bundle();
                String id = cursor.getString(imgidCol);
                bundle.putString("title", cursor.getString(titleCol));
                if (widthCol != -1)
                    bundle.putInt("width", cursor.getInt(widthCol));
                if (heightCol != -1)
                    bundle.putInt("height", cursor.getInt(heightCol));
                if (orientationCol != -1)
                    bundle.putInt("orientation", cursor.getInt(orientationCol));
                // DATE_TAKEN is scaled from milliseconds to seconds, while DATE_MODIFIED below is
                // stored exactly as read.
                if (dateCol != -1)
                    bundle.putLong("date", cursor.getLong(dateCol) / 1000);
                if (sizeCol != -1)
                    bundle.putLong("size", cursor.getLong(sizeCol));
                if (mtimeCol != -1)
                    bundle.putLong("mtime", cursor.getLong(mtimeCol));
                bundle.putString("uri", "file://" + cursor.getString(dataCol));
                // A repeated _ID would replace the earlier Bundle but keep its original position
                // in the map.
                imageMap.put(id, bundle);
            }
            cursor.close();

            for (Map.Entry<String, Bundle> entry : imageMap.entrySet()) {
                String key = entry.getKey();
                Log.d(TAG, key + ": ");
                Bundle bundle = imageMap.get(key);
                Set<String> fields = bundle.keySet();
                for (String field : fields) {
                    // Keys are logged as strings, longs or ints to match how they were stored.
                    if (field.equals("title") || field.equals("uri") || field.equals("thumb")) {
                        Log.d(TAG, "----" + field + " : " + bundle.getString(field));
                    } else if (field.equals("date") || field.equals("size") || field.equals("mtime")) {
                        Log.d(TAG, "----" + field + " : " + bundle.getLong(field));
                    } else {
                        Log.d(TAG, "----" + field + " : " + bundle.getInt(field));
                    }
                }
            }
        }
        return imageMap;
    }

    public static String getImgThumbUri(ContentResolver cr, long id) {
        // Returns the file path of the image's mini thumbnail, or "" if none can be found even
        // after asking for one to be generated.
        String uri = "";
        final String[] projections = new String[] { Thumbnails.DATA };
        Cursor cursor = Thumbnails.queryMiniThumbnail(cr, id, Thumbnails.MINI_KIND, projections);
        // No cursor, or a cursor with no rows, means no mini thumbnail is stored yet for this
        // image.
        if (cursor == null || !cursor.moveToFirst() || cursor.getCount() <= 0) {
            Log.d(TAG, "Gen thumbnail");
            if (cursor != null) cursor.close();
            // The returned bitmap is ignored; the call is made so that a thumbnail row exists for
            // the second query.
            Thumbnails.getThumbnail(cr, id, Thumbnails.MINI_KIND, null);
            cursor = Thumbnails.queryMiniThumbnail(cr, id, Thumbnails.MINI_KIND, projections);
        }
        // After a second miss the method keeps the "" default.
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            uri = cursor.getString(0);
        }
        // The cursor is closed on every path, including the null check for a query that failed.
        if (cursor != null) cursor.close();
        return uri;
    }

    //////////////////////////////////////////////////////////////////////
    //                                Video                             //
    //////////////////////////////////////////////////////////////////////

    public static Map<String, Bundle> getVideoMap(ContentResolver cr) {
        // Lists all external videos, keyed by _ID, newest modification first, with width and
        // height always present.
        Map<String, Bundle> videoMap = new LinkedHashMap<String,Bundle>();
        String[] projections = new String[] { VideoColumns._ID, VideoColumns.TITLE, VideoColumns.WIDTH, VideoColumns.HEIGHT, VideoColumns.RESOLUTION,
            VideoColumns.DURATION, VideoColumns.DATE_TAKEN, VideoColumns.SIZE, VideoColumns.DATE_MODIFIED, VideoColumns.DATA }; 
        final String orderBy = VideoColumns.DATE_MODIFIED + " DESC";

        Cursor cursor = cr.query(Video.Media.EXTERNAL_CONTENT_URI, projections, null, null, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Bundle bundle = null;
                int idCol = cursor.getColumnIndex(VideoColumns._ID);
                int titleCol = cursor.getColumnIndex(VideoColumns.TITLE);
                int widthCol = cursor.getColumnIndex(VideoColumns.WIDTH);
                int heightCol = cursor.getColumnIndex(VideoColumns.HEIGHT);
                int resolutionCol = cursor.getColumnIndex(VideoColumns.RESOLUTION);
                int durationCol = cursor.getColumnIndex(VideoColumns.DURATION);
                int dateCol = cursor.getColumnIndex(VideoColumns.DATE_TAKEN);
                int sizeCol = cursor.getColumnIndex(VideoColumns.SIZE);
                int mtimeCol = cursor.getColumnIndex(VideoColumns.DATE_MODIFIED);
                int dataCol = cursor.getColumnIndex(VideoColumns.DATA);

                if (idCol == -1 || titleCol == -1 || dataCol == -1) continue;

                bundle = new Bundle();
                String id = cursor.getString(idCol);
                bundle.putString("title", cursor.getString(titleCol));
                // Width and height start at 0, so a missing column leaves them at 0.
                int width = 0, height = 0;
                String resolution = null;
                if (widthCol != -1)
                    width = cursor.getInt(widthCol);
                if (heightCol != -1)
                    height = cursor.getInt(heightCol);
                if (resolutionCol != -1)
                    resolution = cursor.getString(resolutionCol);
                // When either dimension is 0, the RESOLUTION text is used instead: "1280x720"
                // splits into 1280 and 720. A part that is not a number makes Integer.parseInt
                // throw NumberFormatException.
                if ((width == 0 || height == 0) && resolution != null) {
                    Log.d(TAG, resolution);
                    String[] list = resolution.split("x");
                    // Text that does not split into exactly two parts leaves the dimensions as
                    // they were.
                    if (list.length == 2) {
                        width = Integer.parseInt(list[0]);
                        height = Integer.parseInt(list[1]);
                    }
                }
                // Unlike the image map, "width" and "height" are stored even when both are 0.
                bundle.putInt("width", width);
                bundle.putInt("height", height);
                if (durationCol != -1)
                    bundle.putLong("duration", cursor.getLong(durationCol));
                // Milliseconds are converted to seconds, as for images.
                if (dateCol != -1)
                    bundle.putLong("date", cursor.getLong(dateCol) / 1000);
                if (sizeCol != -1)
                    bundle.putLong("size", cursor.getLong(sizeCol));
                if (mtimeCol != -1)
                    bundle.putLong("mtime", cursor.getLong(mtimeCol));
                bundle.putString("uri", "file://" + cursor.getString(dataCol));
                videoMap.put(id, bundle);
            }
            cursor.close();

            for (Map.Entry<String, Bundle> entry : videoMap.entrySet()) {
                String key = entry.getKey();
                Log.d(TAG, key + ": ");
                Bundle bundle = videoMap.get(key);
                Set<String> fields = bundle.keySet();
                for (String field : fields) {
                    if (field.equals("title") || field.equals("uri") || field.equals("thumb") || field.equals("resolution")) {
                        Log.d(TAG, "----" + field + " : " + bundle.getString(field));
                    } else if (field.equals("date") || field.equals("size") || field.equals("mtime") || field.equals("duration")) {
                        Log.d(TAG, "----" + field + " : " + bundle.getLong(field));
                    } else {
                        Log.d(TAG, "----" + field + " : " + bundle.getInt(field));
                    }
                }
            }
        }
        return videoMap;
    }

    public static String getVideoThumbUri(ContentResolver cr, long id) {
        // Finds the mini thumbnail path for a video by querying the video thumbnail table
        // directly, and returns "" when none exists.
        String uri = "";
        final String[] projections = new String[] { Video.Thumbnails.DATA };
        // Matches both the video id and the mini kind, so only one kind of thumbnail is
        // considered.
        final String where = Video.Thumbnails.VIDEO_ID + "=? and " + Video.Thumbnails.KIND + "=?";
        final String[] whereArgs = { String.valueOf(id), String.valueOf(Video.Thumbnails.MINI_KIND) };
        final String orderBy = Video.Thumbnails.VIDEO_ID + " ASC";
        Cursor cursor = cr.query(Video.Thumbnails.EXTERNAL_CONTENT_URI, projections, where, whereArgs, orderBy);
        if (cursor == null || !cursor.moveToFirst() || cursor.getCount() <= 0) {
            Log.d(TAG, "Gen thumbnail");
            if (cursor != null) cursor.close();
            // Asks the platform to create the thumbnail, ignores the bitmap, then runs the same
            // query again.
            Video.Thumbnails.getThumbnail(cr, id, Video.Thumbnails.MINI_KIND, null);
            cursor = cr.query(Video.Thumbnails.EXTERNAL_CONTENT_URI, projections, where, whereArgs, orderBy);
        }
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            uri = cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        return uri;
    }

    //////////////////////////////////////////////////////////////////////
    //                                Audio                             //
    //////////////////////////////////////////////////////////////////////

    public static Map<String, Bundle> getAudioMap(ContentResolver cr) {
        // Lists all external audio tracks, keyed by _ID, each with artwork path and genre added
        // through extra queries.
        Map<String, Bundle> audioMap = new LinkedHashMap<String,Bundle>();
        String[] projections = new String[] { AudioColumns._ID, AudioColumns.ALBUM_ID, AudioColumns.TITLE, AudioColumns.ARTIST, AudioColumns.ALBUM, 
            AudioColumns.DURATION, AudioColumns.YEAR, AudioColumns.SIZE, AudioColumns.DATE_MODIFIED, AudioColumns.DATA }; 
        // Sorted by the title key column in its default ascending order.
        final String orderBy = AudioColumns.TITLE_KEY;

        Cursor cursor = cr.query(Audio.Media.EXTERNAL_CONTENT_URI, projections, null, null, orderBy);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Bundle bundle = null;
                int idCol = cursor.getColumnIndex(AudioColumns._ID);
                int albumIdCol = cursor.getColumnIndex(AudioColumns.ALBUM_ID);
                int titleCol = cursor.getColumnIndex(AudioColumns.TITLE);
                int artistCol = cursor.getColumnIndex(AudioColumns.ARTIST);
                int albumCol = cursor.getColumnIndex(AudioColumns.ALBUM);
                int durationCol = cursor.getColumnIndex(AudioColumns.DURATION);
                int yearCol = cursor.getColumnIndex(AudioColumns.YEAR);
                int sizeCol = cursor.getColumnIndex(AudioColumns.SIZE);
                int mtimeCol = cursor.getColumnIndex(AudioColumns.DATE_MODIFIED);
                int dataCol = cursor.getColumnIndex(AudioColumns.DATA);

                if (idCol == -1 || titleCol == -1 || dataCol == -1) continue;

                bundle = new Bundle();
                String id = cursor.getString(idCol);
                bundle.putString("title", cursor.getString(titleCol));
                if (artistCol != -1)
                    bundle.putString("artist", cursor.getString(artistCol));
                if (albumCol != -1)
                    bundle.putString("album", cursor.getString(albumCol));
                if (durationCol != -1)
                    bundle.putLong("duration", cursor.getLong(durationCol));
                // A YEAR column holding a value above 1970 becomes "date"; e.g. 2001 gives January
                // 1 2001 at local midnight as seconds since the epoch.
                if (yearCol != -1) {
                    int year = cursor.getInt(yearCol);
                    // Years up to 1970, including 0 for unknown, give no "date". Others give the
                    // first day of that year at local midnight, converted to seconds.
                    if (year > 1970) {
                        long date = new GregorianCalendar(year, 0, 1).getTime().getTime() / 1000;
                        bundle.putLong("date", date);		    				   
                    }
                }
                if (sizeCol != -1)
                    bundle.putLong("size", cursor.getLong(sizeCol));
                if (mtimeCol != -1)
                    bundle.putLong("mtime", cursor.getLong(mtimeCol));
                bundle.putString("uri", "file://" + cursor.getString(dataCol));
                // With no album id column there is no "artwork" key; with one, the value is the
                // album-art path or "".
                if (albumIdCol != -1)
                    bundle.putString("artwork", getArtworkUri(cr, cursor.getLong(albumIdCol)));
                // Runs one genre query per track, so a library of N tracks makes up to 2N extra
                // queries; the stored value may be null.
                bundle.putString("genre", getGenre(cr, cursor.getLong(idCol)));
                audioMap.put(id, bundle);
            }
            cursor.close();

            for (Map.Entry<String, Bundle> entry : audioMap.entrySet()) {
                String key = entry.getKey();
                Log.d(TAG, key + ": ");
                Bundle bundle = audioMap.get(key);
                Set<String> fields = bundle.keySet();
                for (String field : fields) {
                    if (field.equals("date") || field.equals("size") || field.equals("mtime") || field.equals("duration")) {
                        Log.d(TAG, "----" + field + " : " + bundle.getLong(field));
                    } else {
                        Log.d(TAG, "----" + field + " : " + bundle.getString(field));
                    }
                }
            }
        }
        return audioMap;
    }

    private static String getGenre(ContentResolver cr, long id) {
        // Returns the first genre name, sorted by name, for one audio id, or null when there is
        // none or the query fails.
        String genre = null;
        // The id is narrowed to int to fit the platform call that builds the per-track genre URI.
        Uri uri = Genres.getContentUriForAudioId("external", (int)id);
        String[] projections = new String[] { GenresColumns.NAME };
        Cursor cursor = cr.query(uri, projections, null, null, GenresColumns.NAME);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                genre = cursor.getString(0);
            }
            cursor.close();
        }
        return genre;
    }

    private static String getArtworkUri(ContentResolver cr, long id) {
        // Returns the album-art path for an album id, or "" when the album has none or the query
        // fails.
        String uri = "";
        // The album URI is the external albums URI followed by "/" and the id, e.g. id 5 gives
        // ".../5".
        Uri albumUri = Uri.parse(Albums.EXTERNAL_CONTENT_URI + "/" + String.valueOf(id));
        String[] projections = new String[] { Albums.ALBUM_ART };
        Cursor cursor = cr.query(albumUri, projections, null, null, null);		
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                uri = cursor.getString(0);
            }
            cursor.close();
        }
        return uri;
    }
}
