/*
 * Turns a terminal settings XML stream into a list of BleDeviceState entries, one per osVer
 * element. The base XmlDataReader drives parsing and calls onStartTag and onEndTag for each
 * element. onStartTag fills the entry held in currentSettings from the child elements, and
 * onEndTag appends it to osVersions when its osVer closes. The most recent terminal text is
 * carried across entries, so each osVer takes the name from the terminal element read before it.
 */
package jp.co.ixdadex.healthcare.tensohj.settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

public final class TerminalSettingsParser extends XmlDataReader {
    /**
     * Filled in document order, one entry per closed osVer. For example, two terminal blocks with
     * two osVer elements each give four entries.
     */
    ArrayList<BleDeviceState> osVersions = new ArrayList<>();
    private BleDeviceState currentSettings = new BleDeviceState();
    /**
     * Stays null until a terminal element is read and is never reset, so a later osVer with no
     * terminal element of its own reuses the earlier name.
     */
    private String terminalName = null;

    TerminalSettingsParser(InputStream inputStream) {
        super(inputStream);
    }

    @Override // jp.co.ixdadex.healthcare.tensohj.settings.XmlDataReader
    public final void parse() throws XmlPullParserException {
        Logger.logStart();
        // Logger.logEnd is not reached when super.parse throws, as no finally block surrounds the
        // call.
        super.parse();
        Logger.logEnd();
    }

