/*
 * Wraps one row of the contact list, which may be a Contact, a Company or a ProjectTeamGroup,
 * behind one set of accessors. Each constructor fills at most one of the three fields, either
 * directly, from a search-suggestion cursor row, or by looking a GUID up through DbAdapter. The
 * is* checks then decide which object answers each getter, always in the order contact, company,
 * group. saveInstanceState writes the loaded object's GUIDs to a Bundle, and restoreInstanceState
 * uses the same keys to reload the object from DbAdapter.
 */
package com.Sydavio.ProjectTeams.SydavioItems;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.Sydavio.Core.SydavioItems.Company;
import com.Sydavio.Core.SydavioItems.Contact;
import com.Sydavio.Core.SydavioItems.Item;
import com.Sydavio.Core.SydavioItems.ProjectTeamGroup;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.Log;

public class ContactListItem extends Item
{
    private static final String TAG = "ContactListItem";

    /**
     * Bundle keys shared by saveInstanceState and restoreInstanceState; an item writes only the id
     * key of the kind it holds, together with the Nid and organization GUIDs.
     */
    private static final String CONTACT_ID = "CONTACT_ID";
    private static final String COMPANY_ID = "COMPANY_ID";
    private static final String PROJECT_TEAM_GROUP_ID = "PROJECT_TEAM_GROUP_ID";
    private static final String NID_GUID = "NID_GUID";
    private static final String ORGANIZATION_GUID = "ORGANIZATION_GUID";

    /**
     * Taken from the context in the base constructor and used both by the lookup constructors and
     * to fetch a contact's company name.
     */
    private DbAdapter _dbAdapter = null;
    /**
     * At most one of these three is non-null; an item with none of them set answers the getters
     * with -1, an empty string or a single space.
     */
    private Contact _contact = null;
    private Company _company = null;
    private ProjectTeamGroup _projectTeamGroup = null;

    /**
     * Every other constructor chains here first, so _dbAdapter is set before any lookup runs.
     */
    public ContactListItem(Context context)
    {
        _dbAdapter = DbAdapter.getInstance(context);
    }

    public ContactListItem(Context context, Contact contact)
    {
        this(context);
        this._contact = contact;
    }

    public ContactListItem(Context context, Company company)
    {
        this(context);
        this._company = company;
    }

    public ContactListItem(Context context, ProjectTeamGroup projectTeamGroup)
    {
        this(context);
        this._projectTeamGroup = projectTeamGroup;
    }

    /**
     * Builds the item from the cursor's current row. A null, closed or empty cursor, or any
     * exception thrown while reading, leaves all three fields null, and the exception is only
     * logged.
     */
    public ContactListItem(Context context, Cursor cursor)
    {
        this(context);
        try
        {
            if (null == cursor || cursor.isClosed())
            {
                Exception e = new Exception("Cursor was null or closed in ContactListItem class.");
                com.Sydavio.ProjectTeams.Log.w(TAG, "Cursor was null or closed.", e);
                return;
            }
            // A cursor that is already on a row is read where it stands; only an unpositioned
            // cursor is moved to its first row.
            if (null != cursor && cursor.isBeforeFirst())
            {
                if (!cursor.moveToFirst()) return;
            }

            // Inside this constructor these local column indexes hide the Bundle key constants
            // that have the same names.
            final int SUGGEST_INTENT_EXTRA_DATA = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
            final int COMPANY_ID = cursor.getColumnIndex("company_id");
            final int PROJECT_TEAM_GROUP_ID = cursor.getColumnIndex("group_guid");
            final int NID_GUID = cursor.getColumnIndex("nid_guid");
            final int ORGANIZATION_GUID = cursor.getColumnIndex("organization_guid");

            String intentExtraData = cursor.getString(SUGGEST_INTENT_EXTRA_DATA);
            String companyId = cursor.getString(COMPANY_ID);
            String projectTeamGroupId = cursor.getString(PROJECT_TEAM_GROUP_ID);
            String nidGuid = cursor.getString(NID_GUID);
            String organizationGuid = cursor.getString(ORGANIZATION_GUID);

            // A non-empty group GUID takes priority. Otherwise the suggestion's extra data counts
            // as a company id when it equals the row's company_id, and as a contact id when it
            // does not. For example, extra data "abc" with company_id "abc" loads a Company, while
            // the same extra data with company_id "xyz" loads a Contact.
            if (null != projectTeamGroupId && projectTeamGroupId.length() > 0)
            {
                this._projectTeamGroup = this._dbAdapter.getProjectTeamGroup(projectTeamGroupId, nidGuid);
            }
            else
            {
                // A null extra data value throws here and reaches the catch below, which leaves
                // the item empty.
                if (intentExtraData.equals(companyId))
                {
                    this._company = _dbAdapter.getCompany(intentExtraData, nidGuid, organizationGuid);
                }
                else
                {
                    this._contact = this._dbAdapter.getContact(nidGuid, intentExtraData);
                }
            }
        }
        catch (Exception e)
        {
            com.Sydavio.ProjectTeams.Log.e(TAG, "Error constructing ContactListItem", e);
        }
    }

