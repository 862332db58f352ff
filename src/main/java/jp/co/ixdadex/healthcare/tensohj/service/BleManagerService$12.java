/*
 * Picks the two flags passed to BleManagerService.setBondParameters from the stored terminal mode.
 * Automatic or unset uses the stored create and remove values, mode1 gives (true, false), and
 * every other mode gives (true, true). In automatic mode the table fills the stored values only
 * while both are still null. A default value in either of them falls back to (true, false). The
 * chosen mode string is finally recorded in TerminalPreferences.createBondValue.
 */
package jp.co.ixdadex.healthcare.tensohj.service;

import android.os.Build;

import java.util.ArrayList;

import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.settings.BleDeviceState;
import jp.co.ixdadex.healthcare.tensohj.settings.NewestSettingLoader;
import jp.co.ixdadex.healthcare.tensohj.settings.TerminalPreferences;

/**
 * Applies the bond settings of the terminal mode (TerminalPreferences) to the access library. In
 * automatic mode the phone-model table (NewestSettingLoader) decides them once, and the result is
 * kept in TerminalPreferences. Started by BleManagerService.onCreate. (The class is not named after
 * this file, whose name javac gives to an anonymous class of BleManagerService.)
 */
final class TerminalParameterTask implements Runnable {
    final BleManagerService this$0;

    TerminalParameterTask(BleManagerService this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        String str = TerminalPreferences.getMode(this.this$0.getApplicationContext());
        // A null mode counts as automatic, and str is rewritten to the automatic string so the
        // field set at the end never receives null.
        if (str == null || str.equals(this.this$0.getResources().getString(R.string.terminal_mode_automatic))) {
            ArrayList<BleDeviceState> loadSettings;
            str = this.this$0.getApplicationContext().getString(R.string.terminal_mode_automatic);
            // The table is read only while neither value is stored; once written, later runs reuse
            // them.
            if (TerminalPreferences.getCreateBond(this.this$0.getApplicationContext()) == null && TerminalPreferences.getRemoveBond(this.this$0.getApplicationContext()) == null) {
                BleDeviceState.FLAG_SET.intValue();
                BleDeviceState.FLAG_UNSET.intValue();
                NewestSettingLoader loader = new NewestSettingLoader(this.this$0.getApplicationContext());
                loadSettings = loader.loadSettings();
                boolean found = false;
                int createBondFlag = 0;
                int removeBondFlag = 0;
                // A null table leaves found false, which stores the default string for both
                // values.
                if (loadSettings != null) {
                    Logger.logDebug("setTerminalParameter() android.os.Build.MODEL:" + Build.MODEL);
                    String str2;
                    // Rows are scanned in list order and the first qualifying row for this model
                    // wins, so a DEFAULT row listed before a matching version row takes
                    // precedence.
                    for (BleDeviceState bleDeviceState2 : loadSettings) {
                        String str3 = Build.MODEL;

                        Logger.logStart();
                        // A row without a name is compared as an empty string.
                        if (bleDeviceState2.name != null) {
                            Logger.logEnd("mTerminal:" + bleDeviceState2.name);
                            str2 = bleDeviceState2.name;
                        } else {
                            Logger.logEnd("mTerminal:");
                            str2 = "";
                        }
                        if (str3.equals(str2)) {
                            // A row qualifies when its version equals SDK_INT as text, such as
                            // "33" on API 33, or equals DEFAULT in any letter case.
                            if ((bleDeviceState2.getOsVersion2() != null) && (String.valueOf(android.os.Build.VERSION.SDK_INT).equals(bleDeviceState2.getOsVersion2()))) {
                                Logger.logDebug("MODEL:" + Build.MODEL + " Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
                                createBondFlag = bleDeviceState2.getCreateBondFlag();
                                removeBondFlag = bleDeviceState2.getRemoveBondFlag();
                            }
                            else {
                                if ((bleDeviceState2.getOsVersion2() != null) && (bleDeviceState2.getOsVersion2().equalsIgnoreCase("DEFAULT"))) {
                                    Logger.logDebug("MODEL:" + Build.MODEL + " DEFAULT");
                                    createBondFlag = bleDeviceState2.getCreateBondFlag();
                                    removeBondFlag = bleDeviceState2.getRemoveBondFlag();
                                } else {
                                    Logger.logDebug("MODEL:" + Build.MODEL + " no DEFAULT, do nothing.");
                                    // This row is skipped and the search continues with the next
                                    // one.
                                    continue;
                                }
                            }
                            // 最初に一致した端末設定を採用する
                            found = true;
                            break;
                        }
                    }
                }

                if (found) {
                    // Only a flag of 1 maps to the true string; 0 or any other value maps to
                    // false.
                    TerminalPreferences.setCreateBond(this.this$0.getApplicationContext(), createBondFlag == 1 ? this.this$0.getResources().getString(R.string.terminal_parameter_true) : this.this$0.getResources().getString(R.string.terminal_parameter_false));
                    TerminalPreferences.setRemoveBond(this.this$0.getApplicationContext(), removeBondFlag == 1 ? this.this$0.getResources().getString(R.string.terminal_parameter_true) : this.this$0.getResources().getString(R.string.terminal_parameter_false));
                } else {
                    // With no qualifying row, both values are stored as the default string.
                    TerminalPreferences.setCreateBond(this.this$0.getApplicationContext(), this.this$0.getResources().getString(R.string.terminal_parameter_default));
                    TerminalPreferences.setRemoveBond(this.this$0.getApplicationContext(), this.this$0.getResources().getString(R.string.terminal_parameter_default));
                }
            }
            // A default string in either setting yields the same pair as mode1.
            if (TerminalPreferences.getCreateBond(this.this$0.getApplicationContext()).equals(this.this$0.getResources().getString(R.string.terminal_parameter_default)) || TerminalPreferences.getRemoveBond(this.this$0.getApplicationContext()).equals(this.this$0.getResources().getString(R.string.terminal_parameter_default))) {
                BleManagerService.setBondParameters(true, false);
            } else {
                // Otherwise each flag is true only when its stored string equals the true string.
                BleManagerService.setBondParameters(this.this$0.getResources().getString(R.string.terminal_parameter_true).equals(TerminalPreferences.getCreateBond(this.this$0.getApplicationContext())), this.this$0.getResources().getString(R.string.terminal_parameter_true).equals(TerminalPreferences.getRemoveBond(this.this$0.getApplicationContext())));
            }
        } else if (str.equals(this.this$0.getResources().getString(R.string.terminal_mode_mode1))) {
            BleManagerService.setBondParameters(true, false);
        } else {
            // Every mode other than automatic and mode1 enables both flags.
            BleManagerService.setBondParameters(true, true);
        }
        TerminalPreferences.createBondValue = str;
    }
}
