/*
 * Runs the screen that pairs and authenticates the device channels, drawn as two device slots, by
 * turning service callbacks into a small view-state machine. onCreateView reads the mode from the
 * arguments, draws the first state and starts either registration or authentication. The inherited
 * callbacks (onConnectStart, onChannelConnected, onDisconnected, onError, onBluetoothOn) then move
 * the screen forward through setViewState. setViewState hides every widget and then turns on only
 * what the chosen state needs. Button clicks advance to the next channel, skip ahead or confirm
 * LED flashing, and error dialogs send their button presses back through handleDialogResult. The
 * fields currentDeviceNo, flashingDeviceNo and connectRequested are shared by all these paths and
 * decide which channel events are acted on.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;
import jp.co.ixdadex.healthcare.tensohj.analytics.InfoMessageQueue;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorFactory;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorInfo;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.AnimatedFrameLayout;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.HandAnimationLayout;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.InformationView;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.PairingAnimationView;
import jp.co.ixdadex.healthcare.tensohj.service.BleManagerService;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;

/**
 * A single onClick serves all four buttons. The protected hooks overridden below are the points
 * where BaseFragment hands over Bluetooth service events and asks about connection retention and
 * fragment switching.
 */
public class ConnectDeviceFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Also stored as fragmentName by the constructor.
     */
    public static final String TAG = ConnectDeviceFragment.class.getCanonicalName();

    /**
     * Scanning states show the hand animation, Connecting states show the link animation,
     * ConnectedRegistration shows the pair-now/skip buttons or the OK button, and Flashing shows
     * the LED animation with OK. None lasts only until the first setViewState call.
     */
    enum ViewState { None, ScanningRegistration, ScanningAuthentication, Connecting, ConnectingRegistration, ConnectedRegistration, Flashing }

    /**
     * The argument "mode_type" holds an ordinal that onCreateView decodes with values()[id], so
     * reordering these constants changes what stored arguments mean.
     */
    public enum ModeType { InitialRegistration, AddRegistration, ResetRegistration, Authentication, AddAuthentication }

    /**
     * Written only at the very end of setViewState. Callbacks read it to decide what an event
     * means on the current screen.
     */
    private ViewState state;
    /**
     * Channel being scanned or paired. Index 0 is drawn in the first slot and any other value in
     * the second. Pair now increments it.
     */
    private int currentDeviceNo = 0;
    /**
     * Channel whose LED is animated while in Flashing. It is used again when the app goes to the
     * background and returns, and when OK is pressed.
     */
    private int flashingDeviceNo = 0;
    /**
     * Registered-device count taken in onCreateView. Registration starts scanning at this channel
     * index.
     */
    private int registrationDeviceNo = 0;
    /**
     * Both are read from dimension resources in onCreateView and stay 0 until then.
     */
    private float enabledAlpha;         // alpha of enabled devices
    private float disabledAlpha;        // alpha of disabled devices
    /**
     * The PairingAnimationView currently added to connectLinkLayout. setViewState hides it and
     * empties the container before drawing the next state.
     */
    private AnimatedFrameLayout deviceView = null;
    /**
     * Set in onPause so that onResume rechecks Bluetooth only on a return, not on the first
     * resume.
     */
    private boolean wasPaused;
    /**
     * Stays null when the fragment has no arguments bundle. In that case onCreateView takes the
     * authentication branch for drawing and starts registration.
     */
    private ModeType modeType;
    /**
     * Set by onRegisterSuccess and cleared on pair now. It gates onConnectStart and
     * startRegistration.
     */
    private boolean connectRequested = false;
    /**
     * Set when the stored retention flag is used up on first-channel success. It makes pair now
     * and second-channel success log their events, and second-channel success clears it.
     */
    private boolean retentionPairing = false;

    private TextView titleText, commentText;
    private ImageView commentCheckImage;
    private FrameLayout ledDeviceLayout, connectLinkLayout, pairingSuccessLayout;
    private FrameLayout connectLayout;
    /**
     * device1Layout shows channel 0 and device2Layout any later channel. The hand listeners and
     * setViewState pick between them by channel number.
     */
    FrameLayout device1Layout, device2Layout;
    private HandAnimationLayout rightHandLayout, leftHandLayout;
    private ImageView maskImage, smartPhoneImage;
    private LinearLayout guidCommentLayout;
    private Button pairNowButton, pairSkipButton, okButton;
    private View informationButton;

    /**
     * The state stays None until onCreateView draws the first screen.
     */
    public ConnectDeviceFragment() {
        fragmentName = TAG;
        state = ViewState.None;
    }

    /**
     * When restartPending is set it returns before connecting the service, so no service events
     * arrive for this instance.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (restartPending) {
            return;
        }
        connectService(true);
    }


    /**
     * The mode decides both the first screen and which scan to start. Bluetooth being off replaces
     * the scan with a dialog, and onBluetoothOn starts the scan later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.logStart();
        /******************************************************************************************
         * Set Enabled Alpha Disabled Alpha from XMl
         ******************************************************************************************/
        TypedValue outValue = new TypedValue();
        // getValue with resolveRefs true reads the dimension as a raw float for getFloat. The same
        // TypedValue is reused for both reads.
        this.getResources().getValue(R.dimen.disable_device_alpha, outValue, true);
        disabledAlpha = outValue.getFloat();
        this.getResources().getValue(R.dimen.enable_alpha, outValue, true);
        enabledAlpha = outValue.getFloat();

        // Captured before the mode is read. ResetRegistration recounts it after clearing the
        // stored devices.
        registrationDeviceNo = getRegisteredDeviceCount();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is missing, which maps to InitialRegistration. An id
            // outside the enum range throws ArrayIndexOutOfBoundsException.
            int id = bundle.getInt("mode_type");
            modeType = ModeType.values()[id];
        }

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.connect_device_layout, container, false);

        titleText = (TextView) view.findViewById(R.id.title);

        connectLayout = (FrameLayout) view.findViewById(R.id.connectLayout);

        commentText = (TextView) view.findViewById(R.id.comment);
        commentText.setText(R.string.scaning_comment);
        commentCheckImage = (ImageView) view.findViewById(R.id.commentCheck);

        // Layouts
        ledDeviceLayout = (FrameLayout) view.findViewById(R.id.ledDevice);
        device1Layout = (FrameLayout) view.findViewById(R.id.device1);
        device2Layout = (FrameLayout) view.findViewById(R.id.device2);
        rightHandLayout = (HandAnimationLayout) view.findViewById(R.id.rightHand);
        leftHandLayout = (HandAnimationLayout) view.findViewById(R.id.leftHand);
        maskImage = (ImageView) view.findViewById(R.id.mask);
        connectLinkLayout = (FrameLayout) view.findViewById(R.id.connectLink);
        smartPhoneImage = (ImageView) view.findViewById(R.id.connectSmartPhone);
        pairingSuccessLayout = (FrameLayout) view.findViewById(R.id.pairingSuccess);
        guidCommentLayout = (LinearLayout) view.findViewById(R.id.guidCommentLayout);

        pairNowButton = (Button) view.findViewById(R.id.pairNowButton);
        pairNowButton.setOnClickListener(this);
        pairSkipButton = (Button) view.findViewById(R.id.pairSkipButton);
        pairSkipButton.setOnClickListener(this);

        // OK
        okButton = (Button) view.findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
        // Information
        informationButton = view.findViewById(R.id.informationButton);
        informationButton.setOnClickListener(this);

        connectLayout.setVisibility(View.VISIBLE);
        // Hand positions depend on measured view tops, so they are set after the first layout pass
        // by globalLayoutListener, which then removes itself.
        connectLayout.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // The right hand belongs to channel 0's slot and the left hand to the second slot. When
        // the slide ends the slot's LED starts flashing, and when the fade ends it turns gray.
        rightHandLayout.setListener(new HandAnimationLayout.HandAnimationListener() {
            @Override
            public void onSlideEnd() {
                setDeviceLed(device1Layout, true, true);
            }

            @Override
            public void onFadeEnd() {
                setDeviceLed(device1Layout, false, false);
            }
        });

        leftHandLayout.setListener(new HandAnimationLayout.HandAnimationListener() {
            @Override
            public void onSlideEnd() {
                setDeviceLed(device2Layout, true, true);
            }

            @Override
            public void onFadeEnd() {
                setDeviceLed(device2Layout, false, false);
            }
        });

        ViewState nextState;
        int toCount = getRegisteredDeviceCount();
        // Registration-type modes. Reset is turned into InitialRegistration first, so the start
        // switch further down falls through to startRegistration.
        if ((modeType == ModeType.AddRegistration) || (modeType == ModeType.InitialRegistration) ||(modeType == ModeType.ResetRegistration)) {
            if (modeType == ModeType.ResetRegistration) {
                // change mode to initial registration
                modeType = ModeType.InitialRegistration;
                // Reset stops any session and clears the saved "device" preferences and the
                // service's registered list. registrationDeviceNo is then recounted from that
                // emptied state.
                disconnectService();
                startAuthentication();
                // clear the registered devices
                Context serviceContext = service.context;
                if (serviceContext != null) {
                    SharedPreferences.Editor editor = serviceContext.getSharedPreferences("device", Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.apply();
                }
                service.registeredDevices.clear();
                registrationDeviceNo = getRegisteredDeviceCount();
            }
            // Registration resumes at the first unregistered channel. For example, with one device
            // already registered currentDeviceNo becomes 1 and the second slot gets the scanning
            // hand.
            currentDeviceNo = registrationDeviceNo;
            nextState = ViewState.ScanningRegistration;
            titleText.setText(R.string.device_pairing);
            setViewState(nextState, currentDeviceNo, toCount);
        }
        else {
            // Authentication modes.
            currentDeviceNo = getChannelModelCount();
            nextState = ViewState.ScanningAuthentication;
            titleText.setText(null);
            setViewState(nextState, currentDeviceNo, toCount);
        }

        // With Bluetooth off no scan starts here. onBluetoothOn restarts the flow once it is
        // turned on.
        if (isBluetoothOff()) {
            // show bluetooth off dialog
            ErrorInfo errorInfo = ErrorFactory.createBluetoothOffError();
            showBluetoothOffDialog(errorInfo);
        }
        else {
            // Any previous session is dropped before the new scan starts.
            disconnectService();
            if (modeType == ModeType.Authentication)
                startAuthenticationOnly();
            else if (modeType == ModeType.AddAuthentication)
                startAuthenticationAdd();
            else
                startRegistration();
        }
        Logger.logEnd("modeType:" + modeType);
        // Let the activity know this fragment is now active.
        notifyActivity();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug( "ConnectDeviceFragment resumed");

        // Only a return from pause rechecks Bluetooth, because onCreateView already checked it on
        // first display.
        if (wasPaused) {
            if (isBluetoothOff()) {
                // show bluetooth off dialog
                ErrorInfo errorInfo = ErrorFactory.createBluetoothOffError();
                showBluetoothOffDialog(errorInfo);
            }
        }
        // Cleared so that a later resume without a pause does not show the dialog again.
        wasPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebug( "ConnectDeviceFragment paused");
        wasPaused = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.logDebug( "ConnectDeviceFragment hiddenChanged " + hidden);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }


    /**
     * tryGuard suppresses repeated clicks. Counts are read once up front and used by every branch.
     */
    @Override
    public void onClick(View view) {
        // A guarded click is dropped before any state changes.
        if (AppUtils.tryGuard(false)) {
            // Do nothing when guarded click.
            return;
        }

        int toCount = getRegisteredDeviceCount();
        int deviceCount = getChannelModelCount();

        // A non-null tag means setViewState swapped the two button labels. The click is mapped to
        // the action whose label the pressed button shows, and the labels and tag are restored
        // before the action runs.
        if (pairNowButton.getTag() != null) {
            // swap pair now with pair skip for second device pairing
            if (view == pairNowButton) view = pairSkipButton;
            else if (view == pairSkipButton) view = pairNowButton;
            pairNowButton.setTag(null);
            swapText(pairNowButton, pairSkipButton);
        }

        // Pair now scans for the next channel.
        if (view == pairNowButton) {
            ViewState nextState;

            // Pair now moves on to the next channel. Clearing connectRequested lets
            // startRegistration run the default step instead of authentication.
            currentDeviceNo++;
            nextState = ViewState.ScanningRegistration;
            setViewState(nextState, currentDeviceNo, toCount);

            // Cleared before startRegistration so the override below runs a real registration
            // instead of authentication only.
            connectRequested = false;
            startRegistration();
            if (retentionPairing) {
                EventLogger.logActivityEvent(getActivity(), "Retention_pairing_start", null);
            }
        }
        else if (view == pairSkipButton) {
            // Skip stops scanning at once.
            disconnectService();

            // Outside the add modes, skipping goes to LED confirmation on channel 0 when any
            // channel exists, or straight to treatment with automatic reconnect when none does.
            if ((modeType != ModeType.AddRegistration) && (modeType != ModeType.AddAuthentication)) {
                // common treatment select
                if (deviceCount > 0) {
                    flashingDeviceNo = 0;
                    ViewState nextState = ViewState.Flashing;
                    setViewState(nextState, flashingDeviceNo, toCount);
                    // The LED can only flash on a connected channel. Otherwise connectChannel runs
                    // and onChannelConnected starts the flash.
                    if (!isChannelConnected(flashingDeviceNo)) {
                        connectChannel(flashingDeviceNo);
                    }
                    else {
                        flashLedIfResumed(flashingDeviceNo, true);
                    }
                }
                else {
                    showTreatment(false, null, -1, true);
                    reconnectAuto();
                }
            }
            else {
                // Add Device
                showTreatment(true, null, -1, true);
                // Add modes go straight to treatment.
                canStartForeground();
            }
        }
        else if (view == okButton) {
            // OK in Flashing ends confirmation. Any other state means OK was pressed on the
            // pairing-finished screen, which starts flashing.
            if (state == ViewState.Flashing) {
                if ((modeType != ModeType.AddRegistration) && (modeType != ModeType.AddAuthentication)) {
                    stopChannelLed(flashingDeviceNo, false);
                    showTreatment(false, null, -1, true);
                } else {
                    // In add modes OK also drops channels the base class sees as connected but the
                    // service does not, then closes this fragment and opens treatment at
                    // currentDeviceNo.
                    if (isChannelConnected(currentDeviceNo)) {
                        stopChannelLed(flashingDeviceNo, false);
                    }

                    // Disconnect the unconnected registered device.
                    for (int deviceNo = 0; deviceNo < getChannelModelCount(); deviceNo++) {
                        if (isChannelConnected(deviceNo)) {
                            boolean connected;
                            if (service == null) {
                                Logger.logError( "BleManagerService is null" );
                                connected = false;
                            }
                            else {
                                // A channel index outside channels, or a missing service,
                                // counts as not connected, so that device is disconnected.
                                connected = (deviceNo >= 0) && (deviceNo < service.channels.size())
                                        && service.isChannelConnected(deviceNo);
                            }
                            if (!connected) disconnectChannel(deviceNo);
                        }
                    }

                    canStartForeground();
                    // This fragment is removed before the treatment screen is shown.
                    getFragmentManager().beginTransaction().remove(this).commit();
                    showTreatment(true, null, currentDeviceNo, false);
                }
            }
            else {
                // Channel 1 is flashed when the lookup with TreatmentFragment.TAG returns a
                // fragment; otherwise channel 0 is flashed.
                flashingDeviceNo = (getFragmentManager().findFragmentByTag(TreatmentFragment.TAG) == null) ? 0 : 1;
                ViewState nextState = ViewState.Flashing;
                setViewState(nextState, flashingDeviceNo, toCount);
                if (!isChannelConnected(flashingDeviceNo)) {
                    connectChannel(flashingDeviceNo);
                }
                else {
                    flashLedIfResumed(flashingDeviceNo, true);
                }
            }
        }
        else if (view == informationButton) {
            // Help is only shown when the host activity is attached.
            RootActivity rootActivity = (RootActivity)getActivity();
            if (rootActivity != null) {
                rootActivity.showHelp();
            }
        }
    }

    /**
     * Resumes after Bluetooth comes back. Flashing only reconnects when the fragment is resumed,
     * and ConnectedRegistration is left alone because pairing finished. Otherwise the scan
     * restarts for the mode, and startRegistration may turn into authentication when
     * connectRequested is set.
     */
    @Override
    protected final void onBluetoothOn() {
        Logger.logStart();
        if (state == ViewState.Flashing) {
            if (this.isResumed()) {
                reconnectAuto();
            }
        }
        else if (state == ViewState.ConnectedRegistration) {
            // Do nothing
        }
        else if (modeType == ModeType.Authentication) {
            startAuthenticationOnly();
        }
        else if (modeType == ModeType.AddAuthentication) {
            startAuthenticationAdd();
        }
        else {
            startRegistration();
        }
        Logger.logEnd();
    }

    /**
     * Moves the screen forward when a channel connects. Add modes only accept the channel they are
     * working on. While Flashing, only the flashed channel restarts its LED.
     */
    @Override
    protected final void onChannelConnected(int connectedDeviceNo) {
        Logger.logStart();
        if (((modeType == ModeType.AddAuthentication) || (modeType == ModeType.AddRegistration)) && (currentDeviceNo != connectedDeviceNo)) {
            Logger.logInfo("ignore this channel. currentDeviceNo=" + currentDeviceNo + " connected No=" + connectedDeviceNo);
            return;
        }

        // Authentication and add modes go on to confirmation, while initial registration only
        // shows the success screen.
        int toCount = getRegisteredDeviceCount();
        if (state == ViewState.Flashing) {
            if (connectedDeviceNo == flashingDeviceNo) {
                flashLedIfResumed(flashingDeviceNo, true);
            }
        }
        else if ((modeType == ModeType.Authentication) || (modeType == ModeType.AddAuthentication) || (modeType == ModeType.AddRegistration)) {
            ViewState nextState;
            // Only one step back is taken. For example, in authentication with 2 channels and
            // currentDeviceNo 2, 2 <= 2 gives 1, so channel 1 is flashed.
            if (getChannelModelCount() <= currentDeviceNo) {
                // Get last device number
                currentDeviceNo = currentDeviceNo - 1;
            }
            flashingDeviceNo = currentDeviceNo;
            if (modeType == ModeType.AddRegistration) {
                nextState = ViewState.ConnectedRegistration;
                setViewState(nextState, currentDeviceNo, toCount);
            }
            else {
                nextState = ViewState.Flashing;
                setViewState(nextState, currentDeviceNo, toCount);
                flashLedIfResumed(flashingDeviceNo, true);
            }

            // After the state change the remaining channels are reconnected automatically.
            reconnectAuto();
        } else {
            // Initial registration, or no mode at all, ends on the paired screen for
            // currentDeviceNo.
            ViewState nextState = ViewState.ConnectedRegistration;
            setViewState(nextState, currentDeviceNo, toCount);
        }
        Logger.logEnd();
    }


    /**
     * Only acts after onRegisterSuccess has set connectRequested. The state check stops a second
     * call from redrawing and restarting the animations.
     */
    @Override
    protected final void onConnectStart() {
        // Start connecting device.
        if (connectRequested && (state != ViewState.ConnectingRegistration)) {
            ViewState nextState = ViewState.ConnectingRegistration;
            setViewState(nextState, currentDeviceNo, getRegisteredDeviceCount());
        }
    }

    /**
     * The flashed LED is stopped when the app goes to the background and started again when it
     * returns. Other states are not affected.
     */
    @Override
    protected final void updateBackgroundState(boolean isBackground) {
        super.updateBackgroundState(isBackground);
        if (state == ViewState.Flashing)
        {
            if (isBackground) {
                stopChannelLed(flashingDeviceNo, true);
            }
            else {
                flashLedIfResumed(flashingDeviceNo, true);
            }
        }
    }

    /**
     * Called when a channel drops; canRetry tells whether the service will retry on its own.
     */
    @Override
    protected final void onDisconnected(int disconnectedDeviceNo, boolean canRetry) {
        // While flashing, any dropped channel is reconnected at once. Otherwise the drop is
        // reported only when the service allows no retry, and that channel's retry count is raised
        // if it exists in channels.
        if (state == ViewState.Flashing) {
            connectChannel(disconnectedDeviceNo);
        }
        else if (!canRetry) {
            // show message
            InfoMessageQueue.getInstance().enqueueMessage(
                    getContext(), InfoMessageQueue.MessageType.DisconnectedAndScanTimeout,
                    (ViewGroup) getActivity().getWindow().getDecorView().findViewById(android.R.id.content),
                    disconnectedDeviceNo,
                    InformationView.Theme.BLACK );
            InfoMessageQueue.getInstance().startQueue();

            if (service == null) {
                Logger.logError( "BleManagerService is null" );
            }
            else if (service.channels.size() > disconnectedDeviceNo) {
                // count up the retries of this device
                service.channels.get(disconnectedDeviceNo).retries++;
            }
        }
    }

    /**
     * From here on onConnectStart shows the connecting-in-pairing screen, and startRegistration
     * turns into authentication only until pair now clears the flag.
     */
    @Override
    protected final void onRegisterSuccess() {
        Logger.logStart();
        connectRequested = true;
        Logger.logEnd();
    }

    /**
     * Handles scan, connect and library failures by ErrorInfo kind. Each dialog branch first
     * checks containsDialog for the same channel, code and type, so repeated events never stack
     * identical dialogs.
     */
    @Override
    protected final void onError(int eventDeviceNo, Object param) {
        Logger.logStart();
        // Same channel filter as onChannelConnected, except that an event number of -1 is not tied
        // to a channel and always passes.
        if (((modeType == ModeType.AddAuthentication) || (modeType == ModeType.AddRegistration)) && (eventDeviceNo != -1) && (currentDeviceNo != eventDeviceNo)){
            Logger.logInfo("ignore this channel. currentDeviceNo=" + currentDeviceNo + " connected No=" + eventDeviceNo);
            return;
        }

        // A null param means no failure and does nothing.
        ErrorInfo errorInfo = (ErrorInfo)param;
        if (errorInfo == null) {
            // normal situation
        }
        else if (errorInfo.kind == ErrorInfo.ErrorKind.ScanTimeOut) {
            // A scan timeout with devices found decides what to do with what was seen. With none
            // found it shows the no-device dialog.
            Logger.logDebug("TIMEOUT!");
            int toCount = getRegisteredDeviceCount();
            int pairs = getScannedDeviceCount();
            if (pairs > 0) {
                // In authentication a matching device is connected. An unregistered smart device
                // offers pairing. Anything else counts as no device.
                if ((modeType == ModeType.Authentication) || (modeType == ModeType.AddAuthentication)) {
                    if (hasMatchingDevice()) {
                        ViewState nextState = ViewState.Connecting;
                        setViewState(nextState, currentDeviceNo, toCount);
                        connectFirstScannedDevice();
                    }
                    else if (hasBleSmartDevice()) {
                        if (getActivity() != null) {
                            if (DialogUtils.containsDialog(eventDeviceNo, null, DialogUtils.DialogType.UnRegisteredDevice)) {
                                Logger.logError( "Already displayed UnRegistered Device dialog" );
                                return;
                            }
                            // Code -1 ties the dialog to no channel. Its listeners lead either to
                            // handleDialogResult, which pairs the device found in pairing mode, or
                            // to a fresh authentication-only scan.
                            ErrorInfo error = new ErrorInfo(-1, ErrorInfo.ErrorKind.None, R.string.error_dialog_unregistered_deivice, null, null);
                            DialogUtils.showErrorDialog(getActivity(), error, DialogUtils.DialogType.UnRegisteredDevice, R.string.yes, R.string.cancel, retryDialogListener, unregisteredDialogListener);
                        }
                    }
                    else {
                        showNoDeviceDialog(eventDeviceNo, errorInfo);
                    }
                }
                else {
                    // In registration modes a device found in pairing mode is connected first.
                    // Failing that, an earlier Authenticated result shows the not-found dialog,
                    // except while flashing, and any other result still shows the connecting
                    // screen.
                    if (connectPairingModeDevice()) {
                        ViewState nextState = ViewState.ConnectingRegistration;
                        setViewState(nextState, currentDeviceNo, toCount);
                    }
                    else {
                        if (lastResult == BleManagerService.CommandResult.Authenticated) {
                            if (state != ViewState.Flashing) {
                                if (DialogUtils.containsDialog(eventDeviceNo, null, DialogUtils.DialogType.Authenticated)) {
                                    Logger.logError( "Already displayed Authenticated dialog" );
                                    return;
                                }
                                // show message
                                ErrorInfo info = new ErrorInfo(-1, ErrorInfo.ErrorKind.None, R.string.error_dialog_pairing_device_not_found, null, null);
                                DialogUtils.showErrorDialog(getActivity(), info, DialogUtils.DialogType.Authenticated, R.string.ok, 0, retryDialogListener, null);
                            }
                        }
                        else {
                            ViewState nextState = ViewState.ConnectingRegistration;
                            setViewState(nextState, currentDeviceNo, toCount);
                        }
                    }
                }
            }
            else {
                showNoDeviceDialog(eventDeviceNo, errorInfo);
            }
        }
        else if ((errorInfo.kind == ErrorInfo.ErrorKind.ScanTimeOutAutoConnect)
                || (errorInfo.kind == ErrorInfo.ErrorKind.ConnectTimeOutAutoConnect)
                || (errorInfo.kind == ErrorInfo.ErrorKind.RunSingleTaskTimeOut)) {
            // Automatic-reconnect timeouts only matter while flashing, and they show a queued
            // message instead of a dialog.
            if (state == ViewState.Flashing) {
                InfoMessageQueue.MessageType msgType = InfoMessageQueue.MessageType.DisconnectedAndScanTimeout;
                // The message is chosen by priority. A channel in Mens or Tens mode gets the
                // in-treatment text, a connect or single-task timeout gets the task-timeout text,
                // and a scan timeout keeps the default.
                AppUtils.DeviceMode mode = super.getChannelMode(eventDeviceNo);

                if ( mode == AppUtils.DeviceMode.Mens || mode == AppUtils.DeviceMode.Tens ) {
                    msgType = InfoMessageQueue.MessageType.DisconnectedAndScanTimeoutInTreatment;
                } else if ( errorInfo.kind == ErrorInfo.ErrorKind.ConnectTimeOutAutoConnect
                            || errorInfo.kind == ErrorInfo.ErrorKind.RunSingleTaskTimeOut ) {
                    msgType = InfoMessageQueue.MessageType.RunSingleTaskTimeout;
                }
                // show message
                ViewGroup container = (getActivity() == null) ? null
                        : (ViewGroup) getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
                // Without an attached activity or content view the message is dropped.
                if ( getActivity() == null || container == null ) {
                    Logger.logEnd();
                    return;
                }
                InfoMessageQueue.getInstance().enqueueMessage(
                        getActivity(), msgType, container, eventDeviceNo,
                        InformationView.Theme.BLACK );
                InfoMessageQueue.getInstance().startQueue();
            }
        }
        else if (errorInfo.kind == ErrorInfo.ErrorKind.BluetoothOff) {
            // Scanning stops before the dialog so nothing runs while Bluetooth is off.
            disconnectService();
            showBluetoothOffDialog(errorInfo);
        }
        else if (errorInfo.kind == ErrorInfo.ErrorKind.ConnectPlainData) {
            // These dialog branches all share one shape: "see more" opens help through
            // reconnectDialogListener and OK retries through retryDialogListener.
            if (DialogUtils.containsDialog(eventDeviceNo, errorInfo.errCode, DialogUtils.DialogType.ConnectPlainData)) {
                Logger.logError( "Already displayed ConnectPlainData dialog" );
                return;
            }
            // show message
            DialogUtils.showErrorDialog(getActivity(), errorInfo, DialogUtils.DialogType.ConnectPlainData, R.string.error_dialog_see_more, R.string.ok, reconnectDialogListener, retryDialogListener);
        }
        else if (errorInfo.kind == ErrorInfo.ErrorKind.ConnectTimeOutRegistration) {
            if (DialogUtils.containsDialog(eventDeviceNo, errorInfo.errCode, DialogUtils.DialogType.ConnectTimeOutRegistration)) {
                Logger.logError( "Already displayed ConnectTimeOutRegistration dialog" );
                return;
            }
            // show message
            DialogUtils.showErrorDialog(getActivity(), errorInfo, DialogUtils.DialogType.ConnectTimeOutRegistration, R.string.error_dialog_see_more, R.string.ok, reconnectDialogListener, retryDialogListener);
        }
        else if (errorInfo.kind == ErrorInfo.ErrorKind.ConnectTimeOutAuthentication) {
            if (DialogUtils.containsDialog(eventDeviceNo, errorInfo.errCode, DialogUtils.DialogType.ConnectTimeOutAuthentication)) {
                Logger.logError( "Already displayed ConnectTimeOutAuthentication dialog" );
                return;
            }
            // show message
            DialogUtils.showErrorDialog(getActivity(), errorInfo, DialogUtils.DialogType.ConnectTimeOutAuthentication, R.string.error_dialog_see_more, R.string.ok, reconnectDialogListener, retryDialogListener);
        }
        else if ((errorInfo.kind == ErrorInfo.ErrorKind.Library) || (errorInfo.kind == ErrorInfo.ErrorKind.ConnectLibrary)) {
            if (DialogUtils.containsDialog(eventDeviceNo, errorInfo.errCode, DialogUtils.DialogType.Library)) {
                Logger.logError( "Already displayed Library dialog" );
                return;
            }
            // show message
            DialogUtils.showErrorDialog(getActivity(), errorInfo, DialogUtils.DialogType.Library, R.string.error_dialog_see_more, R.string.ok, reconnectDialogListener, retryDialogListener);
        }
        else if ( errorInfo.kind == ErrorInfo.ErrorKind.ScanFoundPairingMode ) {
            // Device is in pairing mode.
            if (DialogUtils.containsDialog(eventDeviceNo, errorInfo.errCode, DialogUtils.DialogType.ScanFoundPairingMode)) {
                Logger.logError( "Already displayed ScanFoundPairing dialog" );
                return;
            }

            // A device in pairing mode stops the session before the dialog appears.
            disconnectService();
            // show message
            DialogUtils.showErrorDialog(getActivity(), errorInfo, DialogUtils.DialogType.ScanFoundPairingMode, R.string.error_dialog_see_more, R.string.ok, reconnectDialogListener, retryDialogListener);
        }
        else if ( errorInfo.kind == ErrorInfo.ErrorKind.ScanErrorEBL18 ) {
            // EBL18 reuses the Library dialog type for both the duplicate check and the dialog.
            // handleDialogResult tells it apart by errorInfo.kind.
            if ( DialogUtils.containsDialog( eventDeviceNo, errorInfo.errCode, DialogUtils.DialogType.Library ) ) {
                Logger.logError( "Already displayed Library dialog" );
                return;
            }

            disconnectService();
            // show message
            DialogUtils.showErrorDialog( getActivity(), errorInfo, DialogUtils.DialogType.Library, R.string.error_dialog_see_more, R.string.ok, reconnectDialogListener, retryDialogListener );
        }
        Logger.logEnd();
    }

    /**
     * Reads the type and ErrorInfo stored with the dialog. Only when an ErrorInfo is present does
     * it act on the result and unregister the dialog.
     */
    private DialogInterface.OnClickListener retryDialogListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            // The dialog is cast to Dialog because DialogUtils keys its records by the Dialog
            // instance.
            DialogUtils.DialogType type = DialogUtils.getDialogType((Dialog) dialog);
            ErrorInfo errorInfo = DialogUtils.getErrorCode((Dialog) dialog);
            if (errorInfo != null) {
                handleDialogResult(type, errorInfo);
                DialogUtils.removeDialog((Dialog) dialog);
            }
        }
    };

    /**
     * Unlike the retry listener, this one leaves the dialog registered. Its result is replayed by
     * onErrorHelpClosed.
     */
    private DialogInterface.OnClickListener reconnectDialogListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            // The session stops before help opens, and handleDialogResult restarts it when help
            // closes.
            disconnectService();

            DialogUtils.DialogType type = DialogUtils.getDialogType((Dialog) dialog);
            ErrorInfo errorInfo = DialogUtils.getErrorCode((Dialog) dialog);

            // The "see more" button opens help for the dialog's errCode. It also marks the dialog
            // as see-more so that onErrorHelpClosed replays its result when the fragment resumes.
            // errorInfo.code carries the channel number.
            if (errorInfo != null) {
                int channel = errorInfo.code;
                String errCode = errorInfo.errCode;

                // UnRegisteredDevice and Authenticated are not in this list, so help opens only
                // for the kinds that come with an error code.
                boolean isHelpKind
                        = (type == DialogUtils.DialogType.BluetoothOff)
                        || (type == DialogUtils.DialogType.NoDevice)
                        || (type == DialogUtils.DialogType.ScanFoundPairingMode)
                        || (type == DialogUtils.DialogType.ConnectPlainData)
                        || (type == DialogUtils.DialogType.ConnectTimeOutAuthentication)
                        || (type == DialogUtils.DialogType.ConnectTimeOutRegistration)
                        || (type == DialogUtils.DialogType.Library);
                if (isHelpKind) {
                    loadHelpUrl(errCode);
                    DialogUtils.markSeeMore(channel, errCode, type);
                }
            }
        }
    };

    /**
     * Only an UnRegisteredDevice dialog starts authentication only. The dialog record is removed
     * whatever its type.
     */
    private DialogInterface.OnClickListener unregisteredDialogListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            DialogUtils.DialogType type = DialogUtils.getDialogType((Dialog) dialog);
            if (type == DialogUtils.DialogType.UnRegisteredDevice) {
                startAuthenticationOnly();
            }
            DialogUtils.removeDialog((Dialog) dialog);
        }
    };

    /**
     * Channel -1 is used for the duplicate check because Bluetooth being off concerns no single
     * channel.
     */
    private void showBluetoothOffDialog(ErrorInfo errorInfo) {
        if (DialogUtils.containsDialog(-1, errorInfo.errCode, DialogUtils.DialogType.BluetoothOff)) {
            Logger.logError( "Already displayed Bluetooth OFF dialog" );
            return;
        }
        // show message
        if ((state == ViewState.ConnectingRegistration) || (state == ViewState.Connecting)) {
            // A connecting screen is rolled back to the scanning state of the same mode, because
            // no connection can go on with Bluetooth off.
            int toCount = getRegisteredDeviceCount();
            if ((modeType == ModeType.Authentication) || (modeType == ModeType.AddAuthentication)) {
                setViewState(ViewState.ScanningAuthentication, currentDeviceNo, toCount);
            }
            else {
                setViewState(ViewState.ScanningRegistration, currentDeviceNo, toCount);
            }
        }
        // The dialog uses the same button pair as the connection errors: "see more" leads to help,
        // and OK leads to handleDialogResult, which does nothing for this type.
        DialogUtils.showErrorDialog(getActivity(), errorInfo, DialogUtils.DialogType.BluetoothOff, R.string.error_dialog_see_more, R.string.ok, reconnectDialogListener, retryDialogListener);
    }

    /**
     * The no-device dialog is left out in two cases: while Bluetooth is off, since that dialog
     * takes its place, and when messageResId is 0, which marks a cancelled operation.
     */
    private void showNoDeviceDialog(int eventDeviceNo, ErrorInfo errorInfo) {
        if (isBluetoothOff()) {
            return;
        }
        if (errorInfo.messageResId == 0) {
            // Do not display dialog due to operation cancel
            Logger.logError( "Operation cancel do not display dialog" );
            return;
        }
        if (DialogUtils.containsDialog(eventDeviceNo, null, DialogUtils.DialogType.NoDevice)) {
            Logger.logError( "Already displayed No Device dialog" );
            return;
        }
        // show message
        DialogUtils.showErrorDialog(getActivity(), errorInfo, DialogUtils.DialogType.NoDevice, R.string.error_dialog_see_more, R.string.ok, reconnectDialogListener, retryDialogListener);
    }

    /**
     * Restarts the flow after an error dialog is answered. While Flashing, a library-kind error
     * re-flashes the channel after 5000 ms, if the activity is still attached and the channel is
     * known (-1 means none). ConnectedRegistration is left as it is.
     */
    private void onLibraryError(final int eventDeviceNo, ErrorInfo errorInfo) {
        if (state == ViewState.Flashing) {
            ErrorInfo.ErrorKind kind = (errorInfo == null) ? null : errorInfo.kind;
            if (((kind == ErrorInfo.ErrorKind.Library) || (kind == ErrorInfo.ErrorKind.ConnectLibrary)) && (getActivity() != null)) {
                // The Handler is bound to the calling thread's Looper, so the delayed flash runs
                // on that thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if ((getActivity() != null) && (eventDeviceNo != -1)) {
                            flashLedIfResumed(eventDeviceNo, true);
                        }
                    }
                }, 5000L);
            }
        }
        else if (state == ViewState.ConnectedRegistration) {
            // Do nothing
        }
        else if ((modeType == ModeType.Authentication) || (modeType == ModeType.AddAuthentication)) {
            // Authentication starts over from the channel count, as in onCreateView, so that
            // onChannelConnected steps back to the last channel again.
            currentDeviceNo = getChannelModelCount();
            int toCount = getRegisteredDeviceCount();

            setViewState(ViewState.ScanningAuthentication, currentDeviceNo, toCount);
            disconnectService();
            if (modeType == ModeType.Authentication) {
                startAuthenticationOnly();
            } else {
                startAuthenticationAdd();
            }
        }
        else {
            // Registration restarts at the current channel, drawn with registrationDeviceNo as the
            // count.
            disconnectService();
            setViewState(ViewState.ScanningRegistration, currentDeviceNo, registrationDeviceNo);
            startRegistration();
        }
    }

    /**
     * Runs when the help page closes. Each dialog marked as see-more has its result replayed in
     * list order, and then the list is cleared.
     */
    @Override
    public final void onErrorHelpClosed() {
        Logger.logStart();
        resumeFragment();

        // A null list means no see-more dialog was pending, so no Bluetooth check follows either.
        ArrayList<DialogUtils.DialogEntry> dialogList = DialogUtils.getSeeMoreDialogs();
        if (dialogList != null) {
            for (DialogUtils.DialogEntry entry : dialogList) {
                handleDialogResult(entry.type, entry.errorCode);
            }
            DialogUtils.removeSeeMoreDialogs();

            // handleDialogResult does nothing for BluetoothOff, so if Bluetooth is still off the
            // dialog is shown again here.
            if (isBluetoothOff()) {
                // show bluetooth off dialog
                ErrorInfo errorInfo = ErrorFactory.createBluetoothOffError();
                showBluetoothOffDialog(errorInfo);
            }
        }
        Logger.logEnd();
    }

    /**
     * Both hands get the same top: the right hand's when it is visible, otherwise the left hand's.
     * Each is laid out against the mask's top.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            float handTop = (rightHandLayout.getVisibility() == View.VISIBLE) ? rightHandLayout.getTop() : leftHandLayout.getTop();
            rightHandLayout.layoutAt(handTop, maskImage.getTop());
            leftHandLayout.layoutAt(handTop, maskImage.getTop());

            // The removal is posted instead of done inline, so it runs after the current layout
            // dispatch ends.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connectLayout.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
            });
        }
    };

    /**
     * Redraws the whole screen for one state. deviceNo picks the slot (0 is the first slot, any
     * other value the second), and toCount is the registered count used by the
     * scanning-authentication layout.
     */
    private void setViewState(ViewState viewState, int deviceNo, int toCount) {
        Logger.logStart("viewType:" + viewState + " deviceNo:" + deviceNo);
        final Context context = getContext();
        // Without a context nothing is drawn and the state field stays unchanged.
        if (context == null) {
            Logger.logEnd("context == null");
            return;
        }

        /******************************************************************************************
         * Hide all layout
         ******************************************************************************************/
        commentText.setVisibility(View.GONE);
        // Every widget is reset first, so each branch below only turns on what its state needs.
        commentCheckImage.setVisibility(View.GONE);
        ledDeviceLayout.setVisibility(View.GONE);
        device1Layout.setVisibility(View.GONE);
        device2Layout.setVisibility(View.GONE);

        rightHandLayout.stop();
        rightHandLayout.setVisibility(View.GONE);

        leftHandLayout.stop();
        leftHandLayout.setVisibility(View.GONE);

        maskImage.setVisibility(View.GONE);
        smartPhoneImage.setVisibility(View.GONE);
        pairingSuccessLayout.setVisibility(View.GONE);
        guidCommentLayout.setVisibility(View.GONE);
        pairNowButton.setVisibility(View.GONE);
        pairSkipButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        // The label-swap tag is cleared on every redraw. Only the channel-0 paired screen sets it
        // again.
        pairNowButton.setTag(null);

        // The previous link animation is removed so that two never stack in connectLinkLayout.
        if (deviceView != null) {
            deviceView.hide();
            connectLinkLayout.removeAllViews();
        }

        // Scanning states show the hand over the slot being searched, and skip is shown except
        // while scanning the first registration channel.
        if ((viewState == ViewState.ScanningRegistration) || (viewState == ViewState.ScanningAuthentication)) {
            commentText.setVisibility(View.VISIBLE);
            commentText.setTextColor(ContextCompat.getColor(context, R.color.textBlack));

            pairSkipButton.setVisibility(View.VISIBLE);
            pairSkipButton.setTextColor(ContextCompat.getColor(context, R.color.textBlack));
            if (viewState == ViewState.ScanningAuthentication) pairSkipButton.setText(R.string.skip_for_now_authentication);

            // Authentication with exactly one registered device always shows only the first slot.
            // For example, toCount 1 with deviceNo 2 still draws slot one with the right hand,
            // while toCount 2 with deviceNo 2 draws slot one done and slot two scanning.
            if ((viewState != ViewState.ScanningAuthentication) || (toCount != 1)) {
                commentText.setText(R.string.scaning_comment);

                if (deviceNo == 0) {
                    showDeviceWithCheck(device1Layout, false);
                    resetDevice(device2Layout);
                    rightHandLayout.setVisibility(View.VISIBLE);
                    rightHandLayout.start();

                    // No skip button while scanning the first device for pairing
                    if (viewState == ViewState.ScanningRegistration) pairSkipButton.setVisibility(View.GONE);
                }
                else {
                    showDeviceWithCheck(device1Layout, true);
                    showDeviceWithCheck(device2Layout, false);
                    leftHandLayout.setVisibility(View.VISIBLE);
                    leftHandLayout.start();
                }
            }
            else {
                // Single-device authentication layout, with the second slot drawn as disabled.
                commentText.setText(R.string.scaning_comment);
                rightHandLayout.setVisibility(View.VISIBLE);
                rightHandLayout.start();

                showDeviceWithCheck(device1Layout, false);
                resetDevice(device2Layout);
            }
            maskImage.setVisibility(View.VISIBLE);
        }
        else if ((viewState == ViewState.Connecting) || (viewState == ViewState.ConnectingRegistration)) {
            // Connecting states show a flashing LED on the target slot and the link animation to
            // the phone image for that slot.
            commentText.setVisibility(View.VISIBLE);
            commentText.setTextColor(ContextCompat.getColor(context, R.color.textBlack));

            if (viewState == ViewState.ConnectingRegistration) {
                titleText.setText(R.string.device_pairing);
                commentText.setText(getString(R.string.connecting_in_pairing_comment));
            }
            else {
                commentText.setText(getString(R.string.connecting_comment));
            }

            // Channel 0 draws the first slot being connected. Any other number draws the first
            // slot as done and the second being connected.
            if (deviceNo == 0) {
                showDeviceWithCheck(device1Layout, false);
                setDeviceLed(device1Layout, true, true);
                resetDevice(device2Layout);
                deviceView = new PairingAnimationView(context, 0, 1);
                smartPhoneImage.setImageResource(R.drawable.pairing_android_a);
            }
            else {
                showDeviceWithCheck(device1Layout, true);
                showDeviceWithCheck(device2Layout, false);
                setDeviceLed(device2Layout, true, true);
                deviceView = new PairingAnimationView(context, 1, 1);
                smartPhoneImage.setImageResource(R.drawable.pairing_android_b);
            }
            smartPhoneImage.setVisibility(View.VISIBLE);
            deviceView.show();
            connectLinkLayout.addView(deviceView);
        }
        else if (viewState == ViewState.ConnectedRegistration) {
            // Channel 0 success offers pairing the next channel or skipping. Any later channel
            // shows the finished screen with OK.
            commentText.setVisibility(View.VISIBLE);
            if (deviceNo == 0) {
                commentCheckImage.setVisibility(View.VISIBLE);

                // The typed array is recycled right after the channel name at index deviceNo is
                // read.
                TypedArray channelNames = context.getResources().obtainTypedArray(R.array.entries_channel_name);
                String comment = getString(R.string.success_paired, channelNames.getString(deviceNo));
                channelNames.recycle();

                commentText.setText(comment);

                showDeviceWithCheck(device1Layout, false);
                resetDevice(device2Layout);
                smartPhoneImage.setImageResource(R.drawable.pairing_android_a);
                commentText.setTextColor(Color.WHITE);

                pairNowButton.setVisibility(View.VISIBLE);
                pairSkipButton.setVisibility(View.VISIBLE);
                pairSkipButton.setTextColor(ContextCompat.getColor(context, R.color.textWhite));
                // With retention pairing on for the region the two labels are swapped, and the tag
                // tells onClick to map clicks back to the matching action.
                if (RegionSettings.getInstance().flags.retentionPairingEnabled) {
                    swapText(pairNowButton, pairSkipButton);
                    pairNowButton.setTag(Boolean.TRUE);
                }

                pairingSuccessLayout.setVisibility(View.VISIBLE);
                guidCommentLayout.setVisibility(View.VISIBLE);

                deviceView = new PairingAnimationView(context, 0, 0);
                connectLinkLayout.addView(deviceView);

                // The stored retention flag is used up once. It is logged, cleared in preferences
                // and carried on in retentionPairing.
                if (AppPreferences.isRetentionRairing( this.getContext() ) ) {
                    EventLogger.logActivityEvent(getActivity(), "Retention_pairing1", null);
                    AppPreferences.setRetentionRairing( this.getContext(), false );
                    retentionPairing = true;
                }
            }
            else {
                // Second-channel success. Both slots are checked, and a pending retention event is
                // logged once.
                commentText.setText(R.string.pairing_finished);

                showDeviceWithCheck(device1Layout, true);
                showDeviceWithCheck(device2Layout, true);

                smartPhoneImage.setImageResource(R.drawable.pairing_android_b);
                commentText.setTextColor(ContextCompat.getColor(context, R.color.textBlack));
                okButton.setVisibility(View.VISIBLE);
                if (retentionPairing) {
                    EventLogger.logActivityEvent(getActivity(), "Retention_pairing2", null);
                    retentionPairing = false;
                }
            }
            smartPhoneImage.setVisibility(View.VISIBLE);
        }
        else if (viewState == ViewState.Flashing) {
            // Flashing clears the title and shows the LED animation labelled for deviceNo, with OK
            // to confirm.
            titleText.setText(null);
            commentText.setVisibility(View.VISIBLE);
            commentText.setTextColor(ContextCompat.getColor(context, R.color.textBlack));
            commentText.setText(getString(R.string.led_flashing_comment));

            showLedAnimation(deviceNo);
            okButton.setVisibility(View.VISIBLE);
        }

        // Set last, so code inside this method still sees the previous state.
        state = viewState;
        Logger.logEnd();
    }

    /**
     * Swaps only the displayed texts. The listeners stay on their buttons.
     */
    private static void swapText( TextView a, TextView b ) {
        CharSequence textA = a.getText();
        a.setText(b.getText());
        b.setText(textA);
    }

    /******************************************************************************************
     * Show the Image of CH with check and without
     ******************************************************************************************/
    private void showDeviceWithCheck(FrameLayout deviceLayout, boolean isSet) {
        // Shows the slot at full alpha with a steady green LED. The check badge is shown only when
        // isSet is true.
        ImageView deviceBody = (ImageView) deviceLayout.findViewById(R.id.deviceBody);
        LinearLayout chLayout = (LinearLayout) deviceLayout.findViewById(R.id.chComplete);
        deviceBody.setAlpha(enabledAlpha);
        setDeviceLed(deviceLayout, true, false);
        if (isSet) {
            chLayout.setVisibility(View.VISIBLE);
        } else {
            chLayout.setVisibility(View.GONE);
        }
        deviceLayout.setVisibility(View.VISIBLE);
    }

    /**
     * isFlashing takes priority over status. A flashing LED uses the animated drawable, and
     * otherwise status picks green for true or gray for false.
     */
    private void setDeviceLed(FrameLayout deviceLayout, boolean status, boolean isFlashing) {
        ImageView deviceLed = (ImageView) deviceLayout.findViewById(R.id.deviceLed);
        deviceLed.setAlpha(enabledAlpha);
        // The drawable is started right after it is set. The cast assumes that this resource is an
        // AnimationDrawable.
        if (isFlashing) {
            deviceLed.setImageResource(R.drawable.led_anim_s);
            AnimationDrawable animationDrawable = (AnimationDrawable) deviceLed.getDrawable();
            animationDrawable.start();
        } else {
            // A running animation is stopped before the static image replaces it.
            Drawable drawable = deviceLed.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable)drawable).stop();
            }
            if (status) {
                deviceLed.setImageResource(R.drawable.pairing_device_s_led_green);
            } else {
                deviceLed.setImageResource(R.drawable.pairing_device_s_led_gray);
            }
        }
    }


    /**
     * Draws an unused slot: body and LED at the disabled alpha, a gray LED and no check badge.
     */
    private void resetDevice(FrameLayout deviceLayout) {
        ImageView deviceBody = (ImageView) deviceLayout.findViewById(R.id.deviceBody);
        ImageView deviceLed = (ImageView) deviceLayout.findViewById(R.id.deviceLed);
        LinearLayout chComplete = (LinearLayout) deviceLayout.findViewById(R.id.chComplete);
        deviceBody.setAlpha(disabledAlpha);
        deviceLed.setImageResource(R.drawable.pairing_device_s_led_gray);
        deviceLed.setAlpha(disabledAlpha);
        chComplete.setVisibility(View.GONE);
        deviceLayout.setVisibility(View.VISIBLE);
    }

    /******************************************************************************************
     * Show the Led animation
     ******************************************************************************************/
    private void showLedAnimation(int deviceNo) {
        // Starts the large LED animation and labels it with the channel.
        TextView chComplete = (TextView) ledDeviceLayout.findViewById(R.id.textChComplete);
        ImageView deviceLed = (ImageView) ledDeviceLayout.findViewById(R.id.deviceLed);
        deviceLed.setImageResource(R.drawable.led_anim);
        AnimationDrawable animationDrawable = (AnimationDrawable) deviceLed.getDrawable();
        animationDrawable.start();

        // Channel 0 gets one label, and every other number gets the other.
        switch (deviceNo) {
            case 0:
                chComplete.setText(R.string.a);
                break;
            default:
                chComplete.setText(R.string.b);
                break;
        }
        ledDeviceLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The connection is kept only while the LED is being confirmed.
     */
    @Override
    protected final boolean isConnectionRetained() {
        return state == ViewState.Flashing;
    }

    /**
     * Switching away is allowed only once pairing has finished or LED confirmation is showing.
     */
    @Override
    protected final boolean canSwitchFragment() {
        return (state == ViewState.Flashing) || (state == ViewState.ConnectedRegistration);
    }

    /**
     * Always reports an active treatment, whatever the state.
     */
    @Override
    protected final boolean isTreatmentActive() {
        return true;
    }

    /**
     * Acts on a dialog's result by type. A no-device result on a later channel rescans that
     * channel. Connection and library types restart the flow for the mode, and an
     * unregistered-device result pairs the device that was found.
     */
    private void handleDialogResult(DialogUtils.DialogType type, ErrorInfo errorInfo) {
        // currentDeviceNo > 0 means the first channel is done. AddAuthentication redraws the
        // scanning screen before scanning, while other modes call startRegistration without
        // redrawing.
        if ((type == DialogUtils.DialogType.NoDevice) && (currentDeviceNo > 0)) {
            disconnectService();
            if (modeType == ModeType.AddAuthentication) {
                setViewState(ViewState.ScanningAuthentication, currentDeviceNo, getRegisteredDeviceCount());

                startAuthenticationAdd();
            } else {
                startRegistration();
            }
        }
        else if ((type == DialogUtils.DialogType.NoDevice)
                 || (type == DialogUtils.DialogType.Authenticated)
                 || (type == DialogUtils.DialogType.ScanFoundPairingMode)
                 || (type == DialogUtils.DialogType.ConnectPlainData)
                 || (type == DialogUtils.DialogType.ConnectTimeOutRegistration)
                 || (type == DialogUtils.DialogType.ConnectTimeOutAuthentication)
                 || (type == DialogUtils.DialogType.Library)) {
            // EBL18 arrives as a Library dialog. While flashing it only tries foreground start,
            // and otherwise it restarts the mode's scan without the state handling of
            // onLibraryError.
            if ((type == DialogUtils.DialogType.Library) && errorInfo.kind.equals(ErrorInfo.ErrorKind.ScanErrorEBL18)) {
                if (state == ViewState.Flashing) {
                    canStartForeground();
                } else if (modeType == ModeType.Authentication) {
                    startAuthenticationOnly();
                } else if (modeType == ModeType.AddAuthentication) {
                    startAuthenticationAdd();
                } else {
                    startRegistration();
                }
            }
            else {
                // errorInfo.code carries the channel number that onLibraryError uses for a delayed
                // re-flash.
                onLibraryError(errorInfo.code, errorInfo);
            }
        }
        else if (type == DialogUtils.DialogType.BluetoothOff) {
            // Nothing
        }
        else if (type == DialogUtils.DialogType.UnRegisteredDevice) {
            // Pairing goes ahead with the device in pairing mode, under the pairing title, after
            // the current session stops.
            ViewState nextState = ViewState.ConnectingRegistration;
            setViewState(nextState, currentDeviceNo, getRegisteredDeviceCount());
            titleText.setText(R.string.device_pairing);
            disconnectService();
            connectPairingModeDevice();
        }
    }

    /**
     * Overrides the base registration start so that the flag set by onRegisterSuccess turns a
     * registration request into authentication only.
     */
    @Override
    protected final void startRegistration() {
        // onClick clears connectRequested before calling, so pair now always reaches the base
        // registration.
        if (connectRequested) {
            startAuthenticationOnly();
        }
        else {
            connectRequested = false;
            super.startRegistration();
        }
    }
}
