/*
 * Models an action item as two sets of column values: _cvProjectItem for the shared project-item
 * columns and _cv for the action-item columns. It also keeps cached contact lists for assigned-by,
 * assigned-to and creator. An item is built from a web-service change record through
 * updateActionItem, from a database cursor, or as a blank item for a project. The cursor and
 * change-record paths fill the contact lists at once. A blank item leaves assigned-by and creator
 * null, and their getters then load them lazily through the DbAdapter singleton using the
 * project's nid and organization GUIDs, the project key and getId().
 */
package com.Sydavio.Core.SydavioItems;

import android.database.Cursor;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.Utilities.DateTimeUtils;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * The item type 2 is written into _cvProjectItem by both project-based constructors; the cursor
 * constructor does not set it here.
 */
public class ActionItem extends ProjectItem {

    /**
     * Held as a list even though only one contact is used, so null can mean "not loaded yet" while
     * an empty list means "loaded, none found".
     */
    private ArrayList<Contact> _assignedBy = null;
    /**
     * A null value makes getAssignedTo query the database; an empty list is kept as is.
     */
    private ArrayList<Contact> _assignedTo = null;
    /**
     * Same null-versus-empty rule as _assignedBy; getCreator exposes only the first element.
     */
    private ArrayList<Contact> _creator = null;
    private static final String TAG = "ActionItem";
    /**
     * getDisciplinesArray splits on this, and updateActionItem joins disciplines with the same
     * literal character, so the two stay in step.
     */
    public static final String SEPARATOR = ";";

    /**
     * Sets the item type, project key and a status_key of 0, then leaves every other field to
     * updateActionItem; no _id is set, so getId returns -1 until setId is called.
     */
    public ActionItem(MobileMessages.MobileGetActionItemsResponseChangedItems changedItem,
                      Project project) {
        super(project);
        _cvProjectItem.put("item_type", 2);
        _cvProjectItem.put("project_key", project.getId());
        _cv.put("status_key", 0);
        updateActionItem(changedItem, project);
    }

