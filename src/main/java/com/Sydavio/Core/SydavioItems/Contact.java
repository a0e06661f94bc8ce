package com.Sydavio.Core.SydavioItems;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;

import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.R;
import com.Sydavio.Core.Utilities.JavaUtils;
import com.Sydavio.Core.Utilities.LocationUtils;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Contact that a user can communicate with
 */
public class Contact extends Item {

    private static final String TAG = "Contact";

    /**
     * Initialize from content values.
     *
     * @param cv
     *            content values
     */
    public Contact(ContentValues cv) {
        // The given values are kept by reference, not copied, so later changes to cv show through
        // this contact. No keys are checked here.
        _cv = cv;
    }

    /**
     * Initialize from cursor.
     *
     * @param c
     *            cursor
     */
    public Contact(Cursor c) {
        // Only a cursor that has not been moved yet is advanced to its first row. A cursor that is
        // already positioned is read at its current row, so callers walking a result set can build
        // one contact per row.
        if (c != null && c.isBeforeFirst()) {
            c.moveToFirst();
        }
        // Every column named below must be in the cursor's projection. Values are kept under the
        // same column names that the getters read.
        _cv.put("_id", Long.valueOf(c.getLong(c
                .getColumnIndex("_id"))));
        _cv.put("address_city",
                c.getString(c.getColumnIndex("address_city")));
        _cv.put("address_country",
                c.getString(c.getColumnIndex("address_country")));
        _cv.put("address_postal_code",
                c.getString(c.getColumnIndex("address_postal_code")));
        _cv.put("address_state",
                c.getString(c.getColumnIndex("address_state")));
        _cv.put("address_street",
                c.getString(c.getColumnIndex("address_street")));
        _cv.put("address_type",
                c.getString(c.getColumnIndex("address_type")));
        _cv.put("company",
                c.getString(c.getColumnIndex("company")));
        _cv.put("company_id",
                c.getString(c.getColumnIndex("company_id")));
        _cv.put("contact_id",
                c.getString(c.getColumnIndex("contact_id")));
        _cv.put("department_name",
                c.getString(c.getColumnIndex("department_name")));
        _cv.put("discipline_list",
                c.getString(c.getColumnIndex("discipline_list")));
        _cv.put("email_address",
                c.getString(c.getColumnIndex("email_address")));
        _cv.put("fax_number",
                c.getString(c.getColumnIndex("fax_number")));
        _cv.put("job_title",
                c.getString(c.getColumnIndex("job_title")));
        _cv.put("first_name",
                c.getString(c.getColumnIndex("first_name")));
        _cv.put("last_name",
                c.getString(c.getColumnIndex("last_name")));
        _cv.put("modified_time",
                Long.valueOf(c.getLong(c.getColumnIndex("modified_time"))));
        _cv.put("nid_guid",
                c.getString(c.getColumnIndex("nid_guid")));
        _cv.put("nid_user_key",
                Long.valueOf(c.getLong(c.getColumnIndex("nid_user_key"))));
        _cv.put("nix_user",
                Long.valueOf(c.getLong(c.getColumnIndex("nix_user"))));
        _cv.put("note_text",
                c.getString(c.getColumnIndex("note_text")));
        _cv.put("office_location_id",
                c.getString(c.getColumnIndex("office_location_id")));
        _cv.put("organization_guid",
                c.getString(c.getColumnIndex("organization_guid")));
        _cv.put("organization_key",
                Long.valueOf(c.getLong(c.getColumnIndex("organization_key"))));
        _cv.put("phone_number_home",
                c.getString(c.getColumnIndex("phone_number_home")));
        _cv.put("phone_number_mobile",
                c.getString(c.getColumnIndex("phone_number_mobile")));
        _cv.put("phone_number_work",
                c.getString(c.getColumnIndex("phone_number_work")));
        _cv.put("roles",
                c.getString(c.getColumnIndex("roles")));
        _cv.put("show_in_contact_lists",
                Long.valueOf(c.getLong(c.getColumnIndex("show_in_contact_lists"))));
        _cv.put("sync_time",
                Long.valueOf(c.getLong(c.getColumnIndex("sync_time"))));
        _cv.put("use_office_address",
                Long.valueOf(c.getLong(c.getColumnIndex("use_office_address"))));
        _cv.put("web_url",
                c.getString(c.getColumnIndex("web_url")));
    }

