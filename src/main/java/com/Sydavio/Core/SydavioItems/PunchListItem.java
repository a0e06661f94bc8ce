/*
 * Models a punch list item as two ContentValues maps: _cv for its own columns and the inherited
 * _cvProjectItem for shared columns such as item_type, project_key, guid, name and number. An item
 * is built from a database cursor row, from a web service punch list item plus its Project, or
 * empty for a Project; updatePunchListItem later overwrites fields from a newer web service item.
 * The assigned-to, captured-by and team member contacts are held in lists outside the maps. They
 * are fetched from DbAdapter by the project's nid and organization guids, the project key, the
 * item's row id and a relation name. Their getters load a list only while it is still null.
 * Comparing modified_time with upload_time tells whether the item has changed since its last
 * upload.
 */
package com.Sydavio.Core.SydavioItems;

import android.database.Cursor;
import android.text.TextUtils;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.Utilities.DateTimeUtils;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * PunchListItem model
 */
public class PunchListItem extends ProjectItem {
    //Debug tag
    private static final String TAG = "PunchListItem";

    /**
     * A null list means not loaded yet; the getters then query DbAdapter. Captured-by uses a list
     * of at most one contact, so an empty list means loaded with no contact and stops a repeat
     * query.
     */
    private ArrayList<Contact> _assignedTo = null;
    private ArrayList<Contact> _capturedBy = null;
    private ArrayList<Contact> _teamMembers = null;

    /**
     * super(cursor) must run first so that _cvProjectItem already holds the project_key used to
     * look up the project. Each contact relation is loaded with that project's guids, the project
     * key and this row's _id. Every column read below must be in the cursor's projection.
     */
    public PunchListItem(Cursor cursor) {
        super(cursor);
        long id = cursor.getLong(cursor.getColumnIndex("_id"));

        DbAdapter db = DbAdapter.getInstance();
        long projectKey = _cvProjectItem.getAsLong("project_key");
        Project project = db.getProject(projectKey);
        _assignedTo = db.getContactsArrayList(project.getNidGuid(), project.getOrganizationGuid(),
                projectKey, id, "PunchListItemAssignedTo");
        _capturedBy = new ArrayList<Contact>();
        Contact capturedBy = db.getContact(project.getNidGuid(), project.getOrganizationGuid(),
                projectKey, id, "PunchListItemCapturedBy");
        if (capturedBy != null)
            _capturedBy.add(capturedBy);
        _cv.put("captured_date",
                cursor.getLong(cursor.getColumnIndex("captured_date")));
        _cv.put("description",
                cursor.getString(cursor.getColumnIndex("description")));
        _cv.put("discipline",
                cursor.getString(cursor.getColumnIndex("discipline")));
        _cv.put("discussion_log_count",
                cursor.getLong(cursor.getColumnIndex("discussion_log_count")));
        _cv.put("due_date",
                cursor.getLong(cursor.getColumnIndex("due_date")));
        _cv.put("keywords",
                cursor.getString(cursor.getColumnIndex("keywords")));
        _cv.put("location",
                cursor.getString(cursor.getColumnIndex("location")));
        _cv.put("modified_time",
                cursor.getLong(cursor.getColumnIndex("modified_time")));
        _cv.put("purpose",
                cursor.getString(cursor.getColumnIndex("purpose")));
        _cv.put("space_guid",
                cursor.getString(cursor.getColumnIndex("space_guid")));
        _cv.put("spec_section",
                cursor.getString(cursor.getColumnIndex("spec_section")));
        _cv.put("status_key",
                cursor.getLong(cursor.getColumnIndex("status_key")));
        _cv.put("status_label",
                cursor.getString(cursor.getColumnIndex("status_label")));
        _cv.put("status_type",
                cursor.getString(cursor.getColumnIndex("status_type")));
        _cv.put("status_label_prev",
                cursor.getString(cursor.getColumnIndex("status_label_prev")));
        _cv.put("status_type_prev",
                cursor.getLong(cursor.getColumnIndex("status_type_prev")));
        _cv.put("supporting_docs_count",
                cursor.getLong(cursor.getColumnIndex("supporting_docs_count")));
        _cv.put("sync_time",
                cursor.getLong(cursor.getColumnIndex("sync_time")));
        _teamMembers = db.getContactsArrayList(project.getNidGuid(), project.getOrganizationGuid(),
                projectKey, id, "PunchListItemTeamMembers");
        _cv.put("type",
                cursor.getString(cursor.getColumnIndex("type")));
        _cv.put("upload_time",
                cursor.getLong(cursor.getColumnIndex("upload_time")));
    }

