/*
 * Migration object handed to the treatment history Realm configuration; its body declares nothing.
 */
package jp.co.ixdadex.healthcare.tensohj.analytics;

import io.realm.RealmMigration;

public final class TreatmentHistoryMigration implements RealmMigration {
}
