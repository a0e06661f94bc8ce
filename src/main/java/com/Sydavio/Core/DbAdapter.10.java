package com.Sydavio.Core;
import com.Sydavio.Core.SydavioItems.Company;
import com.Sydavio.Core.SydavioItems.Contact;
import com.Sydavio.Core.SydavioItems.Discussion;
import com.Sydavio.Core.SydavioItems.Note;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectTeamMember;
import com.Sydavio.Core.SydavioItems.PunchListItem;
import com.Sydavio.Core.SydavioItems.RelatedFile;
import com.Sydavio.Core.SydavioItems.Space;
import com.Sydavio.Core.SydavioItems.User;

import java.io.File;

public abstract class DbAdapter {

    public static class Histories
    {
        public static final String TABLE_NAME = "histories";

        public static final String PROJECT_ITEM_KEY = "project_item_key";
        public static final String PROJECT_KEY = "project_key";

        public static final String CONTACT_DISPLAY = "contact_display";
        public static final String DATE = "date";
        public static final String DESCRIPTION = "description";
        public static final String STATUS = "status";
        public static final String STATUS_LABEL = "status_label";
        public static final String TYPE = "type";

        public static final String DATABASE_CREATE_HISTORIES =
            "create table " + TABLE_NAME + " (" +
		        "_id integer primary key autoincrement, " +
		        CONTACT_DISPLAY + " text, " +
		        DATE + " integer, " +
		        DESCRIPTION + " text, " +
		        PROJECT_ITEM_KEY + " integer, " +
		        PROJECT_KEY + " integer, " +
		        STATUS + " integer, " +
		        STATUS_LABEL + " text, " +
		        TYPE + " text" +
		    ");";

        static public class HistoryTypes {
            public static final long ActionItemStatusChangeEntries = 1;
            public static final long PunchlistStatusAuditTrail = 2;
        }
    }

    public class ProjectItems
    {
        public static final String TABLE_NAME = "project_items";

        public static final String PROJECT_KEY = "project_key";
        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String CATEGORY_FILTER_MASK = "category_filter_mask";
        public static final String GUID = "guid";
        public static final String ITEM_TYPE = "item_type";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_GUID = "nid_guid";
        public static final String VERSION_NUMBER = "version_number";
        public static final String NAME = "name";
        public static final String NUMBER = "number";

        public static final String DATABASE_CREATE_PROJECT_ITEMS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            CATEGORY_FILTER_MASK + " integer DEFAULT 0, " +
            GUID + " text not null, " +
            ITEM_TYPE + " integer DEFAULT 0, " +
            NAME + " text, " +
            NID_GUID + " text, " +
            NID_USER_KEY + " integer, " +
            NUMBER + " text COLLATE NOCASE, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            PROJECT_KEY + " integer, " +
            VERSION_NUMBER + " integer DEFAULT 0" +
            ");";
    }

    public class ProjectTeamGroupMembers
    {
        public static final String TABLE_NAME = "project_team_group_members";

        public static final String GUID = "guid";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_GUID = "nid_guid";
        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String SYNC_TIME = "sync_time";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String PROJECT_TEAM_GROUP_ID = "project_team_group_id";
        public static final String PROJECT_TEAM_MEMBER_ID = "project_team_member_id";

        public static final String DATABASE_CREATE_PROJECT_TEAM_GROUP_MEMBERS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            GUID + " text, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            NID_GUID + " text, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            PROJECT_TEAM_GROUP_ID + " text, " +
            PROJECT_TEAM_MEMBER_ID + " text, " +
            SYNC_TIME + " integer DEFAULT 0, " +
            NID_USER_KEY + " integer" +
            ");";
    }

    public class ProjectTeamGroups
    {
        public static final String TABLE_NAME = "project_team_groups";

        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_GUID = "nid_guid";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String SYNC_TIME = "sync_time";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String GUID ="guid";
        public static final String GROUP_NAME = "group_name";

        public static final String DATABASE_CREATE_PROJECT_TEAM_GROUPS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            GROUP_NAME + " text, " +
            GUID + " text, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            NID_GUID + " text, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            SYNC_TIME + " integer DEFAULT 0, " +
            NID_USER_KEY + " integer" +
            ");";
    }

    public class ProjectTeamMembers
    {
        public static final String TABLE_NAME = "project_team_members";

        public static final String MODIFIED_TIME = "modified_time";
        public static final String SYNC_TIME = "sync_time";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_GUID = "nid_guid";
        public static final String NIX_USER = "nix_user";
        public static final String PRIMARY_CONTACT = "primary_contact";
        public static final String GUID = "guid";
        public static final String CONTACT_ID = "contact_id";
        public static final String PROJECT_KEY = "project_key";

