/*
 * Runs the settings screen: a header with a back button and title over a preference list, plus
 * sub-screens for cloud backup and restoration, connection (terminal) mode, treatment history with
 * a per-entry detail view, alarm options and maximum intensity.
 * RootActivity.showSettingsSubFragment shows each nested fragment under a tag equal to its simple
 * class name, and the outer fragment finds them again by those tags to decide what the back button
 * or back key closes and what to refresh when it reappears. Sub-screens opened from the preference
 * list show the back button and set the header title through the outer fragment, which they look
 * up by TAG. Closing one hides the button and restores the title. Preference values go to
 * AppPreferences, TerminalPreferences or the "settings" SharedPreferences file, and history rows
 * are read from TreatmentHistoryStore as Realm results.
 */
package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.analytics.AnalyticsScreenTracker;
import jp.co.ixdadex.healthcare.tensohj.analytics.DriveBackup;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;
import jp.co.ixdadex.healthcare.tensohj.analytics.TreatmentHistoryStore;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorFactory;
import jp.co.ixdadex.healthcare.tensohj.dialog.ErrorInfo;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.dialog.ProgressDialogHolder;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.DeviceController;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;
import jp.co.ixdadex.healthcare.tensohj.settings.TerminalPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.records.CourseModeHistory;
import jp.co.ixdadex.healthcare.tensohj.settings.records.TreatmentHistoryData;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.SeekBarPreference;
import jp.co.ixdadex.healthcare.tensohj.service.BleManagerService;

