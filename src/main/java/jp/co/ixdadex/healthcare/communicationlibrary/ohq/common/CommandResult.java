/*
 * Empty class with no members; OhqDeviceManager uses it as its superclass.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.common;

public class CommandResult {
}
