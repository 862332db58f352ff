/*
 * Converts RequestParams trees into org.json objects and builds two strings an upload needs: the
 * Base64 form of a string and the target endpoint address. toJsonObject walks the params map once
 * and picks a JSON form from each value's runtime type. It recurses into nested RequestParams and
 * RequestParams arrays, so the output nests exactly as the input does. base64Encode and
 * buildTargetUrl are independent helpers that share no state with it.
 */
package jp.co.ixdadex.healthcare.analytics;

import android.util.Base64;

import java.math.BigDecimal;
import java.util.Map;

import jp.co.ixdadex.healthcare.upload.RequestParams;
import jp.co.ixdadex.healthcare.upload.UploadManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リクエスト・パラメータ 変換ユーティリティクラス
 */
public final class RequestJsonUtil {
    public static final String logTag = UploadManager.class.getSimpleName();

    public static JSONObject toJsonObject(RequestParams requestParams) {
        // A null input yields null rather than an empty object, so a null element inside a
        // RequestParams[] becomes a null array entry.
        if (requestParams == null) {
            return null;
        }

        JSONObject jsonParam = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : requestParams.params.entrySet()) {
                Object object = entry.getValue();
                new StringBuilder("[getRequestJson] key: ").append((String) entry.getKey()).append(", value:").append(object);
                // Each branch tests the runtime type in turn. A value of any type not listed, such
                // as Integer, Float or null, adds no key at all.
                if (object instanceof String) {
                    String str = (String) object;
                    jsonParam.put(((String) entry.getKey()), str);
                } else if (object instanceof Long) {
                    Long tmpObject = (Long) object;
                    jsonParam.put(((String) entry.getKey()), tmpObject);
                } else if (object instanceof BigDecimal) {
                    BigDecimal bigDecimal = (BigDecimal) object;
                    String str = String.valueOf(bigDecimal);
                    jsonParam.put(((String) entry.getKey()), str);
                } else if (object instanceof Double) {
                    Double tmpObject = (Double) object;
                    jsonParam.put(((String) entry.getKey()), tmpObject);
                } else if (object instanceof Boolean) {
                    Boolean tmpObject = (Boolean) object;
                    jsonParam.put(((String) entry.getKey()), tmpObject);
                } else if (object instanceof int[]) {
                    JSONArray jsonArray = new JSONArray();
                    int[] var = (int[]) object;
                    for (int value : var) {
                        jsonArray.put(value);
                    }
                    jsonParam.put(((String) entry.getKey()), jsonArray);
                } else if (object instanceof boolean[]) {
                    JSONArray jsonArray = new JSONArray();
                    boolean[] var = (boolean[]) object;
                    for (boolean value : var) {
                        jsonArray.put(value);
                    }
                    jsonParam.put(((String) entry.getKey()), jsonArray);
                } else if (object instanceof double[]) {
                    JSONArray jsonArray = new JSONArray();
                    double[] var = (double[]) object;
                    for (double value : var) {
                        jsonArray.put(value);
                    }
                    jsonParam.put(((String) entry.getKey()), jsonArray);
                } else if (object instanceof BigDecimal[]) {
                    JSONArray jsonArray = new JSONArray();
                    BigDecimal[] var = (BigDecimal[]) object;
                    for (BigDecimal value : var) {
                        String str = String.valueOf(value);
                        jsonArray.put(str);
                    }
                    jsonParam.put(((String) entry.getKey()), jsonArray);
                } else if (object instanceof String[]) {
                    JSONArray jsonArray = new JSONArray();
                    String[] var = (String[]) object;
                    for (String s : var) {
                        String str = s;
                        jsonArray.put(str);
                    }
                    jsonParam.put(((String) entry.getKey()), jsonArray);
                } else if (object instanceof RequestParams) {
                    // A nested RequestParams becomes its own JSON object. If the nested conversion
                    // returns null, org.json's put with a null value removes the key, so the key
                    // is absent rather than null.
                    JSONObject tmpObject = toJsonObject((RequestParams) object);
                    jsonParam.put(((String) entry.getKey()), tmpObject);
                } else if (object instanceof RequestParams[]) {
                    JSONArray jsonArray = new JSONArray();
                    RequestParams[] var = (RequestParams[]) object;
                    for (RequestParams param : var) {
                        JSONObject str = toJsonObject(param);
                        jsonArray.put(str);
                    }
                    jsonParam.put(((String) entry.getKey()), jsonArray);
                }
            }
            new StringBuilder("[getRequestJson] json : ").append(jsonParam.toString());
        } catch (JSONException e) {
            jsonParam = null;
            e.printStackTrace();
        }
        return jsonParam;
    }

    /**
     * Encodes the string's bytes in the platform default charset, on one line (the result goes
     * into an HTTP header).
     */
    public static String base64Encode(String sorceString) {
        // BASE64 変換
        String lastUrl = sorceString;
        // Example: "abc" encodes to "YWJj". A null argument throws NullPointerException at
        // getBytes.
        String postData = Base64.encodeToString(lastUrl.getBytes(), Base64.NO_WRAP);
        String base64EncodeLastUrl = postData;
        new StringBuilder("[getBase64Encode] encoded : ").append(base64EncodeLastUrl);
        return base64EncodeLastUrl;
    }

    public static String buildTargetUrl(String projectId, String datasetId, String tableId) {
        // The system property "tensohj.bigquery.base" (scheme, host, port) replaces the own address.
        String lastUrl = String.format("%s/bqInsert/%s/%s", System.getProperty("tensohj.bigquery.base", String.format("https://%s.firebaseapp.com", projectId)), datasetId, tableId);
        new StringBuilder("[getTargetUrl] : ").append(lastUrl);
        return lastUrl;
    }
}
