/*
 * Treatment screen that builds one pager page per channel (one or two) and keeps each page in step
 * with the status the service reports. Each page is a FrameLayout holding a TreatmentChooseView;
 * while the channel reports Tens or Mens mode, a TreatmentRunningLayout is stacked on top in the
 * same page. Service callbacks funnel into refreshChannel, which adds, updates or removes that
 * layout and then calls updateTabs to sync the header. Taps from the choose views, running layouts
 * and tabs come back through the three listener interfaces and become service commands through
 * runCommand or changeTreatmentLevel. The chooseViews and runningLayouts lists are indexed by
 * channel number and must stay the same length; most refresh paths do nothing until onCreateView
 * has set the pager.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Date;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;
import jp.co.ixdadex.healthcare.tensohj.analytics.InfoMessageQueue;
import jp.co.ixdadex.healthcare.tensohj.analytics.TreatmentRecordStore;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.GuidanceCloseListener;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.GuidanceHelper;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.GuidanceViewPager;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.PopupDismissListener;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.TreatmentChooseView;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.TreatmentRunningLayout;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.TreatmentTabLayout;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.TreatmentViewPager;
import jp.co.ixdadex.healthcare.tensohj.service.BleManagerService;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.ChannelModel;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;
import jp.co.ixdadex.healthcare.tensohj.settings.records.ListModeItem;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentRecord;

/**
 * 治療画面<br>
 * One pager page per channel (at most two): the TreatmentChooseView where body part, course or
 * favourite, mode and time are chosen, covered by a TreatmentRunningLayout while the unit runs.
 * What is shown follows the status the service reports for each channel.
 */
