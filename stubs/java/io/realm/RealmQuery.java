// Stand-in for Realm's query: equality filters over the stored objects of one class.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class RealmQuery<E extends RealmModel> {
    private final Store store;
    private final Class<E> type;
    private final List<Object[]> filters = new ArrayList<>();

    RealmQuery(Store store, Class<E> type) {
        this.store = store;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        filters.add(new Object[] {fieldName, value});
        return this;
    }

    List<E> matches() {
        List<E> result = new ArrayList<>();
        for (E object : store.all(type)) {
            boolean match = true;
            for (Object[] filter : filters) {
                // Field names are checked only here, for each stored object, so a wrong name
                // passes while the class is empty; Realm checks it in equalTo.
                match &= filter[1].equals(Store.get(field(type, (String) filter[0]), object));
            }
            if (match) result.add(object);
        }
        return result;
    }

    public E findFirst() {
        List<E> result = matches();
        return result.isEmpty() ? null : result.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, Sort.ASCENDING);
    }

    static Field field(Class<?> type, String name) {
        for (Field field : Store.fields(type)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException("No field " + name + " in " + type.getSimpleName());
    }
}
