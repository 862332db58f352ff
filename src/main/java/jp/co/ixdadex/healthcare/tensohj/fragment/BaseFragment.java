/*
 * Base screen for code that works with devices managed by BleManagerService, where each device
 * sits in a numbered channel. connectService takes the service and its binder from RootActivity,
 * or from ServiceHolder when the activity has none, and registers replyMessenger with the service.
 * Events then come back through ServiceMessageHandler, which maps each message's what to a
 * ServiceEvent and calls an overridable hook, usually with the channel number in arg1. The many
 * protected accessors read or change the service's channels list and return fixed defaults while
 * service is still null or the index is out of range. Shared state includes service, the suspended
 * flag held during a treatment swap, channels left pending on the search screen, and one dialog
 * slot per channel. Which screen this is gets decided by comparing fragmentName with other
 * screens' TAG values.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.ixdadex.healthcare.oc.device.accesslib.AccessLibException;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ConnectorRegistry;
import jp.co.ixdadex.healthcare.oc.device.accesslib.DeviceConnector;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ErrorCodes;
import jp.co.ixdadex.healthcare.oc.device.accesslib.ICompletionCallback;
import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.analytics.AnalyticsScreenTracker;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;
import jp.co.ixdadex.healthcare.tensohj.analytics.InfoMessageQueue;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.InformationView;
import jp.co.ixdadex.healthcare.tensohj.service.BleManagerService;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.ChannelModel;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController;
import jp.co.ixdadex.healthcare.tensohj.settings.DevicePreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.IntensityState;
import jp.co.ixdadex.healthcare.tensohj.settings.PadUsage;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;
import jp.co.ixdadex.healthcare.tensohj.settings.ServiceHolder;

/**
 * Fragment base whose event hooks are empty or minimal by default; every accessor checks service
 * for null first, so all of them are usable before connectService has found a service.
 */
public class BaseFragment extends Fragment {

    /**
     * Outcome of the most recent startScan or pairing-mode connect made through this fragment;
     * each start method also returns whether it equals Success.
     */
    BleManagerService.CommandResult lastResult;
    public static final String TAG = BaseFragment.class.getCanonicalName();
    /**
     * Compared against the TAG of TreatmentFragment, DeviceSearchFragment and
     * ConnectDeviceFragment in getFragmentType, updateBackgroundState, onTreatmentFinished and
     * getInformationTheme, so it must equal the screen's TAG for those branches to apply; by
     * default it holds this base class's canonical name.
     */
    public String fragmentName = TAG;

    /**
     * Null until connectService finds a service in the activity or ServiceHolder; every accessor
     * below tests it and falls back to a default value when it is null.
     */
    BleManagerService service;
    /**
     * Set in onCreate when the activity's receiver is not registered and this fragment is removed
     * again.
     */
    boolean restartPending = false;
    /**
     * Channels whose treatment finished while this was the device search screen; created on first
     * use and dropped again by clearPendingChannels.
     */
    ArrayList<Integer> pendingChannels;
    /**
     * True from TreatmentSwapStart (beginTransition) until onTreatmentSwapFinished; while set,
     * treatment-finished and device-status events are ignored.
     */
    protected boolean suspended;

    /**
     * Main-looper handler created in onCreate; the retry logic in ServiceMessageHandler posts
     * through it and schedules nothing while it is null.
     */
    protected Handler handler;
    /**
     * Counts rebroadcasts made while no activity is attached; the handler resets it to 0 whenever
     * a message arrives with an activity present.
     */
    private int retryCount;
    /**
     * Progress overlay inflated in onCreateView without a parent; showProgress attaches it to the
     * window's content view and hideProgress detaches it.
     */
    private FrameLayout progressLayout;

    /**
     * Does its work only while service is null, so repeated calls keep the first service found.
     * The activity's bleService wins; when it is null the service and binder stored in
     * ServiceHolder are used instead. When ready is true it registers replyMessenger so that
     * events start arriving. The footer warning count is refreshed on every call, even when a
     * service was already set.
     */
    protected final void connectService(boolean ready) {
        if (service == null) {
            RootActivity activity = (RootActivity) getActivity();
            // Without an activity there is nothing to cast or read, so this returns before the
            // footer count is touched.
            if(activity == null){
                return;
            }
            service = activity.bleService;
            // Records which source supplied the service so the Messenger below is built on the
            // binder from that same source.
            boolean service_flag = false;
            if(service == null){
                // サービスがnullの場合はServiceHolderからサービス、バインダを取得する。
                service = ServiceHolder.getInstance().service;
                service_flag = true;
            }else{
                // サービスが取得できた場合はServiceHolderに設定する
                ServiceHolder.getInstance().service = service;
                ServiceHolder.getInstance().binder = activity.serviceBinder;
            }

            // When neither source has a service, serviceMessenger stays null and sendMessage does
            // nothing.
            if (service != null) {
                if(service_flag){
                    serviceMessenger = new Messenger(ServiceHolder.getInstance().binder);
                }else{
                    serviceMessenger = new Messenger(activity.serviceBinder);
                }
                if (ready) {
                    // false means register: replyMessenger goes in replyTo.
                    sendMessage(false);
                }
            }
        }
        // Runs even when no service was found; getChannelModelCount then returns 0 and the warning
        // count is set to 0.
        updateFooterCount();
    }

    /**
     * Talks to the service through the binder chosen in connectService; null until then.
     */
    private Messenger serviceMessenger;

    /**
     * One slot per channel number, filled by showFinishedDialog and dismissed in onDestroy; with
     * two slots, channel numbers outside 0 and 1 do not fit.
     */
    private Dialog[] dialogs = new Dialog[2];

    /**
     * Receives both service events and the events this fragment posts to itself with sendEvent;
     * the handler binds to the looper of the thread that constructs the fragment.
     */
    private Messenger replyMessenger = new Messenger(new ServiceMessageHandler());