/**
 * Outer container of the settings screen. It owns only the header views; the nested fragments
 * reach backButton and titleView through the instance registered under TAG.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Full class name. The constructor copies it into fragmentName, and SettingsPreferenceFragment
     * uses it as the lookup tag for this fragment.
     */
    public static final String TAG = SettingsFragment.class.getName();
    private ImageButton backButton;
    private TextView titleView;

    /**
     * Backup and restoration sub-screen. Each action asks for confirmation, shows a progress
     * dialog, then runs through a DriveBackup listener whose onComplete reports the result and
     * whose getStatus starts a sign-in when needed.
     */
    public static final class BackupAndRestorationFragment extends Fragment {
        /**
         * Non-null only while a progress dialog opened by showProgress is up, so at most one
         * progress dialog exists at a time.
         */
        private ProgressDialogHolder progressDialog;
        /**
         * Passed to ErrorFactory together with the cloud result whenever an error dialog is built.
         */
        private int errorCode;
        /**
         * Holds the latest confirmation or success dialog so onDestroy can close it. Error dialogs
         * from DialogUtils.showErrorDialog are not kept here.
         */
        private Dialog dialog;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Reports this sub-screen to analytics once per fragment creation, not on each view
            // creation.
            AnalyticsScreenTracker.sendFragmentScreenEvent(this);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            View backupSettingView = inflater.inflate(R.layout.settings_backup_or_restoration, container, false);
            backupSettingView.findViewById(R.id.backupButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // When AppUtils.tryGuard(false) returns true, the tap is ignored and no
                    // confirmation dialog appears.
                    if (AppUtils.tryGuard(false)) {
                        return;
                    }

                    // The confirmation dialog is kept in the dialog field. Its positive listener
                    // is the only path into startBackup from this screen.
                    dialog = DialogUtils.showOkCancelDialog(getContext(), R.string.backup_dialog,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {
                                    // The lookup depends on the sub-screen having been added under
                                    // the tag "BackupAndRestorationFragment". If it is not found,
                                    // only the operation logging is skipped and the backup still
                                    // starts.
                                    BackupAndRestorationFragment fragment = (BackupAndRestorationFragment) getFragmentManager().findFragmentByTag(BackupAndRestorationFragment.class.getSimpleName());
                                    if (fragment != null) {
                                        EventLogger.logOperation(fragment);
                                    }

                                    startBackup();
                                }
                            });
                }
            });

            backupSettingView.findViewById(R.id.restorationButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Same guard as the backup button, so both actions are blocked under the same
                    // condition.
                    if (AppUtils.tryGuard(false)) {
                        return;
                    }

                    // Unlike the backup path, confirming a restoration logs no operation event
                    // before starting.
                    dialog = DialogUtils.showOkCancelDialog(getContext(), R.string.backup_restoration_dialog,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {
                                    startRestoration();
                                }
                            });
                }
            });

            // Runs before the view is returned, so if the listener completes synchronously,
            // getView() is still null and the date label stays unset; the null checks in
            // onComplete cover that case.
            loadLastBackupDate();

            return backupSettingView;
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();

            // 進捗ダイアログを閉じる
            dismissProgress();

            // バックアップ/リストアで使用していたダイアログを閉じる
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }

        /**
         * True when the fragment is detached or its activity is finishing. Every DriveBackup
         * callback checks it before touching dialogs or views.
         */
        private boolean isActivityGone() {
            Activity activity = getActivity();
            return activity == null || activity.isFinishing();
        }

        /**
         * Opens nothing if a progress dialog is already showing, the fragment is not visible, or
         * the activity is gone, so a backup started while hidden runs without a progress dialog.
         */
        private void showProgress(boolean backup) {
            if (progressDialog != null || !isVisible() || isActivityGone() || getActivity() == null) {
                return;
            }

            ProgressDialogHolder holder = new ProgressDialogHolder(getActivity());
            // The flag only selects the message: true gives the backup text, false the restoration
            // text.
            int message = backup ? R.string.backup_progress_message : R.string.backup_restoration_progress_message;
            holder.messageView.setText(message);
            holder.dialog.show();
            // Stored after show() so dismissProgress can find and close this exact dialog.
            progressDialog = holder;
        }

        /**
         * Can be called repeatedly. After the first call the field is null and later calls do
         * nothing, which lets onComplete, getStatus, the start-failure branch and onDestroy all
         * call it.
         */
        private void dismissProgress() {
            if (progressDialog != null) {
                Logger.logDebug("dismiss");
                progressDialog.dialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * Asks DriveBackup for the newest backup and, on success, writes its modified date into
         * the whenData label using the backup_when_data string.
         */
        public final void loadLastBackupDate() {
            Logger.logStart();

            DriveBackup.getInstance().findLatestBackup(getActivity(),
                    new DriveBackup.BackupListener() {
                        @Override
                        public void onComplete(AppUtils.CloudResult result, DriveBackup.BackupInfo backupInfo) {
                            Logger.logDebug("onPostExecute result:" + result);

                            // Results that arrive after the fragment is hidden or the activity is
                            // closing are dropped without updating anything.
                            if (!BackupAndRestorationFragment.this.isVisible() || isActivityGone()) {
                                Logger.logDebug("not Fragment visible or activity finishing");
                                return;
                            }

                            // The label changes only on Success with non-null backup info and a
                            // non-null date. Any other result leaves the previous text in place.
                            if (result == AppUtils.CloudResult.Success && backupInfo != null) {
                                Date date = backupInfo.getModifiedDate();
                                if (date != null) {
                                    // The pattern comes from resources and the locale from
                                    // RegionSettings, so the same date prints differently per
                                    // region.
                                    SimpleDateFormat formatter =
                                            new SimpleDateFormat(getContext().getString(R.string.backup_modified_date_format), RegionSettings.getInstance().locale);

                                    String modifiedDate = formatter.format(date);
                                    TextView textView = null;
                                    // getView() is null before the view exists or after it is
                                    // destroyed, so the label update is skipped in those cases.
                                    if (getView() != null) {
                                        textView = getView().findViewById(R.id.whenData);
                                    }
                                    if (textView != null) {
                                        textView.setText(getContext().getString(R.string.backup_when_data, modifiedDate));
                                    }
                                }
                            }
                        }

                        @Override
                        public AppUtils.CloudResult getStatus() {
                            Logger.logError("");

                            if (isActivityGone()) {
                                return null;
                            }

                            try {
                                Logger.logDebug("tartResolutionForResult");
                                DriveBackup.SignInLauncher.launchSignIn(getActivity(), 1);
                            } catch (ActivityNotFoundException e) {
                                Logger.logDebugMessage("Exception while starting resolution activity");
                                return AppUtils.CloudResult.UnknownError;
                            }
                            return AppUtils.CloudResult.ConnectionFailedToRetry;
                        }
                    });
            Logger.logEnd();
        }

        /**
         * Shows the progress dialog, then starts the upload. The listener closes the progress
         * dialog and then shows a success or error dialog, or nothing while a sign-in is pending.
         */
        public final void startBackup() {
            Logger.logStart();

            // Called before uploadBackup so the dialog is already up if the listener is called
            // back at once.
            showProgress(true);

            // A false return means the upload did not start. No callback will then close the
            // progress dialog, so the branch below does it.
            if (!DriveBackup.getInstance().uploadBackup(getActivity(), new DriveBackup.BackupListener() {

                @Override
                public void onComplete(AppUtils.CloudResult result, DriveBackup.BackupInfo backupInfo) {
                    Logger.logDebug("result:" + result);

                    // Dismissed before the activity check so the progress dialog is closed even
                    // when no result dialog can be shown.
                    dismissProgress();

                    if (isActivityGone()) {
                        return;
                    }

                    // A null result is treated like UnknownError, for example when getStatus
                    // returned null because the activity was gone.
                    if(result == null) {
                        ErrorInfo errorInfo = ErrorFactory.createBackupError(AppUtils.CloudResult.UnknownError, errorCode);
                        DialogUtils.showErrorDialog(getContext(), errorInfo, DialogUtils.DialogType.BackupAndRestore,
                                R.string.ok, 0, null, null);
                    } else if (result == AppUtils.CloudResult.Success) {
                        // Kept in the dialog field so onDestroy can close it. The label update
                        // below runs after the dialog is shown.
                        dialog = DialogUtils.showOkDialog(getContext(), R.string.backup_success, null);
                        if (backupInfo != null) {
                            Date date = backupInfo.getModifiedDate();
                            if (date != null) {
                                SimpleDateFormat formatter =
                                        new SimpleDateFormat(getContext().getString(R.string.backup_modified_date_format), RegionSettings.getInstance().locale);
                                String modifiedDate = formatter.format(date);
                                TextView textView = null;
                                if (getView() != null) {
                                    textView = getView().findViewById(R.id.whenData);
                                }
                                if (textView != null) {
                                    textView.setText(getContext().getString(R.string.backup_when_data, modifiedDate));
                                }
                            }
                        }
                    } else if (result != AppUtils.CloudResult.ConnectionFailedToRetry) {
                        // ConnectionFailedToRetry falls through with no dialog because getStatus
                        // has already launched the sign-in. Every other non-success result gets a
                        // backup error dialog.
                        ErrorInfo errorInfo = ErrorFactory.createBackupError(result, errorCode);
                        DialogUtils.showErrorDialog(getContext(), errorInfo, DialogUtils.DialogType.BackupAndRestore,
                                R.string.ok, 0, null, null);
                    }
                }

                @Override
                public AppUtils.CloudResult getStatus() {
                    Logger.logDebug("");

                    dismissProgress();

                    if (isActivityGone()) {
                        return null;
                    }

                    try {
                        Logger.logDebug("startResolutionForResult");
                        DriveBackup.SignInLauncher.launchSignIn(getActivity(), 2);
                    } catch (ActivityNotFoundException e) {
                        Logger.logDebugMessage("Exception while starting resolution activity");
                        return AppUtils.CloudResult.UnknownError;
                    }

                    return AppUtils.CloudResult.ConnectionFailedToRetry;
                }
            })) {
                // Start failed, so no callback will close the progress dialog; it is closed here
                // instead.
                dismissProgress();
            }
            Logger.logEnd();
        }

        /**
         * Same flow as startBackup. In addition, the history store is write-protected while the
         * restore runs and the BLE service is told to reload its data on success.
         */
        public final void startRestoration() {
            Logger.logStart();

            showProgress(false);

            // Set before restoreBackup starts. It is cleared in onComplete and in the
            // start-failure branch, which covers both ways this method ends.
            TreatmentHistoryStore.getInstance().writeProtect = true;

            if (!DriveBackup.getInstance().restoreBackup(getActivity(), new DriveBackup.BackupListener() {
                @Override
                public void onComplete(AppUtils.CloudResult result, DriveBackup.BackupInfo backupInfo) {
                    Logger.logDebug("onPostExecute result:" + result);

                    dismissProgress();

                    // Cleared before the activity check, so the store is unlocked even when the
                    // screen is already gone.
                    TreatmentHistoryStore.getInstance().writeProtect = false;

                    if (isActivityGone()) {
                        return;
                    }

                    if(result == null) {
                        ErrorInfo errorInfo = ErrorFactory.createBackupError(AppUtils.CloudResult.UnknownError, errorCode);
                        DialogUtils.showErrorDialog(getContext(), errorInfo, DialogUtils.DialogType.BackupAndRestore,
                                R.string.ok, 0, null, null);
                    } else if (result == AppUtils.CloudResult.Success) {
                        // Service通知
                        if (getActivity() instanceof RootActivity) {
                            // The service reference may be null, for example when the service is
                            // not bound. Then no update message is sent, but the success dialog
                            // still appears.
                            BleManagerService bleService = ((RootActivity) getActivity()).bleService;
                            if (bleService != null) {
                                // The event is sent as its enum ordinal with 0 as the second
                                // argument, so the service side must map ordinals in the same
                                // order.
                                bleService.sendMessage(BleManagerService.ServiceEvent.UpdateFavoriteDataBase.ordinal(), 0);
                            }
                        }

                        if (backupInfo != null) {
                            Date date = backupInfo.getModifiedDate();
                            if (date != null) {
                                SimpleDateFormat formatter =
                                        new SimpleDateFormat(getContext().getString(R.string.backup_modified_date_format), RegionSettings.getInstance().locale);
                                String modifiedDate = formatter.format(date);
                                TextView textView = null;
                                if (getView() != null) {
                                    textView = getView().findViewById(R.id.whenData);
                                }
                                if (textView != null) {
                                    textView.setText(getContext().getString(R.string.backup_when_data, modifiedDate));
                                }
                            }
                        }

                        // The success dialog is shown after the label update here, which is the
                        // reverse of the backup path.
                        dialog = DialogUtils.showOkDialog(getContext(), R.string.backup_restoration_success, null);
                    } else if (result != AppUtils.CloudResult.ConnectionFailedToRetry) {
                        // Restoration failures use createRestoreError, while backup uses
                        // createBackupError, even for the same CloudResult.
                        ErrorInfo errorInfo = ErrorFactory.createRestoreError(result, errorCode);
                        DialogUtils.showErrorDialog(getContext(), errorInfo, DialogUtils.DialogType.BackupAndRestore,
                                R.string.ok, 0, null, null);
                    }
                }

                @Override
                public AppUtils.CloudResult getStatus() {
                    Logger.logError("");

                    dismissProgress();

                    if (isActivityGone()) {
                        return null;
                    }

                    try {
                        Logger.logDebug("tartResolutionForResult");
                        DriveBackup.SignInLauncher.launchSignIn(getActivity(), 3);
                    } catch (ActivityNotFoundException e) {
                        Logger.logDebugMessage("Exception while starting resolution activity");
                        return AppUtils.CloudResult.UnknownError;
                    }

                    return AppUtils.CloudResult.ConnectionFailedToRetry;
                }
            })) {
                // Start failed, so both the write protection and the progress dialog must be
                // undone here; no callback will do it.
                TreatmentHistoryStore.getInstance().writeProtect = false;
                dismissProgress();
            }
            Logger.logEnd();
        }
    };

    /**
     * Connection-mode picker. It stores the chosen label text through TerminalPreferences and
     * shows whether a restart is needed for that choice.
     */
    public static final class TerminalFragment extends Fragment {

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            View view = inflater.inflate(R.layout.terminal_settings, container, false);

            ListView listView = view.findViewById(R.id.listView);
            // Single choice mode lets setItemChecked mark exactly one of the three rows.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            List<String> listItems = new ArrayList<>();
            listItems.add(getString(R.string.terminal_mode_automatic));
            listItems.add(getString(R.string.terminal_mode_mode1));
            listItems.add(getString(R.string.terminal_mode_mode2));
            // The row order (automatic, mode1, mode2) must match the positions in the switch below
            // and the indices passed to setItemChecked.
            listView.setAdapter(new ArrayAdapter<>(getContext(), R.layout.device_connection_mode_list, listItems));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    switch(position) {
                        // The localized display string itself is stored as the mode, so the saved
                        // value depends on the resource text.
                        case 0: TerminalPreferences.setMode(getContext(), getString(R.string.terminal_mode_automatic)); break;
                        case 1: TerminalPreferences.setMode(getContext(), getString(R.string.terminal_mode_mode1)); break;
                        case 2: TerminalPreferences.setMode(getContext(), getString(R.string.terminal_mode_mode2)); break;
                    }

                    // getView() returns this fragment's root, which exists while its rows can be
                    // tapped.
                    updateRebootComment(getView());
                }
            });

            // Any stored value that equals neither the mode1 nor the mode2 string, including an
            // unknown one, checks the automatic row.
            String mode = TerminalPreferences.getMode(getContext());
            if (mode.equals(getString(R.string.terminal_mode_mode1))) {
                listView.setItemChecked(1, true);
            } else if (mode.equals(getString(R.string.terminal_mode_mode2))) {
                listView.setItemChecked(2, true);
            } else {
                listView.setItemChecked(0, true);
            }

            // Called with the freshly inflated view because getView() is still null inside
            // onCreateView.
            updateRebootComment(view);

            return view;
        }

        /**
         * Shows the reboot-unneeded text in black when the stored mode equals
         * TerminalPreferences.createBondValue, and the reboot-needed text in red for any other
         * mode. Nothing happens if the layout has no rebootComment view.
         */
        private void updateRebootComment(View root) {
            TextView rebootComment = root.findViewById(R.id.rebootComment);
            if (rebootComment != null) {
                if (TerminalPreferences.getMode(getContext()).equals(TerminalPreferences.createBondValue)) {
                    rebootComment.setText(R.string.terminal_reboot_unneeded);
                    rebootComment.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
                else {
                    rebootComment.setText(R.string.terminal_reboot_needed);
                    rebootComment.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                }
            }
        }
    }

    /**
     * Treatment history list. Tapping a row opens TreatmentLogDetailFragment for that entry, and
     * the list reloads when the fragment becomes visible again.
     */
    public static class TreatmentHistoryFragment extends Fragment {
        /**
         * Kept so refreshList can reach the adapter after creation.
         */
        private ListView logList;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            AnalyticsScreenTracker.sendFragmentScreenEvent(this);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            // Uses the same -1 arguments as refreshList. A null or empty result gives an adapter
            // with zero rows, and the no_data view is shown in its place.
            RealmResults<TreatmentHistoryData> treatments = TreatmentHistoryStore.getInstance().loadTreatments(getContext(), -1L, -1, -1);

            View rootView = inflater.inflate(R.layout.treatment_log, container, false);

            logList = rootView.findViewById(R.id.treatmentLogList);
            logList.setAdapter(new TreatmentHistoryAdapter(getContext(), treatments));
            logList.setEmptyView(rootView.findViewById(R.id.no_data));
            logList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // The detail screen reads the entry back by verificationIdentifier under the
                    // same bundle key, so both sides must use "verificationIdentifier".
                    TreatmentHistoryData item = (TreatmentHistoryData) parent.getAdapter().getItem(position);

                    Bundle arg = new Bundle();
                    arg.putInt("verificationIdentifier", item.getVerificationIdentifier());

                    if (getActivity() != null) {
                        // The cast assumes the host is RootActivity, as the other sub-screens do.
                        RootActivity rootActivity = (RootActivity) getActivity();
                        Fragment detailFragment = new TreatmentLogDetailFragment();
                        detailFragment.setArguments(arg);
                        // The detail is opened with a null third argument, while sub-screens
                        // opened from the preference list pass the preference fragment.
                        rootActivity.showSettingsSubFragment(
                                detailFragment,
                                TreatmentLogDetailFragment.class.getSimpleName(),
                                null);
                    }
                }
            });

            return rootView;
        }

        /**
         * Also called directly by SettingsFragment when the detail screen is closed, so returning
         * from a detail view reloads the list.
         */
        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);

            if (!hidden) {
                refreshList();
            }
        }

        /**
         * A null or empty reload keeps the rows already shown instead of clearing them.
         */
        final void refreshList() {
            RealmResults<TreatmentHistoryData> treatments = TreatmentHistoryStore.getInstance().loadTreatments(getContext(), -1L, -1, -1);
            if (treatments != null && treatments.size() > 0) {
                TreatmentHistoryAdapter treatmentHistoryAdapter = (TreatmentHistoryAdapter) logList.getAdapter();
                // setTreatments must run before notifyDataSetChanged because getCount returns the
                // count cached there.
                treatmentHistoryAdapter.setTreatments(treatments);
                treatmentHistoryAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Adapter over a Realm result. The row count is cached when the result is set, not read
         * live from the result.
         */
        final class TreatmentHistoryAdapter extends BaseAdapter {
            private LayoutInflater inflater = null;
            /**
             * Set only in setTreatments: 0 for a null result, otherwise the result's size at that
             * moment.
             */
            private int count;
            private RealmResults<TreatmentHistoryData> treatments;
            private Context context;

            public TreatmentHistoryAdapter(Context context, RealmResults<TreatmentHistoryData> treatments) {
                this.context = context;
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                setTreatments(treatments);
            }

            /**
             * Replaces the result and recomputes count. A null result gives 0 rows, so getItem and
             * getView are never called on it.
             */
            public final void setTreatments(RealmResults<TreatmentHistoryData> treatments) {
                this.treatments = treatments;
                if(treatments == null) {
                    count = 0;
                } else {
                    count = this.treatments.size();
                }
            }

            @Override
            public final int getCount() {
                return this.count;
            }

            @Override
            public final Object getItem(int position) {
                return this.treatments.get(position);
            }

            @Override
            public final long getItemId(int position) {
                // The row position doubles as the id; the click handler fetches the item by
                // position, not by id.
                return position;
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.treatment_log_list_item, parent, false);
                }

                TreatmentHistoryData treatment = this.treatments.get(position);

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(treatment.getStartTime());
                String dateFormat = getContext().getResources().getString(R.string.treatment_history_date_format);
                String presentation = new SimpleDateFormat(dateFormat, RegionSettings.getInstance().locale).format(cal.getTime());

                // The formatted start time is split on single spaces. Tokens "A B C" give date
                // "AB" and time "C"; "A B C D" gives time "C D"; with fewer than three tokens both
                // labels get a single space.
                String[] words = presentation.split(" ", -1);
                String date = " ";
                String time = " ";
                if (words.length >= 3) {
                    date = words[0] + words[1];
                    time = words[2];
                    if (words.length == 4) {
                        time += " " + words[3];
                    }
                }
                ((TextView)convertView.findViewById(R.id.dateLabel)).setText(date);
                ((TextView)convertView.findViewById(R.id.timeLabel)).setText(time);

                ((ImageView)convertView.findViewById(R.id.bodyPartTypeImage)).setImageResource(AppUtils.getBodyPartIconId(treatment.getBodyPartTreatment()));
                ((TextView)convertView.findViewById(R.id.bodyLabel)).setText(AppUtils.getBodyPartStringId(treatment.getBodyPartTreatment()));
                // The run time is divided by 60 and rounded up: 61 gives 2, 60 gives 1, 1 gives 1,
                // and 0 hides the label.
                int runTime = (int)Math.ceil((double)treatment.getRunTime()/60);
                if (runTime == 0) {
                    convertView.findViewById(R.id.runTimeLabel).setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.runTimeLabel).setVisibility(View.VISIBLE);
                    ((TextView)convertView.findViewById(R.id.runTimeLabel)).setText(getString(R.string.treatment_log_min, runTime));
                    // The label color follows the treatment type of the entry's first course-mode
                    // history: green for Microcurrent, pink for anything else.
                    if (treatment.getCourseModeHistories().get(0).getTreatmentType() == DeviceController.TreatmentType.Microcurrent.code) {
                        ((TextView)convertView.findViewById(R.id.runTimeLabel)).setTextColor(ContextCompat.getColor(context, R.color.mensGreen));
                    } else {
                        ((TextView)convertView.findViewById(R.id.runTimeLabel)).setTextColor(ContextCompat.getColor(context, R.color.tensPink));
                    }
                }

                return convertView;
            }
        }
    }

    /**
     * Detail of one history entry. It shows one row per course-mode history plus a finish-status
     * row when the entry has run time.
     */
    public static final class TreatmentLogDetailFragment extends Fragment {
        ListView logList;
        /**
         * Kept so SettingsFragment.onHiddenChanged can reload the same entry later.
         */
        int verificationIdentifier;

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            View rootView = inflater.inflate(R.layout.treatment_log, container, false);

            logList = rootView.findViewById(R.id.treatmentLogList);
            logList.setEmptyView(rootView.findViewById(R.id.no_data));

            // getArguments() is used without a null check, so this fragment must be created with
            // the Bundle built in TreatmentHistoryFragment.
            verificationIdentifier = getArguments().getInt("verificationIdentifier");

            // When the query returns nothing, no adapter is set and the no_data empty view is
            // shown.
            RealmResults<TreatmentHistoryData> treatments = TreatmentHistoryStore.getInstance().loadTreatments(getContext(), 0, verificationIdentifier, 1);
            // Only the first entry of a non-empty result is shown.
            if (treatments != null && treatments.size() > 0) {
                Logger.logInfo("detail:" + treatments.get(0).toString());
                logList.setAdapter(new TreatmentLogAdapter(getContext(), treatments.get(0)));
            }

            return rootView;
        }

        /**
         * Adapter over a single TreatmentHistoryData. Rows below the history count show course
         * modes, and the row after them shows the finish status.
         */
        final class TreatmentLogAdapter extends BaseAdapter {
            private LayoutInflater inflater = null;
            private Context context;
            /**
             * Left package-private so SettingsFragment.onHiddenChanged can swap in a reloaded
             * entry before notifying.
             */
            TreatmentHistoryData treatment;

            public TreatmentLogAdapter(Context context, TreatmentHistoryData treatment) {
                this.context = context;
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                this.treatment = treatment;
            }

            @Override
            public final int getCount() {
                // Example: 3 histories with run time above 0 gives 4 rows, the last being the
                // finish status. With run time 0 it gives 3 rows. A null treatment gives 0.
                int count = 0;

                if(this.treatment == null) {
                     // Do nothing here.
                } else if (this.treatment.getRunTime() > 0) {
                    count = this.treatment.getCourseModeHistories().size() + 1;
                } else {
                    count = this.treatment.getCourseModeHistories().size();
                }

                return count;
            }

            @Override
            public final Object getItem(int position) {
                // Indexes the histories directly, so it matches rows below the history count only.
                return this.treatment.getCourseModeHistories().get(position);
            }

            @Override
            public final long getItemId(int position) {
                return position;
            }

            @Override
            public final boolean isEnabled(int position) {
                return false;
            }

            @Override
            public final View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.treatment_log_detail_list_item, parent, false);
                }

                // Positions below the history count are course-mode rows; the position equal to
                // the count is the finish-status row.
                if(position < treatment.getCourseModeHistories().size()) {
                    CourseModeHistory history = this.treatment.getCourseModeHistories().get(position);
                    Calendar timeStamp = Calendar.getInstance();
                    timeStamp.setTimeInMillis(history.getTimeStamp());
                    String dateFormat = getContext().getResources().getString(R.string.treatment_history_date_format);
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, RegionSettings.getInstance().locale);
                    String presentation = sdf.format(timeStamp.getTime());

                    // Only the first two tokens are joined into the date, as in the history list;
                    // fewer than three tokens leave a single space.
                    String[] words = presentation.split(" ", -1);
                    String date = " ";
                    if (words.length >= 3) {
                        date = words[0] + words[1];
                    }

                    // Only the first row shows the header block with date, body part and total run
                    // time; later history rows hide it.
                    if (position == 0) {
                        convertView.findViewById(R.id.detailListTop).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.detailList).setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.dateLabel)).setText(date);
                        ((ImageView) convertView.findViewById(R.id.bodyPartTypeImage)).setImageResource(AppUtils.getBodyPartIconId(this.treatment.getBodyPartTreatment()));
                        ((TextView) convertView.findViewById(R.id.courseModeLabel)).setText(AppUtils.getBodyPartStringId(this.treatment.getBodyPartTreatment()));
                        // Same rounding as the list: the total run time divided by 60 and rounded
                        // up, with 0 hiding the label.
                        int runTime = (int) Math.ceil((double)this.treatment.getRunTime() / 60);
                        if (runTime == 0) {
                            convertView.findViewById(R.id.runTimeLabel).setVisibility(View.GONE);
                        } else {
                            convertView.findViewById(R.id.runTimeLabel).setVisibility(View.VISIBLE);
                            ((TextView) convertView.findViewById(R.id.runTimeLabel))
                                    .setText(getString(R.string.treatment_log_min, runTime));
                            // On this first row the color follows position 0's history, which
                            // matches the first history used for color in the list.
                            if (history.getTreatmentType() == DeviceController.TreatmentType.Microcurrent.code) {
                                ((TextView) convertView.findViewById(R.id.runTimeLabel))
                                        .setTextColor(ContextCompat.getColor(context, R.color.mensGreen));
                            } else {
                                ((TextView) convertView.findViewById(R.id.runTimeLabel))
                                        .setTextColor(ContextCompat.getColor(context, R.color.tensPink));
                            }
                        }
                    } else {
                        // Later history rows show only the course-mode line.
                        convertView.findViewById(R.id.detailListTop).setVisibility(View.GONE);
                        convertView.findViewById(R.id.detailList).setVisibility(View.VISIBLE);
                    }

                    // Converts the stored numeric type code to the enum before mapping it to a
                    // course-mode string.
                    DeviceController.TreatmentType type =
                            AppUtils.enumAt(DeviceController.TreatmentType.class, history.getTreatmentType());

                    ((TextView) convertView.findViewById(R.id.courseOrResult))
                            .setText(AppUtils.getCourseModeStringId(AppUtils.toCourseMode(type)));
                    // Green for Microcurrent and pink otherwise, the same color rule as the
                    // run-time label.
                    if (history.getTreatmentType() == DeviceController.TreatmentType.Microcurrent.code) {
                        ((TextView) convertView.findViewById(R.id.courseOrResult))
                                .setTextColor(ContextCompat.getColor(context, R.color.mensGreen));
                    } else {
                        ((TextView) convertView.findViewById(R.id.courseOrResult))
                                .setTextColor(ContextCompat.getColor(context, R.color.tensPink));
                    }
                }
                else {
                    // Finish-status row. It appears only when getCount added the extra row, which
                    // happens when run time is above 0.
                    convertView.findViewById(R.id.detailListTop).setVisibility(View.GONE);
                    convertView.findViewById(R.id.detailList).setVisibility(View.VISIBLE);
                    String[] names = this.context.getResources().getStringArray(R.array.entries_treatment_history_finish_status);

                    final int result = this.treatment.getFinishStatus();
                    // The finish status indexes the string array. With a 3-entry array, values 0
                    // to 2 show a name, and anything else, such as -1 or 3, shows empty text.
                    if( result >= 0 && result < names.length) {
                        ((TextView) convertView.findViewById(R.id.courseOrResult)).setText(names[result]);
                    } else {
                        ((TextView) convertView.findViewById(R.id.courseOrResult)).setText("");
                    }

                    ((TextView)convertView.findViewById(R.id.courseOrResult)).setTextColor(ContextCompat.getColor(this.context, R.color.textBlack));
                }

                return convertView;
            }
        }
    }

    /**
     * Top-level preference list. Taps on its entries open sub-screens through RootActivity or
     * store switch values, and the summaries are refreshed on resume and when the fragment is
     * shown again.
     */
    public static final class SettingsPreferenceFragment extends PreferenceFragmentCompat implements PreferenceManager.OnPreferenceTreeClickListener {
        /**
         * Holds the pairing dialog from the latest tap so onPause can close it.
         */
        private AlertDialog dialog;

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings);

            if (getActivity() != null) {
                TypedValue typedValueBackup = new TypedValue();
                // A relative size of 0 keeps the default title size; for example, 1.2 would draw
                // the backup title at 120 percent through a RelativeSizeSpan.
                getResources().getValue(R.dimen.preference_title_backup_relative_size, typedValueBackup, true);
                Preference preferenceBackup = findPreference("backup");

                float backupRelativeSize = typedValueBackup.getFloat();
                if (backupRelativeSize != 0) {
                    SpannableString ssBackup = new SpannableString(getResources().getString(R.string.settings_title_backup));
                    ssBackup.setSpan(new RelativeSizeSpan(backupRelativeSize), 0, ssBackup.length(), 0);
                    preferenceBackup.setTitle(ssBackup);
                }

                // Backup is shown only when the region's backupEnabled flag is set.
                preferenceBackup.setVisible(RegionSettings.getInstance().flags.backupEnabled);

                // Hidden here and again in refreshSummaries, so it stays hidden after every
                // refresh.
                findPreference("marketing_info").setVisible(false);
            }
        }

        @Override
        public final void onResume() {
            super.onResume();

            // Summaries are rebuilt each time the fragment resumes, so values changed on
            // sub-screens appear on return.
            refreshSummaries();
        }

        @Override
        public final void onPause() {
            super.onPause();
            // Closes the pairing dialog when the fragment pauses, so it does not outlive the
            // screen.
            DialogUtils.dismissDialog(dialog);
        }

        @Override
        public final void onHiddenChanged (boolean hidden) {
            super.onHiddenChanged(hidden);

            if (!hidden) {
                refreshSummaries();
            }
        }

        @Override
        public final boolean onPreferenceTreeClick(Preference preference) {
            // This assumes SettingsFragment was added under TAG, its full class name. The
            // branches below use settings without a null check.
            SettingsFragment settings = (SettingsFragment)getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
            if ("pair_unit_again".equals(preference.getKey())) {
                // The pairing entry uses tryGuard(false), like backup; the other sub-screens use
                // tryGuard(true).
                if (AppUtils.tryGuard(false)) {
                    return false;
                }

                // Counts connected channels through the outer fragment; one connected channel is
                // enough to block re-pairing.
                int count = settings.getChannelModelCount();
                int connected = 0;
                for(int index = 0; index < count; index++) {
                    if(settings.isChannelConnected(index)) {
                        connected++;
                    }
                }

                // With any channel connected, only a dialog asking to turn the unit off and try
                // again is shown, and nothing else happens.
                if (connected > 0) {
                    dialog = DialogUtils.showTurnOffTryAgainDialog(getContext());
                } else {
                    dialog = DialogUtils.showDeleteDeviceDialog(getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            // Runs only on the delete dialog's positive button: it starts the
                            // connect flow in ResetRegistration mode and clears the retention
                            // flag.
                            settings.showConnectStep(ConnectDeviceFragment.ModeType.ResetRegistration, false);
                            AppPreferences.setRetentionRairing(getContext(), false);
                        }
                    });
                }

                return false;
            }

            // Opens the intensity sub-screen. Unlike the others, it leaves the header title
            // unchanged, and closing it does not reset the title either.
            if ("max_intensity".equals(preference.getKey())) {
                if (AppUtils.tryGuard(true)) {
                    return false;
                }

                if (getActivity() != null) {
                    ((RootActivity) getActivity()).showSettingsSubFragment(new IntensitySettingsPreferenceFragment(), "IntensitySettingsPreferenceFragment", this);
                    // Shows the outer back button so the sub-screen can be closed.
                    settings.sendMessage(true);
                }
                return false;
            }

            if ("alarm".equals(preference.getKey())) {
                if (AppUtils.tryGuard(true)) {
                    return false;
                }

                if (getActivity() != null) {
                    ((RootActivity) getActivity()).showSettingsSubFragment(new AlarmSettingsPreferenceFragment(), "AlarmSettingsPreferenceFragment", this);
                    settings.sendMessage(true);
                    settings.titleView.setText(R.string.settings_title_alarm);
                }

                return false;
            }

            if ("guidance".equals(preference.getKey())) {
                boolean isChecked = ((SwitchPreference)preference).isChecked();

                Context context = getContext();
                if (context != null) {
                    // Written straight into the private "settings" SharedPreferences file under
                    // KEY_POPUP_GUIDANCE, and only when a Context is available.
                    SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("KEY_POPUP_GUIDANCE", isChecked);
                    editor.apply();
                }

                return false;
            }

            // The backup sub-screen is opened under the tag "BackupAndRestorationFragment", which
            // that fragment and SettingsFragment look up by simple class name.
            if ("backup".equals(preference.getKey())) {
                if (AppUtils.tryGuard(false)) {
                    return false;
                }

                if (getActivity() != null) {
                    ((RootActivity) getActivity()).showSettingsSubFragment(new BackupAndRestorationFragment(), "BackupAndRestorationFragment", this);
                    settings.sendMessage(true);
                    settings.titleView.setText(R.string.settings_backup_title);
                }

                return false;
            }

            // The terminal sub-screen's tag must match TerminalFragment.class.getSimpleName() for
            // the back handling in SettingsFragment to find it.
            if ("terminal".equals(preference.getKey())) {
                if (AppUtils.tryGuard(true)) {
                    return false;
                }

                if (getActivity() != null) {
                    ((RootActivity) getActivity()).showSettingsSubFragment(new TerminalFragment(), "TerminalFragment", this);
                    settings.sendMessage(true);
                    settings.titleView.setText(R.string.settings_title_terminal);
                }

                return false;
            }

            // The history sub-screen's tag is also what getScreenName and onHiddenChanged look up.
            if ("treatment_log".equals(preference.getKey())) {
                if (AppUtils.tryGuard(true)) {
                    return false;
                }

                if (getActivity() != null) {
                    ((RootActivity) getActivity()).showSettingsSubFragment(new TreatmentHistoryFragment(), "TreatmentHistoryFragment", this);
                    settings.sendMessage(true);
                    settings.titleView.setText(R.string.treatment_log);
                }

                return false;
            }

            // The switch value is saved through AppPreferences.
            if ("marketing_info".equals(preference.getKey())) {
                boolean isChecked = ((SwitchPreference)preference).isChecked();

                AppPreferences.setMarketingInfoChecked(getContext(), isChecked);

                return false;
            }

            return false;
        }

        /**
         * Re-reads the displayed values from storage into the entries: max intensity on/off, the
         * guidance switch, the terminal mode text and the latest history date.
         */
        final void refreshSummaries() {
            // 最高出力
            findPreference("max_intensity")
                    .setSummary(AppPreferences.isMaximumIntensityEnabled(getContext()) ? R.string.on : R.string.off);

            // 開始時ガイダンス
            ((SwitchPreference)findPreference("guidance"))
                    .setChecked(AppPreferences.isPopupGuidanceEnabled(getContext()));

            // ターミナルモード
            findPreference("terminal").setSummary(TerminalPreferences.getMode(getContext()));

            // With at least one history entry, the summary shows its date; with none, the summary
            // is cleared.
            Preference logPreference = findPreference("treatment_log");
            String latestDateText = getLatestDateText();
            if (latestDateText != null) {
                logPreference.setSummary(getString(R.string.settings_summary_treatment_log, latestDateText));
            }
            else {
                logPreference.setSummary((CharSequence)null);
            }

            findPreference("marketing_info").setVisible(false);
        }

        /**
         * Formats the start time of the first entry returned by the store with the
         * settings_latest_date_format pattern and the region locale. Returns null when there are
         * no entries.
         */
        private String getLatestDateText() {
            String latest = null;

            RealmResults<TreatmentHistoryData> treatments = TreatmentHistoryStore.getInstance().loadTreatments(getContext(), -1, -1, 1);
            if (treatments != null && treatments.size() > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(treatments.get(0).getStartTime());

                String dateFormat = getContext().getResources().getString(R.string.settings_latest_date_format);
                latest = new SimpleDateFormat(dateFormat, RegionSettings.getInstance().locale).format(cal.getTime());
            }

            return latest;
        }
    }

    /**
     * Alarm sub-screen. On Android 8.0 (API 26) and later, sound is managed by the system
     * notification channel, so the sound switch is replaced by a link to the channel settings.
     */
    public static final class AlarmSettingsPreferenceFragment extends PreferenceFragmentCompat implements PreferenceManager.OnPreferenceTreeClickListener {

        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The end-of-treatment switch is loaded from AppPreferences on every creation.
            addPreferencesFromResource(R.xml.alarm_settings);
            ((SwitchPreference)findPreference("notification")).setChecked(AppPreferences.isAlarmOnTreatmentEnd(getContext()));

            // Notification channels exist from API 26, so the in-app sound switch is hidden there
            // and the channel entry is hidden below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                findPreference("sounds").setVisible(false);

            } else {

                findPreference("channelSetting").setVisible(false);
                ((SwitchPreference)findPreference("sounds")).setChecked(AppPreferences.isAlarmSoundEnabled(getContext()));

            }

        }

        @Override
        public final boolean onPreferenceTreeClick(Preference preference) {

            if ("notification".equals(preference.getKey())) {

                boolean isChecked = ((SwitchPreference) preference).isChecked();

                Context context = getContext();
                if (context != null) {
                    // The notification switch value is written directly into the "settings"
                    // preferences file under its own key.
                    SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("KEY_ALARM_ON_THE_END_OF_TREATMENT", isChecked);
                    editor.apply();
                }

            } else if ("channelSetting".equals(preference.getKey())) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getContext() != null) {
                    // Opens the system settings page for this app's notification channel. The
                    // channel id must match the one the app registers its notifications under.
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    settingsIntent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
                    settingsIntent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "ixdadexNotificationChannelId");
                    startActivity(settingsIntent);
                }

            } else if ("sounds".equals(preference.getKey())) {

                // Reachable only below API 26, where the sounds switch is visible.
                boolean isChecked = ((SwitchPreference) preference).isChecked();

                Context context = getContext();
                if (context != null) {
                    SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("KEY_ALARM_SOUND", isChecked);
                    editor.apply();
                }

            }

            return false;
        }
    }

    /**
     * Maximum-intensity sub-screen. The switch value is saved, and the adjust_intensity seek bar
     * is enabled or disabled to match it.
     */
    public static final class IntensitySettingsPreferenceFragment extends PreferenceFragmentCompat implements PreferenceManager.OnPreferenceTreeClickListener {
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The switch's initial state comes from AppPreferences, the same source
            // refreshSummaries uses for the list summary.
            addPreferencesFromResource(R.xml.intensity_settings);

            ((SwitchPreference)findPreference("set_max_intensity"))
                    .setChecked(AppPreferences.isMaximumIntensityEnabled(getContext()));
        }

        @Override
        public final boolean onPreferenceTreeClick(Preference preference) {
            if ("set_max_intensity".equals(preference.getKey())) {
                Context context = getContext();
                SwitchPreference checkBoxPreference = (SwitchPreference) preference;
                // The value is saved first, then the same checked state enables or disables the
                // adjust_intensity seek bar.
                AppPreferences.setMaximumIntensityEnabled(context, checkBoxPreference.isChecked());
                ((SeekBarPreference)findPreference("adjust_intensity")).setSeekBarEnabled(checkBoxPreference.isChecked());
            }

            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service connection is started only when no restart is pending.
        if (!restartPending) {
            connectService(false);
        }
    }

    public SettingsFragment()
    {
        // fragmentName gets the full class name, the same value as TAG.
        fragmentName = TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.settings, container, false);

        // backButton must be assigned before sendMessage runs, because sendMessage sets its
        // visibility directly.
        backButton = rootView.findViewById(R.id.headerBackButton);
        backButton.setOnClickListener(this);
        // At the top level the back button is hidden; sub-screens show it through
        // sendMessage(true).
        sendMessage(false);
        // Sub-screen handlers in SettingsPreferenceFragment write the header title through this
        // field.
        titleView = rootView.findViewById(R.id.headerTitle);

        // The preference list is shown as the first sub-fragment, under its simple class name,
        // which onHiddenChanged looks up later.
        if (getActivity() != null) {
            ((RootActivity) getActivity()).showSettingsSubFragment(new SettingsPreferenceFragment(), "SettingsPreferenceFragment", null);
        }

        return rootView;
    }

    @Override
    public final String getScreenName() {
        // Reports the history screen's name whenever a TreatmentHistoryFragment is registered; its
        // presence, not its visibility, decides.
        String screenName = null;
        Fragment fragment = getFragmentManager().findFragmentByTag(TreatmentHistoryFragment.class.getSimpleName());
        if (fragment != null) {
            screenName = AnalyticsScreenTracker.getFragmentScreenName(fragment);
        }
        else {
            screenName = AnalyticsScreenTracker.getFragmentScreenName(this);
        }

        return screenName;
    }

    @Override
    public void onClick(View v) {
        // Only the header back button is handled; it runs the same logic as the back key.
        if (v == backButton) {
            getFragmentType();
        }
    }

    @Override
    public final void onBackPressed() {
        getFragmentType();
    }

    /**
     * Closes the front-most sub-screen. A visible detail view is closed first, with true as the
     * second argument, and the method returns so the history list, back button and title stay.
     * Otherwise each visible sub-screen is closed, the back button is hidden and the title is
     * reset.
     */
    private void getFragmentType() {
        RootActivity rootActivity = (RootActivity)getActivity();
        if (rootActivity != null) {
            Fragment fragment = rootActivity.getSupportFragmentManager().findFragmentByTag(TreatmentLogDetailFragment.class.getSimpleName());
            // 追加された取り込みログ詳細画面にて処理を行う
            if (fragment != null && fragment.isVisible()) {
                rootActivity.toggleSettingsFragment(fragment, true);
                Fragment treatmentHistoryFragment = rootActivity.getSupportFragmentManager().findFragmentByTag(TreatmentHistoryFragment.class.getSimpleName());
                if (treatmentHistoryFragment != null && treatmentHistoryFragment.isVisible()) {
                    // Calling onHiddenChanged(false) makes the history list reload, so it reflects
                    // changes made while the detail view was open.
                    treatmentHistoryFragment.onHiddenChanged(false);
                }
                return;
            }

            // The intensity screen never changed the title, so only the back button is hidden
            // here.
            fragment = rootActivity.getSupportFragmentManager().findFragmentByTag(IntensitySettingsPreferenceFragment.class.getSimpleName());
            if (fragment != null && fragment.isVisible()) {
                rootActivity.toggleSettingsFragment(fragment, false);
                sendMessage(false);
            }

            // The same pattern repeats for the alarm, terminal, history and backup screens: close
            // the screen, hide the back button, reset the header to the settings title.
            fragment = rootActivity.getSupportFragmentManager().findFragmentByTag(AlarmSettingsPreferenceFragment.class.getSimpleName());
            if (fragment != null && fragment.isVisible()) {
                rootActivity.toggleSettingsFragment(fragment, false);
                sendMessage(false);
                titleView.setText(R.string.settings);
            }

            fragment = rootActivity.getSupportFragmentManager().findFragmentByTag(TerminalFragment.class.getSimpleName());
            if (fragment != null && fragment.isVisible()) {
                rootActivity.toggleSettingsFragment(fragment, false);
                sendMessage(false);
                titleView.setText(R.string.settings);
            }

            fragment = rootActivity.getSupportFragmentManager().findFragmentByTag(TreatmentHistoryFragment.class.getSimpleName());
            if (fragment != null && fragment.isVisible()) {
                rootActivity.toggleSettingsFragment(fragment, false);
                sendMessage(false);
                titleView.setText(R.string.settings);
            }

            fragment = rootActivity.getSupportFragmentManager().findFragmentByTag(BackupAndRestorationFragment.class.getSimpleName());
            if (fragment != null && fragment.isVisible()) {
                rootActivity.toggleSettingsFragment(fragment, false);
                sendMessage(false);
                titleView.setText(R.string.settings);
            }
        }
    }

    /**
     * Sets only the header back button's visibility: true shows it, false removes it from layout
     * with GONE.
     */
    private void sendMessage(boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onHiddenChanged (boolean hidden) {
        super.onHiddenChanged(hidden);

        if (getActivity() != null) {
            SettingsPreferenceFragment fragment =
                    (SettingsPreferenceFragment) ((RootActivity) getActivity()).getSupportFragmentManager().findFragmentByTag(SettingsPreferenceFragment.class.getSimpleName());
            if (fragment != null) {
                TreatmentHistoryFragment historyFragment = (TreatmentHistoryFragment)fragment.getFragmentManager().findFragmentByTag(TreatmentHistoryFragment.class.getSimpleName());
                if (historyFragment != null && historyFragment.isVisible()) {
                    TreatmentLogDetailFragment logDetailFragment = (TreatmentLogDetailFragment)historyFragment.getFragmentManager().findFragmentByTag(TreatmentLogDetailFragment.class.getSimpleName());
                    if (logDetailFragment != null && logDetailFragment.isVisible()) {
                        if (!hidden) {
                            // Reloads the same entry by the stored verificationIdentifier and
                            // swaps it into the existing adapter. An empty result keeps the entry
                            // already shown.
                            RealmResults<TreatmentHistoryData> details = TreatmentHistoryStore.getInstance().loadTreatments(logDetailFragment.getContext(), 0, logDetailFragment.verificationIdentifier, 1);
                            if (details != null && details.size() > 0) {
                                TreatmentLogDetailFragment.TreatmentLogAdapter adapter = (TreatmentLogDetailFragment.TreatmentLogAdapter) logDetailFragment.logList.getAdapter();
                                adapter.treatment = details.get(0);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        if (!hidden) {
                            // Detail not visible, so the history list reloads instead.
                            historyFragment.refreshList();
                        }
                    }
                } else {
                    if (!hidden) {
                        // No history screen visible, so the top-level summaries are rebuilt from
                        // storage.
                        fragment.refreshSummaries();
                    }
                }
            }
        }
    }
}
