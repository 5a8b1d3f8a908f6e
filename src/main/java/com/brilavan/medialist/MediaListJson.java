/*
 * Exposes media lists as JSON strings for a caller that passes an Activity and a numeric call id.
 * Each entry point gets a ContentResolver from the Activity, asks MediaList for a map of Bundles,
 * and converts that map into a root object holding "callid", "err" and an "items" array in the
 * map's order. The call id is echoed back unchanged, so each reply can be matched to its request.
 * Thumbnail lookups take the id as text and return a file path, and forceScan asks the media
 * scanner to refresh external storage.
 */
package com.brilavan.medialist;

import android.app.Activity;
import android.content.ContentResolver;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaListJson {
    /**
     * Same log tag as MediaList, so both classes' messages share one filter.
     */
    public static final String TAG = "MediaList";

    public static void forceScan(Activity context) {
        Log.d(TAG, "forceScan");
        // Passes only the external storage root path, with no MIME types and no completion
        // callback, so the method returns without waiting for the scan to finish.
        MediaScannerConnection.scanFile(context, new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null, null);
    }

    public static String getImageList(int callid, Activity context, String bucketId) {
        // A null or empty bucket id returns the bucket list; any other value returns the images
        // inside that bucket.
        Log.d(TAG, "getImageList: " + bucketId + " callid: " + callid);
        ContentResolver cr = context.getContentResolver();
        String json = null;
        if (bucketId == null || bucketId.length() == 0) {
            Map<String, Bundle> bucketMap = MediaList.getImageBucketMap(cr);
            json = imageBucketToJson(callid, bucketMap);
        } else {
            Map<String, Bundle> imageMap = MediaList.getImageMap(cr, bucketId);
            json = imageMapToJson(callid, imageMap);
        }
        return json;
    }

    public static String getImgThumbUri(Activity context, String id) {
        // The id must be a decimal number; other text makes Long.parseLong throw
        // NumberFormatException.
        Log.d(TAG, "getImgThumbUri: " + id);
        ContentResolver cr = context.getContentResolver();
        return MediaList.getImgThumbUri(cr, Long.parseLong(id));
    }

    public static String getVideoList(int callid, Activity context) {
        Log.d(TAG, "getImageList  callid: " + callid);
        ContentResolver cr = context.getContentResolver();
        Map<String, Bundle> videoMap = MediaList.getVideoMap(cr);
        String json = videoMapToJson(callid, videoMap);
        return json;
    }

    public static String getVideoThumbUri(Activity context, String id) {
        Log.d(TAG, "getVideoThumbUri: " + id);
        ContentResolver cr = context.getContentResolver();
        return MediaList.getVideoThumbUri(cr, Long.parseLong(id));
    }

    public static String getAudioList(int callid, Activity context) {
        Log.d(TAG, "getImageList  callid: " + callid);
        ContentResolver cr = context.getContentResolver();
        Map<String, Bundle> audioMap = MediaList.getAudioMap(cr);
        String json = audioMapToJson(callid, audioMap);
        return json;
    }

    private static String imageBucketToJson(int callid, Map<String, Bundle> bucketMap) {
        // "{}" is returned if building the JSON throws; a successful build replaces it with the
        // full object.
        String json = "{}";
        // "err" is always 0 here; a JSON failure is only logged and produces "{}" without "callid"
        // or "err".
        int err = 0;
        JSONObject jObject = new JSONObject();
        JSONArray jArray = new JSONArray();
        try {
            // make root object
            jObject.put("callid", callid);
            jObject.put("err", err);
            // fill array
            for (Map.Entry<String, Bundle> entry : bucketMap.entrySet()) {
                String key = entry.getKey();		                
                Bundle bundle = bucketMap.get(key);
                JSONObject item = new JSONObject();
                String title = bundle.getString("title");
                // A bucket without a "date" entry gets 0, because Bundle.getLong returns 0 for a
                // missing key.
                long date = bundle.getLong("date");
                String imgid = bundle.getString("imgid");
                int count = bundle.getInt("count");
                item.put("id", key);
                // "isBucket" tells a reader whether "id" is a bucket id or an image id, since both
                // lists use the same item layout.
                item.put("isBucket", true);
                item.put("title", title);
                item.put("date", date);
                item.put("imgid", imgid);
                // The bucket's image count is sent under the name "size".
                item.put("size", count);
                jArray.put(item);		                
            }
            jObject.put("items", jArray);
            json = jObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "JsonException");
            e.printStackTrace();
        }
        Log.d(TAG, json);
        return json;
    }

    private static String imageMapToJson(int callid, Map<String, Bundle> imageMap) {
        // Each image becomes one item; numeric fields missing from the Bundle are sent as 0.
        String json = "{}";
        int err = 0;
        JSONObject jObject = new JSONObject();
        JSONArray jArray = new JSONArray();
        try {
            // make root object
            jObject.put("callid", callid);
            jObject.put("err", err);
            // fill array
            for (Map.Entry<String, Bundle> entry : imageMap.entrySet()) {
                String key = entry.getKey();		                
                Bundle bundle = imageMap.get(key);
                JSONObject item = new JSONObject();
                String title = bundle.getString("title");
                int width = bundle.getInt("width");
                int height = bundle.getInt("height");
                int orientation = bundle.getInt("orientation");
                long date = bundle.getLong("date");
                long size = bundle.getLong("size");
                long mtime = bundle.getLong("mtime");
                String uri = bundle.getString("uri");
                item.put("id", key);
                item.put("isBucket", false);
                item.put("title", title);
                item.put("width", width);
                item.put("height", height);
                item.put("orientation", orientation);
                item.put("date", date);
                item.put("size", size);
                item.put("mtime", mtime);
                // The "uri" value is the file URI built in MediaList.
                item.put("uri", uri);
                jArray.put(item);		                
            }
            jObject.put("items", jArray);
            json = jObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "JsonException");
            e.printStackTrace();
        }
        Log.d(TAG, json);
        return json;
    }

    private static String videoMapToJson(int callid, Map<String, Bundle> videoMap) {
        // Each video becomes one item with an added display aspect ratio.
        String json = "{}";
        int err = 0;
        JSONObject jObject = new JSONObject();
        JSONArray jArray = new JSONArray();
        try {
            // make root object
            jObject.put("callid", callid);
            jObject.put("err", err);
            // fill array
            for (Map.Entry<String, Bundle> entry : videoMap.entrySet()) {
                String key = entry.getKey();		                
                Bundle bundle = videoMap.get(key);
                JSONObject item = new JSONObject();
                String title = bundle.getString("title");
                int width = bundle.getInt("width");
                int height = bundle.getInt("height");
                // Ratio of width to height, e.g. 1280 by 720 gives about 1.778; a height of 0
                // gives 0, so no infinite or NaN value reaches JSONObject.put, which would throw
                // for one.
                float dar = height == 0 ? 0 : (float)width / (float)height;
                long duration = bundle.getLong("duration");
                long date = bundle.getLong("date");
                long size = bundle.getLong("size");
                long mtime = bundle.getLong("mtime");
                String uri = bundle.getString("uri");
                item.put("id", key);
                item.put("isBucket", false);
                item.put("title", title);
                item.put("width", width);
                item.put("height", height);
                item.put("dar", dar);
                item.put("duration", duration);
                item.put("date", date);
                item.put("size", size);
                item.put("mtime", mtime);
                item.put("uri", uri);
                jArray.put(item);		                
            }
            jObject.put("items", jArray);
            json = jObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "JsonException");
            e.printStackTrace();
        }
        Log.d(TAG, json);
        return json;
    }

    private static String audioMapToJson(int callid, Map<String, Bundle> audioMap) {
        // Each track becomes one item; the artwork path is renamed "artworkuri".
        String json = "{}";
        int err = 0;
        JSONObject jObject = new JSONObject();
        JSONArray jArray = new JSONArray();
        try {
            // make root object
            jObject.put("callid", callid);
            jObject.put("err", err);
            // fill array
            for (Map.Entry<String, Bundle> entry : audioMap.entrySet()) {
                String key = entry.getKey();		                
                Bundle bundle = audioMap.get(key);
                JSONObject item = new JSONObject();
                String title = bundle.getString("title");
                String artist = bundle.getString("artist");
                String album = bundle.getString("album");
                // The genre may be null; JSONObject.put with a null value removes the key, so such
                // an item has no "genre" field.
                String genre = bundle.getString("genre");
                long duration = bundle.getLong("duration");
                long date = bundle.getLong("date");
                long size = bundle.getLong("size");
                long mtime = bundle.getLong("mtime");
                String uri = bundle.getString("uri");
                String artworkuri = bundle.getString("artwork");
                item.put("id", key);
                item.put("isBucket", false);
                item.put("title", title);
                item.put("artist", artist);
                item.put("album", album);
                item.put("genre", genre);
                item.put("duration", duration);
                item.put("date", date);
                item.put("size", size);
                item.put("mtime", mtime);
                item.put("uri", uri);
                // An album without art yields "" here, which is sent as an empty string and not
                // dropped.
                item.put("artworkuri", artworkuri);
                jArray.put(item);		                
            }
            jObject.put("items", jArray);
            json = jObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "JsonException");
            e.printStackTrace();
        }
        // The whole reply is logged, which can be long for a large library.
        Log.d(TAG, json);
        return json;
    }
	
}