        public static final String DATABASE_CREATE_PROJECT_TEAM_MEMBERS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            CONTACT_ID + " text, " +
            GUID + " text, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            NIX_USER + " integer DEFAULT 0, " +
            NID_GUID + " text, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            PRIMARY_CONTACT + " integer DEFAULT 0, " +
            PROJECT_KEY + " integer, " +
            SYNC_TIME + " integer DEFAULT 0, " +
            NID_USER_KEY + " integer" +
            ");";
    }

    public class Errors
    {
        public static final String TABLE_NAME = "errors";

        public static final String ERROR_DOWNLOAD = "download";
        public static final String ERROR_ITEM_TYPE = "item_type";
        public static final String ERROR_TYPE = "error_type";
        public static final String ERROR_MSG = "error_msg";
        public static final String ITEM_KEY = "item_key";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String PROJECT_KEY = "project_key";

        public static final String DATABASE_CREATE_ERRORS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            ERROR_DOWNLOAD + " integer, " +
            ERROR_ITEM_TYPE + " integer, " +
            ERROR_TYPE + " integer, " +
            ERROR_MSG + " text, " +
            ITEM_KEY + " integer, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            PROJECT_KEY + " integer" +
            ");";

        public class ErrorOperation
        {
            public static final int Upload = 0;
            public static final int Download = 1;
        }

        public class ErrorItemType
        {
            public static final int Min = 0;

            public static final int Project = 0;
            public static final int Space = 1;
            public static final int PunchListItem = 2;
            public static final int Discussion = 3;
            public static final int File = 4;
            public static final int RelatedFile = 5;
            public static final int Note = 6;
            public static final int EmailMessage = 7;

            public static final int Max = EmailMessage;
        }

        public class ErrorType
        {
            public static final int Min = 0;

            public static final int Other = 0;
            public static final int UserLoginInvalid = 1;
            public static final int ContractManagementNotEnabled = 2;
            public static final int UserPermission = 3;
            public static final int Project = 4;
            public static final int ProjectItemNotFound = 5;
            public static final int FileCannotDownload = 6;
            public static final int FileCannotUpload = 7;
            public static final int FileCannotAssociate = 8;
            public static final int FileCannotDisassociate = 9;

            public static final int Max = FileCannotDisassociate;
        }
    }

    public class OfficeLocations
    {
        public static final String TABLE_NAME = "office_location";

        public static final String PRIMARY_LOCATION = "primary_location";
        public static final String FAX_NUMBER = "fax_number";
        public static final String ADDRESS_TYPE = "address_type";
        public static final String ADDRESS_CITY = "address_city";
        public static final String ADDRESS_COUNTRY = "address_country";
        public static final String ADDRESS_POSTAL_CODE = "address_postal_code";
        public static final String ADDRESS_STATE = "address_state";
        public static final String ADDRESS_STREET = "address_street";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String LOCATION_NAME = "location_name";
        public static final String GUID = "guid";
        public static final String NID_GUID = "nid_guid";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String COMPANY_ID = "company_id";
        public static final String SYNC_TIME = "sync_time";
        public static final String NID_USER_KEY = "nid_user_key";

        public static final String DATABASE_CREATE_OFFICE_LOCATIONS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            ADDRESS_CITY + " text, " +
            ADDRESS_COUNTRY + " text, " +
            ADDRESS_POSTAL_CODE + " text, " +
            ADDRESS_STATE + " text, " +
            ADDRESS_STREET + " text, " +
            ADDRESS_TYPE + " text, " +
            COMPANY_ID + " text, " +
            FAX_NUMBER + " text, " +
            GUID + " text, " +
            PHONE_NUMBER + " text, " +
            LOCATION_NAME + " text, " +
            NID_GUID + " text, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            PRIMARY_LOCATION + " integer DEFAULT 0, " +
            SYNC_TIME + " integer DEFAULT 0, " +
            NID_USER_KEY + " integer" +
            ");";
    }
    public class Companies {

        public static final String TABLE_NAME = "company";

        public static final String GUID = "guid";
        public static final String NAME = "name";
        public static final String ORGANIZATION_KEY = "organization_key";
        public static final String NOTE_TEXT = "note_text";
        public static final String HAS_OFFICE_LOCATIONS = "has_office_locations";
        public static final String SHOW_IN_COMPANY_LISTS = "show_in_company_lists";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_GUID = "nid_guid";
        public static final String DISCIPLINE_LIST = "discipline_list";
        public static final String SPEC_SECTION_LIST = "spec_section_list";
        public static final String SYNC_TIME = "sync_time";
        public static final String WEB_URL = "web_url";
        public static final String NID_USER_KEY = "nid_user_key";

