/*
 * Restricts a delegate mediator to a whitelist of classes. The constructor keeps only the allowed
 * classes that the delegate itself lists. Every per-class method first checks that set through e,
 * then passes the call unchanged to the delegate. a() filters the delegate's schema map down to
 * the same set. With a null delegate the set is empty and c() returns true.
 */
package io.realm.internal.b;

import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Util;
import io.realm.internal.c_2;
import io.realm.internal.n;
import io.realm.internal.o;
import io.realm.internal.p;
import io.realm.r;
import io.realm.x;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mediator subset that only allows classes from a given whitelist.
 */
public final class b_2 extends o {

    /**
     * The delegate; when null, the allowed set stays empty.
     */
    private final o a;
    private final Set<Class<? extends x>> b;

    /**
     * Allowed classes the delegate does not list are dropped without error; for example, allowing
     * {A, B} against a delegate listing {A, C} leaves {A}.
     */
    public b_2(o delegate, Collection<Class<? extends x>> allowedClasses) {
        this.a = delegate;
        Set<Class<? extends x>> allowedClassesGuard = new HashSet<>();

        if (delegate != null) {
            // Only include the subset of classes that both the delegate knows and the original whitelist allows.
            Set<Class<? extends x>> mediatorClasses = delegate.b();
            for (Class<? extends x> possibleClass : allowedClasses) {
                if (mediatorClasses.contains(possibleClass)) {
                    allowedClassesGuard.add(possibleClass);
                }
            }
        }
        // Made read-only so the set that b() hands out cannot be changed by callers.
        this.b = Collections.unmodifiableSet(allowedClassesGuard);
    }

    @Override
    public Map<Class<? extends x>, OsObjectSchemaInfo> a() {
        Map<Class<? extends x>, OsObjectSchemaInfo> filteredMap = new HashMap<>();
        Map<Class<? extends x>, OsObjectSchemaInfo> delegateSchemas = a.a();
        for (Map.Entry<Class<? extends x>, OsObjectSchemaInfo> entry : delegateSchemas.entrySet()) {
            if (b.contains(entry.getKey())) {
                filteredMap.put(entry.getKey(), entry.getValue());
            }
        }
        return filteredMap;
    }

    @Override
    public c_2 a(Class<? extends x> clazz, OsSchemaInfo schemaInfo) {
        // Called only for its exception: the whitelist check must pass before the delegate is
        // asked.
        e(clazz);
        return a.a(clazz, schemaInfo);
    }

    @Override
    public String a(Class<? extends x> clazz) {
        e(clazz);
        return a.b(clazz);
    }

    @Override
    public <E extends x> E a(Class<E> clazz,
                                             Object baseRealm,
                                             p row,
                                             c_2 columnInfo,
                                             boolean acceptDefaultValue,
                                             List<String> excludeFields) {
        e(clazz);
        return a.a(clazz, baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
    }

    @Override
    public Set<Class<? extends x>> b() {
        // Return the guarded whitelist
        return b;
    }

    @Override
    public <E extends x> E a(r realm, E obj, boolean update, Map<x, n> cache) {
        // The whitelist check uses the class that Util.a derives from the object's runtime class.
        e(Util.a(obj.getClass()));
        return a.a(realm, obj, update, cache);
    }

    @Override
    public boolean c() {
        if (a == null) {
            return true;
        } else {
            return a.c();
        }
    }

    private void e(Class<? extends x> clazz) {
        // Unlike the combining mediator, a rejected class here raises IllegalArgumentException.
        if (!b.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
    }
}
