/*
 * Declares an empty callback interface with no methods, usable only as a type.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.listener;

public interface CommandCallback {
}