    /**
     * Reads project_key from _cvProjectItem, so super(cursor) must have filled it first, and
     * dbAdapter.getProject must find a project for that key because its GUIDs are read straight
     * away.
     */
    public ActionItem(Cursor cursor) {
        super(cursor);
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        DbAdapter dbAdapter = DbAdapter.getInstance();
        long projectKey = _cvProjectItem.getAsLong("project_key");
        Project project = dbAdapter.getProject(projectKey);

        // Assigned By is a one-to-one contact
        _assignedBy = new ArrayList<>();
        // A missing contact leaves the list empty rather than null, so getAssignedBy returns null
        // later without another database query.
        Contact assignedBy = dbAdapter.getContact(
                project.getNidGuid(),
                project.getOrganizationGuid(),
                projectKey,
                id,
                "ActionItemAssignedBy"
        );
        if (assignedBy != null) {
            _assignedBy.add(assignedBy);
        }

        // Assigned To is a one-to-many contacts
        _assignedTo = dbAdapter.getContactsArrayList(
                project.getNidGuid(),
                project.getOrganizationGuid(),
                projectKey,
                id,
                "ActionItemAssignedTo"
        );

        // Each remaining _cv key mirrors the column name it is read from, so the cursor must be
        // positioned on a row that contains all of these columns.
        _cv.put("creation_date", cursor.getLong(cursor.getColumnIndex("creation_date")));

        // The creator is fetched as a list here, while getCreator's lazy path uses getContact for
        // a single contact.
        _creator = dbAdapter.getContactsArrayList(
                project.getNidGuid(),
                project.getOrganizationGuid(),
                projectKey,
                id,
                "ActionItemCreator"
        );

        _cv.put("description", cursor.getString(cursor.getColumnIndex("description")));

        // This is a semicolon-separated list of disciplines
        _cv.put("disciplines", cursor.getString(cursor.getColumnIndex("disciplines")));

        _cv.put("due_date", cursor.getLong(cursor.getColumnIndex("due_date")));

        _cv.put("modified_time", cursor.getLong(cursor.getColumnIndex("modified_time")));

        _cv.put("priority", cursor.getString(cursor.getColumnIndex("priority")));

        _cv.put("project_item_key", cursor.getLong(cursor.getColumnIndex("project_item_key")));

        _cv.put("status_key", cursor.getLong(cursor.getColumnIndex("status_key")));

        _cv.put("status_label", cursor.getString(cursor.getColumnIndex("status_label")));

        _cv.put("status_type", cursor.getString(cursor.getColumnIndex("status_type")));

        _cv.put("status_label_prev", cursor.getString(cursor.getColumnIndex("status_label_prev")));

        _cv.put("status_type_prev", cursor.getLong(cursor.getColumnIndex("status_type_prev")));

        _cv.put("supporting_docs_count", cursor.getLong(cursor.getColumnIndex("supporting_docs_count")));

        _cv.put("sync_time", cursor.getLong(cursor.getColumnIndex("sync_time")));

        _cv.put("type", cursor.getString(cursor.getColumnIndex("type")));

        _cv.put("upload_time", cursor.getLong(cursor.getColumnIndex("upload_time")));
    }
    /**
     * Builds an unsaved item: keys and status types default to -1, times and counts to 0 (so
     * hasDueDate is false), and strings to empty. Only _assignedTo gets an empty list, so
     * addAssignedTo can append; assigned-by and creator stay null and are looked up on first
     * access using getId(), which is -1 while no _id is set.
     */
    public ActionItem(Project project) {
        super(project);
        _cvProjectItem.put("item_type", 2);
        _cv.put("creation_date", 0);
        _cv.put("description", "");
        _cv.put("disciplines", "");
        _cv.put("due_date", 0);
        _cv.put("modified_time", 0);
        _cv.put("priority", "");
        _cv.put("project_item_key", -1);
        _cv.put("status_key", -1);
        _cv.put("status_label", "");
        _cv.put("status_type", -1);
        _cv.put("status_label_prev", "");
        _cv.put("status_type_prev", -1);
        _cv.put("supporting_docs_count", 0);
        _cv.put("sync_time", 0);
        _cv.put("type", "");
        _cv.put("upload_time", 0);
        _assignedTo = new ArrayList<>();
    }

