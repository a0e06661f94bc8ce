/*
 * Holds one user's connection and identity details as plain fields. They are loaded either from a
 * database row, where the matching Contact is looked up through the DbAdapter singleton, or from
 * login details passed to the second constructor. The password is not read from the row; it is set
 * directly or pulled from the Android account store through AccountUtils, which every
 * account-related method here addresses by _username. MobileMessages replies fill in identity,
 * subscription and terms-of-use state through the setContactInfo overloads. getToken and the
 * static createUserToken turn username, password and NID guid into a credential string.
 */
package com.Sydavio.Core.SydavioItems;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;

import com.Sydavio.Core.Authentication.AccountUtils;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Integration.MobileMessages;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.Utilities.DateTimeUtils;

import java.util.Date;

public class User
{
    private static final String TAG = "User";

	//	Attributes needed to connect the user to the server.
	private long _id;
	private String _app;
	private String _appVersion;
    private Contact _contact = null;
	private String _guid;
	private boolean _inDirectory = true; // only set to false if email is not in directory
	private boolean _internal;
	/**
	 * Compared with DateTimeUtils.getTimeInSeconds() in isPaidSubscriber.
	 */
	private long _nfid_plus;
	private long _nidUserKey;
	private String _nidGuid;
	private String _orgGuid;
	private long _orgKey;
	/**
	 * Not stored in the database row; filled by setPassword, getPasswordFromAccount or getToken.
	 */
	private String _password;
	private String _permissions;
	private String _serverName;
	private String _username;
	private long _modified;
	private boolean _needToAcceptTermsAndConditions;
	private String _termsAndConditions;
	

	public User(Cursor cursor)
	{
		_id = cursor.getLong(cursor.getColumnIndex("_id"));

		DbAdapter db = DbAdapter.getInstance();

		// A null or empty nid_guid falls back to the user's own guid for the contact lookup only.
		// _nidGuid below still keeps the raw column value.
		String nidGuid = cursor.getString(cursor.getColumnIndex("nid_guid"));
		if ((nidGuid == null) || (nidGuid.length() == 0))
			nidGuid = cursor.getString(cursor.getColumnIndex("guid"));

		String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
		_contact = db.getContact(nidGuid, contactId);
		// A missing contact is only logged. getContact then returns null and getFullName returns
		// an empty string.
		if (_contact == null)
			Log.w(TAG, "Contact for user not found: nidGuid=" + nidGuid + ", contactId=" + contactId);

		_app = cursor.getString(cursor.getColumnIndex("app"));
		_appVersion = cursor.getString(cursor.getColumnIndex("app_version"));
		_guid = cursor.getString(cursor.getColumnIndex("guid"));
		_inDirectory = cursor.getLong(cursor.getColumnIndex("in_directory")) != 0;
		_internal = cursor.getInt(cursor.getColumnIndex("internal")) != 0;
		_nfid_plus = cursor.getLong(cursor.getColumnIndex("nfid_plus"));
		_nidGuid = cursor.getString(cursor.getColumnIndex("nid_guid"));
		_nidUserKey = cursor.getLong(cursor.getColumnIndex("nid_user_key"));
		_modified = cursor.getLong(cursor.getColumnIndex("modified_time"));
		_orgGuid = cursor.getString(cursor.getColumnIndex("organization_guid"));
		_orgKey = cursor.getLong(cursor.getColumnIndex("organization_key"));
		_permissions = cursor.getString(cursor.getColumnIndex("permissions"));
		_serverName = cursor.getString(cursor.getColumnIndex("server"));
		_username = cursor.getString(cursor.getColumnIndex("username"));
		_needToAcceptTermsAndConditions = cursor.getLong(cursor.getColumnIndex("need_to_accept_terms_and_conditions")) != 0;
		_termsAndConditions = cursor.getString(cursor.getColumnIndex("terms_and_conditions"));

	}

	public User(String serverName,
		String orgGuid,
		long orgKey,
		long nidUserKey,
		String username,
		String password,
		String permissions,
		boolean internal)
	{
		// Server name and username are lowercased so that later account lookups keyed by _username
		// match whatever case was typed. Null values are kept as null.
		if (serverName != null)
			serverName = serverName.toLowerCase();

		_serverName = serverName;
		_orgGuid = orgGuid;
		_orgKey = orgKey;
		_nidUserKey = nidUserKey;
		_username = (username == null) ? null : username.toLowerCase();
		_password = password;
		_permissions = permissions;
		_internal = internal;
		// _id stays 0 until setId assigns the database row id.
		_modified = (new Date()).getTime();
		_needToAcceptTermsAndConditions = false;
		_termsAndConditions = null;

	}

