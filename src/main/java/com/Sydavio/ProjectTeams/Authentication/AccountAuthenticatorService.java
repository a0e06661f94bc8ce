/*
 * Connects the shared account authenticator base to this app by supplying its login activity, an
 * account type read from string resources and a fixed sync provider authority. Static forms of
 * these lookups let other code use them without a service instance, and resyncAccount uses them to
 * re-apply the automatic sync flag on an account.
 */
package com.Sydavio.ProjectTeams.Authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.Sydavio.ProjectTeams.Activities.LoginNidActivity;
import com.Sydavio.ProjectTeams.Log;
import com.Sydavio.ProjectTeams.R;

public class AccountAuthenticatorService extends com.Sydavio.Core.Authentication.AccountAuthenticatorService
{
    protected Intent getLoginActivityIntent(Context context)
    {
        return new Intent(context, LoginNidActivity.class);
    }

    protected String getAccountType(Context context)
    {
        return getAccountTypeStatic(context);
    }

    public static String getAccountTypeStatic(Context context)
    {
        return context.getResources().getString(R.string.ACCOUNT_TYPE);
    }

    protected String getProviderAuthority()
    {
        return getProviderAuthorityStatic();
    }

	private static final String TAG = "AccountAuthenticatorService";

	public static void resyncAccount(Context context)
	{
		Log.d(TAG, "resyncAccount");
	    // Only the first account of this type is handled; when there are none, the method returns
	    // with nothing changed.
	    final Account accounts[] = AccountManager.get(context).getAccountsByType(context.getString(R.string.ACCOUNT_TYPE));
	    if (accounts.length == 0)
	    {
	    	return;
	    }
	    Account account = accounts[0];
	    // Accounts whose automatic sync is off are left alone, so the flag ends true only where it
	    // was already true.
	    if (ContentResolver.getSyncAutomatically(account,
	    		getProviderAuthorityStatic()))
	    {
	    	// Toggle the automatic sync flag off and on again:
	    	final String PROVIDER = getProviderAuthorityStatic();
	    	ContentResolver.setSyncAutomatically(account, PROVIDER, false);
	    	ContentResolver.setSyncAutomatically(account, PROVIDER, true);
	    }
	}

	private static String getProviderAuthorityStatic()
	{
	    return "com.Sydavio.provider.ProjectTeams";
	}
}