    /**
     * Overwrites the fields carried by the change record: guid, name and number go to
     * _cvProjectItem, and the rest go to _cv. Each contact list is replaced, not merged.
     * modified_time, sync_time, upload_time, status_key and project_item_key are left untouched.
     * Every Contact is tagged with the project's nid and organization keys.
     */
    public void updateActionItem(MobileMessages.MobileGetActionItemsResponseChangedItems aiItem,
                                 Project project) {

        // Project Item table fields
        _cvProjectItem.put("guid", JavaUtils.newNonNullString(aiItem.Id));
        _cvProjectItem.put("name", JavaUtils.newNonNullString(aiItem.Subject));
        _cvProjectItem.put("number", JavaUtils.newNonNullString(aiItem.Number));

        // Action Item table fields
        String nidGuid = project.getNidGuid();
        long nidUserKey = project.getNidUserKey();
        String organizationGuid = project.getOrganizationGuid();
        long organizationKey = project.getOrganizationKey();

        _assignedBy = new ArrayList<>();
        if (aiItem.AssignedBy != null) {
            Contact assignBy = new Contact(
                    aiItem.AssignedBy,
                    nidGuid,
                    nidUserKey,
                    organizationGuid,
                    organizationKey
            );
            _assignedBy.add(assignBy);
        }

        _assignedTo = new ArrayList<>();
        if (aiItem.AssignedTo != null) {
            for (MobileMessages.ContactInfoBasic contact : aiItem.AssignedTo) {
                _assignedTo.add(new Contact(contact, nidGuid, nidUserKey, organizationGuid, organizationKey));
            }
        }

        // The creation date is stored as epoch milliseconds.
        Date dateTime = DateTimeUtils.ParseWebServiceDateTime(aiItem.CreationDate);
        long creationDateLong = dateTime.getTime();
        _cv.put("creation_date", creationDateLong);

        _creator = new ArrayList<>();
        if (aiItem.Creator != null) {
            Contact creator = new Contact(aiItem.Creator,
                    nidGuid,
                    nidUserKey,
                    organizationGuid,
                    organizationKey);
            _creator.add(creator);
        }

        _cv.put("description", JavaUtils.newNonNullString(aiItem.Description));

        // The disciplines are joined with the same character that getDisciplinesArray splits on.
        String discStr = JavaUtils.join(aiItem.Disciplines, ";");
        _cv.put("disciplines", discStr);

        long date;
        String dueDate = "";

        // A null, empty or unparsable due date is stored as 0, which hasDueDate reads as "no due
        // date".
        if(aiItem.DueDate != null && aiItem.DueDate.length() > 0) {
            try
            {
                date = DateTimeUtils.ParseWebServiceDateTime(aiItem.DueDate).getTime();
            }
            catch(Exception e)
            {
                Log.w(TAG, "Problem getting due date: " + dueDate);
                date = 0L;
            }
        } else {
            date = 0L;
        }

        _cv.put("due_date", date);

        _cv.put("priority", JavaUtils.newNonNullString(aiItem.Priority));

        // The current and previous status are both set from the server, so right after an update
        // they match until a setter changes one of them.
        _cv.put("status_label", JavaUtils.newNonNullString(aiItem.StatusLabel));
        _cv.put("status_label_prev", JavaUtils.newNonNullString(aiItem.StatusLabel));

        _cv.put("status_type", aiItem.StatusType);
        _cv.put("status_type_prev", aiItem.StatusType);

        _cv.put("supporting_docs_count", aiItem.SupportingDocumentCount);

        _cv.put("type", JavaUtils.newNonNullString(aiItem.Type));
    }

    /*
     * Methods that override Item
     */

    /**
     * Returns the value of the contentValue's Id
     * @return the long value of Id, or -1 if an Id does not exist
     */
    @Override
    public long getId() {
        // If id does not exist, return -1
        if (!_cv.containsKey("_id"))
            return -1;
        else
            return _cv.getAsLong("_id");
    }
    @Override
    public void setId(long id) {
        _cv.put("_id", id);
    }
    /**
     * Once _id is removed, getId reports -1 again.
     */
    @Override
    public void clearId() {
        _cv.remove("_id");
    }

    /*
     * Ride-through Methods
     */

    public ArrayList<Contact> getAssignedTo() {
        // This is loaded lazily only when the list is null. The query uses getId(), so an item
        // without an _id is looked up with id -1.
        if (_assignedTo == null) {
            DbAdapter dbAdapter = DbAdapter.getInstance();
            Project project = dbAdapter.getProject(getProjectKey());
            _assignedTo = dbAdapter.getContactsArrayList(
                    project.getNidGuid(),
                    project.getOrganizationGuid(),
                    getProjectKey(),
                    getId(),
                    "ActionItemAssignedTo"
            );
        }
        return _assignedTo;
    }
    /**
     * Returns the contacts in assignedTo whose getContactId is not already in the current list,
     * then replaces the list with assignedTo in its order, duplicates included. For example, a
     * current list {A, B} and an input {B, C} return [C] and leave the list as [B, C]. If the list
     * was null, a clone of the whole input is returned. assignedTo must not be null.
     */
    public Contact[] setAssignedTo(Contact[] assignedTo) {
        // Keep track of which, if any, Contacts of assignedTo not in current _assignedTo
        Contact[] unfulfilledContacts;

        if (_assignedTo == null) {
            _assignedTo = new ArrayList<>();
            // If the _assignedTo is null, then all passed in contacts must be unfulfilled
            unfulfilledContacts = assignedTo.clone();
        }
        else {
            // If the assignedTo is populated, then get all unfulfilled contacts
            ArrayList<Contact> unfulfilled = new ArrayList<>();
            for (Contact toSearch : assignedTo) {
                // Boolean to keep track of Contact fulfillment status
                boolean fulfilled = false;
                // Search for the target contact to make sure that it matches
                for (Contact current : _assignedTo) {
                    if (current.getContactId().equals(toSearch.getContactId())) {
                        // Mark the contact as fulfilled
                        fulfilled = true;
                        break;
                    }
                }
                // If target was not found, then add to unfulfilled list
                if (!fulfilled) {
                    unfulfilled.add(toSearch);
                }
            }
            unfulfilledContacts = new Contact[unfulfilled.size()];
            unfulfilled.toArray(unfulfilledContacts);
            _assignedTo.clear();
        }
        // Fill _assignedTo with passed in values
        Collections.addAll(_assignedTo, assignedTo);
        return unfulfilledContacts;
    }
    /**
     * Appends without checking for duplicates; all three constructors assign _assignedTo before
     * this can be called.
     */
    public void addAssignedTo(Contact contact) {
        _assignedTo.add(contact);
    }

