// Stand-in for Realm's io.realm.Realm (the Realm database library, whose native engine does not load on
// this JVM). The objects of each configuration are kept as JSON, read by reflection over the model
// fields, in a file of the configuration's name under the app's files dir. Instances of one file are
// shared and counted, as Realm does, so a write through one is seen by all; commitTransaction writes
// the file and cancelTransaction reads it back.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm implements Closeable {
    private static Context applicationContext;
    private static final Map<String, Realm> openRealms = new HashMap<>();

    private final RealmConfiguration configuration;
    private final File file;
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    private long fileStamp;
    private int references;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration, File file) {
        this.configuration = configuration;
        this.file = file;
        load();
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    // A file replaced from outside (a restored backup) is read anew.
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        File file = new File(applicationContext.getFilesDir(), configuration.getRealmFileName());
        Realm realm = openRealms.get(file.getPath());
        // Unlike Realm, which caches instances per thread, one instance per file path serves all
        // threads.
        if (realm == null || (!realm.inTransaction && realm.fileStamp != stamp(file))) {
            realm = new Realm(configuration, file);
            openRealms.put(file.getPath(), realm);
        }
        realm.references++;
        return realm;
    }

    public synchronized void beginTransaction() {
        // Only sets a flag: unlike Realm, it neither waits for other writers nor throws when a
        // transaction is already open.
        inTransaction = true;
    }

    public synchronized void commitTransaction() {
        // Writes the whole store even when no transaction was begun, where Realm throws
        // IllegalStateException.
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
                JSONArray rows = new JSONArray();
                for (Object row : table.getValue()) {
                    rows.put(encode(row));
                }
                json.put(table.getKey().getName(), rows);
            }
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot replace " + file);
            }
            fileStamp = stamp(file);
        } catch (Exception e) {
            throw new RealmException("Could not write " + file, e);
        } finally {
            inTransaction = false;
        }
    }

    public synchronized void cancelTransaction() {
        inTransaction = false;
        // Rather than rolling back, reloading builds new objects for every row, so objects
        // obtained earlier from this instance are no longer its own and later changes to them are
        // not saved.
        load();
    }

    public synchronized <E extends RealmModel> E copyToRealm(E object) {
        // No open transaction is required and a duplicate primary key is simply added, where Realm
        // throws; the returned copy is a plain object, not a managed proxy.
        E copy = copy(object);
        table(object.getClass()).add(copy);
        return copy;
    }

    public synchronized <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        Field primaryKey = null;
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                primaryKey = field;
            }
        }
        if (primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        // As with copyToRealm, no open transaction is checked.
        E copy = copy(object);
        List<Object> table = table(object.getClass());
        for (int i = 0; i < table.size(); i++) {
            if (Objects.equals(get(primaryKey, table.get(i)), get(primaryKey, object))) {
                table.set(i, copy);
                return copy;
            }
        }
        table.add(copy);
        return copy;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public boolean isClosed() {
        synchronized (Realm.class) {
            return references <= 0;
        }
    }

    @Override
    public void close() {
        synchronized (Realm.class) {
            if (--references == 0) {
                openRealms.remove(file.getPath(), this);
            }
        }
    }

    synchronized List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    synchronized void delete(Collection<?> objects) {
        for (List<Object> table : tables.values()) {
            table.removeIf(row -> objects.stream().anyMatch(object -> object == row));
        }
    }

    private void load() {
        tables.clear();
        fileStamp = stamp(file);
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                Class<?> clazz = Class.forName(name, true, Realm.class.getClassLoader());
                JSONArray rows = json.getJSONArray(name);
                for (int i = 0; i < rows.length(); i++) {
                    table(clazz).add(decode(clazz, rows.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            // Any read failure, malformed JSON or an unknown class name included, leaves the store
            // empty when deleteRealmIfMigrationNeeded is set; the file itself stays until the next
            // commit overwrites it, unlike Realm, which deletes it on a schema mismatch.
            tables.clear();
            if (!configuration.shouldDeleteRealmIfMigrationNeeded()) {
                throw new RealmException("Could not read " + file, e);
            }
        }
    }

    private static long stamp(File file) {
        return file.exists() ? file.lastModified() * 31 + file.length() : -1;
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        try {
            return (E) decode(object.getClass(), encode(object));
        } catch (Exception e) {
            throw new RealmException("Could not copy " + object.getClass(), e);
        }
    }

    private static JSONObject encode(Object object) throws Exception {
        JSONObject json = new JSONObject();
        for (Field field : fields(object.getClass())) {
            Object value = field.get(object);
            if (value instanceof byte[]) {
                JSONArray bytes = new JSONArray();
                for (byte b : (byte[]) value) {
                    bytes.put(b);
                }
                value = bytes;
            } else if (value instanceof List) {
                JSONArray rows = new JSONArray();
                for (Object row : (List<?>) value) {
                    rows.put(encode(row));
                }
                value = rows;
            }
            json.put(field.getName(), value == null ? JSONObject.NULL : value);
        }
        return json;
    }

    private static Object decode(Class<?> clazz, JSONObject json) throws Exception {
        Object object = clazz.getDeclaredConstructor().newInstance();
        for (Field field : fields(clazz)) {
            String name = field.getName();
            Class<?> type = field.getType();
            if (json.isNull(name)) {
                continue;
            } else if (type == byte[].class) {
                JSONArray bytes = json.getJSONArray(name);
                byte[] value = new byte[bytes.length()];
                for (int i = 0; i < value.length; i++) {
                    value[i] = (byte) bytes.getInt(i);
                }
                field.set(object, value);
            } else if (List.class.isAssignableFrom(type)) {
                Class<?> rowClass = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                JSONArray rows = json.getJSONArray(name);
                RealmList<Object> value = new RealmList<>();
                for (int i = 0; i < rows.length(); i++) {
                    value.add(decode(rowClass, rows.getJSONObject(i)));
                }
                field.set(object, value);
            } else if (type == int.class || type == Integer.class) {
                field.set(object, json.getInt(name));
            } else if (type == long.class || type == Long.class) {
                field.set(object, json.getLong(name));
            } else {
                field.set(object, json.get(name));
            }
        }
        return object;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String fieldName) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RealmException("Could not read " + field, e);
        }
    }
}
