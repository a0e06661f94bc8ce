/*
 * Hosts a screen whose UI and behaviour are delegated to an AddConnectionActivityPresenter.
 * onCreate sends the user to LoginNidActivity when no server name is stored or no current user
 * exists, then inflates the layout and hands the presenter's views object every view, layout and
 * string resource id it needs. Each later resume, new-intent, search, login-completion, destroy,
 * menu and layout-change callback is forwarded to the presenter or its views object, so the
 * presenter must be created in onCreate before any of them run.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.Sydavio.Core.Activities.AddConnectionActivityPresenter;
import com.Sydavio.Core.CommonUi.SydavioScrollView;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.R;

public class AddConnectionActivity extends SydavioActivity implements SydavioScrollView.SydavioOnLayoutChangeListener {
    public static final String TAG = "AddConnectionActivity";

    private DbAdapter _dbAdapter = null;
    private AddConnectionActivityPresenter _helper;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            //Make sure keyboard is closed
            UiUtils.closeVirtualKeyboardOfWindow(getWindow());

            // The shared DbAdapter is fetched with this activity, and is read below to decide
            // whether a current user exists.
            _dbAdapter = DbAdapter.getInstance(this);

            final String defaultNixServer = getNixServerName();

            // A null or empty server name goes straight to login, and the current-user check only
            // runs when a name is present. In both cases this activity keeps building its own UI,
            // so it stays beneath the login screen rather than finishing.
            if (defaultNixServer == null || defaultNixServer.length() == 0) {
                startActivity(new Intent(this, LoginNidActivity.class));
            }
            else {
                //check to see if user is credentialed
                if(_dbAdapter.getUserCurrent() == null) {
                    final Intent intent = new Intent(this, LoginNidActivity.class);
                    startActivity(intent);
                }
            }

            setContentView(R.layout.addconnectionactivity);

            // The presenter is built after setContentView, so the layout already exists when it
            // receives the resource ids below.
            _helper = new AddConnectionActivityPresenter(this);

            _helper.getViews().initializeBasicUi(
                R.id.addConnection_Label_Empty,

                R.id.addConnection_ProgressBar_Empty,

                android.R.id.list,
                R.id.addConnection_Panel_Empty,
                R.id.addConnection_Label_Title,
                R.string.addConnection_Label_Title,
                R.string.addConnection_Label_SearchTitle,

                R.layout.projectlistitem,
                R.id.projectListItem_Label_SectionHeader,
                R.id.projectListItem_Rule_SectionHeader,
                R.id.projectListItem_Label_Name,
                R.id.projectListItem_Label_Secondary,
                R.id.projectListItem_RadioButton_CurrentProject,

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
    public void onResume() {
        super.onResume();

        _helper.onResume();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        _helper.onNewIntent(intent);
    }

    @Override
    public boolean onSearchRequested() {
        return _helper.onSearchRequested();
    }

    @Override
    public void completeLogin() {
        _helper.completeLogin();
    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down before the activity runs its own destroy steps.
        _helper.onDestroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The presenter gets the first chance at a menu item. Items it does not handle, or
            // whose handling threw and was reported, fall through to the base class.
            if (_helper.onOptionsItemSelected(item))
                return true;
        }
        catch (Exception e) {
            UiUtils.displayError(TAG, "There was a problem handling this action.", this, e);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLayoutChange() {
        _helper.getViews().onLayoutChange();
    }

    @Override
    protected boolean allowCurrentProjectNotSet() {
        // Returns true so the base activity lets this screen run even when no current project is
        // set.
        return true;
    }
}
