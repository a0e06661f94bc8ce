/*
 * Records a failed download or upload of a project object as a ContentValues row. The row is built
 * from a database cursor, from validated fields stamped with the current time, or by adopting an
 * existing ContentValues. Static helpers map a web-service response status to a stored error type,
 * and write project-level or file-level download errors through DbAdapter.insertError. user_key is
 * optional; when it is absent it reads as -1 and yields no User.
 */
package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.database.Cursor;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.DownloadProjectCommonParameters;
import com.Sydavio.Core.Integration.WebServicesUtil;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.Utilities.DateTimeUtils;

import java.util.Date;

public class Error extends Item {
    private static final String TAG = "Error";

    public Error(Cursor c) {
        if ((c != null) && c.isBeforeFirst()) {
            c.moveToFirst();
        }

        _cv.put("_id"              , c.getLong(   c.getColumnIndex("_id"            )));
        _cv.put("download"         , c.getLong(   c.getColumnIndex("download"       )));
        _cv.put("item_type"        , c.getLong(   c.getColumnIndex("item_type"      )));
        _cv.put("error_type"       , c.getLong(   c.getColumnIndex("error_type"     )));
        _cv.put("error_msg"        , c.getString( c.getColumnIndex("error_msg"      )));
        _cv.put("item_key"         , c.getLong(   c.getColumnIndex("item_key"       )));
        _cv.put("modified_time"    , c.getLong(   c.getColumnIndex("modified_time"  )));
        _cv.put("project_key"      , c.getLong(   c.getColumnIndex("project_key"    )));
        // getColumnIndex returns -1 for a column the query did not select, so user_key is copied
        // only when present.
        int user_key_index = c.getColumnIndex("user_key");
        if( user_key_index >= 0 )
            _cv.put("user_key", c.getLong(user_key_index));
    }

    /**
     * Rejects bad input with a plain Exception before any field is set: the operation must equal
     * Download or Upload exactly, and both type codes must lie within their inclusive Min..Max
     * ranges. No _id or user_key is set, so getId and getUserKey both return -1.
     */
    public Error(int download, int errorItemType, long projectKey, long itemKey, int errorType, String errorMsg) throws Exception {
        boolean invalidOp = (download != DbAdapter.Errors.ErrorOperation.Download) && (download != DbAdapter.Errors.ErrorOperation.Upload);

        if (invalidOp) throw new Exception("Unrecognized operation type!");
        if (errorItemType < DbAdapter.Errors.ErrorItemType.Min || errorItemType > DbAdapter.Errors.ErrorItemType.Max)
            throw new Exception("Item type is out of range!");
        if (errorType < DbAdapter.Errors.ErrorType.Min || errorType > DbAdapter.Errors.ErrorType.Max)
            throw new Exception("Error type is out of range!");

        _cv.put("download"         , download                    );
        _cv.put("item_type"        , errorItemType               );
        _cv.put("error_type"       , errorType                   );
        _cv.put("error_msg"        , errorMsg                    );
        _cv.put("item_key"         , itemKey                     );
        _cv.put("modified_time"    , (new Date()).getTime()      );
        _cv.put("project_key"      , projectKey                  );
    }

    public Error(ContentValues cv) {
        // Adopts the caller's ContentValues object itself in place of the empty default map, so
        // later changes on either side are seen by both.
        _cv = cv;
    }

    /**
     * The checks run in a fixed order and the first match wins. StatusUserNotAllowed is listed in
     * both isUserError and isPermissionError, but isUserError is tested first, so that status
     * yields UserLoginInvalid. A status matched by no branch yields Other.
     */
    public static int getUploadErrorType(WebServicesUtil.Response response) {
        if (isUserError(response)) {
            return DbAdapter.Errors.ErrorType.UserLoginInvalid;
        } else if (isProjectError(response)) {
            return DbAdapter.Errors.ErrorType.Project;
        } else if (isPermissionError(response)) {
            return DbAdapter.Errors.ErrorType.UserPermission;
        } else if (response.Status == WebServicesUtil.StatusConst.StatusItemNotFound) {
            return DbAdapter.Errors.ErrorType.ProjectItemNotFound;
        } else if (response.Status == 22) {
            return 2;
        } else {
            // a failsafe in case a new status code is added but this is not updated
            return DbAdapter.Errors.ErrorType.Other;
        }
    }

    // Status codes reported by the web service
    private static boolean isUserError(WebServicesUtil.Response response) {
        return response.Status == WebServicesUtil.StatusConst.StatusInvalidLogin ||
            response.Status == WebServicesUtil.StatusConst.StatusContactNotFound ||
            response.Status == WebServicesUtil.StatusConst.StatusProjectTeamMemberNotFound ||
            response.Status == WebServicesUtil.StatusConst.StatusUserNotAllowed;
    }

    private static boolean isPermissionError(WebServicesUtil.Response response) {
        return  response.Status == WebServicesUtil.StatusConst.StatusInternalUserOnly ||
            response.Status == WebServicesUtil.StatusConst.StatusUserNotAllowed ||
            response.Status == WebServicesUtil.StatusConst.StatusActivityHiddenOnNix;
    }

    private static boolean isProjectError(WebServicesUtil.Response response) {
        return response.Status == WebServicesUtil.StatusConst.StatusProjectCenterServerNotFound ||
            response.Status == WebServicesUtil.StatusConst.StatusDataFormatNotSupported ||
            response.Status == WebServicesUtil.StatusConst.StatusProjectNotFound ||
            response.Status == WebServicesUtil.StatusConst.StatusProjectUnavailable ||
            response.Status == WebServicesUtil.StatusConst.StatusRequestNotSupported ||
            response.Status == WebServicesUtil.StatusConst.StatusUnknown ||
            response.Status == WebServicesUtil.StatusConst.StatusApplicationNotRecognized;
    }

