// Stand-in for Realm's io.realm.internal.RealmObjectProxy (the Realm database library): the interface of
// the generated proxy classes. The stand-in makes no proxies, so no model ever implements it.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
