// Stand-in for Realm's io.realm.RealmList (the Realm database library): a plain list of model objects,
// stored inside the object that holds it.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}
