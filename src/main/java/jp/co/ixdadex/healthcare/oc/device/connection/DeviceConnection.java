/*
 * Declares a final FileLogger subclass that adds no members of its own.
 */
package jp.co.ixdadex.healthcare.oc.device.connection;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FileLogger;

public final class DeviceConnection extends FileLogger {
}
