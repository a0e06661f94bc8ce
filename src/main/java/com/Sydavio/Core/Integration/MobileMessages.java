/*
 * Plain data classes for the web-service messages. Requests extend the empty Request base,
 * responses extend WebServicesUtil.Response, and the element classes describe the records nested
 * in both. Apart from getClientVersions and ConnectionInfo1000.getGuid, the classes hold only
 * public fields and no logic. Array fields start as empty arrays rather than null, which lets
 * completeNidLogin loop over a user's connections and suggestions without a null check when those
 * fields were never set.
 */
package com.Sydavio.Core.Integration;

import com.Sydavio.Core.Utilities.Installation;

// Message catalogue of the web services. JSON keys are the public field names, so do not rename fields.
public class MobileMessages {

	// Protocol versions this client speaks (apps override this)
	public int[] getClientVersions() {
		// A new array is built on each call, so a caller may change the one it gets without
		// affecting later calls. Its single entry is the same Version100 against which
		// FeatureAvailability compares a server's version.
		return new int[] { WebServicesUtil.SydavioProtocolVersions.Version100 };
	}

	// Base of every request message
	public static class Request {
	}

	// ---------------------------------------------------------------------
	// Requests
	// ---------------------------------------------------------------------

	// Version check
	public static class GetSupportedVersionRequest extends Request {
		public int InterfaceType;
		/**
		 * Starts as an empty array, not null.
		 */
		public int[] ClientVersions = new int[0];
	}

	// Contact validation (other apps)
	public static class ValidateContactRequest extends Request {
		public Installation.ClientAppInformation ClientInfo;
		public String UserToken;
	}

	// Sydavio ID (NID) requests: parameters travel as form data, the objects are placeholders
	public static class NIDUserLoginRequest extends Request {
	}

	public static class NIDGetUserRequest extends Request {
	}

	public static class NIDUserTermsStatusRequest extends Request {
	}

	public static class NIDUpdateUserTermsStatusRequest extends Request {
	}

	public static class NIDUserLogoutRequest extends Request {
	}

	public static class NIDUserSignUpRequest extends Request {
	}

	// Associates a host user with the NID user (also the placeholder for the "orgs" search)
	public static class MobileNIDAssociateUserHostRequest extends Request {
		public String UserToken;
		public String Id;
	}

	// Project list (paged)
	public static class MobileGetMyProjectsRequest extends Request {
		/**
		 * Limit and Offset page through the list. Offset is a long, the same type as NextOffset in
		 * MobileGetMyProjectsResponse.
		 */
		public Installation.ClientAppInformation ClientInfo;
		public int Limit;
		public long Offset;
		public String UserToken;
	}

	// Server timestamp (epoch seconds); ProjectId "" means all of the user's projects
	public static class MobileGetTimestampRequest extends Request {
		public String ProjectId;
		public String UserToken;
	}

	// Project team downloads (paged, NextOffset -1 ends)
	public static class MobileGetProjectTeamContacts_AWESOMERequest extends Request {
		/**
		 * The six team requests share these five fields with the same names and types: Limit and
		 * Offset for paging, ProjectIds for several projects in one request, and a long
		 * TimestampFilter.
		 */
		public int Limit;
		public long Offset;
		public String UserToken;
		/**
		 * Starts empty, not null.
		 */
		public String[] ProjectIds = new String[0];
		public long TimestampFilter;
	}

	/**
	 * Its response splits companies into UnchangedCompanyIds and full CompanyInfo records.
	 */
	public static class MobileGetProjectTeamCompanies_AWESOMERequest extends Request {
		public int Limit;
		public long Offset;
		public String UserToken;
		public String[] ProjectIds = new String[0];
		public long TimestampFilter;
	}

	/**
	 * Its response splits office locations into bare ids and full OfficeLocationInfo records.
	 */
	public static class MobileGetProjectTeamOfficeLocations_AWESOMERequest extends Request {
		public int Limit;
		public long Offset;
		public String UserToken;
		public String[] ProjectIds = new String[0];
		public long TimestampFilter;
	}

