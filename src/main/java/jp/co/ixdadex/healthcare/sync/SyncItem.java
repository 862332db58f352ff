/*
 * Pairs a queued record's store key and JSON body with a flag for the store side it came from.
 */
package jp.co.ixdadex.healthcare.sync;

import org.json.JSONObject;

public final class SyncItem {
    public JSONObject body;
    public String key;
    public boolean primary;

    public SyncItem( String key, JSONObject body, boolean primary ) {
        this.key = key;
        this.body = body;
        this.primary = primary;
    }
}
