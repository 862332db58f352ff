/*
 * Base for reading XML data with an XmlPullParser: the constructor sets the parser up on a UTF-8
 * stream, and parse() walks every event up to END_DOCUMENT, passing each start and end tag name to
 * the subclass hooks onStartTag and onEndTag. Inside those hooks a subclass pulls element text or
 * attributes through readText, readInt, readBoolean and readAttribute, which advance the same
 * shared parser. parse also counts tag nesting and rejects a document whose tags don't balance,
 * and every failure surfaces as XmlPullParserException.
 */
package jp.co.ixdadex.healthcare.tensohj.settings;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;

/**
 * XML記述データ読み取りの共通部。
 */
public abstract class XmlDataReader {
    /** XMLPullParser */
    protected XmlPullParser parser = null;
    /** タグの深さ */
    private int tagDepth;

    /**
     * コンストラクタ
     */
    XmlDataReader(final InputStream iso) {
        Logger.logStart();
        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            // Namespace-aware parsing makes getName return the local name without a prefix, which
            // is what the hooks receive.
            xmlPullParserFactory.setNamespaceAware(true);
            xmlPullParserFactory.setValidating(false);
            parser = xmlPullParserFactory.newPullParser();
            // The stream is decoded as UTF-8 whatever encoding the XML declaration names.
            parser.setInput(iso, "utf-8");
        } catch (XmlPullParserException xppException) {
            Logger.logError("XmlPullParserException " + xppException.getMessage());
            // The error is only logged; if newInstance or newPullParser failed, parser stays null
            // and parse() later throws.
            return;
        }