    /**
     * Initialize from {@link MobileMessages.ContactInfo}.
     *
     * @param ci
     *            contact info
     * @param nidGuid
     *            NID GUID of the server
     * @param nidUserKey
     *            NID user key of the account
     * @param ogranizationGuid
     *            organization GUID of the ... organization
     * @param organizationKey
     *            organization key of the organization
     */
    public Contact(MobileMessages.ContactInfo ci, String nidGuid, long nidUserKey,
            String ogranizationGuid, long organizationKey) {
        // Fields this message type does not carry, such as the address and fax, are left unset.
        // Their getters then return null, and the flag getters return false.
        _cv.put("company", JavaUtils.newNonNullString(ci.Company));
        _cv.put("contact_id", JavaUtils.newNonNullString(ci.ContactId));
        _cv.put("email_address", JavaUtils.newNonNullString(ci.EmailAddress));
        _cv.put("first_name", JavaUtils.newNonNullString(ci.FirstName));
        _cv.put("last_name", JavaUtils.newNonNullString(ci.LastName));
        // Times start at 0. getModified reports 0 as unknown, and getSyncTime reports 0 as never
        // synced.
        _cv.put("modified_time", Integer.valueOf(0));
        _cv.put("nid_guid", JavaUtils.newNonNullString(nidGuid));
        _cv.put("nid_user_key", Long.valueOf(nidUserKey));
        _cv.put("organization_guid",
                JavaUtils.newNonNullString(ogranizationGuid));
        _cv.put("organization_key", Long.valueOf(organizationKey));
        _cv.put("phone_number_mobile",
                JavaUtils.newNonNullString(ci.PhoneNumberMobile));
        _cv.put("phone_number_work",
                JavaUtils.newNonNullString(ci.PhoneNumberWork));
        _cv.put("sync_time", Integer.valueOf(0));
    }

    /**
     * Initialize from {@link MobileMessages.ContactInfoBasic}.
     *
     * @param ci
     *            contact info
     * @param nidGuid
     *            NID GUID of the server
     * @param nidUserKey
     *            NID user key of the account
     * @param ogranizationGuid
     *            organization GUID of the ... organization
     * @param organizationKey
     *            organization key of the organization
     */
    public Contact(MobileMessages.ContactInfoBasic ci, String nidGuid, long nidUserKey,
            String ogranizationGuid, long organizationKey) {
        _cv.put("company", JavaUtils.newNonNullString(ci.Company));
        _cv.put("contact_id", JavaUtils.newNonNullString(ci.ContactId));
        _cv.put("email_address", JavaUtils.newNonNullString(ci.EmailAddress));
        _cv.put("first_name", JavaUtils.newNonNullString(ci.FirstName));
        _cv.put("last_name", JavaUtils.newNonNullString(ci.LastName));
        _cv.put("modified_time", Integer.valueOf(0));
        _cv.put("nid_guid", JavaUtils.newNonNullString(nidGuid));
        _cv.put("nid_user_key", Long.valueOf(nidUserKey));
        _cv.put("organization_guid",
                JavaUtils.newNonNullString(ogranizationGuid));
        _cv.put("organization_key", Long.valueOf(organizationKey));
        _cv.put("sync_time", Integer.valueOf(0));
    }

