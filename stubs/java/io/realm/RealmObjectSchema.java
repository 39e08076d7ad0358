// Stand-in for Realm's class schema during a migration: field changes over the stored rows.
package io.realm;

import java.util.HashMap;
import java.util.List;

public final class RealmObjectSchema {
    private final List<HashMap<String, Object>> rows;

    RealmObjectSchema(List<HashMap<String, Object>> rows) {
        this.rows = rows;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // fieldType is ignored and each row gets null, even where the field exists, which Realm
        // rejects.
        for (HashMap<String, Object> row : rows) row.put(fieldName, null);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        for (HashMap<String, Object> row : rows) row.remove(fieldName);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        for (HashMap<String, Object> row : rows) row.put(newFieldName, row.remove(currentFieldName));
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (HashMap<String, Object> row : rows) function.apply(new DynamicRealmObject(row));
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
