// Part of the small LitePal replacement over android.database.sqlite: a where/order query
// chain ending in find or findFirst. The strings are SQL fragments; values are bound to ?.
package org.litepal;

import java.util.List;

public class FluentQuery {
    private String where;
    private String[] args;
    private String order;

    /**
     * The clause first, then one argument per ? in it.
     */
    public FluentQuery where(String... conditions) {
        where = conditions[0];
        args = LitePal.args(conditions);
        return this;
    }

    public FluentQuery order(String column) {
        order = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return LitePal.query(modelClass, where, args, order, null);
    }

    /**
     * The first matching row, or null.
     */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = LitePal.query(modelClass, where, args, order, "1");
        return list.isEmpty() ? null : list.get(0);
    }
}