    /**
     * Initialize from {@link MobileMessages.ContactIdAndEmailAddress}.
     *
     * @param ci
     *            contact info
     * @param nidGuid
     *            NID GUID of the server
     * @param nidUserKey
     *            NID user key of the account
     * @param ogranizationGuid
     *            organization GUID of the ... organization
     * @param organizationKey
     *            organization key of the organization
     */
    public Contact(MobileMessages.ContactIdAndEmailAddress ci, String nidGuid, long nidUserKey,
            String ogranizationGuid, long organizationKey) {
        // Only the ID and email address are set here, so getFullNameWithoutCompany falls back to
        // the email address for display.
        _cv.put("contact_id", JavaUtils.newNonNullString(ci.ContactId));
        _cv.put("email_address",
                JavaUtils.newNonNullString(ci.ContactEmailAddress));
        _cv.put("modified_time", Integer.valueOf(0));
        _cv.put("nid_guid", JavaUtils.newNonNullString(nidGuid));
        _cv.put("nid_user_key", Long.valueOf(nidUserKey));
        _cv.put("organization_guid",
                JavaUtils.newNonNullString(ogranizationGuid));
        _cv.put("organization_key", Long.valueOf(organizationKey));
        _cv.put("sync_time", Integer.valueOf(0));
    }

    /**
     * Initialize from {@link MobileMessages.ContactInfo1000}.
     *
     * @param ci
     *            contact info
     * @param nidGuid
     *            NID GUID of the server
     * @param nidUserKey
     *            NID user key of the account
     * @param ogranizationGuid
     *            organization GUID of the ... organization
     * @param organizationKey
     *            organization key of the organization
     */
    public Contact(MobileMessages.ContactInfo1000 ci, String nidGuid, long nidUserKey,
            String ogranizationGuid, long organizationKey) {
        _cv.put("address_city", JavaUtils.newNonNullString(ci.City));
        _cv.put("address_country", JavaUtils.newNonNullString(ci.Country));
        _cv.put("address_postal_code", JavaUtils.newNonNullString(ci.Zip));
        _cv.put("address_state", JavaUtils.newNonNullString(ci.State));
        _cv.put("address_street", JavaUtils.newNonNullString(ci.Address));
        _cv.put("address_type", JavaUtils.newNonNullString(ci.AddressType));
        _cv.put("company_id", JavaUtils.newNonNullString(ci.CompanyId));
        _cv.put("contact_id", JavaUtils.newNonNullString(ci.ContactId));
        _cv.put("department_name",
                JavaUtils.newNonNullString(ci.DepartmentName));
        _cv.put("discipline_list",
                JavaUtils.newNonNullString(ci.DisciplineList));
        _cv.put("email_address", JavaUtils.newNonNullString(ci.EmailAddress));
        _cv.put("fax_number", JavaUtils.newNonNullString(ci.FaxNumber));
        _cv.put("job_title", JavaUtils.newNonNullString(ci.JobTitle));
        _cv.put("first_name", JavaUtils.newNonNullString(ci.FirstName));
        _cv.put("last_name", JavaUtils.newNonNullString(ci.LastName));
        _cv.put("modified_time", Integer.valueOf(0));
        _cv.put("nid_guid", JavaUtils.newNonNullString(nidGuid));
        _cv.put("nid_user_key", Long.valueOf(nidUserKey));
        // Booleans are stored as 1 or 0. The flag getters treat any non-zero value as true and a
        // missing value as false.
        _cv.put("nix_user", Integer.valueOf(ci.NixUser ? 1 : 0));
        _cv.put("note_text", JavaUtils.newNonNullString(ci.NoteText));
        _cv.put("office_location_id",
                JavaUtils.newNonNullString(ci.OfficeLocationId));
        _cv.put("organization_guid",
                JavaUtils.newNonNullString(ogranizationGuid));
        _cv.put("organization_key", Long.valueOf(organizationKey));
        _cv.put("phone_number_home",
                JavaUtils.newNonNullString(ci.PhoneNumberHome));
        _cv.put("phone_number_mobile",
                JavaUtils.newNonNullString(ci.PhoneNumberMobile));
        _cv.put("phone_number_work",
                JavaUtils.newNonNullString(ci.PhoneNumberWork));
        // Roles are stored as one string joined by ";" and split on ";" again in getRoles. A role
        // that itself contains ";" therefore comes back as several roles.
        _cv.put("roles",
                JavaUtils.join(ci.Roles, ";"));
        _cv.put("show_in_contact_lists",
                Integer.valueOf(ci.ShowInContactLists ? 1 : 0));
        _cv.put("sync_time", Integer.valueOf(0));
        _cv.put("use_office_address",
                Integer.valueOf(ci.UseOfficeAddress ? 1 : 0));
    }

