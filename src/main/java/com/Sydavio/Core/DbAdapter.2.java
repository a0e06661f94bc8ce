package com.Sydavio.Core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.text.TextUtils;
import com.Sydavio.Core.SydavioItems.Contact;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectTeamGroupMember;
import com.Sydavio.Core.SydavioItems.ProjectTeamMember;
import com.Sydavio.Core.SydavioItems.User;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public abstract class DbAdapter {

    public User getUserWithServerName(String serverName, String username) {
		Cursor cursor = null;
		try {
			cursor = getUserWithServerNameCursor(serverName, username);
			if (cursor != null && cursor.moveToFirst())
				return new User(cursor);
			return null;
		}
		catch (Exception e) {
			Log.e("DbAdapter", "getUser: User not found: server=" + serverName + ", username=" + username);
		}
		finally {
			closeCursor(cursor);
		}
		return null;
	}
    
    public Cursor getUsersByNidCursor(String nidGuid) {
        return getDb().query(true, "users", null, "nid_guid=?", new String[] {nidGuid}, null, null, null, null);
    }
    
    public Cursor getUsersByGuidCursor(String guid) {
        return getDb().query(true, "users", null, "guid=?", new String[] {guid}, null, null, null, null);
    }

    public User getUserByGuid(String guid) {
        Cursor cursor = null;
        try {
            cursor = getUsersByGuidCursor(guid);
            if ( null != cursor && cursor.moveToFirst() ) {
                return new User(cursor);
            } else {
                return null;
            }
        }
        catch (Exception e) {
            Log.e("DbAdapter", "Couldn't find user: " + guid);
        }
        finally {
            closeCursor(cursor);
        }
        return null;
    }
    
    public User getUserCurrent() {
		Cursor cursor = null;
		try {
            String query = "SELECT users.* FROM users INNER JOIN globals ON users._id = globals.current_user";
			cursor = getDb().rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst())
				return new User(cursor);
		}
		finally {
			closeCursor(cursor);
		}
		return null;
	}
	
	public void saveUser(User user) {
		long key = user.getId();
        long nidKey = 0;
        String orgGuid = null;
        String username = null;
        Cursor cursor = null;
        try {
            if (key > 0) {
                cursor = getUserCursor(key);
                if (null == cursor || !cursor.moveToFirst()) {
                    throw new Exception("saveUser: User not found: userKey=" + key);
                }
            } else {
                nidKey = user.getNidUserKey(true);
                orgGuid = user.getOrganizationGuid();
                username = user.getUsername();
                cursor = getUserCursor(username, nidKey, orgGuid);
                if (null == cursor || !cursor.moveToFirst()) {
                    throw new Exception("saveUser: User not found: username=" + username + ", nidUserKey=" + nidKey + ", orgGuid=" + orgGuid);
                }
            }
            
			updateUser(user);
		} catch (Exception e) {
            long newKey = insertUser(user);
            user.setId(newKey);
		} finally {
		    closeCursor(cursor);
        }
	}
    
    public void setUserCurrent(User user) {
		if (user != null) {
			saveUser(user);
			setGlobal("current_user", user.getId());
		} else {
			setGlobal("current_user", -1L);
		}
	}
    
    public int deleteUser(long nidUserKey, String organizationGuid) {
        int deleted = 0;
        ArrayList<String> whereArguments = new ArrayList<String>();
        ArrayList<String> whereClauses = new ArrayList<String>();
        
        whereClauses.add("nid_user_key=?");
        whereArguments.add(Long.toString(nidUserKey));
        
        whereClauses.add("organization_guid=?");
        whereArguments.add(organizationGuid);
        
        String whereClause = TextUtils.join(" AND ", whereClauses.toArray());
        String[] whereArgs = null;
        if (whereArguments.size() > 0) {
            whereArgs = new String[whereArguments.size()];
            whereArguments.toArray(whereArgs);
        }
        deleted = getDb().delete("users", whereClause, whereArgs);
        if (deleted > 0) {
            Log.w("DbAdapter", deleted + " user(s) deleted, nidUserKey=" + nidUserKey + ", orgGuid=" + organizationGuid);
        }
        return deleted;
    }
    
    public Cursor getRelatedContactCursor(String nidGuid, String contactId, long project_key, long item_key, String itemType) {
        return getDb().query(true, 
                        "related_contacts", 
                        null, 
                        "nid_guid=? AND contact_id=? AND project_key=? AND item_key=? AND item_type=?", 
                        new String[] {nidGuid, contactId, Long.toString(project_key), Long.toString(item_key), itemType}, null, null, null, null);
    }
    
    public long getRelatedContactKey(String nidGuid, String contactId, long project_key, long item_key, String itemType) {
        Cursor cursor = null;
        
        try {
            if ( null == contactId ) {
                throw new SQLException("contactId was null");
            }
            
            cursor = getRelatedContactCursor(nidGuid, contactId, project_key, item_key, itemType);
            if (cursor != null && cursor.moveToFirst()) {
                int i = cursor.getColumnIndex("_id");
                return cursor.getLong(i);
            }
            else
                return -1;
            
        }
        finally {
            closeCursor(cursor);
        }
    }
    
    public Cursor getRelatedContacts(long project_key, long item_key, String itemType) {
        return getDb().query(true, 
                        "related_contacts", 
                        null, 
                        "project_key=? AND item_key=? AND item_type=?", 
                        new String[] {Long.toString(project_key), Long.toString(item_key), itemType}, null, null, null, null);
        
    }
    
    /**
     * Get a Cursor pointing to the Contact identified by nidGuid and contactId.
     * 
     * @return Cursor pointing to the desired Contact, or null if either id is empty.
     */
    public Cursor getContactCursor(String nidGuid, String contactId) {
        Cursor cursor = null;
        if ( null == nidGuid || nidGuid.length() == 0 
                || null == contactId || contactId.length() == 0 ) {
            return null;
        }
        
        cursor = getDb().query(true, 
                "contacts", 
                null, 
                "nid_guid=? AND contact_id=?", 
                new String[] {nidGuid, contactId}, null, null, null, null);
        return cursor;
    }
    
    public Contact getContact(String nidGuid, String contactId) {
        Cursor cursor = null;
        
        try {
            Contact contact = null;
            cursor = getContactCursor(nidGuid, contactId);
            if ( null != cursor && cursor.moveToFirst() ) {
                contact = new Contact(cursor);
            } 
            return contact;
        } finally {
            closeCursor(cursor);
        }
    }
    
    private Contact getContact(long key) {
        Cursor cursor = null;
        
        try {
            Contact contact = null;
            cursor = getDb().query(true, 
                    "contacts", null, "_id=?", new String[] {Long.toString(key)}, null, null, null, null);
            if ( null != cursor && cursor.moveToFirst() ) {
                contact = new Contact(cursor);
            } 
            return contact;
        } finally {
            closeCursor(cursor);
        }
    }
    
    private long insertContact(Contact contact) {
        ContentValues values = contact.getContentValues();
        long key = getDb().insertOrThrow("contacts", null, values);
        contact.setId(key);
        return key;
    }

    
    private long saveContact(Contact contact, boolean doUpdate) {
        Cursor cursor = null;
        try {
            cursor = getContactCursor(contact.getNidGuid(), contact.getContactId());
            if ( null == cursor || !cursor.moveToFirst() ) {
                throw new Exception("Contact not found.");
            }
        }  catch (Exception e) {
            return insertContact(contact);
        } finally {
          closeCursor(cursor);
        }
        if ( doUpdate ) {
            updateContact(contact);
        }
        return contact.getId();
    }
    
    public Contact getContactFromRelatedKey(long relatedKey) {
		Cursor cursor = null;
		if (relatedKey < 0)
			return null;
		try {
            Contact contact = null;
			cursor = getDb().query(true, 
					"contacts, related_contacts", 
					new String[] {"contacts.*"},  
					"related_contacts.contact_id=contacts.contact_id AND related_contacts._id=?", 
					new String[] {Long.toString(relatedKey)}, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
                contact = new Contact(cursor);
			}
			return contact;
		}
		finally {
			closeCursor(cursor);
		}
	}
    
    public void addRecentContact(Project project, Contact contact) {
        try {
            ContentValues values = new ContentValues();
            values.put("last_used", new Date().getTime());
            getDb().update("related_contacts", values, "project_key = ? AND contact_id = ? AND item_type = ? AND nid_guid = ?", new String[] {Long.toString(project.getId()), contact.getContactId(), "ProjectTeamMember", contact.getNidGuid()});
        } catch(Exception ex){
            Log.e("DbAdapter", "Error adding recent contact", ex);
        }
    }
    
    public Cursor getRecentContacts(String nidGuid, long project_key, long item_key, String itemType, int maxRecentCount) {
        String table = "related_contacts, contacts";
        String[] columns = null;
        String where = "related_contacts.nid_guid=? AND "
            + "related_contacts.contact_id=contacts.contact_id AND "
            + "last_used>0 AND project_key=? AND item_key=? AND item_type=?";
        String order = "last_used DESC";
		return getDb().query(true, table, columns, where, new String[] {nidGuid, Long.toString(project_key), Long.toString(item_key), itemType}, null, null, order, Integer.toString(maxRecentCount));
	}

	public ArrayList<Contact> getContactsFromRelatedKey(long relatedKey) {
		Cursor cursor = null;
		if (relatedKey < 0)
			return null;
		try {
			cursor = getDb().query(true, 
					"contacts, related_contacts", 
					new String[] {"contacts.*"},  
					"related_contacts.contact_id=contacts.contact_id AND related_contacts._id=?", 
					new String[] {Long.toString(relatedKey)}, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<Contact> contacts = new ArrayList<Contact>();
				cursor.moveToFirst();
	            while(!cursor.isAfterLast()) {
	                Contact ret = new Contact(cursor);
	                contacts.add(ret);
	                cursor.moveToNext();
	            } 
				return contacts;
			}
			return null;
		}
		finally {
			closeCursor(cursor);
		}
	}
	
	public Cursor searchContacts(String nidGuid, long project_key, long item_key, String itemType, String searchString) {
		String selColumn  = DatabaseUtils.sqlEscapeString("%"+searchString+"%");
		String whereBits = "related_contacts.nid_guid=" + DatabaseUtils.sqlEscapeString(nidGuid)
			+ " AND related_contacts.project_key="+project_key + " AND related_contacts.item_key="+item_key + " AND related_contacts.item_type="+DatabaseUtils.sqlEscapeString(itemType) + " AND ("
			+ "contacts.company LIKE " + selColumn
			+ " OR contacts.email_address LIKE " + selColumn
			+ " OR contacts.first_name LIKE " + selColumn
			+ " OR contacts.last_name LIKE " + selColumn
            + " OR FullName LIKE " + selColumn
			+ " OR contacts.phone_number_mobile LIKE " + selColumn
			+ " OR contacts.phone_number_work LIKE " + selColumn
			+ ")";
		String sql = "SELECT contacts.*, first_name || ' ' || last_name AS FullName" +
			" FROM contacts INNER JOIN related_contacts ON " +
			"related_contacts.contact_id = contacts.contact_id WHERE " +
			whereBits + " ORDER BY UPPER(TRIM(FullName)) ASC";
		Cursor cursor = getDb().rawQuery(sql, null);
		return cursor;
	}
	
	/**
	 * Searches for and returns a cursor referencing those contacts whose contact_id's are specified in contactIds.
	 * 
	 * @param contactIds - The contact_id's of the contacts to be retrieved.
	 * @return Cursor - A database cursor referencing the desired records.
	 */
	public Cursor getContacts(String nidGuid, Iterable<String> contactIds){
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM contacts WHERE nid_guid=" + DatabaseUtils.sqlEscapeString(nidGuid) + " AND contact_id IN (");
        Iterator<String> contactIdIt = contactIds.iterator();
        while(contactIdIt.hasNext()){
            String contactId = contactIdIt.next();
            query.append(DatabaseUtils.sqlEscapeString(contactId));
            if (contactIdIt.hasNext()) {
                query.append(", ");
            }
        }
        query.append(")");
        String sql = query.toString();
        Cursor cursor = getDb().rawQuery(sql, null);
		return cursor;
	}

	public Cursor getContacts(String nidGuid, String orgGuid, long project_key, long item_key, String itemType) {
		return getContacts(nidGuid, orgGuid, project_key, item_key, itemType, null, null, null, false);
	}
	
	private Cursor getContacts(String nidGuid, String orgGuid, long project_key, long item_key, String itemType, String tables, String where, ArrayList<String> args, boolean bSortLastFirst) {
		String realTable = "contacts INNER JOIN related_contacts" +
			" ON (contacts.contact_id = related_contacts.contact_id) AND (contacts.nid_guid=related_contacts.nid_guid)";
		if (tables != null && tables.length() > 0) {
			realTable += tables;
		}

		ArrayList<String> arguments = new ArrayList<String>();
		String whereBits = "";
		if ( null != orgGuid && orgGuid.length() > 0 ) {
            whereBits += "contacts.organization_guid=? AND ";
            arguments.add(orgGuid);
		} 
		
		whereBits += "contacts.nid_guid=? AND "
            + "related_contacts.project_key="+project_key + " AND related_contacts.item_key="+item_key
            + " AND related_contacts.item_type=?";
        arguments.add(nidGuid);
        arguments.add(itemType);
		if (where != null && where.length() > 0) {
			whereBits = whereBits + " AND " + where;
			if (args != null && args.size() > 0)
				arguments.addAll(args);
		}
        String nameComponent = (bSortLastFirst)? "TRIM(last_name || ' ' || first_name || ' ' || email_address)" : "TRIM(first_name || ' ' || last_name || ' ' || email_address)";
        
		String sql = "SELECT DISTINCT contacts.*, " + nameComponent + " AS FullName" +
			" FROM " + realTable + " WHERE "+ whereBits + " ORDER BY UPPER(FullName) ASC";
        
        String[] args2 = null;
        if (arguments.size() > 0) {
            args2 = new String[arguments.size()];
            arguments.toArray(args2);
        }
		Cursor cursor = getDb().rawQuery(sql, args2);
		return cursor;
	}
	
	public Cursor getContactsFromCompany(String nidGuid, String orgGuid, long project_key, long item_key, String itemType, String companyId, boolean bSortLastFirst) {
		ArrayList<String> args = new ArrayList<String>();
		args.add(companyId);
		return getContacts(nidGuid, orgGuid, project_key, item_key, itemType, null, "contacts.company_id=?", args, bSortLastFirst);
	}

	public Cursor getContactsFromProjectTeamGroup(String nidGuid, String orgGuid, long project_key, long item_key, String itemType, String projectTeamGroupId, boolean bSortLastFirst) {
		String tables =
			" INNER JOIN ";
		tables += "project_team_members";
		tables += " ON contacts.contact_id=project_team_members.contact_id"
			+ " INNER JOIN ";
		tables += "project_team_group_members";
		tables += " ON project_team_members.guid=project_team_group_members.project_team_member_id";

		ArrayList<String> args = new ArrayList<String>();
		args.add(projectTeamGroupId);
		return getContacts(nidGuid, orgGuid, project_key, item_key, itemType, tables, "project_team_group_members.project_team_group_id=?", args, bSortLastFirst);
		
	}

    public ArrayList<Contact> getContactsArrayList(String nidGuid, String orgGuid, long project_key, long item_key, String itemType) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        Cursor cursor = null;
        
        try {
            cursor = getContacts(nidGuid, orgGuid, project_key, item_key, itemType);
            while(null != cursor && cursor.moveToNext()) {
                Contact contact = new Contact(cursor);
                contacts.add(contact);
            }
            return contacts;
        } finally {
            closeCursor(cursor);
        }
    }
    
    public Contact getContact(String nidGuid, String orgGuid, long project_key, long item_key, String itemType) {
        Cursor cursor = null;
        try {
            Contact contact = null;
            cursor = getContacts(nidGuid, orgGuid, project_key, item_key, itemType);
            if ( null != cursor && cursor.moveToFirst() ) {
                contact = new Contact(cursor);
            } 
            return contact;
        } finally {
            closeCursor(cursor);
        }
    }
    
	public long insertContact(Contact contact, String nidGuid, long nidUserKey, String orgGuid, long orgKey, long project_key, long item_key, String itemType, HashSet<String> alreadySynced) {
	    String contactId = contact.getContactId();
		if (contactId == null || contactId.length() == 0) {
			Log.e("DbAdapter", "Contact id was blank!");
			return -1;
		}
		
		if (isOkToUpdateContact(alreadySynced, contactId)) {
		    saveContact(contact, true);
		}
		
		long ret = getRelatedContactKey(nidGuid, contactId, project_key, item_key, itemType);
		if (ret < 0) {
			ContentValues relatedValues = new ContentValues();
			relatedValues.put("contact_id", contactId);
			relatedValues.put("item_key", item_key);
			relatedValues.put("item_type", itemType);
			relatedValues.put("modified_time", 0);
			relatedValues.put("nid_guid", nidGuid);
			relatedValues.put("nid_user_key", nidUserKey);
			relatedValues.put("organization_guid", orgGuid);
			relatedValues.put("organization_key", orgKey);
			relatedValues.put("project_key", project_key);
			relatedValues.put("sync_time", contact.getSyncTime());
			ret = getDb().insertOrThrow("related_contacts", null, relatedValues);
		} else {
			ContentValues relatedValues = new ContentValues();
			relatedValues.put("sync_time", contact.getSyncTime());
			relatedValues.put("item_key", item_key);
			relatedValues.put("nid_user_key", nidUserKey);
			relatedValues.put("organization_key", orgKey);
			relatedValues.put("project_key", project_key);
			
			ret = getDb().update("related_contacts", relatedValues, "_id=?", new String[] {Long.toString(ret)});
		}
		
		// Also record the contact as a team member of the project.
		try {
            if ( project_key >= 0 && item_key >= 0 && ! "ProjectTeamMember".equals(itemType) ) {
                insertContact(contact, nidGuid, nidUserKey, orgGuid, orgKey, project_key, -1L, "ProjectTeamMember", alreadySynced);
            }
		} catch(Exception ex) {
			Log.e("DbAdapter", "Error adding project team member", ex);
		}
		
		return ret;
	}

    private boolean isOkToUpdateContact(HashSet<String> alreadySynced, String contactId) {
        if ( null != alreadySynced ) {
            if ( alreadySynced.contains(contactId) ) { // we shouldn't update 2x
                return false;
            } else {
                alreadySynced.add(contactId);
                return true;
            }
        }
        return true;
    }
    
    public int updateContact(Contact contact) {
        ContentValues values = contact.getContentValues();
        String[] args = new String[] {contact.getNidGuid(), contact.getContactId()};
        int updated = getDb().update("contacts", values, "nid_guid=? AND contact_id=?", args);
        return updated;
    }
    
    public long saveContact(Contact contact, String nidGuid, long nidUserKey, String orgGuid, long orgKey, long project_key, long item_key, String itemType, HashSet<String> alreadySynced) {
        long key = -1;
        
        if ( null == contact ) {
            return key;
        }
        
        try {
            key = getRelatedContactKey(nidGuid, contact.getContactId(), project_key, item_key, itemType);
            if (key < 0) {
                throw new SQLException("No related item found");
            }
        } catch ( Exception e ) {
            // insert it fresh
            return insertContact(contact, nidGuid, nidUserKey, orgGuid, orgKey, project_key, item_key, itemType, alreadySynced);
        }
        
        if ( isOkToUpdateContact(alreadySynced, contact.getContactId()) ) {
            updateContact(contact);
        }
        
        return key;
    }
    
	public int deleteOldContacts(String nidGuid, String orgGuid, long timestamp) {
		if ( null != nidGuid && nidGuid.length() != 0 ) {
			String args =
				"nid_guid=" + DatabaseUtils.sqlEscapeString(nidGuid) + " AND " +
				"sync_time<" + timestamp + " AND "+
				"item_type="+DatabaseUtils.sqlEscapeString("Contact");
			
			if (null != orgGuid && orgGuid.length() > 0) {
				args += (" AND organization_guid=" + DatabaseUtils.sqlEscapeString(orgGuid));
			}
			
			int ret = getDb().delete("related_contacts", args, null);

			if (ret > 0) {
				Log.w("DbAdapter", "Deleted " + ret + " item(s) not sync'ed from table related_contacts and NID " + nidGuid + ": " + timestamp);
			}

			deleteUnusedContacts();
			
			return ret;
		}
		
		return 0;
	}
	
	public void saveContacts(ArrayList<Contact> contacts, String nidGuid, long nidUserKey, String orgGuid, long orgKey, long project_key, long item_key, String itemType, HashSet<String> alreadySynced) {
        if (contacts != null && contacts.size() != 0)
            for (Contact contact : contacts)
                saveContact(contact, nidGuid, nidUserKey, orgGuid, orgKey, project_key, item_key, itemType, alreadySynced);
    }
    
    protected void deleteUnusedContacts() {
		String unusedContacts = "_id in ("
			+ "select contacts._id from contacts left join related_contacts on " +
			"contacts.contact_id = related_contacts.contact_id" +
			" where related_contacts.contact_id is null" +
		")";
		try {
			int ret = getDb().delete("contacts", unusedContacts, null);
			if (ret > 0) {
				Log.w("DbAdapter", "Deleted " + ret + " contact(s) that have no related contact.");
			}
		}
		finally {
			closeCursor(null);
		}
	}
    
    public Cursor getProjectTeamMemberCursor(ProjectTeamMember projectTeamMember) {
    	return getProjectTeamMemberCursor(projectTeamMember.getNidGuid(), projectTeamMember.getGuid());
    }
    
    public Cursor getProjectTeamMemberCursor(String nidGuid, String guid) {
        return getDb().query(true, "project_team_members", null, 
            "nid_guid=? AND guid=?", new String[] {nidGuid, guid}, null, null, null, null);
    }

	public long insertProjectTeamMember(ProjectTeamMember projectTeamMember) {
        ContentValues values = projectTeamMember.getContentValues();
        long key = getDb().insert("project_team_members", null, values);
        projectTeamMember.setId(key);
        return key;
    }
    
    public int updateProjectTeamMember(ProjectTeamMember projectTeamMember) {
        ContentValues values = projectTeamMember.getContentValues();
        String args[] = {projectTeamMember.getNidGuid(), projectTeamMember.getGuid()};
        int rows = getDb().update("project_team_members", values, "nid_guid=? AND guid=?", args);
        return rows;
    }
    
	public long saveProjectTeamMember(ProjectTeamMember projectTeamMember) {
		Cursor cursor = null;
        try {
            cursor = getProjectTeamMemberCursor(projectTeamMember);
            if ( null == cursor || !cursor.moveToFirst() ) {
                throw new Exception("Project Team Member not found.");
            }
        }  catch (Exception e) {
            return insertProjectTeamMember(projectTeamMember);
        } finally {
          closeCursor(cursor);
        }
		return updateProjectTeamMember(projectTeamMember);
	}
    
    public ProjectTeamMember getProjectTeamMember(String guid, String nidGuid) {
        Cursor cursor = null;
        try {
            cursor = getProjectTeamMemberCursor(nidGuid, guid);
            if ( null != cursor && cursor.moveToFirst() ) {
                return new ProjectTeamMember(cursor);
            } else {
                return null;
            }
        } finally {
            closeCursor(cursor);
        }
    }
	
    public Cursor getProjectTeamGroupMemberCursor(ProjectTeamGroupMember projectTeamGroupMember) {
    	return getProjectTeamGroupMemberCursor(projectTeamGroupMember.getNidGuid(), projectTeamGroupMember.getGuid());
    }

    public Cursor getProjectTeamGroupMemberCursor(String nidGuid, String guid) {
        return getDb().query(true, "project_team_group_members", null, 
            "nid_guid=? AND guid=?", new String[] {nidGuid, guid}, null, null, null, null);
    }
}