    /**
        Looks the GUID up as a Contact, then as a Company, then as a ProjectTeamGroup.
        @param context The context.
        @param nidGuid The GUID of the Nid.
        @param organizationGuid  The GUID of the organization where it lives.
        @param eitherGuid The GUID of the item we're looking for.
     */
    public ContactListItem(Context context, String nidGuid, String organizationGuid, String eitherGuid)
    {
        this(context);

        // The lookups run in order and stop at the first match, so a GUID that matches both a
        // contact and a company produces the contact.
        this._contact = this._dbAdapter.getContact(nidGuid, eitherGuid);
        if (null == this._contact)
        {
            this._company = this._dbAdapter.getCompany(eitherGuid, nidGuid, organizationGuid);
            if (null == this._company)
            {
                this._projectTeamGroup = this._dbAdapter.getProjectTeamGroup(eitherGuid, nidGuid);
            }
        }
    }

    /**
     * Uses the same contact, company, group order as the other getters; -1 marks an item with
     * nothing loaded.
     */
    public long getId()
    {
        if (isContact()) return this._contact.getId();
        if (isCompany()) return this._company.getId();
        if (isProjectTeamGroup()) return this._projectTeamGroup.getId();
        return -1;
    }

    /**
     * For contacts this returns the contact id, which is the same value saved under CONTACT_ID; an
     * item with nothing loaded returns an empty string.
     */
    public String getGuid()
    {
        if (isContact()) return this._contact.getContactId();
        if (isCompany()) return this._company.getGuid();
        if (isProjectTeamGroup()) return this._projectTeamGroup.getGuid();
        return "";
    }

    public String getNidGuid()
    {
        if (isContact()) return this._contact.getNidGuid();
        if (isCompany()) return this._company.getNidGuid();
        if (isProjectTeamGroup()) return this._projectTeamGroup.getNidGuid();
        return "";
    }

    public Company getCompany()
    {
        return this._company;
    }

    public boolean isCompany()
    {
        return null != this._company;
    }

    public Contact getContact()
    {
        return this._contact;
    }

    public boolean isContact()
    {
        return null != this._contact;
    }

    public ProjectTeamGroup getProjectTeamGroup()
    {
        return this._projectTeamGroup;
    }

    public boolean isProjectTeamGroup()
    {
        return null != this._projectTeamGroup;
    }

    /**
     * Returns the upper-cased first character used to group the list. A contact falls back from
     * the preferred name to the other name, then to the email address, then to the company name.
     * Anything still null or empty becomes a single space. For example, with lastNameFirst true,
     * an empty last name and the first name "ann", the result is "A".
     */
    public String getSectionHeader(boolean lastNameFirst)
    {
        String sectionHeader = " ";
        if (this.isContact())
        {
            if (lastNameFirst)
            {
                sectionHeader = this._contact.getLastName();
                if (null == sectionHeader || sectionHeader.length() == 0)
                {
                    sectionHeader = this._contact.getFirstName();
                }
            }
            else
            {
                sectionHeader = this._contact.getFirstName();
                if (null == sectionHeader || sectionHeader.length() == 0)
                {
                    sectionHeader = this._contact.getLastName();
                }
            }

            if (null == sectionHeader || sectionHeader.length() == 0)
            {
                sectionHeader = this._contact.getEmailAddress();
            }
            if (null == sectionHeader || sectionHeader.length() == 0)
            {
                sectionHeader = this._contact.getCompany(this._dbAdapter);
            }
        }
        else if (this.isCompany())
        {
            sectionHeader = this._company.getName();
        }
        else if (this.isProjectTeamGroup())
        {
            sectionHeader = this._projectTeamGroup.getGroupName();
        }
        // This guard ensures that substring below always has at least one character to take.
        if (null == sectionHeader || sectionHeader.length() == 0)
        {
            sectionHeader = " ";
        }
        sectionHeader = sectionHeader.substring(0, 1).toUpperCase();
        return sectionHeader;
    }

