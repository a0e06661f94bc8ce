/*
 * Holds one keyword-list setting of a project as column values in the inherited _cv map. It is
 * filled either from a database row or from a server keyword-list assignment paired with its
 * keyword definition and owning project. Getters read the columns back by name, and toString,
 * which getFullName reuses, builds the display text from list name, label and value.
 */
package com.Sydavio.Core.SydavioItems;

import android.database.Cursor;

import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.Date;

public class ProjectSetting extends Item {
    private static final String TAG = "ProjectSetting";

    /**
     * Joins list name and label in toString.
     */
    private final static String SEPARATOR = ";";


    public ProjectSetting(Cursor cursor) {
        super();

        // Reads the row under the cursor, moving to the first row only if the cursor has not been
        // positioned yet.
        if ((cursor != null) && (cursor.isBeforeFirst())) {
            cursor.moveToFirst();
        }  //  moveToFirst()

        _cv.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
        _cv.put("modified_time", cursor.getLong(cursor.getColumnIndex("modified_time")));
        _cv.put("list_name", cursor.getString(cursor.getColumnIndex("list_name")));
        _cv.put("list_type", cursor.getLong(cursor.getColumnIndex("list_type")));
        _cv.put("label", cursor.getString(cursor.getColumnIndex("label")));
        _cv.put("value", cursor.getString(cursor.getColumnIndex("value")));
        _cv.put("keyword_index", cursor.getLong(cursor.getColumnIndex("keyword_index")));
        _cv.put("project_key", cursor.getLong(cursor.getColumnIndex("project_key")));

    }  //  constructor


    /**
     * Leaves _id and modified_time unset, so setId and setModified must be called before anything
     * reads them; getModified would otherwise unbox a missing value and throw
     * NullPointerException.
     */
    public ProjectSetting(
            MobileMessages.GetProjectSettingsResponseKeywordListAssignment assignmentInfo
            , MobileMessages.GetKeywordDefinitionsResponseKeywordDefinition keywordDefInfo
            , Project project) {
        super();

        _cv.put("list_name", JavaUtils.newNonNullString(assignmentInfo.KeywordListId));
        _cv.put("list_type", assignmentInfo.KeywordListType);
        _cv.put("label", JavaUtils.newNonNullString((keywordDefInfo.KeywordName)));
        _cv.put("value", keywordDefInfo.KeywordType);
        _cv.put("keyword_index", keywordDefInfo.KeywordIndex);
        // Links the setting to the project by the project's local row id.
        _cv.put("project_key", project.getId());

    }  //  constructor


    public void setId(long id) {
        _cv.put("_id", id);
    }  //  setId()

    /**
     * Requires a non-null Date and stores it as epoch milliseconds.
     */
    public void setModified(Date modified) {
        if (_cv.containsKey("modified_time")) {
            _cv.remove("modified_time");
        }
        _cv.put("modified_time", modified.getTime());
    }  //  setModified()

    public long getModified() {
        return _cv.getAsLong("modified_time");
    }  //  getModified()

    public Date getModifiedDate() {
        return new Date(getModified());
    }  //  getModifiedDate()


    public String getListName() {
        return _cv.getAsString("list_name");
    }  //  getListName()

    /**
     * ContentValues converts the stored number with intValue, so a column value beyond the int
     * range is truncated.
     */
    public int getListType() {
        return _cv.getAsInteger("list_type");
    }  //  getListType()

    public String getLabel() {
        return _cv.getAsString("label");
    }  //  getLabel()

    public String getValue() {
        return _cv.getAsString("value");
    }  //  getValue()

    public int getKeywordIndex() {
        return _cv.getAsInteger("keyword_index");
    }  //  getKeywordIndex()

    public long getProjectKey() {
        return _cv.getAsLong("project_key");
    }  //  getProjectKey()


    @Override
    public String getFullName() {
        return toString();
    }  //  getFullName()

    /**
     * With list "L", label "X" and a non-empty value, the result is "L;X"; when the value is null
     * or empty, it is just "L".
     */
    @Override
    public String toString() {
        String s = null;

        if (_cv != null) {
            String value = getValue();
            if ((value != null) && (value.length() != 0)) {
                s = getListName() + SEPARATOR + getLabel();
            } else {
                s = getListName();
            }  //  if
        } else {
            s = super.toString();
        }  //  if

        return s;
    }  //  toString()

}  //  class ProjectSetting
