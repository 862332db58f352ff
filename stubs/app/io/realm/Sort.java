// Stand-in for Realm's io.realm.Sort (the Realm database library).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
