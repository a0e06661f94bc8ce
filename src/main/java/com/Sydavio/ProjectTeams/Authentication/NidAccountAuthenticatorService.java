/*
 * Points the shared Nid authenticator base at this app's login screen through an explicit intent
 * for LoginNidActivity.
 */
package com.Sydavio.ProjectTeams.Authentication;

import android.content.Context;
import android.content.Intent;

import com.Sydavio.ProjectTeams.Activities.LoginNidActivity;

public class NidAccountAuthenticatorService extends com.Sydavio.Core.Authentication.NidAccountAuthenticatorService
{
    protected Intent getLoginActivityIntent(Context context)
    {
        return new Intent(context, LoginNidActivity.class);
    }
}