public class TreatmentFragment extends BaseFragment implements TreatmentChooseView.TreatmentSelectionListener,
        TreatmentRunningLayout.RunningListener, TreatmentTabLayout.TabListener {

    /**
     * Class simple name, given to fragmentName by the constructor.
     */
    public static final String TAG = TreatmentFragment.class.getSimpleName();

    /** タブ（ヘッダー） */
    TreatmentTabLayout tabLayout;
    /** Running layout per channel; null while the channel's choose view is shown. */
    ArrayList<View> runningLayouts = new ArrayList<>();

    /**
     * One view per page, and the list index is the channel number, because addPages numbers each
     * new view by the list size; runningLayouts must grow in step with it.
     */
    private ArrayList<TreatmentChooseView> chooseViews = new ArrayList<>();
    private FrameLayout rootLayout;
    /**
     * Stays null until onCreateView runs, and refreshChannels, refreshChannel, updateTabs and
     * selectChannel check it so that service events arriving earlier are ignored.
     */
    private TreatmentViewPager pager;
    /**
     * Holds the FrameLayout pages; addRunningLayout and removeRunningLayout put running layouts
     * into and take them out of these pages by channel index.
     */
    private ViewListPagerAdapter pagerAdapter;
    /** Channel to show; selectChannel may set it before the view exists. */
    private int currentChannel = 0;

    public TreatmentFragment() {
        fragmentName = TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While a restart is pending, connectService(true) is not called; getDeviceIntensity,
        // getDeviceNo and runCommand all handle a null service.
        if (restartPending) {
            return;
        }
        connectService(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.logStart();
        // Not attached here (attachToRoot false), because the fragment returns the root view for
        // the framework to attach.
        rootLayout = (FrameLayout) inflater.inflate(R.layout.treatment_layout, container, false);
        tabLayout = (TreatmentTabLayout) rootLayout.findViewById(R.id.tabLayout);
        tabLayout.setOnClickListener(this);
        pager = (TreatmentViewPager) rootLayout.findViewById(R.id.viewPager);
        pagerAdapter = new ViewListPagerAdapter();
        // Both lists are cleared because the fragment can outlive its view: old entries would
        // point at views from the previous view tree, and addPages would add nothing because the
        // list size already reached the page count.
        chooseViews.clear();
        runningLayouts.clear();
        // Pages are created before setAdapter so the pager sees them when the adapter is set.
        addPages();
        pager.setAdapter(pagerAdapter);
        // A swipe makes the shown page the current channel, so a later selectChannel or refresh
        // keeps the same page.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentChannel = position;
                updateTabs();
            }
        });

        Bundle bundle = getArguments();
        // A fresh pairing starts without a body part; otherwise the channel takes back what the
        // unit and the preferences hold.
        boolean clear = (bundle != null) && bundle.getBoolean("clear_channel_information");
        for (int ch = 0; ch < chooseViews.size(); ch++) {
            if (clear) {
                setChannelBodyPart(ch, AppUtils.BodyPart.Unknown);
            } else {
                // The stored channel state is loaded before getChannelBodyPart is read below.
                refreshChannelInfo(ch);
                if (getChannelBodyPart(ch) != AppUtils.BodyPart.Unknown) {
                    // onBodyPartSelected tells the other channel's view that this part is taken,
                    // and setBodyPartType marks the part on this channel's own view.
                    onBodyPartSelected(ch, getChannelBodyPart(ch));
                    chooseViews.get(ch).setBodyPartType(getChannelBodyPart(ch));
                }
            }
        }
        // Applies a channel that selectChannel stored before the view existed; an index past the
        // page count leaves the pager on page 0.
        selectChannel(currentChannel);
        // Adds running layouts for any channel that is already treating when the screen is built.
        refreshChannels();

        // Treatments that finished while the search screen was shown get their dialogs now, once.
        ArrayList<Integer> finished = (bundle != null) ? bundle.getIntegerArrayList("show_message") : null;
        if (finished != null) {
            // Removing the key from the arguments means a later onCreateView with the same
            // arguments finds null and shows no dialogs.
            bundle.remove("show_message");
            for (int ch : finished) {
                showFinishedDialog(ch);
            }
            InfoMessageQueue.getInstance().startQueue();
        }
        Logger.logEnd();
        return rootLayout;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshChannels();
        }
    }

    @Override
    protected boolean isTreatmentActive() {
        return true;
    }

    /**
     * Adds a page for each channel the service has or registered units promise, two at most.
     */
    private void addPages() {
        // Page count is the larger of the service's channel models and registered units, at least
        // 1 and at most 2: with 0 and 0 it is 1, and with 1 channel and 3 units it is 2. Pages are
        // only ever added, never removed.
        int count = Math.min(2, Math.max(1, Math.max(getChannelModelCount(), getRegisteredDeviceCount())));
        while (chooseViews.size() < count) {
            TreatmentChooseView chooseView = new TreatmentChooseView(getContext());
            // The channel number is the view's position, so page index and channel number are the
            // same.
            chooseView.setChannelNo(chooseViews.size());
            chooseView.setOnClickListener(this);
            FrameLayout page = new FrameLayout(getContext());
            page.addView(chooseView);
            pagerAdapter.addView(page);
            chooseViews.add(chooseView);
            // A null placeholder keeps runningLayouts indexed like chooseViews; null means the
            // choose view is showing.
            runningLayouts.add(null);
        }
        // Tells the pager that pages were added; without this, a second page would not be shown.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the page of the channel.
     */
    public final void selectChannel(int channelNo) {
        // Stored before the pager check, so a call made before onCreateView takes effect when the
        // view is built.
        currentChannel = channelNo;
        if (pager != null) {
            // A second channel may have appeared since the last build; adding its page first lets
            // setCurrentItem(1) succeed.
            addPages();
            if (channelNo >= 0 && channelNo < chooseViews.size()) {
                pager.setCurrentItem(channelNo);
            }
            updateTabs();
        }
    }

    /**
     * Opens a help page in the direct help web view.
     */
    final void openUrl(String url) {
        showDirectHelp(url);
    }

    private void refreshChannels() {
        if (pager == null) {
            return;
        }
        addPages();
        for (int ch = 0; ch < chooseViews.size(); ch++) {
            refreshChannel(ch);
        }
    }

    /**
     * Shows the running layout while the unit runs or pauses a treatment, and the choose view
     * once it is back in standby.
     */
    private void refreshChannel(int channelNo) {
        // Ignores channels with no page, and events that arrive before the view exists.
        if (pager == null || channelNo < 0 || channelNo >= chooseViews.size()) {
            return;
        }
        AppUtils.DeviceMode mode = getChannelMode(channelNo);
        boolean connected = isChannelConnected(channelNo);
        TreatmentRunningLayout running = (TreatmentRunningLayout) runningLayouts.get(channelNo);
        // Only Tens and Mens count as running. Standby removes the layout, while any other mode
        // leaves an existing layout unchanged, so a channel between states keeps what it showed.
        if (mode == AppUtils.DeviceMode.Tens || mode == AppUtils.DeviceMode.Mens) {
            if (running == null) {
                // Created on the first running status for the channel; later statuses update the
                // same layout.
                running = addRunningLayout(channelNo, mode);
            }
            boolean paused = isChannelPaused(channelNo);
            int intensity = getDeviceIntensity(channelNo);
            // setIntensity fades its balloon in again, so only a change is shown.
            if (running.getIntensity() != intensity) {
                running.setIntensity(intensity);
            }
            // Remaining time, pause state and control enablement are pushed on every refresh, so a
            // disconnected channel keeps its running layout with its controls disabled.
            running.setRemainTime(getCountDownTime(channelNo));
            running.setPaused(paused);
            running.setControlEnabled(connected);
            // The animation follows the unit's reported pause, not the toggle the user last
            // pressed.
            if (paused) {
                running.stopAnimation();
            } else {
                running.startAnimation();
            }
        } else if (running != null && mode == AppUtils.DeviceMode.Standby) {
            removeRunningLayout(channelNo);
        }
        TreatmentChooseView chooseView = chooseViews.get(channelNo);
        // The choose view's start button depends on these two flags, so updateStartButton has to
        // run after they are set.
        chooseView.padConnected = connected;
        chooseView.invalidChannel = !connected;
        chooseView.updateStartButton();
        updateTabs();
    }

    private TreatmentRunningLayout addRunningLayout(int channelNo, AppUtils.DeviceMode mode) {
        // Everything in the layout comes from the channel's stored values. The favourite star is
        // looked up by course and the stored minutes, the same key that onFavoriteClick saves and
        // deletes under.
        AppUtils.CourseMode courseMode = getCurrentCourseMode(channelNo);
        TreatmentRunningLayout running = new TreatmentRunningLayout(getContext(), getChannelDeviceType(channelNo), mode);
        running.setChannelNo(channelNo);
        running.setCourseMode(courseMode);
        running.setChannelStatus(mode);
        running.setTreatmentTime(getChannelStoredValue(channelNo));
        running.setIsFavorite(isFavorite(courseMode, getChannelStoredValue(channelNo)));
        // The change-channel button is only enabled when a second page exists.
        running.setChangeButtonEnabled(chooseViews.size() > 1);
        running.setOnClickListener(this);
        running.controlLayout.updateGuidance();
        ((ViewGroup) pagerAdapter.getPage(channelNo)).addView(running);
        // Recording the layout here makes later refreshes update it instead of adding a second
        // copy.
        runningLayouts.set(channelNo, running);
        return running;
    }

    private void removeRunningLayout(int channelNo) {
        TreatmentRunningLayout running = (TreatmentRunningLayout) runningLayouts.get(channelNo);
        if (running != null) {
            // The animation is stopped before the view leaves the page.
            running.stopAnimation();
            ((ViewGroup) pagerAdapter.getPage(channelNo)).removeView(running);
            runningLayouts.set(channelNo, null);
            // onModeClick hides the info button while its mode list is open inside this layout;
            // the list goes with the layout, so the button is shown again here.
            tabLayout.showInfoButton();
        }
    }

    /**
     * Tabs show each channel's state; the header buttons follow the page shown.
     */
    private void updateTabs() {
        if (pager == null) {
            return;
        }
        int current = pager.getCurrentItem();
        // The header always has two tab slots; a slot with no page is hidden, so with one page tab
        // 1 is GONE.
        for (int i = 0; i < 2; i++) {
            if (i >= chooseViews.size()) {
                tabLayout.setTabVisibility(i, View.GONE);
                continue;
            }
            boolean running = runningLayouts.get(i) != null;
            boolean connected = isChannelConnected(i);
            tabLayout.setTabVisibility(i, View.VISIBLE);
            // A disconnected channel is drawn with PHASE_4 instead of its intensity phase, and a
            // tab shows a course only while its channel is running.
            tabLayout.updateTab(i, i == current, getChannelMode(i),
                    connected ? getIntensityPhase(i) : AppUtils.Phase.PHASE_4, connected,
                    running ? getCurrentCourseMode(i) : AppUtils.CourseMode.Unknown);
            // A running tab shows the channel's device type; otherwise it shows the part chosen in
            // the choose view.
            tabLayout.setTabBodyPart(i, running ? getChannelDeviceType(i) : chooseViews.get(i).getCurrentBodyParts());
        }
        // The header shows Standby unless the current page has a running layout, so a channel
        // reporting Tens without a layout yet still shows Standby.
        AppUtils.DeviceMode mode = (runningLayouts.get(current) != null) ? getChannelMode(current) : AppUtils.DeviceMode.Standby;
        tabLayout.setInformationResource(mode);
        // A hidden screen leaves the footer to the screen over it.
        if (!isHidden()) {
            updateFooterIcon(mode);
        }
        // While running, the page counts as Treatment, which shows neither the back button nor the
        // clear button.
        TreatmentChooseView.ViewType type = (runningLayouts.get(current) != null)
                ? TreatmentChooseView.ViewType.Treatment : chooseViews.get(current).getCurrentViewType();
        // Back is offered only on the four sub-choice views that goBack can leave.
        if (type == TreatmentChooseView.ViewType.ChooseCourse || type == TreatmentChooseView.ViewType.ChooseFavorite
                || type == TreatmentChooseView.ViewType.ChooseMode || type == TreatmentChooseView.ViewType.ChooseTime) {
            tabLayout.showBackButton();
        } else {
            tabLayout.hideBackButton();
        }
        // Clear is offered only on the start view, where onClearClick returns to the body chart.
        if (type == TreatmentChooseView.ViewType.ChooseStart) {
            tabLayout.showClearButton();
        } else {
            tabLayout.hideClearButton();
        }
    }

    /**
     * Intensity the unit last reported.
     */
    private int getDeviceIntensity(int channelNo) {
        // Returns 0 when there is no service or the channel index is past its list; otherwise it
        // reads the intensity the unit last reported, which refreshChannel compares with the value
        // the layout shows.
        if (service == null || channelNo >= service.channels.size()) {
            return 0;
        }
        return service.channels.get(channelNo).controller.status.intensityValue;
    }

    private int getDeviceNo(int channelNo) {
        // -1 stands for no service or no such channel, and it is passed on to EventLogger as the
        // device number.
        return (service == null || channelNo >= service.channels.size()) ? -1 : service.channels.get(channelNo).deviceType;
    }

    private boolean isFavorite(AppUtils.CourseMode courseMode, int minutes) {
        // Favourites are keyed by treatment type and minutes, so the course mode is converted to a
        // TreatmentType before the lookup.
        return TreatmentRecordStore.getInstance().hasRecord(getContext(), toTreatmentType(courseMode), minutes);
    }

    /**
     * Queues a treatment command on the channel; true when the service took it.
     */
    private boolean runCommand(int channelNo, AppUtils.DeviceCommand command) {
        // The error is logged and false is returned, so callers leave their views unchanged.
        if (service == null || channelNo < 0 || channelNo >= service.channels.size()) {
            Logger.logError("no channel:" + channelNo);
            return false;
        }
        ChannelModel.ChannelStatus status;
        ChannelModel.CommandTask task;
        // The command chooses both the transitional status and the service task; StopTreatment and
        // any other command fall to the default stopping pair.
        switch (command) {
            case StartTreatment:
                status = ChannelModel.ChannelStatus.StartingTreatment;
                task = service.startTreatmentCallback;
                break;
            case PauseTreatment:
                status = ChannelModel.ChannelStatus.PausingTreatment;
                task = service.pauseTreatmentCallback;
                break;
            case RestartTreatment:
                status = ChannelModel.ChannelStatus.RestartingTreatment;
                task = service.restartTreatmentCallback;
                break;
            default:
                status = ChannelModel.ChannelStatus.StoppingTreatment;
                task = service.stopTreatmentCallback;
                break;
        }
        BleManagerService.CommandResult result = service.channels.get(channelNo).enterState(status, command, task);
        Logger.logDebug("command:" + command + " channelNo:" + channelNo + " result:" + result);
        // PendingSingleTask counts as accepted along with Success, so callers update their views
        // at once; any other result is treated as refused.
        return result == BleManagerService.CommandResult.Success
                || result == BleManagerService.CommandResult.PendingSingleTask;
    }

    /**
     * One step up or down, from 0 to the maximum intensity setting (20 when it is off).
     */
    private void changeIntensity(int channelNo, int step) {
        TreatmentRunningLayout running = (TreatmentRunningLayout) runningLayouts.get(channelNo);
        if (running == null) {
            return;
        }
        // The upper limit is the user's maximum intensity setting when it is enabled, and 20
        // otherwise.
        int max = AppPreferences.isMaximumIntensityEnabled(getContext())
                ? AppPreferences.getMaximumIntensityValue(getContext()) : 20;
        // Steps from the intensity the layout shows, not from the device's value. With a maximum
        // of 20, shown 20 plus 1 gives 21 and returns, and shown 0 minus 1 gives -1 and returns.
        int level = running.getIntensity() + step;
        if (level < 0 || level > max) {
            return;
        }
        BleManagerService.CommandResult result = changeTreatmentLevel(channelNo, (byte) level);
        if (result == BleManagerService.CommandResult.Success
                || result == BleManagerService.CommandResult.PendingSingleTask) {
            // The display changes only when the service accepts the level.
            running.setIntensity(level);
        }
    }

    /**
     * Applies the mode chosen in the running layout's mode list and closes the list. A new mode
     * restarts at intensity 1.
     */
    final void setModeSelection(int channelNo, AppUtils.CourseMode courseMode, LinearLayout layout) {
        // Expects the channel's running layout to exist, as it does while the mode list opened by
        // onModeClick is inside it.
        TreatmentRunningLayout running = (TreatmentRunningLayout) runningLayouts.get(channelNo);
        running.removeView(layout);
        // Shows the mode control again, which onModeClick hid while the list was open.
        running.setModeSelectVisibility(true);
        // Choosing the mode already running only closes the list; a new mode is tried only if
        // setChannelCourse accepts it.
        if (courseMode != running.getCourseMode() && setChannelCourse(channelNo, courseMode)) {
            BleManagerService.CommandResult result = changeTreatmentLevel(channelNo, (byte) 1);
            if (result == BleManagerService.CommandResult.Success
                    || result == BleManagerService.CommandResult.PendingSingleTask) {
                running.setCourseMode(courseMode);
                running.setIntensity(1);
                running.setIsFavorite(isFavorite(courseMode, getChannelStoredValue(channelNo)));
                EventLogger.logIntensityChange(this, courseMode, getDeviceNo(channelNo));
            } else {
                // When the level change is refused, the channel course is set back to the mode the
                // layout shows, so the channel and the screen agree again.
                setChannelCourse(channelNo, running.getCourseMode());
            }
        }
    }

    // ---- service events ----

    @Override
    protected void onChannelConnected(int channelNo) {
        // A new connection can add a second page, so every channel is refreshed.
        refreshChannels();
    }

    @Override
    protected void onDisconnected(int channelNo, boolean permanent) {
        super.onDisconnected(channelNo, permanent);
        // refreshChannel disables the running controls and flags the choose view as invalid while
        // the channel is disconnected.
        refreshChannel(channelNo);
    }

    @Override
    protected void onDeviceStatus(int channelNo) {
        refreshChannel(channelNo);
    }

    @Override
    protected void onDeviceStatusChanged(int channelNo) {
        super.onDeviceStatusChanged(channelNo);
        // Status changes are not shown while suspended.
        if (!suspended) {
            refreshChannel(channelNo);
        }
    }

    @Override
    protected void onChannelStateChanged(int channelNo) {
        super.onChannelStateChanged(channelNo);
        refreshChannel(channelNo);
    }

    @Override
    protected void onTreatmentTick(int channelNo) {
        // Each tick updates only the remaining time, without a full refresh; channels with no
        // running layout are ignored.
        if (channelNo >= 0 && channelNo < runningLayouts.size() && runningLayouts.get(channelNo) != null) {
            ((TreatmentRunningLayout) runningLayouts.get(channelNo)).setRemainTime(getCountDownTime(channelNo));
        }
    }

    @Override
    protected void onBackToStandby(int channelNo) {
        // The layout is removed whatever mode the channel reports, because refreshChannel removes
        // it only once the mode reads Standby; the refresh then updates the choose view and tabs.
        if (channelNo >= 0 && channelNo < runningLayouts.size()) {
            removeRunningLayout(channelNo);
            refreshChannel(channelNo);
        }
    }

    @Override
    protected void onRecoveryIntensityFinished(int channelNo) {
        refreshChannel(channelNo);
    }

    @Override
    protected void onRecoveryIntensityContinue(int channelNo) {
        refreshChannel(channelNo);
    }

    @Override
    protected void onTreatmentSwapFinished(int channelNo) {
        // A swap can change what both channels hold, so every channel is refreshed.
        super.onTreatmentSwapFinished(channelNo);
        refreshChannels();
    }

    @Override
    protected void onFavoriteDataBaseUpdated() {
        // Both the favourite lists in the choose views and the star on each running layout depend
        // on the record store, so both are refreshed.
        for (TreatmentChooseView chooseView : chooseViews) {
            chooseView.refreshLists();
        }
        for (int ch = 0; ch < runningLayouts.size(); ch++) {
            TreatmentRunningLayout running = (TreatmentRunningLayout) runningLayouts.get(ch);
            if (running != null) {
                running.setIsFavorite(isFavorite(running.getCourseMode(), getChannelStoredValue(ch)));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open popup; otherwise it steps back in the choose view, and it does
        // nothing while the page is running.
        if (pager == null) {
            return;
        }
        TreatmentChooseView chooseView = chooseViews.get(pager.getCurrentItem());
        if (chooseView.isPopupShowing()) {
            chooseView.dismissPopup();
        } else if (runningLayouts.get(pager.getCurrentItem()) == null) {
            chooseView.goBack();
        }
    }

    // ---- TreatmentChooseView.TreatmentSelectionListener ----

    @Override
    public void onStart(int ch) {
        // Course, body part and minutes are read from the choose view, not from the channel.
        TreatmentChooseView chooseView = chooseViews.get(ch);
        AppUtils.BodyPart bodyPart = chooseView.getCurrentBodyParts();
        AppUtils.CourseMode courseMode = chooseView.getCurrentCourseMode();
        int minutes = chooseView.getCurrentTime();
        // Returns early when AppUtils.tryGuard(true) reports true, when the channel is
        // disconnected, or when the selection is incomplete; for example, 0 minutes returns
        // without a command.
        if (AppUtils.tryGuard(true) || !isChannelConnected(ch) || bodyPart == AppUtils.BodyPart.Unknown
                || courseMode == AppUtils.CourseMode.Unknown || minutes <= 0) {
            return;
        }
        // The start command sends what the channel holds.
        setChannelBodyPart(ch, bodyPart);
        setChannelCourse(ch, courseMode);
        // The minutes are written straight into the channel's intensity data, because the start
        // command reads them from there.
        service.channels.get(ch).intensity.minutes = minutes;
        if (runCommand(ch, AppUtils.DeviceCommand.StartTreatment)) {
            // The session is logged only when the service accepted the start.
            EventLogger.saveTherapySession(this, courseMode, bodyPart, minutes, isFavorite(courseMode, minutes),
                    getRegisteredDeviceCount(), getDeviceNo(ch));
            // The first-start date is saved only while the stored value is empty, so later starts
            // do not overwrite it.
            if (AppPreferences.getFirstTherapyStart(getContext()).isEmpty()) {
                AppPreferences.saveFirstTherapyStart(getContext(), new Date());
            }
            EventLogger.logTherapyStart(this);
        }
    }

    /**
     * The view moves on to the course list itself, and onViewTypeChanged follows.
     */
    @Override
    public void onBack() {
    }

    @Override
    public boolean onBodyPartSelected(int ch, AppUtils.BodyPart bodyParts) {
        // The other channel cannot choose the same part.
        for (int other = 0; other < chooseViews.size(); other++) {
            // Every other page is told the part, so the same part cannot be chosen twice; the
            // method always returns true.
            if (other != ch) {
                chooseViews.get(other).setOtherChannelBodyParts(bodyParts);
            }
        }
        setChannelBodyPart(ch, bodyParts);
        updateTabs();
        return true;
    }

    @Override
    public void onTimeChanged(int ch, int iTimes) {
    }

    /**
     * A favourite fills in course, mode and time and leads to the start view.
     */
    @Override
    public void onFavoriteSelected(int ch, AdapterView<?> parent, int position) {
        // Empty rows and records of Unknown type are ignored.
        TreatmentRecord record = (TreatmentRecord) parent.getAdapter().getItem(position);
        if (record == null || record.treatment == DeviceController.TreatmentType.Unknown) {
            return;
        }
        TreatmentChooseView chooseView = chooseViews.get(ch);
        // TreatmentRecord.intensity holds the favourite's minutes.
        chooseView.setCourseMode(AppUtils.toCourseMode(record.treatment), record.intensity);
        // The start view is shown with the channel's current invalid flag, so its start button
        // reflects the connection.
        chooseView.showView(TreatmentChooseView.ViewType.ChooseStart, chooseView.invalidChannel);
        chooseView.setControlsVisible(true);
    }

    /**
     * A long press deletes the favourite after a confirmation.
     */
    @Override
    public boolean onFavoriteLongClicked(int ch, AdapterView<?> parent, int position) {
        // Declared final because the dialog's click listener reads the record.
        final TreatmentRecord record = (TreatmentRecord) parent.getAdapter().getItem(position);
        if (record == null || record.treatment == DeviceController.TreatmentType.Unknown) {
            return false;
        }
        DialogUtils.showOkCancelDialog(getContext(), R.string.delete_record_message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The record is deleted by the same type and minutes it was saved under, and then
                // every list and star is refreshed.
                TreatmentRecordStore.getInstance().deleteRecord(getContext(), record.treatment, record.intensity);
                onFavoriteDataBaseUpdated();
            }
        });
        // Returns true for any real record, before the user confirms, so the long press counts as
        // handled.
        return true;
    }

    @Override
    public void onCourseChanged(int ch, AppUtils.DeviceMode course) {
    }

    @Override
    public void onModeChanged(int ch, AppUtils.CourseMode course) {
    }

    @Override
    public void onViewTypeChanged(int ch, TreatmentChooseView.ViewType viewType) {
        updateTabs();
    }

    /**
     * Shows how to put the pads on the chosen body part, page by page.
     */
    @Override
    public void onGuidanceClicked() {
        // Nothing opens while another popup is showing or before a body part is chosen
        // (selectedPartIndex below 0).
        final TreatmentChooseView chooseView = chooseViews.get(pager.getCurrentItem());
        if (chooseView.isPopupShowing() || chooseView.selectedPartIndex < 0) {
            return;
        }
        GuidanceHelper helper = new GuidanceHelper();
        helper.selectedIndex = chooseView.selectedPartIndex;
        ViewListPagerAdapter adapter = new ViewListPagerAdapter();
        helper.dotLayout = new LinearLayout(getContext());
        // The row of imageIds for the chosen part gives one guidance page and one dot per image;
        // each dot is tagged with its page index as a string.
        for (int i = 0; i < helper.imageIds[helper.selectedIndex].length; i++) {
            View page = new View(getContext());
            page.setBackgroundResource(helper.imageIds[helper.selectedIndex][i]);
            helper.views.add(page);
            adapter.addView(page);
            ImageView dot = new ImageView(getContext());
            dot.setTag(String.valueOf(i));
            helper.dotLayout.addView(dot);
        }
        GuidanceViewPager guidancePager = new GuidanceViewPager(getContext());
        guidancePager.setAdapter(adapter);
        guidancePager.addOnPageChangeListener(helper.pageListener);
        // A ViewPager does not report its first page as selected, so page 0 is passed to the
        // listener by hand.
        helper.pageListener.onPageSelected(0);

        LinearLayout popup = new LinearLayout(getContext());
        popup.setOrientation(LinearLayout.VERTICAL);
        popup.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(getContext());
        title.setText(helper.titleIds[helper.selectedIndex]);
        popup.addView(title);
        // With a height of 0 and weight 1, the pager takes the height left between the title and
        // the dots.
        popup.addView(guidancePager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        popup.addView(helper.dotLayout);
        // A tap outside the pages closes the popup.
        popup.setOnClickListener(new GuidanceCloseListener(helper));
        // The dismiss listener gets the choose view, root layout and popup, and the choose view
        // holds the helper as its popupController while the popup is shown.
        helper.callback = new PopupDismissListener(chooseView, rootLayout, popup);
        chooseView.popupController = helper;
        // Added to the root FrameLayout, so it covers the tabs and pages.
        rootLayout.addView(popup);
    }

    @Override
    public void onPopupDismissed() {
    }

    @Override
    public void onCourseHelpClicked() {
        // The course help URL comes from the region's URL set, picked by the areaTier index in the
        // region flags.
        openUrl(getString(RegionSettings.urlSets[RegionSettings.getInstance().flags.areaTier].helpTreatmentCourseUrl));
    }

    @Override
    public void onModeHelpClicked() {
        openUrl(RegionSettings.getInstance().getHelpTreatmentModeUrl(getContext()));
    }

    // ---- TreatmentRunningLayout.RunningListener ----

    /**
     * Opens the mode list over the running layout.
     */
    @Override
    public void onModeClick(int channelNo) {
        // Nothing opens without a running layout, or when AppUtils.tryGuard(false) reports true.
        TreatmentRunningLayout running = (TreatmentRunningLayout) runningLayouts.get(channelNo);
        if (running == null || AppUtils.tryGuard(false)) {
            return;
        }
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.treatmentTensBackground));
        ListView list = new ListView(getContext());
        // The footer makes the list wrap its adapter, as CourseModeItemClickListener expects.
        View footer = LayoutInflater.from(getContext()).inflate(R.layout.treatment_mode_setting_footer, list, false);
        footer.findViewById(R.id.modeHelpButton).setOnClickListener(new TreatmentStartClickListener(this));
        list.addFooterView(footer, null, false);
        CourseModeAdapter adapter = new CourseModeAdapter(getContext());
        adapter.items = new ArrayList<>();
        // One row per entry of the course-mode name array; the row matching the running course is
        // marked selected.
        TypedArray names = getResources().obtainTypedArray(R.array.entries_course_mode_name);
        for (int i = 0; i < names.length(); i++) {
            ListModeItem item = new ListModeItem(getContext(), names.getString(i));
            item.selected = (item.mode == running.getCourseMode());
            adapter.items.add(item);
        }
        // A TypedArray has to be recycled once it has been read.
        names.recycle();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new CourseModeItemClickListener(this, channelNo, layout));
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A tap below the list closes it without a change.
        layout.setOnClickListener(new RemoveRunningLayoutListener(this, channelNo, layout));
        // Hides the mode control while the list is open; setModeSelection shows it again.
        running.setModeSelectVisibility(false);
        running.addView(layout);
        // Hidden while the list is open; removeRunningLayout shows it again.
        tabLayout.hideInfoButton();
    }

    /**
     * Saves the running course and time as a favourite, or deletes that favourite.
     */
    @Override
    public void onFavoriteClick(int channelNo, boolean isFavorite) {
        // isFavorite is the current state, so a starred course is deleted and an unstarred one is
        // saved, under the course and the channel's stored minutes.
        TreatmentRunningLayout running = (TreatmentRunningLayout) runningLayouts.get(channelNo);
        if (running == null || AppUtils.tryGuard(false)) {
            return;
        }
        DeviceController.TreatmentType course = toTreatmentType(running.getCourseMode());
        int minutes = getChannelStoredValue(channelNo);
        boolean done = isFavorite
                ? TreatmentRecordStore.getInstance().deleteRecord(getContext(), course, minutes)
                : TreatmentRecordStore.getInstance().saveRecord(getContext(), course, minutes);
        // The star flips and the lists refresh only when the store reports success.
        if (done) {
            running.setIsFavorite(!isFavorite);
            running.hideFavoriteGuidance();
            for (TreatmentChooseView chooseView : chooseViews) {
                chooseView.refreshLists();
            }
        }
    }

    /**
     * Shows the other channel.
     */
    @Override
    public void onChangeClick(int channelNo) {
        // Switches between pages 0 and 1, and only when a second page exists.
        if (chooseViews.size() > 1) {
            selectChannel(channelNo == 0 ? 1 : 0);
        }
    }

    /**
     * Pauses or restarts; paused is the state asked for.
     */
    @Override
    public void onControlToggled(int channelNo, boolean paused) {
        // The layout's pause state changes only when the service accepts the pause or restart
        // command.
        TreatmentRunningLayout running = (TreatmentRunningLayout) runningLayouts.get(channelNo);
        if (running == null || AppUtils.tryGuard(false)) {
            return;
        }
        if (runCommand(channelNo, paused ? AppUtils.DeviceCommand.PauseTreatment : AppUtils.DeviceCommand.RestartTreatment)) {
            running.setPaused(paused);
        }
    }

    /**
     * Quits the treatment; the unit goes back to standby and the finished dialog follows.
     */
    @Override
    public void onStopClick(int channelNo) {
        TreatmentRunningLayout running = (TreatmentRunningLayout) runningLayouts.get(channelNo);
        if (running == null || AppUtils.tryGuard(false)) {
            return;
        }
        // Controls are disabled after an accepted stop, but refreshChannel sets them from the
        // connection on the next status, so they can be enabled again before standby arrives.
        if (runCommand(channelNo, AppUtils.DeviceCommand.StopTreatment)) {
            running.setTreatmentFinishStatus(TreatmentRunningLayout.FinishStatus.Quit);
            running.setControlEnabled(false);
        }
    }

    /** Minus button. */
    @Override
    public void onPauseClick(int channelNo) {
        // Lowers the intensity by one step through changeIntensity.
        changeIntensity(channelNo, -1);
    }

    /** Plus button. */
    @Override
    public void onResumeClick(int channelNo) {
        // Raises the intensity by one step through changeIntensity.
        changeIntensity(channelNo, 1);
    }

    // ---- TreatmentTabLayout.TabListener ----

    @Override
    public void onBackClick(View view) {
        // Header back is ignored while the current page is running, as with the system back.
        if (runningLayouts.get(pager.getCurrentItem()) == null) {
            chooseViews.get(pager.getCurrentItem()).goBack();
        }
    }

    @Override
    public void onTabClick(int index) {
        selectChannel(index);
    }

    /**
     * Full-screen guidance for the screen shown: start, TENS or microcurrent.
     */
    @Override
    public void onInfoClick(View view) {
        // Without the hosting RootActivity, nothing is shown.
        RootActivity activity = (RootActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Uses the same rule as the header in updateTabs: Tens gives LEVEL_2, Mens gives LEVEL_3,
        // and standby or no running layout gives LEVEL_1.
        AppUtils.DeviceMode mode = (runningLayouts.get(pager.getCurrentItem()) != null)
                ? getChannelMode(pager.getCurrentItem()) : AppUtils.DeviceMode.Standby;
        activity.showFullScreenGuidance(mode == AppUtils.DeviceMode.Tens ? AppUtils.Level.LEVEL_2
                : mode == AppUtils.DeviceMode.Mens ? AppUtils.Level.LEVEL_3 : AppUtils.Level.LEVEL_1);
    }

    /**
     * Back to the body part chart to choose again.
     */
    @Override
    public void onClearClick(View view) {
        // Returns to the body chart, keeping the page's current invalid flag.
        TreatmentChooseView chooseView = chooseViews.get(pager.getCurrentItem());
        chooseView.showView(TreatmentChooseView.ViewType.ChooseBody, chooseView.invalidChannel);
    }

    @Override
    public void onChangeClick() {
        // The header's change button acts for the page shown, so it delegates with the current
        // page index.
        onChangeClick(pager.getCurrentItem());
    }
}
