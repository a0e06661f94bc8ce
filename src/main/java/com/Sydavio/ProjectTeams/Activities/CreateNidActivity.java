/*
 * Hosts a form with email, first-name and last-name fields, whose logic lives in a
 * CreateNidActivityPresenter. onCreate inflates the layout, creates the presenter and passes it
 * the saved state. It then gives the presenter's views object the action bar, the field ids, the
 * clear-email button and the instructional title. Resume, menu, layout-change and save-state
 * callbacks are forwarded to the presenter.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.Sydavio.Core.Activities.CreateNidActivityPresenter;
import com.Sydavio.Core.CommonUi.SydavioScrollView;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.ProjectTeams.R;

public class CreateNidActivity extends SydavioActivity implements SydavioScrollView.SydavioOnLayoutChangeListener {
    private final static String TAG = "CreateNidActivity";
    private CreateNidActivityPresenter _helper;

    /**
     * The onCreate method is the primary initializer for the entire Activity.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            //Make sure keyboard is closed
            UiUtils.closeVirtualKeyboardOfWindow(getWindow());

            setContentView(R.layout.createnidactivity);

            _helper = new CreateNidActivityPresenter(this);
            // Saved state reaches the presenter before initializeBasicUi runs.
            _helper.onCreate(savedInstanceState);

            final ActionBar actionBar = getActionBar();

            _helper.getViews().initializeBasicUi(
                actionBar,
                R.id.createSydavioId_EditText_EmailAddress,
                "",
                R.id.createSydavioId_EditText_FirstName,
                R.id.createSydavioId_EditText_LastName,
                R.id.createSydavioId_ImageButton_ClearEmailAddress,
                R.id.createSydavioId_Label_InstructionalTitle);
        }
        catch (Exception e) {
            UiUtils.displayError(TAG, "There was a problem creating this activity.", this, e);
        }
    }

  @Override
  protected void onResume() {
      // Presenter views resume before the base onResume, which is the reverse of the order in
      // LoginNidActivity.
      _helper.getViews().onResume();

      super.onResume();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
      try {
          if (_helper.onOptionsItemSelected(item))
              return true;
      }
      catch (Exception e) {
          UiUtils.displayError(TAG, "There was a problem handling this action.", this, e);
      }

      return super.onOptionsItemSelected(item);
  }

    public void onLayoutChange() {
        _helper.getViews().onLayoutChange();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Presenter state is added to outState after the base class has written its own entries.
        _helper.onSaveInstanceState(outState);
    }

  @Override
  protected boolean allowCurrentProjectNotSet() {
      return true;
  }

  @Override
  protected boolean allowProjectNotDownloaded() {
      return true;
  }

  /**
   * Returns true, as LoginNidActivity does, so the base activity admits users who are not logged
   * in. This screen is opened from the login screen's create button.
   */
  @Override
  protected boolean allowUnLoggedInUsers () {
      return true;
  }
}
