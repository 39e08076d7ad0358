// Stand-in for Realm's schema during a migration.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class RealmSchema {
    private final Map<String, ArrayList<HashMap<String, Object>>> rows;

    RealmSchema(Map<String, ArrayList<HashMap<String, Object>>> rows) {
        this.rows = rows;
    }

    public RealmObjectSchema get(String className) {
        // A class never saved to this file gives null.
        ArrayList<HashMap<String, Object>> table = rows.get(className);
        return table == null ? null : new RealmObjectSchema(table);
    }
}
