package com.Sydavio.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import com.Sydavio.Core.SydavioItems.ActionItem;
import com.Sydavio.Core.SydavioItems.Note;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectItem;
import com.Sydavio.Core.SydavioItems.ProjectItemWrapper;
import com.Sydavio.Core.SydavioItems.ProjectSetting;
import com.Sydavio.Core.SydavioItems.PunchListItem;
import com.Sydavio.Core.SydavioItems.Space;
import java.util.ArrayList;
import java.util.List;

/**
 * Database access object for the client database.
 */
public abstract class DbAdapter
{
    /**
     * Delete item from the spaces database table.
     * @param spaceItemKey The key (_id) for the space number to be
     *            deleted
     * @return true if the space item was deleted
     */
    public boolean deleteOneSpaceItem(long spaceItemKey)
    {
        String whereClause = "_id = " + spaceItemKey;
        Log.v("DbAdapter", "Delete space item with key: " + spaceItemKey);
        return getDb().delete("spaces", whereClause, null) != 0;
    }

    /**
     * Returns a Cursor to the complete set of extended properties for a project.
     * 
     * @param projectKey The project key for a project downloaded to the database.
     * @return A Cursor object.
     */
    public Cursor getExtendedPropertiesForProject(long projectKey)
    {
        String whereClause = "project_key=?";
        String[] whereArgs = { Long.toString(projectKey) };

        Cursor c =
                getDb().query("extended_property_names", null, whereClause,
                        whereArgs, null, null, null);
        return c;
    }

    /**
     * Returns a Cursor to the complete set of extended properties for a space for a project.
     * 
     * @param spaceKey The space key for a space downloaded to the database.
     * @param projectKey The project key for a project downloaded to the database.
     * @return A Cursor object.
     */
    public Cursor
            getExtendedPropertiesForSpace(long spaceKey, long projectKey)
    {
        String selectStatement = String.format(
                "SELECT * FROM %1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s AND %2$s.%5$s = ? WHERE %1$s.%6$s = ?",
                "extended_property_names",
                "extended_property_values",
                "_id",
                "extended_property_name_key",
                "space_key",
                "project_key");
        Cursor c =
                getDb().rawQuery(selectStatement, new String[] { Long.toString(spaceKey),
                        Long.toString(projectKey) });
        return c;
    }

    /**
     * Get the number of space items in the spaces database table
     * with the given projectKey.
     * 
     * @param projectKey The key for the project with the spaces
     * @return The number of space items in the table
     */
    public int getSpaceItemCount(long projectKey)
    {
        Cursor cursor = null;
        int spaceItemCount = 0;
        try
        {
            String whereClause = "project_key=?";
            String[] whereArgs = { Long.toString(projectKey) };
            cursor = getDb().query(
                    "spaces",
                    null,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null);
            spaceItemCount = cursor.getCount();
            Log.v("DbAdapter", "Number of existing space items found for projectKey "
                    + projectKey + ": " + spaceItemCount);
        }
        finally
        {
            closeCursor(cursor);
        }
        return spaceItemCount;
    }

    /**
     * Get all values for a space item's extended properties.
     * 
     * @param projectKey The key for the project with the spaces
     * @param spaceKey The key for the space being searched
     * @return Cursor with the requested space item's extended properties
     */
    public Cursor getSpaceItemExtendedPropertyValues(long projectKey,
            long spaceKey)
    {
        String selection = "project_key=? AND "
                + "space_key=? ";
        String[] selectionArgs = { Long.toString(projectKey), Long.toString(spaceKey) };

        return getDb().query(
                "spaces",
                null,
                selection,
                selectionArgs,
                null, null, null);
    }

    /**
     * Get the number of extended property values in the spaces
     * database table for the given spaceKey.
     * 
     * @param projectKey The key for the project with the spaces
     * @param spaceKey The key for the space being searched
     * @return The number of extended property value items in the table for that space
     */
    public int getSpaceItemExtendedPropertyValuesCount(long projectKey,
            long spaceKey)
    {
        Cursor cursor = null;
        int extendedPropertyValueCount = 0;
        try
        {
            cursor = getSpaceItemExtendedPropertyValues(projectKey,
                    spaceKey);
            extendedPropertyValueCount = cursor.getCount();
            Log.v("DbAdapter",
                    "Number of extended property values found for projectKey="
                            + projectKey + " and spaceId=+ " + spaceKey
                            + ": " + extendedPropertyValueCount);
        }
        finally
        {
            closeCursor(cursor);
        }
        return extendedPropertyValueCount;
    }