        public static final String DATABASE_CREATE_COMPANIES =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            DISCIPLINE_LIST + " text, " +
            GUID + " text, " +
            HAS_OFFICE_LOCATIONS + " integer DEFAULT 0, " +
            NAME + " text COLLATE NOCASE, " +
            NOTE_TEXT + " text, " +
            ORGANIZATION_GUID + " text, " +
            ORGANIZATION_KEY + " integer, " +
            SHOW_IN_COMPANY_LISTS + " integer DEFAULT 0, " +
            SPEC_SECTION_LIST + " text, " +
            SYNC_TIME + " integer DEFAULT 0, " +
            NID_GUID + " text, " +
            NID_USER_KEY + " integer, " +
            WEB_URL + " text" +
            ");";

    }

    public class Contacts
    {
        public static final String TABLE_NAME = "contacts";

        public static final String CONTACT_ID = "contact_id";
        public static final String COMPANY_ID = "company_id";
        public static final String OFFICE_LOCATION_ID = "office_location_id";
        public static final String DEPARTMENT_NAME = "department_name";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String COMPANY = "company";
        public static final String JOB_TITLE = "job_title";
        public static final String DISCIPLINE_LIST = "discipline_list";
        public static final String PHONE_NUMBER_MOBILE = "phone_number_mobile";
        public static final String PHONE_NUMBER_HOME = "phone_number_home";
        public static final String PHONE_NUMBER_WORK = "phone_number_work";
        public static final String FAX_NUMBER = "fax_number";
        public static final String ADDRESS_TYPE = "address_type";
        public static final String ADDRESS_CITY = "address_city";
        public static final String ADDRESS_COUNTRY = "address_country";
        public static final String ADDRESS_POSTAL_CODE = "address_postal_code";
        public static final String ADDRESS_STATE = "address_state";
        public static final String ADDRESS_STREET = "address_street";
        public static final String EMAIL_ADDRESS = "email_address";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String USE_OFFICE_ADDRESS = "use_office_address";
        public static final String NOTE_TEXT = "note_text";
        public static final String NIX_USER = "nix_user";
        public static final String ROLES = "roles";
        public static final String SHOW_IN_CONTACT_LISTS = "show_in_contact_lists";
        public static final String SYNC_TIME = "sync_time";
        public static final String WEB_URL = "web_url";
        public static final String NID_GUID = "nid_guid";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String ORGANIZATION_KEY = "organization_key";

        public static final String DATABASE_CREATE_CONTACTS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            COMPANY + " text, " +
            CONTACT_ID + " text, " +
            EMAIL_ADDRESS + " text, " +
            FIRST_NAME + " text, " +
            LAST_NAME + " text, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            PHONE_NUMBER_MOBILE + " text, " +
            PHONE_NUMBER_WORK + " text" +
            ");";

        public static final String DATABASE_CREATE_CONTACTS_001_01 =
            "alter table " + TABLE_NAME + " add column " + COMPANY_ID + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_02 =
            "alter table " + TABLE_NAME + " add column " + OFFICE_LOCATION_ID + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_03 =
            "alter table " + TABLE_NAME + " add column " + DEPARTMENT_NAME + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_04 =
            "alter table " + TABLE_NAME + " add column " + JOB_TITLE + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_05 =
            "alter table " + TABLE_NAME + " add column " + DISCIPLINE_LIST + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_06 =
            "alter table " + TABLE_NAME + " add column " + PHONE_NUMBER_HOME + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_07 =
            "alter table " + TABLE_NAME + " add column " + FAX_NUMBER + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_08 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_CITY + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_09 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_COUNTRY + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_10 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_POSTAL_CODE + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_11 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_STATE + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_12 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_STREET + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_13 =
            "alter table " + TABLE_NAME + " add column " + ADDRESS_TYPE + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_14 =
            "alter table " + TABLE_NAME + " add column " + USE_OFFICE_ADDRESS + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_CONTACTS_001_15 =
            "alter table " + TABLE_NAME + " add column " + NOTE_TEXT + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_16 =
            "alter table " + TABLE_NAME + " add column " + NIX_USER + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_CONTACTS_001_17 =
            "alter table " + TABLE_NAME + " add column " + ROLES + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_18 =
            "alter table " + TABLE_NAME + " add column " + SHOW_IN_CONTACT_LISTS + " integer DEFAULT 1;";

