// Stand-in for Realm's untyped view of a file during a migration: its stored rows by class name.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DynamicRealm {
    private final Map<String, ArrayList<HashMap<String, Object>>> rows;

    DynamicRealm(Map<String, ArrayList<HashMap<String, Object>>> rows) {
        this.rows = rows;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(rows);
    }
}
