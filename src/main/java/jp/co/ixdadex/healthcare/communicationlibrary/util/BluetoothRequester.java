package jp.co.ixdadex.healthcare.communicationlibrary.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BluetoothRequester {

    private static final String logTag = "i";

    /**
     * Posting to the main looper makes startActivity run on the UI thread, whichever thread calls
     * this.
     */
    public static void requestBluetoothOn(Context context) {
        final String METHOD_NAME = "sendRequestBluetoothOn";
        Object[] logInputArgs = {METHOD_NAME + " Start"};

        Handler handler = new Handler(Looper.getMainLooper());
        EnableBluetoothTask uiRunnable = new EnableBluetoothTask();
        uiRunnable.setContext(context);
        handler.post(uiRunnable);

        Object[] logOutputReturnValue = {METHOD_NAME + " End"};
    }

    /**
     * Only built inside this class. setContext must be called before run().
     */
    private final static class EnableBluetoothTask implements Runnable {
        Context mContext = null;

        @Override
        public void run() {
            final String RUN_NAME = "run";
            Object[] logInAndOutArgs = {RUN_NAME + " Start"};

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // NEW_TASK lets the request start from a non-Activity context.
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(enableBtIntent);

            Object[] logInAndOutArgs1 = {RUN_NAME + " End"};
        }


         private EnableBluetoothTask() {
        }

        public void setContext(Context context) {
            Object[] positionArgs = {"setContext(" + context + ") Start"};
            mContext = context;
            Object[] positionArgs2 = {"setContext End"};
        }
    }

}
