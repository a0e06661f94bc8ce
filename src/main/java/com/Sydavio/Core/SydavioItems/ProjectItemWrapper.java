/*
 * Wraps one project item, which may be a note, a punch list item or an action item, so callers can
 * handle the three kinds through one type. Each constructor routes the item through
 * setProjectItem, which stores it in _projectItem and caches its content values. The typed fields
 * are then filled either directly by the typed constructors or through instanceof checks in
 * setSpecificProjectItem. Generic getters forward to _projectItem and return -1 or null when
 * nothing is wrapped, while type-specific getters test the typed fields in a fixed order.
 * getStatusColor combines the status type, the due date and the latest discussion action to pick a
 * color resource, and equals compares wrappers by guid.
 */
package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import androidx.core.content.ContextCompat;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.R;

import java.util.Date;
import java.util.List;

/**
 * Extends ProjectItem, yet every overridden getter reads from the wrapped item rather than from
 * inherited state, apart from the _cvProjectItem copy made in setProjectItem.
 */
public class ProjectItemWrapper extends ProjectItem {
    private static final String TAG = "ProjectItemWrapper";


    /**
     * Target of all generic delegation; null makes the wrapper invalid (isValid false), and the
     * getters then return their -1 or null defaults.
     */
    private ProjectItem _projectItem = null;
    /**
     * Typed views of the same object; a field is non-null only when the wrapped item has that
     * type, and getDescription, getProjectItem and isInUseByUpload test them in the order note,
     * punch list item, action item.
     */
    private Note _note = null;
    private PunchListItem _pli = null;
    private ActionItem _actionItem = null;

    public ProjectItemWrapper(long id) {
        super();
        setProjectItem(DbAdapter.getInstance().getProjectItem(id, getItemType()));
        setSpecificProjectItem();
    }  //  constructor

    public ProjectItemWrapper(Cursor cursor) {
        super();

        if (cursor == null) {
            Log.e(TAG, "Null cursor in ProjectItemWrapper");
            return;
        }

        // Moves to the first row only when the cursor has not been positioned yet; otherwise the
        // row under the cursor is used, so callers iterating a result set must position the cursor
        // before constructing.
        if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }

        int nRecords = cursor.getCount();
        // Only _id and item_type are read from the row; the full item is then reloaded from the
        // database by id and type, so the cursor needs just these two columns.
        int idColumn = cursor.getColumnIndex("_id");
        int itemTypeColumn = cursor.getColumnIndex("item_type");

        long id = cursor.getLong(idColumn);
        int itemType = cursor.getInt(itemTypeColumn);