	public void setId(long id)
	{
		_id = id;
	}

	//	Getters and setters
	//

	public String getApp()
	{
		return _app;
	}

	public String getAppVersion()
	{
		return _appVersion;
	}

	public void setApp(String app, String appVersion)
	{
		_app = app;
		_appVersion = appVersion;
	}

	public long getId()
	{
		return _id;
	}

    public Contact getContact()
    {
        return _contact;

    }
    public String getFullNameWithEmail()
    {
        String email = null;
        Contact contact = getContact();
        if (contact != null)
        {
            email = contact.getEmailAddress();
        }
        String name = getFullName();

        String fullName = "";
        if ((email == null) || (email.length() == 0))
        {
            if ((name != null) && (name.length() > 0))
                fullName = name;
        } else
            if ((name == null) || (name.length() == 0))
                fullName = email;
            else
                fullName = name + " <" + email + ">";

        return fullName;
    }

    public String getFullName()
    {
        String fullName = "";

        Contact contact = getContact();
        if (contact == null)
            return fullName;

        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();

        // Uses whichever of first and last name is non-empty, joined by one space when both are
        // present, so "Ann" and "Lee" give "Ann Lee".
        if ((firstName == null) || (firstName.length() == 0))
        {
            if ((lastName != null) && (lastName.length() > 0))
                fullName = lastName;
        } else
            if ((lastName == null) || (lastName.length() == 0))
                fullName = firstName;
            else
                fullName = firstName + " " + lastName;

        return fullName;
    }

    public String getGuid()
    {
        return _guid;
    }

    public void setGuid(String guid)
    {
        _guid = guid;
    }

	public boolean getInDirectory() { return _inDirectory; }
	public void setInDirectory(boolean _inDirectory) { this._inDirectory = _inDirectory; }

	public boolean getInternal()
	{
		return _internal;
	}

	public void setInternal(boolean internal)
	{
		_internal = internal;
	}
    public boolean isPaidSubscriber()
    {
        boolean isPaid = false;
        long time = DateTimeUtils.getTimeInSeconds();
        // Counts as paid while the stored value is at or past the current time from
        // DateTimeUtils.getTimeInSeconds(). For example, 1000 against a current 999 counts as
        // paid, and 1000 against 1001 does not.
        if (_nfid_plus >= time)
            isPaid = true;


        return isPaid;

    }
	
	public long getModifiedMilliseconds()
	{
        return _modified;
    }

    public Date getModified()
    {
        Date date = new Date(_modified);
        return date;

    }

    public long getNfidPlus()
    {
        return _nfid_plus;
    }

    public void setNfidPlus(long nfidPlus)
    {
        _nfid_plus = nfidPlus;
    }

	public String getNidGuid(boolean defaultToUserGuid)
	{
        if (defaultToUserGuid)
        {
		    // With defaultToUserGuid set, a null or empty _nidGuid is replaced by the user guid,
		    // matching the fallback used when the row was loaded.
		    if (_nidGuid == null || _nidGuid.length() == 0)
			    return getGuid();
        }

		return _nidGuid;
	}

	public void setNidGuid(String guid)
	{
		_nidGuid = guid;
	}

	public String getOrganizationGuid()
	{
		return _orgGuid;
	}

	public void setOrganizationGuid(String organizationGuid)
	{
		_orgGuid = organizationGuid;
	}

	public long getOrganizationKey()
	{
		return _orgKey;
	}

	public void setOrganizationKey(long organizationKey)
	{
		_orgKey = organizationKey;
	}

	public String getPassword()
	{
		return _password;
	}

	public String getPasswordFromAccount(Context context, String accountType)
	{
		// Replaces the cached _password with whatever the account lookup returns.
		_password = getAccountPassword(context, accountType);

		return _password;
	}

	public void setPassword(String password)
	{
		_password = password;
	}

	public boolean validatePassword(Context context, String password, String accountType)
	{
		boolean isValid = false;

		String accountPassword = getAccountPassword(context, accountType);
		// With no account password the result is false, even if password is also null, because
		// equals is never reached.
		if (accountPassword != null)
		{
			isValid = accountPassword.equals(password);
		}

		return isValid;
	}

	public String getPermissions()
	{
		return _permissions;
	}

	public String getUsername()
	{
		return _username;
	}

	public void setUsername(String username)
	{
		// Lowercased as in the constructor, but username must not be null here or toLowerCase
		// throws NullPointerException.
		_username = username.toLowerCase();
	}

