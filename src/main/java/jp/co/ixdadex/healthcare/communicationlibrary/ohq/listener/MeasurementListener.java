/*
 * Callback for a measurement event code and measurement id, with its FlagNode result.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

public interface MeasurementListener {
    void onMeasurement(int eventCode, int measurementId, FlagNode inFlag);
}
