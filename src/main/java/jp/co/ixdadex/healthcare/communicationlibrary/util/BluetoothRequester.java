/*
 * Asks the user to turn Bluetooth on by posting a task to the main thread, and that task launches
 * the system enable-Bluetooth activity. requestBluetoothOn may be called from any thread. It
 * stores the caller's Context in the task before posting, so run always finds it set.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BluetoothRequester {

    private static final String logTag = "i";

    public static void requestBluetoothOn(Context context) {
        final String METHOD_NAME = "sendRequestBluetoothOn";

        Handler handler = new Handler(Looper.getMainLooper());
        EnableBluetoothTask uiRunnable = new EnableBluetoothTask();
        uiRunnable.setContext(context);
        handler.post(uiRunnable);
    }

    private final static class EnableBluetoothTask implements Runnable {
        Context mContext = null;

        @Override
        public void run() {
            final String RUN_NAME = "run";

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the Context is not an Activity,
            // such as an application or service context.
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(enableBtIntent);
        }


         private EnableBluetoothTask() {
        }

        public void setContext(Context context) {
            mContext = context;
        }
    }

}
