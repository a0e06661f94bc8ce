package com.Sydavio.Core.Authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import com.Sydavio.Core.Log;

/**
 * <p>This class is used to support authentication via the AccountManager system.</p>
 * <p>It is designed as a "Service" because the AccountManager inter-process APIs require a service binder to function.</p>
 */
public abstract class AccountAuthenticatorService extends Service {

    /** Tag for Android logging system. */
    public static final String TAG = "AccountAuthenticatorService";
	
	public AccountAuthenticatorService() {
		super();
		Log.d(TAG, "Constructor");
	}

	//implementation of authentication methods
	/**
	 * Abstract Android Authentication Service implementation.
	 * This class is used by the system "Accounts & sync" settings panel to help support account authentication.
	 * This class is the implementation backing the AccountAuthenticatorService based on its Intent filters.
	 */
	protected class AccountAuthenticatorImpl
	extends AbstractAccountAuthenticator
	{
        /** Tag for Android logging system. */
		protected final String TAG = "AccountAuthenticatorImpl";
		private Context mContext;

		public AccountAuthenticatorImpl(Context context) {
			super(context);
			Log.d(TAG, "Constructor");
			this.mContext = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
			Log.d(TAG, "addAccount override");
			
			Bundle result;
			
			// An existing account opens the plain login screen; otherwise the login screen is asked to add a user.
			if ( hasAccount(mContext, accountType) )
			{
				result = new Bundle();
				Intent i = getLoginActivityIntent(mContext);
                i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				result.putParcelable(AccountManager.KEY_INTENT, i);
			}
			else
			{
				result = new Bundle();
				Intent i = getLoginActivityIntent(mContext);
				i.setAction("com.Sydavio.PunchList.LOGIN");
				i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				result.putParcelable(AccountManager.KEY_INTENT, i);
			}
			return result;
		}
		
		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {		
			Log.d(TAG, "confirmCredentials " + account.name);
			return null;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			Log.d(TAG, "editProperties");
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {

			Log.d(TAG, "getAuthToken " + account.name);

			String myUsername = account.name.trim();

			Bundle result = new Bundle();
			Intent i = getLoginActivityIntent(mContext);
			i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			i.putExtra("user", myUsername);

			result.putParcelable(AccountManager.KEY_INTENT, i);
			return result;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			Log.d(TAG, "getAuthTokenLabel " + authTokenType);
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			Log.d(TAG, "hasFeatures " + features + ", account " + account.name);
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			Log.d(TAG, "updateCredentials " + account.name);
			return null;
		}

	}
	

	//abstract methods

	/**
	 * Return definition for <c>Intent</c> which will be used to launch authentication user interface.
	 * @param context Context where the <c>Intent</c> will be used.
	 * @return <c>Intent</c> for launching the synchronized account login user interface.
	 */
    protected abstract Intent getLoginActivityIntent(Context context);
    /**
     * Retrieve the synchronization account type.
     * @param context Context where AccountManager will be accessed.
     * @return Specific service's account type for use by AccountManager.
     */
	protected abstract String getAccountType(Context context);
    /**
     * Retrieve authority for sync provider.
     * @return authority of the service's sync provider.
     */
	protected abstract String getProviderAuthority();
	
	
	//static methods

	/**
	 * Create a user account from the provided credentials.
	 * @param cxt Context.
	 * @param authAccount Account's user name.
	 * @param password Account's password.
	 * @param accountType Type of synchronized account.
	 * @return account creation results to be passed to requestor.
	 */
	public static Bundle addAccount(Context cxt, String authAccount, String password, String accountType) {
		Log.i(TAG, "addAccount " + authAccount);
		Account account = new Account(authAccount, accountType);
		AccountManager accountManager = AccountManager.get(cxt);
		Bundle result = null;
		if (accountManager.addAccountExplicitly(account, password, null)) {
			result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		}
		return result;
	}

	/**
	 * Create a user account from the provided credentials.
	 * @param context Context
	 * @param authAccount Account's user name.
	 * @param password Account's password.
	 * @param accountType Type of synchronized account.
	 * @param response Android callback handler.
	 */
	public static void addAccount(Context context, String authAccount, String password, String accountType, Parcelable response) {
		Log.i(TAG, "addAccount " + authAccount);
		AccountAuthenticatorResponse resp = (AccountAuthenticatorResponse) response;
		Bundle result = addAccount(context, authAccount, password, accountType);
		if (resp != null) {
			resp.onResult(result);
		}
	}
	
	/**
	 * Does the provided account type exist?
	 * @param context Context.
	 * @param accountType Type of synchronized account.
	 * @return Boolean indicator of existence.
	 */
    public static boolean hasAccount(Context context, String accountType) {
    	Log.d(TAG, "hasAccount");
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		return accounts != null && accounts.length > 0;
	}

    /**
     * Remove account by given account type.
     * @param context Context.
     * @param accountType Type of synchronized account.
     */
    public static void removeAccount(Context context, String accountType) {
    	Log.d(TAG, "removeAccount");
		AccountManager accountManager = AccountManager.get(context);
		Account[] accts = accountManager.getAccountsByType(accountType);
	    for (Account acc: accts) {
	    	accountManager.removeAccount(acc, null, null);
	    }
	}
	
  
	//overrides of Service base class
	protected static AccountAuthenticatorImpl sAccountAuthenticator = null;
	protected AccountAuthenticatorImpl getAuthenticator() {
		Log.d(TAG, "getAuthenticator");
		if (sAccountAuthenticator == null) {
			sAccountAuthenticator = new AccountAuthenticatorImpl(AccountAuthenticatorService.this);
		}
		return sAccountAuthenticator;
	}

	@Override
	public IBinder onBind(Intent intent) {
		final String intentAction = intent.getAction();
		if (intentAction.equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
			AccountAuthenticatorImpl auth = getAuthenticator(); 
			return auth.getIBinder();
		} else {
			return null;
		}
	}
	
}