    /**
     * Initialize from a user suggestion; the suggestion ID serves as both
     * contact ID and NID GUID.
     */
    public Contact(MobileMessages.UserInfoWithSuggestions1000 suggestion, long nidUserKey,
            String ogranizationGuid, long organizationKey) {
        // Without an address object the address keys stay unset, and getAddress and
        // getAddressFormatted receive nulls for every part.
        if (suggestion.address != null) {
            _cv.put("address_city",
                    JavaUtils.newNonNullString(suggestion.address.city));
            _cv.put("address_country",
                    JavaUtils.newNonNullString(suggestion.address.country));
            _cv.put("address_postal_code",
                    JavaUtils.newNonNullString(suggestion.address.postalcode));
            _cv.put("address_state",
                    JavaUtils.newNonNullString(suggestion.address.state));
            _cv.put("address_street",
                    JavaUtils.newNonNullString(suggestion.address.street));
        }
        _cv.put("company", JavaUtils.newNonNullString(suggestion.company));
        _cv.put("contact_id", JavaUtils.newNonNullString(suggestion.id));
        _cv.put("email_address", JavaUtils.newNonNullString(suggestion.email));
        _cv.put("first_name", JavaUtils.newNonNullString(suggestion.name_first));
        _cv.put("last_name", JavaUtils.newNonNullString(suggestion.name_last));
        _cv.put("modified_time", Integer.valueOf(0));
        // The suggestion ID is stored as both contact ID and NID GUID, so a lookup by either
        // column finds this contact.
        _cv.put("nid_guid", JavaUtils.newNonNullString(suggestion.id));
        _cv.put("nid_user_key", Long.valueOf(nidUserKey));
        _cv.put("note_text",
                JavaUtils.newNonNullString(suggestion.description));
        _cv.put("organization_guid",
                JavaUtils.newNonNullString(ogranizationGuid));
        _cv.put("organization_key", Long.valueOf(organizationKey));
        _cv.put("sync_time", Integer.valueOf(0));
        _cv.put("web_url", JavaUtils.newNonNullString(suggestion.website));
    }

    /**
     * Initialize from an email address and last name; the first name is left
     * empty.
     */
    public Contact(String contactEmailAddress, String contactLastName, String contactId,
            String nidGuid, long nidUserKey, String ogranizationGuid, long organizationKey) {
        _cv.put("contact_id", JavaUtils.newNonNullString(contactId));
        _cv.put("email_address",
                JavaUtils.newNonNullString(contactEmailAddress));
        // The first name is stored as an empty value rather than left unset, so display code sees
        // a present but empty first name.
        _cv.put("first_name", JavaUtils.newNonNullString(""));
        _cv.put("last_name", JavaUtils.newNonNullString(contactLastName));
        _cv.put("modified_time", Integer.valueOf(0));
        _cv.put("nid_guid", JavaUtils.newNonNullString(nidGuid));
        _cv.put("nid_user_key", Long.valueOf(nidUserKey));
        _cv.put("organization_guid",
                JavaUtils.newNonNullString(ogranizationGuid));
        _cv.put("organization_key", Long.valueOf(organizationKey));
        _cv.put("sync_time", Integer.valueOf(0));
    }

