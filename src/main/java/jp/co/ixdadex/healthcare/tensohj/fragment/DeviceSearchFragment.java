package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils.DeviceMode;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils.DialogType;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorFactory;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorInfo;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorInfo.ErrorKind;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.fragment.ConnectDeviceFragment.ModeType;
import jp.co.ixdadex.healthcare.tensohj.service.BleManagerService;
import jp.co.ixdadex.healthcare.tensohj.service.BleManagerService.CommandResult;

/**
 * Search screen shown while scanning and connecting. Channel states live in channelStatuses, one
 * slot per channel. Once the scan has timed out, checkChannelStatuses picks the device screen, the
 * connect step or an error dialog.
 */
public class DeviceSearchFragment extends BaseFragment {
    // class name
    public static final String TAG =
            DeviceSearchFragment.class.getName();

    // current error dialog type
    private DialogType errorState = DialogType.None;
    /** error event */
    private ErrorInfo pendingEvent;

    /**
     * List ChannelStatus in result of getDeviceStatus()
     */
    private ArrayList<ChannelStatus> channelStatuses = new ArrayList<>();

    /** progress bar */
    private ProgressBar progressBar;
    /** progress text */
    private TextView progressCount;
    /** progress value */
    private int progressValue;

    /** scan timeout */
    private boolean scanTimedOut;
    /** Has Retry being led? */
    private boolean retryPending = false;

    /** connection device number */
    private int connectedCount;
    /** have an error device number */
    private int errorCount;
    /** device off/on dialog */
    private Dialog dialog;
    /** display counter of the device off/on dialog */
    private int alertCount = 0;
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public DeviceSearchFragment() {
        fragmentName = TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (restartPending) {
            return;
        }

        connectService(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.splash_progress_layout, container, false);

        // Adjust the bottom margin of the view if the virtual navigation bar is shown.
        int id = Resources.getSystem().getIdentifier("config_showNavigationBar", "bool", "android");
        if (getContext().getResources().getBoolean(id)) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.bottomMargin = -Math.round(getResources().getDimension(R.dimen.navigation_bar_height));
        }

        notifyActivity();

        // Initialize a progress bar.
        progressBar = view.findViewById(R.id.progress_bar);
        progressCount = view.findViewById(R.id.progress_count);

        updateProgress(0);
        scanTimedOut = false;

        // check Bluetooth condition
        if (isBluetoothOff()) {
            showBluetoothOffDialog(ErrorFactory.createBluetoothOffError());
        } else {
            startDeviceSearch();
        }

        // The list is rebuilt from connections the service already has open. Each one adds a
        // Connecting slot and one progress step, so two open connections give progress 50.
        channelStatuses.clear();

