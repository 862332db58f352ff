/*
 * Builds and shows modal AlertDialogs that neither the back key nor an outside tap can close, and
 * keeps a static registry of error dialogs. Callers use the registry to skip duplicates and to
 * look up a dialog's type, error info and channel. Only showErrorDialog adds entries.
 * removeDialog, removeSeeMoreDialogs and dismissAll take them out, so a caller that shows an error
 * dialog has to remove it when it closes, or the stale entry keeps making containsDialog report a
 * duplicate. markSeeMore flags a registered entry, and getSeeMoreDialogs and removeSeeMoreDialogs
 * read and drop the flagged entries. The registry and the blocked flag are static state shared
 * across the whole process.
 */
package jp.co.ixdadex.healthcare.tensohj.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.TensApplication;
import jp.co.ixdadex.healthcare.tensohj.analytics.DebugLogger;
import jp.co.ixdadex.healthcare.tensohj.analytics.EventLogger;

public final class DialogUtils {

    /**
     * Stored in each registry entry and used as part of the duplicate key in containsDialog and
     * markSeeMore, together with ErrorInfo.code and errCode.
     */
    public enum DialogType {
        None,
        DeviceOffOn,                    // デバイスのOFF/ON促し
        BluetoothOff,                   // Bluetooth OFFのダイアログ
        NoDevice,                       // 未登録のダイアログ
        Authenticated,                  // 認証済みのダイアログ
        ConnectRegistration,            // その他(接続)
        ConnectAuthentication,          // その他(接続)
        Library,                        // Libraryエラー
        ScanFoundPairingMode,           // ペアリングモード未探索Timeoutのダイアログ
        UnRegisteredDevice,             // 未登録のダイアログ
        ConnectPlainData,               // その他(接続)
        ConnectTimeOutRegistration,     // 接続タイムアウトのダイアログ
        ConnectTimeOutAuthentication,   // 接続タイムアウトのダイアログ
        BackupAndRestore,               // バックアップ/リストアダイアログ
        ApplicationError                // アプリケーションエラー
    }

    /**
     * One registry record. Lookups compare dialog by object identity, and only markSeeMore sets
     * seeMore to true.
     */
    public static final class DialogEntry {
        public ErrorInfo errorCode;
        public DialogType type;
        Dialog dialog;
        boolean seeMore;

        public DialogEntry() {
        }

        DialogEntry(ErrorInfo errorInfo, DialogType type, Dialog dialog) {
            this.errorCode = errorInfo;
            this.type = type;
            this.dialog = dialog;
        }
    }

    /**
     * Entries stay in the order they were shown. The field is assigned only here and is emptied
     * only by dismissAll.
     */
    private static ArrayList<DialogEntry> activeDialogs = new ArrayList<>();

    // ダイアログがブロックされたかどうかのフラグを保持します。
    private static boolean dialogBlocked = false;

