/*
 * Runs every part of the plug-in once from a single Robolectric test and prints each result
 * without asserting anything. It starts the entry activity with a share message, fills the media
 * store with images, videos and tracks through add(), and prints each media-list JSON reply. It
 * then previews the camera and streams it to an RTMP server for about four seconds. The ids that
 * add() returns feed the later lookups. The system properties rtmp.url and rtmp.record.dir must
 * name the server and the folder where it writes each stream as <name>.flv.
 */
package example;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

import com.brilavan.family.yxapi.YXEntryActivity;
import com.brilavan.liblivecapture.LiveRecorder;
import com.brilavan.medialist.MediaListJson;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part under Robolectric, on the stand-in device: every job of the plug-in, called
 * as the game calls it, with what each call returns printed. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Content resolver of the test activity; add() inserts through it, so run() must set it before
     * the first add().
     */
    ContentResolver resolver;

    @Test
    public void run() throws Exception {
        device.Device.setUp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = activity.getContentResolver();

        Intent share = new Intent().putExtra(YixinHandlerActivity.EXTRA_MESSAGE, new YXMessage());
        YXEntryActivity entry = Robolectric.buildActivity(YXEntryActivity.class, share).setup().get();
        // isFinishing() stays false when the activity takes the message and stays up, so this
        // prints true.
        System.out.println("YXEntryActivity started with a share message, resumed: " + !entry.isFinishing());

        // Media, added as an app adds it.
        add(Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/DCIM/Camera/beach.jpg", "title", "beach", "width", 4000, "height", 3000,
                "datetaken", 1700000000000L, "date_modified", 1700000000, "_size", 2400000);
        // dog.jpg has the latest datetaken of the three images; its row id is kept for
        // getImgThumbUri.
        String newest = add(Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/DCIM/Camera/dog.jpg", "title", "dog", "width", 4000,
                "height", 3000, "datetaken", 1710000000000L, "date_modified", 1710000000, "_size", 2100000);
        add(Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Pictures/Screenshots/menu.png", "title", "menu", "width", 1080,
                "height", 2340, "datetaken", 1690000000000L, "date_modified", 1690000000, "_size", 300000);
        // party.mp4 has zero width and height plus a resolution string, the case where the video
        // list reads its size from resolution; its id is kept for getVideoThumbUri.
        String clip = add(Video.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/DCIM/Camera/party.mp4", "title", "party", "width", 0,
                "height", 0, "resolution", "1280x720", "duration", 42000, "datetaken", 1705000000000L, "date_modified", 1705000000);
        add(Video.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Movies/trip.mp4", "title", "trip", "width", 1920, "height", 1080,
                "duration", 95000, "date_modified", 1704000000);
        // The album row goes in first so that its id can fill the song's album_id.
        String album = add(Audio.Albums.EXTERNAL_CONTENT_URI, "album_art", "/sdcard/Android/data/albumthumbs/1.jpg");
        String song = add(Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Music/rain.mp3", "title", "Rain", "artist", "Ann",
                "album", "Weather", "album_id", album, "year", 2011, "duration", 215000);
        // The genre row is inserted under the song's own genres URI, which needs the song id as an
        // int.
        add(Audio.Genres.getContentUriForAudioId("external", Integer.parseInt(song)), "name", "Jazz");
        // intro.mp3 has no artist, album or genre, so the audio list also shows a bare track.
        add(Audio.Media.EXTERNAL_CONTENT_URI, "_data", "/sdcard/Music/intro.mp3", "title", "Intro", "duration", 30000);

        MediaListJson.forceScan(activity);
        System.out.println("forceScan asked the media scanner for the external storage root");
        // An empty bucket id lists the buckets, each with an id that can be passed back to list
        // that bucket's images.
        String buckets = MediaListJson.getImageList(1, activity, "");
        System.out.println("getImageList buckets: " + buckets);
        // Takes the first bucket, which with these rows is DCIM/Camera, since buckets are ordered
        // by their newest datetaken and dog.jpg is the latest.
        String bucket = new JSONObject(buckets).getJSONArray("items").getJSONObject(0).getString("id");
        System.out.println("getImageList of one bucket: " + MediaListJson.getImageList(2, activity, bucket));
        System.out.println("getImgThumbUri: " + MediaListJson.getImgThumbUri(activity, newest));
        System.out.println("getVideoList: " + MediaListJson.getVideoList(3, activity));
        System.out.println("getVideoThumbUri: " + MediaListJson.getVideoThumbUri(activity, clip));
        System.out.println("getAudioList: " + MediaListJson.getAudioList(4, activity));

        LiveRecorder recorder = new LiveRecorder(activity);
        // Events reach Unity as messages to the object LiveCapture and its method OnLiveEvent.
        recorder.setObjectName("LiveCapture", "OnLiveEvent");
        System.out.println("Back camera: " + recorder.isCameraSupported(LiveRecorder.CAMERA_FACING_BACK)
                + ", front camera: " + recorder.isCameraSupported(LiveRecorder.CAMERA_FACING_FRONT));
        // Asks the front camera for 720x1280 at 30 fps; the result is 0 when the preview starts
        // and -1 when no camera has that facing.
        System.out.println("startPreview: " + recorder.startPreview(7, LiveRecorder.CAMERA_FACING_FRONT, 720, 1280, 30f));
        recorder.setVideoRecordParams(400000);
        recorder.setAudioRecordParams(44100, 1, 48000);
        // A name unique to each run, so each run gets its own .flv file under rtmp.record.dir.
        String stream = "example" + System.currentTimeMillis();
        System.out.println("startRecord: " + recorder.startRecord(System.getProperty("rtmp.url") + "/" + stream));
        // Calls renderUpdate about every 33 ms, roughly 30 times a second, for 4 seconds while the
        // stream runs.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(33)) {
            recorder.renderUpdate();
        }
        // Recording stops before the preview, the same order the tests use.
        recorder.stopRecord();
        recorder.stopPreview();
        // File.length() is 0 when no such file exists, so a 0 here means the server recorded
        // nothing.
        File recorded = new File(System.getProperty("rtmp.record.dir"), stream + ".flv");
        System.out.println("The server recorded the stream at " + recorded + " (" + recorded.length() + " bytes)");
    }

    /**
     * Inserts one row from arguments that alternate column name and value. Every value is stored
     * as its String.valueOf text, so numbers and ids all go in as strings. An odd argument count
     * fails on the missing last value. Returns the last path segment of the new row's URI, which
     * is its id.
     */
    String add(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return resolver.insert(uri, values).getLastPathSegment();
    }
}