        Logger.logEnd();
    }

    /**
     * XMLからデータを読み込む
     *
     * @exception XmlPullParserException XmlPullParser例外
     */
    protected void parse() throws XmlPullParserException {
        Logger.logStart();

        // Reports a failed setup as XmlPullParserException rather than a NullPointerException.
        if (parser == null) {
            Logger.logError("xmlPullParser is null");
            throw new XmlPullParserException("xmlPullParser is null");
        }

        try {
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                Logger.logStart("eventType:" + eventType);

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // tagDepth rises on each START_TAG and falls on each END_TAG: for
                        // <a><b/></a> it goes 1, 2, 1, 0, since an empty-element tag is reported
                        // as both a start and an end.
                        tagDepth++;
                        break;
                    case XmlPullParser.END_TAG:
                        tagDepth--;
                        break;
                    default:
                        break;
                }

                Logger.logEnd("mTagCount:" + tagDepth);

                // Read for every event, but only start and end tags reach the hooks below.
                String tag = parser.getName();
                Logger.logDebug("tag:" + tag);

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // A hook may advance the parser through the read helpers, but only over a
                        // TEXT event; tags it skips are never counted in tagDepth and the final
                        // balance check would fail.
                        onStartTag(tag);
                        break;
                    case XmlPullParser.END_TAG:
                        onEndTag(tag);
                        break;
                    default:
                        break;
                }

                // 次のイベントを取得する
                eventType = parser.next();
            }

        } catch (XmlPullParserException xppException) {
            Logger.logError("XmlPullParserException " + xppException.getMessage());
            throw xppException;
        } catch (NullPointerException npException) {
            // A NullPointerException from a hook or parser call is rewrapped with its message, so
            // callers handle one exception type.
            Logger.logError("NullPointerException " + npException.getMessage());
            throw new XmlPullParserException("NullPointerException:" + npException.getMessage());
        } catch (IOException ioException) {
            Logger.logError("IOException " + ioException.getMessage());
            throw new XmlPullParserException("IOException:" + ioException.getMessage());
        }

        // 始まりと終わりの<>が同じ数か判定
        if (tagDepth != 0) {
            Logger.logError("start and end tag is not same");
            throw new XmlPullParserException("start and end tag is not same");
        }

        Logger.logEnd();
    }

    /**
     * 開始タグがきたときの処理
     *
     * @param element XMLの要素
     * @exception IOException IO例外
     * @exception XmlPullParserException XmlPullParser例外
     */
    protected abstract void onStartTag(final String element)
            throws IOException, XmlPullParserException;

    /**
     * 終了タグを処理する
     *
     * @param element XMLの要素
     */
    protected abstract void onEndTag(final String element);

    // ===== 読み取り（共通）
    /**
     * テキストから文字列を読み取る。テキストから読めなかった場合は例外発生
     *
     * @return 読み取った文字列
     * @exception IOException IO例外
     * @exception XmlPullParserException XmlPullParser例外
     */
    protected final String readText() throws IOException, XmlPullParserException {
        Logger.logStart();

        // Advances one event, so the event right after the start tag must be text: an empty
        // element such as <name></name> yields END_TAG and throws, while "  abc " gives "abc".
        if (parser.next() == XmlPullParser.TEXT) {
            Logger.logEnd();
            return parser.getText().trim();
        }

        Logger.logDebug("XmlPullParserException");
        throw new XmlPullParserException("readStringFromText");
    }

    /**
     * テキストから整数を読み取る。テキストから読めなかった場合は例外発生。<br>
     * 数字型に変換できなかった場合はNumberFormatExceptionから例外に変換し、
     * 例外発生。
     *
     * @return 読み取った整数
     * @exception IOException IO例外
     * @exception XmlPullParserException XmlPullParser例外
     */
    protected final Integer readInt() throws IOException, XmlPullParserException {
        Logger.logStart();

        if (parser.next() == XmlPullParser.TEXT) {
            try {
                // Example: " 42 " trims to 42; "4.2" or "" throws NumberFormatException, which is
                // logged and ends in the XmlPullParserException below.
                Integer readData = Integer.valueOf(parser.getText().trim());
                Logger.logEnd();
                return readData;
            } catch (NumberFormatException nfException) {
                Logger.logError("NumberFormatException:" + nfException.getMessage());
            }
        }
        Logger.logDebug("XmlPullParserException");
        throw new XmlPullParserException("readIntFromText()");
    }

    /**
     * テキストからBoolean値を読み取る。"yes/true/no/false" を大文字小文字を区別せず判定。テキストから読めなかった場合は例外発生。
     *
     * @return 読み取ったBool値
     * @exception IOException IO例外
     * @exception XmlPullParserException XmlPullParser例外
     */
    protected final Integer readBoolean() throws IOException, XmlPullParserException {
        Logger.logStart();
        // 「true」「false」を数字の「1」「0」に置き換えて読み取りする。
        // 「yes」「no」も読み取りする。
        if (parser.next() == XmlPullParser.TEXT) {
            // Case-insensitive: "TRUE" and "yes" give 1, "no" and "False" give 0; any other word
            // such as "on" falls through to the exception.
            String strType = parser.getText().trim();
            // true
            if (strType.equalsIgnoreCase("Yes")) {
                Logger.logEnd("end text is yes");
                return 1;
            } else if (strType.equalsIgnoreCase("True")) {
                Logger.logEnd("end text is true");
                return 1;
            } else if (strType.equalsIgnoreCase("No")) {
                Logger.logEnd("end text is no");
                return 0;
            } else if (strType.equalsIgnoreCase("False")) {
                Logger.logEnd("end text is false");
                return 0;
            }
        }

        Logger.logDebug("XmlPullParserException");
        throw new XmlPullParserException("readBoolFromText()");
    }

    /**
     * 要素の属性から文字列を読み取る。見つからなかった場合に例外発生
     *
     * @param attrName 属性
     * @return 読み取った文字列
     * @exception XmlPullParserException XmlPullParser例外
     */
    protected final String readAttribute(final String attrName) throws XmlPullParserException {
        Logger.logStart();
        // getAttributeCount is -1 unless the current event is START_TAG, so this must be called
        // from onStartTag before the parser moves on; otherwise the loop is skipped and it throws.
        for (int loop = 0; loop < parser.getAttributeCount(); loop++) {
            // Names are trimmed and compared ignoring case; the first match wins and its value is
            // returned untrimmed.
            if (parser.getAttributeName(loop).trim().equalsIgnoreCase(attrName)) {
                Logger.logEnd();
                return parser.getAttributeValue(loop);
            }
        }
        Logger.logDebug("XmlPullParserException");
        throw new XmlPullParserException("readStringFromAttribute() attrName:" + attrName);
    }
}