    /**
     * Puts the title string in front of the message as plain text with a space between them, e.g.
     * title "Error" and message "X" give "Error X". A null message shows the title alone. Both
     * buttons are always added, and the dialog is not registered, so containsDialog never sees it.
     */
    public static Dialog showMessageDialog(Context context, int titleResId, String message, int positiveButtonResId,
            int negativeButtonResId, DialogInterface.OnClickListener positiveListener
            , DialogInterface.OnClickListener negativeListener) {

        // A missing context yields null rather than an exception, so callers must null-check the
        // result.
        if (context == null) {
            return null;
        }
        if (message != null) {
            message = context.getResources().getString(titleResId) + " " + message;
        } else {
            message = context.getResources().getString(titleResId);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonResId, positiveListener);
        builder.setNegativeButton(negativeButtonResId, negativeListener);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Resolves an Activity context, builds the message from errorInfo, writes a debug log line for
     * classified errors, then shows the dialog and registers it. With null errorInfo the message
     * stays null, nothing is logged, and the entry has no ErrorInfo, so containsDialog and
     * markSeeMore skip it.
     */
    public static Dialog showErrorDialog(Context context, ErrorInfo errorInfo, DialogType dialogType
            , int positiveButtonResId, int negativeButtonResId
            , DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {

        if (context == null) {
            return null; // dialogもnull
        }

        String errorMessage = null;

        // ApplicationContextだった場合は他のActivityがContextになるまでダイアログ表示しない
        if (context.equals(context.getApplicationContext())) {
            // Relies on the Application object being a TensApplication. If its tracker has no
            // current Activity the method returns null, so no dialog is shown and nothing is
            // registered.
            context = ((TensApplication) context).activityTracker.currentActivity;
            if (context == null) {
                return null; // dialogもnull
            }
        }

        // エラー情報が渡された場合、IDから表示メッセージ作成(エラーコードあり)
        if (errorInfo != null) {

            // This string resource takes one format argument: the channel name at index
            // errorInfo.code in R.array.entries_channel_name. E.g. code 2 with a four-entry array
            // formats in entry 2, while code -1 or 4 leaves errorMessage null, so the fallback
            // below is used.
            if (errorInfo.messageResId == R.string.error_dialog_library_communication) {
                // Chxxxを表示する場合

                // 通信チャンネルチェック
                TypedArray channelArray = context.getResources().obtainTypedArray(R.array.entries_channel_name);
                if (errorInfo.code >= 0 && errorInfo.code < channelArray.length()) {
                    errorMessage = context.getResources().getString(errorInfo.messageResId,
                            channelArray.getString(errorInfo.code));
                }
                // The TypedArray is recycled whether or not the index was in range.
                channelArray.recycle();
            }

            // 通信チャンネルチェックまたは通常メッセージの場合
            if (errorMessage == null) {
                // Reached for every other message id and for an out-of-range channel.
                Logger.logInfo("channelNo invalid. ok?"); // とりあえずChxxx部分は消す
                errorMessage = context.getResources().getString(errorInfo.messageResId);
            }

            // エラーコードがある場合付加
            if (errorInfo.errCode != null && dialogType != DialogType.BackupAndRestore) {
                // Backup/restore dialogs leave the code out. Others append it after a space, e.g.
                // message "M" with errCode "(C)" shows "M (C)".
                errorMessage += " " + errorInfo.errCode;
            }

            // Only errors whose kind is set and not None are logged. The kind switch picks the log
            // category first, and the operation switch runs only if that leaves it Unknown. If
            // neither switch matches, the line is written with Unknown.
            if (errorInfo.kind != null && errorInfo.kind != ErrorInfo.ErrorKind.None) {
                DebugLogger debugLogger = DebugLogger.getInstance();
                DebugLogger.LogEvent type = DebugLogger.LogEvent.Unknown;

                if (errorInfo != null) {
                    if (errorInfo.kind != null) {
                        switch (errorInfo.kind) {
                            case ScanTimeOut:
                            case ScanTimeOutAutoConnect:
                            case ScanFoundPairingMode:
                                type = DebugLogger.LogEvent.Scan;
                                break;
                            case ConnectTimeOutRegistration:
                            case ConnectTimeOutAuthentication:
                            case ConnectTimeOutAutoConnect:
                                type = DebugLogger.LogEvent.Connect;
                                break;
                            case BluetoothOff:
                                type = DebugLogger.LogEvent.App;
                                break;
                            case ConnectPlainData:
                                type = DebugLogger.LogEvent.Connect;
                                break;
                            case ConnectLibrary:
                                type = DebugLogger.LogEvent.Connect;
                                break;
                            case Backup:
                                type = DebugLogger.LogEvent.Backup;
                                break;
                            case Restore:
                                type = DebugLogger.LogEvent.Restore;
                                break;
                            case Application:
                                type = DebugLogger.LogEvent.App;
                                break;
                            default:
                                break;
                        }
                    }
                    if (type == DebugLogger.LogEvent.Unknown) {
                        // kindでエラーが見つからなかった場合、operationの内容でTypeを変更する
                        if (errorInfo.operation != null) {
                            switch (errorInfo.operation) {
                                case GetDeviceStatus:
                                    type = DebugLogger.LogEvent.GetDeviceStatus;
                                    break;
                                case StartTreatment:
                                    type = DebugLogger.LogEvent.StartTreatment;
                                    break;
                                case StopTreatment:
                                    type = DebugLogger.LogEvent.StopTreatment;
                                    break;
                                case PauseTreatment:
                                    type = DebugLogger.LogEvent.PauseTreatment;
                                    break;
                                case ChangeTensTreatment:
                                    type = DebugLogger.LogEvent.ChangeTensTreatment;
                                    break;
                                case RestartTreatment:
                                    type = DebugLogger.LogEvent.RestartTreatment;
                                    break;
                                case DeviceLedFlash:
                                    type = DebugLogger.LogEvent.DeviceLedFlash;
                                    break;
                                case GetLogData:
                                    type = DebugLogger.LogEvent.GetLogData;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                String errCode = errorInfo.errCode;
                // Casts to FragmentActivity, so on this logging path the resolved context must be
                // one. The current fragment's title goes into the Screen field.
                String screenTitle = AppUtils.getCurrentFragmentTitle((FragmentActivity)context);
                // Line layout: timestamp, category, errCode and screen title. A null errCode
                // prints as "null" through String.format.
                String erroLog = String.format("%s Process:%s, Error:%s, Screen:%s", DebugLogger.formatDate("yyyy/MM/dd HH:mm:ss"), type, errCode, screenTitle);

                if (context == null) {
                    Logger.logEnd("context null");
                } else {
                    debugLogger.writeLog(context, erroLog, true);
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMessage);
        builder.setPositiveButton(positiveButtonResId, positiveListener);
        // The negative button is added only when there is a listener, so callers with no listener
        // may pass 0 as its resource id.
        if(negativeListener != null)
            builder.setNegativeButton(negativeButtonResId, negativeListener);
        // Neither the back key nor an outside tap can close it, so it closes only through its
        // buttons, dismissDialog or dismissAll.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The entry is added even if an equal-keyed dialog is already registered. Skipping
        // duplicates is left to callers through containsDialog.
        DialogEntry entry = new DialogEntry(errorInfo, dialogType, dialog);
        activeDialogs.add(entry);

        return dialog;
    }

    /**
     * Matches on channel number (ErrorInfo.code), errCode and type. A null errorCode matches only
     * entries whose errCode is also null. Entries shown without ErrorInfo never match.
     */
    public static boolean containsDialog(int channelNo, String errorCode, DialogType dialogType) {
        if (activeDialogs != null) {
            for (DialogEntry entry : activeDialogs) {
                if (entry.errorCode == null) {
                    continue;
                }
                if (errorCode == null) {
                    if (entry.errorCode.code == channelNo && entry.errorCode.errCode == null && entry.type == dialogType) {
                        return true;
                    }
                } else {
                    if (entry.errorCode.code == channelNo && entry.errorCode.errCode != null && errorCode.equals(entry.errorCode.errCode) && entry.type == dialogType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches by identity and returns the first matching entry's type. If the dialog was never
     * registered or was already removed, it logs an error and returns null.
     */
    public static DialogType getDialogType(Dialog dialog) {
        if (activeDialogs != null) {
            for (DialogEntry entry : activeDialogs) {
                if (dialog == entry.dialog) {
                    return entry.type;
                }
            }
        }
        Logger.logError("dialog type not found!");
        return null;
    }

    /**
     * Same identity lookup as getDialogType. The result is also null for a registered dialog that
     * was shown without ErrorInfo, and in that case no error is logged.
     */
    public static ErrorInfo getErrorCode(Dialog dialog) {
        if (activeDialogs != null) {
            for (DialogEntry entry : activeDialogs) {
                if (dialog == entry.dialog) {
                    return entry.errorCode;
                }
            }
        }
        Logger.logError("errorCode type not found!");
        return null;
    }

    /**
     * Returns -1 both when the dialog isn't registered and when its entry has no ErrorInfo.
     * Otherwise it returns ErrorInfo.code.
     */
    public static int getChannelNo(Dialog dialog) {
        if (activeDialogs != null) {
            for (DialogEntry entry : activeDialogs) {
                if (dialog == entry.dialog) {
                    return entry.errorCode != null ? entry.errorCode.code : -1;
                }
            }
        }
        Logger.logError("channel not found!");
        return -1;
    }

    /**
     * Uses the same key rules as containsDialog but flags only the first matching entry, so later
     * equal-keyed entries keep seeMore false. With no match it only logs an error.
     */
    public static void markSeeMore(int channelNo, String errorCode, DialogType dialogType) {
        if (activeDialogs != null) {
            for (DialogEntry entry : activeDialogs) {
                if (entry.errorCode == null) {
                    continue;
                }
                if (errorCode == null) {
                    if (entry.errorCode.code == channelNo && entry.errorCode.errCode == null && entry.type == dialogType) {
                        entry.seeMore = true;
                        return;
                    }
                } else {
                    if (entry.errorCode.code == channelNo && entry.errorCode.errCode != null && errorCode.equals(entry.errorCode.errCode) && entry.type == dialogType) {
                        entry.seeMore = true;
                        return;
                    }
                }
            }
        }
        // 通常ないです
        Logger.logError("dialog cannot find. channelNo=" + channelNo + " errorCode=" + errorCode + "dialog=" + dialogType);
    }

    /**
     * Returns a new list of the flagged entries in registry order. Adding to or removing from it
     * leaves activeDialogs unchanged.
     */
    public static ArrayList<DialogEntry> getSeeMoreDialogs() {
        if (activeDialogs != null) {

            ArrayList<DialogEntry> seeMoreDialogs = new ArrayList<>();
            for (DialogEntry entry : activeDialogs) {
                if (entry.seeMore) {
                    seeMoreDialogs.add(entry);
                }
            }
            return seeMoreDialogs;
        }
        // 通常ないです
        Logger.logError("see more dialog cannot find.");
        return null;
    }

    /**
     * Collects the flagged entries first and removes them afterwards, because removing from
     * activeDialogs inside its own for-each loop would throw ConcurrentModificationException.
     * Flagged dialogs are only dropped from the registry, not dismissed.
     */
    public static void removeSeeMoreDialogs() {
        if (activeDialogs != null) {
            ArrayList<DialogEntry> seeMoreDialogs = new ArrayList<>();
            for (DialogEntry entry : activeDialogs) {
                if (entry.seeMore) {
                    seeMoreDialogs.add(entry);
                }
            }
            for (DialogEntry entry : seeMoreDialogs) {
                activeDialogs.remove(entry);
            }
        }
    }

    /**
     * Scans the whole list, so if one Dialog was registered twice only the last matching entry is
     * removed. A dialog that isn't registered leaves the list unchanged.
     */
    public static void removeDialog(Dialog dialog) {
        if (activeDialogs != null) {
            DialogEntry target = null;
            for (DialogEntry entry : activeDialogs) {
                if (dialog == entry.dialog) {
                    target = entry;
                }
            }
            if (target != null) {
                activeDialogs.remove(target);
            }
        }
    }

    /**
     * Dismisses only the dialogs still showing, then clears every entry, including those already
     * hidden.
     */
    public static void dismissAll() {
        if (activeDialogs != null) {
            for (DialogEntry entry : activeDialogs) {
                if (entry.dialog != null && entry.dialog.isShowing()) {
                    entry.dialog.dismiss();
                }
            }
            activeDialogs.clear();
        }
    }

    /**
     * Handles null and already-hidden dialogs but leaves the registry alone. For a registered
     * dialog, pair it with removeDialog.
     */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Single OK button with no listener, so tapping it only closes the dialog. The dialog is not
     * registered.
     */
    public static AlertDialog showTurnOffTryAgainDialog(Context context) {

        if (context == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_message_turn_off_try_again);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Not registered. The OK button runs okListener, which may be null, and the dialog then
     * closes.
     */
    public static AlertDialog showOkDialog(Context context, int messageResId, DialogInterface.OnClickListener okListener) {

        if (context == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageResId);
        builder.setPositiveButton(R.string.ok, okListener);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * String overload of the same dialog: the text is shown as given, with no resource lookup.
     */
    public static AlertDialog showOkDialog(Context context, String message, DialogInterface.OnClickListener okListener) {

        if (context == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, okListener);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Cancel has no listener and only closes the dialog. Neither overload registers the dialog.
     */
    public static AlertDialog showOkCancelDialog(Context context, int messageResId, DialogInterface.OnClickListener okListener) {

        if (context == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageResId);
        builder.setPositiveButton(R.string.ok, okListener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static AlertDialog showOkCancelDialog(Context context, String message, DialogInterface.OnClickListener okListener) {

        if (context == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, okListener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Yes runs yesListener. Cancel only closes the dialog, which is not registered.
     */
    public static AlertDialog showDeleteDeviceDialog(Context context, DialogInterface.OnClickListener yesListener) {

        if (context == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_message_delete_device);
        builder.setPositiveButton(R.string.yes, yesListener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static boolean isDialogBlocked() {
        return dialogBlocked;
    }

    /**
     * Only stores the flag. No show method in this class reads it.
     */
    public static void setDialogBlocked(boolean blocked) {
        dialogBlocked = blocked;
    }

    /**
     * Returns nothing, so the caller can't dismiss it from code. It closes only through its
     * buttons.
     */
    public static void showDeletePadDialog(Context context, DialogInterface.OnClickListener positiveListener) {

        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_message_delete_pad_title);
        builder.setMessage(R.string.dialog_message_delete_pad_info);
        builder.setPositiveButton(R.string.pad_use_reset, positiveListener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * The OK button's click listener is replaced after show, so tapping OK runs onClickListener
     * instead of the dialog's own close handling, and the dialog stays open unless that listener
     * closes it.
     */
    public static void showForceVersionUpDialog(Context context, View.OnClickListener onClickListener){

        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.force_version_up_dialog_title);
        builder.setMessage(R.string.force_version_up_dialog_detail);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        // getButton returns null until the dialog has been shown, so this must stay after show().
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onClickListener);
    }

    /**
     * Uses R.layout.review_dialog, inflated with no parent, as the whole content. Logging is
     * skipped when reviewSource is null, but the buttons still work.
     */
    public static void showReviewDialog(Context context, androidx.fragment.app.Fragment reviewSource) {

        if (context == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View reviewDialog = inflater.inflate(R.layout.review_dialog, null);
        builder.setView(reviewDialog);

        // Logs "TRUE" for the review choice, then calls AppUtils.openPlayStore with the dialog's
        // context.
        builder.setPositiveButton(R.string.app_review_dialog_review_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // レビューログ送信
                if (reviewSource != null) {
                    EventLogger.logReview(reviewSource, "TRUE");
                }
                AppUtils.openPlayStore(context);
            }
        });
        // Logs "FALSE" and takes no further action, and the dialog closes.
        builder.setNegativeButton(R.string.app_review_dialog_later_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // レビューログ送信
                if (reviewSource != null) {
                    EventLogger.logReview(reviewSource, "FALSE");
                }
                //何もしない
            }
        });
        AlertDialog reviewDialogAlert = builder.create();
        reviewDialogAlert.setCanceledOnTouchOutside(false);
        reviewDialogAlert.show();
    }
}
