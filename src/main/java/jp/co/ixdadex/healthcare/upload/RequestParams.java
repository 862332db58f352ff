/*
 * Collects upload fields in a public string-keyed map; nested RequestParams and arrays are stored
 * as they are, not flattened.
 */
package jp.co.ixdadex.healthcare.upload;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class RequestParams {
    public Map<String, Object> params = new HashMap();
    /**
     * putDouble, putString and putParams ignore a null key, while putLong and putParamsArray store
     * one, since HashMap accepts a null key.
     */
    private void putDouble(double value, String key) {
        if(key != null) {
            this.params.put(key, Double.valueOf(value));
        }
    }

    public final void putLong(long value, String key) {
        this.params.put(key, Long.valueOf(value));
    }


    public final void putString(String value, String key) {
        if(key != null) {
            this.params.put(key, value);
        }
    }
    public final void putDate(Calendar calendar, String key) {
        long timeMillis = calendar.getTimeInMillis();
        // Stored as seconds with a fractional part; for example, 1500 ms becomes 1.5.
        this.putDouble((double)timeMillis / 1000.0D, key);
    }

    public final void putParams(RequestParams value, String key) {
        if(key != null) {
            this.params.put(key, value);
        }
    }

    public final void putParamsArray(RequestParams[] values, String key) {
        this.params.put(key, values);
    }
}
