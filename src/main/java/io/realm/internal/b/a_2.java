/*
 * Combines several mediators into one by building, in the constructor, a map from each model class
 * to the mediator that lists it, then routing every per-class call through e to that mediator. A
 * second map, from the name each mediator's b(clazz) gives to the class, catches two different
 * classes that share one name. Whole-schema calls go to all delegates instead: a() merges every
 * delegate's schema map, and c() needs every delegate to agree. The class map is fixed after
 * construction, so b() reports exactly the classes seen there.
 */
package io.realm.internal.b;

import io.realm.exceptions.RealmException;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Util;
import io.realm.internal.c_2;
import io.realm.internal.n;
import io.realm.internal.o;
import io.realm.internal.p;
import io.realm.r;
import io.realm.x;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mediator that can combine multiple sources of mediators into one.
 */
public final class a_2 extends o {

    /**
     * Name-to-class index, filled only during construction; it is what finds name collisions
     * across mediators.
     */
    private final Map<String, Class<? extends x>> b = new HashMap<>();
    private final Map<Class<? extends x>, o> a;

    /**
     * Mediators are processed in argument order. If the same class comes from two mediators under
     * the same name, the later mediator replaces the earlier one in the class map. If two
     * different classes report the same name, construction fails: for example, A from the first
     * mediator and B from the second, both named "Dog".
     */
    public a_2(o... mediators) {
        Map<Class<? extends x>, o> mediatorsByClass = new HashMap<>();
        for (o mediator : mediators) {
            // For each Realm class the mediator knows, we check whether the internal name is already in use
            // or not. If the same class is provided twice (e.g. if the exact same module is added twice),
            // then we will silently ignore this.
            Set<Class<? extends x>> classes = mediator.b();
            for (Class<? extends x> clazz : classes) {
                String internalName = mediator.b(clazz);
                Class<? extends x> existingClazz = b.get(internalName);
                if (existingClazz == null || existingClazz.equals(clazz)) {
                    mediatorsByClass.put(clazz, mediator);
                    b.put(internalName, clazz);
                } else {
                    throw new IllegalStateException(String.format("It is not allowed for two different model classes " +
                                    "to share the same internal name in Realm. " +
                                    "The classes %s and %s are being included from the modules '%s' " +
                                    "and '%s' and they share the same internal name '%s'.",
                            existingClazz,
                            clazz,
                            mediatorsByClass.get(existingClazz),
                            mediator,
                            internalName));
                }
            }
        }
        // Wrapped read-only so routing cannot change after construction.
        a = Collections.unmodifiableMap(mediatorsByClass);
    }

    @Override
    public Map<Class<? extends x>, OsObjectSchemaInfo> a() {
        // Each mediator appears in a.values() once per class it owns, so its map is merged more
        // than once; putAll on identical keys keeps one entry per class.
        Map<Class<? extends x>, OsObjectSchemaInfo> objectSchemaInfoMap = new HashMap<>();
        for (o mediator : a.values()) {
            objectSchemaInfoMap.putAll(mediator.a());
        }
        return objectSchemaInfoMap;
    }

    @Override
    public c_2 a(Class<? extends x> clazz, OsSchemaInfo schemaInfo) {
        return e(clazz).a(clazz, schemaInfo);
    }

    @Override
    public String a(Class<? extends x> clazz) {
        return e(clazz).b(clazz);
    }

    @Override
    public <E extends x> E a(Class<E> clazz, Object baseRealm,
                                             p row,
                                             c_2 columnInfo,
                                             boolean acceptDefaultValue,
                                             List<String> excludeFields) {
        return e(clazz).a(clazz, baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
    }

    @Override
    public Set<Class<? extends x>> b() {
        return a.keySet();
    }

    @Override
    public <E extends x> E a(r realm, E obj, boolean update,
                                       Map<x, n> cache) {
        // The owning mediator is found from the class Util.a derives from the object's runtime
        // class, not from obj.getClass() directly.
        return e(Util.a(obj.getClass())).a(realm, obj, update, cache);
    }

    @Override
    public boolean c() {
        // True only when every routed delegate's c() returns true; a combination with no classes
        // returns true.
        for (Map.Entry<Class<? extends x>, o> entry : a.entrySet()) {
            if (!entry.getValue().c()) {
                return false;
            }
        }
        return true;
    }

    // Finds the mediator handling this class
    private o e(Class<? extends x> clazz) {
        // A class not registered in the constructor raises RealmException naming the class, so
        // callers never receive a null mediator.
        o mediator = a.get(clazz);
        if (mediator == null) {
            throw new RealmException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
        return mediator;
    }

}
