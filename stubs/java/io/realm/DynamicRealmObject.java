// Stand-in for Realm's untyped object during a migration: one stored row.
package io.realm;

import java.util.Map;

public final class DynamicRealmObject {
    private final Map<String, Object> row;

    DynamicRealmObject(Map<String, Object> row) {
        this.row = row;
    }

    public void setString(String fieldName, String value) {
        row.put(fieldName, value);
    }
}