    /**
     * Set contact ID.
     *
     * @param n
     *            contact ID
     */
    public void setId(long n) {
        // The row ID goes under "_id", the same key the cursor constructor reads.
        _cv.put("_id", Long.valueOf(n));
    }

    /**
     * Get contact address.
     *
     * @return contact address
     */
    public Address getAddress() {
        return LocationUtils.getAddress(_cv.getAsString("address_street"),
                _cv.getAsString("address_city"),
                _cv.getAsString("address_state"),
                _cv.getAsString("address_postal_code"),
                _cv.getAsString("address_country"));
    }

    public String getAddressFormatted() {
        return UiUtils.getAddressFormatted(_cv.getAsString("address_street"),
                _cv.getAsString("address_city"),
                _cv.getAsString("address_state"),
                _cv.getAsString("address_postal_code"),
                _cv.getAsString("address_country"));
    }

    /**
     * Get company. If the company ID is set and the company is found, the full
     * company name is used instead.
     *
     * @param db
     *            DB adapter for loading full company name if applicable, or
     *            null to always use the simple company name
     * @return company
     */
    public String getCompany(DbAdapter db) {
        final String simpleCompanyName = _cv.getAsString("company");
        final String companyId = getCompanyId();
        // The company table is consulted only when a DbAdapter is given and the company ID is
        // non-empty. If no company matches the ID, GUID and organization, the plain company column
        // is used, and that value may be null.
        if (db != null && companyId != null && companyId.length() != 0) {
            final Company company = db.getCompany(companyId, getNidGuid(), getOrganizationGuid());
            if (company != null) {
                return company.getFullName();
            }
        }
        return simpleCompanyName;
    }

    /**
     * Get company ID.
     *
     * @return company ID
     */
    public String getCompanyId() {
        return _cv.getAsString("company_id");
    }

    /**
     * Get contact ID.
     *
     * @return contact ID
     */
    public String getContactId() {
        return _cv.getAsString("contact_id");
    }

    /**
     * Get department name.
     *
     * @return department name
     */
    public String getDepartmentName() {
        return _cv.getAsString("department_name");
    }

    /**
     * @return the discipline list
     */
    public String getDisciplineList() {
        return _cv.getAsString("discipline_list");
    }

    /**
     * Get contact email address.
     *
     * @return contact email address
     */
    public String getEmailAddress() {
        return _cv.getAsString("email_address");
    }

    /**
     * Get fax number.
     *
     * @return fax number
     */
    public String getFaxNumber() {
        return _cv.getAsString("fax_number");
    }

    /**
     * Get job title.
     *
     * @return job title
     */
    public String getJobTitle() {
        return _cv.getAsString("job_title");
    }

    /**
     * Get job title and company with the following priority:
     * <ol>
     * <li>If job title and company are available, job title and company.</li>
     * <li>Else if job title, job title.</li>
     * <li>Else, company as is (may be null or empty).</li>
     * </ol>
     *
     * @param context
     *            context
     * @param db
     *            DB adapter for loading full company name if applicable, or
     *            null to always use the simple company name
     * @return job title and company or null
     */
    public String getJobTitleAndCompany(Context context, DbAdapter db) {
        final String jobTitle = getJobTitle();
        final String company = getCompany(db);
        // Without a job title the company is returned as is, even when it is null or empty.
        // Callers must handle both.
        if (jobTitle == null || jobTitle.length() == 0) {
            return company;
        } else if (company == null || company.length() == 0) {
            return jobTitle;
        } else {
            // The string resource receives the job title first and the company second. It is used
            // only when both are non-empty.
            return context.getString(R.string.jobTitleAndCompany, jobTitle, company);
        }
    }

    /**
     * Get first name.
     *
     * @return first name
     */
    public String getFirstName() {
        return _cv.getAsString("first_name");
    }

    /**
     * Get last name.
     *
     * @return last name
     */
    public String getLastName() {
        return _cv.getAsString("last_name");
    }

