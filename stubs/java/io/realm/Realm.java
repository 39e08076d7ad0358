// Stand-in for Realm (io.realm, not served; its core is Android-only native code): one open
// database, backed by the shared Store of its configuration's file.
package io.realm;

import android.content.Context;

import java.io.File;

public final class Realm {
    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    static File getFilesDir() {
        return filesDir;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(Store.open(configuration));
    }

    public void close() {
        store.release();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(store, type);
    }

    /**
     * No write lock is taken here, so changes made outside a transaction are kept, while Realm
     * throws for them.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        store.save();
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.copyOrUpdate(object);
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        return Store.copy(object);
    }
}
