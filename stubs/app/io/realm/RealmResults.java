// Stand-in for Realm's io.realm.RealmResults (the Realm database library): the objects a RealmQuery
// found, in its order. They are the Realm's own objects, so changes made to them inside a transaction
// are written by commitTransaction.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        boolean deleted = !rows.isEmpty();
        realm.delete(rows);
        rows.clear();
        return deleted;
    }
}