    /**
     * Get modified time.
     *
     * @return modified time or 0 if unknown
     */
    public long getModified() {
        // The stored value is unboxed, so the key must be present. Every constructor except the
        // ContentValues one sets it to 0, and getAsLong also reads the Integer 0 those
        // constructors store.
        return _cv.getAsLong("modified_time");
    }

    /**
     * Get modified date.
     *
     * @return modified date
     */
    public Date getModifiedDate() {
        // Date takes milliseconds since the epoch, so the stored 0 for an unknown time gives the
        // epoch itself rather than no date.
        return new Date(getModified());
    }

    /**
     * Get NID GUID.
     *
     * @return NID GUID
     */
    public String getNidGuid() {
        return _cv.getAsString("nid_guid");
    }

    /**
     * @return the NixUser
     */
    public boolean getNixUser() {
        final Long nixUser = _cv.getAsLong("nix_user");
        // A missing value and 0 both read as false.
        return nixUser != null && nixUser.longValue() != 0;
    }

    /**
     * Get note text.
     *
     * @return note text
     */
    public String getNoteText() {
        return _cv.getAsString("note_text");
    }

    /**
     * Get office location ID.
     *
     * @return office location ID
     */
    public String getOfficeLocationId() {
        return _cv.getAsString("office_location_id");
    }

    /**
     * Get organization GUID.
     *
     * @return organization GUID
     */
    public String getOrganizationGuid() {
        return _cv.getAsString("organization_guid");
    }

    /**
     * Get home phone number.
     *
     * @return home phone number
     */
    public String getPhoneNumberHome() {
        return _cv.getAsString("phone_number_home");
    }

    /**
     * Get mobile phone number.
     *
     * @return mobile phone number
     */
    public String getPhoneNumberMobile() {
        return _cv.getAsString("phone_number_mobile");
    }

    /**
     * Get work phone number.
     *
     * @return work phone number
     */
    public String getPhoneNumberWork() {
        return _cv.getAsString("phone_number_work");
    }

    /**
     * Get roles.
     *
     * @return roles
     */
    public String[] getRoles() {
        final String roles = _cv.getAsString("roles");
        // An absent or empty value gives an empty array, never an array holding one empty string.
        // For example, "Admin;Editor" gives two roles. String.split drops trailing empty parts, so
        // "Admin;" gives one.
        return roles == null || roles.length() == 0 ?
                new String[0] : roles.split(";");
    }

    /**
     * Get show in contact lists.
     *
     * @return show in contact lists value. If true, the contact may be shown in
     *         in-app contact lists; if false, the contact should not be shown
     *         in in-app contact lists.
     */
    public boolean getShowInContactLists() {
        final Long showInContactLists = _cv.getAsLong("show_in_contact_lists");
        return showInContactLists != null && showInContactLists.longValue() != 0;
    }

    /**
     * Get sync time.
     *
     * @return sync time or 0 if never synced
     */
    public long getSyncTime() {
        // This has the same rule as getModified: a missing sync_time fails on unboxing. The
        // Integer 0 from the constructors reads back as 0, meaning never synced.
        return _cv.getAsLong("sync_time");
    }

    /**
     * @param n
     *            sync time or 0 if never synced
     */
    public void setSyncTime(long n) {
        // After this call the value is always held as a Long, whichever type a constructor or
        // cursor put there before.
        if(_cv.containsKey("sync_time")) {
            _cv.remove("sync_time");
        }
        _cv.put("sync_time", Long.valueOf(n));
    }

    /**
     * Get use office address.
     *
     * @return use office address value
     */
    public boolean getUseOfficeAddress() {
        final Long useOfficeAddress = _cv.getAsLong("use_office_address");
        return useOfficeAddress != null && useOfficeAddress.longValue() != 0;
    }

    /**
     * Get web URL.
     *
     * @return web URL
     */
    public String getWebUrl() {
        return _cv.getAsString("web_url");
    }

