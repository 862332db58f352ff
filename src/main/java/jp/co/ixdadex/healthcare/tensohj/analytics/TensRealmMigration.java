package jp.co.ixdadex.healthcare.tensohj.analytics;

import io.realm.w;

/**
 * データベースのマイグレーション処理.
 */
public final class TensRealmMigration implements w {

    /**
     * Constructor.
     */
    public TensRealmMigration() {
    }
}
