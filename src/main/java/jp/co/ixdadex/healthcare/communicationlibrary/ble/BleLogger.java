package jp.co.ixdadex.healthcare.communicationlibrary.ble;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FileLogger;

/**
 * Static front for logging. Every call goes to FileLogger with "[BLE]" as the first tag and the
 * caller's tag second, so one prefix marks all output routed through here. Arguments are passed on
 * unchanged.
 */
public final class BleLogger {

    /** AndroidLogger用TAG文字列. */
    private static final String TAG = "[BLE]";
    /***************************************************************************************************
     * 機能: ロガーtypeV出力処理(横取り用メソッド)<p>
     *
     * @param tag       ロガーに指定されたタグ文字列
     * @param msg       処理メッセージ
     * @param tr        処理中に発生した例外クラス
     * @param args       可変長引数へのオブジェクトリスト
     *
     * @return なし<br>
     ***************************************************************************************************/
    public static void verbose(String tag, String msg, Throwable tr, Object... args) {
        FileLogger.warnWithThrowable(TAG, tag, msg, tr, args);

    }
    /*******************************************************************************
     * 機能: ロガーtypeV出力処理(横取り用メソッド)<p>
     *
     * @param tag       ロガーに指定されたタグ文字列
     * @param msg       処理メッセージ
     * @param args       可変長引数へのオブジェクトリスト
     *
     * @return なし<br>
     *******************************************************************************/
    public static void verbose(String tag, String msg, Object... args) {
        // A verbose message without a throwable goes to FileLogger's status output.
        FileLogger.status(TAG, tag, msg, args);
    }

    /*******************************************************************************
     * 機能: ロガーtypeD出力処理(横取り用メソッド)<p>
     *
     * @param tag       ロガーに指定されたタグ文字列
     * @param msg       処理メッセージ
     * @param tr        処理中に発生した例外クラス
     * @param args       可変長引数へのオブジェクトリスト
     *
     * @return なし<br>
     *******************************************************************************/
    public static void debug(String tag, String msg, Throwable tr, Object... args) {
        FileLogger.errorWithThrowable(TAG, tag, msg, tr, args);
    }
    /*******************************************************************************
     * 機能: ロガーtypeD出力処理(横取り用メソッド)<p>
     *
     * @param tag       ロガーに指定されたタグ文字列
     * @param msg       処理メッセージ
     * @param args       可変長引数へのオブジェクトリスト
     *
     * @return なし<br>
     *******************************************************************************/
    public static void debug(String tag, String msg, Object... args) {
        // A debug message without a throwable goes to FileLogger's info output.
        FileLogger.info(TAG, tag, msg, args);
    }

    /*******************************************************************************
     * 機能: ロガーtypeW出力処理(横取り用メソッド)<p>
     *
     * @param tag       ロガーに指定されたタグ文字列
     * @param msg       処理メッセージ
     * @param args       可変長引数へのオブジェクトリスト
     *
     * @return なし<br>
     *******************************************************************************/
    public static void warning(String tag, String msg, Object... args) {
        FileLogger.warn(TAG, tag, msg, args);
    }

    /*******************************************************************************
     * 機能: ロガーtypeE出力処理(横取り用メソッド)<p>
     *
     * @param tag       ロガーに指定されたタグ文字列
     * @param msg       処理メッセージ
     * @param args       可変長引数へのオブジェクトリスト
     *
     * @return なし<br>
     *******************************************************************************/
    public static void error(String tag, String msg, Object... args) {
        FileLogger.error(TAG, tag, msg, args);
    }

}