	/**
	 * Its response splits members into bare ids and full ProjectTeamMemberInfo records.
	 */
	public static class MobileGetProjectTeamMembers_AWESOMERequest extends Request {
		public int Limit;
		public long Offset;
		public String UserToken;
		public String[] ProjectIds = new String[0];
		public long TimestampFilter;
	}

	/**
	 * Its response splits group members into bare ids and full ProjectTeamGroupMemberInfo records.
	 */
	public static class MobileGetProjectTeamGroupMembers_AWESOMERequest extends Request {
		public int Limit;
		public long Offset;
		public String UserToken;
		public String[] ProjectIds = new String[0];
		public long TimestampFilter;
	}

	/**
	 * Its response splits groups into bare ids and full ProjectTeamGroupInfo records.
	 */
	public static class MobileGetProjectTeamGroups_AWESOMERequest extends Request {
		public int Limit;
		public long Offset;
		public String UserToken;
		public String[] ProjectIds = new String[0];
		public long TimestampFilter;
	}

	// Terms and conditions acceptance (the caller sets ProjectIds to null for the organisation)
	public static class AcceptedTermsAndConditionsRequest extends Request {
		public String UserToken;
		public String[] ProjectIds = new String[0];
	}

	// File upload
	public static class GetUploadProjectFileAuthLinkRequest extends Request {
		public String UserToken;
		public String ProjectId;
		public String ProjectItemId;
		public String ServerName;
	}

	public static class GetUploadProjectFileLinksRequest extends Request {
		public String UserToken;
		public String ProjectId;
		public String ProjectName;
		public String ProjectItemId;
		public String ServerName;
		/**
		 * SessionId is also a field of UploadProjectFileRequest.
		 */
		public String SessionId;
		public long TotalLength;
		/**
		 * TotalLength is a long, while ChunkSize and each chunk's StartPosition and Length in the
		 * response are ints.
		 */
		public int ChunkSize;
	}

	public static class UploadProjectFileRequest extends Request {
		public String UserToken;
		public String ProjectId;
		public String ProjectName;
		public String ProjectItemId;
		public String SessionId;
		public String FileName;
		public Installation.ClientAppInformation ClientInfo;
	}

	// File download
	public static class AppMonDownloadProjectFileRequest extends Request {
		/**
		 * FileLength is a long, like TotalLength in the upload request.
		 */
		public long FileLength;
		public String ProjectId;
		public String ProjectName;
		public String UserToken;
		public String FileName;
		public Installation.ClientAppInformation ClientInfo;
	}

	public static class GetDownloadProjectFileURLRequest extends Request {
		public String UserToken;
		public String ProjectId;
		public String UncPath;
		public String ServerName;
	}

	public static class GetProjectFilesStatusRequest extends Request {
		public String ProjectId;
		public String UserToken;
		/**
		 * Starts empty, not null; the response carries its own FileStatuses array.
		 */
		public String[] UncPaths = new String[0];
	}

	// ---------------------------------------------------------------------
	// Responses
	// ---------------------------------------------------------------------

	// Version check (-1 = client not supported)
	public static class GetSupportedVersionResponse extends WebServicesUtil.Response {
		public int SupportedVersion;
	}

	// Contact validation (other apps)
	public static class ValidateContactResponse extends WebServicesUtil.Response {
		public String FirstName;
		public String LastName;
		public String Company;
		public String ContactId;
		public String EmailAddress;
		public String PhoneNumberMobile;
		public String PhoneNumberWork;
		public String TermsAndConditions;
		public boolean InternalUser;
		public boolean NeedToAcceptTermsAndConditions;
	}

	// Sydavio ID (NID) responses
	public static class NIDUserLoginResponse extends WebServicesUtil.Response {
		public boolean logout;
		/**
		 * Has the same type that completeNidLogin receives as userInfo.
		 */
		public UserInfoWithSuggestions1000 user;
	}

	public static class NIDGetUserResponse extends WebServicesUtil.Response {
		/**
		 * Has the same user type as the login response.
		 */
		public UserInfoWithSuggestions1000 user;
	}

	public static class NIDUserTermsStatusResponse extends WebServicesUtil.Response {
		public String terms;
	}