    /**
     * Return the space with the given guid from the spaces database table.
     * If no space is found, returns null.
     * 
     * @param projectKey The key for the project with the spaces
     * @param spaceGuid The guid of the space
     * @return The space item in the table
     */
    public Space getSpaceItemByGuid(long projectKey, String spaceGuid)
    {
        Cursor cursor = null;
        try
        {
            String whereClause = "project_key=?" + " AND "
                    + "guid=?";
            String[] whereArgs = { Long.toString(projectKey), spaceGuid };
            cursor = getDb().query(
                    "spaces",
                    null,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null);

            int numItemsFound = cursor.getCount();
            if (numItemsFound == 0)
            {
                Log.v("DbAdapter", "No space item found with guid: " + spaceGuid);
                return null;
            }

            if (numItemsFound != 1)
            {
                // We don't expect multiple rows to have the same guid. Log that
                // a defect
                // may exist.
                Log.e("DbAdapter", "Probably defect: " + numItemsFound
                        + " duplicate space items were found: " + spaceGuid);
            }

            return new Space(cursor);
        }
        finally
        {
            closeCursor(cursor);
        }
    }

    /**
     * Returns a Cursor to the complete set of unique values for a specific extended
     * property.
     * 
     * @param projectKey The project key for the project.
     * @param extendedPropertyNameKey The key to an extended property from
     *            the Extended Properties Name table.
     * @return A Cursor object.
     */
    public Cursor getUniqueExtendedPropertyValues(long projectKey,
            long extendedPropertyNameKey)
    {
        String whereClause = "extended_property_name_key=? AND "
                + "project_key=?";
        String[] whereArgs = {
                Long.toString(extendedPropertyNameKey),
                Long.toString(projectKey) };
        String[] columns = new String[] {
                "_id",
                "value" };

        Cursor c =
                getDb().query("extended_property_values",
                        columns,
                        whereClause,
                        whereArgs,
                        "value",
                        null,
                        "value");
        return c;
    }

    /**
     * Returns a Cursor to the unique values for a specific extended
     * property, limited to spaces matching all the given extended property values.
     * 
     * @param projectKey The project key for the project.
     * @param extendedPropertyNameKey The key to an extended property from
     *            the Extended Properties Name table.
     * @param extendedPropertyNameKeys Keys of the extended properties to filter by.
     * @param extendedPropertyValues Values at the same index as extendedPropertyNameKeys.
     * @return A Cursor object.
     */
    public Cursor getUniqueExtendedPropertyValuesFiltered(long projectKey,
            long extendedPropertyNameKey, long[] extendedPropertyNameKeys,
            String[] extendedPropertyValues)
    {

        String nestedQuery = null;

        for (int i = 0; i < extendedPropertyNameKeys.length; i++)
        {
            String aliasName = "epv" + Integer.toString(i);
            long epnk = extendedPropertyNameKeys[i];
            String value = DatabaseUtils.sqlEscapeString(extendedPropertyValues[i]);

            String nestedQueryPart = String.format(
                    "SELECT space_key FROM extended_property_values %1$s WHERE %1$s.extended_property_name_key = %2$s AND %1$s.value = %3$s AND %1$s.project_key = %4$s",
                    aliasName,
                    epnk,
                    value,
                    projectKey);

            if (nestedQuery == null)
            {
                nestedQuery = nestedQueryPart;
            }
            else
            {
                nestedQuery = nestedQueryPart + " AND space_key IN (" + nestedQuery + ")";
            }
        }

        String whereClause = String.format(
                "SELECT _id, value FROM extended_property_values epv WHERE epv.extended_property_name_key = %s AND epv.space_key IN (%s) GROUP BY value",
                extendedPropertyNameKey,
                nestedQuery);

        Cursor c = getDb().rawQuery(whereClause, null);
        return c;
    }

    /**
     * Returns a set of spaces from the spaces table
     * 
     * @param projectKey The key of the project
     * @param spaceKeys An array of keys for the spaces at the same index as the spaceValues
     * @param spaceValues An array of values for the spaces at the same index as the spaceKeys
     * @param searchText Name or number search text, may be null
     * @return A Cursor object.
     */
    public Cursor getSpacesFiltered(long projectKey, long[] spaceKeys, String[] spaceValues, String searchText)
    {

        String whereClause = createFilterSpaceQueryString("s.*", spaceKeys, spaceValues, projectKey);

        if (searchText != null && searchText.length() > 0)
        {
            String searchString = "%" + searchText + "%";
            String searchString2 = DatabaseUtils.sqlEscapeString(searchString);

            whereClause +=
                    " AND (s." + "name" + " LIKE " + searchString2 + " OR s."
                            + "number" + " LIKE " + searchString2 + ")";
        }

        whereClause += " order by s." + "number" + " asc";

        Cursor c = getDb().rawQuery(whereClause, null);
        return c;

    }

