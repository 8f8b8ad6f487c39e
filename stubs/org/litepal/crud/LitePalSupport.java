// Part of the small LitePal replacement over android.database.sqlite: base class of stored
// models. A model declares its own "id" field (long); save() writes the new row id there.
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {

    /**
     * Inserts this model, or updates its row when its id is > 0.
     */
    public boolean save() {
        return LitePal.store(this);
    }
}
