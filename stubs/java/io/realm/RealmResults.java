// Stand-in for Realm's results: a live list, queried again on every read.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

public final class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query, fieldName, sortOrder);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<E> current() {
        List<E> list = query.matches();
        // The sort field is checked only on a read that has matches, against the first match's
        // class, while Realm checks it in sort().
        if (sortField != null && !list.isEmpty()) {
            java.lang.reflect.Field field = RealmQuery.field(list.get(0).getClass(), sortField);
            list.sort((a, b) -> ((Comparable) Store.get(field, a)).compareTo(Store.get(field, b)));
            if (sortOrder == Sort.DESCENDING) Collections.reverse(list);
        }
        return list;
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    // One query per pass, rather than one per element
    @Override
    public java.util.Iterator<E> iterator() {
        return current().iterator();
    }
}
