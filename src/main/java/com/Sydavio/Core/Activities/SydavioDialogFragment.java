package com.Sydavio.Core.Activities;

import android.app.DialogFragment;

/**
 * Base of the app's dialogs: each knows the ID server it talks to.
 */
public abstract class SydavioDialogFragment extends DialogFragment
{
	protected abstract String getNixServerName();
}
