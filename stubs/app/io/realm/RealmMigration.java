// Stand-in for Realm's io.realm.RealmMigration (the Realm database library). The stand-in keeps models
// as JSON by field name, so no schema migration step is ever called and none is declared.
package io.realm;

public interface RealmMigration {
}