    @Override // jp.co.ixdadex.healthcare.tensohj.settings.XmlDataReader
    protected final void onStartTag(String str) throws IOException, XmlPullParserException {
        Logger.logStart();
        // Tag names are matched exactly and case-sensitively with String.equals, so
        // "bleGuardTimeout" with a lower-case o matches no branch. A tag that matches no branch is
        // ignored apart from the log calls.
        if (str.equals("terminal")) {
            this.terminalName = readText();
        } else if (str.equals("osVer")) {
            // Each osVer element starts a new settings entry for the current terminal
            this.currentSettings = new BleDeviceState();
            // When no terminal element came first, name keeps whatever value a new BleDeviceState
            // starts with.
            if (this.terminalName != null) {
                Logger.logDebug("setTerminal() terminal:".concat(String.valueOf(this.terminalName)));
                this.currentSettings.name = this.terminalName;
            }
            // The OS version comes from the ver attribute of the osVer element itself, not from
            // its text.
            String osVersion = readAttribute("ver");
            Logger.logDebug("setOsVersion() osVersion:".concat(String.valueOf(osVersion)));
            this.currentSettings.osVersion = osVersion;
        } else if (str.equals("bleUnstableConnectionTimeout")) {
            // Each value is written into the currentSettings field named on the right, as it
            // stands. These branches need currentSettings to be non-null, which holds only between
            // an osVer start tag and its end tag.
            Integer value = readInt();
            Logger.logDebug("setBleUnstableConnectionTimeout() bleUnstableConnectionTimeout:"
                    .concat(String.valueOf(value)));
            this.currentSettings.firmwareRevision = value;
        } else if (str.equals("bleUnstableConnectionRetryCount")) {
            Integer value = readInt();
            Logger.logDebug("setBleUnstableConnectionRetryCount() setBleUnstableConnectionRetryCount:"
                    .concat(String.valueOf(value)));
            this.currentSettings.signalStrength = value;
        } else if (str.equals("bleConnectionLimit")) {
            Integer value = readInt();
            Logger.logDebug("setBleConnectionLimit() bleConnectionLimit:"
                    .concat(String.valueOf(value)));
            this.currentSettings.batteryLevel = value;
        } else if (str.equals("bleParallelConnectionLimit")) {
            Integer value = readInt();
            Logger.logDebug("setBleParallelConnectionLimit() bleParallelConnectionLimit:"
                    .concat(String.valueOf(value)));
            this.currentSettings.errorCode = value;
        } else if (str.equals("bleOsMessageFromBluetooth")) {
            // Flag elements are read with readBoolean, which returns an Integer that is stored as
            // is. Number and text elements use readInt and readText.
            Integer value = readBoolean();
            Logger.logDebug("setBleOsMessageFromBluetooth() bleOsMessageFromBluetooth:"
                    .concat(String.valueOf(value)));
            this.currentSettings.linkState = value;
        } else if (str.equals("bleConnectionOptimizationTimeOut")) {
            Integer value = readInt();
            Logger.logDebug("setBleConnectionOptimizationTimeout() bleConnectionOptimizationTimeout:"
                    .concat(String.valueOf(value)));
            this.currentSettings.connectState = value;
        } else if (str.equals("bleGuardTimeOut")) {
            Integer value = readInt();
            Logger.logDebug("setBleGuardTimeout() bleGuardTimeout:".concat(String.valueOf(value)));
            this.currentSettings.dataCount = value;
        } else if (str.equals("bleCallRefreshFlag")) {
            Integer value = readBoolean();
            Logger.logDebug("setBleCallRefreshFlag() bleCallRefreshFlag:"
                    .concat(String.valueOf(value)));
            this.currentSettings.pairingCount = value;
        } else if (str.equals("bleCallCreateBondFlag")) {
            Integer value = readBoolean();
            Logger.logDebug("setBleCallRefreshFlag() bleCallCreateBondFlag:"
                    .concat(String.valueOf(value)));
            this.currentSettings.createBondFlag = value;
        } else if (str.equals("bleCallRemoveBondFlag")) {
            Integer value = readBoolean();
            Logger.logDebug("setBleCallRemoveBondFlag() bleCallRemoveBondFlag:"
                    .concat(String.valueOf(value)));
            this.currentSettings.removeBondFlag = value;
        } else if (str.equals("ohqBlockComWriteTimeInterval")) {
            Integer value = readInt();
            Logger.logDebug("setOhqBlockComWriteTimeInterval() ohqBlockComWriteTimeInterval:"
                    .concat(String.valueOf(value)));
            this.currentSettings.retryCount = value;
        } else if (str.equals("bleCallCreateBondAdvancedSetting")) {
            // The AdvancedSetting elements keep their raw text, stored without further parsing.
            String value = readText();
            Logger.logDebug("setBleCallCreateBondDetails() bleCallCreateBondFlag:"
                    .concat(String.valueOf(value)));
            this.currentSettings.address = value;
        } else if (str.equals("bleCallCreateBondLimit")) {
            Integer value = readInt();
            Logger.logDebug("setBleCallCreateBondLimit() bleCallCreateBondLimit:"
                    .concat(String.valueOf(value)));
            this.currentSettings.bondTimeout = value;
        } else if (str.equals("bleCallRefreshAdvancedSetting")) {
            String value = readText();
            Logger.logDebug("setBleCallRefreshDetails() bleCallRefreshDetails:"
                    .concat(String.valueOf(value)));
            this.currentSettings.modelCode = value;
        } else if (str.equals("bleCallRemoveBondAdvancedSetting")) {
            String value = readText();
            Logger.logDebug("setBleCallRemoveBondDetails() bleCallRemoveBondDetails:"
                    .concat(String.valueOf(value)));
            this.currentSettings.hardwareRevision = value;
        } else if (str.equals("bleAutoPairFlag")) {
            Integer value = readBoolean();
            Logger.logDebug("setBleAutoPairingFlag() bleAutoPairingFlag:"
                    .concat(String.valueOf(value)));
            this.currentSettings.scanMode = value;
        } else if (str.equals("bleAutoPairFlagAdvancedSetting")) {
            String value = readText();
            Logger.logDebug("setBleAutoPairingDetails() bleAutoPairingDetails:"
                    .concat(String.valueOf(value)));
            this.currentSettings.serialNumber = value;
        } else if (str.equals("bleAutoSetPinFlag")) {
            Integer value = readBoolean();
            Logger.logDebug("setBleAutoPinCodeInputFlag() bleAutoPinCodeInputFlag:"
                    .concat(String.valueOf(value)));
            this.currentSettings.flags = value;
        } else if (str.equals("bleAutoSetPinFlagAdvancedSetting")) {
            String value = readText();
            Logger.logDebug("setBleAutoPinCodeInputDetails() bleAutoPinCodeInputDetails:"
                    .concat(String.valueOf(value)));
            this.currentSettings.label = value;
        }
        Logger.logEnd();
    }

    @Override // jp.co.ixdadex.healthcare.tensohj.settings.XmlDataReader
    protected final void onEndTag(String str) {
        // Only osVer end tags take effect; every other end tag is ignored.
        Logger.logDebug("parseEndTag() start");
        if (str.equals("osVer")) {
            // The finished entry joins the list, and the reference is cleared, so the next osVer
            // must create a fresh object before more settings are stored. A second osVer end tag
            // with no new start tag in between would add null.
            this.osVersions.add(this.currentSettings);
            this.currentSettings = null;
        }
    }
}
