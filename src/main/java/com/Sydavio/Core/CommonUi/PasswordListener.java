/*
 * Handles one password dialog for an organization; several may be open at once and share one
 * PasswordListenerCommonParams. Each listener raises the shared _dialogsQueued count when it is
 * built and lowers it when its dialog ends through a button or the enter key. Valid entries are
 * stored for the organization and user. When the count reaches zero, the activity is told that all
 * dialogs are done.
 */
package com.Sydavio.Core.CommonUi;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Sydavio.Core.Activities.LoginNidActivityPresenter;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.R;

public class PasswordListener implements
        DialogInterface.OnClickListener,
        TextView.OnEditorActionListener,
        View.OnClickListener
{
    PasswordListenerCommonParams _params;

    private Organization _org;
    private View _view;
    private EditText _username;
    ImageButton _clearUsername;

    private DialogInterface _dialog = null;

    public PasswordListener(PasswordListenerCommonParams common, View v, Organization org)
    {
        _params = common;

        _params._dialogsQueued++;

        _view = v;
        _org = org;

        _username = (EditText) _view.findViewById(R.id.requestPassword_Username_EditText);
        _clearUsername = (ImageButton) _view.findViewById(R.id.requestPassword_ClearUsername_ImageButton);
        _clearUsername.setOnClickListener(this);
    }

    public void setDialog(DialogInterface dialog)
    {
        _dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // BUTTON1 is the positive button; any other button ends the dialog without saving.
        boolean proceed = which == DialogInterface.BUTTON1;

        done(proceed);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // IME_NULL with a key-down event is the enter key. The dialog is dismissed here because no
        // button click ends it.
        if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            done(true);

            if (_dialog != null) _dialog.dismiss();

            return true;
        }

        return false;
    }

    private void done(boolean proceed)
    {
        // The count is lowered before anything can fail, so a rejected or failing entry still
        // counts as finished.
        _params._dialogsQueued--;
        try
        {
            EditText password = (EditText) _view.findViewById(R.id.requestPassword_Password_EditText);
            String username = _username.getText().toString();
            String pwd = password.getText().toString();
            boolean validEntry = pwd.length() > 0 && username.length() > 0;
            // A cancelled dialog, or an empty username or password, stores nothing and leaves
            // _credentialsAccepted unchanged.
            if (proceed && validEntry)
            {
                _org.setHostUsername(username);
                LoginNidActivityPresenter.createOrUpdateUser(DbAdapter.getInstance(), _params._nidUser.getGuid(), _params._nidUser.getId(), _org, pwd);
                LoginNidActivityPresenter.setUserToken(_params._activity, _params._nidUser, _org, pwd, true);

                _params._password = pwd;
                _params._credentialsAccepted++;
            }
        }
        finally
        {
            // Runs in finally, so the completion call happens even if storing the credentials
            // throws. Only the listener that brings the count to zero triggers it; with three
            // dialogs, that is the third one to close.
            if (_params._dialogsQueued <= 0)
            {
                // The activity implements a method to call when all dialogs are complete
                if (_params._activity instanceof OnPasswordsEnteredListener) ((OnPasswordsEnteredListener) _params._activity).onPasswordsEntered();
                // The activity does NOT implement a method to call when all dialogs are complete - WE CALL completeLogin, directly!
                else _params._activity.completeLogin();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // The clear button empties the username field.
        _username.setText("");
    }

    /**
     * Listener interface for when the last password dialog has been completed
     */
    public interface OnPasswordsEnteredListener
    {
        public void onPasswordsEntered();
    }
}
