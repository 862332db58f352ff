package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

import android.content.Context;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FileLogger;

/**
 * Process-wide set-up of the OHQ layer, run once by OhqBleManager: the debug file log gets the
 * context it writes its files under.
 */
final class OhqInitializer {
    static void initialize(Context context) {
        FileLogger.setContext(context);
    }
}