    /**
     * Names are joined with ", ", and the call goes through getAssignedTo so a null list is loaded
     * first.
     */
    public String getAssignedToToString() {
        ArrayList<Contact> contacts = getAssignedTo();
        return JavaUtils.join(contacts, ", ");
    }

    /**
     * Loads lazily only while the list is null, and an empty result is cached as an empty list, so
     * a missing contact is not re-queried. The method returns the single element, or null.
     */
    public Contact getAssignedBy() {
        if (_assignedBy == null) {
            DbAdapter dbAdapter = DbAdapter.getInstance();
            Project project = dbAdapter.getProject(getProjectKey());
            Contact assignBy = dbAdapter.getContact(
                    project.getNidGuid(),
                    project.getOrganizationGuid(),
                    getProjectKey(),
                    getId(),
                    "ActionItemAssignedBy"
            );
            _assignedBy = new ArrayList<>();
            if (assignBy != null) {
                _assignedBy.add(assignBy);
            }
        }

        // AssignedBy is a one-to-one relationship, but will still need to be stored as an array
        if (_assignedBy.isEmpty())
            return null;
        else
            return _assignedBy.get(0);
    }

    public String getAssignedByToString() {
        Contact contact = getAssignedBy();
        return (contact == null) ? "" : contact.toString();
    }

    /**
     * Passing null clears the assigned-by contact; the list stays non-null, so no database lookup
     * follows.
     */
    public void setAssignedBy(Contact assignedByContact) {
        _assignedBy = new ArrayList<>();
        if (assignedByContact != null) {
            _assignedBy.add(assignedByContact);
        }
    }

    public long getCreationDate() {
        return _cv.getAsLong("creation_date");
    }

