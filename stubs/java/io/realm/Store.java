// Stand-in for Realm's native storage core (not served; Android-only). One Store per database
// file: the objects of each model class, kept as live instances and written to the file as plain
// field maps on every commit.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Store {
    private static final Map<String, Store> open = new HashMap<>();

    private final File file;
    private long version;
    private HashMap<String, ArrayList<HashMap<String, Object>>> rows = new HashMap<>();
    private final Map<String, List<RealmModel>> objects = new HashMap<>();
    private int users;

    private Store(File file) {
        this.file = file;
    }

    /**
     * A later configuration for the same path reuses the first Store and its version and
     * migration, while Realm throws when two configurations for one file differ.
     */
    static synchronized Store open(RealmConfiguration config) {
        File file = config.getFile();
        Store store = open.get(file.getAbsolutePath());
        if (store == null) {
            store = new Store(file);
            store.load(config);
            open.put(file.getAbsolutePath(), store);
        }
        store.users++;
        return store;
    }

    synchronized void release() {
        synchronized (Store.class) {
            if (--users == 0) open.remove(file.getAbsolutePath());
        }
    }

    @SuppressWarnings("unchecked")
    private void load(RealmConfiguration config) {
        version = config.getSchemaVersion();
        if (!file.exists()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            long stored = in.readLong();
            rows = (HashMap<String, ArrayList<HashMap<String, Object>>>) in.readObject();
            // Without a migration, an older file opens as it is, even after the schema changed,
            // and a file newer than the set version opens too; Realm throws in both cases.
            if (stored < version && config.getMigration() != null) {
                config.getMigration().migrate(new DynamicRealm(rows), stored, version);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open " + file, e);
        }
        save();
    }

    synchronized void save() {
        for (Map.Entry<String, List<RealmModel>> entry : objects.entrySet()) {
            ArrayList<HashMap<String, Object>> table = new ArrayList<>();
            for (RealmModel object : entry.getValue()) table.add(toRow(object));
            rows.put(entry.getKey(), table);
        }
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeLong(version);
            out.writeObject(rows);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    synchronized <E extends RealmModel> List<E> all(Class<E> type) {
        List<RealmModel> list = objects.get(type.getSimpleName());
        if (list == null) {
            list = new ArrayList<>();
            ArrayList<HashMap<String, Object>> table = rows.get(type.getSimpleName());
            if (table != null) {
                for (HashMap<String, Object> row : table) list.add(fromRow(type, row));
            }
            objects.put(type.getSimpleName(), list);
        }
        @SuppressWarnings("unchecked")
        List<E> result = new ArrayList<>((List<E>) list);
        return result;
    }

    synchronized <E extends RealmModel> E copyOrUpdate(E object) {
        @SuppressWarnings("unchecked")
        Class<E> type = (Class<E>) object.getClass();
        Field key = null;
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) key = field;
        }
        if (key == null) throw new IllegalArgumentException(type.getSimpleName() + " has no @PrimaryKey");
        for (E managed : all(type)) {
            if (get(key, managed).equals(get(key, object))) {
                // Fields are copied shallowly, so a linked object or list is shared, while Realm
                // copies linked objects into the database.
                if (managed != object) copyFields(object, managed);
                return managed;
            }
        }
        E managed = copy(object);
        if (managed instanceof RealmObject) ((RealmObject) managed).store = this;
        objects.get(type.getSimpleName()).add(managed);
        return managed;
    }

    synchronized void delete(RealmModel object) {
        List<RealmModel> list = objects.get(object.getClass().getSimpleName());
        // Only the list entry goes, so the object stays usable, while Realm invalidates a deleted
        // object.
        if (list != null) list.remove(object);
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E copy(E object) {
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(Object from, Object to) {
        for (Field field : fields(from.getClass())) {
            try {
                field.set(to, field.get(from));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private HashMap<String, Object> toRow(RealmModel object) {
        HashMap<String, Object> row = new HashMap<>();
        for (Field field : fields(object.getClass())) row.put(field.getName(), get(field, object));
        return row;
    }

    private RealmModel fromRow(Class<? extends RealmModel> type, Map<String, Object> row) {
        try {
            RealmModel object = type.getDeclaredConstructor().newInstance();
            for (Field field : fields(type)) {
                if (row.containsKey(field.getName())) field.set(object, row.get(field.getName()));
            }
            if (object instanceof RealmObject) ((RealmObject) object).store = this;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