	public static class NIDUpdateUserTermsStatusResponse extends WebServicesUtil.Response {
	}

	public static class NIDUserLogoutResponse extends WebServicesUtil.Response {
		/**
		 * The logout response carries errors and message as plain strings, next to the logout
		 * flag.
		 */
		public boolean logout;
		public String errors;
		public String message;
	}

	public static class NIDUserSignUpResponse extends WebServicesUtil.Response {
	}

	public static class NIDGetOrganizationsByNameSearchResponse extends WebServicesUtil.Response {
		/**
		 * Search hits reuse ConnectionInfo1000, so a found organization has the same shape as one
		 * of a user's connections.
		 */
		public ConnectionInfo1000[] organizations = new ConnectionInfo1000[0];
	}

	// Host user association
	public static class MobileNIDAssociateUserHostResponse extends WebServicesUtil.Response {
		/**
		 * Has the same fields as ValidateContactResponse, plus Username.
		 */
		public String FirstName;
		public String LastName;
		public String Company;
		public String ContactId;
		public String EmailAddress;
		public String PhoneNumberMobile;
		public String PhoneNumberWork;
		public String Username;
		public String TermsAndConditions;
		public boolean InternalUser;
		public boolean NeedToAcceptTermsAndConditions;
	}

	// Project list (paged)
	public static class MobileGetMyProjectsResponse extends WebServicesUtil.Response {
		public ContactInfo MyContactInfo;
		public boolean IsInternalUser;
		/**
		 * Starts empty, not null, so a page without projects loops zero times.
		 */
		public MobileGetMyProjectsResponseProject[] MyProjects = new MobileGetMyProjectsResponseProject[0];
		public String TermsAndConditions;
		/**
		 * Has the same long type as the Offset of MobileGetMyProjectsRequest.
		 */
		public long NextOffset;
	}

	// Server timestamp (epoch seconds)
	public static class MobileGetTimestampResponse extends WebServicesUtil.Response {
		public long Timestamp;
	}

	// Project team downloads (paged, NextOffset -1 ends)
	public static class MobileGetProjectTeamContacts_AWESOMEResponse extends WebServicesUtil.Response {
		public long NextOffset;
		/**
		 * Contacts arrive split into bare ContactId strings and full ContactInfo1000 records; both
		 * arrays start empty.
		 */
		public String[] UnchangedContactIds = new String[0];
		public ContactInfo1000[] ChangedContacts = new ContactInfo1000[0];
	}

	public static class MobileGetProjectTeamCompanies_AWESOMEResponse extends WebServicesUtil.Response {
		public long NextOffset;
		public String[] UnchangedCompanyIds = new String[0];
		public CompanyInfo[] ChangedCompanies = new CompanyInfo[0];
	}

	public static class MobileGetProjectTeamOfficeLocations_AWESOMEResponse extends WebServicesUtil.Response {
		public long NextOffset;
		public String[] UnchangedOfficeLocationIds = new String[0];
		public OfficeLocationInfo[] ChangedOfficeLocations = new OfficeLocationInfo[0];
	}

	public static class MobileGetProjectTeamMembers_AWESOMEResponse extends WebServicesUtil.Response {
		public long NextOffset;
		public String[] UnchangedMemberIds = new String[0];
		public ProjectTeamMemberInfo[] ChangedMembers = new ProjectTeamMemberInfo[0];
	}

	public static class MobileGetProjectTeamGroupMembers_AWESOMEResponse extends WebServicesUtil.Response {
		public long NextOffset;
		public String[] UnchangedGroupMemberIds = new String[0];
		public ProjectTeamGroupMemberInfo[] ChangedGroupMembers = new ProjectTeamGroupMemberInfo[0];
	}

	public static class MobileGetProjectTeamGroups_AWESOMEResponse extends WebServicesUtil.Response {
		public long NextOffset;
		public String[] UnchangedGroupIds = new String[0];
		public ProjectTeamGroupInfo[] ChangedGroups = new ProjectTeamGroupInfo[0];
	}

