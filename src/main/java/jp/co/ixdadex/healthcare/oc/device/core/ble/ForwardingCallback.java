/*
 * Subclasses FlagNode so that a library FlagNode can be handed around under this type, carrying
 * the node's value and forwarding attach, sendBigQuery and canHandle to it. wrap is the only path
 * that sets the delegate; objects built with the public constructors have none, so their attach
 * and sendBigQuery do nothing and canHandle returns false.
 */
package jp.co.ixdadex.healthcare.oc.device.core.ble;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;
import jp.co.ixdadex.healthcare.upload.RequestParams;

/**
 * 微力ライブラリ内のFlagNodeのラップです<br>
 * 
 * 処理はラップ元のFlagNodeに委譲します。<br>
 */
public final class ForwardingCallback extends FlagNode {

    /** 元FlagNode */
    FlagNode delegate = null;
    
    /**
     * デフォルトコンストラクタ<br>
     */
    public ForwardingCallback() {
    }

    /**
     * コンストラクタ<br>
     * 
     * @param arg0 値
     */
    public ForwardingCallback(long arg0) {
        super(arg0);
    }

    /**
     * ラップされるFlagNodeを指定し、ラップされたインスタンスを生成して返します。<br>
     * 
     * @param node ラップされるFlagNode
     * @return 本クラスのインスタンス（引数がnullの場合はnull）
     */
    public static ForwardingCallback wrap(FlagNode node) {
        if (node == null) {
            return null;
        }
        return new ForwardingCallback(node);
    }
    
    /**
     * ラップ元のFlagNodeの値を引き継いでインスタンスを生成します。<br>
     * 
     * @param node ラップ元のFlagNode
     */
    private ForwardingCallback(FlagNode node) {
        // The node's value is copied into the superclass at construction, and the node itself is
        // kept for forwarding.
        super(node.getValue());
        delegate = node;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void attach(RequestParams params, String key) {
        // Without a delegate the call is dropped instead of falling back to the superclass.
        if (delegate != null) {
            delegate.attach(params, key);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void sendBigQuery(
            String host,
            String servletName,
            String parameters,
            String subdir,
            String prefixFile
    ) {
        if (delegate != null) {
            delegate.sendBigQuery(host, servletName, parameters, subdir, prefixFile);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canHandle(String host, String servletName, String serverHost, int serverPort) {
        // Returns false when there is no delegate rather than using the superclass answer.
        return delegate == null ? false : delegate.canHandle(host, servletName, serverHost, serverPort);
    }
    
}
