/*
 * Fixes the base authenticator service to the NID account type, read from a string resource, and
 * to a constant sync provider authority. Both are exposed as static methods so code without a
 * service instance gets the same values. Subclasses still supply the login activity intent.
 */
package com.Sydavio.Core.Authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;

import com.Sydavio.Core.Log;
import com.Sydavio.Core.R;

public abstract class NidAccountAuthenticatorService
	extends AccountAuthenticatorService {


	//constants
    /** Authority of the login sync provider. */
    public final static String AUTHORITY = "com.Sydavio.provider.SydavioID";

    @Override
    protected String getAccountType(Context context) {
    	return getAccountTypeStatic(context);
    }
    
    /**
     * Reads the same resource that resyncAccount queries directly.
     */
    public static String getAccountTypeStatic(Context context)
    {
    	return context.getResources().getString(R.string.NID_ACCOUNT_TYPE);
    }
    
    @Override
    protected String getProviderAuthority()
    {
    	return getProviderAuthorityStatic();
    }
    
    
    public static void resyncAccount(Context context) {
		
    	Log.d("AccountAuthenticatorService", "resyncAccount");
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.NID_ACCOUNT_TYPE));
		if (accounts.length == 0)
		{
			return;
		}
		// Only the first NID account is resynced, and when automatic sync is already off nothing
		// changes.
		Account account = accounts[0];
		// Toggling automatic sync off and on triggers a fresh sync.
		if (ContentResolver.getSyncAutomatically(account, getProviderAuthorityStatic()))
	    {
            ContentResolver.setSyncAutomatically(account, getProviderAuthorityStatic(), false);
            ContentResolver.setSyncAutomatically(account, getProviderAuthorityStatic(), true);
	    }
	}
    
    
    public static String getProviderAuthorityStatic()
    {
    	return AUTHORITY;
    }

}