	// Terms and conditions acceptance
	public static class AcceptedTermsAndConditionsResponse extends WebServicesUtil.Response {
	}

	// File upload
	public static class GetUploadProjectFileAuthLinkResponse extends WebServicesUtil.Response {
		public String URL;
	}

	public static class GetUploadProjectFileLinksResponse extends WebServicesUtil.Response {
		/**
		 * The upload links response gives one URL to start, one to finish, and an array of chunk
		 * URLs between them.
		 */
		public String URLStart;
		public String URLFinish;
		/**
		 * Starts empty, not null.
		 */
		public GetUploadProjectFileLinksResponseChunkURLInfo[] URLChunks = new GetUploadProjectFileLinksResponseChunkURLInfo[0];
	}

	public static class UploadProjectFileResponse extends WebServicesUtil.Response {
		public String UncPath;
		public long Length;
		/**
		 * LastWriteTimeUtc is text, not a number.
		 */
		public String LastWriteTimeUtc;
	}

	// File download
	public static class AppMonDownloadProjectFileResponse extends WebServicesUtil.Response {
	}

	public static class GetDownloadProjectFileURLResponse extends WebServicesUtil.Response {
		public String URL;
	}

	public static class GetProjectFilesStatusResponse extends WebServicesUtil.Response {
		/**
		 * Starts empty, not null.
		 */
		public GetProjectFilesStatusResponseFileStatus[] FileStatuses = new GetProjectFilesStatusResponseFileStatus[0];
	}

	// ---------------------------------------------------------------------
	// Element classes: contacts
	// ---------------------------------------------------------------------

	public static class ContactInfo {
		/**
		 * ContactInfo is reused by MyContactInfo, by the three project contacts and by several
		 * records of other apps. ContactInfoBasic below drops the phone numbers and the Internal
		 * flag.
		 */
		public String Company;
		public String ContactId;
		public String EmailAddress;
		public String FirstName;
		public String LastName;
		public String PhoneNumberMobile;
		public String PhoneNumberWork;
		public boolean Internal;
	}

	/**
	 * Used where other apps' action items name their creator and assignees.
	 */
	public static class ContactInfoBasic {
		public String Company;
		public String ContactId;
		public String EmailAddress;
		public String FirstName;
		public String LastName;
	}

	public static class ContactIdAndEmailAddress {
		public String ContactId;
		public String ContactEmailAddress;
	}

	public static class ContactInfo1000 {
		public String Address;
		public String AddressType;
		public String City;
		public String State;
		public String Zip;
		public String Country;
		/**
		 * CompanyId and OfficeLocationId share their names with the key fields of CompanyInfo and
		 * OfficeLocationInfo below.
		 */
		public String CompanyId;
		public String ContactId;
		public String DepartmentName;
		public String DisciplineList;
		public String EmailAddress;
		public String FaxNumber;
		public String JobTitle;
		public String FirstName;
		public String LastName;
		public String NoteText;
		public String OfficeLocationId;
		public String PhoneNumberHome;
		public String PhoneNumberMobile;
		public String PhoneNumberWork;
		/**
		 * NixUser also appears on ProjectTeamMemberInfo.
		 */
		public boolean NixUser;
		public boolean ShowInContactLists;
		public boolean UseOfficeAddress;
		/**
		 * Starts empty, not null.
		 */
		public String[] Roles = new String[0];
	}

	// Element classes: companies and office locations
	public static class CompanyInfo {
		public String CompanyId;
		public String CompanyName;
		public String DisciplineList;
		public String NoteText;
		public String SpecSectionList;
		public String WebUrl;
		/**
		 * HasOfficeLocations is a flag on the company, while each OfficeLocationInfo carries its
		 * own CompanyId.
		 */
		public boolean HasOfficeLocations;
		public boolean ShowInCompanyLists;
	}

	public static class OfficeLocationInfo {
		public String OfficeLocationId;
		public String CompanyId;
		public String LocationName;
		public String Address;
		public String AddressType;
		public String City;
		public String State;
		public String Zip;
		public String Country;
		public String PhoneNumber;
		public String FaxNumber;
		public boolean PrimaryLocation;
	}

