package com.Sydavio.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DbAdapter {

    // Loader IDs
    public static class LoaderIds {
        public static final int AddConnectionOrganizationSuggestions = 1;
        public static final int ChooseSpaceDialog = 3;
        public static final int ContactDetailsCompanyContacts = 9;
        public static final int ContactDetailsProjectTeamContacts = 10;
        public static final int ContactsListContacts = 6;
        public static final int ItemsListCapture = 16;
        public static final int ItemsListTasks = 15;
        public static final int MessageDetailsSupportingDocs = 12;
        public static final int MessagesListEmail = 11;
        public static final int MoreProjects = 7;
        public static final int NotesListNotes = 5;
        public static final int NoteDetailsSupportingDocs = 4;
        public static final int ProjectListProjects = 8;
        public static final int SearchServerEmail = 14;
        public static final int UploadList = 17;

        private static int _extendedPropertyLoaderId = Integer.MAX_VALUE;
        private static final int ExtendedPropertyChooserMax = 1000;

        public static int getExtendedPropertyChooser() {
            if (_extendedPropertyLoaderId == Integer.MAX_VALUE) {
                _extendedPropertyLoaderId = Integer.MAX_VALUE - ExtendedPropertyChooserMax;
            }

            return _extendedPropertyLoaderId++;
        }
    }

    public class DbHelper extends SQLiteOpenHelper {

        private void upgrade20140723PlisToProjectItems(final SQLiteDatabase db) {
            Cursor cursorOld = null;

            try {
                db.beginTransaction();

                // Create temp database table to receive move from old Pli table.
                String sqlTempName = "punch_list_items_t1";
                String sqlCreate = Plis.getDatabaseCreatePlis02(sqlTempName, true);
                db.execSQL(sqlCreate);

                // Get all of the items from the old Plis table.
                String sqlTable = "punch_list_items";
                cursorOld = db.query(false, sqlTable, null, null, null, null, null, null, null);

                try {
                    // Transfer each PLI to a new ProjectItem and a new PLI.
                    if (cursorOld != null && cursorOld.moveToFirst()) {
                        cursorOld.moveToFirst();
                        while (!cursorOld.isAfterLast()) {
                            ContentValues cvProjectItems = new ContentValues();
                            ContentValues cvPlis = new ContentValues();

                            String sGuid = cursorOld.getString(cursorOld.getColumnIndex("guid"));
                            String sName = cursorOld.getString(cursorOld.getColumnIndex("element"));
                            String sNumber = cursorOld.getString(cursorOld.getColumnIndex("id"));
                            long lProjectKey = cursorOld.getLong(cursorOld.getColumnIndex("project_key"));
                            long lVersionNumber = cursorOld.getLong(cursorOld.getColumnIndex("version_number"));

                            cvProjectItems.put("guid", sGuid);
                            cvProjectItems.put("item_type", 17);
                            cvProjectItems.put("name", sName);
                            cvProjectItems.put("number", sNumber);
                            cvProjectItems.put("project_key", lProjectKey);
                            cvProjectItems.put("version_number", lVersionNumber);

                            long lProjectItemKey = db.insert("project_items", null, cvProjectItems);

                            long _id = cursorOld.getLong(cursorOld.getColumnIndex("_id"));
                            long captured_date = cursorOld.getLong(cursorOld.getColumnIndex("captured_date"));
                            String description = cursorOld.getString(cursorOld.getColumnIndex("description"));
                            String discipline = cursorOld.getString(cursorOld.getColumnIndex("discipline"));
                            long discussion_log_count = cursorOld.getLong(cursorOld.getColumnIndex("discussion_log_count"));
                            long due_date = cursorOld.getLong(cursorOld.getColumnIndex("due_date"));
                            String keywords = cursorOld.getString(cursorOld.getColumnIndex("keywords"));
                            String location = cursorOld.getString(cursorOld.getColumnIndex("location"));
                            long modified_time = cursorOld.getLong(cursorOld.getColumnIndex("modified_time"));
                            String purpose = cursorOld.getString(cursorOld.getColumnIndex("purpose"));
                            String space_guid = cursorOld.getString(cursorOld.getColumnIndex("space_guid"));
                            String spec_section = cursorOld.getString(cursorOld.getColumnIndex("spec_section"));
                            long status_key = cursorOld.getLong(cursorOld.getColumnIndex("status_key"));
                            String status_label = cursorOld.getString(cursorOld.getColumnIndex("status_label"));
                            String status_label_prev = cursorOld.getString(cursorOld.getColumnIndex("status_label_prev"));
                            long status_type = cursorOld.getLong(cursorOld.getColumnIndex("status_type"));
                            String status_type_prev = cursorOld.getString(cursorOld.getColumnIndex("status_type_prev"));
                            long supporting_docs_count = cursorOld.getLong(cursorOld.getColumnIndex("supporting_docs_count"));
                            String type = cursorOld.getString(cursorOld.getColumnIndex("type"));
                            long sync_time = cursorOld.getLong(cursorOld.getColumnIndex("sync_time"));
                            long upload_time = cursorOld.getLong(cursorOld.getColumnIndex("upload_time"));

                            cvPlis.put("_id", _id);
                            cvPlis.put("captured_date", captured_date);
                            cvPlis.put("description", description);
                            cvPlis.put("discipline", discipline);
                            cvPlis.put("discussion_log_count", discussion_log_count);
                            cvPlis.put("due_date", due_date);
                            cvPlis.put("keywords", keywords);
                            cvPlis.put("location", location);
                            cvPlis.put("modified_time", modified_time);
                            cvPlis.put("project_item_key", lProjectItemKey);
                            cvPlis.put("purpose", purpose);
                            cvPlis.put("space_guid", space_guid);
                            cvPlis.put("spec_section", spec_section);
                            cvPlis.put("status_key", status_key);
                            cvPlis.put("status_label", status_label);
                            cvPlis.put("status_label_prev", status_label_prev);
                            cvPlis.put("status_type", status_type);
                            cvPlis.put("status_type_prev", status_type_prev);
                            cvPlis.put("supporting_docs_count", supporting_docs_count);
                            cvPlis.put("type", type);
                            cvPlis.put("sync_time", sync_time);
                            cvPlis.put("upload_time", upload_time);

                            db.insert(sqlTempName, null, cvPlis);

                            cursorOld.moveToNext();
                        }
                    }
                } finally {
                    closeCursor(cursorOld);
                }

                // Replace the old table with the new layout and copy the converted rows back.
                String sql = "drop table " + sqlTable;
                db.execSQL(sql);

                sqlCreate = Plis.getDatabaseCreatePlis02(sqlTable, false);
                db.execSQL(sqlCreate);

                sqlCreate = Plis.getDatabaseInsertPlis02(sqlTempName, sqlTable);
                db.execSQL(sqlCreate);

                db.setTransactionSuccessful();
                Log.i("DbAdapter", "Database upgrade successful: upgrade20140723PlisToProjectItems");
            } finally {
                closeCursor(cursorOld);
                db.endTransaction();
            }
        }

        private void upgrade20140723RelatedItemsProjectItemTypeValues(final SQLiteDatabase db) {
            try {
                db.beginTransaction();

                String whereClause = "project_item_type_key=?";

                ContentValues contentValues = new ContentValues();
                String[] whereValues = { Integer.toString(3) };
                contentValues.put("project_item_type_key", 10);
                db.update("related_files", contentValues, whereClause, whereValues);

                whereValues = new String[] { Integer.toString(2) };
                contentValues.put("project_item_type_key", 75);
                db.update("related_files", contentValues, whereClause, whereValues);

                whereValues = new String[] { Integer.toString(0) };
                contentValues.put("project_item_type_key", 17);
                db.update("related_files", contentValues, whereClause, whereValues);

                whereValues = new String[] { Integer.toString(1) };
                contentValues.put("project_item_type_key", 16);
                db.update("related_files", contentValues, whereClause, whereValues);

                db.setTransactionSuccessful();
                Log.i("DbAdapter", "Database upgrade successful: upgrade20140723RelatedItemsProjectItemTypeValues");
            } finally {
                closeCursor(null);
                db.endTransaction();
            }
        }

        private void createTablesAndIndexes201110131(final SQLiteDatabase db) {
            Log.w("DbAdapter", "Creating database tables...");

            db.execSQL("create table globals (_id integer primary key autoincrement, current_pli text, current_project text, current_space text, current_user text, last_interaction_time integer DEFAULT 0);");
            db.execSQL("create table users (_id integer primary key autoincrement, contact_id text, internal integer, modified_time integer DEFAULT 0, permissions text not null, username text not null);");
            db.execSQL("create table contacts (_id integer primary key autoincrement, company text, contact_id text, email_address text, first_name text, last_name text, modified_time integer DEFAULT 0, phone_number_mobile text, phone_number_work text);");
            db.execSQL("create table related_contacts (_id integer primary key autoincrement, contact_id text, item_type text not null, item_key integer, modified_time integer DEFAULT 0, project_key integer DEFAULT -1);");
            db.execSQL("create table projects (_id integer primary key autoincrement, address_city text, address_country text, address_postal_code text, address_state text, address_street text, client text, client_project_number text, description text, downloaded integer, download_room_data_sheets integer, download_supporting_docs integer, download_time integer, folder text, guid text not null, latitude text, longitude text, modified_time integer DEFAULT 0, name text not null COLLATE NOCASE, number text COLLATE NOCASE, project_image_path text, server text, upload_time integer DEFAULT 0, user_key integer);");
            db.execSQL("create table project_settings (_id integer primary key autoincrement, keyword_index integer, list_name text, list_type integer, label text, modified_time integer DEFAULT 0, project_key integer, value text);");
            db.execSQL("create table files (_id integer primary key autoincrement, local_path text, modified_time integer DEFAULT 0, project_length integer DEFAULT 0, project_modified_time integer DEFAULT 0, project_path text, project_guid text, upload_time integer DEFAULT 0); ");
            db.execSQL("create table related_files (_id integer primary key autoincrement, project_item_type_key integer,  file_key integer, pi_key integer, modified_time integer DEFAULT 0, upload_time integer DEFAULT 0, project_key integer);");
            db.execSQL("create table errors (_id integer primary key autoincrement, download integer, item_type integer, error_type integer, error_msg text, item_key integer, modified_time integer DEFAULT 0, project_key integer);");
            db.execSQL("create table spaces (_id integer primary key autoincrement, extended_properties_key integer, guid text not null, modified_time integer DEFAULT 0, name text COLLATE NOCASE, number text COLLATE NOCASE, project_key integer, room_data_sheet_key integer, room_data_sheet_path text, system_type text, type text, version_number integer );");
            db.execSQL("create table extended_property_names (_id integer primary key autoincrement, name text not null COLLATE NOCASE, default_value text, project_key integer);");
            db.execSQL("create table extended_property_values (_id integer primary key autoincrement, extended_property_name_key integer, value text COLLATE NOCASE, is_default_value integer, space_key integer, project_key integer);");
            db.execSQL("create table punch_list_items (_id integer primary key autoincrement, captured_date integer, description text, discipline text, discussion_log_count integer, due_date integer, element text COLLATE NOCASE, guid text not null, id text COLLATE NOCASE, keywords text, location text, modified_time integer DEFAULT 0, project_key integer, purpose text, space_guid text not null, spec_section text, status_key integer, status_label text, status_type integer, status_label_prev text, status_type_prev integer DEFAULT -1, supporting_docs_count integer, type text, upload_time integer DEFAULT 0, version_number text);");
            db.execSQL("create table elements (_id integer primary key autoincrement, external_key integer, last_used integer DEFAULT 0, modified_time integer DEFAULT 0, name text not null COLLATE NOCASE, project_key integer); ");
            db.execSQL("create table descriptions (_id integer primary key autoincrement, last_used integer DEFAULT 0, element_key integer, modified_time integer DEFAULT 0, project_key integer, text text not null COLLATE NOCASE); ");
            db.execSQL("create table discussions (_id integer primary key autoincrement, action integer, action_label text not null, modified_time integer DEFAULT 0, pli_key integer, project_key integer, remarks text, time integer, upload_time integer DEFAULT 0);");

            Log.w("DbAdapter", "Creating database indexes...");

            db.execSQL("CREATE INDEX contacts_CONTACT_ID ON contacts (contact_id)");
            db.execSQL("CREATE INDEX relatedcontacts_CONTACT_ID ON related_contacts (contact_id)");
            db.execSQL("CREATE INDEX relatedcontacts_ITEM_KEY ON related_contacts (item_key)");
            db.execSQL("CREATE INDEX relatedcontacts_PROJECT_KEY ON related_contacts (project_key)");
            db.execSQL("CREATE INDEX spaces_GUID ON spaces (guid)");
            db.execSQL("CREATE INDEX spaces_PROJECT_KEY ON spaces (project_key)");
            db.execSQL("CREATE INDEX spaces_EXTENDED_PROPERTIES_KEY ON spaces (extended_properties_key)");
            db.execSQL("CREATE INDEX epv_EXT_PROP_NAME_KEY ON extended_property_values (extended_property_name_key)");
            db.execSQL("CREATE INDEX epv_PROJECT_KEY ON extended_property_values (project_key)");
            db.execSQL("CREATE INDEX epv_SPACE_KEY ON extended_property_values (space_key)");
            db.execSQL("CREATE INDEX epv_VALUE ON extended_property_values (value)");
            db.execSQL("CREATE INDEX plis_PROJECT_KEY ON punch_list_items (project_key)");
            db.execSQL("CREATE INDEX plis_GUID ON punch_list_items (guid)");
            db.execSQL("CREATE INDEX plis_SPACE_GUID ON punch_list_items (space_guid)");
            db.execSQL("CREATE INDEX settings_LIST_TYPE ON project_settings (list_type)");
            db.execSQL("CREATE INDEX settings_PROJECT_KEY ON project_settings (project_key)");
            db.execSQL("CREATE INDEX elements_PROJECT_KEY ON elements (project_key)");
            db.execSQL("CREATE INDEX descriptions_PROJECT_KEY ON descriptions (project_key)");
            db.execSQL("CREATE INDEX discussions_PROJECT_KEY ON discussions (project_key)");
            db.execSQL("CREATE INDEX discussions_PLI_KEY ON discussions (pli_key)");
            db.execSQL("CREATE INDEX files_PROJECT_GUID ON files (project_guid)");
            db.execSQL("CREATE INDEX relatedfiles_FILE_KEY ON related_files (file_key)");
            db.execSQL("CREATE INDEX relatedfiles_PROJECT_ITEM_KEY ON related_files (pi_key)");
            db.execSQL("CREATE INDEX relatedfiles_PROJECT_KEY ON related_files (project_key)");
            db.execSQL("CREATE INDEX errors_PROJECT_KEY ON errors (project_key)");
            db.execSQL("CREATE INDEX errors_ERROR_DOWNLOAD ON errors (download)");
            db.execSQL("CREATE INDEX errors_ITEM_KEY ON errors (item_key)");
            db.execSQL("CREATE INDEX errors_MODIFIED_TIME ON errors (modified_time)");
        }

        private void dropTablesAndIndexes201110131(final SQLiteDatabase db) {
            Log.w("DbAdapter", "Dropping database tables...");

            db.execSQL("DROP TABLE IF EXISTS project_items");
            db.execSQL("DROP TABLE IF EXISTS action_items");
            db.execSQL("DROP TABLE IF EXISTS histories");
            db.execSQL("DROP TABLE IF EXISTS email_items");
            db.execSQL("DROP TABLE IF EXISTS notes");
            db.execSQL("DROP TABLE IF EXISTS discussions");
            db.execSQL("DROP TABLE IF EXISTS descriptions");
            db.execSQL("DROP TABLE IF EXISTS elements");
            db.execSQL("DROP TABLE IF EXISTS punch_list_items");

            // Drop the extended property tables too.
            db.execSQL("DROP TABLE IF EXISTS extended_property_values");
            db.execSQL("DROP TABLE IF EXISTS extended_property_names");

            db.execSQL("DROP TABLE IF EXISTS spaces");

            db.execSQL("DROP TABLE IF EXISTS errors");
            db.execSQL("DROP TABLE IF EXISTS related_files");
            db.execSQL("DROP TABLE IF EXISTS files");

            db.execSQL("DROP TABLE IF EXISTS project_settings");
            db.execSQL("DROP TABLE IF EXISTS projects");
            db.execSQL("DROP TABLE IF EXISTS related_contacts");
            db.execSQL("DROP TABLE IF EXISTS office_location");
            db.execSQL("DROP TABLE IF EXISTS company");

            db.execSQL("DROP TABLE IF EXISTS project_team_members");
            db.execSQL("DROP TABLE IF EXISTS project_team_group_members");
            db.execSQL("DROP TABLE IF EXISTS project_team_groups");

            db.execSQL("DROP TABLE IF EXISTS ProjectTeamMembers");
            db.execSQL("DROP TABLE IF EXISTS ProjectTeamGroupMembers");
            db.execSQL("DROP TABLE IF EXISTS ProjectTeamGroups");

            db.execSQL("DROP TABLE IF EXISTS contacts");
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS organizations");
            db.execSQL("DROP TABLE IF EXISTS organization_suggestions");
            db.execSQL("DROP TABLE IF EXISTS globals");
        }
    }

    public static class SQLite {
        public static final String COLLATE_BINARY = "collate binary";
        public static final String COLLATE_NOCASE = "collate nocase";
        public static final String COLLATE_RTRIM = "collate rtrim";
        public static final String DEFAULT = "default";
        public static final String DEFAULT_0 = "default 0";
        public static final String DEFAULT_MINUS_1 = "default -1";
        public static final String INTEGER = "integer";
        public static final String NONE = "none";
        public static final String NOT_NULL = "not null";
        public static final String NUMERIC = "numeric";
        public static final String REAL = "real";
        public static final String TEXT = "text";
    }
}
