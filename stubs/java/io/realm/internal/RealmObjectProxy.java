// Stand-in for Realm's generated-proxy interface; no class implements it here.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
