/*
 * Models one discussion-log entry on a project item as a ContentValues row. The row can be built
 * from a local user action, from a database cursor, or from one of three web-service log shapes.
 * Locally created entries set modified_time to the current time and upload_time to zero, so
 * isInUseByUpload reports them as pending until setUploadTime catches up; server-built entries set
 * both times to zero. The author is held in a list of at most one Contact: constructors and
 * updateDiscussion fill it from their input, while a cursor-built entry leaves it null so
 * getAuthor loads it through DbAdapter on first call.
 */
package com.Sydavio.Core.SydavioItems;

import android.database.Cursor;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Utilities.DateTimeUtils;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.util.ArrayList;
import java.util.Date;

public class Discussion extends Item {
    private static final String TAG = "Discussion";

    /**
     * Null means not yet loaded; an empty list means loaded but with no author, so getAuthor
     * returns null without querying again.
     */
    private ArrayList<Contact> _author = null;

    // For a new Discussion
    public Discussion(long pliKey, long projectKey, User user, long action, String action_label, String remarks) {
        long timestamp = new Date().getTime();

        _cv.put("action"             , action              );
        _cv.put("action_label"       , action_label        );
        _author = new ArrayList<>();
        // A user without a contact leaves the list empty rather than null, so getAuthor will not
        // fall back to a database lookup.
        final Contact userContact = user.getContact();
        if (userContact != null) {
            _author.add(userContact);
        }
        _cv.put("modified_time"      , timestamp           );
        _cv.put("pli_key"            , pliKey              );
        _cv.put("project_key"        , projectKey          );
        _cv.put("remarks"            , remarks             );
        _cv.put("time"               , timestamp           );
        // With upload_time zero, getModified() > getUploadTime() holds for any positive timestamp,
        // so isInUseByUpload returns true until the upload time is set.
        _cv.put("upload_time"        , 0                   ); // not uploaded yet
    }

    /**
     * Moves to the first row only when the cursor has not been positioned yet; a cursor already on
     * a later row is read where it stands. _author stays null, so the author is fetched on demand.
     */
    public Discussion(Cursor cursor) {
        if ((cursor != null) && cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }

        _cv.put("_id"                , cursor.getLong(    cursor.getColumnIndex("_id"                )));
        _cv.put("action"             , cursor.getLong(    cursor.getColumnIndex("action"             )));
        _cv.put("action_label"       , cursor.getString(  cursor.getColumnIndex("action_label"       )));
        _cv.put("external_key"       , cursor.getLong(    cursor.getColumnIndex("external_key"       )));
        _cv.put("modified_time"      , cursor.getLong(    cursor.getColumnIndex("modified_time"      )));
        _cv.put("pli_key"            , cursor.getLong(    cursor.getColumnIndex("pli_key"            )));
        _cv.put("project_item_guid"  , cursor.getString(  cursor.getColumnIndex("project_item_guid"  )));
        _cv.put("project_key"        , cursor.getLong(    cursor.getColumnIndex("project_key"        )));
        _cv.put("remarks"            , cursor.getString(  cursor.getColumnIndex("remarks"            )));
        _cv.put("sync_time"          , cursor.getLong(    cursor.getColumnIndex("sync_time"          )));
        _cv.put("time"               , cursor.getLong(    cursor.getColumnIndex("time"               )));
        _cv.put("upload_time"        , cursor.getLong(    cursor.getColumnIndex("upload_time"        )));
    }

    /**
     * modified_time, sync_time and upload_time are zero, so isInUseByUpload is false (0 > 0).
     * external_key and project_item_guid are not set here, so getExternalKey returns 0 and
     * getProjectItemGuid returns null.
     */
    public Discussion(MobileMessages.GetPunchlistItemDiscussionLogsResponseDiscussionLog discussionLog, ProjectItem projectItem, Project project) {
        // The web-service date string becomes epoch milliseconds for the time column.
        long logTime = DateTimeUtils.ParseWebServiceDateTime(discussionLog.Date).getTime();

        _cv.put("action"             , discussionLog.Action        );
        _cv.put("action_label"       , JavaUtils.newNonNullString(discussionLog.ActionLabel ) );
        _author = new ArrayList<>();
        if (discussionLog.Author != null) {
            // The contact is built from the log's author data plus the project's four identity
            // values.
            final Contact authorContact = new Contact(discussionLog.Author, project.getNidGuid(), project.getNidUserKey(), project.getOrganizationGuid(), project.getOrganizationKey());
            _author.add(authorContact);
        }
        _cv.put("modified_time"      , 0);
        _cv.put("pli_key"            , projectItem.getId());
        _cv.put("project_key"        , project.getId());
        _cv.put("remarks"            , JavaUtils.newNonNullString(discussionLog.Remarks             ) );
        _cv.put("sync_time"          , 0);
        _cv.put("time"               , logTime);
        _cv.put("upload_time"        , 0);
    }