        setProjectItem(DbAdapter.getInstance().getProjectItem(id, itemType));
        setSpecificProjectItem();
    }  //  constructor


    /**
     * The typed constructors fill their own field directly and skip setSpecificProjectItem, so the
     * other two typed fields stay null.
     */
    public ProjectItemWrapper(ActionItem ai) {
        super();

        _actionItem = ai;
        setProjectItem(_actionItem);
    }

    public ProjectItemWrapper(Note note) {
        super();

        _note = note;
        setProjectItem(_note);
    }

    public ProjectItemWrapper(ProjectItem projectItem) {
        super();

        setProjectItem(projectItem);
        setSpecificProjectItem();
    }

    public ProjectItemWrapper(PunchListItem pli) {
        super();

        _pli = pli;
        setProjectItem(_pli);
    }  //  constructor


    /**
     * Caches the wrapped item's content values in the inherited _cvProjectItem; on null nothing is
     * copied and the field keeps whatever super() left in it.
     */
    private void setProjectItem(ProjectItem pi) {
        _projectItem = pi;
        if (_projectItem != null) {
            _cvProjectItem = _projectItem.getContentValuesProjectItem();
        }
    }  //  setProjectItem()

    /**
     * The three checks are independent, so an object matching more than one type fills every
     * matching field.
     */
    private void setSpecificProjectItem() {
        if (_projectItem instanceof Note) {
            _note = (Note) _projectItem;
        }

        if (_projectItem instanceof PunchListItem) {
            _pli = (PunchListItem) _projectItem;
        }  //  if

        if (_projectItem instanceof ActionItem) {
            _actionItem = (ActionItem) _projectItem;
        }  //  if
    }  //  setSpecificProjectItem()


    @Override
    public long getId() {
        long id = -1L;

        if (_projectItem != null) {
            id = _projectItem.getId();
        }  //  if

        return id;
    }  //  getId()

    @Override
    public ContentValues getContentValues(List<String> listChangedColumns) {
        ContentValues cv = null;

        if (_projectItem != null) {
            cv = _projectItem.getContentValues(listChangedColumns);
        }  //  if

        return cv;
    }  //  getContentValues(List)

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = null;

        if (_projectItem != null) {
            cv = _projectItem.getContentValues();
        }  //  if

        return cv;
    }  //  getContentValues()


    /**
     * Returns null for an invalid wrapper and for a wrapped item that is none of the three types.
     */
    public String getDescription() {
        String descr = null;

        if (_note != null) {
            descr = _note.getDescription();
        } else if (_pli != null) {
            descr = _pli.getDescription();
        } else if (_actionItem != null) {
            descr = _actionItem.getDescription();
        }  //  if

        return descr;
    }  //  getDescription()

    /**
     * Only punch list and action items carry a due date; -1 otherwise. getStatusColor treats any
     * value of zero or below as having no due date.
     */
    public long getDueDate() {
        long dueTime = -1L;

        if (_pli != null) {
            dueTime = _pli.getDueDate();
        }
        else if (_actionItem != null) {
            dueTime = _actionItem.getDueDate();
        }  //  if

        return dueTime;
    }  //  getDueDate()


    @Override
    public String getFullName() {
        String name = null;

        if (_projectItem != null) {
            name = _projectItem.getFullName();
        }  //  if

        return name;
    }  //  getFullName()

    @Override
    public String getGuid() {
        String guid = null;

        if (_projectItem != null) {
            guid = _projectItem.getGuid();
        }  //  if

        return guid;
    }  //  getGuid()

    @Override
    public int getItemType() {
        int rv = -1;

        if (_projectItem != null) {
            rv = _projectItem.getItemType();
        }

        return rv;
    }  //  getItemType()

    /**
     * Prefers the action item's or punch list item's own type text, falling back to the wrapped
     * item's generic string when that text is null or empty. For example, a punch list item whose
     * getType() returns "" gets the generic string.
     */
    @Override
    public String getItemTypeString(Context context) {
        String sType = "";
        if (_actionItem != null) {
            sType = _actionItem.getType();
        }
        else if (_pli != null) {
            sType = _pli.getType();
        }  //  if

        if ((sType == null) || (sType.length() == 0)) {
            sType = _projectItem.getItemTypeString(context);
        }  //  if

        return sType;
    }  //  getItemTypeString()

    @Override
    public String getName() {
        String name = null;

        if (_projectItem != null) {
            name = _projectItem.getName();
        }  //  if

        return name;
    }  //  getName()

    @Override
    public String getNidGuid() {
        String nidGuid = null;

        if (_projectItem != null) {
            nidGuid = _projectItem.getNidGuid();
        }

        return nidGuid;
    }  //  getNidGuid()

    @Override
    public long getNidUserKey() {
        long nidUserKey = -1L;

        if (_projectItem != null) {
            nidUserKey = _projectItem.getNidUserKey();
        }

        return nidUserKey;
    }  //  getNidUserKey()

    @Override
    public String getNumber() {
        String num = null;

        if (_projectItem != null) {
            num = _projectItem.getNumber();
        }

        return num;
    }  //  getNumber()

    @Override
    public String getOrgGuid() {
        String guid = null;

        if (_projectItem != null) {
            guid = _projectItem.getOrgGuid();
        }

        return guid;
    }  //  getOrgGuid()

    @Override
    public long getOrgKey() {
        long key = -1L;

        if (_projectItem != null) {
            key = _projectItem.getOrgKey();
        }

        return key;
    }  //  getOrgkey()

    /**
     * Returns the typed view rather than _projectItem, so a valid wrapper around an item of none
     * of the three types yields null here.
     */
    public ProjectItem getProjectItem() {
        ProjectItem pi = null;
        if (_note != null) {
            pi = _note;
        }
        else if (_pli != null) {
            pi = _pli;
        }
        else if (_actionItem != null) {
            pi = _actionItem;
        } //  if

        return pi;
    }  //  getProjectItem()

    @Override
    public long getProjectItemKey() {
        long key = -1L;

        if (_projectItem != null) {
            key = _projectItem.getProjectItemKey();
        }

        return key;
    }  //  getProjectItemKey()

    @Override
    public long getProjectKey() {
        long key = -1L;

        if (_projectItem != null) {
            key = _projectItem.getProjectKey();
        }

        return key;
    }  //  getProjectKey()

    /**
     * Pass -1 for nLatestAction to have it looked up from the discussion log; any other value is
     * used as given, which avoids a query when the caller already knows it.
     */
    public int getStatusColor(Context context, DbAdapter dbAdapter, long nLatestAction) {
        if (nLatestAction == -1L) {
            Cursor cursorDiscussions = null;
            try {
                // The first row returned is taken as the latest action, so the result depends on
                // the row order of this query.
                cursorDiscussions = dbAdapter.getDiscussionLogs(this);
                if (cursorDiscussions.moveToFirst()) {
                    nLatestAction = new Discussion(cursorDiscussions).getAction();
                    // Skip "Forward" actions (4)
                    while (  (nLatestAction == 4L)
                            && (cursorDiscussions.moveToNext()) ) {
                        // Walks forward past Forward rows until a different action appears or the
                        // rows run out.
                        nLatestAction = new Discussion(cursorDiscussions).getAction();
                    }  //  while
                }  //  if

                // With no discussion rows moveToFirst fails, and nLatestAction ends up -1 as well.
                if (cursorDiscussions.isAfterLast()) {
                    // All comments were "Forward"....
                    nLatestAction = -1L;
                }  //  if
            } finally {
                // Runs even if building a Discussion throws, so the cursor is not left open.
                DbAdapter.closeCursor(cursorDiscussions);
            }  //  finally
        }  //  if

        Resources res = context.getResources();
        // Draft is the default and is kept for notes, invalid wrappers and any status type not
        // listed in the switches below.
        int color = ContextCompat.getColor(context, R.color.StatusDraft);
        int nType = getStatusType();

        // Both values are milliseconds since the epoch, so a due date of 1000 counts as overdue at
        // any current time after that.
        long nTime = getDueDate();
        long nNow = (new Date()).getTime();

        // Latest discussion action: 3 = reject, 1 = complete, 2 = approve
        if (_pli != null) {     //  PunchListItem
            // Open punch list items (status 2) check the due date first, so a past due date shows
            // Overdue even when the latest action is an approval. For example, with nTime 0 and
            // nLatestAction 2, the item falls through to Approved.
            switch (nType) {
                case 3:
                    color = ContextCompat.getColor(context, R.color.StatusClosed);
                    break;
                case 2:
                    if ((nTime > 0) && (nTime < nNow)) {
                        color = ContextCompat.getColor(context, R.color.StatusOverdue);
                    } else if (nLatestAction == 3L) {
                        color = ContextCompat.getColor(context, R.color.StatusDiscussionRejected);
                    } else if (nLatestAction == 1L) {
                        color = ContextCompat.getColor(context, R.color.StatusDiscussionCompleted);
                    } else if (nLatestAction == 2L) {
                        color = ContextCompat.getColor(context, R.color.StatusDiscussionApproved);
                    } else {
                        color = ContextCompat.getColor(context, R.color.StatusOpen);
                    }  //  if

                    break;
                case 4:
                    color = ContextCompat.getColor(context, R.color.StatusVoid);
                    break;
            }  //  switch
        } else if (_actionItem != null) {     //  ActionItem
            // Action items use other status codes: 1 closed, 3 open and 2 deferred, while 0 runs
            // the same overdue and discussion checks as open punch list items.
            switch (nType) {
                case 1:
                    color = ContextCompat.getColor(context, R.color.StatusClosed);
                    break;
                case 0:
                    if ((nTime > 0) && (nTime < nNow)) {
                        color = ContextCompat.getColor(context, R.color.StatusOverdue);
                    } else if (nLatestAction == 3L) {
                        color = ContextCompat.getColor(context, R.color.StatusDiscussionRejected);
                    } else if (nLatestAction == 1L) {
                        color = ContextCompat.getColor(context, R.color.StatusDiscussionCompleted);
                    } else if (nLatestAction == 2L) {
                        color = ContextCompat.getColor(context, R.color.StatusDiscussionApproved);
                    } else {
                        color = ContextCompat.getColor(context, R.color.StatusOpen);
                    }  //  if
                    break;
                case 3:
                    color = ContextCompat.getColor(context, R.color.StatusOpen);
                    break;
                case 2:
                    color = ContextCompat.getColor(context, R.color.StatusDeferred);
                    break;
            }  //  switch
        }  //  if

        return color;
    }  //  getStatusColor()

    /**
     * Returns -1 for notes and invalid wrappers, which matches no case in getStatusColor.
     */
    public int getStatusType() {
        int nType = -1;

        if (_pli != null) {
            nType = _pli.getStatusType();
        }
        else if (_actionItem != null) {
            nType = _actionItem.getStatusType();
        }  //  if

        return nType;
    }  //  getStatusType()

    @Override
    public long getVersionNumber() {
        long versionNumber = -1L;

        if (_projectItem!= null) {
            versionNumber = _projectItem.getVersionNumber();
        }  //  if

        return versionNumber;
    }  //  getVersionNumber()


    public boolean isActionItem() {
        return (_actionItem != null);
    }  //  isActionItem()

    /**
     * Equal times count as uploaded. For example, modified 500 and upload 500 gives false, while
     * modified 501 gives true. A wrapper with no typed view returns false.
     */
    public boolean isInUseByUpload() {
        // In use while modified after the last upload
        boolean rv = true;

        if (_note != null) {
            if (_note.getModified() <= _note.getUploadTime()) {
                rv = false;
            }  //  if
        } else if (_pli != null) {
            if (_pli.getModified() <= _pli.getUploadTime()) {
                rv = false;
            }  //  if
        } else if (_actionItem != null) {
            if (_actionItem.getModified() <= _actionItem.getUploadTime()) {
                rv = false;
            }  //  if
        } else {
            rv = false;
        }  //  if

        return rv;
    }  //  isInUseByUpload()

    public boolean isNote() {
        return (_note != null);
    }  //  isNote()

    public boolean isPunchListItem() {
        return (_pli != null);
    }  //  isPunchListItem()

    public boolean isValid() {
        return (_projectItem != null);
    }  //  isValid()


    /**
     * Derived only from the wrapped item: 31 * 1 + its hashCode, or 31 when nothing is wrapped.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_projectItem == null) ? 0 : _projectItem.hashCode());

        return result;
    }  //  hashCode()

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }  //  if

        if (obj == null) {
            return false;
        }  //  if

        if (!(obj instanceof ProjectItemWrapper)) {
            return false;
        }  //  if

        ProjectItemWrapper other = (ProjectItemWrapper) obj;
        // Two invalid wrappers are equal to each other, and an invalid wrapper never equals a
        // valid one.
        if (this.isValid() == false) {
            return (other.isValid() == false);
        }  //  if

        // Compares guids only, so two wrappers around different objects with the same guid are
        // equal.
        return this.getGuid().equals(other.getGuid());
    }  //  equals()

}  //  class ProjectItemWrapper
