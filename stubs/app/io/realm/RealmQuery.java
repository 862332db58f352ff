// Stand-in for Realm's io.realm.RealmQuery (the Realm database library): conditions and the sort order
// are evaluated on the model fields of the given name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return compare(fieldName, value, c -> c == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return compare(fieldName, value, c -> c == 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return compare(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return compare(fieldName, value, c -> c >= 0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(clazz, fieldName);
        Comparator<Object> ascending = (a, b) -> ((Comparable) Realm.get(field, a)).compareTo(Realm.get(field, b));
        order = (sortOrder == Sort.DESCENDING) ? ascending.reversed() : ascending;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        // Unlike Realm's live results, this list is a snapshot taken now: rows added or deleted
        // later do not show in it.
        List<E> rows = new ArrayList<>();
        synchronized (realm) {
            for (Object row : realm.table(clazz)) {
                if (conditions.stream().allMatch(condition -> condition.test(row))) {
                    rows.add((E) row);
                }
            }
        }
        if (order != null) {
            rows.sort(order);
        }
        return new RealmResults<>(realm, rows);
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }

    private RealmQuery<E> compare(String fieldName, Number value, IntPredicate test) {
        Field field = Realm.field(clazz, fieldName);
        conditions.add(row -> test.test(Long.compare(((Number) Realm.get(field, row)).longValue(), value.longValue())));
        return this;
    }
}
