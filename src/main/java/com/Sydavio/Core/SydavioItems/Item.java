/*
 * Base for stored records: each subclass keeps its columns in the shared _cv map and supplies a
 * display name through getFullName.
 */
package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;

import com.Sydavio.Core.DbAdapter;

import java.util.List;

public abstract class Item {
    protected ContentValues _cv = new ContentValues(40);

    public long getId() {
        if (!_cv.containsKey("_id")) return -1;
        return _cv.getAsLong("_id");
    }

    public ContentValues getContentValues(List<String> excludeKeys) {
        return DbAdapter.getContentValues(_cv, excludeKeys);
    }

    /**
     * Returns the live map, so edits made by the caller change this item.
     */
    public ContentValues getContentValues() {
        return _cv;
    }

    public abstract String getFullName();
}
