/*
 * Static helpers that look up an account by exact user name within an account type through
 * AccountManager, then read or write its password, user data and cached auth token. Every per-user
 * method first calls getAccount and does nothing, returning null, when no account matches.
 * addOrUpdateAccount creates or updates the account and then turns on automatic sync for the given
 * authority. Auth tokens are kept in two places, a user-data entry and the AccountManager token
 * cache keyed by the account type, and the getter reconciles them.
 */
package com.Sydavio.Core.Authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.Sydavio.Core.Log;

public class AccountUtils {
	
	private static final String TAG = "AccountUtils";
	/**
	 * User-data key under which setAccountAuthToken and getAccountAuthToken keep a copy of the
	 * auth token.
	 */
	private static final String AUTH_TOKEN = "AUTH_TOKEN"; 
	
	
	/**
	 * Sync is enabled on whichever account results, new or existing, so calling this again for an
	 * existing user with an empty password only re-applies the sync settings. The returned bundle
	 * always holds the account name and type, even when adding failed.
	 */
	public static Bundle addOrUpdateAccount(Context context, String username, String password, String accountType, String authority)
	{
		Bundle result = new Bundle();
		AccountManager accountManager = AccountManager.get(context);
		Account account = getAccount(context, username, accountType);
		// An empty string counts as no password, so "" gives false and an existing account keeps
		// its stored password.
		boolean passwordSet = (null != password && password.length() > 0);
		
		if ( null == account )
		{
			account = new Account(username, accountType);
			if ( accountManager.addAccountExplicitly(account, password, null) )
			{
				Log.i(TAG, "Account added: username=" + username + ", passwordSet=" + passwordSet + ", type=" + accountType);
			}
			else
			{
				Log.i(TAG, "Account already existed: username=" + username + ", passwordSet=" + passwordSet + ", type=" + accountType);
			}
		}
		else if ( passwordSet )
		{
			Log.i(TAG, "Account already existed; updating password: username=" + username + ", type=" + accountType);
			accountManager.setPassword(account, password);
		}

		Log.i(TAG, "Turning on sync.  authority=" + authority);
		ContentResolver.setIsSyncable(account, authority, 1);
		ContentResolver.setSyncAutomatically(account, authority, true);

		
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		return result;
	}

	/**
	 * Matching is an exact, case-sensitive equals on the name. The first match wins, and null
	 * means no account of that type has this name.
	 */
	public static Account getAccount(Context context, String username, String accountType)
	{
		AccountManager accountManager = AccountManager.get(context);
    	Account[] accounts = accountManager.getAccountsByType(accountType);
    	if ( accounts.length > 0 )
    	{
    		for (Account account : accounts)
    		{
    			Log.i(TAG, "getAccount: " + account.name);
    			if ( account.name.equals(username) )
    			{
    				return account;
    			}
    		}
    	}
    	
    	return null;
	}

	public static String getAccountPassword(Context context, String username, String accountType)
	{
		Account account = getAccount(context, username, accountType);
		if ( null != account )
		{
			AccountManager accountManager = AccountManager.get(context);
			String password = accountManager.getPassword(account);
			return password;
		}

		return null;
	}
	
	public static String setAccountAuthToken(Context context, String username, String accountType, String token)
	{
		Account account = getAccount(context, username, accountType);
		if ( null != account )
		{
			AccountManager accountManager = AccountManager.get(context);
			accountManager.setUserData(account, AUTH_TOKEN, token);
			// The token type passed is the account type, which is the type getAccountAuthToken
			// peeks for.
			accountManager.setAuthToken(account, accountType, token);
		}

		// Returns null in every case, so callers get nothing back from the write.
		return null;
	}
	
	
	public static String getAccountAuthToken(Context context, String username, String accountType)
	{
		Account account = getAccount(context, username, accountType);
		if ( null != account )
		{
			AccountManager accountManager = AccountManager.get(context);
			String token = accountManager.getUserData(account, AUTH_TOKEN);
			// Fall back to the cached auth token and remember it in the user data.
			if ( ((null == token) || (token.length() == 0)) )
			{
				token = accountManager.peekAuthToken(account, accountType);
				// The peeked value is written back even when it is null.
				accountManager.setUserData(account, AUTH_TOKEN, token);
			}
			return token;
		}

		return null;
	}

	public static String setUserData(Context context, String username, String accountType, String key, String value)
	{
		Account account = getAccount(context, username, accountType);
		if ( null != account )
		{
			AccountManager accountManager = AccountManager.get(context);
			accountManager.setUserData(account, key, value);
		}
		
		return null;
	}
	
	public static String getUserData(Context context, String username, String accountType, String key)
	{
		Account account = getAccount(context, username, accountType);
		if ( null != account )
		{
			AccountManager accountManager = AccountManager.get(context);
			String retval = accountManager.getUserData(account, key);
			return retval;
		}
		
		return null;
	}
	
	
	public static void removeAccounts(Context context, boolean removeProviderData)
	{
		//Disabled because it may be deleting other, "unrelated" accounts and user data...
		Log.w(TAG, "removeAccounts disabled because it may be deleting other accounts...");
	}

}
