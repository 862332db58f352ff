// Stand-in for Realm's io.realm.RealmObject (the Realm database library): the base class of models.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