	// Element classes: project team
	public static class ProjectTeamMemberInfo {
		public String ProjectTeamMemberId;
		/**
		 * ContactId shares its name with the key of ContactInfo1000.
		 */
		public String ContactId;
		public boolean NixUser;
		public boolean PrimaryContact;
	}

	public static class ProjectTeamGroupInfo {
		public String ProjectTeamGroupId;
		public String GroupName;
	}

	public static class ProjectTeamGroupMemberInfo {
		/**
		 * A group member holds only ids: its own, one for a group and one for a member, both named
		 * like the keys of ProjectTeamGroupInfo and ProjectTeamMemberInfo.
		 */
		public String ProjectTeamGroupMemberId;
		public String ProjectTeamGroupId;
		public String ProjectTeamMemberId;
	}

	// Element classes: projects (latitude/longitude are DMS text)
	public static class BaseGetMyInfoExchangeProjectsResponseProject {
		public String ProjectId;
		public String ProjectName;
		public String ProjectNumber;
		public String ProjectDescription;
		public String Client;
		public String ClientProjectNumber;
		public String ProjectAddressStreet;
		public String ProjectAddressCity;
		public String ProjectAddressState;
		public String ProjectAddressZip;
		public String ProjectAddressCountry;
		/**
		 * Latitude and longitude are strings, not numbers.
		 */
		public String ProjectLatitude;
		public String ProjectLongitude;
		public boolean NeedToAcceptTermsAndConditions;
		public ContactInfo MainContact;
		public ContactInfo ProjectManager;
		public ContactInfo PrincipalInCharge;
	}

	// FavoriteDisplayOrder -1 = none; ServerName is the project's host
	public static class MobileGetMyProjectsResponseProject extends BaseGetMyInfoExchangeProjectsResponseProject {
		public String ProjectCode;
		public boolean IsFavorite;
		/**
		 * A long, like enterprise_subscription on ConnectionInfo1000.
		 */
		public long EnterpriseSubscription;
		/**
		 * An int, so -1 fits as the no-favourite value.
		 */
		public int FavoriteDisplayOrder;
		public String ServerName;
		public String ProjectEmailAddress;
	}

	// Element classes: Sydavio ID users and connections
	public static class UserInfo1000 {
		/**
		 * The base holds only the user's id.
		 */
		public String id;
	}

	// nfid_plus is the paid-subscription end in epoch seconds
	public static class UserInfoWithSuggestions1000 extends UserInfo1000 {
		public String name_first;
		public String name_last;
		public String email;
		public String company;
		public String description;
		public String website;
		public boolean in_directory;
		public boolean terms_valid;
		public long nfid_plus;
		public UserAddress1000 address;
		/**
		 * Each connection becomes a saved Organization and one password dialog in
		 * completeNidLogin. An empty array sends the login straight to completeLogin.
		 */
		public ConnectionInfo1000[] connections = new ConnectionInfo1000[0];
		/**
		 * Suggestions are only saved by completeNidLogin and never open a dialog.
		 */
		public SuggestedConnectionInfo1000[] suggestions = new SuggestedConnectionInfo1000[0];
	}

	public static class UserAddress1000 {
		public String street;
		public String city;
		public String state;
		public String postalcode;
		public String country;
	}

	public static class ConnectionInfo1000 {
		/**
		 * The ID service's classes use lower-case snake_case field names, unlike the PascalCase of
		 * the other messages.
		 */
		public String id;
		public String app;
		public String app_version;
		public String auth_url;
		public String host_role;
		public String host_username;
		public String name;
		public boolean connected;
		public long enterprise_subscription;

		/**
		 * A connection's guid is its id, unchanged.
		 */
		public String getGuid() {
			return id;
		}
	}

	public static class SuggestedConnectionInfo1000 {
		/**
		 * Unlike a connection, a suggestion has no host_username, app_version or host_role, and
		 * carries a claimed flag instead of connected.
		 */
		public String id;
		public String app;
		public String auth_url;
		public String name;
		public boolean claimed;
	}

