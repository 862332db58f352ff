/*
 * Queues upload records and starts sending them on one background thread per store name.
 * uploadAsync adds device info to the params, converts them to JSON, and appends that JSON to the
 * store's pending cache through TankingStore. It then posts an HttpUploader to the thread for that
 * name. The first call for a name creates and starts the thread and moves any leftover cached
 * records into the main store. Thread lookup uses the static threadsByFile map, which is shared
 * across calls.
 */
package jp.co.ixdadex.healthcare.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import jp.co.ixdadex.healthcare.analytics.DeviceInfoCollector;
import jp.co.ixdadex.healthcare.analytics.RequestJsonUtil;
import jp.co.ixdadex.healthcare.upload.cache.TankingStore;
import jp.co.ixdadex.healthcare.upload2.HttpUploader;

public class UploadManager {
    /**
     * One started thread per store name, built from projectId, collection and parent; access in
     * this class goes through the synchronized uploadAsync.
     */
    public static Map<String, HandlerThread> threadsByFile = new HashMap();

    /**
     * Returns null for a null context; otherwise the identifier is generated once and saved, so
     * later calls return the same value.
     */
    public static String getApplicationUuid(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences sp =
                context.getSharedPreferences("Omronhealthcare Firestore Rest Api", 0);
        String applicationUuid = sp.getString("ApplicationUUID", null);
        if (applicationUuid == null) {
            applicationUuid = UUID.randomUUID().toString();
            sp.edit().putString("ApplicationUUID", applicationUuid).apply();
        }
        return applicationUuid;
    }

    public static void setTankingMaxSize(Context context, String projectId, String collection, String parent, int tankingMaxSize) {
        if (context == null) {
            return;
        }
        // Negative sizes are ignored. After the limit is saved, the store is trimmed at once to at
        // most that many entries, so a limit of 0 empties it.
        if (tankingMaxSize >= 0) {
            SharedPreferences sp =
                    context.getSharedPreferences("Omronhealthcare Firestore Rest Api", 0);
            String fileName = TankingStore.getTankingFileName(projectId, collection, parent);
            String storeKey = "TankingMaxSize|" + fileName;
            sp.edit().putInt(storeKey, tankingMaxSize).apply();
            TankingStore.trimToMaxSize(context, fileName);
            StringBuilder sb = new StringBuilder();
            sb.append("[setTankingMaxSize] set MaxSize:").append(tankingMaxSize).append(" into:").append(storeKey);
        }
    }
    public static synchronized boolean uploadAsync(Context context, String projectId, String collection, String parent, RequestParams params, BigQueryCallback callback, String callbackContext, String useBigQuery) {
        // Device info is merged into params before conversion, so it becomes part of the stored
        // JSON.
        DeviceInfoCollector.collectDeviceInfo(context, params);
        JSONObject json = RequestJsonUtil.toJsonObject(params);
        if (json == null) {
            return false;
        }
        String storeKey = TankingStore.getTankingFileName(projectId, collection, parent);
        HandlerThread thread = threadsByFile.get(storeKey);
        if (thread == null) {
            thread = new HandlerThread(storeKey);
            threadsByFile.put(storeKey, thread);
            thread.start();
            // Runs only when the thread is first created; it moves records cached in earlier runs
            // into the main store before new ones are added.
            TankingStore.flushCache(context, storeKey);
        }
        String fileName = TankingStore.getTankingFileName(projectId, collection, parent);
        TankingStore.addToCache(context, fileName, json.toString());
        // When the thread has stopped, nothing is posted and false is returned, though the record
        // is already in the cache.
        if (thread.isAlive()) {
            new Handler(thread.getLooper()).post(new HttpUploader(context, projectId, collection, parent, callback, callbackContext, useBigQuery));
            return true;
        }

        return false;

    }
}