        public static final String DATABASE_CREATE_CONTACTS_001_19 =
            "alter table " + TABLE_NAME + " add column " + SYNC_TIME + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_CONTACTS_001_20 =
            "alter table " + TABLE_NAME + " add column " + WEB_URL + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_21 =
            "alter table " + TABLE_NAME + " add column " + NID_GUID + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_22 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_GUID + " text;";

        public static final String DATABASE_CREATE_CONTACTS_001_23 =
            "alter table " + TABLE_NAME + " add column " + NID_USER_KEY + " integer;";

        public static final String DATABASE_CREATE_CONTACTS_001_24 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_KEY + " integer;";
    }

    public class RelatedContacts
    {
        public static final String TABLE_NAME = "related_contacts";

        public static final String CONTACT_ID = "contact_id";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String ITEM_TYPE = "item_type";
        public static final String ITEM_KEY = "item_key";
        public static final String PROJECT_KEY = "project_key";
        public static final String LAST_USED = "last_used";
        public static final String SYNC_TIME = "sync_time";
        public static final String NID_GUID = "nid_guid";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String ORGANIZATION_KEY = "organization_key";

        public static final String DATABASE_CREATE_RELATED_CONTACTS =
            "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            CONTACT_ID + " text, " +
            ITEM_TYPE + " text not null, " +
            ITEM_KEY + " integer, " +
            MODIFIED_TIME + " integer DEFAULT 0, " +
            PROJECT_KEY + " integer DEFAULT -1" +
            ");";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_001 =
            "alter table " + TABLE_NAME + " add column " + LAST_USED + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_002 =
            "alter table " + TABLE_NAME + " add column " + SYNC_TIME + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_003 =
            "alter table " + TABLE_NAME + " add column " + NID_GUID + " text;";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_004 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_GUID + " text;";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_005 =
            "alter table " + TABLE_NAME + " add column " + NID_USER_KEY + " integer;";

        public static final String DATABASE_CREATE_RELATED_CONTACTS_006 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_KEY + " integer;";

        public class ItemType
        {
            public static final String Contact = "Contact";
            public static final String Company = "Company";
            public static final String User = "User";
            public static final String ProjectMainContact = "ProjectMainContact";
            public static final String ProjectPrincipalInCharge = "ProjectPrincipalInCharge";
            public static final String ProjectProjectManager = "ProjectProjectManager";
            public static final String ProjectTeamMember = "ProjectTeamMember";
            public static final String ActionItemCreator = "ActionItemCreator";
            public static final String ActionItemAssignedTo = "ActionItemAssignedTo";
            public static final String ActionItemAssignedBy = "ActionItemAssignedBy";
            public static final String PunchListItemCapturedBy = "PunchListItemCapturedBy";
            public static final String PunchListItemAssignedTo = "PunchListItemAssignedTo";
            public static final String PunchListItemTeamMembers = "PunchListItemTeamMembers";
            public static final String EmailAddressFrom = "EmailAddressFrom";
            public static final String EmailAddressTo = "EmailAddressTo";
            public static final String EmailAddressCc = "EmailAddressCc";
            public static final String DiscussionAuthor = "DiscussionAuthor";
        }
    }

    public class OrganizationSuggestions
    {
        public static final String TABLE_NAME = "organization_suggestions";

        public static final String APP = "app";
        public static final String AUTH_URL = "auth_url";
        public static final String CLAIMED = "claimed";
        public static final String ENTERPRISE_SUBSCRIPTION = "enterprise_subscription";
        public static final String GUID = "guid";
        public static final String HOST_ROLE = "host_role";
        public static final String HOST_USERNAME = "host_username";
        public static final String NAME = "name";
        public static final String APP_VERSION = "app_version";
        public static final String NID_GUID = "nid_guid";
        public static final String NID_USER_KEY = "nid_user_key";

        public static final String DATABASE_CREATE_ORGANIZATION_SUGGESTIONS =
	        "create table " + TABLE_NAME + " (" +
	        "_id integer primary key autoincrement, " +

	        APP + " text, " +
	        APP_VERSION + " text, " +
	        AUTH_URL + " text, " +
	        CLAIMED + " integer DEFAULT 0, " +
	        ENTERPRISE_SUBSCRIPTION + " integer DEFAULT 0, " +
	        GUID + " text, " +
	        HOST_ROLE + " text, " +
	        HOST_USERNAME + " text, " +
	        NAME + " text, " +
	        NID_GUID + " text, " +
	        NID_USER_KEY + " integer" +
	        ");";

    }