    //Creates PunchListItem from a web service item
    public PunchListItem(MobileMessages.GetPunchlistItemsResponsePunchlistItem punchlistItem, Project project) {
        // status_key is set here because updatePunchListItem never writes it; every other field is
        // filled from the web service item by the update call.
        super(project);
        _cvProjectItem.put("item_type", 17);
        _cvProjectItem.put("project_key", project.getId());
        _cv.put("status_key", 0);
        updatePunchListItem(punchlistItem, project);
    }

    //Creates an empty PunchListItem
    public PunchListItem(Project project) {
        // Text fields start empty, dates and status fields start at -1, and counts and times start
        // at 0. _assignedTo starts as an empty list so addAssignedTo can append to it. Captured-by
        // and team members stay null and are loaded on first read, using getId, which is -1 until
        // setId is called.
        super(project);

        _cvProjectItem.put("item_type", 17);

        // A date of -1 means no date, and hasDueDate reads any value of 0 or less as no due date.
        _cv.put("captured_date", -1);
        _cv.put("description", "");
        _cv.put("discipline", "");
        _cv.put("discussion_log_count", 0);
        _cv.put("due_date", -1);
        _cv.put("keywords", "");
        _cv.put("location", "");
        _cv.put("modified_time", 0);
        _cv.put("purpose", "");
        _cv.put("space_guid", "");
        _cv.put("spec_section", "");
        _cv.put("status_key", -1);
        _cv.put("status_label", "");
        _cv.put("status_type", -1);
        _cv.put("status_label_prev", "");
        _cv.put("status_type_prev", -1);
        _cv.put("supporting_docs_count", 0);
        _cv.put("type", "");
        _cv.put("upload_time", 0);
        _assignedTo = new ArrayList<Contact>();
    }

    //Updates PunchListItem from a web service item
    public void updatePunchListItem(MobileMessages.GetPunchlistItemsResponsePunchlistItem punchlistItem, Project project) {
        // Identity fields go into the shared project item values, not _cv.
        _cvProjectItem.put("guid",
                JavaUtils.newNonNullString(punchlistItem.Id));
        _cvProjectItem.put("name",
                JavaUtils.newNonNullString(punchlistItem.Element));
        _cvProjectItem.put("number",
                JavaUtils.newNonNullString(punchlistItem.Number));
        _cvProjectItem.put("version_number", punchlistItem.VersionNumber);

        String nidGuid = project.getNidGuid();
        long nidUserKey = project.getNidUserKey();
        String organizationGuid = project.getOrganizationGuid();
        long organizationKey = project.getOrganizationKey();

        // Each contact list is rebuilt from scratch, so when the message has no list the item ends
        // up with an empty list rather than keeping its earlier contacts.
        _assignedTo = new ArrayList<Contact>();
        if (punchlistItem.AssignedTo != null)
            for (MobileMessages.ContactInfo contactInfo : punchlistItem.AssignedTo) {
                _assignedTo.add(new Contact(contactInfo, nidGuid, nidUserKey, organizationGuid, organizationKey));
            }
        _capturedBy = new ArrayList<Contact>();
        if (punchlistItem.CapturedBy != null) {
            Contact contact = new Contact(punchlistItem.CapturedBy, nidGuid, nidUserKey, organizationGuid, organizationKey);
            _capturedBy.add(contact);
        }
        // The web service date text is stored as epoch milliseconds.
        _cv.put("captured_date",
                DateTimeUtils.ParseWebServiceDateTime(punchlistItem.CapturedDate).getTime());
        _cv.put("description",
                JavaUtils.newNonNullString(punchlistItem.Description));
        _cv.put("discipline",
                JavaUtils.newNonNullString(punchlistItem.Discipline));
        // The due date stays 0, which hasDueDate reads as none, when the text is null, empty or
        // fails to parse. A parse failure is only logged.
        long dueDate = 0;
        if( punchlistItem.DueDate != null && punchlistItem.DueDate.length() > 0 ) {
            try {
                dueDate = DateTimeUtils.ParseWebServiceDateTime(punchlistItem.DueDate).getTime();
            } catch ( Exception ex ) {
              Log.w(TAG, "Problem getting due date: ");
            }
        }
        _cv.put("discussion_log_count", punchlistItem.DiscussionLogCount);
        _cv.put("due_date",
                dueDate );
        _cv.put("keywords",
                JavaUtils.newNonNullString(punchlistItem.Keywords));
        _cv.put("location",
                JavaUtils.newNonNullString(punchlistItem.Location));
        _cv.put("purpose",
                JavaUtils.newNonNullString(punchlistItem.Purpose));
        _cv.put("space_guid",
                JavaUtils.newNonNullString(punchlistItem.SpaceId));
        _cv.put("spec_section",
                JavaUtils.newNonNullString(punchlistItem.SpecSection));
        _cv.put("status_label",
                JavaUtils.newNonNullString(punchlistItem.StatusLabel));
        // Keep the status_label_prev in sync with status_label
        _cv.put("status_label_prev",
                JavaUtils.newNonNullString(punchlistItem.StatusLabel));
        // Both the current and previous status types get the message status, matching the label
        // pair above.
        _cv.put("status_type", punchlistItem.Status);
        _cv.put("status_type_prev", punchlistItem.Status);
        _cv.put("supporting_docs_count",
                punchlistItem.SupportingDocumentCount);

        _teamMembers = new ArrayList<Contact>();
        if (punchlistItem.TeamMembers != null)
            for (MobileMessages.ContactInfo contactInfo : punchlistItem.TeamMembers) {
                _teamMembers.add(new Contact(contactInfo, nidGuid, nidUserKey, organizationGuid, organizationKey));
            }
        _cv.put("type", JavaUtils.newNonNullString(punchlistItem.Type));
    }