    /**
     * Sets the local bookkeeping columns (zero times, item and project keys), then hands the
     * server fields, author included, to updateDiscussion, which can be called again later on the
     * same object.
     */
    public Discussion(MobileMessages.MobileGetDiscussionLogsResponse_ChangedDiscussionLogs changedDiscussionLog,
                      ProjectItem pli, Project project) {

        _cv.put("modified_time"      , 0                          );
        _cv.put("pli_key"            , pli.getId()                );
        _cv.put("project_key"        , project.getId()            );
        _cv.put("sync_time"          , 0                          );
        _cv.put("upload_time"        , 0                          );

        updateDiscussion(changedDiscussionLog, project);
    }


    /**
     * Same pattern for the punch-list message; its updateDiscussion overload reads PunchlistItemId
     * and Date instead of ProjectItemId and DateTime.
     */
    public Discussion(MobileMessages.MobileGetPunchlistItemDiscussionLogs_ChangedDiscussionLogs changedDiscussionLog,
                      ProjectItem pli, Project project) {

        _cv.put("modified_time"      , 0);
        _cv.put("pli_key"            , pli.getId());
        _cv.put("project_key"        , project.getId());
        _cv.put("sync_time"          , 0);
        _cv.put("upload_time"        , 0);

        updateDiscussion(changedDiscussionLog, project);
    }

    /**
     * Matches the first constructor, except that the project key is taken from the item itself.
     */
    public Discussion(ProjectItem pli, User user, long action, String action_label, String remarks) {
        long timestamp = new Date().getTime();

        _cv.put("action"             , action               );
        _cv.put("action_label"       , action_label         );
        _author = new ArrayList<>();
        final Contact userContact = user.getContact();
        if (userContact != null) {
            _author.add(userContact);
        }
        _cv.put("modified_time"      , timestamp            );
        _cv.put("pli_key"            , pli.getId()          );
        _cv.put("project_key"        , pli.getProjectKey()  );
        _cv.put("remarks"            , remarks              );
        _cv.put("time"               , timestamp            );
        _cv.put("upload_time"        , 0                    ); // not uploaded yet
    }

    /**
     * Overwrites the server-owned columns in place and leaves the local ones (_id, modified, sync
     * and upload times) untouched. The author list is rebuilt on each call, so a null Author
     * clears the previous author and getAuthor then returns null without a lookup.
     */
    public void updateDiscussion(MobileMessages.MobileGetPunchlistItemDiscussionLogs_ChangedDiscussionLogs changedDiscussionLog, Project project) {
        _cv.put("action"             , changedDiscussionLog.Action  );
        _cv.put("action_label"       , JavaUtils.newNonNullString(changedDiscussionLog.ActionLabel));
        _cv.put("external_key"       , changedDiscussionLog.Key     );
        _author = new ArrayList<>();
        if (changedDiscussionLog.Author != null) {
            final Contact authorContact = new Contact(changedDiscussionLog.Author, project.getNidGuid(), project.getNidUserKey(), project.getOrganizationGuid(), project.getOrganizationKey());
            _author.add(authorContact);
        }
        _cv.put("project_item_guid"  , changedDiscussionLog.PunchlistItemId           );
        _cv.put("remarks"            , JavaUtils.newNonNullString(changedDiscussionLog.Remarks));
        long timestamp = DateTimeUtils.ParseWebServiceDateTime(changedDiscussionLog.Date).getTime();
        _cv.put("time"               , timestamp);
    }