    /**
     * Decodes msg.what as the ordinal of a ServiceEvent and forwards the message to the matching
     * hook, but only while the fragment has an activity.
     */
    final class ServiceMessageHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {
            final BleManagerService.ServiceEvent message;
            // A live activity means delivery works, so the retry counter starts over.
            if (getActivity() != null) {
                retryCount = 0;
                message = AppUtils.enumAt(BleManagerService.ServiceEvent.class, msg.what);
                Logger.logStart("notifyMessage:" + message + " fragment:" + fragmentName
                        + " arg1:" + msg.arg1);
            } else {
                // With no activity, the message is copied and rebroadcast by the service 100 ms
                // later, at most three times in a row. For example, three detached deliveries each
                // schedule a retry that raises retryCount to 3; the fourth detached delivery is
                // dropped and the service is asked to stop if nothing is connected.
                if (retryCount < 3) {
                    // A copy is needed because the framework may recycle msg after handleMessage
                    // returns, before the delayed runnable reads it.
                    final Message retryMessage = Message.obtain(msg);
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (service != null) {
                                    // Raised only when the retry actually goes out, so a null
                                    // service does not use up one of the three attempts.
                                    retryCount++;
                                    Logger.logDebug("retry message send:"
                                            + AppUtils.enumAt(BleManagerService.ServiceEvent.class,
                                            retryMessage.what));
                                    service.broadcastMessage(retryMessage.what, retryMessage.arg1,
                                            retryMessage.arg2, retryMessage.obj);
                                }
                            }
                        }, 100);
                    }
                } else {
                    Logger.logDebug("dead activity message shut out:"
                            + AppUtils.enumAt(BleManagerService.ServiceEvent.class, msg.what));
                    if (service != null) {
                        service.stopIfNoConnections();
                    }
                }
                // A detached fragment never reaches the dispatch below.
                return;
            }
            // arg1 carries the channel number for most events. For Disconnect a nonzero arg2 means
            // permanent, for Background a nonzero arg1 means interrupted, and SetLocalNotification
            // passes arg1 and arg2 straight to the alarm scheduler.
            switch (message) {
                case BackToStandby:
                    onBackToStandby(msg.arg1);
                    break;
                case ConnectSuccess:
                    onChannelConnected(msg.arg1);
                    break;
                case ConnectStart:
                    onConnectStart();
                    break;
                case Disconnect:
                    onDisconnected(msg.arg1, (msg.arg2 != 0));
                    break;
                case TreatmentTimerCountDown:
                    onTreatmentTick(msg.arg1);
                    break;
                case TreatmentFinished:
                    onTreatmentFinished(msg.arg1);
                    break;
                case ChangeDeviceStatus:
                    onDeviceStatusChanged(msg.arg1);
                    break;
                case GetStatusForeground:
                    onChannelStateChanged(msg.arg1);
                    break;
                case Background:
                    updateBackgroundState(msg.arg1 != 0);
                    break;
                case BackKeyPressed:
                    onBackPressed();
                    break;
                case GetDeviceStatus:
                    onDeviceStatus(msg.arg1);
                    break;
                case TabChangeEnabled:
                    onTabChangeEnabled(msg.arg1);
                    break;
                case UpdateProgress:
                    onUpdateProgress(msg.arg1);
                    break;
                case SingleTaskKeyEnabled:
                    onSingleTaskKeyEnabled(msg.arg1);
                    break;
                case BluetoothON:
                    onBluetoothOn();
                    break;
                case RegisterSuccess:
                    onRegisterSuccess();
                    break;
                case RecoveryIntensityFinished:
                    onRecoveryIntensityFinished(msg.arg1);
                    break;
                case RecoveryIntensityContinue:
                    onRecoveryIntensityContinue(msg.arg1);
                    break;
                case TreatmentSwapStart:
                    beginTransition();
                    break;
                case TreatmentSwapFinished:
                    onTreatmentSwapFinished(msg.arg1);
                    break;
                case SetLocalNotification:
                    AppUtils.scheduleAlarm(getActivity(), msg.arg1, msg.arg2);
                    break;
                case CancelLocalNotification:
                    cancelLocalNotification(msg.arg1);
                    break;
                case ClearStack:
                    onClearStack();
                    break;

                case DirectHelpClose:
                    onDirectHelpClose();
                    break;
                case PadChangeWarning:
                    showWarning();
                    break;
                case TabMoved:
                    onTabMoved();
                    break;
                case UpdateFavoriteDataBase:
                    onFavoriteDataBaseUpdated();
                    break;
                // Accepted here so that it is not logged as unknown, but it triggers nothing.
                case FullScreenGuidanceClosed:
                    break;
                case Error:
                    onError(msg.arg1, msg.obj);
                    break;

                default:
                    Logger.logError("unknown notify message:" + message);
                    break;
            }
            Logger.logEnd();
        }
    }

    /**
     * Hook for Error events; stateObject is msg.obj exactly as it arrived, and this default
     * ignores it.
     */
    protected void onError(int channelNo, Object stateObject) {
    }

    /**
     * Sends a message whose what is the fragment type. With removeHandle false, replyMessenger
     * travels in replyTo; with true, replyTo is null and the same messenger travels in obj
     * instead. connectService and resumeFragment send the first form, and onDestroy sends the
     * second. Nothing is sent before connectService has created serviceMessenger.
     */
    private void sendMessage(boolean removeHandle) {
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, getFragmentType());
                if (removeHandle) {
                    msg.replyTo = null;
                    msg.obj = replyMessenger;
                } else {
                    msg.replyTo = replyMessenger;
                    msg.obj = null;
                }
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Logger.logError("RemoteException");
            }
        }
    }

    // 施術画面は1、それ以外は0
    private int getFragmentType() {
        // Decided by fragmentName, not by the class of this object.
        return TreatmentFragment.TAG.equals(fragmentName) ? 1 : 0;
    }

    /**
     * Sets the footer control button icon for the given mode and then shows the footer. Standby,
     * Unknown and any unlisted mode all use the plain icon; only Tens and Mens get their own.
     * Nothing happens without an activity or when the activity has no footerLayout.
     */
    protected final void updateFooterIcon(final AppUtils.DeviceMode status) {
        RootActivity activity = (RootActivity) getActivity();
        if (activity == null) {
            return;
        }
        Logger.logStart();
        if (activity.footerLayout != null) {
            switch (status) {
                case Tens:
                    ((ImageButton) activity.footerLayout.findViewById(R.id.footerControlButton)).setImageDrawable(activity.getDrawable(R.drawable.icon_treatment_tens_white_selector));
                    break;
                case Mens:
                    ((ImageButton) activity.footerLayout.findViewById(R.id.footerControlButton)).setImageDrawable(activity.getDrawable(R.drawable.icon_treatment_mens_white_selector));
                    break;
                case Standby:
                    ((ImageButton) activity.footerLayout.findViewById(R.id.footerControlButton)).setImageDrawable(activity.getDrawable(R.drawable.icon_treatment_white_selector));
                    break;
                case Unknown:
                    ((ImageButton) activity.footerLayout.findViewById(R.id.footerControlButton)).setImageDrawable(activity.getDrawable(R.drawable.icon_treatment_white_selector));
                    break;
                default:
                    Logger.logError("illegal status:" + status);
                    ((ImageButton) activity.footerLayout.findViewById(R.id.footerControlButton)).setImageDrawable(activity.getDrawable(R.drawable.icon_treatment_white_selector));
                    break;
            }
            activity.footerLayout.setVisibility(View.VISIBLE);
        }
        Logger.logEnd();
    }

    /**
     * Despite the name, all this does is hide the activity's footer.
     */
    protected final void notifyActivity() {
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            activity.hideFooter();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden lock also gives up its layout space.
     */
    protected final void setFooterLockVisible(boolean visible) {
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            activity.findViewById(R.id.footerLock).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the main-looper handler before anything else so the retry logic can post. If the
     * activity's receiver is not registered and the activity is not already finishing, the
     * activity class is started again, the current instance finishes, and dialogs are blocked.
     * Whenever the receiver is unregistered this fragment also removes itself and marks
     * restartPending. For example, unregistered plus finishing skips the restart but still removes
     * the fragment. Only a registered receiver leads to the analytics screen event.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logStart("name:" + fragmentName);
        handler = new Handler(Looper.getMainLooper());

        // getActivity is expected to be non-null here because onCreate runs after the fragment is
        // attached.
        RootActivity activity = (RootActivity) getActivity();

        if (!activity.receiverRegistered && !activity.isFinishing()) {
            Logger.logDebug("restart Activity");
            Intent intent = new Intent();
            intent.setClass(activity, activity.getClass());
            activity.startActivity(intent);
            activity.finish();
            DialogUtils.setDialogBlocked(true);
        }

        if (!activity.receiverRegistered) {
            restartPending = true;
            getFragmentManager().beginTransaction().remove(this).commit();
        } else {
            AnalyticsScreenTracker.sendFragmentScreenEvent(this);
        }

    }

    /**
     * When the screen becomes visible again, resumeFragment registers again (if a treatment is
     * active) and refreshes the warning count; hiding it does nothing extra.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            resumeFragment();
        }
    }

    /**
     * Only prepares the progress overlay and returns null, so the base supplies no content view
     * itself. The overlay has no parent so that showProgress can add it to the window.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        progressLayout = (FrameLayout) layoutInflater.inflate(R.layout.round_progress_layout, null);
        return null;
    }

    /**
     * An active treatment screen unregisters its reply messenger using the obj form of
     * sendMessage. Any finished dialog that is still showing is then dismissed so it is not left
     * attached to a dead screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logStart("name:" + fragmentName);
        if (isTreatmentActive()) {
            sendMessage(true);
        }
        for (Dialog dialog : dialogs) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Hook that decides whether resumeFragment registers and onDestroy unregisters;
     * connectService(true) registers no matter what this returns.
     */
    protected boolean isTreatmentActive() {
        return false;
    }

    public String getScreenName() {
        return AnalyticsScreenTracker.getFragmentScreenName(this);
    }

    /**
     * Handles the Background event. isScanInProgress is true only when there is a service and this
     * is the connect screen. Work is done on any screen except device search and connect, or on
     * the connect screen when canSwitchFragment allows it. For example, DeviceSearchFragment never
     * passes, and ConnectDeviceFragment passes only while canSwitchFragment returns true.
     * interrupted marks the channels for later background work; otherwise enterBackground's status
     * decides whether to reconnect, reset to the search screen, or do nothing.
     */
    protected void updateBackgroundState(boolean interrupted) {
        boolean isNeedToUpdate = false;
        boolean isScanInProgress;
        if (service != null && fragmentName.equals(ConnectDeviceFragment.TAG)){
            isScanInProgress = true;
        } else {
            isScanInProgress = false;
        }
        // && binds tighter than ||, so this reads (not connect and not search) or (connect and
        // canSwitchFragment).
        if (!isScanInProgress && !fragmentName.equals(DeviceSearchFragment.TAG) ||
                isScanInProgress && canSwitchFragment()) {
            isNeedToUpdate = true;
        }
        // Non-short-circuit & on two plain booleans gives the same result as && here.
        if (service != null & isNeedToUpdate){
            // An interrupted background stops only an auto-reconnect scan, and flags every channel
            // as backgroundPending and not recovering, then returns without calling
            // enterBackground.
            if (interrupted) {
                BleManagerService temp = service;
                Logger.logStart("BleManager.startBackground");
                if (temp.scanState == AppUtils.ConnectionState.AutoReConnecting) {
                    temp.stopScan();
                }
                for (ChannelModel channel : temp.channels) {
                    Logger.logDebug("notifyBackground");
                    channel.recovering = false;
                    channel.backgroundPending = true;
                }
                return;
            } else {
                // The argument is false only on the connect screen with a service, so there
                // enterBackground gets false and everywhere else true.
                switch (service.enterBackground(!isScanInProgress)) {
                    case BleManagerService.ForegroundStatus.active:
                        // The overlay shown here is hidden again by onChannelStateChanged or by
                        // onDisconnected when nothing is connected.
                        showProgress();
                        // Same screen test as in the empty case: any screen but search and
                        // connect, or the connect screen when it retains its connection, tries to
                        // reconnect and stays put.
                        if (!fragmentName.equals(DeviceSearchFragment.TAG) &&
                                !fragmentName.equals(ConnectDeviceFragment.TAG) ||
                                (fragmentName.equals(ConnectDeviceFragment.TAG) &&
                                        isConnectionRetained())){
                            canStartForeground();
                            return;
                        }
                        break;
                    case BleManagerService.ForegroundStatus.allDisconnected:

                        // Reconnecting without leaving is also allowed while both the backup
                        // screen and the settings screen are visible.
                        Fragment backupFragment = getFragmentManager().findFragmentByTag("BackupAndRestorationFragment");
                        if(backupFragment != null && backupFragment.isVisible()){

                            Fragment settingFragment = getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
                            if(settingFragment != null && settingFragment.isVisible()){

                                canStartForeground();
                                return;
                            }
                        }

                        // The same applies while the help screen is visible; both lookups use
                        // HelpFragment.TAG.
                        Fragment helpFragment = getFragmentManager().findFragmentByTag(HelpFragment.TAG);
                        if(helpFragment != null && helpFragment.isVisible()){

                            Fragment helpFragment2 = getFragmentManager().findFragmentByTag(HelpFragment.TAG);
                            if(helpFragment2 != null && helpFragment2.isVisible()){

                                canStartForeground();
                                return;
                            }
                        }

                        // 縦画面固定すること
                        if( getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        //SearchFragemntでは行わない
                        if (!fragmentName.equals(DeviceSearchFragment.TAG)) {

                            RootActivity activity = (RootActivity) getActivity();
                            if (activity != null) {
                                activity.hideFullScreenGuidance();
                                // The channels are reset before the back stack is cleared, so the
                                // screens being popped no longer see the old channel models.
                                if (service != null)
                                    service.resetChannels();

                                //スタックをクリア
                                int count = activity.getSupportFragmentManager().getBackStackEntryCount();
                                if(count>0){
                                    for(int i=0;i<count;i++){
                                        activity.getSupportFragmentManager().popBackStackImmediate();
                                    }
                                }
                                // 初期画面に戻す
                                activity.resetToDeviceSearch();
                            }
                            return;
                        }
                        break;
                    case BleManagerService.ForegroundStatus.empty:
                        if (!fragmentName.equals(DeviceSearchFragment.TAG) &&
                                !fragmentName.equals(ConnectDeviceFragment.TAG) ||
                                (fragmentName.equals(ConnectDeviceFragment.TAG) &&
                                        isConnectionRetained())){
                            canStartForeground();
                            return;
                        }
                        break;
                    default:
                        Logger.logError("startForeground invalid return");
                        break;
                }
            }
        }
    }

    /**
     * Hook telling updateBackgroundState whether the connect screen should reconnect instead of
     * staying as it is; false by default.
     */
    protected boolean isConnectionRetained() {
        return false;
    }

    /**
     * Hook that lets the connect screen handle Background events; true by default, so the connect
     * screen takes part unless an override says no.
     */
    protected boolean canSwitchFragment() {
        return true;
    }

    protected void onConnectStart() {
    }

    protected void onChannelConnected(int channelNo) {
    }

    /**
     * Default hook for GetStatusForeground; it removes the overlay that updateBackgroundState
     * shows on an active status.
     */
    protected void onChannelStateChanged(int channelNo) {
        hideProgress();
    }

    protected void onFavoriteDataBaseUpdated() {
    }

    /**
     * Removing the overlay before adding it again avoids the IllegalStateException that addView
     * throws for a view that already has a parent, and leaves it as the topmost child. It relies
     * on onCreateView having inflated progressLayout.
     */
    private void showProgress() {
        if (getActivity() != null) {
            ViewGroup root = (ViewGroup) getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            if (root != null) {
                if (root.findViewById(R.id.roundProgress) != null) {
                    root.removeView(progressLayout);
                }
                root.addView(progressLayout);
            }
        }
    }

    /**
     * Returns early when onCreateView never ran; removal happens only while an overlay with the
     * roundProgress id is attached.
     */
    private void hideProgress() {
        if (progressLayout == null) {
            return;
        }
        if (getActivity() != null) {
            ViewGroup root = (ViewGroup) getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            if (root.findViewById(R.id.roundProgress) != null) {
                root.removeView(progressLayout);
            }
        }
    }

    /**
     * Hook for the BackKeyPressed event; empty by default.
     */
    public void onBackPressed() {
    }

    /**
     * Called by RootActivity once the error help over this screen has been closed.
     */
    public void onErrorHelpClosed() {
    }

    /**
     * For Authentication mode the channels are reset first through startAuthentication; then the
     * activity shows the connect screen with this fragment as its caller.
     */
    protected final void showConnectStep(ConnectDeviceFragment.ModeType modeType, boolean showProgress) {
        if (modeType == ConnectDeviceFragment.ModeType.Authentication) {
            startAuthentication();
        }
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            activity.showConnectDevice(this, modeType, showProgress);
        }
    }

    protected final void showInitialRegistration() {
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            activity.showInitialRegistration();
        }
    }

    protected void onRegisterSuccess() {
    }

    protected final void showDeviceSearchFragment() {
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            activity.showDeviceSearchFragment();
        }
    }

    /**
     * The reset is static, so the activity is only used to make sure the fragment is still
     * attached.
     */
    protected final void resetPrivacyDialogFlag() {
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            RootActivity.resetPrivacyDialogFlag();
        }
    }

    /**
     * Returns a fixed-size list backed by the resource array, so add or remove throw
     * UnsupportedOperationException; the result is null if reading the resource fails.
     */
    protected final List<String> getAreaSelectList() {
        List<String> areaList = null;
        try {
            String[] list = getResources().getStringArray(R.array.area_select_list);
            areaList = Arrays.asList(list);
        } catch (Exception ex) {
            Logger.logError("Failed get SelectAreaList.");
        }
        return areaList;
    }

    protected final void showUserPolicyFragment() {
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            activity.showUserPolicyFragment();
        }
    }

    /**
     * The screens in the main container, oldest first; null without an activity.
     */
    protected final List<Fragment> getFragmentStack() {
        if (getActivity() == null) {
            return null;
        }
        List<Fragment> stack = new ArrayList<>();
        for (Fragment fragment : getFragmentManager().getFragments()) {
            // Fragments in other containers, or with no container at all (id 0), are left out of
            // the stack.
            if (fragment.getId() == R.id.fragment_container) {
                stack.add(fragment);
            }
        }
        return stack;
    }

    /**
     * Removes this screen and shows the newest one left under it.
     */
    protected final void popFragment() {
        List<Fragment> stack = getFragmentStack();
        if (stack != null) {
            stack.remove(this);
            FragmentTransaction transaction = getFragmentManager().beginTransaction().remove(this);
            if (!stack.isEmpty()) {
                transaction.show(stack.get(stack.size() - 1));
            }
            transaction.commit();
        }
    }

    /**
     * Shows the screen that follows this one at first start: the user policy follows the
     * tutorial.
     */
    protected final void showNextFragment() {
        showUserPolicyFragment();
    }

    protected final void showAreaSelect() {
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            activity.showAreaSelect();
        }
    }

    /**
     * A null anchor shows nothing at all, rather than help without an anchor.
     */
    protected final void showDirectHelp(String scroll) {
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            if (scroll != null) {
                activity.showDirectHelp(scroll);
            }
        }
    }

    protected final void showTreatment(boolean disableBackKey, ArrayList<Integer> preTreatIds, int tabIndex, boolean updateFooterIcon) {
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            activity.showTreatment(disableBackKey, preTreatIds, tabIndex, updateFooterIcon);
        }
    }

    /**
     * Re-registers with the service only for an active treatment screen, then refreshes the
     * warning count; onHiddenChanged calls it each time the screen is shown.
     */
    public final void resumeFragment() {
        if (isTreatmentActive()) {
            sendMessage(false);
        }
        updateFooterCount();
    }

    /**
     * Handles PadChangeWarning by turning on the activity's warning display.
     */
    protected final void showWarning() {
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            activity.setWarningVisible(true);
        }
    }

    protected void onTabMoved() {
    }

    protected void onBackToStandby(int channelNo) {
    }

    protected void onTabChangeEnabled(int channelNo) {
    }

    protected void onUpdateProgress(int channelNo) {
    }

    protected void onSingleTaskKeyEnabled(int channelNo) {
    }

    protected void onDeviceStatus(int channelNo) {
    }

    protected void onBluetoothOn() {
    }

    protected void onTreatmentTick(int channelNo) {
    }

    protected void onRecoveryIntensityFinished(int channelNo) {
    }

    protected void onRecoveryIntensityContinue(int channelNo) {
    }

    /**
     * Hook mapping a channel number to a tab index; showFinishedDialog treats any mapping other
     * than identity as a sign that the theme must be computed.
     */
    protected int mapChannelIndex(int channelNo) {
        return channelNo;
    }

    protected AppUtils.DeviceMode getDefaultStatus() {
        return AppUtils.DeviceMode.Unknown;
    }

    /**
     * WHITE only on the treatment screen, when the channel is not in Standby or the device is
     * landscape, the selected course is a TENS course, and at least one channel's operation state
     * is neither Standby nor Unknown. For example, portrait, channel in Tens mode, course Steady
     * and channel 0 Paused gives WHITE. Every other case, including a null service, gives BLACK.
     */
    protected final int getInformationTheme(int tabIndex) {
        int theme = InformationView.Theme.BLACK;
        if (fragmentName.equals(TreatmentFragment.TAG)) {
            // tabIndex is passed as a channel number to both getChannelMode and
            // getSelectedCourseMode.
            if ((getChannelMode(tabIndex) != AppUtils.DeviceMode.Standby ||
                    getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) &&
                    toDeviceMode(getSelectedCourseMode(tabIndex)) == AppUtils.DeviceMode.Tens) {
                boolean runMode = false;
                if (service == null) {
                    Logger.logError("BleManagerService is null");
                } else {
                    for (ChannelModel channel : service.channels) {
                        if (channel.controller.status.operationState != DeviceController.OperationState.Standby &&
                                channel.controller.status.operationState != DeviceController.OperationState.Unknown) {
                            runMode = true;
                            break;
                        }
                    }
                }
                if (runMode) {
                    theme = InformationView.Theme.WHITE;
                }
            }
        }
        return theme;
    }

    /**
     * Only Microcurrent maps to Mens and only Unknown to Unknown; every other course, such as
     * Steady or Knead, counts as Tens.
     */
    protected static AppUtils.DeviceMode toDeviceMode(AppUtils.CourseMode courseMode) {
        if (courseMode == AppUtils.CourseMode.Microcurrent) {
            return AppUtils.DeviceMode.Mens;
        } else if (courseMode == AppUtils.CourseMode.Unknown) {
            return AppUtils.DeviceMode.Unknown;
        }
        return AppUtils.DeviceMode.Tens;
    }

    /**
     * Shows the OK dialog for a finished channel and queues the matching info message. It requires
     * service to be non-null and channelNo to be 0 or 1, since it indexes service.channels and
     * dialogs directly. The text depends on the other channel's state: disconnected (1), connected
     * but idle (2) or running (3). For example, with two channels and channelNo 0, the other is 1;
     * if channel 1 is running, the 'other is in treatment' message names both devices.
     */
    protected final void showFinishedDialog(int channelNo) {
        int otherChannelNo;
        String message = "";
        int size = service.channels.size();
        ArrayList<Integer> status = new ArrayList<>();
        otherChannelNo = -1;
        for (int i = 0; i < size; i++) {
            // otherChannelNo ends up as the last index that is not channelNo, or -1 when the
            // finished channel is the only one.
            if (i != channelNo) {
                otherChannelNo = i;
            }
            if (!isChannelConnected(i)) {
                status.add(1);
            } else if (isChannelRunning(i)) {
                status.add(3);
            } else {
                status.add(2);
            }
        }
        String targetDevice = "";
        TypedArray entries = getContext().getResources().obtainTypedArray(R.array.entries_channel_name);
        // An out-of-range channelNo leaves the device name empty instead of throwing.
        if (channelNo >= 0 && channelNo < entries.length()) {
            targetDevice = entries.getString(channelNo);
        }
        if (otherChannelNo != -1) {
            String otherDevice = entries.getString(otherChannelNo);
            if (status.get(otherChannelNo) == 1) {
                message = getContext().getString(R.string.treatment_message_finished_only_me_dialog, targetDevice);
            } else if (status.get(otherChannelNo) == 3) {
                message = getContext().getString(R.string.treatment_message_finished_other_is_treatment_dialog, targetDevice, otherDevice);
            } else {
                message = getContext().getString(R.string.treatment_message_finished_other_is_standby_dialog, targetDevice, otherDevice);
            }
        } else {
            message = getContext().getString(R.string.treatment_message_finished_only_me_dialog, targetDevice);
        }
        final int otherChannel = otherChannelNo;
        // Any earlier dialog kept for this channel is overwritten in the slot.
        dialogs[channelNo] = DialogUtils.showOkDialog(getContext(), message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                // Short-circuit order matters: shouldShowReviewDialog writes preferences, so it
                // only runs for areas outside CN and TW.
                if (isReviewTargetArea() && shouldShowReviewDialog()) {
                    TreatmentFragment fragment = (TreatmentFragment) getFragmentManager().findFragmentByTag(TreatmentFragment.TAG);
                    DialogUtils.showReviewDialog(getContext(), fragment);
                } else {
                    // The pad-limit event is logged only when pad change is enabled, the limit is
                    // reached, the other channel is not running and the flag is still unset.
                    // Setting the flag makes the last condition false on later taps, and only the
                    // Japan and China areas log an event.
                    if(RegionSettings.getInstance().flags.padChangeEnabled &&
                            PadUsage.isPadUsageLimitReached(getContext()) &&
                            !isChannelRunning(otherChannel) &&
                            !EventLogger.isPadExpireDialog(getContext())) {
                        if(RegionSettings.getInstance().area.code.equals(RegionSettings.Area.Japan.code)){
                            EventLogger.logActivityEvent(getActivity(), getContext().getString(R.string.pad_use_to_much_event), null);
                        }else if(RegionSettings.getInstance().area.code.equals(RegionSettings.Area.China.code)) {
                            EventLogger.logActivityEvent(getActivity(), getContext().getString(R.string.pad_use_to_much_event2), null);
                        }
                        EventLogger.setPadExpireDialog(getContext(), true);
                        EventLogger.markPadExpireDialogShown(getContext());
                    }
                }
            }
        });
        int theme;
        // Portrait with an identity channel mapping is always BLACK; otherwise the theme follows
        // the mapped index through getInformationTheme.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                mapChannelIndex(channelNo) == channelNo) {
            theme = InformationView.Theme.BLACK;
        } else {
            theme = getInformationTheme(mapChannelIndex(channelNo));
        }
        InfoMessageQueue.getInstance().enqueueMessage(getContext(),
                InfoMessageQueue.MessageType.TreatmentFinished,
                (ViewGroup) getActivity().getWindow().getDecorView().findViewById(android.R.id.content),
                channelNo,
                theme);

        // Recycled only after the last entries.getString read, as TypedArray requires.
        entries.recycle();

    }

    // レビュー誘導の対象地域か（中国・台湾以外）
    private boolean isReviewTargetArea() {
        // Reads the area saved in AppPreferences, not the RegionSettings area that the pad-limit
        // branch checks.
        String code = AppPreferences.getSelectedArea(getContext()).code;
        return !code.equals("CN") && !code.equals("TW");
    }

    /**
     * Records today as a use day, then counts the distinct use days stored within the last 14
     * days, today included. It returns true only when that count is at least 10 and the last
     * review prompt is six months old or older (0, never shown, always qualifies). For example,
     * nine earlier days inside the window plus today gives 10. On true, today is saved as the new
     * prompt date. The history is committed in every case except a date parse failure.
     */
    private boolean shouldShowReviewDialog() {
        Context context = getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("review_induce", Context.MODE_PRIVATE);
        // プリファレンスを書き換えるためのエディタを取得
        SharedPreferences.Editor editor = sharedPref.edit();


        // 今日の日付をlong型に変換
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        Date currentDate = new Date(System.currentTimeMillis());
        Date todayDate = null;
        long todaysDate_Long;
        try {
            todayDate = df.parse(df.format(currentDate));
            todaysDate_Long = todayDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }


        // 日付文字列skipDateから展開されたSet, マージされたSetの元になる
        String[] skipDateList = {};
        Set<String> skipDateSet = new HashSet<String>(Arrays.asList(skipDateList));
        skipDateList = sharedPref.getStringSet("pref_key_pre_count_uses_date", skipDateSet).toArray(new String[0]);


        //(設定.累計数量日付履歴) ファイルから直近2週間の累計数量日付(累計数量を処理した日付)のリストを取得する。
        long narrowOfDate_Long = 1000L * 60 * 60 * 24 * 14;
        for (String str : skipDateList) {
            // Stored entries come only from String.valueOf of a long written by this method; an
            // entry exactly 14 days old fails the strict > test and is dropped.
            long skipDate = Long.parseLong(str);
            if (skipDate > todaysDate_Long - narrowOfDate_Long) {
                skipDateSet.add(str);
            }
        }

        //累計数量日付(累計数量を処理した日付)に、当日の累計数量日付を追加して、設定.累計数量日付履歴に保存する。
        skipDateSet.add(String.valueOf(todaysDate_Long));
        editor.putStringSet("pref_key_pre_count_uses_date", skipDateSet);


        //2週間以内に累計数量の処理をした回数を取得して、10よりも少なければfalseを返す。
        int updateConfigurationCountUses_InLast2Weeks = skipDateSet.size();


        //最後にレビュー誘導ダイアログを表示した日時をファイルから取得する。最後にレビュー誘導ダイアログを表示してから6ヶ月超えていない場合はfalseとする。
        // 最後に実行した日付取得
        Calendar dateSixMonthsAgo = Calendar.getInstance();
        dateSixMonthsAgo.setTime(todayDate);
        dateSixMonthsAgo.add(Calendar.MONTH, -6);
        Date date = dateSixMonthsAgo.getTime();
        long SixMonthsAgo_Long = date.getTime();

        long previousDate_Long = sharedPref.getLong("pref_key_interval_from_pre_disp", 0);

        boolean result = false;

        if (previousDate_Long <= SixMonthsAgo_Long &&
                updateConfigurationCountUses_InLast2Weeks >= 10) {
            editor.putLong("pref_key_interval_from_pre_disp", todaysDate_Long);
            result = true;
        }
        // commit writes synchronously, so the pruned history persists even when no prompt is due.
        editor.commit();
        return result;
    }

    /**
     * The loop stops at the first connected channel among 0 and 1, so connectedCount is 0 or 1 and
     * only answers whether anything is connected. With nothing connected the overlay is removed. A
     * reconnect with scan is requested unless the connect screen exists and is showing; this
     * default does not use permanent.
     */
    protected void onDisconnected(int channelNo, boolean permanent) {
        int connectedCount = 0;
        for (int i = 0; i < 2; i++) {
            if (isChannelConnected(i)) {
                connectedCount++;
                break;
            }
        }
        if (connectedCount == 0) {
            hideProgress();
        }
        ConnectDeviceFragment fragment = (ConnectDeviceFragment) getFragmentManager()
                .findFragmentByTag(ConnectDeviceFragment.TAG);
        if (fragment == null || fragment.isHidden()) {
            connectChannel(channelNo);
        }
    }

    /**
     * Dropped during a treatment swap. On the device search screen with a service, powered-on
     * channels are queued in pendingChannels for later. On other screens except connect, a
     * powered-on channel gets the finished dialog and the info queue starts, and BackToStandby is
     * posted to this fragment in all cases. On the connect screen nothing happens.
     */
    protected final void onTreatmentFinished(int channelNo) {
        if (suspended) {
            return;
        }
        if (service != null && fragmentName.equals(DeviceSearchFragment.TAG)) {
            if (isChannelPowerOn(channelNo)) {
                if (pendingChannels == null) {
                    pendingChannels = new ArrayList<>();
                }
                pendingChannels.add(channelNo);
            }
        } else if(!fragmentName.equals(ConnectDeviceFragment.TAG)){
            if (isChannelPowerOn(channelNo)) {
                showFinishedDialog(channelNo);
                InfoMessageQueue.getInstance().startQueue();
            }
            // The event goes to this fragment's own replyMessenger, so onBackToStandby runs later
            // through ServiceMessageHandler, not directly.
            sendEvent(channelNo, BleManagerService.ServiceEvent.BackToStandby);
        }
    }

    protected final void clearPendingChannels() {
        if (pendingChannels != null) {
            pendingChannels.clear();
            pendingChannels = null;
        }
    }

    /**
     * Ignored while suspended; otherwise only the footer warning count is refreshed.
     */
    protected void onDeviceStatusChanged(int channelNo) {
        if (suspended) {
            return;
        }
        updateFooterCount();
    }

    protected final void cancelLocalNotification(int channelNo) {
        AppUtils.cancelAlarm(getActivity(), channelNo);
    }

    /**
     * Starts a treatment swap; an override of onTreatmentSwapFinished that does not call super
     * leaves suspended true and the overlay shown.
     */
    protected final void beginTransition() {
        suspended = true;
        showProgress();
    }

    protected void onTreatmentSwapFinished(int channelNo) {
        suspended = false;
        hideProgress();
    }

    protected void onClearStack() {
    }

    protected void onDirectHelpClose() {
    }

    /**
     * Looks at the first channel that is running or powered on. If no channel number is saved for
     * its device type, or the saved one equals its index, nothing changes. A single channel at 0
     * gets a placeholder of the other device type inserted before it and is renumbered 1. Two or
     * more channels have the first two exchanged and renumbered, and any others are dropped by the
     * clear. For example, [A type 0 at 0] saved at 1 becomes [new type 1 at 0, A at 1]. Every
     * channel then reports its status again.
     */
    protected final boolean swapChannels() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        boolean switched = false;
        Logger.logStart();
        Iterator<ChannelModel> iterator = service.channels.iterator();
        while (iterator.hasNext()) {
            ChannelModel channel = iterator.next();
            int channelNo = channel.channelNo;
            if (service.isRunning(channelNo) || service.isPowerOn(channelNo)) {
                // 保存済みのチャンネルが無い、または一致する場合は入れ替えない
                if (DevicePreferences.getChannel(service.context, channel.deviceType) == -1 ||
                        DevicePreferences.getChannel(service.context, channel.deviceType) == channelNo) {
                    // Every branch that edits service.channels ends with break, so the iterator's
                    // next is not called after the list changed and no
                    // ConcurrentModificationException is raised.
                    break;
                }
                if (channelNo == 0 && service.channels.size() == 1) {
                    switched = true;
                    // Type 0 gives 1 and any other type gives 0.
                    int type = (channel.deviceType == 0 ? 1 : 0);
                    ChannelModel tempChannel = new ChannelModel(service.eventHandler,null, type, channelNo, service);
                    tempChannel.needsRefresh = true;
                    service.channels.add(channelNo, tempChannel);
                    tempChannel = service.channels.get(1);
                    tempChannel.channelNo = 1;
                    break;
                }
                if (service.channels.size() > 1) {
                    switched = true;
                    ChannelModel tempChannelA = service.channels.get(0);
                    ChannelModel tempChannelB = service.channels.get(1);
                    tempChannelA.channelNo = 1;
                    tempChannelB.channelNo = 0;
                    service.channels.clear();
                    service.channels.add(tempChannelB);
                    service.channels.add(tempChannelA);
                    break;
                }
            }
        }
        if (switched) {
            Iterator iterator2 = service.channels.iterator();
            while (iterator2.hasNext()) {
                ChannelModel channel = (ChannelModel) iterator2.next();
                // Uses the new numbers: a paused channel resyncs its countdown, and every other
                // channel notifies its status.
                if (service.isPaused(channel.channelNo)) {
                    channel.syncCountdown();
                } else {
                    channel.notifyStatus();
                }
            }
        }
        Logger.logEnd("isSwitched:" + switched);
        return switched;
    }

    /**
     * Both the normal and the micro-current paused states count; an out-of-range index or a
     * missing service gives false.
     */
    protected final boolean isChannelPaused(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        BleManagerService temp = service;
        if (channelNo >= 0 && channelNo < temp.channels.size()) {
            DeviceController.OperationState state = temp.channels.get(channelNo).controller.status.operationState;
            return state == DeviceController.OperationState.Paused
                    || state == DeviceController.OperationState.MicroCurrentPaused;
        }
        return false;
    }

    protected final AppUtils.CourseMode getCurrentCourseMode(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return AppUtils.CourseMode.Unknown;
        }
        return AppUtils.toCourseMode(service.getCurrentCourse(channelNo));
    }

    protected final AppUtils.BodyPart getChannelDeviceType(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return AppUtils.BodyPart.Unknown;
        }
        return service.getDeviceType(channelNo);
    }

    protected final int getChannelStoredValue(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return -1;
        }
        return service.getStoredValue(channelNo);
    }

    /**
     * Returns -1 without a service but 0 for an index out of range, so callers cannot tell an
     * empty timer from a bad index.
     */
    protected final int getStatusValue(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return -1;
        }
        BleManagerService temp = service;
        if (channelNo >= 0 && channelNo < temp.channels.size()) {
            return temp.channels.get(channelNo).controller.status.remainTime;
        }
        return 0;
    }

    /**
     * Channels out of range, as well as any unlisted switch state, report UNKNOWN.
     */
    protected final int getChannelSwitchStatus(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return AppUtils.OnOffStatus.UNKNOWN;
        }
        BleManagerService temp = service;
        DeviceController.SwitchState switchState;
        if (channelNo >= 0 && channelNo < temp.channels.size()) {
            switchState = temp.channels.get(channelNo).controller.status.switchState;
        } else {
            switchState = DeviceController.SwitchState.Unknown;
        }
        switch (switchState) {
            case Off:
                return AppUtils.OnOffStatus.OFF;
            case On:
                return AppUtils.OnOffStatus.ON;
            case Unknown:
                return AppUtils.OnOffStatus.UNKNOWN;
            default:
                Logger.logError("illegal battery status:" + switchState);
                return AppUtils.OnOffStatus.UNKNOWN;
        }
    }

    protected final int getRegisteredDeviceCount() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return 0;
        }
        return service.registeredDevices.size();
    }

    /**
     * Unlike the other start methods, this does not store the result in lastResult and returns
     * nothing.
     */
    protected void startRegistration(){
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            service.startScan(AppUtils.ConnectionState.Registration, -1);
        }
    }

    protected final boolean startDeviceSearch() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        lastResult = service.startScan(AppUtils.ConnectionState.DeviceSearch, -1);
        return lastResult == BleManagerService.CommandResult.Success;
    }

    protected final boolean startAuthenticationOnly() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        lastResult = service.startScan(AppUtils.ConnectionState.Authentication, -1);
        return lastResult == BleManagerService.CommandResult.Success;
    }

    protected final boolean startAuthenticationAdd() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        lastResult = service.startScan(AppUtils.ConnectionState.AuthenticationAdd, -1);
        return lastResult == BleManagerService.CommandResult.Success;
    }

    /**
     * Decides whether any device still needs connecting: true when there are fewer channel models
     * than registered devices or some channel is disconnected. Only then does it start an
     * auto-reconnect scan, and it returns that scan's success. For example, 2 registered and 1
     * channel starts a scan; 2 channels both connected returns false with no scan.
     */
    protected final boolean canStartForeground() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        boolean result = true;
        int channelSize = service.channels.size();
        if (channelSize < service.registeredDevices.size()) {
            result = true;
        } else {
            result = false;
            for (int i=0; i<channelSize; i++) {
                if(!service.isChannelConnected(i)) {
                    result = true;
                    break;
                }
            }
        }
        // && short-circuits, so reconnectAuto runs only when a reconnect is needed.
        return result && reconnectAuto();
    }

    protected final boolean reconnectAuto() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        lastResult = service.startScan(AppUtils.ConnectionState.AutoReConnecting, -1);
        return lastResult == BleManagerService.CommandResult.Success;
    }

    protected final void connectChannel(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            service.reconnectWithScan(channelNo);
        }
    }

    /**
     * Cuts the link of the channel's device. The disconnect listener set when it connected then
     * reports Disconnect for the channel.
     */
    protected final void disconnectChannel(final int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return;
        }
        BleManagerService temp = service;
        // Only a channel with a communicator can be cut; its connector is found by the
        // communicator's uuid, and a missing connector does nothing.
        if (channelNo >= 0 && channelNo < temp.channels.size()
                && temp.channels.get(channelNo).peripheralCommunicator != null) {
            DeviceConnector connector = ConnectorRegistry.getInstance()
                    .getConnector(temp.channels.get(channelNo).peripheralCommunicator.uuid);
            if (connector != null) {
                connector.cancelConnect(new DeviceConnector.CancelCallback() {
                    @Override
                    public void onResult(AccessLibException error) {
                        Logger.logDebug("disconnectChannel:" + channelNo + " error:" + error);
                    }
                });
            }
        }
    }

    /**
     * Only stops the current scan; service and messengers stay as they are.
     */
    protected final void disconnectService() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            service.stopScan();
        }
    }

    /**
     * Persists the index under the channel's device type; swapChannels later compares against this
     * saved value.
     */
    public final void saveChannelNo(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return;
        }
        BleManagerService temp = service;
        if (channelNo >= 0 && channelNo < temp.channels.size()) {
            DevicePreferences.saveChannel(temp.context, temp.channels.get(channelNo).deviceType, channelNo);
            return;
        }
        Logger.logEnd("no channelNo false");
    }

    /**
     * Resets every channel and returns true whenever a service is present.
     */
    protected final boolean startAuthentication() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        service.resetChannels();
        return true;
    }

    protected final int getScannedDeviceCount() {
        int count = 0;
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            count = service.scannedDevices.size();
            Logger.logEnd("size:" + count);
        }
        return count;
    }

    /**
     * True when any scanned device's local name passes isBleSmartName; an empty scan list gives
     * false.
     */
    protected final boolean hasBleSmartDevice() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        } else if (service.scannedDevices.size() > 0) {
            for (BleManagerService.DeviceEntry device : service.scannedDevices) {
                if (BleManagerService.isBleSmartName(BleManagerService.DeviceEntry.getLocalName(device))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any scanned local name equals any registered local name; each scanned device is
     * checked against every registered one.
     */
    protected final boolean hasMatchingDevice() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        } else if (service.scannedDevices.size() > 0) {
            for (BleManagerService.DeviceEntry device1 : service.scannedDevices) {
                for (BleManagerService.DeviceEntry device2 : service.registeredDevices) {
                    if (BleManagerService.DeviceEntry.getLocalName(device1)
                            .equals(BleManagerService.DeviceEntry.getLocalName(device2))) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * Connects and authenticates each scanned device whose local name matches a registered one;
     * the inner break ends only the registered loop, so later scanned devices are still checked.
     * The closing error log is written in every case.
     */
    protected final void connectFirstScannedDevice() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            BleManagerService temp = service;
            Logger.logDebug("connectAndAuthenticationFirstScannedDevice");
            String deviceName = "";
            for (BleManagerService.DeviceEntry scanDevice : temp.scannedDevices) {
                deviceName = BleManagerService.DeviceEntry.getLocalName(scanDevice);
                for (BleManagerService.DeviceEntry regDev : temp.registeredDevices) {
                    if (deviceName.equals(BleManagerService.DeviceEntry.getLocalName(regDev))) {
                        temp.connectAndAuthenticate(scanDevice);
                        break;
                    }
                }
            }
            Logger.logError("connectAndAuthenticationFirstScannedDevice localName unmatch!");
        }
    }

    /**
     * Picks the first scanned device whose name passes isBleSmartName and connects it in
     * Registration mode, passing the current registered-device count. With no such device
     * lastResult becomes Authenticated and the method returns false, as it does when the connect
     * fails (InvalidOperation).
     */
    protected final boolean connectPairingModeDevice() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        } else {
            BleManagerService temp = service;
            Logger.logStart();
            BleManagerService.DeviceEntry pairingModeDeviceEntry = null;
            if (temp.scannedDevices.size() > 0) {
                for (BleManagerService.DeviceEntry scannedDeviceEntry : temp.scannedDevices) {
                    String localName = BleManagerService.DeviceEntry.getLocalName(scannedDeviceEntry);
                    if (BleManagerService.isBleSmartName(localName)) {
                        pairingModeDeviceEntry = scannedDeviceEntry;
                        Logger.logDebug("getPairingModeDeviceInfo" + " found LocalName =" + localName);
                        break;
                    }
                }
            }

            if (pairingModeDeviceEntry == null) {
                Logger.logDebug("getPairingModeDeviceInfo Not found pairing mode");
                Logger.logEnd("authenticated");
                lastResult = BleManagerService.CommandResult.Authenticated;
            } else {
                Logger.logDebug("connectPeripheralWithMode(Registration): " + BleManagerService.DeviceEntry.getLocalName(pairingModeDeviceEntry));
                if (!temp.connectPeripheral(ErrorCodes.AuthenticationType.Registration,
                        pairingModeDeviceEntry,
                        -1,
                        temp.registeredDevices.size(),
                        AppUtils.ConnectionState.Registration)) {
                    Logger.logEnd("connect failed.");
                    lastResult = BleManagerService.CommandResult.InvalidOperation;
                } else {
                    Logger.logEnd();
                    lastResult = BleManagerService.CommandResult.Success;
                }
            }
            return lastResult == BleManagerService.CommandResult.Success;
        }
    }

    /**
     * Flashes only while this fragment is resumed, so a screen in the background does not change
     * the LEDs.
     */
    protected final void flashLedIfResumed(int channelNo, boolean showLed) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return;
        }
        if (isResumed()) {
            service.flashLed(channelNo, showLed);
        }
    }

    /**
     * Turns off LED flashing and stops the timer in every case; when validate is false, the
     * blinking state is cleared too.
     */
    protected final void stopChannelLed(int channelNo, boolean validate) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            BleManagerService temp = service;
            if (channelNo >= 0 && channelNo < temp.channels.size()) {
                ChannelModel channel = temp.channels.get(channelNo);
                channel.setLedFlashEnabled(false);
                if (!validate) {
                    channel = temp.channels.get(channelNo);
                    channel.ledBlinking = false;
                }
                channel.stopLedTimer();
            }
        }
    }

    protected final void requestChannelStatus(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            service.requestDeviceStatus(channelNo, true);
        }
    }

    /**
     * Records the level in the max-intensity log before the command is sent, then changes to the
     * same selected course at the new level.
     */
    protected final BleManagerService.CommandResult changeTreatmentLevel(int channelNo, byte level) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return BleManagerService.CommandResult.InvalidOperation;
        }
        EventLogger.saveMaxIntensity(this, level, channelNo);
        return service.changeTreatment(channelNo, service.getSelectedCourse(channelNo), level);
    }

    protected final int getChannelModelCount() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return 0;
        } else {
            return service.channels.size();
        }
    }

    protected final boolean isChannelConnected(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        } else {
            return service.isChannelConnected(channelNo);
        }
    }

    /**
     * Takes the current course and the device intensity value from the status.
     * refreshDeviceCourse below uses the device course and leaves the flag unchanged.
     */
    protected final void refreshChannelInfo(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            BleManagerService temp = service;
            Logger.logStart("channelNo:" + channelNo);
            if (channelNo >= 0 && channelNo < temp.channels.size()) {
                ChannelModel channelModel = temp.channels.get(channelNo);
                channelModel.intensity.course = temp.getCurrentCourse(channelNo);
                channelModel.intensity.bodyPart = temp.getDeviceType(channelNo);
                // minutes comes from the stored value, the same source refreshDeviceCourse uses.
                channelModel.intensity.minutes = temp.getStoredValue(channelNo);
                channelModel.intensity.flag = temp.channels.get(channelNo).controller.status.intensityValue;
                Logger.logEnd();
            } else {
                Logger.logEnd("no channelNo");
            }
        }
    }

    /**
     * Refreshes the course from the device, body part and minutes, leaving flag as it is.
     */
    protected final void refreshDeviceCourse(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            BleManagerService temp = service;
            if (channelNo >= 0 && channelNo < temp.channels.size()) {
                ChannelModel channelModel = temp.channels.get(channelNo);
                channelModel.intensity.course = temp.getDeviceCourse(channelNo);
                channelModel.intensity.bodyPart = temp.getDeviceType(channelNo);
                channelModel.intensity.minutes = temp.getStoredValue(channelNo);
            } else {
                Logger.logEnd("no channelNo");
            }
        }
    }

    /**
     * Returns 0 without a service but -1 for an index out of range.
     */
    protected final int getCountDownTime(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return 0;
        } else {
            // The local copy shadows the field, so both reads below use the same service.
            BleManagerService service = this.service;
            if (channelNo < 0 || channelNo >= service.channels.size()) {
                return -1;
            }
            return service.channels.get(channelNo).controller.countDownTime;
        }
    }

    /**
     * Posts to this fragment's own reply messenger, not to the service; what is the event's
     * ordinal, which ServiceMessageHandler decodes back through enumAt, and arg2 is always 0.
     */
    protected final void sendEvent(int channelNo, BleManagerService.ServiceEvent event) {
        if (replyMessenger == null) {
            return;
        }
        Message msg = Message.obtain(null, event.ordinal(), channelNo, 0);
        try {
            replyMessenger.send(msg);
        } catch (RemoteException e) {
            Logger.logError("RemoteException");
        }
    }

    protected final AppUtils.DeviceMode getChannelMode(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return AppUtils.DeviceMode.Unknown;
        } else {
            return service.getChannelMode(channelNo);
        }
    }

    /**
     * Maps each course to the treatment type of the same name; Unknown and any unlisted course
     * give Unknown. A null courseMode throws NullPointerException at the switch.
     */
    static DeviceController.TreatmentType toTreatmentType(AppUtils.CourseMode courseMode) {
        DeviceController.TreatmentType treatmentType = DeviceController.TreatmentType.Unknown;
        switch (courseMode) {
            case Steady:
                treatmentType = DeviceController.TreatmentType.Steady;
                break;
            case AcupunctureLike:
                treatmentType = DeviceController.TreatmentType.AcupunctureLike;
                break;
            case Knead:
                treatmentType = DeviceController.TreatmentType.Knead;
                break;
            case Tap:
                treatmentType = DeviceController.TreatmentType.Tap;
                break;
            case LowerBack:
                treatmentType = DeviceController.TreatmentType.LowerBack;
                break;
            case Shoulder:
                treatmentType = DeviceController.TreatmentType.Shoulder;
                break;
            case Joint:
                treatmentType = DeviceController.TreatmentType.Joint;
                break;
            case Arm:
                treatmentType = DeviceController.TreatmentType.Arm;
                break;
            case Leg:
                treatmentType = DeviceController.TreatmentType.Leg;
                break;
            case Microcurrent:
                treatmentType = DeviceController.TreatmentType.Microcurrent;
                break;
            case Unknown:
                break;
            default:
                Logger.logError("illegal courseMode:" + courseMode);
                break;
        }
        return treatmentType;
    }

    /**
     * Low, Mid and Full become phases 1, 2 and 3; Unknown, an out-of-range index, any unlisted
     * level and a missing service all become phase 4. updateFooterCount counts channels at phase
     * 1.
     */
    protected final int getIntensityPhase(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return AppUtils.Phase.PHASE_4;
        }
        DeviceController.IntensityLevel intensityLevel;
        BleManagerService temp = service;
        if (channelNo >= 0 && channelNo < temp.channels.size()) {
            intensityLevel = temp.channels.get(channelNo).controller.status.intensityLevel;
        } else {
            intensityLevel = DeviceController.IntensityLevel.Unknown;
        }
        switch (intensityLevel) {
            case Low:
                return AppUtils.Phase.PHASE_1;
            case Mid:
                return AppUtils.Phase.PHASE_2;
            case Full:
                return AppUtils.Phase.PHASE_3;
            case Unknown:
                return AppUtils.Phase.PHASE_4;
            default:
                Logger.logError("illegal battery status:" + intensityLevel);
                return AppUtils.Phase.PHASE_4;
        }
    }


    protected final boolean isChannelPowerOn(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        return service.isPowerOn(channelNo);
    }

    /**
     * Without a service this answers false, so Bluetooth is treated as on.
     */
    protected final boolean isBluetoothOff() {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        return service.isBluetoothOff();
    }

    /**
     * Changes only the app-side intensity settings of the channel; nothing is sent to the device
     * here.
     */
    protected final void setChannelBodyPart(int channelNo, AppUtils.BodyPart type) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            BleManagerService temp = service;
            if (channelNo >= 0 && channelNo < temp.channels.size()) {
                ChannelModel channel = temp.channels.get(channelNo);
                channel.intensity.bodyPart = type;
            }
        }
    }

    protected final AppUtils.BodyPart getChannelBodyPart(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return AppUtils.BodyPart.Unknown;
        } else {
            return service.getChannelType(channelNo);
        }
    }

    /**
     * Returns true whenever a service exists, even when channelNo is out of range and nothing was
     * set; false only without a service.
     */
    protected final boolean setChannelCourse(int channelNo, AppUtils.CourseMode courseMode) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        } else {
            DeviceController.TreatmentType courseCode = toTreatmentType(courseMode);
            BleManagerService temp = service;
            if (channelNo >= 0 && channelNo < temp.channels.size()) {
                ChannelModel channel = temp.channels.get(channelNo);
                channel.intensity.course = courseCode;
            }
        }
        return true;
    }

    protected final AppUtils.CourseMode getSelectedCourseMode(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return AppUtils.CourseMode.Unknown;
        } else {
            return AppUtils.toCourseMode(service.getSelectedCourse(channelNo));
        }
    }

    protected final DeviceController.TreatmentType getSelectedTreatment(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return DeviceController.TreatmentType.Unknown;
        }
        return service.getSelectedCourse(channelNo);
    }

    /**
     * The level is stored in intensity.minutes, the same field refreshChannelInfo fills from the
     * stored value.
     */
    protected final void setChannelLevel(int channelNo, int level) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            BleManagerService temp = service;
            if (channelNo >= 0 && channelNo < temp.channels.size()) {
                ChannelModel channel = temp.channels.get(channelNo);
                channel.intensity.minutes = level;
            }
        }
    }

    /**
     * Returns 0 without a service and -1 for an index out of range.
     */
    protected final int getChannelLevel(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return 0;
        }
        BleManagerService temp = service;
        if (channelNo >= 0 && channelNo < temp.channels.size()) {
            return temp.channels.get(channelNo).intensity.minutes;
        } else {
            return -1;
        }
    }

    protected final void setChannelFlag(int channelNo, byte flag) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
        } else {
            BleManagerService temp = service;
            if (channelNo >= 0 && channelNo < temp.channels.size()) {
                ChannelModel channel = temp.channels.get(channelNo);
                channel.intensity.flag = flag;
            }
        }
    }

    protected final byte getChannelFlag(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return 0;
        }
        BleManagerService temp = service;
        if (channelNo >= 0 && channelNo < temp.channels.size()) {
            return temp.channels.get(channelNo).intensity.flag;
        } else {
            return 0;
        }
    }

    /**
     * Active means any intensity mode other than Normal.
     */
    protected final boolean isChannelActive(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        BleManagerService temp = service;
        if (channelNo >= 0 && channelNo < temp.channels.size()) {
            ChannelModel channel = temp.channels.get(channelNo);
            return channel.intensity.mode != IntensityState.IntensityMode.Normal;
        } else {
            Logger.logEnd("no channel");
            return false;
        }
    }

    /**
     * Raw intensity value from the device status, the same value refreshChannelInfo copies into
     * intensity.flag.
     */
    protected final byte getChannelDeviceCode(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return 0;
        }
        BleManagerService temp = service;
        if (channelNo >= 0 && channelNo < temp.channels.size()) {
            return temp.channels.get(channelNo).controller.status.intensityValue;
        } else {
            return 0;
        }
    }

    protected final boolean isChannelRunning(int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return false;
        }
        return service.isRunning(channelNo);
    }

    /**
     * Runs the channel's peripheral command through the access manager. An out-of-range index does
     * nothing without logging, and a missing communicator only logs. A value received on success
     * is handled as a status response with 0 as the first byte argument.
     */
    protected final void runPeripheralCommand(final int channelNo) {
        if (service == null) {
            Logger.logError("BleManagerService is null");
            return;
        }
        BleManagerService temp = service;
        if (channelNo >= 0 && channelNo < temp.channels.size()) {
            if (temp.channels.get(channelNo).peripheralCommunicator != null) {
                // Both callbacks clear the channel's timeout, and only a non-null value is
                // forwarded. They use the channel that the command was sent to.
                final ChannelModel channel = temp.channels.get(channelNo);
                temp.accessManager.execute(channel.peripheralCommunicator, new ICompletionCallback() {
                    @Override
                    public final void onSuccess(byte[] value) {
                        Logger.logDebug("onSuccess");
                        channel.controller.cancelTimeout();
                        if (value != null) {
                            channel.controller.handleStatusResponse((byte) 0, value);
                        }
                    }

                    @Override
                    public final void onError(int errorCode) {
                        Logger.logError("onError:" + errorCode);
                        channel.controller.cancelTimeout();
                    }
                });
            } else {
                Logger.logError("peripheralCommunicator is already null.");
            }
        }
    }


    /**
     * Strips parentheses from the anchor; for example "(E1)" becomes "E1". If the help web view is
     * showing it loads the help URL plus "#E1", or the bare URL when the anchor is null. Otherwise
     * the activity shows error help with the stripped anchor, which may be null.
     */
    protected final void loadHelpUrl(String scroll) {
        if (scroll != null) {
            scroll = scroll.replace("(", "").replace(")", "");
        }
        RootActivity activity = (RootActivity) getActivity();
        if (activity != null) {
            HelpWebViewFragment fragment = (HelpWebViewFragment) getFragmentManager()
                    .findFragmentByTag(HelpWebViewFragment.TAG);
            if (fragment != null && fragment.isVisible()) {
                String url = RegionSettings.getInstance().getHelpContentUrl(fragment.getContext());
                if (scroll != null) {
                    fragment.webView.loadUrl(url + "#" + scroll);
                } else {
                    fragment.webView.loadUrl(url);
                }
            } else {
                activity.showErrorHelp(scroll);
            }
        }
    }

    /**
     * Counts the channels at intensity phase 1 and passes the total to the activity as the warning
     * count. With no service the count is 0, so the warning count is reset.
     */
    private void updateFooterCount() {
        int criticalPadCount = 0;
        for (int i = 0; i < getChannelModelCount(); i++) {
            if (getIntensityPhase(i) == AppUtils.Phase.PHASE_1) {
                criticalPadCount++;
            }
        }
        if (getActivity() != null) {
            RootActivity activity = (RootActivity) getActivity();
            activity.setWarningCount(criticalPadCount);
        }
    }
}
