/*
 * Declares an empty final class with no fields or methods.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.util;

public final class Defaults {
}