    protected String createFilterSpaceQueryString(String selectClause, long[] spaceKeys, String[] spaceValues, long projectKey)
    {

        String whereClause = "SELECT " + selectClause + " FROM spaces s ";

        int epvkLength = spaceKeys.length;

        for (int i = 0; i < epvkLength; i++)
        {
            String join = String.format("INNER JOIN extended_property_values epv%1$s ON s._id = epv%1$s.space_key ",
                    i);
            whereClause += join;
        }

        whereClause += "WHERE ";

        for (int i = 0; i < epvkLength; i++)
        {
            String qcl = String.format("(epv%1$s.extended_property_name_key = %2$s AND epv%1$s.value = %3$s) AND ",
                    i,
                    Long.toString(spaceKeys[i]),
                    DatabaseUtils.sqlEscapeString(spaceValues[i]));
            whereClause += qcl;
        }

        whereClause += "s.project_key = " + projectKey;

        return whereClause;
    }

    /**
     * Get the last selected punch list item.
     * 
     * @return A PunchListItem object or null.
     */
    public PunchListItem getCurrentPunchListItem()
    {
        Cursor c = null;
        PunchListItem punchListItem = null;
        try
        {
            String key = getGlobal("current_pli");
            if (key == null)
            {
                return null;
            }

            long id = -1;
            try
            {
                id = Integer.parseInt(key);
            }
            catch (Exception e)
            {
                Log.w("DbAdapter", "getCurrentPunchListItem", e);
            }
            if (id < 0)
            {
                return null;
            }

            try
            {
                c = getPunchListItem(id);
                punchListItem = new PunchListItem(c);
            }
            catch (Exception e)
            {
                // The stored key may not reference an existing punch list
                // item. Log the exception and return null.
                Log.w("DbAdapter", "getPunchListItem for key " + id, e);
                return null;
            }
        }
        finally
        {
            closeCursor(c);
        }
        return punchListItem;
    }

    /**
     * Returns a Cursor over all the list entries for a specific list.
     * 
     * @param projectSetting The specific list.
     * @return A Cursor object or null.
     */
    public Cursor getProjectSetting(ProjectSetting projectSetting)
    {

        String whereClause = "project_key=? and list_name=? and " +
                "list_type=? and label=?";
        String[] whereArgs = new String[] {
                Long.toString(projectSetting.getProjectKey()),
                projectSetting.getListName(),
                Integer.toString(projectSetting.getListType()),
                projectSetting.getLabel() };

        Cursor c = getDb().query(
                true,
                "project_settings",
                null,
                whereClause,
                whereArgs,
                null, null, null, null);

        return c;
    }

    /**
     * Returns a Cursor over all the list entries for a project.
     * 
     * @param project The project with the list details.
     * @return A Cursor object or null.
     */
    public Cursor getProjectSettings(Project project)
    {

        String whereClause = "project_key=?";
        String[] whereArgs = { Long.toString(project.getId()) };

        Cursor c = getDb().query(
                true,
                "project_settings",
                null,
                whereClause,
                whereArgs,
                null, null, null, null);

        return c;
    }

    /** 
     * Gets a cursor for the status entries of the Project Settings table.
     * 
     * @param project The current project.
     * @return A Cursor object for Project Settings.
     */
    public Cursor getStatusCursor(Project project)
    {
        Cursor c = getDb().query(true, "project_settings", null, "project_key=? and list_type=6",
                new String[] { Long.toString(project.getId()) }, null, null, null, null);
        return c;
    }

    /** 
     * Gets a cursor for the Project Settings table filtered for specified values.
     * 
     * @param project The current project.
     * @param filterList The status values to include.
     * @return A Cursor object for Project Settings.
     */
    public Cursor getStatusCursor(Project project, int[] filterList)
    {
        Cursor c = null;

        String where = "project_key" + "=" + project.getId()
                + " AND " + "list_type" + "="
                + 6 + " AND (";

        for (int i = 0; i < filterList.length; ++i)
        {
            where = where + "value" + "=" + filterList[i];
            if (i < filterList.length - 1)
            {
                where = where + " OR ";
            }
        }
        where = where + ")";

        c =
                getDb().query(
                        true,
                        "project_settings",
                        null,
                        where,
                        null,
                        null,
                        null,
                        "keyword_index",
                        null);

        return c;
    }

    /** 
     * Gets a cursor for the action entries of the Project Settings table.
     * 
     * @param project The current project.
     * @return A Cursor object for Project Settings.
     */
    public Cursor getActionsCursor(Project project)
    {
        Cursor c = getDb().query(true, "project_settings", null, "project_key=? AND list_type=8",
                new String[] { Long.toString(project.getId()) }, null, null, null, null);
        return c;
    }