    /**
     * Same as the overload above, but the GUID comes from ProjectItemId and the time from
     * DateTime.
     */
    public void updateDiscussion(MobileMessages.MobileGetDiscussionLogsResponse_ChangedDiscussionLogs changedDiscussionLog, Project project) {

        _cv.put("action"             , changedDiscussionLog.Action  );
        _cv.put("action_label"       , JavaUtils.newNonNullString(changedDiscussionLog.ActionLabel));
        _cv.put("external_key"       , changedDiscussionLog.Key     );
        _author = new ArrayList<>();
        if (changedDiscussionLog.Author != null) {
            final Contact authorContact = new Contact(changedDiscussionLog.Author, project.getNidGuid(), project.getNidUserKey(), project.getOrganizationGuid(), project.getOrganizationKey());
            _author.add(authorContact);
        }
        _cv.put("project_item_guid"  , changedDiscussionLog.ProjectItemId           );
        _cv.put("remarks"            , JavaUtils.newNonNullString(changedDiscussionLog.Remarks));
        long timestamp = DateTimeUtils.ParseWebServiceDateTime(changedDiscussionLog.DateTime).getTime();
        _cv.put("time"               , timestamp);
    }

    public void setId(long id) {
        _cv.put("_id", id);
    }

    public long getAction() {
        return _cv.getAsLong("action");
    }

    public void setAction(long action) {
        _cv.put("action", action);
    }

    public String getActionLabel() {
        return _cv.getAsString("action_label");
    }

    /**
     * For a cursor-built entry, the first call queries DbAdapter using the current project's
     * identity, this entry's project key and id, and the DiscussionAuthor role. The result, found
     * or not, is cached in _author, so later calls never query again.
     */
    public Contact getAuthor() {
        if (_author == null) {
            final DbAdapter dbAdapter = DbAdapter.getInstance();
            final Project project = dbAdapter.getCurrentProject();
            final Contact contact = dbAdapter.getContact(
                    project.getNidGuid(),
                    project.getOrganizationGuid(),
                    getProjectKey(),
                    getId(),
                    "DiscussionAuthor");
            _author = new ArrayList<>();
            if (contact != null) {
                _author.add(contact);
            }
        }

        if (_author.isEmpty()) {
            return null;
        } else {
            return _author.get(0);
        }
    }

    public String getAuthorToString() {
        // Calls getAuthor twice, but only the first call can reach the database because the result
        // is cached.
        return (getAuthor() == null) ? "" : getAuthor().toString();
    }

    public long getExternalKey() {
        final Long externalKey = _cv.getAsLong("external_key");
        // Locally created entries have no external_key, so 0 is returned until a server key is
        // assigned.
        return (externalKey == null) ? 0 : externalKey;
    }

    public void setModified(Date modified) {
        if (_cv.containsKey("modified_time")) _cv.remove("modified_time");
        setModified(modified.getTime());
    }

    public void setModified(long modified) {
        _cv.put("modified_time", modified);
    }

    public long getModified() {
        // getAsLong returns null for a missing key, and unboxing that null would throw; every
        // constructor sets modified_time, pli_key, project_key, time and upload_time.
        return _cv.getAsLong("modified_time");
    }

    public Date getModifiedDate() {
        return new Date(getModified());
    }

    public long getPliKey() {
        return _cv.getAsLong("pli_key");
    }

    public String getProjectItemGuid() {
        return _cv.getAsString("project_item_guid");
    }

    public long getProjectKey() {
        return _cv.getAsLong("project_key");
    }

    public String getRemarks() {
        return _cv.getAsString("remarks");
    }

    public void setDiscussionTime(Date discussionTime) {
        if (_cv.containsKey("time")) _cv.remove("time");
        _cv.put("time", discussionTime.getTime());
    }

    public long getDiscussionTime() {
        return _cv.getAsLong("time");
    }

    public Date getDiscussionTimeDate() {
        return new Date(getDiscussionTime());
    }

    public void setUploadTime(Date uploadTime) {
        if (_cv.containsKey("upload_time")) _cv.remove("upload_time");
        setUploadTime(uploadTime.getTime());
    }

    public void setUploadTime(long uploadTime) {
        _cv.put("upload_time", uploadTime);
    }

    public long getUploadTime() {
        return _cv.getAsLong("upload_time");
    }

    public Date getUploadTimeDate() {
        return new Date(getUploadTime());
    }

    public boolean isInUseByUpload() {
        // Example: an entry created locally at 1000 has modified 1000 and upload 0, so this
        // returns true. After setUploadTime(1000) it returns false, and a later setModified(2000)
        // makes it true again.
        return getModified() > getUploadTime(); // if modified > upload then still uploading
    }

    @Override
    public String toString() {
        // Falls back to the Object form only when _cv is null; otherwise shows the remarks text.
        if (_cv == null) return super.toString();
        return this.getRemarks();
    }

    @Override
    public String getFullName() {
        return getRemarks();
    }

}
