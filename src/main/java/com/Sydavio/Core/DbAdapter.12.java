package com.Sydavio.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class DbAdapter
{
    protected static final List<Integer> _upgradeVersions = new ArrayList<>(
            Arrays.asList(201110131, 201205221, 201210191, 201306031, 201307221, 201402101));

    public class DbHelper extends SQLiteOpenHelper
    {
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            enableForeignKeyConstraints(db);
            
            // reset if upgrading from anything except a released version
            if (!_upgradeVersions.contains(oldVersion))
            {
                Log.w("DbAdapter", "Database version " + oldVersion + " is not a released version; dropping and creating!");
                dropTablesAndIndexes201110131(db);
                createTablesAndIndexes201110131(db);
                oldVersion = 201110131;
            }

            if (oldVersion == 201110131)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("alter table projects add column supported_server_version integer DEFAULT 0;");

                db.execSQL("alter table related_contacts add column last_used integer DEFAULT 0;");

                oldVersion = 201205221;
            }
            if (oldVersion == 201205221)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("alter table globals add column current_note text;");
                db.execSQL("alter table globals add column current_contact text;");
                db.execSQL("alter table globals add column current_organization text;");

                db.execSQL("alter table projects add column latitude_calculated real DEFAULT 0;");
                db.execSQL("alter table projects add column longitude_calculated real DEFAULT 0;");
                db.execSQL("alter table projects add column my_project_display_order integer DEFAULT 2147483647;");
                db.execSQL("alter table projects add column project_code text;");
                db.execSQL("alter table projects add column distance_in_meters_calculated real DEFAULT 1.0E9;");
                db.execSQL("alter table projects add column last_accessed integer DEFAULT 0;");
                
                db.execSQL("alter table related_files add column deleted integer DEFAULT 0;");
                db.execSQL("alter table related_files add column version_number text;");

                db.execSQL("alter table extended_property_names add column download_time integer DEFAULT 0;");

                db.execSQL("alter table extended_property_values add column download_time integer DEFAULT 0;");

                db.execSQL("create table notes (_id integer primary key autoincrement, " +
                        "altitude real DEFAULT 0, " +
                        "creation_date integer DEFAULT 0, " +
                        "description text, " +
                        "description_previous text, " +
                        "download_to_device integer DEFAULT 1, " +
                        "external_id text, " +
                        "guid text not null, " +
                        "id text COLLATE NOCASE, " +
                        "keywords text, " +
                        "latitude real DEFAULT 0, " +
                        "longitude real DEFAULT 0, " +
                        "modified_time integer DEFAULT 0, " +
                        "nid_guid text, " +
                        "nid_user_key integer, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "project_key integer, " +
                        "space_guid text, " +
                        "subject text, " +
                        "supporting_docs_count integer DEFAULT 0, " +
                        "sync_time integer DEFAULT 0, " +
                        "upload_time integer DEFAULT 0, " +
                        "version_number text" +
                        ");");
                db.execSQL("CREATE INDEX notes_PROJECT_KEY ON notes (project_key)");
                db.execSQL("CREATE INDEX notes_GUID ON notes (guid)");
                db.execSQL("CREATE INDEX notes_SPACE_GUID ON notes (space_guid)");

                oldVersion = 201210191;
            }

            if (oldVersion == 201210191)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("create table organizations (_id integer primary key autoincrement, " +
                        "app text, " +
                        "app_version text, " +
                        "auth_url text, " +
                        "connected integer DEFAULT 0, " +
                        "enterprise_subscription integer DEFAULT 0, " +
                        "guid text, " +
                        "host_role text, " +
                        "host_username text, " +
                        "name text, " +
                        "nid_guid text, " +
                        "nid_user_key integer, " +
                        "sync_time integer DEFAULT 0);");
                db.execSQL("create table organization_suggestions (_id integer primary key autoincrement, " +
                        "app text, " +
                        "app_version text, " +
                        "auth_url text, " +
                        "claimed integer DEFAULT 0, " +
                        "enterprise_subscription integer DEFAULT 0, " +
                        "guid text, " +
                        "host_role text, " +
                        "host_username text, " +
                        "name text, " +
                        "nid_guid text, " +
                        "nid_user_key integer);");

                db.execSQL("create table company (_id integer primary key autoincrement, " +
                        "discipline_list text, " +
                        "guid text, " +
                        "has_office_locations integer DEFAULT 0, " +
                        "name text COLLATE NOCASE, " +
                        "note_text text, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "show_in_company_lists integer DEFAULT 0, " +
                        "spec_section_list text, " +
                        "sync_time integer DEFAULT 0, " +
                        "nid_guid text, " +
                        "nid_user_key integer, " +
                        "web_url text);");
                db.execSQL("create table office_location (_id integer primary key autoincrement, " +
                        "address_city text, " +
                        "address_country text, " +
                        "address_postal_code text, " +
                        "address_state text, " +
                        "address_street text, " +
                        "address_type text, " +
                        "company_id text, " +
                        "fax_number text, " +
                        "guid text, " +
                        "phone_number text, " +
                        "location_name text, " +
                        "nid_guid text, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "primary_location integer DEFAULT 0, " +
                        "sync_time integer DEFAULT 0, " +
                        "nid_user_key integer);");

                db.execSQL("create table project_team_members (_id integer primary key autoincrement, " +
                        "contact_id text, " +
                        "guid text, " +
                        "modified_time integer DEFAULT 0, " +
                        "nix_user integer DEFAULT 0, " +
                        "nid_guid text, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "primary_contact integer DEFAULT 0, " +
                        "project_key integer, " +
                        "sync_time integer DEFAULT 0, " +
                        "nid_user_key integer);");

                db.execSQL("create table project_team_group_members (_id integer primary key autoincrement, " +
                        "guid text, " +
                        "modified_time integer DEFAULT 0, " +
                        "nid_guid text, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "project_team_group_id text, " +
                        "project_team_member_id text, " +
                        "sync_time integer DEFAULT 0, " +
                        "nid_user_key integer);");

                db.execSQL("create table project_team_groups (_id integer primary key autoincrement, " +
                        "group_name text, " +
                        "guid text, " +
                        "modified_time integer DEFAULT 0, " +
                        "nid_guid text, " +
                        "organization_guid text, " +
                        "organization_key integer, " +
                        "sync_time integer DEFAULT 0, " +
                        "nid_user_key integer);");

                db.execSQL("alter table projects add column server_timestamp integer DEFAULT 0;");
                db.execSQL("alter table projects add column nid_guid text;");
                db.execSQL("alter table projects add column organization_guid text;");
                db.execSQL("alter table projects add column url text;");
                db.execSQL("alter table projects add column is_favorite integer DEFAULT 0;");
                db.execSQL("alter table projects add column project_email_address text;");
                db.execSQL("alter table projects add column enterprise_subscription integer DEFAULT 0;");
                db.execSQL("alter table projects add column nid_user_key integer;");
                db.execSQL("alter table projects add column organization_key integer;");

                db.execSQL("alter table contacts add column company_id text;");
                db.execSQL("alter table contacts add column office_location_id text;");
                db.execSQL("alter table contacts add column department_name text;");
                db.execSQL("alter table contacts add column job_title text;");
                db.execSQL("alter table contacts add column discipline_list text;");
                db.execSQL("alter table contacts add column phone_number_home text;");
                db.execSQL("alter table contacts add column fax_number text;");
                db.execSQL("alter table contacts add column address_city text;");
                db.execSQL("alter table contacts add column address_country text;");
                db.execSQL("alter table contacts add column address_postal_code text;");
                db.execSQL("alter table contacts add column address_state text;");
                db.execSQL("alter table contacts add column address_street text;");
                db.execSQL("alter table contacts add column address_type text;");
                db.execSQL("alter table contacts add column use_office_address integer DEFAULT 0;");
                db.execSQL("alter table contacts add column note_text text;");
                db.execSQL("alter table contacts add column nix_user integer DEFAULT 0;");
                db.execSQL("alter table contacts add column roles text;");
                db.execSQL("alter table contacts add column show_in_contact_lists integer DEFAULT 1;");
                db.execSQL("alter table contacts add column sync_time integer DEFAULT 0;");
                db.execSQL("alter table contacts add column web_url text;");
                db.execSQL("alter table contacts add column nid_guid text;");
                db.execSQL("alter table contacts add column organization_guid text;");
                db.execSQL("alter table contacts add column nid_user_key integer;");
                db.execSQL("alter table contacts add column organization_key integer;");

                db.execSQL("alter table users add column in_directory integer DEFAULT 0;");
                db.execSQL("alter table users add column nfid_plus integer DEFAULT 0;");
                db.execSQL("alter table users add column nid_guid text;");
                db.execSQL("alter table users add column guid text;");
                db.execSQL("alter table users add column app text;");
                db.execSQL("alter table users add column app_version text;");
                db.execSQL("alter table users add column server text;");
                db.execSQL("alter table users add column organization_guid text;");
                db.execSQL("alter table users add column nid_user_key integer;");
                db.execSQL("alter table users add column organization_key integer;");

                db.execSQL("alter table related_contacts add column sync_time integer DEFAULT 0;");
                db.execSQL("alter table related_contacts add column nid_guid text;");
                db.execSQL("alter table related_contacts add column organization_guid text;");
                db.execSQL("alter table related_contacts add column nid_user_key integer;");
                db.execSQL("alter table related_contacts add column organization_key integer;");

                db.execSQL("alter table spaces add column sync_time integer DEFAULT 0;");
                db.execSQL("alter table spaces add column nid_guid text;");
                db.execSQL("alter table spaces add column organization_guid text;");
                db.execSQL("alter table spaces add column nid_user_key integer;");
                db.execSQL("alter table spaces add column organization_key integer;");

                db.execSQL("alter table related_files add column sync_time integer DEFAULT 0;");

                db.execSQL("alter table files add column sync_time integer DEFAULT 0;");
                db.execSQL("alter table files add column download_url text;");

                db.execSQL("CREATE INDEX contacts_COMPANY_ID ON contacts (company_id)");
                db.execSQL("CREATE INDEX contacts_FIRST_NAME ON contacts (first_name)");
                db.execSQL("CREATE INDEX contacts_LAST_NAME ON contacts (last_name)");
                db.execSQL("CREATE INDEX contacts_EMAIL_ADDRESS ON contacts (email_address)");
                db.execSQL("CREATE INDEX contacts_NID_GUID ON contacts (nid_guid)");
                db.execSQL("CREATE INDEX contacts_OFFICE_LOCATION_ID ON contacts (office_location_id)");
                db.execSQL("CREATE INDEX contacts_ORGANIZATION_GUID ON contacts (organization_guid)");
                db.execSQL("CREATE INDEX relatedcontacts_NID_GUID ON related_contacts (nid_guid)");
                db.execSQL("CREATE INDEX relatedcontacts_ITEM_TYPE ON related_contacts (item_type)");
                db.execSQL("CREATE INDEX relatedcontacts_ORGANIZATION_GUID ON related_contacts (organization_guid)");
                db.execSQL("CREATE INDEX relatedcontacts_multi1 ON related_contacts (nid_guid,contact_id,project_key,item_type)");
                db.execSQL("CREATE INDEX companies_GUID ON company (guid)");
                db.execSQL("CREATE INDEX companies_NID_GUID ON company (nid_guid)");
                db.execSQL("CREATE INDEX companies_NAME ON company (name)");
                db.execSQL("CREATE INDEX companies_ORGANIZATION_GUID ON company (organization_guid)");
                db.execSQL("CREATE INDEX organizations_GUID ON organizations (guid)");
                db.execSQL("CREATE INDEX organizations_NID_GUID ON organizations (nid_guid)");
                db.execSQL("CREATE INDEX officeLocations_GUID ON office_location (guid)");
                db.execSQL("CREATE INDEX officeLocations_NID_GUID ON office_location (nid_guid)");
                db.execSQL("CREATE INDEX officeLocations_ORGANIZATION_GUID ON office_location (organization_guid)");
                db.execSQL("CREATE INDEX projects_ORGANIZATION_GUID ON projects (organization_guid)");
                db.execSQL("CREATE INDEX projectTeamMembers_GUID ON project_team_members (guid)");
                db.execSQL("CREATE INDEX projectTeamMembers_PROJECT_KEY ON project_team_members (project_key)");
                db.execSQL("CREATE INDEX projectTeamMembers_CONTACT_ID ON project_team_members (contact_id)");
                db.execSQL("CREATE INDEX projectTeamMembers_ORGANIZATION_GUID ON project_team_members (organization_guid)");
                db.execSQL("CREATE INDEX projectTeamMembers_NID_GUID ON project_team_members (nid_guid)");
                db.execSQL("CREATE INDEX projectTeamGroupMembers_GUID ON project_team_group_members (guid)");
                db.execSQL("CREATE INDEX projectTeamGroupMembers_PROJECT_TEAM_GROUP_ID ON project_team_group_members (project_team_group_id)");
                db.execSQL("CREATE INDEX projectTeamGroupMembers_PROJECT_TEAM_MEMBER_ID ON project_team_group_members (project_team_member_id)");
                db.execSQL("CREATE INDEX projectTeamGroupMembers_ORGANIZATION_GUID ON project_team_group_members (organization_guid)");
                db.execSQL("CREATE INDEX projectTeamGroupMembers_NID_GUID ON project_team_group_members (nid_guid)");
                db.execSQL("CREATE INDEX projectTeamGroups_GUID ON project_team_groups (guid)");
                db.execSQL("CREATE INDEX projectTeamGroups_NID_GUID ON project_team_groups (nid_guid)");
                db.execSQL("CREATE INDEX projectTeamGroups_GROUP_NAME ON project_team_groups (group_name)");
                db.execSQL("CREATE INDEX projectTeamGroups_ORGANIZATION_GUID ON project_team_groups (organization_guid)");

                oldVersion = 201306031;
            }

            if (oldVersion == 201306031)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("alter table users add column need_to_accept_terms_and_conditions integer DEFAULT 0;");
                db.execSQL("alter table users add column terms_and_conditions text;");

                db.execSQL("alter table projects add column need_to_accept_terms_and_conditions integer DEFAULT 0;");
                db.execSQL("alter table projects add column terms_and_conditions text;");

                oldVersion = 201307221;
            }
            if (oldVersion == 201307221)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("alter table globals add column current_email_item text;");

                db.execSQL("create table email_items (_id integer primary key autoincrement, "+
                        "attachment_names text, "+
                        "body_html text, "+
                        "body_summary text, "+
                        "body_text text, "+
                        "cc_display text, "+
                        "cc_smtp_addresses text, "+
                        "download_time integer DEFAULT 0, "+
                        "contents_downloaded integer DEFAULT 0, "+
                        "from_display text, "+
                        "from_smtp_address text COLLATE NOCASE, "+
                        "importance integer DEFAULT 0, "+
                        "list_all integer DEFAULT 0, "+
                        "list_pinned integer DEFAULT 0, "+
                        "list_search integer DEFAULT 0, "+
                        "list_to_me integer DEFAULT 0, "+
                        "message_file_id text, "+
                        "modified_time integer DEFAULT 0, "+
                        "nid_guid text, "+
                        "nid_user_key integer, "+
                        "organization_guid text, "+
                        "organization_key integer, "+
                        "project_key integer, "+
                        "normalized_subject text, "+
                        "sent_date_utc integer DEFAULT 0, "+
                        "size integer DEFAULT 0, "+
                        "subject text, "+
                        "to_display text, "+
                        "to_smtp_addresses text"+
                        ");");

                db.execSQL("CREATE INDEX email_items_sent_date_utc ON email_items (sent_date_utc)");

                oldVersion = 201402101;
            }
            if (oldVersion == 201402101)
            {
                Log.w("DbAdapter", "Upgrading from version " + oldVersion);

                db.execSQL("create table project_items (_id integer primary key autoincrement, "
                    + "category_filter_mask integer DEFAULT 0, "
                    + "guid text not null, "
                    + "item_type integer DEFAULT 0, "
                    + "name text, "
                    + "nid_guid text, "
                    + "nid_user_key integer, "
                    + "number text COLLATE NOCASE, "
                    + "organization_guid text, "
                    + "organization_key integer, "
                    + "project_key integer, "
                    + "version_number integer DEFAULT 0);");

                db.execSQL("create table action_items (_id integer primary key autoincrement, "
                    + "creation_date integer, "
                    + "description text, "
                    + "disciplines text, "
                    + "due_date integer DEFAULT 0, "
                    + "modified_time integer DEFAULT 0, "
                    + "priority text, "
                    + "project_item_key integer, "
                    + "status_key integer, "
                    + "status_label text, "
                    + "status_label_prev text, "
                    + "status_type integer, "
                    + "status_type_prev integer DEFAULT -1, "
                    + "supporting_docs_count integer DEFAULT 0, "
                    + "sync_time integer DEFAULT 0, "
                    + "type text, "
                    + "upload_time integer DEFAULT 0);");

                db.execSQL("create table histories (_id integer primary key autoincrement, "
                    + "contact_display text, "
                    + "date integer, "
                    + "description text, "
                    + "project_item_key integer, "
                    + "project_key integer, "
                    + "status integer, "
                    + "status_label text, "
                    + "type text);");

                db.execSQL("alter table related_files add column pit_key integer;");

                upgrade20140627NotesToProjectItems(db);

                upgrade20140723PlisToProjectItems(db);

                upgrade20140723RelatedItemsProjectItemTypeValues(db);

                db.execSQL("alter table discussions add column external_key integer DEFAULT 0");
                db.execSQL("alter table discussions add column project_item_guid text");
                db.execSQL("alter table discussions add column sync_time integer DEFAULT 0");
                
                db.execSQL("CREATE INDEX projectItems_ITEM_TYPE ON project_items (item_type)");
                db.execSQL("CREATE INDEX projectItems_PROJECT_KEY ON project_items (project_key)");
                db.execSQL("CREATE INDEX projectItems_ORGANIZATION_GUID ON project_items (organization_guid)");
                db.execSQL("CREATE INDEX projectItems_NID_GUID ON project_items (nid_guid)");
                db.execSQL("CREATE INDEX notes_PROJECT_ITEM_KEY ON notes (project_item_key)");
                db.execSQL("CREATE INDEX notes_SPACE_GUID ON notes (space_guid)");
            }

            Log.w("DbAdapter", "Upgrade complete.");

        }

        private void upgrade20140627NotesToProjectItems(SQLiteDatabase db)
        {
            Cursor c01 = null;
            try
            {
                db.beginTransaction();
                db.execSQL(Notes.getDatabaseCreateNotes02("notes_t1", true));
                
                c01 = db.query(false, "notes", null, null, null, null, null, null, null);
                
                if (c01 != null && c01.moveToFirst())
                {
                    c01.moveToFirst();
                    while(!c01.isAfterLast())
                    {
                        ContentValues v1 = new ContentValues();
                        ContentValues v2 = new ContentValues();
                        // project item row for the note
                        v1.put("guid", c01.getString(c01.getColumnIndex("guid")));
                        v1.put("item_type", 75);
                        v1.put("name", c01.getString(c01.getColumnIndex("subject")));
                        v1.put("nid_guid", c01.getString(c01.getColumnIndex("nid_guid")));
                        v1.put("nid_user_key", c01.getLong(c01.getColumnIndex("nid_user_key")));
                        v1.put("number", c01.getString(c01.getColumnIndex("id")));
                        v1.put("organization_guid", c01.getString(c01.getColumnIndex("organization_guid")));
                        v1.put("organization_key", c01.getLong(c01.getColumnIndex("organization_key")));
                        v1.put("project_key", c01.getLong(c01.getColumnIndex("project_key")));
                        v1.put("version_number", c01.getLong(c01.getColumnIndex("version_number")));
                        long piKey = db.insert("project_items", null, v1);

                        // note row linked to the new project item
                        v2.put("_id", c01.getLong(c01.getColumnIndex("_id")));
                        v2.put("altitude", c01.getString(c01.getColumnIndex("altitude")));
                        v2.put("creation_date", c01.getLong(c01.getColumnIndex("creation_date")));
                        v2.put("description", c01.getString(c01.getColumnIndex("description")));
                        v2.put("description_previous", c01.getString(c01.getColumnIndex("description_previous")));
                        v2.put("download_to_device", c01.getLong(c01.getColumnIndex("download_to_device")));
                        v2.put("external_id", c01.getString(c01.getColumnIndex("external_id")));
                        v2.put("keywords", c01.getString(c01.getColumnIndex("keywords")));
                        v2.put("latitude", c01.getString(c01.getColumnIndex("latitude")));
                        v2.put("longitude", c01.getString(c01.getColumnIndex("longitude")));
                        v2.put("modified_time", c01.getLong(c01.getColumnIndex("modified_time")));
                        v2.put("project_item_key", piKey);
                        v2.put("space_guid", c01.getString(c01.getColumnIndex("space_guid")));
                        v2.put("supporting_docs_count", c01.getLong(c01.getColumnIndex("supporting_docs_count")));
                        v2.put("sync_time", c01.getLong(c01.getColumnIndex("sync_time")));
                        v2.put("upload_time", c01.getLong(c01.getColumnIndex("upload_time")));
                        db.insert("notes_t1", null, v2);
                        
                        c01.moveToNext();
                    }
                }
                
                closeCursor(c01);
                
                db.execSQL("drop table notes");
                db.execSQL(Notes.getDatabaseCreateNotes02("notes", false));

                db.execSQL(Notes.getDatabaseInsertNotes02("notes_t1", "notes"));
                
                db.setTransactionSuccessful();
                Log.i("DbAdapter", "Database upgrade successful: upgrade20140627NotesToProjectItems");
            }
            finally
            {
                closeCursor(c01);
                db.endTransaction();
            }
        }

    }


}