        int connecting = 0;
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            connecting = service.countConnecting();
            Logger.logDebug("Now connecting = " + connecting);
        }

        if (connecting != 0) {
            for (int i = 0; i < connecting; i++) {
                channelStatuses.add(ChannelStatus.Connecting);
                shouldShowReviewDialog();
                updateProgress(progressValue);
            }
        }

        AppUtils.setPending(false);
        AppUtils.setConnected(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            service.resetScan();
        }

        DialogUtils.removeDialog(dialog);
        DialogUtils.dismissDialog(dialog);
    }

    /**
     * Convert a channel number to an index of channelStatuses according to the error count.
     */
    private int toChannelSlot(int type) {
        if (errorCount == 1) {
            if (type == -1 ? channelStatuses.get(0) != ChannelStatus.Connecting : type == 0) {
                return 1;
            } else {
                return 0;
            }

        } else if (errorCount >= 2) {
            if (type == -1) {
                return 1;
            } else {
                return 0;
            }
        }
        return type;
    }

    /**
     * Update channelStatuses specifying a subscript for arrays.
     *
     * @param subscript index
     * @param setValue value
     */
    private void setChannelStatus2(int subscript, ChannelStatus setValue) {
        try {
            // An empty list makes every update a silent no-op. A non-empty list with an
            // out-of-range index throws; only onDisconnected catches it.
            if (channelStatuses.size() != 0) {
                channelStatuses.set(subscript, setValue);
            } else {
                return;
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IndexOutOfBoundsException(e.getMessage() + "DeviceSearchFragment#setChannelStatus()");
        }
    }

    /**
     * Move to the ConnectDeviceFragment page.
     *
     * @param initMode mode type
     */
    private void showConnectStep(ModeType initMode) {
        // Does nothing while Bluetooth is off, so the screen stays as it is.
        if (isBluetoothOff()) {
            return;
        }

        resetScreen();

        showConnectStep(initMode, false);
    }

    /**
     * Clears the service's scan results, scan state and timers.
     */
    private void resetScreen() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            service.resetScan();
        }
    }

    /**
     * @return the number of channels whose device is connected
     */
    private int countConnectedDevices() {
        int count = 0;
        for (int i = 0; i < getChannelModelCount(); i++) {
            if (isChannelConnected(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A finished treatment is one the service reported with TreatmentFinished during the search,
     * which onTreatmentFinished put into pendingChannels.
     */
    private boolean isTreatmentFinished(int channelNo) {
        return pendingChannels != null && pendingChannels.contains(channelNo);
    }

    /**
     * Set the value to progress control
     *
     * @param progress number
     */
    private void updateProgress(int progress) {
        // The UI change is posted through handler. The activity check drops it once the fragment
        // is detached, because getString would throw there. The posted value is the argument at
        // call time, not a later progressValue.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DeviceSearchFragment.this.getActivity() != null) {
                    progressBar.setProgress(progress);
                    progressCount.setText(getString(R.string.device_searching, progress));
                }
            }
        });
    }

    /**
     * Resets the search state.
     */
    @Override
    protected final void onBluetoothOn() {
        Logger.logStart();

        // Every counter goes back to zero before the scan restarts. With errorCount 0 again,
        // toChannelSlot maps new channels to their own numbers.
        channelStatuses.clear();
        progressValue = 0;
        connectedCount = 0;
        errorCount = 0;
        alertCount = 0;
        scanTimedOut = false;
        retryPending = false;

        updateProgress(progressValue);
        clearPendingChannels();
        setErrorState(null, DialogUtils.DialogType.None);

        resetScreen();

        startDeviceSearch();

        Logger.logEnd();
    }

    /**
     * Adds a connecting channel and advances the progress.
     */
    @Override
    protected final void onConnectStart() {
        Logger.logStart();

        // At most two slots are kept. A further connecting event still advances the progress by
        // one step.
        if (channelStatuses.size() < 2) {
            channelStatuses.add(ChannelStatus.Connecting);
        }

        shouldShowReviewDialog();
        updateProgress(progressValue);

        Logger.logEnd();
    }

    /**
     * Requests the device status of a connected channel.
     *
     * @param channelNo channel number
     */
    @Override
    protected final void onChannelConnected(int channelNo) {
        Logger.logStart();

        // The slot becomes Connected first, then GettingDeviceStatus if the request succeeds, or
        // Disconnected if it fails. A null service counts as InvalidOperation.
        setChannelStatus2(toChannelSlot(channelNo), ChannelStatus.Connected);

        CommandResult result;
        if (service == null) {
            Logger.logError("BleManagerService is null");
            result = CommandResult.InvalidOperation;
        } else {
            result = service.requestDeviceStatus(channelNo, false);
        }

        if (CommandResult.Success == result) {
            setChannelStatus2(toChannelSlot(channelNo), ChannelStatus.GettingDeviceStatus);
        } else {
            Logger.logError("startGetDeviceStatus fail cause=" + result);
            // System error occurrence
            setChannelStatus2(toChannelSlot(channelNo), ChannelStatus.Disconnected);
        }

        Logger.logEnd();
    }

    /**
     * Updates the channel state from the received device status.
     *
     * @param channelNo channel number
     */
    private void handleDeviceStatus(int channelNo) {
        shouldShowReviewDialog();
        updateProgress(progressValue);

        // CompleteGetDeviceStatus is overwritten at once. The order below is: any mode other than
        // Standby or Unknown means Treatment; otherwise a finished treatment; otherwise Standby.
        // An Unknown mode therefore falls through to the finished check.
        setChannelStatus2(toChannelSlot(channelNo), ChannelStatus.CompleteGetDeviceStatus);

        DeviceMode mode = getChannelMode(channelNo);
        if (mode != DeviceMode.Standby && mode != DeviceMode.Unknown) {
            setChannelStatus2(toChannelSlot(channelNo), ChannelStatus.Treatment);
            refreshChannelInfo(channelNo);

        } else if (isTreatmentFinished(channelNo)) {
            setChannelStatus2(toChannelSlot(channelNo), ChannelStatus.TreatmentFinished);
            refreshDeviceCourse(channelNo);

        } else {
            setChannelStatus2(toChannelSlot(channelNo), ChannelStatus.Standby);
        }

        checkChannelStatuses();
    }

    /**
     * @param channelNo channel number
     */
    @Override
    protected final void onDeviceStatus(int channelNo) {
        Logger.logStart();

        handleDeviceStatus(channelNo);

        Logger.logEnd();
    }

    /**
     * @param channelNo channel number
     */
    @Override
    protected final void onDeviceStatusChanged(int channelNo) {
        Logger.logStart();

        // The status of an active device arrives as a change and takes the same path as a plain
        // status read. The slot is classified from whatever getChannelMode reports.
        handleDeviceStatus(channelNo);

        Logger.logEnd();
    }

    /**
     * Marks a disconnected channel and continues when all channels are disconnected.
     * @param channelNo channel number
     */
    @Override
    protected final void onDisconnected(int channelNo, boolean bk) {
        Logger.logStart("channelNo:" + channelNo);

        try {
            // Slots in an active state are marked Disconnected on their own index. For a slot
            // still Init, Connecting or in a connect error, the other slot is marked instead: slot
            // 0 maps to 1 when two slots exist and otherwise stays 0, and any other slot maps to
            // 0.
            switch (channelStatuses.get(toChannelSlot(channelNo))) {
                case Connected:
                case GettingDeviceStatus:
                case CompleteGetDeviceStatus:
                case Treatment:
                case TreatmentFinished:
                case Standby:
                case ErrorGetDeviceStatus:
                case Disconnecting:
                    setChannelStatus2(toChannelSlot(channelNo), ChannelStatus.Disconnected);
                    break;

                default:
                    int index = 0;
                    if (toChannelSlot(channelNo) == 0) {
                        if (channelStatuses.size() > 1) {
                            index = 1;
                        }
                    } else {
                        index = 0;
                    }
                    setChannelStatus2(index, ChannelStatus.Disconnected);
                    break;
            }

        } catch (IndexOutOfBoundsException e) {
            // An empty list makes get throw here. The throw is logged, and the counting below
            // still runs.
            Logger.logError("IndexOutOfBoundsException");
        }

        connectedCount = countConnectedDevices();

        // A slot counts as down if it is Disconnected or isChannelConnected(i) is false. An empty
        // list gives 0 == 0, so it counts as all disconnected.
        int counter = 0;
        for (int i = 0; i < channelStatuses.size(); i++) {
            if (channelStatuses.get(i) == ChannelStatus.Disconnected) {
                counter += 1;
            } else {
                if (!isChannelConnected(i)) {
                    counter += 1;
                }
            }
        }

        boolean allDisconnectedFlag = false;
        if (counter == channelStatuses.size()) {
            allDisconnectedFlag = true;
        }

        // Acts only after the scan timeout. A DeviceOffOn dialog is closed first. If any slot
        // failed its status read, retryPending makes the next onErrorHelpClosed or OK click go straight
        // to the connect step without another retry.
        if (allDisconnectedFlag && scanTimedOut) {
            if (dialog != null && DialogUtils.getDialogType(dialog) == DialogType.DeviceOffOn) {
                DialogUtils.removeDialog(dialog);
                DialogUtils.dismissDialog(dialog);
            }
            boolean invalidConnection = false;

            for (int i = 0; i < channelStatuses.size(); i++) {
                if (channelStatuses.get(i) == ChannelStatus.ErrorGetDeviceStatus) {
                    invalidConnection = true;
                    break;
                }
            }

            if (invalidConnection) {
                retryPending = true;
            } else {
                checkChannelStatuses();
            }
        }

        Logger.logEnd();
    }

    /**
     * @param percentage percentage
     */
    @Override
    protected final void onUpdateProgress(int percentage) {
        updateProgress(percentage);
    }

    /**
     * Handles a scan or connection event.
     *
     * @param channelNo channel number
     */
    @Override
    protected final void onError(int channelNo, Object informParam) {
        Logger.logStart();

        ErrorInfo errorInfo = (ErrorInfo) informParam;
        if (errorInfo != null) {

            if (errorInfo.kind == ErrorKind.ScanTimeOut) {
                // After a timeout with at least one connected channel, the screen waits on
                // checkChannelStatuses only if some scanned device's UUID equals a registered one.
                // Registered entries with a null UUID never match, and a null service means no
                // match.
                scanTimedOut = true;

                connectedCount = countConnectedDevices();

                if (connectedCount > 0) {
                    boolean exist = false;

                    if (service == null) {
                        Logger.logError("BleManagerService is null");

                    } else {
                        int count = 0;
                        for (BleManagerService.DeviceEntry device : service.scannedDevices) {
                            for (BleManagerService.DeviceEntry key : service.registeredDevices) {
                                if (BleManagerService.DeviceEntry.getUuid(key) != null && BleManagerService.DeviceEntry.getUuid(key).equals(BleManagerService.DeviceEntry.getUuid(device))) {
                                    count++;
                                }
                            }
                        }
                        if (count > 0) {
                            exist = true;
                        }
                    }

                    if (exist) {
                        checkChannelStatuses();
                    } else {
                        showConnectStep(ModeType.Authentication);
                    }
                } else {
                    showConnectStep(ModeType.Authentication);
                }

            } else if (errorInfo.kind == ErrorKind.BluetoothOff ) {
                showBluetoothOffDialog(errorInfo);

            } else if (errorInfo.kind == ErrorKind.ConnectPlainData ) {
                // Incremented before toChannelSlot(-1), so the first connect failure is placed by
                // the errorCount 1 rule and the second lands in slot 1.
                errorCount++;
                setChannelStatus2(toChannelSlot(-1), ChannelStatus.ErrorConnectPlainData);
                setErrorState(errorInfo, DialogUtils.DialogType.ConnectPlainData);

                checkChannelStatuses();

            } else if (errorInfo.kind == ErrorKind.Library
                    || errorInfo.kind == ErrorKind.ConnectLibrary) {
                Logger.logDebug("Library Error occurred!");

                setErrorState(errorInfo, DialogUtils.DialogType.Library);
                // Library marks this channel's own slot and does not count as a connect failure.
                // ConnectLibrary counts one and marks the failed slot. Both store the error for
                // the Library dialog shown later.
                if (errorInfo.kind == ErrorKind.Library) {
                    setChannelStatus2(toChannelSlot(channelNo), ChannelStatus.ErrorGetDeviceStatus);
                } else {
                    errorCount++;
                    setChannelStatus2(toChannelSlot(-1), ChannelStatus.ErrorConnect);
                }

                checkChannelStatuses();

            } else if (errorInfo.kind == ErrorKind.ConnectTimeOutAuthentication
                    || errorInfo.kind == ErrorKind.ConnectTimeOutAutoConnect) {
                errorCount++;
                setChannelStatus2(toChannelSlot(-1), ChannelStatus.ConnectTimeOut);

                checkChannelStatuses();
            }
        }

        Logger.logEnd();
    }

    /**
     * Define the state of channelStatuses.
     */
    enum ChannelStatus {
        /** Initialization value */
        Init,
        /** It is connecting channel */
        Connecting,
        /** It is connected channel */
        Connected,
        /** It is getting device information channel */
        GettingDeviceStatus,
        /** Getting device information is completed */
        CompleteGetDeviceStatus,
        /** Treatment status channel */
        Treatment,
        /** Treatment finished channel */
        TreatmentFinished,
        /** Standby status channel */
        Standby,
        /** It is fault connection */
        ConnectTimeOut,
        /** It is fault connection, that occurred plain data*/
        ErrorConnectPlainData,
        /** It is fault connection, that occurred library*/
        ErrorConnect,
        /** It is fault connection, that can not get the device information */
        ErrorGetDeviceStatus,
        /** It is disconnecting channel */
        Disconnecting,
        /** Disconnect complete channel */
        Disconnected
    }

    /**
     * Resumes the fragment and shows the Bluetooth OFF dialog or moves to the connect step.
     */
    @Override
    public final void onErrorHelpClosed() {
        Logger.logStart();

        resumeFragment();
        DialogUtils.removeSeeMoreDialogs();

        if (isBluetoothOff()) {
            showBluetoothOffDialog(ErrorFactory.createBluetoothOffError());
        } else {
            // Errored or standby slots are disconnected and retried first. Only when there is
            // nothing to retry, or a retry is already pending, does progress jump to 100 and the
            // connect step open.
            if (retryPending || !retryErroredChannels()) {
                updateProgress(100);
                showConnectStep(ModeType.Authentication);
            }
        }

        Logger.logEnd();
    }

    /**
     * Decides the next step from the states of all channels.
     */
    private void checkChannelStatuses() {
        Logger.logStart();

        // Before the timeout, only a Treatment slot matters: it disconnects the service and moves
        // on at once. After the timeout, the checks below run in priority order. Init, Connected,
        // CompleteGetDeviceStatus, ConnectTimeOut and Disconnecting set no flag, so two
        // ConnectTimeOut slots lead to the connect step.
        if (scanTimedOut) {
            boolean treatment = false; // Implemented treatment
            boolean treatmentFinished = false; // There is a treatment finished channel
            boolean connecting = false; // Connecting channel exists
            boolean errorGetDeviceStatus = false; // Getting the device status failed
            boolean errorConnModifyProtocol = false; // Connection error the Library
            boolean errorConnectPlainData = false; // Connection error with plain data
            boolean standby = false; // There is a standby channel
            boolean disconnected = false; // Disconnect complete channel exists

            for (int i = 0; i < channelStatuses.size(); i++) {
                switch (channelStatuses.get(i)) {
                    case GettingDeviceStatus:
                    case Connecting:
                        connecting = true;
                        break;
                    case Treatment:
                        treatment = true;
                        break;
                    case Standby:
                        standby = true;
                        break;
                    case Disconnected:
                        disconnected = true;
                        break;
                    case ErrorGetDeviceStatus:
                        errorGetDeviceStatus = true;
                        break;
                    case ErrorConnect:
                        errorConnModifyProtocol = true;
                        break;
                    case ErrorConnectPlainData:
                        errorConnectPlainData = true;
                        break;
                    case TreatmentFinished:
                        treatmentFinished = true;
                        break;
                }
            }

            if (treatment) {
                // Treatment is in progress
                showProgress();
            } else if (treatmentFinished && !connecting) {
                // Treatment has been finished and no channel is connecting
                showProgress();
            } else if (connecting) {
                // Connection is in progress
                return;
            } else if (treatmentFinished) {
                showProgress();
            } else if (!errorGetDeviceStatus && !errorConnModifyProtocol && !errorConnectPlainData) {
                if (standby) {
                    // Standby with no errors shows the turn-off-and-on dialog, at most once per
                    // reset.
                    updateFooterCount();
                } else {
                    showConnectStep(ModeType.Authentication);
                }
            } else {
                if (pendingEvent != null) {
                    // The stored error is shown once and then cleared, so a later call falls to
                    // the disconnected check.
                    showLibraryErrorDialog(pendingEvent);

                    setErrorState(null, DialogUtils.DialogType.None);
                } else {
                    if (!errorGetDeviceStatus && disconnected) {
                        showConnectStep(ModeType.Authentication);
                    }
                }
            }
        } else {
            for (int i = 0; i < channelStatuses.size(); i++) {
                if (channelStatuses.get(i) == ChannelStatus.Treatment) {
                    disconnectService();

                    showProgress();
                    return;
                }
            }
        }

        Logger.logEnd();
    }

    /**
     * Show pop-up Bluetooth OFF dialog
     *
     * @param errorInfo Error Information
     */
    private void showBluetoothOffDialog(final ErrorInfo errorInfo) {
        // The service is disconnected even when the dialog is already showing. Duplicates are
        // detected by code, errCode and dialog type.
        disconnectService();

        if (DialogUtils.containsDialog(errorInfo.code, errorInfo.errCode, DialogType.BluetoothOff)) {
            Logger.logError("Already displayed BluetoothOFF dialog");
        } else {
            DialogUtils.showErrorDialog(getActivity(),
                    errorInfo,
                    DialogType.BluetoothOff,
                    R.string.error_dialog_see_more,
                    R.string.ok,
                    detailListener,
                    retryListener);
        }
    }

    /**
     * Completes the progress and moves on with the stored channel order.
     */
    private void showProgress() {
        if (isBluetoothOff()) {
            return;
        }
        updateProgress(100);

        // ConnectOrder is the pendingChannels list itself, so the swap edits it in place. Any
        // entry other than 0 becomes 0 and 0 becomes 1; for example [0, 1] becomes [1, 0].
        ArrayList<Integer> connectOrder = pendingChannels;
        if (swapChannels() && connectOrder != null) {
            // Swap channels 0 and 1 in the stored order
            for (int i = 0; i < connectOrder.size(); i++) {
                if (connectOrder.get(i) == 0) {
                    connectOrder.set(i, 1);
                } else {
                    connectOrder.set(i, 0);
                }
            }
        }
        showTreatment(false, connectOrder, -1, false);
        clearPendingChannels();
    }

    /**
     * Displays a dialog when there is an error by the user library.
     *
     * @param errorInfo Error information
     */
    private void showLibraryErrorDialog(final ErrorInfo errorInfo) {
        if (getActivity() != null) {
            if (DialogUtils.containsDialog(errorInfo.code, errorInfo.errCode, DialogType.Library)) {
                Logger.logError("Already displayed Library dialog");
            } else {
                DialogUtils.showErrorDialog(getActivity(),
                        errorInfo,
                        DialogType.Library,
                        R.string.error_dialog_see_more,
                        R.string.ok,
                        detailListener,
                        retryListener);
            }
        }
    }

    /**
     * Disconnects the channels that failed to get the device status or are in standby,
     * so that they can be retried.
     *
     * @return boolean re-try
     */
    private boolean retryErroredChannels() {
        boolean retry = false;

        for (int i = 0; i < channelStatuses.size(); i++) {
            if (channelStatuses.get(i) == ChannelStatus.ErrorGetDeviceStatus
                    || channelStatuses.get(i) == ChannelStatus.Standby) {
                // Returns true if at least one slot was set to Disconnecting.
                setChannelStatus2(i, ChannelStatus.Disconnecting);

                if (errorCount > 0) {
                    // With any connect failure recorded, channel 0 is always the one disconnected.
                    // With none, toChannelSlot(i) returns i, so slot i disconnects channel i.
                    disconnectChannel(0);
                } else {
                    disconnectChannel(toChannelSlot(i));
                }
                retry = true;
            }
        }

        return retry;
    }

    /**
     * Stores the error to show once the search has finished.
     *
     * @param errorInfo Error Information
     * @param state dialog type of the error
     */
    private void setErrorState(ErrorInfo errorInfo, DialogType state) {
        pendingEvent = errorInfo;
        errorState = state;
    }

    /**
     * Advances the progress value by one step.
     */
    private void shouldShowReviewDialog() {
        // Starting from 0, the steps are 25, 50, 75 and 100, after which the value stays at 100.
        // Any value from 1 to 20 jumps straight to 25.
        if (progressValue < 100) {
            if (progressValue <= 20) {
                progressValue = 25;
            } else {
                progressValue = progressValue + 25;
            }
        }
    }

    /**
     * Shows the dialog asking to turn the device off and on, once.
     */
    private void updateFooterCount() {
        // AlertCount limits the dialog to one per reset; onBluetoothOn sets it back to 0.
        if (alertCount > 0) {
            Logger.logError("already displayed!");
            return;
        }
        alertCount++;

        updateProgress(100);

        // Show pop-up dialog
        ErrorInfo errorInfo = new ErrorInfo(-1, ErrorInfo.ErrorKind.None, R.string.error_dialog_turn_off_and_try_again, null, null);
        if (DialogUtils.containsDialog(errorInfo.code, errorInfo.errCode, DialogType.DeviceOffOn)) {
            Logger.logError("Already displayed Device OffOn dialog");
        } else {
            // The reference is kept so onDisconnected and onDestroyView can close this
            // dialog. Its only button is OK, handled by retryListener.
            dialog = DialogUtils.showErrorDialog(getActivity(),
                    errorInfo,
                    DialogType.DeviceOffOn,
                    R.string.ok,
                    0,
                    retryListener,
                    null);
        }
    }

    protected final boolean isFullScreen() {
        return true;
    }

    /**
     * "OK" button click event
     */
    private DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int id) {
            Dialog dialog = (Dialog) dialogInterface;
            DialogType type = DialogUtils.getDialogType(dialog);

            // BluetoothOff and DeviceOffOn dialogs, and any type other than ConnectPlainData or
            // Library, are only removed. The two error types disconnect and then retry or go to
            // the connect step, like onErrorHelpClosed.
            if (type != DialogType.BluetoothOff && type != DialogType.DeviceOffOn) {
                if (type == DialogType.ConnectPlainData || type == DialogType.Library) {
                    disconnectService();

                    if (retryPending || !retryErroredChannels()) {
                        updateProgress(100);
                        showConnectStep(ModeType.Authentication);
                    }
                }
            }

            DialogUtils.removeDialog(dialog);
        }
    };

    /**
     * "See more" button click event
     */
    private DialogInterface.OnClickListener detailListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int id) {
            Dialog dialog = (Dialog) dialogInterface;
            DialogType type = DialogUtils.getDialogType(dialog);
            ErrorInfo errorInfo = DialogUtils.getErrorCode(dialog);
            // ErrorInfo.code is used as the channel number when recording that see-more was opened
            // for this error and dialog type.
            if (errorInfo != null) {
                int channelNo = errorInfo.code;
                String errorCode = errorInfo.errCode;

                loadHelpUrl(errorCode);

                DialogUtils.markSeeMore(channelNo, errorCode, type);
            }
        }
    };
}
