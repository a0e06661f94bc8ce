/*
 * Displays a single contact's details in a ContactDetailsFragment placed in the itemsViewRight
 * container. The activity coordinates through a ContactsMediator, which it exposes via
 * ContactsMediatorContainer. onCreate chooses what to show from the intent extras, the saved state
 * or the database's current contact, then builds the mediator and the fragment and registers the
 * fragment with the mediator. onResume asks the mediator to show the chosen item, and
 * onSaveInstanceState writes the mediator's state back out.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.SydavioItems.Contact;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.ProjectTeams.Activities.ContactsActivity.ContactsMediator;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.Log;
import com.Sydavio.ProjectTeams.SydavioItems.ContactListItem;
import com.Sydavio.ProjectTeams.R;

public class ContactDetailsActivity extends SydavioActivity implements ContactsMediatorContainer {

    private static final String TAG = "NoteDetailsActivity";

    public static final String PROJECT = "PROJECT";
    public static final String CONTACT_LIST_ITEM = "CONTACT_LIST_ITEM";

    private Project _project = null;
    private ContactListItem _item = null;
    private ContactsMediator _mediator;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            final Intent intent = getIntent();
            final Bundle extras = intent.getExtras();
            // -1 means no project id, and extras.getLong also returns -1 when the PROJECT key is
            // absent.
            long projectId = -1;
            Bundle contactListItemBundle = null;

            if (extras != null) {
                projectId = extras.getLong(PROJECT, -1);
                contactListItemBundle = extras.getBundle(CONTACT_LIST_ITEM);
            }

            final DbAdapter dbAdapter = DbAdapter.getInstance(null);

            // A project id of 0 or more, for example PROJECT=42, loads that project and leaves
            // _item null. Otherwise the contact item is taken from the intent's bundle, then from
            // the saved instance state, and finally from the adapter's current contact for
            // "ProjectTeamMember", stopping at the first non-null result.
            if (projectId > -1)
                _project = dbAdapter.getProject(projectId);
            else {
                _item = ContactListItem.restoreInstanceState(this, contactListItemBundle);

                if (_item == null)
                    _item = ContactListItem.restoreInstanceState(this, savedInstanceState);

                if (_item == null) {
                    final Contact currentContact = dbAdapter.getCurrentContact("ProjectTeamMember");

                    if (currentContact != null)
                        _item = new ContactListItem(this, currentContact);
                }
            }

            setContentView(R.layout.contactdetailsactivity);

            _mediator = new ContactsMediator(this, true);
            // Saved mediator state is restored before the new fragment is created and registered
            // with it.
            _mediator.restoreInstanceState(savedInstanceState);

            final ContactDetailsFragment contactFragment = ContactDetailsFragment.newInstance(_project, _item);

            final FragmentManager fragmentManager = getFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace removes any fragment already in itemsViewRight, such as one the framework
            // restored on recreation, and tags the new one RIGHT_FRAGMENT_TAG.
            fragmentTransaction.replace(R.id.itemsViewRight, contactFragment, "RIGHT_FRAGMENT_TAG");
            fragmentTransaction.commit();

            // The mediator keeps this fragment so the send-mail menu action can reach it later
            // through getRightFragment.
            _mediator.setRightFragment(contactFragment);

            final ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e) {
            UiUtils.displayError(TAG, "There was a problem creating this activity.", this, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When onCreate took the project path, _item is null, so this branch only logs and the
        // mediator is not asked to show anything.
        if (_item == null)
            Log.e(TAG, "No item to display.");
        else {
            if (_item != null)
                _mediator.showDetails(_item, false);
            else
                _mediator.showDetails(_project, false);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The mediator is null if onCreate threw before creating it, so its state is saved only
        // when it exists.
        if (_mediator != null) {
            _mediator.saveInstanceState(outState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.menu_actionbar_sendmail:
                    // The cast relies on the right fragment being the ContactDetailsFragment set
                    // in onCreate; any failure is reported by the catch below.
                    final ContactDetailsFragment fragment = (ContactDetailsFragment)_mediator.getRightFragment();
                    fragment.sendEmail();
                    return true;
            }
        }
        catch (Exception e) {
            UiUtils.displayError(TAG, "There was a problem handling this action.", this, e);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ContactsMediator getMediator() {
        return _mediator;
    }

    @Override
    protected boolean allowCurrentProjectNotSet() {
        // Details are also shown for a company's "All Contacts", where no project is current.
        return true;
    }

    @Override
    protected boolean allowProjectNotDownloaded() {
        // Returns true so the base activity lets this screen open for a project that has not been
        // downloaded.
        return true;
    }

}