    public class Organizations
    {
        public static final String TABLE_NAME = "organizations";

        public static final String APP = "app";
        public static final String AUTH_URL = "auth_url";
        public static final String CONNECTED = "connected";
        public static final String ENTERPRISE_SUBSCRIPTION = "enterprise_subscription";
        public static final String GUID = "guid";
        public static final String HOST_ROLE = "host_role";
        public static final String HOST_USERNAME = "host_username";
        public static final String NAME = "name";
        public static final String APP_VERSION = "app_version";
        public static final String NID_GUID = "nid_guid";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String SYNC_TIME = "sync_time";

        public static final String DATABASE_CREATE_ORGANIZATIONS =
    	    "create table " + TABLE_NAME + " (" +
            "_id integer primary key autoincrement, " +
            APP + " text, " +
            APP_VERSION + " text, " +
            AUTH_URL + " text, " +
            CONNECTED + " integer DEFAULT 0, " +
            ENTERPRISE_SUBSCRIPTION + " integer DEFAULT 0, " +
            GUID + " text, " +
            HOST_ROLE + " text, " +
            HOST_USERNAME + " text, " +
            NAME + " text, " +
            NID_GUID + " text, " +
            NID_USER_KEY + " integer, " +
            SYNC_TIME + " integer DEFAULT 0" +
            ");";
    }
    // Users Table - Fields.
    public class Users
    {
        public static final String TABLE_NAME = "users";

        public static final String CONTACT_ID = "contact_id";
        public static final String GUID = "guid";
        public static final String APP = "app";
        public static final String APP_VERSION = "app_version";
        public static final String NID_GUID = "nid_guid";

        public static final String INTERNAL = "internal";
        public static final String MODIFIED_TIME = "modified_time";
        public static final String PERMISSIONS = "permissions";
        public static final String USERNAME = "username";

        public static final String IN_DIRECTORY = "in_directory";

        public class LicenseOptions
        {
            public static final int NID_PLUS = 0;
        }

        public static final String NFID_PLUS = "nfid_plus";

        public static final String SERVER = "server";
        public static final String ORGANIZATION_GUID = "organization_guid";
        public static final String NID_USER_KEY = "nid_user_key";
        public static final String ORGANIZATION_KEY = "organization_key";

        public static final String NEED_TO_ACCEPT_TERMS_AND_CONDITIONS = "need_to_accept_terms_and_conditions";
        public static final String TERMS_AND_CONDITIONS = "terms_and_conditions";

        public static final String DATABASE_CREATE_USERS =
                "create table " + TABLE_NAME + " (" +
                "_id integer primary key autoincrement, " +
                CONTACT_ID + " text, " +
                INTERNAL + " integer, " +
                MODIFIED_TIME + " integer DEFAULT 0, " +
                PERMISSIONS + " text not null, " +
                USERNAME + " text not null" +
            ");";

        public static final String DATABASE_CREATE_USERS_001_01 =
            "alter table " + TABLE_NAME + " add column " + IN_DIRECTORY + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_USERS_001_02 =
            "alter table " + TABLE_NAME + " add column " + NFID_PLUS + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_USERS_001_03 =
            "alter table " + TABLE_NAME + " add column " + NID_GUID + " text;";

        public static final String DATABASE_CREATE_USERS_001_04 =
            "alter table " + TABLE_NAME + " add column " + GUID + " text;";

        public static final String DATABASE_CREATE_USERS_001_05 =
            "alter table " + TABLE_NAME + " add column " + APP + " text;";

        public static final String DATABASE_CREATE_USERS_001_06 =
            "alter table " + TABLE_NAME + " add column " + APP_VERSION + " text;";

        public static final String DATABASE_CREATE_USERS_001_07 =
            "alter table " + TABLE_NAME + " add column " + SERVER + " text;";

        public static final String DATABASE_CREATE_USERS_001_08 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_GUID + " text;";

        public static final String DATABASE_CREATE_USERS_001_09 =
            "alter table " + TABLE_NAME + " add column " + NID_USER_KEY + " integer;";

        public static final String DATABASE_CREATE_USERS_001_10 =
            "alter table " + TABLE_NAME + " add column " + ORGANIZATION_KEY + " integer;";

        public static final String DATABASE_CREATE_USERS_004_01 =
            "alter table " + TABLE_NAME + " add column " + NEED_TO_ACCEPT_TERMS_AND_CONDITIONS + " integer DEFAULT 0;";

        public static final String DATABASE_CREATE_USERS_004_02 =
            "alter table " + TABLE_NAME + " add column " + TERMS_AND_CONDITIONS + " text;";

    }
}
