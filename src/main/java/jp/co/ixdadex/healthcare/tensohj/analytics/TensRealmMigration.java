package jp.co.ixdadex.healthcare.tensohj.analytics;

import io.realm.RealmMigration;

/**
 * データベースのマイグレーション処理.
 */
public final class TensRealmMigration implements RealmMigration {

    /**
     * Constructor.
     */
    public TensRealmMigration() {
    }
}
