/*
 * Creates this app's terms-and-conditions dialog for the inherited base dialog. newInstance packs
 * the terms text, project ids, user key and server name into the argument bundle. The overrides
 * supply the dialog style, the server name lookup, and the layout and web view ids the base dialog
 * displays.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.os.Bundle;

import com.Sydavio.ProjectTeams.R;

public class TermsAndConditionsDialog extends com.Sydavio.Core.Activities.TermsAndConditionsDialog {
	/**
	 * Create instance
	 *
	 * @param termsAndConditions
	 * @param projectIds
	 */
	public static TermsAndConditionsDialog newInstance(
		String termsAndConditions,
		String[] projectIds,
		long userKey,
		String nixServerName
	) {
		Bundle arguments = new Bundle();
		arguments.putString("TERMS_AND_CONDITIONS", termsAndConditions);
		arguments.putStringArray("PROJECT_IDS", projectIds);
		arguments.putLong("USER_KEY", userKey);
		arguments.putString("SERVER_NAME", nixServerName);
		TermsAndConditionsDialog dialogFragment = new TermsAndConditionsDialog();
		dialogFragment.setArguments(arguments);
		return dialogFragment;
	}

	public TermsAndConditionsDialog() {
		// The style is set in the constructor so it is already in place when the dialog is
		// created.
		setStyle(0, R.style.SydavioDialog);
	}

	@Override
	protected String getNixServerName() {
		return SydavioDialogFragment.getNixServerName(this.getActivity());
	}

	@Override
	public TermsAndConditionsActivityViews getViews() {
		return new TermsAndConditionsActivityViews(R.layout.termsandconditionsdialog, R.id.termsAndConditionsDialog_WebView_TAndCs);
	}
}
