/*
 * Keeps JSON records in SharedPreferences files named from projectId, collection and parent, each
 * entry keyed by a millisecond timestamp string. Every main file has a companion file, named with
 * "|cache" appended, that takes new records without a size limit. flushCache and flushCacheEntry
 * later move them into the main file, where storeValue applies the per-file maximum saved under
 * "TankingMaxSize|" plus the file name. "Oldest" means first in sorted key order; that is the
 * entry trimming and a full file remove. All public methods are static and synchronized on the
 * class, so calls within this class do not interleave.
 */
package jp.co.ixdadex.healthcare.upload.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores JSON values in SharedPreferences files, keyed by the time they were stored,
 * with an optional maximum number of entries per file.
 */
public final class TankingStore {
    public static String getTankingFileName(String projectId, String collection, String parent) {
        // Parts are joined with "|"; for example, ("p", "c", "x") gives "p|c|x", and a null part
        // appears as "null".
        String fileName = projectId + "|" + collection + "|" + parent;

        StringBuilder sb = new StringBuilder();
        sb.append("[getTankingFileName] fileName:").append(fileName);

        return fileName;
    }
    /**
     * Removes the oldest entry one at a time, re-counting after each, until the count is at most
     * the stored maximum. With no limit stored, the maximum reads as 0 and the file is emptied.
     */
    public static synchronized void trimToMaxSize(Context context, String fileName) {
        int size = getTankingSize(context, fileName);
        int maxSize = getMaxSize(context, fileName);
        while (size > maxSize) {
            String oldestKey = getOldestKey(context, fileName);
            removeValue(context, fileName, oldestKey);
            size = getTankingSize(context, fileName);
        }
    }

    public static synchronized void addToCache(Context context, String fileName, String jsonStr) {
        String cacheStoreName = fileName + "|cache";
        // Passing true makes storeValue add the record whatever the limit, so the cache itself
        // never drops entries.
        storeValue(context, cacheStoreName, jsonStr, true);
    }
    private static String newTimeKey(SharedPreferences sp) {
        long time = System.currentTimeMillis();
        // Steps past keys already in use; for example, if 1000 and 1001 are taken, 1002 is used.
        while (sp.contains(String.valueOf(time))) {
            time++;
        }
        return String.valueOf(time);
    }

    /**
     * Keys are the current time in milliseconds as a string, moved forward past any key in use.
     */
    private static synchronized void storeValue(Context context, String file, String jsonStr, boolean forceLimitCheck) {
        if (context == null) {
            return;
        }
        // The limit is looked up by this exact file name; cache files normally have none and rely
        // on forceLimitCheck.
        int maxSize = getMaxSize(context, file);
        // Without force and with a limit of 0, nothing is stored and the call just returns.
        if (forceLimitCheck || maxSize != 0) {
	        int size = getTankingSize(context, file);
            SharedPreferences sp = context.getSharedPreferences(file, 0);
	        if (forceLimitCheck || size < maxSize) {
                String timeMillis = newTimeKey(sp);
                sp.edit().putString(timeMillis, jsonStr).apply();
            } else {
                String oldestKey = getOldestKey(context, file);
                sp.edit().remove(oldestKey).apply();
                String timeMillis = newTimeKey(sp);
                sp.edit().putString(timeMillis, jsonStr).apply();
            }
        }
    }

    public static synchronized String getOldestKey(Context context, String fileName) {
        Object[] keys = getAllKeys(context, fileName);
        String oldestKey = null;
        // getAllKeys gives null for a null context or an empty file, and then so does this method;
        // otherwise it returns the first sorted key.
        if (keys != null) {
            oldestKey = (String) keys[0];

            StringBuilder sb = new StringBuilder();
            sb.append("[getOldestKey] Key:").append(keys[0]);
        }
        return oldestKey;
    }

    public static synchronized void flushCacheEntry(Context context, String fileName, String key) {
        JSONObject jsonValue = getCachedValue(context, fileName, key);
        if (jsonValue != null) {
            // Written with the limit applied, so if the main file has no limit set the record is
            // not kept.
            storeValue(context, fileName, jsonValue.toString(), false);
        }
        // The cache entry is removed in every case, even when it was missing, could not be parsed,
        // or was not stored.
        removeCachedValue(context, fileName, key);
    }

    public static synchronized String getOldestCacheKey(Context context, String fileName) {
        String cacheStoreName = fileName + "|cache";
        return getOldestKey(context, cacheStoreName);
    }
    public static synchronized JSONObject getValue(Context context, String file, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append("[getValue][Parameter] fileName:").append(file).append(" key:").append(key);

        if (context == null) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(file, 0);
        // A missing key and text that is not valid JSON both end in null; the parse error is
        // printed.
        String value = sp.getString(key, null);
        if (value == null) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder sb_1 = new StringBuilder();
        sb_1.append("[getValue] json:").append(json.toString());

        return json;
    }

    public static synchronized JSONObject getCachedValue(Context context, String fileName, String key) {
        String cacheStoreName = fileName + "|cache";
        return getValue(context, cacheStoreName, key);
    }
    public static synchronized void flushCache(Context context, String fileName) {
        String cacheStoreName = fileName + "|cache";
        Object[] keys = getAllKeys(context, cacheStoreName);
        // Keys come back sorted, so entries are flushed oldest first.
        if (keys != null && keys.length != 0) {
            for (Object oKey : keys) {
                String key = (String) oKey;
                flushCacheEntry(context, fileName, key);
            }
        }
    }
    public static synchronized void removeValue(Context context, String file, String key) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(file, 0);
        sp.edit().remove(key).apply();
    }


    private static synchronized Object[] getAllKeys(Context context, String fileName) {
        if (context == null) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(fileName, 0);
        Map<String, ?> all = sp.getAll();
        // An empty file gives null rather than an empty array, which is why callers check for
        // null.
        if (all.isEmpty()) {
            return null;
        }
        Object[] keys = all.keySet().toArray();
        // Keys are strings, so the sort is by text; timestamp keys of equal length therefore sort
        // oldest first.
        Arrays.sort(keys);
        return keys;
    }

    private static synchronized int getTankingSize(Context ctxt, String fileName) {
        if (ctxt == null) {
            // The -1 for a null context is below the 0 that getMaxSize returns in the same case,
            // so trimToMaxSize then removes nothing.
            return -1;
        }
        SharedPreferences sp = ctxt.getSharedPreferences(fileName, 0);
        Map<String, ?> all = sp.getAll();
        int size = all.size();

        StringBuilder sb = new StringBuilder();
        sb.append("[getCurrentTankingSize] size:").append(size);

        return size;
    }
    public static synchronized void removeCachedValue(Context context, String fileName, String key) {
        String cacheStoreName = fileName + "|cache";
        removeValue(context, cacheStoreName, key);
    }

    private static synchronized int getMaxSize(Context context, String tankingFile) {
        if (context == null) {
            return 0;
        }
        SharedPreferences sp =
                context.getSharedPreferences("Omronhealthcare Firestore Rest Api", 0);
        String tankingMaxSizeKey = "TankingMaxSize|" + tankingFile;
        // Gives 0 when no limit is stored; storeValue treats that as refusing unforced writes, and
        // trimToMaxSize as allowing no entries.
        int tankingMaxSize = sp.getInt(tankingMaxSizeKey, 0);

        StringBuilder sb = new StringBuilder();
        sb.append("[getTankingMaxSize] max size:").append(tankingMaxSize);

        return tankingMaxSize;
    }
}
