package jp.co.ixdadex.healthcare.tensohj.analytics;

import io.realm.w;

/**
 * Passed to the TreatmentHistory configuration; declares no members of its own.
 */
public final class TreatmentHistoryMigration implements w {
}
