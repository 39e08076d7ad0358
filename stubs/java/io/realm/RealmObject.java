// Stand-in for Realm's managed object base class.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient Store store;

    public final void deleteFromRealm() {
        store.delete(this);
    }
}
