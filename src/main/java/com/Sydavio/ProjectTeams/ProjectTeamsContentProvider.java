/*
 * Exposes the app's SQLite tables to other components through content URIs under one authority,
 * mapping each URI to a table and, for single-row forms, a row id. A static UriMatcher turns an
 * incoming URI into a MATCH code, and each ContentProvider method switches on that code. getType
 * returns a MIME string and query configures an SQLiteQueryBuilder. update picks a table and a
 * row-restricted selection, while insert and delete accept only a few codes and throw for the
 * rest. Every database call goes through getDbAdapter, writes notify observers afterwards, and
 * query cursors are registered on their request URI so they see those notifications.
 */
package com.Sydavio.ProjectTeams;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class ProjectTeamsContentProvider extends ContentProvider {
	/**
	 * Shared by every URI string and matcher pattern; as a compile-time constant it can be read by
	 * the nested classes and the static block regardless of declaration order.
	 */
	public static final String AUTHORITY = "com.Sydavio.provider.ProjectTeams";
	private static final String TAG = "ProjectTeamsContentProvider";
	/**
	 * Captured in onCreate and passed to DbAdapter by getDbAdapter, so database access depends on
	 * onCreate having run first.
	 */
	private Context _context = null;
	/**
	 * Overwritten on every getDbAdapter call, so it holds the last adapter handed out rather than
	 * a cache checked before the lookup.
	 */
	private DbAdapter _dbAdapter = null;

	/**
	 * Raw strings from which CONTENT_URI is parsed; notes are served under the path segment
	 * "items", matching the "items" patterns in the matcher.
	 */
	private static final class URI {
		private static final String USERS = "content://" + AUTHORITY + "/users";
		private static final String PROJECTS = "content://" + AUTHORITY + "/projects";
		private static final String NOTES = "content://" + AUTHORITY + "/items";
		private static final String FILES = "content://" + AUTHORITY + "/files";

		private static final String SETTINGS = "content://" + AUTHORITY + "/settings";
		private static final String GLOBALS = "content://" + AUTHORITY + "/globals";
		private static final String SPACES = "content://" + AUTHORITY + "/spaces";
		private static final String RELATED_FILES = "content://" + AUTHORITY + "/relatedfiles";
		private static final String ERRORS = "content://" + AUTHORITY + "/errors";
	}

	/**
	 * Public parsed URIs for clients, given only in collection form; for users, projects, items,
	 * files and errors, appending an id, e.g. ContentUris.withAppendedId(PROJECTS, 3) giving
	 * .../projects/3, produces a URI the matcher maps to the single-row code.
	 */
	public static final class CONTENT_URI {
		public static final Uri USERS = Uri.parse(URI.USERS);
		public static final Uri PROJECTS = Uri.parse(URI.PROJECTS);
		public static final Uri NOTES = Uri.parse(URI.NOTES);
		public static final Uri FILES = Uri.parse(URI.FILES);

		public static final Uri GLOBALS = Uri.parse(URI.GLOBALS);
		public static final Uri SETTINGS = Uri.parse(URI.SETTINGS);
		public static final Uri SPACES = Uri.parse(URI.SPACES);
		public static final Uri RELATED_FILES = Uri.parse(URI.RELATED_FILES);
		public static final Uri ERRORS = Uri.parse(URI.ERRORS);
	}

	// Creates a UriMatcher object.
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Single-row patterns end in "#", which matches only a numeric segment; users, projects,
		// items, files and errors reuse the plural path for it, while globals, settings, spaces,
		// contacts and related files use a singular segment such as "global/#".
		uriMatcher.addURI(AUTHORITY, "globals", MATCH.GLOBALS);
		uriMatcher.addURI(AUTHORITY, "global/#", MATCH.GLOBAL);
		uriMatcher.addURI(AUTHORITY, "settings", MATCH.SETTINGS);
		uriMatcher.addURI(AUTHORITY, "setting/#", MATCH.SETTING);
		uriMatcher.addURI(AUTHORITY, "users", MATCH.USERS);
		uriMatcher.addURI(AUTHORITY, "users/#", MATCH.USER);
		uriMatcher.addURI(AUTHORITY, "contacts", MATCH.CONTACTS);
		uriMatcher.addURI(AUTHORITY, "contact/#", MATCH.CONTACT);
		uriMatcher.addURI(AUTHORITY, "projects", MATCH.PROJECTS);
		uriMatcher.addURI(AUTHORITY, "projects/#", MATCH.PROJECT);
		uriMatcher.addURI(AUTHORITY, "spaces", MATCH.SPACES);
		uriMatcher.addURI(AUTHORITY, "space/#", MATCH.SPACE);
		uriMatcher.addURI(AUTHORITY, "items", MATCH.NOTES);
		uriMatcher.addURI(AUTHORITY, "items/#", MATCH.NOTE);
		uriMatcher.addURI(AUTHORITY, "files", MATCH.FILES);
		uriMatcher.addURI(AUTHORITY, "files/#", MATCH.FILE);
		uriMatcher.addURI(AUTHORITY, "relatedfile/#", MATCH.RELATED_FILE);
		uriMatcher.addURI(AUTHORITY, "relatedfiles", MATCH.RELATED_FILES);
		uriMatcher.addURI(AUTHORITY, "errors", MATCH.ERRORS);
		uriMatcher.addURI(AUTHORITY, "errors/#", MATCH.ERROR);
	}

	/**
	 * Values returned by uriMatcher.match; each must be unique and differ from UriMatcher.NO_MATCH
	 * (-1), which unmatched URIs yield and which falls to the default branches.
	 */
	private static final class MATCH {
		private static final int USERS = 1;
		private static final int USER = 2;
		private static final int PROJECTS = 3;
		private static final int PROJECT = 4;
		private static final int NOTES = 5;
		private static final int NOTE = 6;
		private static final int FILES = 9;
		private static final int FILE = 10;

		private static final int GLOBALS = 11;
		private static final int GLOBAL = 12;
		private static final int SETTINGS = 13;
		private static final int SETTING = 14;
		private static final int SPACES = 15;
		private static final int SPACE = 16;
		private static final int ERRORS = 17;
		private static final int ERROR = 18;
		private static final int CONTACTS = 19;
		private static final int CONTACT = 20;
		private static final int RELATED_FILE = 21;
		private static final int RELATED_FILES = 22;
	}

	/**
	 * Strings returned by getType; "cursor.dir" marks a multi-row result and "cursor.item" a
	 * single row.
	 */
	private static final class MIMETYPE {
		private static final String GLOBALS = "vnd.Sydavio.cursor.dir/vnd.Sydavio.globals";
		private static final String GLOBAL = "vnd.Sydavio.cursor.item/vnd.Sydavio.global";
		private static final String SETTINGS = "vnd.Sydavio.cursor.dir/vnd.Sydavio.settings";
		private static final String SETTING = "vnd.Sydavio.cursor.item/vnd.Sydavio.setting";
		private static final String SPACES = "vnd.Sydavio.cursor.dir/vnd.Sydavio.spaces";
		private static final String SPACE = "vnd.Sydavio.cursor.item/vnd.Sydavio.space";
		private static final String USERS = "vnd.Sydavio.cursor.dir/vnd.Sydavio.users";
		private static final String USER = "vnd.Sydavio.cursor.item/vnd.Sydavio.user";
		private static final String CONTACTS = "vnd.Sydavio.cursor.dir/vnd.Sydavio.contacts";
		private static final String CONTACT = "vnd.Sydavio.cursor.item/vnd.Sydavio.contact";
		private static final String PROJECTS = "vnd.Sydavio.cursor.dir/vnd.Sydavio.projects";
		private static final String PROJECT = "vnd.Sydavio.cursor.item/vnd.Sydavio.project";
		private static final String NOTES = "vnd.Sydavio.cursor.dir/vnd.Sydavio.notes";
		private static final String NOTE = "vnd.Sydavio.cursor.item/vnd.Sydavio.note";
		private static final String FILES = "vnd.Sydavio.cursor.dir/vnd.Sydavio.files";
		private static final String FILE = "vnd.Sydavio.cursor.item/vnd.Sydavio.file";
		private static final String ERRORS = "vnd.Sydavio.cursor.dir/vnd.Sydavio.errors";
		private static final String ERROR = "vnd.Sydavio.cursor.item/vnd.Sydavio.error";
		private static final String RELATED_FILE = "vnd.Sydavio.cursor.dir/vnd.Sydavio.relatedfile";
		private static final String RELATED_FILES = "vnd.Sydavio.cursor.dir/vnd.Sydavio.relatedfiles";
	}

	@Override
	public boolean onCreate() {
		// Only the context is captured; the database adapter is obtained lazily on each operation.
		// Returning true reports that the provider loaded.
		_context = getContext();
		return true;
	}

	/**
	 * Returns the shared DbAdapter when DbAdapter.getInstance yields one, otherwise builds a new
	 * one from the stored context; the lookup repeats on every call, so each delete, insert, query
	 * and update uses whichever instance is current at that moment.
	 */
	public DbAdapter getDbAdapter() {
		_dbAdapter = DbAdapter.getInstance(_context);
		if (_dbAdapter == null) {
			_dbAdapter = new DbAdapter(_context);
			Log.i(TAG, "Creating DbAdapter...");
		} else {
			Log.i(TAG, "Using global DbAdapter...");
		}
		return _dbAdapter;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only the errors and related_files collections accept deletes, with the caller's
		// selection and arguments passed through unchanged; any other URI, including their
		// single-row forms, throws before observers are notified.
		int delete_count = 0;

		switch (uriMatcher.match(uri)) {
		case MATCH.ERRORS: {
			delete_count = getDbAdapter().delete("errors", selection, selectionArgs);
			break;
		}
		case MATCH.RELATED_FILES: {
			delete_count = getDbAdapter().delete("related_files", selection, selectionArgs);
			break;
		}

		default: {
			throw new SQLException("Deletes are not implemented: " + uri);
		}
		}

		// Observers of the request URI are told of the change; the false argument asks for no
		// network sync.
		getContext().getContentResolver().notifyChange(uri, null, false);

		return delete_count;
	}

	@Override
	public String getType(Uri uri) {
		// Every code registered in the matcher has a MIME string here, so only URIs outside those
		// patterns reach the exception.
		switch (uriMatcher.match(uri)) {
		// get all users
		case MATCH.USERS: {
			return MIMETYPE.USERS;
		}
		// get a particular user
		case MATCH.USER: {
			return MIMETYPE.USER;
		}
		case MATCH.PROJECTS: {
			return MIMETYPE.PROJECTS;
		}
		case MATCH.PROJECT: {
			return MIMETYPE.PROJECT;
		}
		case MATCH.NOTES: {
			return MIMETYPE.NOTES;
		}
		case MATCH.NOTE: {
			return MIMETYPE.NOTE;
		}
		case MATCH.FILES: {
			return MIMETYPE.FILES;
		}
		case MATCH.FILE: {
			return MIMETYPE.FILE;
		}

		case MATCH.GLOBALS: {
			return MIMETYPE.GLOBALS;
		}
		case MATCH.GLOBAL: {
			return MIMETYPE.GLOBAL;
		}
		case MATCH.SETTINGS: {
			return MIMETYPE.SETTINGS;
		}
		case MATCH.SETTING: {
			return MIMETYPE.SETTING;
		}
		case MATCH.SPACES: {
			return MIMETYPE.SPACES;
		}
		case MATCH.SPACE: {
			return MIMETYPE.SPACE;
		}
		case MATCH.CONTACTS: {
			return MIMETYPE.CONTACTS;
		}
		case MATCH.CONTACT: {
			return MIMETYPE.CONTACT;
		}
		case MATCH.RELATED_FILE: {
			return MIMETYPE.RELATED_FILE;
		}
		case MATCH.RELATED_FILES: {
			return MIMETYPE.RELATED_FILES;
		}
		case MATCH.ERRORS: {
			return MIMETYPE.ERRORS;
		}
		case MATCH.ERROR: {
			return MIMETYPE.ERROR;
		}
		default: {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stays -1 only if no branch assigns it; the one supported branch replaces it with the id
		// insertError returns.
		long rowId = -1;
		Uri contentUri = null;

		switch (uriMatcher.match(uri)) {

		case MATCH.ERRORS: {
			com.Sydavio.Core.SydavioItems.Error error = new com.Sydavio.Core.SydavioItems.Error(values);
			rowId = getDbAdapter().insertError(error);
			contentUri = ContentUris.withAppendedId(ProjectTeamsContentProvider.CONTENT_URI.ERRORS, rowId);
			break;
		}

		default: {
			throw new SQLException("Inserts are not implemented: " + uri);
		}
		}

		// Observers are notified on the new row's URI rather than on the request URI.
		getContext().getContentResolver().notifyChange(contentUri, null, false);

		return contentUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// For single-row codes the id is path segment 1, e.g. .../projects/42 has segments
		// "projects" and "42" and yields the clause _id=42, which SQLiteQueryBuilder ANDs with the
		// caller's selection when the query is built.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		// get all users
		case MATCH.USERS: {
			qb.setTables("users");
			break;
		}
		// get a particular user
		case MATCH.USER: {
			qb.setTables("users");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		}
		case MATCH.FILES: {
			// The files collection reads from whatever table expression
			// DbAdapter.getProjectFilesTables supplies, while a single file is read from the plain
			// files table.
			qb.setTables(DbAdapter.getProjectFilesTables());
			break;
		}
		case MATCH.FILE: {
			qb.setTables("files");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		}
		case MATCH.PROJECTS: {
			qb.setTables("projects");
			break;
		}
		case MATCH.PROJECT: {
			qb.setTables("projects");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		}
		case MATCH.NOTE: {
			qb.setTables("notes");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		}

		case MATCH.GLOBALS: {
			qb.setTables("globals");
			break;
		}
		case MATCH.GLOBAL: {
			qb.setTables("globals");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		}
		case MATCH.SETTINGS: {
			qb.setTables("project_settings");
			break;
		}
		case MATCH.SETTING: {
			qb.setTables("project_settings");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		}
		case MATCH.SPACES: {
			qb.setTables("spaces");
			break;
		}
		case MATCH.SPACE: {
			qb.setTables("spaces");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		}
		case MATCH.CONTACTS: {
			qb.setTables("contacts");
			break;
		}
		case MATCH.CONTACT: {
			qb.setTables("contacts");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		}
		case MATCH.NOTES: {
			qb.setTables("notes");
			break;
		}
		case MATCH.ERRORS: {
			qb.setTables("errors");
			break;
		}
		case MATCH.ERROR: {
			qb.setTables("errors");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		}
		case MATCH.RELATED_FILES: {
			qb.setTables("related_files");
			break;
		}
		case MATCH.RELATED_FILE: {
			qb.setTables("related_files");
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		}

		}

		// Group-by and having are passed as null; projection, selection, arguments and sort order
		// come straight from the caller.
		Cursor c = getDbAdapter().query(qb, projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the request URI lets the notifyChange calls made by update, insert and
		// delete reach this cursor so its users can requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Each single-row case has no break on purpose: it builds a selection restricted to the id
		// in path segment 1, then falls into its collection case, which sets the table. For
		// .../projects/3 with where "status=1" the result is "_id=3 AND (status=1)" on projects;
		// with an empty where it is just "_id=3". Collection URIs keep the caller's where
		// unchanged, and whereArgs pass through untouched so placeholders in where still bind.
		int count;
		String rowId = null;
		String table = null;
		String selection = where;
		switch (uriMatcher.match(uri)) {

		case MATCH.USER: {
			// get user id from uri segment
			rowId = uri.getPathSegments().get(1);

			// Make selection a combination of the rowId and incoming
			// selection.
			selection = "_id" + "=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		}
		case MATCH.USERS: {
			table = "users";
			break;
		}
		case MATCH.PROJECT: {
			// get project id from uri segment
			rowId = uri.getPathSegments().get(1);

			// Make selection a combination of the rowId and incoming
			// selection.
			selection = "_id" + "=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		}
		case MATCH.PROJECTS: {
			table = "projects";
			break;
		}
		case MATCH.NOTE: {
			// get note id from uri segment
			rowId = uri.getPathSegments().get(1);

			// Make selection a combination of the rowId and incoming
			// selection.
			selection = "_id" + "=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		}
		case MATCH.NOTES: {
			table = "notes";
			break;
		}
		case MATCH.FILE: {
			// get file id from uri segment
			rowId = uri.getPathSegments().get(1);

			// Make selection a combination of the rowId and incoming
			// selection.
			selection = "_id" + "=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		}
		case MATCH.FILES: {
			table = "files";
			break;
		}

		case MATCH.GLOBAL: {
			// get global id from uri segment
			rowId = uri.getPathSegments().get(1);

			// Make selection a combination of the rowId and incoming
			// selection.
			selection = "_id" + "=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		}
		case MATCH.GLOBALS: {
			table = "globals";
			break;
		}
		case MATCH.SETTING: {
			// get setting id from uri segment
			rowId = uri.getPathSegments().get(1);

			// Make selection a combination of the rowId and incoming
			// selection.
			selection = "_id" + "=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		}
		case MATCH.SETTINGS: {
			table = "project_settings";
			break;
		}
		case MATCH.SPACE: {
			// get space id from uri segment
			rowId = uri.getPathSegments().get(1);

			// Make selection a combination of the rowId and incoming
			// selection.
			selection = "_id" + "=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		}
		case MATCH.SPACES: {
			table = "spaces";
			break;
		}
		case MATCH.CONTACT: {
			// get contact id from uri segment
			rowId = uri.getPathSegments().get(1);

			// Make selection a combination of the rowId and incoming
			// selection.
			selection = "_id" + "=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		}
		case MATCH.CONTACTS: {
			table = "contacts";
			break;
		}
		case MATCH.RELATED_FILE: {
			// get related file id from uri segment
			rowId = uri.getPathSegments().get(1);

			// Make selection a combination of the rowId and incoming
			// selection.
			selection = "_id" + "=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
		}
		case MATCH.RELATED_FILES: {
			table = "related_files";
			break;
		}

		default: {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		}

		Log.i(TAG, "Updating table=" + table + ", selection=" + selection);
		count = getDbAdapter().update(table, values, selection, whereArgs);
		Log.i(TAG, "Updated row count: " + count);
		// The request URI is notified, so cursors registered on it or on a parent URI can requery.
		getContext().getContentResolver().notifyChange(uri, null, false);
		return count;
	}
}
