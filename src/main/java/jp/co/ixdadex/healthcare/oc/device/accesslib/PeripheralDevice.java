/*
 * Holds one discovered device: its driver, UUID, advertised local name, signal strength and two
 * hex group IDs parsed from the name. initialize validates its inputs and fills this object in
 * place. copy and fromBundle both go through it, returning this on success, or null with the
 * fields untouched. setLocalName parses names made of a prefix, an underscore, two four-digit hex
 * groups and a suffix, and toBundle exports the fields.
 */
package jp.co.ixdadex.healthcare.oc.device.accesslib;

import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ixdadex.healthcare.oc.device.ohq.OhqDevice;

public class PeripheralDevice {

    public Object driver;
    public String uuid;
    public String localName;
    String groupIncludedGroupId;
    public int rssi;
    private String groupId;

    /**
     * Capture-group numbers in the local-name pattern; 0 is the whole match.
     */
    enum MatchIndex {
        MatchingBody(0),
        PrefixMatchIndex(1),
        DeviceGroupIDMatchIndex(2),
        DeviceGroupIncludedGroupIDMatchIndex(3);

        final int index;
        MatchIndex(final int index) {
            this.index = index;
        }
    }

    public PeripheralDevice() {
        this.localName = "";
    }

    /**
     * Overwrites this object with the other device's fields instead of creating a new one, and
     * must pass the same checks as initialize.
     */
    final PeripheralDevice copy(final PeripheralDevice aPeripheralDevice) {
        PeripheralDevice result = null;
        if (aPeripheralDevice == null)  {
            return null;
        }
        result = this.initialize(aPeripheralDevice.driver, aPeripheralDevice.uuid,
                aPeripheralDevice.localName, aPeripheralDevice.rssi);
        return result;
    }

    /**
     * Reads the keys "uuid" and "localName" from the Bundle; driver and rssi come from the
     * arguments.
     */
    public final PeripheralDevice fromBundle(final Object aDriver, final Bundle aPeripheralDevice, final int rssi) {
        PeripheralDevice result = null;
        if (aPeripheralDevice == null)  {
            return null;
        }
        result = this.initialize(aDriver, aPeripheralDevice.getString("uuid"), aPeripheralDevice.getString("localName"), rssi);
        return result;
    }

    /**
     * Each failed check breaks out of the do-while(false) with result still null, so nothing is
     * assigned unless the driver is an OhqDevice, the UUID and name are non-empty, RSSI is
     * non-zero and the name contains the pattern.
     */
    private PeripheralDevice initialize(final Object aDriver, final String aUUID, final String aLocalName, final int anRSSI) {
        PeripheralDevice result = null;
        Pattern regex;
        Matcher matchies;

        do {
            if (!(aDriver instanceof OhqDevice)) {
                ConnectLog.error("aDriver cannot be null");
                break;
            }
            if ((aUUID == null) || (aUUID.length() == 0)) {
                ConnectLog.error("aUUIDString cannot be null");
                break;
            }
            if ((aLocalName == null) || (aLocalName.length() == 0)) {
                ConnectLog.error("aLocalName cannot be null");
                break;
            }
            if (anRSSI == 0) {
                ConnectLog.error("anRSSI cannot be [0]");
                break;
            }

            // Example: "AB_1234abcdX" matches with prefix "AB", group IDs "1234" and "abcd", and
            // suffix "X".
            regex = Pattern.compile("(.+?)_([0-9a-fA-F]{4}?)([0-9a-fA-F]{4}?)(.+?)");
            matchies = regex.matcher(aLocalName);
            if (!matchies.find()) {
                ConnectLog.error("device group included group ID unmatched.");
                break;
            }

            result = this;
            this.driver = aDriver;
            this.uuid = aUUID;
            this.setLocalName(aLocalName);
            this.rssi = anRSSI;

            ConnectLog.debug("New peripheral device. UUID:" + aUUID + " LocalName:" + aLocalName + " RSSI:" + anRSSI);
        } while (false);

        return result;
    }

    public final boolean isConnected() {
        // Driver state 3 is treated as connected.
        return (this.driver != null) && (3 == ((OhqDevice) this.driver).getStatus());
    }

    /**
     * Stores the name and its two group IDs only when the pattern is found and the name differs
     * from the current one; a name without a match leaves all three fields as they were.
     */
    public final void setLocalName(final String aLocalName) {
        Pattern regex = Pattern.compile("(.+?)_([0-9a-fA-F]{4}?)([0-9a-fA-F]{4}?)(.+?)");
        Matcher matchies = regex.matcher(aLocalName);
        String localName = aLocalName;

        if (MatchIndex.DeviceGroupIncludedGroupIDMatchIndex.index > matchies.groupCount()) {
            localName = null;
        }

        if (matchies.find() && !this.localName.equals(localName)) {
            this.localName = localName;

            if (localName != null) {
                this.groupId
                        = matchies.group(MatchIndex.DeviceGroupIDMatchIndex.index);
                this.groupIncludedGroupId
                        = matchies.group(MatchIndex.DeviceGroupIncludedGroupIDMatchIndex.index);
            } else {
                this.groupId = null;
                this.groupIncludedGroupId = null;
            }
        }
    }

    /**
     * Writes under capitalized keys such as "UUID" and "LocalName"; the group IDs are null until a
     * matching name has been stored.
     */
    public final Bundle toBundle() {
        Bundle result = new Bundle();
        result.putString("UUID", this.uuid);
        result.putString("LocalName", this.localName);
        result.putString("GroupID", this.groupId);
        result.putString("GroupIncludedGroupID", this.groupIncludedGroupId);
        result.putInt("RSSI", this.rssi);
        return result;
    }
}