    /**
     * Truncates to whole seconds; for example, 1234567 ms is stored as 1234000.
     */
    public void setCreationDate(long creationDateValue) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(creationDateValue);
        calendar.clear(Calendar.MILLISECOND);
        long creationDateLong = calendar.getTime().getTime();
        _cv.put("creation_date", creationDateLong);
    }

    /**
     * Follows the same lazy, cache-empty-result pattern as getAssignedBy.
     */
    public Contact getCreator() {
        if (_creator == null) {
            DbAdapter dbAdapter = DbAdapter.getInstance();
            Project project = dbAdapter.getProject(getProjectKey());
            Contact creator = dbAdapter.getContact(
                    project.getNidGuid(),
                    project.getOrganizationGuid(),
                    getProjectKey(),
                    getId(),
                    "ActionItemCreator"
            );
            _creator = new ArrayList<>();
            if (creator != null) {
                _creator.add(creator);
            }
        }

        // Creator is a one-to-one relationship, but will still need to be stored as an array
        if (_creator.isEmpty())
            return null;
        else
            return _creator.get(0);
    }

    public String getCreatorToString() {
        Contact contact = getCreator();
        return (contact == null) ? "" : contact.toString();
    }

    public String getDescription() {
        return _cv.getAsString("description");
    }
    public void setDescription(String description) {
        _cv.put("description", description);
    }

    /**
     * Returns null when the key is absent; an empty string splits into a one-element array holding
     * "".
     */
    public String[] getDisciplinesArray() {
        String disciplinesStr = _cv.getAsString("disciplines");
        if (disciplinesStr == null)
            return null;
        return disciplinesStr.split(SEPARATOR);
    }
    public String getDisciplinesStr() {
        return _cv.getAsString("disciplines");
    }

    public void setDueDate(long dueDate) {
        _cv.put("due_date", dueDate);
    }
    /**
     * Zero or a negative value counts as no due date.
     */
    public boolean hasDueDate() {
        return (_cv.getAsLong("due_date") > 0);
    }
    public long getDueDate() {
        return _cv.getAsLong("due_date");
    }

    /**
     * True when the item was modified after its last upload time; a blank item has both at 0, so
     * it returns false.
     */
    public boolean isInUseByUpload() {
        return (getModified() > getUploadTime());
    }

    public void setModified(java.util.Date modifiedTime) {
        setModified(modifiedTime.getTime());
    }
    public void setModified(long modifiedTime) {
        _cv.put("modified_time", modifiedTime);
    }
    public long getModified() {
        return _cv.getAsLong("modified_time");
    }
    public Date getModifiedDate() {
        long modTm = getModified();
        return new Date(modTm);
    }

    public String getPriority() {
        return _cv.getAsString("priority");
    }

    public void setStatusLabel(String statusLabel) {
        _cv.put("status_label", statusLabel);
    }
    public String getStatusLabel() {
        return _cv.getAsString("status_label");
    }
    /**
     * The status type is stored as a byte, and getStatusType reads it back with getAsByte.
     */
    public void setStatusType(byte statusType) {
        _cv.put("status_type", statusType);
    }
    public byte getStatusType() {
        return _cv.getAsByte("status_type");
    }
    private String getStatusTypeString() {
        return _cv.getAsString("status_type");
    }

    public void setStatusLabelPrev(String statusLabelPrev) {
        _cv.put("status_label_prev", statusLabelPrev);
    }
    public String getStatusLabelPrev() {
        return _cv.getAsString("status_label_prev");
    }
    public void setStatusTypePrev(byte statusTypePrev) {
        _cv.put("status_type_prev", statusTypePrev);
    }
    public byte getStatusTypePrev() {
        return _cv.getAsByte("status_type_prev");
    }

    public long getSupportingDocsCount() {
        return _cv.getAsLong("supporting_docs_count");
    }

    public String getType() {
        return _cv.getAsString("type");
    }
    public void setType(String type) {
        _cv.put("type", type);
    }

    public void setUploadTime(java.util.Date uploadTime) { setUploadTime(uploadTime.getTime()); }
    public void setUploadTime(long uploadTime) {
        _cv.put("upload_time", uploadTime);
    }
    public long getUploadTime() {
        return _cv.getAsLong("upload_time");
    }
    public Date getUploadTimeAsDate() {
        long uploadTime = getUploadTime();
        return new Date(uploadTime);
    }

    /**
     * Appends the status label, the short modified time and the supporting-document count to the
     * superclass text, formatted with the US locale.
     */
    @Override
    public String toString() {
        if (_cv != null) {
            StringBuilder sb = new StringBuilder();
            String objString = super.toString();
            sb.append(objString);
            Formatter f = new Formatter(sb, Locale.US);
            f.format(", %s: %s, %s: %s, %s: %d",
                    "status_label", getStatusLabel(),
                    "modified_time", DateTimeUtils.toDateTimeShort(getModified()),
                    "supporting_docs_count", getSupportingDocsCount()
            );
            return sb.toString();
        }
        return super.toString();
    }

    /**
     * For example, number "12" and name "Roof" give "12 - Roof".
     */
    @Override
    public String getFullName() { return getNumber() + " - " + getName(); }
}
