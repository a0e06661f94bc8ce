package com.Sydavio.Core.Utilities;

import android.preference.ListPreference;
import android.preference.Preference;

public class PreferenceUtils
{
	/**
	 * The entry a list preference shows for its stored value.
	 * @param defaultValue the entry value used when nothing is stored.
	 */
	public static String getListPreferenceEntryFromEntryValue(Preference pref, String defaultValue)
	{
		ListPreference listPreference = (ListPreference) pref;
		String value = listPreference.getValue();
		if (value == null)
			value = defaultValue;

		int index = listPreference.findIndexOfValue(value);
		if (index < 0)
			return value;

		return listPreference.getEntries()[index].toString();
	}
}