    /**
     * Returns a Cursor to the complete set of locations for a
     * specific project.
     * 
     * @param projectKey The key for the active project.
     * @return Cursor to the complete set of locations
     */
    public Cursor getLocations(long projectKey)
    {
        String whereClause = String.format("%s=? and %s=%s",
                "project_key",
                "list_type",
                2);
        String[] whereArgs = { Long.toString(projectKey) };
        return getDb().query(true, "project_settings", null, whereClause, whereArgs, null, null, "upper(label)", null);
    }

    /**
     * Returns the label of a location.
     * 
     * @param key The key for the location.
     * @return a location or null
     */
    public String getLocation(long key)
    {
        Cursor c = null;
        try
        {
            c = getDb().query(
                    false,
                    "project_settings",
                    null, "_id" + "=?",
                    new String[] { Long.toString(key) },
                    null, null, null, null);

            if ((c != null) && c.moveToFirst())
            {
                return c.getString(c.getColumnIndex("label"));
            }
            return null;
        }
        finally
        {
            closeCursor(c);
        }
    }

    /**
     * Search Locations for project.
     * 
     * @param project Project object.
     * @param searchText Search text.
     * @return Cursor pointing to Locations from the Project Settings table.
     */
    public Cursor searchLocations(Project project, String searchText)
    {
        Cursor c = null;

        String searchString = "%" + searchText + "%";

        String whereClause = String.format("%s=? and %s=%s and (%s LIKE ?)",
                "project_key",
                "list_type",
                2,
                "label");

        c = getDb().query(true,
                "project_settings",
                null,
                whereClause,
                new String[] { Long.toString(project.getId()), searchString.toString() },
                null, null, null, null);

        return c;
    }

    /**
     * Insert a ProjectSetting into the database.
     *
     * @param projectSetting List object from Sydavio database.
     * @return The key for the inserted item.
     */
    public long insertProjectSetting(ProjectSetting projectSetting)
    {
        ContentValues listRow = projectSetting.getContentValues();
        long key = getDb().insert("project_settings", null, listRow);

        projectSetting.setId(key);

        return key;
    }

    /**
     * Update a ProjectSetting in the database.
     *
     * @param projectSetting List object from Sydavio database.
     * @return The number of rows updated.
     */
    public int updateProjectSetting(ProjectSetting projectSetting)
    {
        ContentValues listRow = projectSetting.getContentValues();

        String whereClause = "project_key=" + projectSetting.getProjectKey() + " and list_name=" +
                DatabaseUtils.sqlEscapeString(projectSetting.getListName()) +
                " and list_type=" + projectSetting.getListType() +
                " and label=" + DatabaseUtils.sqlEscapeString(projectSetting.getLabel());

        int rows = getDb().update("project_settings", listRow, whereClause, null);

        return rows;
    }

    /**
     * Saves a List to the database.
     *
     * @param projectSetting
     * @return The key for the inserted item, or the number of rows updated if
     *         the setting was already saved to the database.
     */
    public long saveProjectSetting(ProjectSetting projectSetting)
    {
        Cursor c = null;
        try
        {
            c = getProjectSetting(projectSetting);
            if ((c == null) || (!c.moveToFirst()))
            {
                throw new Exception("Project Setting not found.");
            }
        }
        catch (Exception ex)
        {
            return insertProjectSetting(projectSetting);
        }
        finally
        {
            closeCursor(c);
        }
        return updateProjectSetting(projectSetting);
    }

    /**
     * Gets the tables holding the project items of the given type.
     *
     * @param itemType One of the ProjectItemWrapper item types.
     * @return The comma separated table names, or null for discussions.
     */
    public static String getProjectItemTables(int itemType)
    {
        String tables = null;

        switch (itemType)
        {
            // Action items, punch list items and notes
            case 2:
            case 17:
            case 75:

                tables = "project_items"
                        + ","
                        + getProjectItemTable(itemType);
                break;

            // Discussions
            case 201498:
                break;

            default:
                tables = "project_items";
                break;
        }

        return tables;
    }

    /**
     * Gets the join of the details table for Action Items, Punch List Items
     * and Notes with project_items, for use in queries. For other item types
     * it simply returns project_items.
     *
     * @param itemType One of the ProjectItemWrapper item types.
     * @return A String for using in a SQL JOIN.
     */
    public static String getProjectItemTablesWithJoin(int itemType)
    {
        String detailsTable = null;

        switch (itemType)
        {
            // Action items, punch list items and notes
            case 2:
            case 17:
            case 75:

                detailsTable = getProjectItemTable(itemType);
                detailsTable += " INNER JOIN "
                                + "project_items"
                                + " ON "
                                + detailsTable
                                + "." + "project_item_key"
                                + "=" + "project_items"
                                + "." + "_id";
                break;

            default:

                detailsTable = "project_items";

                break;
        }

        return detailsTable;
    }

