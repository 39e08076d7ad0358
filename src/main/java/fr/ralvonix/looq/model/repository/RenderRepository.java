package fr.ralvonix.looq.model.repository;

import fr.ralvonix.looq.model.realm.Render;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data access for Render objects over one Realm instance passed in by the caller. Writes run in
 * their own transaction on that instance.
 */
public final class RenderRepository {

    private Realm realm;

    public RenderRepository(@NotNull Realm realmDb) {
        Intrinsics.checkParameterIsNotNull(realmDb, "realmDb");
        this.realm = realmDb;
    }

    @Nullable
    public final Render findById(long id) {
        // Returns null when no Render has this id.
        return this.realm.where(Render.class).equalTo("id", id).findFirst();
    }

    @NotNull
    public final Render save(@NotNull Render render) {
        Intrinsics.checkParameterIsNotNull(render, "render");
        this.realm.beginTransaction();
        // Inserts or replaces the row by id. The detached copy returned afterwards is not bound to
        // the Realm, so callers can change it outside a transaction.
        Render renderToSave = this.realm.copyToRealmOrUpdate(render);
        this.realm.commitTransaction();
        return this.realm.copyFromRealm(renderToSave);
    }

    @NotNull
    public final RealmResults<Render> findAllSortedById() {
        // Highest id first.
        return this.realm.where(Render.class).findAll().sort("id", Sort.DESCENDING);
    }

    public final void delete(@NotNull Render render) {
        Intrinsics.checkParameterIsNotNull(render, "render");
        this.realm.beginTransaction();
        // Looks up the managed row inside the transaction, so a detached object can be passed; an
        // unknown id commits an empty transaction.
        Render it = this.findById(render.getId());
        if (it != null) {
            it.deleteFromRealm();
        }
        this.realm.commitTransaction();
    }

}
