/*
 * Plain holder of a count, a label and a flag byte.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

public final class OhqDeviceAttributes {

    int         count               = 0;
    String      label               = "";
    byte        flags               = 0;
}