    /**
     * Unlike the section header, this applies no fallback when the chosen name is empty; only an
     * item with nothing loaded gets the single-space default.
     */
    public String getPrimaryListItemText(boolean lastNameFirst)
    {
        String itemText = " ";
        if (this.isContact())
        {
            itemText = this._contact.getFullNameWithoutCompany(lastNameFirst);
        }
        else if (this.isCompany())
        {
            itemText = this._company.getName();
        }
        else if (this.isProjectTeamGroup())
        {
            itemText = this._projectTeamGroup.getGroupName();
        }
        return itemText;
    }

    /**
     * Only contacts have a second line, which is their company name; companies, groups and empty
     * items get a single space.
     */
    public String getSecondaryListItemText()
    {
        String itemText = " ";
        if (this.isContact())
        {
            itemText = this._contact.getCompany(this._dbAdapter);
        }
        return itemText;
    }

    public String getFullName()
    {
        if (isContact())
        {
            return this._contact.getFullName();
        }
        if (isCompany())
        {
            return this._company.getFullName();
        }
        if (isProjectTeamGroup())
        {
            return this._projectTeamGroup.getFullName();
        }
        return "";
    }

    /**
     * Creates a Bundle when none is passed and otherwise adds to the caller's bundle, so other
     * state can travel in it too. An item with nothing loaded returns the bundle without adding
     * any keys.
     */
    public Bundle saveInstanceState(Bundle bundle)
    {
        if (null == bundle)
        {
            bundle = new Bundle();
        }
        if (isContact())
        {
            bundle.putString(CONTACT_ID, this._contact.getContactId());
            bundle.putString(NID_GUID, this._contact.getNidGuid());
            bundle.putString(ORGANIZATION_GUID, this._contact.getOrganizationGuid());
        }
        if (isCompany())
        {
            bundle.putString(COMPANY_ID, this._company.getGuid());
            bundle.putString(NID_GUID, this._company.getNidGuid());
            bundle.putString(ORGANIZATION_GUID, this._company.getOrganizationGuid());
        }
        if (isProjectTeamGroup())
        {
            bundle.putString(PROJECT_TEAM_GROUP_ID, this._projectTeamGroup.getGuid());
            bundle.putString(NID_GUID, this._projectTeamGroup.getNidGuid());
            bundle.putString(ORGANIZATION_GUID, this._projectTeamGroup.getOrganizationGuid());
        }
        return bundle;
    }

    /**
     * Tries a contact, then a company, then a group, for each id key that is non-empty. A saved id
     * that no longer resolves in the database falls through to the next kind, and the method
     * returns null when none resolves or when the bundle is null.
     */
    public static ContactListItem restoreInstanceState(Context context, Bundle bundle)
    {
        if (null == bundle) return null;
        ContactListItem item = null;
        DbAdapter dbAdapter = DbAdapter.getInstance(context);
        String nidGuid = bundle.getString(NID_GUID);
        String organizationGuid = bundle.getString(ORGANIZATION_GUID);
        String contactId = bundle.getString(CONTACT_ID);
        if (null != contactId && contactId.length() > 0)
        {
            Contact contact = dbAdapter.getContact(nidGuid, contactId);
            if (null != contact)
            {
                item = new ContactListItem(context, contact);
                return item;
            }
        }
        String companyId = bundle.getString(COMPANY_ID);
        if (null != companyId && companyId.length() > 0)
        {
            Company company = dbAdapter.getCompany(companyId, nidGuid, organizationGuid);
            if (null != company)
            {
                item = new ContactListItem(context, company);
                return item;
            }
        }
        String projectTeamGroupId = bundle.getString(PROJECT_TEAM_GROUP_ID);
        if (null != projectTeamGroupId && projectTeamGroupId.length() > 0)
        {
            // The group lookup takes only the group and Nid GUIDs, the same as in the cursor and
            // GUID constructors.
            ProjectTeamGroup projectTeamGroup = dbAdapter.getProjectTeamGroup(projectTeamGroupId, nidGuid);
            if (null != projectTeamGroup)
            {
                item = new ContactListItem(context, projectTeamGroup);
                return item;
            }
        }
        return item;
    }
}
