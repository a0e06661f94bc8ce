/*
 * Exposes an activity's ContactsMediator, as ContactDetailsActivity implements it.
 */
package com.Sydavio.ProjectTeams.Activities;

public interface ContactsMediatorContainer {
    public ContactsActivity.ContactsMediator getMediator();
}