    public boolean getDownload() {
        // True only for Download; Upload, the only other value the validating constructor allows,
        // gives false.
        return _cv.getAsLong("download") == DbAdapter.Errors.ErrorOperation.Download;
    }

    public void setDownload(long download) {
        _cv.put("download", download);
    }

    public int getErrorItemType() {
        return _cv.getAsInteger("item_type");
    }

    public String getErrorItemTypeString() {
        return toStringErrorItemType(getErrorItemType());
    }

    public void setErrorItemType(long errorItemType) {
        _cv.put("item_type", errorItemType);
    }

    public int getOperation() {
        // Returns the raw stored operation code narrowed to int, rather than the boolean form that
        // getDownload gives.
        return (int)_cv.getAsLong("download").longValue();
    }

    public long getProjectId() {
        return _cv.getAsLong("project_key");
    }

    /**
     * Any exception from the lookup is logged as a warning and swallowed, so a null result can
     * mean either not found or failed.
     */
    public Project getProject(DbAdapter dbAdapter) {
        Project project = null;
        try {
            project = dbAdapter.getProject(getProjectId());
        } catch (Exception ex) {
            Log.w(TAG, "Error getting project associated with error " + getId());
        }
        return project;
    }

    public void setProjectId(long projectId) {
        _cv.put("project_key", projectId);
    }

    public long getItemId() {
        return _cv.getAsLong("item_key");
    }

    public void setItemId(long itemId) {
        _cv.put("item_key", itemId);
    }

    public long getErrorType() {
        return _cv.getAsLong("error_type");
    }

    public void setErrorType(long errorType) {
        _cv.put("error_type", errorType);
    }

    public String getErrorMsg() {
        return _cv.getAsString("error_msg");
    }

    public void setErrorMsg(String errorMsg) {
        _cv.put("error_msg", errorMsg);
    }

    public void setModified(Date modified) {
        if (_cv.containsKey("modified_time")) _cv.remove("modified_time");
        setModified(modified.getTime());
    }

    public void setModified(long modified) {
        _cv.put("modified_time", modified);
    }

    public long getModified() {
        return _cv.getAsLong("modified_time");
    }
    public long getUserKey() {
        // -1 marks a missing user key: rows built from fields never carry one, and cursor rows
        // carry one only when the column was selected.
        if (_cv.containsKey("user_key"))
            return _cv.getAsLong("user_key");
        return -1;
    }
    public User getUser(DbAdapter dbAdapter) {
        User user = null;
        long userKey = this.getUserKey();
        // A negative key skips the lookup, and the method returns null.
        if( userKey >= 0 )
        {
            user = dbAdapter.getUser(userKey);
        }
        return user;
    }

    @Override
    public String getFullName() {
        return getErrorMsg();
    }

    @Override
    public String toString() {
        // userKey prints as -1 when the row has none.
        return "id=" + this.getId() +
                ", projectKey=" + this.getProjectId() +
                ", modified=" + DateTimeUtils.toDateTimeShort(getModified()) +
                ", msg=\"" + this.getErrorMsg() + "\"" +
                ", itemType=" + this.getErrorItemTypeString() +
                ", userKey=" + this.getUserKey();
    }

    /**
     * Logs the reason and stores it on p.errorMsg even when no project is set, but writes a
     * database row only when p.project is non-null. The project key fills both the project key and
     * the item key, because the item type is Project. The constructor's range checks can throw.
     */
    public static void insertProjectErrorDownload(DownloadProjectCommonParameters p, int errorType, String reason) throws Exception {
        Log.e(TAG, p.methodName + " failed!  Error: " + reason);

        p.errorMsg = reason;

        if (p.project != null)
        {
            long projectKey = p.project.getId();
            Error error = new Error(
                DbAdapter.Errors.ErrorOperation.Download,
                DbAdapter.Errors.ErrorItemType.Project,
                projectKey,
                projectKey,
                errorType,
                reason);
            p.dbAdapter.insertError(error);
        }
        else Log.w(TAG, "insertProjectErrorDownload: Not inserting project error because project is null.");
    }

    public static void insertFileErrorDownload(DownloadProjectCommonParameters p, ProjectFile pf, String reason) throws Exception {
        // The error type is always FileCannotDownload, recorded against the file's id under the
        // current project's key.
        long projectKey = p.project.getId();
        Error  error    = new Error(
            DbAdapter.Errors.ErrorOperation.Download,
            DbAdapter.Errors.ErrorItemType.File,
            projectKey,
            pf.getId(),
            DbAdapter.Errors.ErrorType.FileCannotDownload,
            reason);

        p.dbAdapter.insertError(error);
    }

    /**
     * Codes outside the listed cases, including ones stored through setErrorItemType without
     * validation, give "(unknown)".
     */
    public String toStringErrorItemType(int errorItemType) {
        switch (errorItemType) {
        case DbAdapter.Errors.ErrorItemType.Project:
            return "Project";
        case DbAdapter.Errors.ErrorItemType.Space:
            return "Space";
        case DbAdapter.Errors.ErrorItemType.PunchListItem:
            return "Punch List Item";
        case DbAdapter.Errors.ErrorItemType.Discussion:
            return "Discussion";
        case DbAdapter.Errors.ErrorItemType.File:
            return "File";
        case DbAdapter.Errors.ErrorItemType.RelatedFile:
            return "Supporting Document Association";
        case DbAdapter.Errors.ErrorItemType.Note:
            return "Note Item";
        case DbAdapter.Errors.ErrorItemType.EmailMessage:
            return "Email Message";
        default:
            return "(unknown)";
        }
    }
}
