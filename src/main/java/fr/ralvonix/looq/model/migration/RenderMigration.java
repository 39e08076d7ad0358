/*
 * Realm migration for the Render schema, run for databases at version 0 that have a Render class.
 * It replaces filterId with a new String field holding an empty value.
 */
package fr.ralvonix.looq.model.migration;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import kotlin.jvm.internal.Intrinsics;

public final class RenderMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        Intrinsics.checkParameterIsNotNull(realm, "realm");
        RealmSchema schema = realm.getSchema();
        if (oldVersion == 0) {
            RealmObjectSchema renderSchema = schema.get("Render");
            if (renderSchema != null) {
                // Recreates filterId as a String field filled with an empty value.
                renderSchema.addField("filterIdTmp", String.class);
                renderSchema.removeField("filterId");
                renderSchema.transform(FilterIdInitializer.INSTANCE);
                // The rename comes after removeField, because the name filterId is not free while
                // the old field still exists.
                renderSchema.renameField("filterIdTmp", "filterId");
            }
        }
    }

}
