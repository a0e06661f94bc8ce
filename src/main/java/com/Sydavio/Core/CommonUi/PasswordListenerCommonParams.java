package com.Sydavio.Core.CommonUi;

import com.Sydavio.Core.Activities.SydavioActivity;
import com.Sydavio.Core.SydavioItems.User;

/**
 * A class to hold shared parameters whenever there can be multiple PasswordListeners running at the same time
 */
public class PasswordListenerCommonParams
{
	/**
	 * Incremented per PasswordListener created and decremented as each finishes; completion fires
	 * when it reaches zero.
	 */
	public int _dialogsQueued = 0;
	public int _credentialsAccepted = 0;
	public SydavioActivity _activity;
	public User _nidUser;
	public String _password;

	public PasswordListenerCommonParams(SydavioActivity activity, User nidUser)
	{
		_activity = activity;
		_nidUser = nidUser;
	}
}
