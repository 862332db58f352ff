/*
 * Process-wide holder for the bound BleManagerService and its IBinder, shared by everyone who
 * calls getInstance.
 */
package jp.co.ixdadex.healthcare.tensohj.settings;

import android.os.IBinder;

import jp.co.ixdadex.healthcare.tensohj.service.BleManagerService;

/**
 * サービス保持クラス
 */
public final class ServiceHolder {
    /**
     * Singleton instance.
     */
    private static final ServiceHolder INSTANCE = new ServiceHolder();

    /** バインダを保持 */
    public IBinder binder;

    /**
     * サービス
     */
    public BleManagerService service;

    /**
     * シングルトン化
     */
    private ServiceHolder() {
        // do nothing
    }

    /**
     * 唯一のインスタンスを返す。
     *
     * @return インスタンス
     */
    public static ServiceHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Clears service.
     */
    public final void clear() {
        // Nulls both references at once, so after clear() neither field refers to the service
        // until assigned again.
        service = null;
        binder = null;
    }
}
