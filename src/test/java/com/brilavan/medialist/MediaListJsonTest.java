/*
 * Checks the JSON that MediaListJson builds from Robolectric's media store for image buckets,
 * images, thumbnails, videos and audio tracks, plus the scan request from forceScan. Each test
 * inserts rows through insert(), which stores every value as text. It then calls one list method
 * with a call id. items() checks that the reply echoes that id with err 0, and returns the items
 * array for the asserts.
 */
package com.brilavan.medialist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class MediaListJsonTest {
    Activity activity;

    @Before
    public void setUp() {
        device.Device.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Takes pairs of column name and value, and returns the new row's id, the last segment of the
     * inserted URI.
     */
    String insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return activity.getContentResolver().insert(uri, values).getLastPathSegment();
    }

    static JSONArray items(String json, int callid) throws Exception {
        JSONObject reply = new JSONObject(json);
        assertEquals(callid, reply.getInt("callid"));
        assertEquals(0, reply.getInt("err"));
        return reply.getJSONArray("items");
    }

    @Test
    public void forceScanAsksForTheExternalStorageRoot() {
        MediaListJson.forceScan(activity);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(Environment.getExternalStorageDirectory().getAbsolutePath()));
    }

    @Test
    public void bucketsCountTheirImagesAndShowTheNewestNewestBucketFirst() throws Exception {
        insert(Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Camera/a.jpg", "title", "a", "datetaken", 1000000);
        String newestCamera = insert(Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Camera/b.jpg", "title", "b", "datetaken", 3000000);
        String newest = insert(Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Shots/c.jpg", "title", "c", "datetaken", 5000000);

        // Shots comes first because its newest image (5000000) is newer than Camera's (3000000);
        // each bucket's imgid is the id of its newest image.
        JSONArray buckets = items(MediaListJson.getImageList(7, activity, ""), 7);
        assertEquals(2, buckets.length());
        JSONObject shots = buckets.getJSONObject(0), camera = buckets.getJSONObject(1);
        assertEquals("Shots", shots.getString("title"));
        assertEquals(newest, shots.getString("imgid"));
        assertEquals(1, shots.getInt("size"));
        assertEquals("Camera", camera.getString("title"));
        assertEquals(newestCamera, camera.getString("imgid"));
        // The bucket date is the newest datetaken divided by 1000: 3000000 gives 3000.
        assertEquals(3000, camera.getLong("date"));
        assertEquals(2, camera.getInt("size"));
        assertTrue(camera.getBoolean("isBucket"));
        // A null bucket id gives the same bucket list as an empty one.
        assertEquals(buckets.toString(), items(MediaListJson.getImageList(8, activity, null), 8).toString());
    }

    @Test
    public void aBucketListsItsImagesNewestModifiedFirst() throws Exception {
        insert(Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Camera/a.jpg", "title", "a", "date_modified", 10, "width", 640);
        insert(Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Camera/b.jpg", "title", "b", "date_modified", 20);
        insert(Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Shots/c.jpg", "title", "c", "date_modified", 30);
        JSONArray buckets = items(MediaListJson.getImageList(1, activity, ""), 1);
        // No datetaken is set here, so the Camera bucket is found by its title rather than by its
        // position.
        JSONObject camera = buckets.getJSONObject(buckets.getJSONObject(0).getString("title").equals("Camera") ? 0 : 1);
        String bucket = camera.getString("id");

        JSONArray images = items(MediaListJson.getImageList(2, activity, bucket), 2);
        assertEquals(2, images.length());
        // b (date_modified 20) comes before a (10).
        assertEquals("b", images.getJSONObject(0).getString("title"));
        assertEquals("file:///sdcard/Camera/a.jpg", images.getJSONObject(1).getString("uri"));
        assertEquals(640, images.getJSONObject(1).getInt("width"));
        assertEquals(10, images.getJSONObject(1).getLong("mtime"));
    }

    @Test
    public void aMissingImageOrVideoThumbnailIsMadeThenFound() {
        String image = insert(Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Camera/a.jpg", "title", "a");
        String video = insert(Video.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/v1.mp4", "title", "v1");
        String imageThumb = MediaListJson.getImgThumbUri(activity, image);
        String videoThumb = MediaListJson.getVideoThumbUri(activity, video);
        // The first calls create the thumbnail files, and later calls return the same paths.
        assertTrue(new File(imageThumb).isFile());
        assertTrue(new File(videoThumb).isFile());
        assertEquals(imageThumb, MediaListJson.getImgThumbUri(activity, image));
        assertEquals(videoThumb, MediaListJson.getVideoThumbUri(activity, video));
        // An id with no matching row gives an empty string.
        assertEquals("", MediaListJson.getImgThumbUri(activity, "99"));
    }

    @Test(expected = NumberFormatException.class)
    public void aNonNumericThumbnailIdThrows() {
        // A non-numeric id ends in NumberFormatException rather than an empty string.
        MediaListJson.getVideoThumbUri(activity, "abc");
    }

    @Test
    public void videosTakeTheirSizeFromResolutionWhenTheColumnsAreZero() throws Exception {
        insert(Video.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/v1.mp4", "title", "v1", "width", 0, "height", 0,
                "resolution", "1280x720", "duration", 5000, "date_modified", 20);
        // v2 has width 640 but height 0 and no resolution, so the width is kept and dar stays 0.
        insert(Video.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/v2.mp4", "title", "v2", "width", 640, "height", 0, "date_modified", 10);

        JSONArray videos = items(MediaListJson.getVideoList(3, activity), 3);
        // v1 (date_modified 20) is expected ahead of v2 (10).
        JSONObject v1 = videos.getJSONObject(0), v2 = videos.getJSONObject(1);
        assertEquals(1280, v1.getInt("width"));
        assertEquals(720, v1.getInt("height"));
        assertEquals(1280 / 720.0, v1.getDouble("dar"), 1e-6);
        assertEquals(5000, v1.getLong("duration"));
        assertEquals(640, v2.getInt("width"));
        assertEquals(0, v2.getDouble("dar"), 0);
    }

    @Test
    public void tracksComeInTitleOrderWithTheirAlbumGenreAndYear() throws Exception {
        String album = insert(Audio.Albums.EXTERNAL_CONTENT_URI, "album_art", "/sdcard/art/1.jpg");
        String song = insert(Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/b.mp3", "title", "Blue", "artist", "Ann",
                "album", "First", "album_id", album, "year", 1999);
        // The genre row goes under the song's genres URI, which takes the song id as an int.
        insert(Audio.Genres.getContentUriForAudioId("external", Integer.parseInt(song)), "name", "Jazz");
        // No album row has id 99, so Amber gets an empty artworkuri; it also has no genre row, so
        // its reply has no genre key.
        insert(Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/a.mp3", "title", "Amber", "album_id", 99, "year", 1970);

        JSONArray tracks = items(MediaListJson.getAudioList(4, activity), 4);
        // Tracks come sorted by title, so Amber comes before Blue.
        JSONObject amber = tracks.getJSONObject(0), blue = tracks.getJSONObject(1);
        assertEquals("Amber", amber.getString("title"));
        assertEquals("", amber.getString("artworkuri"));
        assertFalse(amber.has("genre"));
        assertEquals(0, amber.getLong("date"));
        assertEquals("Ann", blue.getString("artist"));
        assertEquals("First", blue.getString("album"));
        assertEquals("Jazz", blue.getString("genre"));
        assertEquals("/sdcard/art/1.jpg", blue.getString("artworkuri"));
        // Year 1999 becomes the seconds of 1 January 1999 at midnight in the default time zone.
        assertEquals(new java.util.GregorianCalendar(1999, 0, 1).getTimeInMillis() / 1000, blue.getLong("date"));
    }
}