    /**
     * Returns a string array listing all the database table
     * columns we need to return when one of the home grid
     * item type are used. This needs to be done because there
     * are inconsistencies when different database tables
     * are used in a UNION set statement.
     *
     * @param itemType A "Home Grid" item type.
     * @return A String array representing the database table
     * columns supported by that item type.
     */
    public static String[] getProjectItemColumnsArray(int itemType)
    {
        List<String> columns = new ArrayList<String>();

        // Add fields from Project Items Table
        columns.add("project_items" + "." + "category_filter_mask");
        columns.add("project_items" + "." + "guid");
        columns.add("project_items" + "." + "item_type");
        columns.add("project_items" + "." + "name");
        columns.add("project_items" + "." + "nid_guid");
        columns.add("project_items" + "." + "nid_user_key");
        columns.add("project_items" + "." + "number");
        columns.add("project_items" + "." + "organization_guid");
        columns.add("project_items" + "." + "organization_key");
        columns.add("project_items" + "." + "project_key");
        columns.add("project_items" + "." + "version_number");

        // Add fields from the details table
        switch (itemType)
        {
            case 2:

                columns.add("action_items" + ".*");
                break;

            case 75:

                columns.add("notes" + ".*");
                break;

            case 201498:

                columns.clear();
                columns.add("discussions" + ".*");
                break;

            case 17:

                columns.add("punch_list_items" + ".*");
                break;

            default:

                columns.add("project_items" + "." + "_id");
                break;
        }

        return columns.toArray(new String[columns.size()]);
    }

    /**
     * Returns a string listing all the database table
     * columns we need to return when one of the home grid
     * item type are used. This needs to be done because there
     * are inconsistencies when different database tables
     * are used in a UNION set statement.
     *
     * @param itemType A "Home Grid" item type.
     * @return A comma delimited string representing the database table
     * columns supported by that item type.
     */
    public static String getProjectItemColumnsString(int itemType)
    {
        return TextUtils.join(",", getProjectItemColumnsArray(itemType));
    }

