package com.Sydavio.Core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DbAdapter {
    public class EmailItems {
        public static final String TABLE_NAME = "email_items"; //$NON-NLS-1$

        public static final String ATTACHMENT_NAMES = "attachment_names"; //$NON-NLS-1$
        public static final String BODY_HTML = "body_html"; //$NON-NLS-1$
        public static final String BODY_SUMMARY  = "body_summary"; //$NON-NLS-1$
        public static final String BODY_TEXT = "body_text"; //$NON-NLS-1$
        public static final String CC_DISPLAY = "cc_display"; //$NON-NLS-1$
        public static final String CC_SMTP_ADDRESSES = "cc_smtp_addresses"; //$NON-NLS-1$
        public static final String CONTENTS_DOWNLOADED = "contents_downloaded"; //$NON-NLS-1$
        public static final String DOWNLOAD_TIME = "download_time"; //$NON-NLS-1$
        public static final String FROM_DISPLAY = "from_display"; //$NON-NLS-1$
        public static final String FROM_SMTP_ADDRESS = "from_smtp_address"; //$NON-NLS-1$
        public static final String IMPORTANCE = "importance"; //$NON-NLS-1$
        public static final String LIST_ALL = "list_all"; //$NON-NLS-1$
        public static final String LIST_PINNED = "list_pinned"; //$NON-NLS-1$
        public static final String LIST_SEARCH = "list_search"; //$NON-NLS-1$
        public static final String LIST_TO_ME = "list_to_me"; //$NON-NLS-1$
        public static final String MESSAGE_FILE_ID = "message_file_id"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String NID_GUID = "nid_guid"; //$NON-NLS-1$
        public static final String NID_USER_KEY = "nid_user_key"; //$NON-NLS-1$
        public static final String NORMALIZED_SUBJECT = "normalized_subject"; //$NON-NLS-1$
        public static final String ORGANIZATION_GUID = "organization_guid"; //$NON-NLS-1$
        public static final String ORGANIZATION_KEY = "organization_key"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String SENT_DATE_UTC = "sent_date_utc"; //$NON-NLS-1$
        public static final String SIZE = "size"; //$NON-NLS-1$
        public static final String SUBJECT = "subject"; //$NON-NLS-1$
        public static final String TO_DISPLAY = "to_display"; //$NON-NLS-1$
        public static final String TO_SMTP_ADDRESSES = "to_smtp_addresses"; //$NON-NLS-1$
        
        public static final String DATABASE_CREATE_EMAIL_ITEMS =
                "create table "
                + TABLE_NAME
                + " ("
                + "_id integer primary key autoincrement"
                + ", " + ATTACHMENT_NAMES + " text"
                + ", " + BODY_HTML + " text"
                + ", " + BODY_SUMMARY + " text"
                + ", " + BODY_TEXT + " text"
                + ", " + CC_DISPLAY + " text"
                + ", " + CC_SMTP_ADDRESSES + " text"
                + ", " + DOWNLOAD_TIME + " integer DEFAULT 0"
                + ", " + CONTENTS_DOWNLOADED + " integer DEFAULT 0" // contents downloaded 
                + ", " + FROM_DISPLAY + " text"
                + ", " + FROM_SMTP_ADDRESS + " text COLLATE NOCASE"
                + ", " + IMPORTANCE + " integer DEFAULT 0"
                + ", " + LIST_ALL + " integer DEFAULT 0"
                + ", " + LIST_PINNED + " integer DEFAULT 0"
                + ", " + LIST_SEARCH + " integer DEFAULT 0"
                + ", " + LIST_TO_ME + " integer DEFAULT 0"
                + ", " + MESSAGE_FILE_ID + " text"
                + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                + ", " + NID_GUID + " text"
                + ", " + NID_USER_KEY + " integer"
                + ", " + ORGANIZATION_GUID + " text"
                + ", " + ORGANIZATION_KEY + " integer"
                + ", " + PROJECT_KEY + " integer"
                + ", " + NORMALIZED_SUBJECT + " text"
                + ", " + SENT_DATE_UTC + " integer DEFAULT 0"
                + ", " + SIZE + " integer DEFAULT 0"
                + ", " + SUBJECT + " text"
                + ", " + TO_DISPLAY + " text"
                + ", " + TO_SMTP_ADDRESSES + " text"
                + ");";
        
    }

    public class ExtendedPropertyNames {
        public static final String TABLE_NAME = "extended_property_names"; //$NON-NLS-1$

        public static final String DEFAULT_VALUE = "default_value"; //$NON-NLS-1$
        public static final String DOWNLOAD_TIME = "download_time"; //$NON-NLS-1$
        public static final String NAME = "name"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_EXTENDED_PROPERTY_NAMES =
                "create table "
                + ExtendedPropertyNames.TABLE_NAME
                + " ("
                + "_id integer primary key autoincrement"
                + ", " + NAME + " text not null COLLATE NOCASE"
                + ", " + DEFAULT_VALUE + " text"
                + ", " + PROJECT_KEY + " integer"
                + ");";
        
        public static final String DATABASE_EXTENDED_PROPERTY_NAMES_002_01 =
                "alter table " + ExtendedPropertyNames.TABLE_NAME + " add column " + DOWNLOAD_TIME + " integer DEFAULT 0" + ";";
    }

    public class ExtendedPropertyValues {
        public static final String TABLE_NAME = "extended_property_values"; //$NON-NLS-1$
        
        public static final String EXT_PROP_NAME_KEY = "extended_property_name_key"; //$NON-NLS-1$
        public static final String IS_DEFAULT_VALUE = "is_default_value"; //$NON-NLS-1$
        public static final String SPACE_KEY = "space_key"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String VALUE = "value"; //$NON-NLS-1$
        public static final String DOWNLOAD_TIME = "download_time"; //$NON-NLS-1$
        
        public static final String DATABASE_CREATE_EXTENDED_PROPERTY_VALUES =
                "create table " + ExtendedPropertyValues.TABLE_NAME
                + " (" + "_id integer primary key autoincrement"
                + ", " + EXT_PROP_NAME_KEY + " integer"
                + ", " + VALUE + " text COLLATE NOCASE"
                + ", " + IS_DEFAULT_VALUE + " integer"
                + ", " + SPACE_KEY + " integer"
                + ", " + PROJECT_KEY + " integer"
                + ");";
        public static final String DATABASE_EXTENDED_PROPERTY_VALUES_002_01 =
                "alter table " + ExtendedPropertyValues.TABLE_NAME + " add column " + DOWNLOAD_TIME + " integer DEFAULT 0" + ";";
    }

    public class Discussions {
        public static final String TABLE_NAME = "discussions"; //$NON-NLS-1$

        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        public static final String PLI_KEY = "pli_key"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String REMARKS = "remarks"; //$NON-NLS-1$
        public static final String ACTION = "action"; //$NON-NLS-1$
        public static final String ACTION_LABEL = "action_label"; //$NON-NLS-1$
        public static final String TIME = "time"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String EXTERNAL_KEY = "external_key"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_GUID = "project_item_guid"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_DISCUSSIONS =
                "create table "
                + TABLE_NAME
                + " ("
                + "_id integer primary key autoincrement"
                + ", " + ACTION + " integer"
                + ", " + ACTION_LABEL + " text not null"
                + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                + ", " + PLI_KEY + " integer"
                + ", " + PROJECT_KEY + " integer"
                + ", " + REMARKS + " text"
                + ", " + TIME + " integer"
                + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                + ");";

        public static final String DATABASE_DISCUSSIONS_006_01 =
                "alter table " + Discussions.TABLE_NAME + " add column " + Discussions.EXTERNAL_KEY + " integer DEFAULT 0";
        public static final String DATABASE_DISCUSSIONS_006_02 =
                "alter table " + Discussions.TABLE_NAME + " add column " + Discussions.PROJECT_ITEM_GUID + " text";
        public static final String DATABASE_DISCUSSIONS_006_03 =
                "alter table " + Discussions.TABLE_NAME + " add column " + Discussions.SYNC_TIME + " integer DEFAULT 0";
        
    }

    public static class Plis {
        public static final String TABLE_NAME = "punch_list_items"; //$NON-NLS-1$

        public static final String CAPTURED_DATE = "captured_date"; //$NON-NLS-1$
        public static final String DESCRIPTION = "description"; //$NON-NLS-1$
        public static final String DISCIPLINE = "discipline"; //$NON-NLS-1$
        public static final String DISCUSSION_LOG_COUNT = "discussion_log_count"; //$NON-NLS-1$
        public static final String DUEDATE = "due_date"; //$NON-NLS-1$
        @Deprecated
        public static final String ELEMENT = "element"; //$NON-NLS-1$
        @Deprecated
        public static final String GUID = "guid"; //$NON-NLS-1$
        @Deprecated
        public static final String ID = "id"; //$NON-NLS-1$
        public static final String KEYWORDS = "keywords"; //$NON-NLS-1$
        public static final String LOCATION = "location"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        @Deprecated
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_KEY = "project_item_key"; //$NON-NLS-1$
        public static final String PURPOSE = "purpose"; //$NON-NLS-1$
        public static final String SPACE_GUID = "space_guid"; //$NON-NLS-1$
        public static final String SPEC_SECTION = "spec_section"; //$NON-NLS-1$
        public static final String STATUS_KEY = "status_key"; //$NON-NLS-1$
        public static final String STATUS_LABEL = "status_label"; //$NON-NLS-1$
        public static final String STATUS_LABEL_PREV = "status_label_prev"; //$NON-NLS-1$
        public static final String STATUS_TYPE = "status_type"; //$NON-NLS-1$
        public static final String STATUS_TYPE_PREV = "status_type_prev"; //$NON-NLS-1$
        public static final String SUPPORTING_DOCS_COUNT = "supporting_docs_count"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String TYPE = "type"; //$NON-NLS-1$
        @Deprecated
        public static final String VERSION_NUMBER = "version_number"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_PLIS =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + CAPTURED_DATE + " integer"
                        + ", " + DESCRIPTION + " text"
                        + ", " + DISCIPLINE + " text"
                        + ", " + DISCUSSION_LOG_COUNT + " integer"
                        + ", " + DUEDATE + " integer"
                        + ", " + ELEMENT + " text COLLATE NOCASE"
                        + ", " + GUID + " text not null"
                        + ", " + ID + " text COLLATE NOCASE"
                        + ", " + KEYWORDS + " text"
                        + ", " + LOCATION + " text"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_KEY + " integer"
                        + ", " + PURPOSE + " text"
                        + ", " + SPACE_GUID + " text not null"
                        + ", " + SPEC_SECTION + " text"
                        + ", " + STATUS_KEY + " integer"
                        + ", " + STATUS_LABEL + " text"
                        + ", " + STATUS_TYPE + " integer"
                        + ", " + STATUS_LABEL_PREV + " text"
                        + ", " + STATUS_TYPE_PREV + " integer DEFAULT -1"
                        + ", " + SUPPORTING_DOCS_COUNT + " integer"
                        + ", " + TYPE + " text"
                        + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                        + ", " + VERSION_NUMBER + " text"
                        + ");";

        /**
         * Builds the PLIs table without the old columns {@link #ELEMENT}, {@link #GUID}, {@link #ID},
         * {@link #VERSION_NUMBER} and {@link #PROJECT_KEY}.
         */
        public static String getDatabaseCreatePlis02(String name, boolean temporary) {
            String body =
                        "create "
                                + ((temporary) ? "temporary " : "")
                                + "table "
                                + name                            
                                + " ("
                                + "_id integer primary key autoincrement"
                                + ", " + CAPTURED_DATE + " integer DEFAULT 0" 
                                + ", " + DESCRIPTION + " text"
                                + ", " + DISCIPLINE + " text"
                                + ", " + DISCUSSION_LOG_COUNT + " integer DEFAULT 0" 
                                + ", " + DUEDATE + " integer DEFAULT 0" 
                                + ", " + KEYWORDS + " text"
                                + ", " + LOCATION + " text"
                                + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                                + ", " + PROJECT_ITEM_KEY + " integer"
                                + ", " + PURPOSE + " text"
                                + ", " + SPACE_GUID + " text not null"
                                + ", " + SPEC_SECTION + " text"
                                + ", " + STATUS_KEY + " integer"
                                + ", " + STATUS_LABEL + " text"
                                + ", " + STATUS_TYPE + " integer"
                                + ", " + STATUS_LABEL_PREV + " text"
                                + ", " + STATUS_TYPE_PREV + " integer DEFAULT -1"
                                + ", " + SUPPORTING_DOCS_COUNT + " integer DEFAULT 0" 
                                + ", " + SYNC_TIME + " integer DEFAULT 0"
                                + ", " + TYPE + " text"
                                + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                                + ");";
            return body;
        }
        
        // Copies the columns of the table built by getDatabaseCreatePlis02, in the same order.
        public static String getDatabaseInsertPlis02(String sourceName, String destinationName) {
            String body =
                    "insert into " + destinationName 
                            + " select "      
                            + "_id"
                            + "," + CAPTURED_DATE
                            + "," + DESCRIPTION
                            + "," + DISCIPLINE
                            + "," + DISCUSSION_LOG_COUNT
                            + "," + DUEDATE
                            + "," + KEYWORDS
                            + "," + LOCATION
                            + "," + MODIFIED_TIME
                            + "," + PROJECT_ITEM_KEY
                            + "," + PURPOSE
                            + "," + SPACE_GUID
                            + "," + SPEC_SECTION
                            + "," + STATUS_KEY
                            + "," + STATUS_LABEL
                            + "," + STATUS_TYPE
                            + "," + STATUS_LABEL_PREV
                            + "," + STATUS_TYPE_PREV
                            + "," + SUPPORTING_DOCS_COUNT
                            + "," + SYNC_TIME
                            + "," + TYPE
                            + "," + UPLOAD_TIME
                            + " from " + sourceName;
            return body;
        }
    }

    public static class Notes {
        public static final String TABLE_NAME = "notes"; //$NON-NLS-1$
        
        public static final String ALTITUDE = "altitude"; //$NON-NLS-1$
        public static final String CREATION_DATE = "creation_date"; //$NON-NLS-1$
        public static final String DESCRIPTION = "description"; //$NON-NLS-1$
        public static final String DESCRIPTION_PREVIOUS = "description_previous"; //$NON-NLS-1$
        public static final String DOWNLOAD_TO_DEVICE = "download_to_device"; //$NON-NLS-1$
        public static final String EXTERNAL_ID = "external_id"; //$NON-NLS-1$ 
        @Deprecated
        public static final String GUID = "guid"; //$NON-NLS-1$
        @Deprecated
        public static final String ID = "id"; //$NON-NLS-1$
        public static final String KEYWORDS = "keywords"; //$NON-NLS-1$
        public static final String LATITUDE = "latitude"; //$NON-NLS-1$
        public static final String LONGITUDE = "longitude"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        @Deprecated
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_KEY = "project_item_key"; //$NON-NLS-1$
        public static final String SPACE_GUID = "space_guid"; //$NON-NLS-1$
        @Deprecated
        public static final String SUBJECT = "subject"; //$NON-NLS-1$
        public static final String SUPPORTING_DOCS_COUNT = "supporting_docs_count"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        @Deprecated
        public static final String VERSION_NUMBER = "version_number"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_NOTES =
                "create table "
                        + Notes.TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + ALTITUDE + " real DEFAULT 0"
                        + ", " + CREATION_DATE + " integer DEFAULT 0"
                        + ", " + DESCRIPTION + " text"
                        + ", " + DESCRIPTION_PREVIOUS + " text"
                        + ", " + DOWNLOAD_TO_DEVICE + " integer DEFAULT 1"
                        + ", " + EXTERNAL_ID + " text"
                        + ", " + GUID + " text not null"
                        + ", " + ID + " text COLLATE NOCASE"
                        + ", " + KEYWORDS + " text"
                        + ", " + LATITUDE + " real DEFAULT 0"
                        + ", " + LONGITUDE + " real DEFAULT 0"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + "nid_guid" + " text"
                        + ", " + "nid_user_key" + " integer"
                        + ", " + "organization_guid" + " text"
                        + ", " + "organization_key" + " integer"
                        + ", " + PROJECT_KEY + " integer"
                        + ", " + SPACE_GUID + " text"
                        + ", " + SUBJECT + " text"
                        + ", " + SUPPORTING_DOCS_COUNT + " integer DEFAULT 0" 
                        + ", " + SYNC_TIME + " integer DEFAULT 0"
                        + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                        + ", " + VERSION_NUMBER + " text"
                        + ");";
        
        /**
         * The database no longer includes the old Notes columns {@link #GUID}, {@link #ID}, {@link #PROJECT_KEY},
         * {@link #SUBJECT}, and {@link #VERSION_NUMBER}.
         */
        public static String getDatabaseCreateNotes02(String name, boolean temporary) {
            String body =
                        "create "
                                + ((temporary) ? "temporary " : "")
                                + "table "
                                + name                            
                                + " ("
                                + "_id integer primary key autoincrement"
                                + ", " + ALTITUDE + " real DEFAULT 0"
                                + ", " + CREATION_DATE + " integer DEFAULT 0"
                                + ", " + DESCRIPTION + " text"
                                + ", " + DESCRIPTION_PREVIOUS + " text"
                                + ", " + DOWNLOAD_TO_DEVICE + " integer DEFAULT 1"
                                + ", " + EXTERNAL_ID + " text"                        
                                + ", " + KEYWORDS + " text"
                                + ", " + LATITUDE + " real DEFAULT 0"
                                + ", " + LONGITUDE + " real DEFAULT 0"
                                + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                                + ", " + PROJECT_ITEM_KEY + " integer"
                                + ", " + SPACE_GUID + " text"
                                + ", " + SUPPORTING_DOCS_COUNT + " integer DEFAULT 0" 
                                + ", " + SYNC_TIME + " integer DEFAULT 0"
                                + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                                + ");";
            return body;
        }
        
        // Copies the columns of the table built by getDatabaseCreateNotes02, in the same order.
        public static String getDatabaseInsertNotes02(String sourceName, String destinationName) {
            String body =
                    "insert into " + destinationName 
                            + " select "      
                            + "_id"
                            + "," + ALTITUDE
                            + "," + CREATION_DATE
                            + "," + DESCRIPTION
                            + "," + DESCRIPTION_PREVIOUS
                            + "," + DOWNLOAD_TO_DEVICE
                            + "," + EXTERNAL_ID                       
                            + "," + KEYWORDS
                            + "," + LATITUDE
                            + "," + LONGITUDE
                            + "," + MODIFIED_TIME
                            + "," + PROJECT_ITEM_KEY
                            + "," + SPACE_GUID
                            + "," + SUPPORTING_DOCS_COUNT
                            + "," + SYNC_TIME
                            + "," + UPLOAD_TIME
                            + " from " + sourceName;
                            return body;
        }
    }
    
    public static class ActionItems {
        public static final String TABLE_NAME = "action_items"; //$NON-NLS-1$
        
        public static final String STATUS_LABEL = "status_label"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String DESCRIPTION = "description"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_KEY = "project_item_key"; //$NON-NLS-1$
        public static final String DUEDATE = "due_date"; //$NON-NLS-1$
        public static final String STATUS_TYPE_PREV = "status_type_prev"; //$NON-NLS-1$
        public static final String STATUS_KEY = "status_key"; //$NON-NLS-1$
        public static final String SUPPORTING_DOCS_COUNT = "supporting_docs_count"; //$NON-NLS-1$
        public static final String PRIORITY = "priority"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        public static final String DISCIPLINES = "disciplines"; //$NON-NLS-1$
        public static final String STATUS_TYPE = "status_type"; //$NON-NLS-1$
        public static final String TYPE = "type"; //$NON-NLS-1$
        public static final String STATUS_LABEL_PREV = "status_label_prev"; //$NON-NLS-1$
        public static final String CREATION_DATE = "creation_date"; //$NON-NLS-1$
        
        public static final String DATABASE_CREATE_ACTION_ITEMS =
                "create table "
                + TABLE_NAME
                + " ("
                + "_id integer primary key autoincrement"
                + ", " + CREATION_DATE + " integer"
                + ", " + DESCRIPTION + " text"
                + ", " + DISCIPLINES + " text"
                + ", " + DUEDATE + " integer DEFAULT 0"
                + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                + ", " + PRIORITY + " text"
                + ", " + PROJECT_ITEM_KEY + " integer"
                + ", " + STATUS_KEY + " integer"
                + ", " + STATUS_LABEL + " text"
                + ", " + STATUS_LABEL_PREV + " text"
                + ", " + STATUS_TYPE + " integer"
                + ", " + STATUS_TYPE_PREV + " integer DEFAULT -1"
                + ", " + SUPPORTING_DOCS_COUNT + " integer DEFAULT 0" 
                + ", " + SYNC_TIME + " integer DEFAULT 0"
                + ", " + TYPE + " text"
                + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                + ");";
    }

    public class Spaces {
        public static final String TABLE_NAME = "spaces"; //$NON-NLS-1$

        public static final String EXTENDED_PROPERTIES_KEY = "extended_properties_key"; //$NON-NLS-1$
        public static final String GUID = "guid"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String NAME = "name"; //$NON-NLS-1$
        public static final String NID_GUID = "nid_guid"; //$NON-NLS-1$
        public static final String NID_USER_KEY = "nid_user_key"; //$NON-NLS-1$
        public static final String NUMBER = "number"; //$NON-NLS-1$
        public static final String ORGANIZATION_GUID = "organization_guid"; //$NON-NLS-1$
        public static final String ORGANIZATION_KEY = "organization_key"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String ROOM_DATA_SHEET_KEY = "room_data_sheet_key"; //$NON-NLS-1$
        public static final String ROOM_DATA_SHEET_PATH = "room_data_sheet_path"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String SYSTEM_TYPE = "system_type"; //$NON-NLS-1$
        public static final String TYPE = "type"; //$NON-NLS-1$
        public static final String VERSION_NUMBER = "version_number"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_SPACES =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + EXTENDED_PROPERTIES_KEY + " integer"
                        + ", " + GUID + " text not null"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + NAME + " text COLLATE NOCASE"
                        + ", " + NUMBER + " text COLLATE NOCASE"
                        + ", " + PROJECT_KEY + " integer"
                        + ", " + ROOM_DATA_SHEET_KEY + " integer"
                        + ", " + ROOM_DATA_SHEET_PATH + " text"
                        + ", " + SYSTEM_TYPE + " text"
                        + ", " + TYPE + " text"
                        + ", " + VERSION_NUMBER + " integer "
                        + ");";
        
        public static final String DATABASE_CREATE_SPACES_001 =
                "alter table " + Spaces.TABLE_NAME + " add column " + Spaces.SYNC_TIME + " integer DEFAULT 0" + ";";
        
        public static final String DATABASE_CREATE_SPACES_002 =
                "alter table " + Spaces.TABLE_NAME + " add column " + Spaces.NID_GUID + " text;";
        
        public static final String DATABASE_CREATE_SPACES_003 =
                "alter table " + Spaces.TABLE_NAME + " add column " + Spaces.ORGANIZATION_GUID + " text;";
        
        public static final String DATABASE_CREATE_SPACES_004 =
                "alter table " + Spaces.TABLE_NAME + " add column " + Spaces.NID_USER_KEY + " integer;";
        
        public static final String DATABASE_CREATE_SPACES_005 =
                "alter table " + Spaces.TABLE_NAME + " add column " + Spaces.ORGANIZATION_KEY + " integer;";
    }

    public class Descriptions {
        public static final String TABLE_NAME = "descriptions"; //$NON-NLS-1$

        public static final String ELEMENT_KEY = "element_key"; //$NON-NLS-1$
        public static final String LAST_USED = "last_used"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String TEXT = "text"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_DESCRIPTIONS =
                "create table "
                        + Descriptions.TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + LAST_USED + " integer DEFAULT 0"
                        + ", " + ELEMENT_KEY + " integer"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_KEY + " integer"
                        + ", " + TEXT + " text not null COLLATE NOCASE"
                        + "); ";
    }

    public class Elements {
        public static final String TABLE_NAME = "elements"; //$NON-NLS-1$
        
        public static final String LAST_USED = "last_used"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String NAME = "name"; //$NON-NLS-1$
        public static final String EXTERNAL_KEY = "external_key"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_ELEMENTS =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + EXTERNAL_KEY + " integer"
                        + ", " + LAST_USED + " integer DEFAULT 0"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + NAME + " text not null COLLATE NOCASE"
                        + ", " + PROJECT_KEY + " integer"
                        + "); ";
    }
    
    public class Settings {
        public static final String TABLE_NAME = "project_settings"; //$NON-NLS-1$
        
        public static final String KEYWORD_INDEX = "keyword_index"; //$NON-NLS-1$
        public static final String LABEL = "label"; //$NON-NLS-1$
        public static final String LIST_NAME = "list_name"; //$NON-NLS-1$
        public static final String LIST_TYPE = "list_type"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String VALUE = "value"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_SETTINGS =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + KEYWORD_INDEX + " integer"
                        + ", " + LIST_NAME + " text"
                        + ", " + LIST_TYPE + " integer"
                        + ", " + LABEL + " text"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_KEY + " integer"
                        + ", " + VALUE + " text"
                        + ");";
    }
    
    public class RelatedFiles {
        public static final String TABLE_NAME = "related_files"; //$NON-NLS-1$

        @Deprecated
        public static final int RelatedFileProjectItemTypePunchList = 0;
        @Deprecated
        public static final int RelatedFileProjectItemTypeSpace = 1;
        @Deprecated
        public static final int RelatedFileProjectItemTypeNote = 2;
        @Deprecated 
        public static final int RelatedFileProjectItemTypeEmail = 3; 
        
        public static final String FILE_KEY = "file_key"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_KEY = "pi_key";
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        public static final String VERSION_NUMBER = "version_number"; //$NON-NLS-1$
        public static final String PROJECT_KEY = "project_key"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_TYPE = "project_item_type_key";
        public static final String DELETED = "deleted"; //$NON-NLS-1$
        public static final String PROJECT_ITEM_TABLE_KEY = "pit_key"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_RELATED_FILES =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + PROJECT_ITEM_TYPE + " integer"
                        + ",  " + FILE_KEY + " integer"
                        + ", " + PROJECT_ITEM_KEY + " integer"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_KEY + " integer"
                        + ");";
        
        public static final String DATABASE_CREATE_RELATED_FILES_002_01 =
                "alter table " + RelatedFiles.TABLE_NAME + " add column " + DELETED + " integer DEFAULT 0" + ";";
        
        public static final String DATABASE_CREATE_RELATED_FILES_002_02 =
                "alter table " + RelatedFiles.TABLE_NAME + " add column " + VERSION_NUMBER + " text;";

        public static final String DATABASE_CREATE_RELATED_FILES_003 =
                "alter table " + RelatedFiles.TABLE_NAME + " add column " + SYNC_TIME + " integer DEFAULT 0" + ";";

        public static final String DATABASE_CREATE_RELATED_FILES_006 =
                "alter table " + RelatedFiles.TABLE_NAME + " add column " + PROJECT_ITEM_TABLE_KEY + " integer;";
    }

    public class Files {
        public static final String TABLE_NAME = "files"; //$NON-NLS-1$

        public static final String LOCAL_PATH = "local_path"; //$NON-NLS-1$
        public static final String MODIFIED_TIME = "modified_time"; //$NON-NLS-1$
        public static final String PROJECT_LENGTH = "project_length"; //$NON-NLS-1$
        public static final String PROJECT_MODIFIED_TIME = "project_modified_time"; //$NON-NLS-1$
        public static final String PROJECT_PATH = "project_path"; //$NON-NLS-1$
        public static final String PROJECT_GUID = "project_guid"; //$NON-NLS-1$
        public static final String SYNC_TIME = "sync_time"; //$NON-NLS-1$
        public static final String UPLOAD_TIME = "upload_time"; //$NON-NLS-1$
        public static final String DOWNLOAD_URL = "download_url"; //$NON-NLS-1$

        public static final String DATABASE_CREATE_FILES =
                "create table "
                        + TABLE_NAME
                        + " ("
                        + "_id integer primary key autoincrement"
                        + ", " + LOCAL_PATH + " text"
                        + ", " + MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_LENGTH + " integer DEFAULT 0"
                        + ", " + PROJECT_MODIFIED_TIME + " integer DEFAULT 0"
                        + ", " + PROJECT_PATH + " text"
                        + ", " + PROJECT_GUID + " text"
                        + ", " + UPLOAD_TIME + " integer DEFAULT 0"
                        + "); ";
        
        public static final String DATABASE_CREATE_FILES_001_1 =
                "alter table " + Files.TABLE_NAME + " add column " + Files.SYNC_TIME + " integer DEFAULT 0" + ";";

        public static final String DATABASE_CREATE_FILES_001_2 =
                "alter table " + Files.TABLE_NAME + " add column " + Files.DOWNLOAD_URL + " text;";
    }

    public class DbHelper extends SQLiteOpenHelper {

        /**
         * Helper for the database that holds all tables.
         * @param factory     factory for creating cursor objects, or null for the default
         * @param version     number of the database (starting at 1); if the database is older,
         *                     SQLiteOpenHelper.onUpgrade will be used to upgrade the database
         */
        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            Log.d("DbAdapter", "DbHelper (SQLiteOpenHelper)"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            enableForeignKeyConstraints(db);
            createTablesAndIndexes201110131(db);
            
            // Bring the freshly created schema up to the current version.
            onUpgrade(db, 201110131, 201409121);
        }
        
        @Override
        public void onConfigure(SQLiteDatabase db) {
            super.onConfigure(db);
            db.setForeignKeyConstraintsEnabled(true);
        }
        
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            enableForeignKeyConstraints(db);
        }
        
        private void enableForeignKeyConstraints(SQLiteDatabase db) {
            try {
                if(!db.isReadOnly()) {
                    // The PRAGMA is only run on a writable database.
                    db.execSQL("PRAGMA foreign_keys=ON;");
                }
            } catch(Exception e) {
                Log.e("DbAdapter", "Error in enableForeignKeyConstraints", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
    
}
