/*
 * Holds a private byte array exposed through getData, plus package-visible index, length and
 * buffer fields.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq;

public class OhqFrame {
    private byte[] data;
    private static final String TAG = "f";

    int index;
    int length;
    byte[] buffer;

    public final byte[] getData() {
        return data;
    }
}
