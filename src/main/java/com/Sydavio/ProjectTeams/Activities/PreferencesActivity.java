package com.Sydavio.ProjectTeams.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.Sydavio.Core.Authentication.AccountUtils;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.Integration.WebServices;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.Utilities.AndroidUtils;
import com.Sydavio.Core.Utilities.PreferenceUtils;
import com.Sydavio.ProjectTeams.Analytics;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.DownloadService;
import com.Sydavio.ProjectTeams.Log;
import com.Sydavio.ProjectTeams.R;
import com.Sydavio.ProjectTeams.Utilities.FileSystemUtils;

import java.io.File;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "PreferencesActivity";
    private Activity _activity;
    private Analytics _analytics;
    private String _startingNixServer;
    private boolean _allDataCleared = false;
    private String _nixServerPreferenceKey, _appVersionPreferenceKey, _clearDataPreferenceKey,
            _privacyPolicyPreferenceKey,
            _sortListByPreferenceKey, _viewContactNamesAsPreferenceKey;

    // Listener for the clear-data confirmation dialog
    private final ClearDataWarning _clearDataWarning = new ClearDataWarning();

    private class ClearDataWarning implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both buttons share this listener; only the positive one goes on, to the
            // pending-upload check.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                clearDataWithPendingUploadWarning();
            }
        }
    }

    // Listener for the pending-uploads warning dialog
    private final PendingUploadsWarning _pendingUploadsWarning = new PendingUploadsWarning();

    private class PendingUploadsWarning implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Confirms losing pending uploads, so deletion is allowed to override them.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                clearData(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _activity = this;

        // Prepare default values & load preferences from an XML resource.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        addPreferencesFromResource(R.xml.preferences);

        // Start usage analysis & grab the current server name, in case the user changes it.
        final Context applicationContext = getApplicationContext();
        // Captured before any edit, so a server change can report the previous value.
        _startingNixServer = WebServices.getNixServer(applicationContext);
        _analytics = Analytics.getInstance(applicationContext, _startingNixServer);
        _analytics.trackPageView(this, getLocalClassName());

        // Look up the preference keys
        final Resources resources = getResources();
        _sortListByPreferenceKey = resources.getString(R.string.preference_key_SortListBy);
        _viewContactNamesAsPreferenceKey = resources.getString(R.string.preference_key_ViewContactNamesAs);
        _nixServerPreferenceKey = resources.getString(R.string.prefNixServer);
        _appVersionPreferenceKey = resources.getString(R.string.preference_key_appVersion);
        _clearDataPreferenceKey = resources.getString(R.string.preference_key_clearData);
        _privacyPolicyPreferenceKey = resources.getString(R.string.preference_key_privacyPolicy);

        // Handle the Privacy Link & Clear Data button.
        findPreference(_clearDataPreferenceKey).setOnPreferenceClickListener(this);
        findPreference(_privacyPolicyPreferenceKey).setOnPreferenceClickListener(this);

        // Set up listening of preferences changes
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // Initialize text displayed for preferences
        updateSummaryText(R.string.preference_key_SortListBy, _sortListByPreferenceKey, null);
        updateSummaryText(R.string.preference_key_ViewContactNamesAs, _viewContactNamesAsPreferenceKey, null);
        updateSummaryText(R.string.prefNixServer, _nixServerPreferenceKey, null);
        updateSummaryText(R.string.preference_key_appVersion, _appVersionPreferenceKey, null);

        // Enable the Home button.
        SydavioActivity.setHomeButtonEnabled(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Check for Clear Data Button press
        final Preference clearDataPressedButton = findPreference(_clearDataPreferenceKey);
        final Preference privacyPolicyPressedButton = findPreference(_privacyPolicyPreferenceKey);
        // Preferences are matched by key, not by object identity.
        if (clearDataPressedButton.getKey().equals(preference.getKey())) {
            //Ensure that the user wants to clear data.
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(R.string.preference_title_clearData);
            dialog.setMessage(getString(R.string.clearDataConfirmation));
            // Both buttons use the same listener, which tells them apart by the button id.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.preference_title_clearData),
                    _clearDataWarning);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), _clearDataWarning);
            dialog.show();
            return true;
        }
        if(privacyPolicyPressedButton.getKey().equals(preference.getKey())) {
            SydavioActivity.recordUserInteraction();
            try {
                final String url = getPrivacyPolicyUrl();
                if (_analytics != null) {
                    _analytics.trackEvent("PrivacyClicked");
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opening the link fails when no app handles the intent; the catch below shows
                // that as an error instead of crashing.
                intent.setDataAndType(Uri.parse(url), "text/html");
                startActivity(intent);
            } catch (Exception exception) {
                UiUtils.displayError(TAG, "There was a problem displaying the Privacy Policy.", this, exception);
            }
            return true;
        }
        return false;
    }
    private String getPrivacyPolicyUrl(){
        return getResources().getString(R.string.privacyUrl);
    }
    private void clearDataWithPendingUploadWarning() {
        // Warn user if data is pending upload
        final boolean isUploadPending = DbAdapter.getInstance(this).doItemsNeedToBeUploaded(null, -1L);
        // Pending uploads need a second confirmation; that dialog's positive button deletes them
        // with clearData(true).
        if(isUploadPending) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(R.string.warnUploadsPendingDialogTitle);
            dialog.setMessage(getString(R.string.pendingUploadsConfirmation,
                    SydavioActivity.getSyncSummaryMessageStatic(this)));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.warnUploadsPendingDialogOk),
                    _pendingUploadsWarning);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
                    _pendingUploadsWarning);
            dialog.show();
        } else {
            // Nothing is pending, so the plain clear never discards unsent data.
            clearData( false );
        }
    }
    /**
     * Common method for clearing local data. Used when the server is changed or the button is pressed.  Clears
     * local data for all projects that can be deleted, and logs the user out if everything was deleted.
     * @param allowDeleteWithPendingUpload If true, allows data to be deleted even if there are pending uploads,
     *                                     otherwise, only deletes data with no pending uploads
     */
    private void clearData(final boolean allowDeleteWithPendingUpload) {
        Log.w(TAG, "Clear Data");
        // Downloads are flagged as cancelled and the services stopped before any project is
        // deleted.
        DownloadService.setCancelDownload(true);
        DownloadService.stopServices(this);
        // Iterate through all projects & delete the ones that can be deleted
        final DbAdapter dbAdapter = DbAdapter.getInstance(this);
        final Cursor projectsCursor = dbAdapter.getAllProjects(false);
        int projectsCleared = 0;
        int totalProjectsCleared = 0;
        // Starts true, so an empty or null projects cursor counts as everything deleted: global
        // data is wiped and the user is logged out.
        boolean allDeleted = true;
        try {
            while (projectsCursor != null && projectsCursor.moveToNext()) {
                final Project project = new Project(projectsCursor);
                final File localProjectFolder = FileSystemUtils.getSupportingDocsFolderForProject(this, project);
                // With allowDeleteWithPendingUpload false, a project can stay on the device; it
                // then marks the run as not all deleted.
                boolean isLocalProjectDeleted = dbAdapter.deleteProject(this, project.getId(),
                        true, true, localProjectFolder, allowDeleteWithPendingUpload);
                if(isLocalProjectDeleted) {
                    projectsCleared++;
                } else {
                    allDeleted = false;
                }
            }
            // Read by onKeyDown, so Back after a full clear goes to Contacts instead of the screen
            // this activity was opened from.
            _allDataCleared = allDeleted;
            // Always equals projectsCleared here; it only decides whether Contacts is told to
            // refresh its downloads.
            totalProjectsCleared += projectsCleared;
            // Shared data is removed only when every project went, since remaining projects may
            // still use it.
            if(allDeleted) {
                dbAdapter.deleteOrganizationsNotSynced(this, null, Long.MAX_VALUE);
                dbAdapter.deleteGlobalData(null, null, Long.MAX_VALUE);
                dbAdapter.deleteProjectTeamData(null, null, Long.MAX_VALUE);
                // The contacts sync times are reset to 0 along with the deleted data.
                dbAdapter.updateSyncTime("contacts", null, null, null, 0L);
                dbAdapter.updateSyncTime("related_contacts", null, null, null, 0L);
                UiUtils.displayError(TAG, getString(R.string.clearDataAllProjectsDeleted), this, null);
                // All projects have been deleted, so log out.
                SydavioActivity.logoutStatic(this, true);
            } else if( projectsCleared > 0 ) {
                UiUtils.displayError(TAG, getResources().getQuantityString(R.plurals.projectsDeleted,
                        projectsCleared, projectsCleared), this, null);
            } else {
                UiUtils.displayError(TAG, getString(R.string.clearDataNoProjectsDeleted), this, null);
            }
        } finally {
            DbAdapter.closeCursor(projectsCursor);
        }
        // Remove stored accounts
        AccountUtils.removeAccounts(this, true);
        // Go back to the Contacts activity.
        final Intent intent = new Intent(this, ContactsActivity.class);
        if(totalProjectsCleared > 0) {
            // Tell the Contacts activity to refresh its downloads.
            intent.putExtra("REFRESH_DOWNLOADS", true);
        }
        // CLEAR_TOP returns to an existing Contacts activity and drops the screens above it, this
        // one included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // After a full clear the earlier screens refer to deleted data and a logged-out user, so
        // Back jumps to Contacts.
        if(_allDataCleared && keyCode == KeyEvent.KEYCODE_BACK) {
            // Go back to the Contacts activity.
            final Intent intent = new Intent(this, ContactsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else  {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreference, String key) {
        if (_analytics != null) {
            _analytics.trackEvent("PreferenceChanged");
        }
        // Only these three keys update a summary; every change is still counted in analytics.
        if(key.equals(_nixServerPreferenceKey)) {
            updateSummaryText(R.string.prefNixServer, _nixServerPreferenceKey, null);

            // Retrieve the new server name.
            final String endingNixServer = sharedPreference.getString(key, null);

            // Now, we HAVE TO clear everything here & log out.
            Log.w(TAG, "Server changed from \"" + _startingNixServer +
                    "\" to \"" + endingNixServer + "\"; clearing data and logging out.");
            // The stored start value is moved to the new server before clearing, so a later server
            // change logs the correct old name. Data is cleared with pending uploads allowed,
            // because that data belongs to the previous server.
            _startingNixServer = endingNixServer;
            clearData(true);
            // Log the user out.
            SydavioActivity.logoutStatic(this, true);

            // Log to analytics.
            _analytics.setServerName(endingNixServer);
            _analytics.endVisit();
        }
        else if (_sortListByPreferenceKey.equals(key)) {
            updateSummaryText(R.string.preference_key_SortListBy, _sortListByPreferenceKey, null);
        }
        else if (_viewContactNamesAsPreferenceKey.equals(key)) {
            updateSummaryText(R.string.preference_key_ViewContactNamesAs, _viewContactNamesAsPreferenceKey, null);
        }
    }

    /**
     * This method will set the summary for the preference given by the stringID.
     *
     * @param preferenceKeyId   The resource id of the preference key string, selecting how the summary is built
     * @param preferenceKey They key of the preference whose summary we need to change
     * @param pref          The preference if we already have it handy (may be null)
     */
    private void updateSummaryText(final int preferenceKeyId, String preferenceKey, Preference pref) {
        if (pref == null) {
            // Looked up only when the caller did not pass the preference.
            pref = findPreference(preferenceKey);
        }
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String summary = null;

        // The id is that of the Resources string holding the preference key.
        switch (preferenceKeyId) {
            case R.string.preference_key_appVersion:
                summary = AndroidUtils.getAppVersionNumber(_activity);
                break;

            case R.string.prefNixServer:
                // Fall back to the default summary when no server is set
                summary = sharedPref.getString(preferenceKey, "");
                if (summary.equals(""))
                    summary = getString(R.string.preference_summary_nixServer);
                break;

            case R.string.preference_key_logFiles:
                String logFiles = sharedPref.getString(preferenceKey,
                        getString(R.string.preference_defaultValue_logFiles));
                // The summary resource is a format string with one placeholder for the stored
                // value.
                summary = String.format(getString(R.string.preference_Summary_LogFiles), logFiles);
                break;

            case R.string.preference_key_SortListBy:
                final String sortListDefaultValue = getString(R.string.preference_defaultValue_SortListBy);
                // Shows the list entry label for the stored value, not the raw value.
                final String sortBy = PreferenceUtils.getListPreferenceEntryFromEntryValue(pref, sortListDefaultValue);
                summary = String.format(getString(R.string.preference_Summary_SortListBy), sortBy);
                break;

            case R.string.preference_key_ViewContactNamesAs:
                final String viewNamesDefaultValue = getString(R.string.preference_defaultValue_ViewContactNamesAs);
                final String viewNames = PreferenceUtils.getListPreferenceEntryFromEntryValue(
                        pref, viewNamesDefaultValue);
                summary = String.format(getString(R.string.preference_Summary_ViewContactNamesAs), viewNames);
                break;
            default:
                break;
        }

        // Set the summary
        if (summary != null) {
            pref.setSummary(summary);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            // Only the Home item is handled here; an error is shown and other items fall through
            // to the default handling.
            if (item.getItemId() == android.R.id.home) {
                return SydavioActivity.startHomeActivityStatic(this);
            }
        } catch (Exception ex) {
            UiUtils.displayError(TAG, "There was a problem handling this action.", this, ex);
        }
        return super.onOptionsItemSelected(item);
    }
}
