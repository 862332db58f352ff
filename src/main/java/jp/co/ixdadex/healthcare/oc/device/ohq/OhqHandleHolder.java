package jp.co.ixdadex.healthcare.oc.device.ohq;

import jp.co.ixdadex.healthcare.communicationlibrary.ohq.OhqFrame;

/**
 * {@link OhqFrame}に対するハンドルです。<br>
 * {@link OhqFrame}のインスタンスを保持します。
 *
 */
public final class OhqHandleHolder {
    /** 内部で保持しているインスタンス */
    private OhqFrame handle = null;
    
    /**
     * @param handle OhqFrame
     */
    OhqHandleHolder(OhqFrame handle) {
        // Package-private, so only classes in this package can create a holder for a frame.
        this.handle = handle;
    }
}