	public void setContactInfo(MobileMessages.ContactInfo contactInfo, long nidUserKey, String orgGuid, long orgKey)
	{
		// _guid is set before the Contact is built because getNidGuid(true) falls back to it when
		// _nidGuid is empty.
		_guid = contactInfo.ContactId;
		_internal = contactInfo.Internal;

		_nidUserKey = nidUserKey;
		_orgGuid = orgGuid;
		_orgKey = orgKey;

		_contact = new Contact(contactInfo, getNidGuid(true), nidUserKey, orgGuid, orgKey);

	}

	public void setContactInfo(MobileMessages.UserInfoWithSuggestions1000 userInfo, long nidUserKey, String orgGuid, long orgKey)
	{
		_guid = userInfo.id;
		// This overload always marks the user internal and sets the terms flag to the inverse of
		// terms_valid. The _nidUserKey, _orgGuid and _orgKey fields are left unchanged and are
		// only passed to the Contact.
		_internal = true;
		_inDirectory = userInfo.in_directory;
		_needToAcceptTermsAndConditions = !userInfo.terms_valid;
		setNfidPlus(userInfo.nfid_plus);

		_contact = new Contact(userInfo, nidUserKey, orgGuid, orgKey);

	}

	public Account getAccount(Context context, String accountType)
	{
		// All account-store calls key on _username, so it has to be set before any of them are
		// used.
		return AccountUtils.getAccount(context, _username, accountType);
	}

	public String getAccountPassword(Context context, String accountType)
	{
		return AccountUtils.getAccountPassword(context, _username, accountType);
	}

	public void setAuthToken(Context context, String authTokenType, String authToken)
	{
		AccountUtils.setAccountAuthToken(context, _username, authTokenType, authToken);
	}

	public String getAuthToken(Context context, String authTokenType)
	{
		return AccountUtils.getAccountAuthToken(context, _username, authTokenType);
	}

	public String getToken(Context context, String accountType, boolean includeNid)
	{
		if (includeNid)
		{
			// includeNid only controls whether an empty cached password is first loaded from the
			// account. The token itself always uses the username form because ignoreNidGuid is
			// passed as true, so "ann" and "pw" give "ann;pw".
			if ((_password == null) || (_password.length() == 0))
			{
				String accountPassword = getAccountPassword(context, accountType);
				if (accountPassword != null)
					_password = accountPassword;
			}
		}

		return createUserToken(context, accountType, _app, _nidGuid, _username, _password, true);
	}

    public static String createUserToken(Context context, String accountType, String app, String nidGuid, String username, String password, boolean ignoreNidGuid)
    {
        String userToken = null;

		// Without a password no token is built and null is returned.
		if ((password == null) || (password.length() == 0))
			return userToken;

		// In the username form, a null username becomes the text "null" through string
		// concatenation.
		if (ignoreNidGuid)
			userToken = "" + username + ";" + password;
		else
		{
			// If using the NID, don't send the user name.
			//
			if ("nid".equals(app))
				userToken = password;
			else
			{
				boolean useNidGuid = username.contains("@");

				if (useNidGuid)
				{
					// Search for accounts based on nidGuid:NFP password
					userToken = "nid:" + nidGuid + ";" + password;
				}
				else
				{
					userToken = "" + username + ";" + password;
				}
			}
		}

		return userToken;

    }
    public String getServerName()
    {
        return _serverName;

    }
    public void setNeedToAcceptTermsAndConditions(boolean needToAccept)
    {
        _needToAcceptTermsAndConditions = needToAccept;

    }

    public boolean needToAcceptTermsAndConditions()
    {
        return _needToAcceptTermsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions)
    {
        _termsAndConditions = termsAndConditions;

    }

    public String getTermsAndConditions()
    {
        return _termsAndConditions;
    }

    public void setUserData(Context context, String accountType, String key, String value)
    {
        AccountUtils.setUserData(context, _username, accountType, key, value);

    }
    public String getUserData(Context context, String accountType, String key)
    {
        return AccountUtils.getUserData(context, _username, accountType, key);
    }

	public long getNidUserKey(boolean alwaysNonZero)
	{
		// Falls back to the database row id when no positive NID user key is known. With
		// _nidUserKey 0, _id 7 and alwaysNonZero set, 7 is returned.
		if (alwaysNonZero && _nidUserKey <= 0 && _id > 0)
			return _id;

		return _nidUserKey;

	}

	public void setNidUserKey(long nidUserKey)
	{
		_nidUserKey = nidUserKey;
	}

	@Override
    public String toString() {
		// Without a contact this falls back to Object's default text.
		if (_contact == null) {
			return super.toString();
		} else {
			return _contact.toString();
		}
	}
}