    public boolean hasEmailAddress() {
        final String emailAddress = getEmailAddress();
        // An address made only of whitespace counts as no email address.
        return emailAddress != null && emailAddress.trim().length() > 0;
    }

    /** {@inheritDoc} */
    @Override
    public String getFullName() {
        // This uses the shared DbAdapter, so getFullName and toString may query the database to
        // look up the company name.
        return getFullName(DbAdapter.getInstance());
    }

    /**
     * @param db
     *            DB adapter for loading company information, or null not to use
     *            companies
     * @return full name
     */
    public String getFullName(DbAdapter db) {
        final String fullNameWithoutCompany = getFullNameWithoutCompany(false);
        final String companyName = getCompany(db);
        // With no company, the bare name is returned without empty parentheses.
        if (companyName == null || companyName.length() == 0) {
            return fullNameWithoutCompany;
        } else {
            // The company goes in parentheses after the name, as in "Ann Lee (Acme)". Names and
            // company are arguments here, not pattern text, so apostrophes in them are printed as
            // is.
            return MessageFormat.format(
                    "{0} ({1})", fullNameWithoutCompany, companyName);
        }
    }

    /**
     * This never returns null. It gives "First Last", or "Last, First" when lastFirst is set, then
     * a single name part, then the email address, then "". For example, Ann and Lee with lastFirst
     * give "Lee, Ann".
     */
    public String getFullNameWithoutCompany(boolean lastFirst) {
        final String firstName = getFirstName();
        final String lastName = getLastName();
        final String emailAddress = getEmailAddress();
        final boolean hasFirstName = firstName != null && firstName.length() != 0;
        final boolean hasLastName = lastName != null && lastName.length() != 0;
        final String fullName;
        if (hasFirstName || hasLastName) {
            if (hasFirstName && hasLastName) {
                if (lastFirst) {
                    fullName = lastName + ", " + firstName;
                } else {
                    fullName = firstName + " " + lastName;
                }
            } else if (hasFirstName) {
                fullName = firstName;
            } else {
                fullName = lastName;
            }
        } else {
            // With no name at all, the email address stands in so that lists still show something.
            fullName = emailAddress == null ? "" : emailAddress;
        }
        return fullName;
    }

    public String toStringNameAndEmailAddress() {
        final String contactFirstName = getFirstName();
        final String contactLastName = getLastName();
        final String contactEmailAddress = getEmailAddress();
        return toStringNameAndEmailAddress(contactFirstName, contactLastName, contactEmailAddress);
    }

    /**
     * Unlike getFullNameWithoutCompany, this neither orders last name first nor falls back to the
     * email address at this stage. That choice is left to the two-argument overload.
     */
    public static String toStringNameAndEmailAddress(String contactFirstName, String contactLastName, String contactEmailAddress) {
        final boolean hasName = contactFirstName != null && contactFirstName.length() != 0;
        final boolean hasLastName = contactLastName != null && contactLastName.length() != 0;
        final String name;
        if (hasName && hasLastName) {
            name = contactFirstName + " " + contactLastName;
        } else if (hasLastName) {
            name = contactLastName;
        } else if (hasName) {
            name = contactFirstName;
        } else {
            name = "";
        }
        return toStringNameAndEmailAddress(name, contactEmailAddress);
    }

    public static String toStringNameAndEmailAddress(String contactName, String contactEmailAddress) {
        final boolean hasName = contactName != null && contactName.length() != 0;
        final boolean hasEmailAddress = contactEmailAddress != null && contactEmailAddress.length() != 0;
        if (hasName && !hasEmailAddress) {
            return contactName;
        } else if (!hasName && hasEmailAddress) {
            return contactEmailAddress;
        } else if (!hasName) {
            return "";
        } else if (contactName.contains(contactEmailAddress)) {
            return contactName;
        } else {
            return contactName + " <" + contactEmailAddress + ">";
        }
    }

    @Override
    public String toString() {
        // Building the text for this contact may hit the database through getFullName.
        return getFullName();
    }
}