	// Element classes: file transfer
	public static class GetUploadProjectFileLinksResponseChunkURLInfo {
		/**
		 * StartPosition and Length give each chunk's place within the file.
		 */
		public int StartPosition;
		public int Length;
		public String URLChunk;
	}

	public static class GetProjectFilesStatusResponseFileStatus {
		/**
		 * A file status carries only an error message.
		 */
		public String ErrorMsg;
	}

	// ---------------------------------------------------------------------
	// Element classes used by other apps (dates are web-service date strings)
	// ---------------------------------------------------------------------

	public static class MobileGetActionItemsResponseChangedItems {
		public String Id;
		public String Subject;
		public String Number;
		public String CreationDate;
		public String Description;
		public String DueDate;
		public String Priority;
		public String StatusLabel;
		public String Type;
		/**
		 * Action items name people with ContactInfoBasic, while punchlist items use the fuller
		 * ContactInfo.
		 */
		public ContactInfoBasic AssignedBy;
		public ContactInfoBasic Creator;
		/**
		 * Both arrays start empty, not null.
		 */
		public ContactInfoBasic[] AssignedTo = new ContactInfoBasic[0];
		public String[] Disciplines = new String[0];
		public int StatusType;
		public int SupportingDocumentCount;
	}

	public static class GetPunchlistItemsResponsePunchlistItem {
		public String Id;
		public String Element;
		public String Number;
		public String CapturedDate;
		public String Description;
		public String Discipline;
		public String DueDate;
		public String Keywords;
		public String Location;
		public String Purpose;
		public String SpaceId;
		public String SpecSection;
		public String StatusLabel;
		public String Type;
		/**
		 * VersionNumber is a long here and in the field-note and space items.
		 */
		public long VersionNumber;
		public int DiscussionLogCount;
		public int Status;
		public int SupportingDocumentCount;
		public ContactInfo[] AssignedTo = new ContactInfo[0];
		public ContactInfo[] TeamMembers = new ContactInfo[0];
		public ContactInfo CapturedBy;
	}

	public static class GetPunchlistItemDiscussionLogsResponseDiscussionLog {
		public String Date;
		public String ActionLabel;
		public String Remarks;
		public int Action;
		public ContactInfo Author;
	}

	public static class MobileGetDiscussionLogsResponse_ChangedDiscussionLogs {
		public int Action;
		/**
		 * The two discussion log shapes differ only in their item id field, ProjectItemId or
		 * PunchlistItemId, and their date field, DateTime or Date.
		 */
		public long Key;
		public String ActionLabel;
		public String ProjectItemId;
		public String Remarks;
		public String DateTime;
		public ContactInfo Author;
	}

	public static class MobileGetPunchlistItemDiscussionLogs_ChangedDiscussionLogs {
		public int Action;
		public long Key;
		public String ActionLabel;
		public String PunchlistItemId;
		public String Remarks;
		public String Date;
		public ContactInfo Author;
	}

	public static class FieldNoteAppGetFieldNoteItemsResponseFieldNotesItem {
		public String Id;
		public String Subject;
		public String Number;
		/**
		 * Altitude, latitude and longitude are strings.
		 */
		public String Altitude;
		public String Latitude;
		public String Longitude;
		public String CreationDate;
		public String Keywords;
		public String Description;
		public String SpaceItemId;
		public long VersionNumber;
		public int SupportingDocumentCount;
	}

	public static class GetProjectSettingsResponseKeywordListAssignment {
		public String KeywordListId;
		/**
		 * KeywordListType is an int code.
		 */
		public int KeywordListType;
	}

	public static class GetKeywordDefinitionsResponseKeywordDefinition {
		public String KeywordName;
		public String KeywordType;
		/**
		 * KeywordIndex is an int, and the keyword type is a string.
		 */
		public int KeywordIndex;
	}

	public static class GetSpaceItemsResponseSpaceItem {
		public String Id;
		public String Name;
		public String Number;
		public String RoomDataSheetPath;
		public String SystemType;
		public String SpaceType;
		/**
		 * A space item has a long VersionNumber, like the other versioned items.
		 */
		public long VersionNumber;
	}
}