    @Override
    public long getId() {
        // Returns -1 when no row id is stored, as for a new item before setId or after clearId.
        if( !_cv.containsKey("_id") ) return -1;
        return(_cv.getAsLong("_id"));
    }

    @Override
    public void setId(long id) {
        _cv.put("_id", id);
    }

    @Override
    public void clearId() {
        // After removal, getId reports -1 again.
        _cv.remove("_id");
    }

    /**
     * Looks up the project through project_key, then loads the PunchListItemAssignedTo contacts
     * for this item's id. The list itself is returned, so callers that change it change the item.
     */
    public ArrayList<Contact> getAssignedTo() {
        if (_assignedTo == null) {
            DbAdapter db = DbAdapter.getInstance();
            Project project = db.getProject(this.getProjectKey());

            _assignedTo = db.getContactsArrayList(project.getNidGuid(), project.getOrganizationGuid(),
                    getProjectKey(), this.getId(), "PunchListItemAssignedTo");
        }
        return _assignedTo;
    }

    //Setting the assigned to list overwrites all previous values
    public Contact[] setAssignedTo(Contact[] contacts) {
        // Returns the contacts that were not in the previous list, matched by contact id. For
        // example, old [A, B] and new [B, C] return [C], and the list becomes [B, C]. If the list
        // was never loaded, every given contact counts as new and the database is not consulted. A
        // contact repeated in the array is returned each time it is missing from the old list.
        Contact[] addedContacts;
        if (_assignedTo == null) {
            _assignedTo = new ArrayList<Contact>();
            addedContacts = contacts.clone();
        } else {
            ArrayList<Contact> added = new ArrayList<Contact>();
            for (Contact contact : contacts) {
                boolean add = true;
                for (Contact old : _assignedTo) {
                    if (old.getContactId().equals(contact.getContactId())) {
                        add = false;
                        break;
                    }
                }
                if (add)
                    added.add(contact);
            }
            addedContacts = new Contact[added.size()];
            added.toArray(addedContacts);
            _assignedTo.clear();
        }
        // The list takes the array's elements in order; the array itself is not kept.
        Collections.addAll(_assignedTo, contacts);
        return addedContacts;
    }

    /**
     * Requires _assignedTo to be non-null. It is after the empty or web service constructors, or
     * after getAssignedTo or setAssignedTo.
     */
    public void addAssignedTo(Contact contact) {
        _assignedTo.add(contact);
    }

    //Join to a list with spaces after commas.
    public String getAssignedToToString() {
        // Contacts whose text is "A" and "B" join to "A, B"; an empty list gives "".
        ArrayList<Contact> contacts = getAssignedTo();
        if (contacts == null) {
            return "";
        } else {
            return TextUtils.join(", ", getAssignedTo());
        }
    }

    public Contact getCapturedBy() {
        // Loads lazily like getAssignedTo, then returns the single contact or null when the list
        // is empty.
        if (_capturedBy == null) {
            DbAdapter db = DbAdapter.getInstance();
            Project project = db.getProject(this.getProjectKey());

            Contact contact = db.getContact(project.getNidGuid(), project.getOrganizationGuid(),
                    getProjectKey(), this.getId(), "PunchListItemCapturedBy");
            _capturedBy = new ArrayList<Contact>();
            if (contact != null)
                _capturedBy.add(contact);
        }
        if (_capturedBy.isEmpty())
            return null;
        else
            return _capturedBy.get(0);
    }

    public String getCapturedByToString() {
        return getCapturedBy() == null ? "" : getCapturedBy().toString();
    }

    public void setCapturedBy(Contact capturedBy) {
        // Passing null leaves an empty list rather than null, so later reads return null without
        // querying the database.
        _capturedBy = new ArrayList<Contact>();
        if (capturedBy != null)
            _capturedBy.add(capturedBy);
    }

    public long getCapturedDate() {
        return _cv.getAsLong("captured_date");
    }

