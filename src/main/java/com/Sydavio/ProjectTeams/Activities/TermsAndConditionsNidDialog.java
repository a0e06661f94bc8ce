/*
 * Supplies this app's resources to the shared terms-and-conditions dialog base: a dialog style set
 * in the constructor, the dialog layout paired with its WebView id, and a server name looked up
 * through the host activity.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.os.Bundle;

import com.Sydavio.ProjectTeams.R;

public class TermsAndConditionsNidDialog extends com.Sydavio.Core.Activities.TermsAndConditionsNidDialog
{
    /**
     * Creates the dialog with an empty argument bundle attached.
     */
    public static TermsAndConditionsNidDialog newInstance()
    {
        Bundle args = new Bundle();
        TermsAndConditionsNidDialog f = new TermsAndConditionsNidDialog();
        f.setArguments(args);
        return f;
    }

    public TermsAndConditionsNidDialog()
    {
        super();
        setStyle(0, R.style.SydavioDialog);
    }

    protected String getNixServerName()
    {
        return SydavioDialogFragment.getNixServerName(getActivity());
    }

    public TermsAndConditionsNidActivityViews getViews()
    {
        return new TermsAndConditionsNidActivityViews(
            R.layout.termsandconditionsdialog,
            R.id.termsAndConditionsDialog_WebView_TAndCs);
    }
}
