/*
 * Realm schema function that sets filterIdTmp to an empty string on each object it is applied to,
 * through one shared INSTANCE.
 */
package fr.ralvonix.looq.model.migration;

import io.realm.DynamicRealmObject;
import io.realm.RealmObjectSchema;

final class FilterIdInitializer implements RealmObjectSchema.Function {

    public static final FilterIdInitializer INSTANCE = new FilterIdInitializer();

    FilterIdInitializer() {}

    @Override
    public final void apply(DynamicRealmObject obj) {
        obj.setString("filterIdTmp", "");
    }

}
