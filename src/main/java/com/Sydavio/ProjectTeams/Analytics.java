/*
 * Supplies the three web property ids that the core analytics base class asks for, and exposes one
 * shared instance created lazily by its holder class. Each getInstance call initializes that
 * instance again with the context, the campaign medium and the account type.
 */
package com.Sydavio.ProjectTeams;

import android.content.Context;

import com.Sydavio.ProjectTeams.Authentication.NidAccountAuthenticatorService;

public class Analytics extends com.Sydavio.Core.Analytics {

	@Override
	protected String getWebPropertyIdNewformants() {
		return "YOUR_NEWFORMANTS_WEB_PROPERTY_ID";
	}

	@Override
	protected String getWebPropertyIdCustomers() {
		return "YOUR_CUSTOMERS_WEB_PROPERTY_ID";
	}

	@Override
	protected String getWebPropertyIdMisc() {
		return "YOUR_MISC_WEB_PROPERTY_ID";
	}

	public static Analytics getInstance(Context context, String campaignMedium)
	{
		Analytics obj = SingletonHolder.instance; 
		obj.initializeAnalytics(context, campaignMedium, NidAccountAuthenticatorService.getAccountTypeStatic(context));
		
		return obj; 
	}
	
	protected static class SingletonHolder {
		public final static Analytics instance = new Analytics();
	}
	
}
