/*
 * Supplies search suggestions to Android's search framework. query takes the typed text from the
 * first selection argument, drops empty text and the text SydavioActivity reports as ignored, and
 * for suggestion URIs returns contact rows from the shared DbAdapter only while SydavioActivity's
 * search tag names the contact list. Shortcut refresh requests return null and every write method
 * throws. The class also holds static space filter arrays that other code sets and reads through
 * its accessors.
 */
package com.Sydavio.ProjectTeams;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.Sydavio.ProjectTeams.Activities.SydavioActivity;

public class SuggestionProvider extends ContentProvider {
	/**
	 * Not final, so not a compile-time constant; it must stay declared above sURIMatcher because
	 * static fields initialize in textual order and buildUriMatcher reads it.
	 */
	public static String AUTHORITY = "com.Sydavio.ProjectTeams.SuggestionProvider";
	private static final UriMatcher sURIMatcher = buildUriMatcher();
	private static final String TAG = "SuggestionProvider";

	// UriMatcher stuff
	private static final int SEARCH_SUGGEST = 0;
	/**
	 * Codes returned by sURIMatcher; both differ from UriMatcher.NO_MATCH, which sends unknown
	 * URIs to the default branches.
	 */
	private static final int SHORTCUT_REFRESH = 1;

	private Cursor getSuggestions(String query) {

		if (query == null || query.length() == 0) {
			return null;
		}

		DbAdapter dbAdapter = DbAdapter.getInstance(getContext());
		// Suggestions come only from the contact list screen; any other search tag, including
		// null, leads to a null result.
		if ("ContactListFragment".equals(SydavioActivity.getSearchTag())) {
			if (query.length() == 0) {
				return null;
			} else {
				return dbAdapter.getContactsCompaniesTeams("Contact", false, query, "NAME");
			}
		}
		return null;
	}

	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
		return matcher;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Expects selectionArgs to be non-null with at least one element; the search text arrives
		// there rather than in the URI.
		String query = selectionArgs[0];

		if (query == null || query.length() == 0) {
			return null;
		} else if (query.equals(SydavioActivity.getSearchIgnoreQuery())) {
			return null;
		}

		Log.d(TAG, "query called with uri: " + uri);

		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			Log.d(TAG, "query SEARCH_SUGGEST, query: " + query + ", selection: " + selection);
			return getSuggestions(query);
		case SHORTCUT_REFRESH:
			Log.d(TAG, "query SHORTCUT_REFRESH, query: " + query + ", selection: " + selection);
			return null;
		default:
			throw new IllegalArgumentException("query: Unknown URL " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			return "vnd.android.cursor.dir/vnd.android.search.suggest";
		case SHORTCUT_REFRESH:
			return "vnd.android.cursor.item/vnd.android.search.suggest";
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	private static long[] _spaceFilterProperties;
	private static String[] _spaceFilterValues;

	/**
	 * Held in static fields shared by every instance; the array reference is stored as given, so
	 * the caller's later edits show through the getter.
	 */
	public static void setSpaceFilterProperties(long[] properties) {
		_spaceFilterProperties = properties;
	}

	public static long[] getSpaceFilterProperties() {
		return _spaceFilterProperties;
	}

	public static void setSpaceFilterValues(String[] values) {
		_spaceFilterValues = values;
	}

	public static String[] getSpaceFilterValues() {
		return _spaceFilterValues;
	}
}