    //Stores the captured date without its milliseconds.
    public void setCapturedDate(long capturedDate) {
        // Drops sub-second precision, e.g. 1700000000123 ms is stored as 1700000000000.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(capturedDate);
        cal.clear(Calendar.MILLISECOND);
        capturedDate = cal.getTime().getTime();
        _cv.put("captured_date", capturedDate);
    }

    public String getDescription() {
        return _cv.getAsString("description");
    }

    public void setDescription(String description) {
        _cv.put("description", description);
    }

    public String getDiscipline() {
        return _cv.getAsString("discipline");
    }

    public long getDiscussionLogCount() {
        return _cv.getAsLong("discussion_log_count");
    }

    public void setDueDate(long dueDate) {
        _cv.put("due_date", dueDate);
    }

    /**
     * Only positive values count, so -1 from the empty constructor and 0 from a missing or
     * unparsable web value both mean no due date.
     */
    public boolean hasDueDate() { return _cv.getAsLong("due_date") > 0; }

    public long getDueDate() { return _cv.getAsLong("due_date"); }

    /**
     * True when the item changed after its last upload, e.g. modified 2000 and upload 1500 give
     * true, while equal times give false.
     */
    public boolean isInUseByUpload() {
        return getModified() > getUploadTime();
    }

    public String getKeywords() {
        return _cv.getAsString("keywords");
    }

    public String getLocation() {
        return _cv.getAsString("location");
    }

    public void setLocation(String location) {
        _cv.put("location", location);
    }

    public void setModified(Date modified) {
        setModified(modified.getTime());
    }

    public void setModified(long modified) {
        _cv.put("modified_time", modified);
    }

    public long getModified() {
        return _cv.getAsLong("modified_time");
    }

    public Date getModifiedDate() {
        long modified = getModified();
        return new Date(modified);
    }


    public String getPurpose() {
        return _cv.getAsString("purpose");
    }

    public String getSpaceGuid() {
        return _cv.getAsString("space_guid");
    }

    public void setSpaceGuid(String spaceGuid) {
        _cv.put("space_guid", spaceGuid);
    }

    public String getSpecSection() {
        return _cv.getAsString("spec_section");
    }

    public void setStatusLabel(String statusLabel) {
        _cv.put("status_label", statusLabel);
    }

    public String getStatusLabel() {
        return _cv.getAsString("status_label");
    }

    public void setStatusType(byte statusType) {
        _cv.put("status_type", statusType);
    }

    /**
     * ContentValues converts the stored number to a byte, whether it was put as a byte or as an
     * integer from the web service.
     */
    public byte getStatusType() {
        return _cv.getAsByte("status_type");
    }

    /**
     * Reads the status type as text through ContentValues conversion, e.g. a stored 3 reads as
     * "3".
     */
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


    /**
     * Lazily loads the PunchListItemTeamMembers relation, as getAssignedTo does for assigned
     * contacts.
     */
    public ArrayList<Contact> getTeamMembers() {
        if (_teamMembers == null) {
            DbAdapter db = DbAdapter.getInstance();
            Project project = db.getProject(this.getProjectKey());

            _teamMembers = db.getContactsArrayList(project.getNidGuid(), project.getOrganizationGuid(),
                    getProjectKey(), this.getId(), "PunchListItemTeamMembers");
        }
        return _teamMembers;
    }

    //Join to a list with spaces after commas.
    public String getTeamMembersToString() {
        // Joined like the assigned-to list, e.g. "A, B".
        ArrayList<Contact> contacts = getTeamMembers();
        if (contacts == null) {
            return "";
        } else {
            return TextUtils.join(", ", getTeamMembers());
        }
    }

    public String getType() {
        return _cv.getAsString("type");
    }

    public void setType(String type) {
        _cv.put("type", type);
    }

    public void setUploadTime(Date uploadTime) {
        setUploadTime(uploadTime.getTime());
    }

    /**
     * Upload time is compared with modified_time by isInUseByUpload.
     */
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

    @Override
    public String toString() {
        // Adds location, status label, short modified time and supporting document count to the
        // superclass text. Locale.US keeps the number formatting the same on every device, and the
        // superclass text alone is used when _cv is null.
        if (_cv != null) {
            return (String.format(Locale.US, "%s, %s: %s, %s: %s, %s: %s, %s: %d",
                    super.toString(),
                    "location", getLocation(),
                    "status_label", getStatusLabel(),
                    "modified_time",
                    DateTimeUtils.toDateTimeShort(getModified()),
                    "supporting_docs_count", getSupportingDocsCount()));
        }

        return (super.toString());
    }

    @Override
    public String getFullName() {
        // E.g. number "12" and name "Door" give "12 - Door".
        return getNumber() + " - " + getName();
    }

}
