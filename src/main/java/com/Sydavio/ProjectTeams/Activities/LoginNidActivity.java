/*
 * Hosts the login form. Its username and password fields, buttons, support and privacy labels and
 * info graphic are driven by a LoginNidActivityPresenter, whose views object receives their
 * resource ids in onCreate. The intent built there lets the presenter open CreateNidActivity from
 * the create button. On resume, the update-device menu button is hidden and auto logout is paused.
 * The three allow overrides let the screen run with no current project, a project that is not
 * downloaded, or no logged-in user, which AddConnectionActivity's redirect here relies on.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.Sydavio.Core.Activities.LoginNidActivityPresenter;
import com.Sydavio.Core.CommonUi.SydavioScrollView;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.ProjectTeams.R;

public class LoginNidActivity extends SydavioActivity implements SydavioScrollView.SydavioOnLayoutChangeListener, TextView.OnEditorActionListener {
    private final static String TAG = "LoginNidActivity";
    private LoginNidActivityPresenter _helper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.loginnidactivity);

            _helper = new LoginNidActivityPresenter(this);

            // The intent is only built here, not started; the presenter receives it for the create
            // button.
            final Intent createNewNidIntent = new Intent().setClass(this, CreateNidActivity.class);

            _helper.getViews().initializeBasicUi(
                R.id.login_NID_scrollView,
                R.id.nidUsernameEditText,
                R.id.nidPasswordEditText,
                R.id.loginNidButton,
                R.id.loginNidForgotPasswordButton,
                R.id.loginNidCreateSydavioIdButton,
                createNewNidIntent,
                R.id.login_NID_Label_SupportCenter,
                R.id.login_NID_Label_PrivacyPolicy,
                R.layout.infographic,
                R.id.infoGraphic_Image_Graphic,
                R.id.infoGraphic_Image_GraphicLeft,
                R.id.infoGraphic_Image_GraphicRight,
                R.id.infoGraphic_Label_Title,
                R.id.infoGraphic_Label_Description);
        }
        catch (Exception e) {
            UiUtils.displayError(TAG, "There was a problem creating this activity.", this, e);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs after super.onResume, so it replaces any visibility the base activity set for
        // that menu button.
        setMenuButtonVisible(R.id.menu_actionbar_updatedevice, false);

        _helper.getViews().onResume();

        // Auto logout is paused each time this screen resumes, and nothing in this class resumes
        // it.
        pauseAutoLogout();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId()) {
                // The home button is consumed and does nothing, so it never reaches the base
                // class.
                case android.R.id.home:
                    return true;
            }
        }
        catch (Exception e) {
            UiUtils.displayError(TAG, "There was a problem processing menu options.", this, e);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static and usable with any Activity. It starts PreferencesActivity for a result with request
     * code 0 and always reports the action as handled.
     */
    public static boolean showPreferences(
        final Activity activity) {
        final Intent preferencesIntent;
        preferencesIntent = new Intent().setClass(activity, PreferencesActivity.class);
        activity.startActivityForResult(preferencesIntent, 0);

        return true;
    }

    public void onLayoutChange() {
        _helper.getViews().onLayoutChange();
    }

    /**
     * Editor actions, such as the keyboard's done key, go to the presenter's views. Their return
     * value tells the framework whether the action was consumed.
     */
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        return _helper.getViews().onEditorAction(view, actionId, event);
    }

    @Override
    protected boolean allowCurrentProjectNotSet() {
        return true;
    }

    @Override
    protected boolean allowProjectNotDownloaded() {
        return true;
    }

    @Override
    protected boolean allowUnLoggedInUsers() {
        return true;
    }
}