    /**
     * Returns a Cursor to a ProjectItem.
     *
     * @param projectItemKey The key of the specific project item
     * @return Cursor positioned on the project item or null
     */
    public Cursor getProjectItemCursor(long projectItemKey)
    {
        String queryString = "SELECT " +
                getProjectItemColumnsString(0) +
                " FROM " + "project_items" +
                " WHERE " + "project_items" + "." + "_id" + "=?";

        Cursor c = null;

        c = getDb().rawQuery(queryString, new String[] { Long.toString(projectItemKey) });

        if ((c != null) && (c.moveToFirst()))
        {
            return c;
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets a ProjectItemWrapper for a ProjectItem.
     *
     * @param id The ID of an item
     *
     * @return A ProjectItemWrapper object or null
     */
    public ProjectItemWrapper getProjectItemWrapper(long id)
    {
        ProjectItemWrapper projectItemWrapper = null;
        Cursor projectItemCursor = null;
        try
        {
            projectItemCursor = getProjectItemCursor(id);

            if (projectItemCursor != null)
            {
                projectItemWrapper = new ProjectItemWrapper(projectItemCursor);
            }
        }
        finally
        {
            closeCursor(projectItemCursor);
        }
        return projectItemWrapper;
    }

    /**
     * Returns a Cursor to a ProjectItem.
     *
     * @param guid The guid of the specific project item
     * @param projectKey The key of the project
     * @return Cursor positioned on the project item or null
     */
    public Cursor getProjectItemCursor(String guid, long projectKey)
    {
        
        String queryString = "SELECT " +
                getProjectItemColumnsString(0) +
        " FROM " + "project_items" +
        " WHERE " + "project_items" + "." + "project_key"
        + "=?" + " AND " + "project_items" + "." + "guid" + "=?";
        
        Cursor c = null;
        
        c = getDb().rawQuery(
                queryString,
                new String[] { Long.toString(projectKey), guid });
        
        if ((c != null) && (c.moveToFirst()))
        {
            return c;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Gets a ProjectItemWrapper for a ProjectItem.
     *
     * @param guid The guid of an item
     * @param projectKey The key of the project
     *
     * @return A ProjectItemWrapper object
     */
    
    public ProjectItemWrapper getProjectItemWrapper(String guid, long projectKey)
    {
        Cursor projectItemCursor = null;
        try
        {
            projectItemCursor = getProjectItemCursor(guid, projectKey);
            return new ProjectItemWrapper(projectItemCursor);
        }
        finally
        {
            closeCursor(projectItemCursor);
        }
    }
    
    /**
     * Returns a Cursor to a Project Item. Generic to all item
     * types.
     *
     * @param projectItemKey The key of the specific project item
     * @param itemType The item type of the project item
     * @return Cursor to the specific project item
     */
    public Cursor getProjectItemCursor(long projectItemKey, int itemType)
    {
        String projectItemsTable = "project_items";
        String detailsTable = getProjectItemTable(itemType);
        String[] columns = getProjectItemColumnsArray(itemType);
        String queryString = "SELECT " +
                TextUtils.join(",", columns) +
                " FROM " + detailsTable +
                // Create an INNER JOIN to get
                // columns from the
                // PROJECT_ITEMS table
                " INNER JOIN " + projectItemsTable +
                " ON " + detailsTable + "." + "project_item_key" +
                "=" + projectItemsTable + "." + "_id" +
                " WHERE " +
                        projectItemsTable + "." + "_id" + "=?";

        Cursor c = getDb().rawQuery(queryString, new String[] { Long.toString(projectItemKey) });

        return c;
    }

    /**
     * Return an item of any type for a key
     *
     * @param id
     *            The ID of an item
     * @param itemType
     *            The item type of object to deserialize
     * @return
     *         An item or null
     */
    public ProjectItem getProjectItem(long id, int itemType)
    {
        Cursor c = null;
        ProjectItem projectItem = null;
        try
        {
            c = getProjectItemCursor(id, itemType);
            if ((c != null) && (c.moveToFirst()))
            {
                switch (itemType)
                {
                    case 17:
                        projectItem = new PunchListItem(c);
                        break;

                    case 2:
                        projectItem = new ActionItem(c);
                        break;

                    case 75:
                        projectItem = new Note(c);
                        break;
                    default:
                        break;
                }
            }
        }
        finally
        {
            closeCursor(c);
        }
        return projectItem;
    }

    /**
     * Return an item of any type for a key
     *
     * @param guid
     *            The guid of an item
     * @param itemType
     *            The item type of object to deserialize
     * @return
     *         An item or null
     */
    public ProjectItem getProjectItem(String guid, int itemType)
    {
        Cursor c = null;
        ProjectItem projectItem = null;
        try
        {
            c = getProjectItemCursor(guid, itemType);
            if ((c != null) && (c.moveToFirst()))
            {
                switch (itemType)
                {
                    case 17:
                        projectItem = new PunchListItem(c);
                        break;

                    case 2:
                        projectItem = new ActionItem(c);
                        break;

                    case 75:
                        projectItem = new Note(c);
                        break;
                    default:
                        break;
                }
            }
        }
        finally
        {
            closeCursor(c);
        }
        return projectItem;
    }

    /**
     * Returns a Cursor over the notes, punch list items and action items
     * of a project.
     *
     * @param projectKey The key of the active project
     * @param pendingItemsOnly Flag indicating that only the project items
     * that have pending uploads should be returned.
     * @param searchText Number, name search text.
     *
     * @return Cursor to the set of project items or null
     */
    public Cursor getProjectItems(long projectKey,
            boolean pendingItemsOnly, String searchText)
    {
        if (projectKey < 0)
            return null;

        ArrayList<String> queryArgs = new ArrayList<String>();

        // A string listing the minimal set of fields that should be
        // used to create a UNION set statement.
        List<String> selectStatement = new ArrayList<String>();
        selectStatement.add("project_items" + "."
                + "_id" + " AS _id");
        selectStatement.add("project_items" + "."
                + "item_type" + " AS " + "item_type");
        selectStatement.add("project_items" + "."
                + "name" + " AS " + "name");
        selectStatement.add("project_items" + "."
                + "nid_guid" + " AS " + "nid_guid");
        selectStatement.add("project_items" + "."
                + "nid_user_key" + " AS " + "nid_user_key");
        selectStatement.add("project_items" + "."
                + "number" + " AS " + "number");
        selectStatement.add("project_items" + "."
                + "organization_guid" + " AS " + "organization_guid");
        selectStatement.add("project_items" + "."
                + "organization_key" + " AS " + "organization_key");
        selectStatement.add("project_items" + "."
                + "project_key" + " AS " + "project_key");

        String projectItemSelectStatement = TextUtils.join(
                ",", selectStatement.toArray(new String[selectStatement.size()]));

        String 	subQuery = null,
                whereClause = null,
                detailsTable;

        ArrayList<String> wc = null;
        ArrayList<String> sq = new ArrayList<String>();

        // Build the "Notes" sub_query
        detailsTable = getProjectItemTable(75);

        wc = new ArrayList<String>();
        wc.add("project_items" + "." + "project_key" + "=?");
        queryArgs.add(Long.toString(projectKey));

        if (pendingItemsOnly)
        {
            wc.add("(modified_time>sync_time OR EXISTS " +
                    "(SELECT modified_time FROM related_files WHERE pi_key=project_item_key AND modified_time>sync_time))");
        }

        if (searchText != null && searchText.length() > 0)
        {
            wc.add("(" + "name" + " LIKE ?" + " OR " + "number" + " LIKE ?)");
            String searchString = "%" + searchText + "%";
            queryArgs.add(searchString);
            queryArgs.add(searchString);
        }

        subQuery = "SELECT " + projectItemSelectStatement
                + "," + "notes" + "." + "description"
                + " AS " + "gpiDesc"
                + "," + "notes" + "." + "creation_date"
                + " AS " + "gpiOrderBy"
                + ", NULL as " + "gpiDueDate"
                + ", NULL as " + "gpiStatus"
                + ", NULL as " + "gpiSubType"
                + " FROM " + detailsTable
                // Create an INNER JOIN to get
                // columns from the
                // PROJECT_ITEMS table
                + " INNER JOIN " + "project_items"
                + " ON " + detailsTable + "."
                + "project_item_key" + "="
                + "project_items" + "."
                + "_id"
                + " WHERE " + (TextUtils.join(
                        " AND ",
                        wc.toArray()));

        sq.add(subQuery);

        // Build the "Punch Lists" sub_query
        detailsTable = getProjectItemTable(17);

        wc = new ArrayList<String>();
        wc.add("project_items" + "." + "project_key" + "=?");
        queryArgs.add(Long.toString(projectKey));

        if (pendingItemsOnly)
        {
            wc.add("(modified_time>sync_time OR EXISTS " +
                    "(SELECT modified_time FROM related_files WHERE pi_key=project_item_key AND modified_time>sync_time))");
        }

        if (searchText != null && searchText.length() > 0)
        {
            wc.add("(" + "name" + " LIKE ?" + " OR " + "number" + " LIKE ?)");
            String searchString = "%" + searchText + "%";
            queryArgs.add(searchString);
            queryArgs.add(searchString);
        }

        subQuery = "SELECT " + projectItemSelectStatement
                + "," + "punch_list_items" + "." + "description"
                + " AS " + "gpiDesc"
                + "," + "punch_list_items" + "." + "captured_date"
                + " AS " + "gpiOrderBy"
                + ", due_date AS " + "gpiDueDate"
                + ", status_type AS " + "gpiStatus"
                + ", type AS " + "gpiSubType"
                + " FROM " + detailsTable
                // Create an INNER JOIN to get
                // columns from the
                // PROJECT_ITEMS table
                + " INNER JOIN " + "project_items"
                + " ON " + detailsTable + "."
                + "project_item_key" + "="
                + "project_items" + "."
                + "_id"
                + " WHERE " + (TextUtils.join(
                        " AND ",
                        wc.toArray()));

        sq.add(subQuery);

        // Build the "Action Items" sub_query
        detailsTable = getProjectItemTable(2);

        wc = new ArrayList<String>();
        wc.add("project_items" + "." + "project_key" + "=?");
        queryArgs.add(Long.toString(projectKey));

        if (pendingItemsOnly)
        {
            wc.add("(modified_time>sync_time OR EXISTS " +
                    "(SELECT modified_time FROM related_files WHERE pi_key=project_item_key AND modified_time>sync_time))");
        }

        if (searchText != null && searchText.length() > 0)
        {
            wc.add("(" + "name" + " LIKE ?" + " OR " + "number" + " LIKE ?)");
            String searchString = "%" + searchText + "%";
            queryArgs.add(searchString);
            queryArgs.add(searchString);
        }

        subQuery = "SELECT " + projectItemSelectStatement
                + "," + "action_items" + "." + "description"
                + " AS " + "gpiDesc"
                + "," + "action_items" + "." + "creation_date"
                + " AS " + "gpiOrderBy"
                + ", due_date AS " + "gpiDueDate"
                + ", status_type AS " + "gpiStatus"
                + ", type AS " + "gpiSubType"
                + " FROM " + detailsTable
                // Create an INNER JOIN to get
                // columns from the
                // PROJECT_ITEMS table
                + " INNER JOIN " + "project_items"
                + " ON " + detailsTable + "."
                + "project_item_key" + "="
                + "project_items" + "."
                + "_id"
                + " WHERE " + (TextUtils.join(
                        " AND ",
                        wc.toArray()));

        sq.add(subQuery);

        // Convert the queryArgs to a string array
        String[] args = null;
        if (queryArgs.size() > 0)
        {
            args = new String[queryArgs.size()];
            queryArgs.toArray(args);
        }

        // Execute the query
        whereClause = TextUtils.join(" UNION ALL ", sq.toArray())
                + " ORDER BY " + "gpiOrderBy" + " "
                + "DESC";

        return getDb().rawQuery(whereClause, args);
    }

    /**
     * Builds a query selecting the given column from the items of the given
     * table of a project that have changes to upload.
     *
     * @param table The table to pull items to be uploaded
     * @param column The column to return items to be uploaded
     * 
     * @return The query string, with one argument for the project key.
     */
    private String getProjectItemsToBeUploaded(String table, String column)
    {
        String whereClause = "SELECT " + column
                + " FROM " + table
                // Create an INNER JOIN to get
                // columns from the
                // PROJECT_ITEMS table
                + " INNER JOIN " + "project_items"
                + " ON " + table + "."
                + "project_item_key" + "="
                + "project_items" + "."
                + "_id"
                // Check if the item has a new modified aka update time.
                + " WHERE " + "project_items" + "." + "project_key" + "=?" + " AND ("
                + table + "." + "modified_time" + ">" + table + "." + "sync_time" + " OR "
                + "EXISTS (SELECT " + "modified_time" + " FROM " + "related_files"
                    + " WHERE " + "pi_key=project_item_key " + "AND " + "modified_time" + ">" + "sync_time" + "))";

        return whereClause;
    }

    /**
     * Returns the number of punch list items, notes and action items of a
     * project that have changes to upload.
     *
     * @param projectKey The key of the active project
     * @return Total number of updates.
     */
    public int getPendingUploadItemCount(long projectKey)
    {
        ArrayList<String> queryArgs = new ArrayList<String>();
        // Columns that display the total number of updates for each item type (filtered with projectKey)
        // Updated Action Items
        String actionItemQuery = getProjectItemsToBeUploaded("action_items",
                "COUNT(" + "modified_time" + ")" + " AS UpdatedItemCount");
        queryArgs.add(Long.toString(projectKey));
        // Updated Notes
        String noteQuery = getProjectItemsToBeUploaded("notes",
                "COUNT(" + "modified_time" + ")" + " AS UpdatedItemCount");
        queryArgs.add(Long.toString(projectKey));
        // Updated Punch List Items
        String punchQuery = getProjectItemsToBeUploaded("punch_list_items",
                "COUNT(" + "modified_time" + ")" + " AS UpdatedItemCount");
        queryArgs.add(Long.toString(projectKey));
        // Convert the queryArgs to a string array
        String[] args = null;
        if (queryArgs.size() > 0)
        {
            args = new String[queryArgs.size()];
            queryArgs.toArray(args);
        }
        // Combined query
        String whereClause = "SELECT SUM(UpdatedItemCount) AS UpdatedItemsTotal FROM " + "("
            + actionItemQuery + " UNION ALL "
            + noteQuery + " UNION ALL "
            + punchQuery + ")";
        int count = 0;
        Cursor cursor = null;
        try
        {
            cursor = getDb().rawQuery(whereClause, args);
            if ((cursor != null) && (cursor.moveToFirst()))
            {
                int countColumnIndex = cursor.getColumnIndex("UpdatedItemsTotal");
                count = cursor.getInt(countColumnIndex);
            }
        }
        finally
        {
            closeCursor(cursor);
        }

        return count;
    }
    
    /**
     * Returns the total size of updated items for the given projectKey
     *
     * @param projectKey The key of the project to check for updated items
     * @return Total size of updated items
     */
    public double getPendingUploadSize(long projectKey)
    {
        ArrayList<String> queryArgs = new ArrayList<String>();

        String fileSection = "Select Sum(project_length) as FileSize from related_files inner join files on related_files.file_key = files._id where related_files.modified_time > related_files.sync_time and project_key = ?";
        queryArgs.add(Long.toString(projectKey));
        // Convert the queryArgs to a string array
        String[] args = null;
        if (queryArgs.size() > 0)
        {
            args = new String[queryArgs.size()];
            queryArgs.toArray(args);
        }

        double size = 0.0;
        Cursor cursor = null;

        try
        {
            cursor = getDb().rawQuery(fileSection, args);

            if ((cursor != null) && (cursor.moveToFirst()))
            {
                int countColumnIndex = cursor.getColumnIndex("FileSize");
                size = cursor.getDouble(countColumnIndex);
            }
        }
        finally
        {
            closeCursor(cursor);
        }

        return size;

    }
}
