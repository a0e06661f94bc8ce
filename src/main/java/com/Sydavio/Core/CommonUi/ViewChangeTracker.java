package com.Sydavio.Core.CommonUi;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Records which registered fields have been edited, keyed by a caller-supplied id. Edits are
 * ignored until trackChanges() is called.
 */
public class ViewChangeTracker 
{

	private boolean _trackingChanges = false;
	private HashMap<Integer, Boolean> _changedFields;
    private static final String STATE_KEYS = "keys";
		
	public ViewChangeTracker() 
    {
		_changedFields = new HashMap<Integer, Boolean>();
	}
	
	// Registers the view so it's changes can be tracked
	public void registerView(int id, TextView view)
	{
		// The view no longer saves and restores its own text, so the platform's restore cannot
		// fire the watcher and look like an edit. Changed flags are carried by
		// saveState/restoreSavedState instead.
		view.setSaveEnabled( false );
		view.addTextChangedListener(new EditTextChangeWatcher(id));
	}
		
	// Indicates the start of change tracking. This is used to prevent change tracking
	// while data is being loaded from the database
	public void trackChanges()
	{
		_trackingChanges = true;
	}
	
	// Adds a change to the data
	public void addChange(int id)
	{
		// Before trackChanges(), edits such as loading values are dropped. This class has no call
		// that turns tracking off again.
		if (_trackingChanges)
			_changedFields.put(id, true);
	}
	
	// Determines if the field was changed 
	public boolean hasChanged(int id)
	{
		if (!_changedFields.containsKey(id))
			return false;
		
		// Values are only ever stored as primitive booleans, so get never returns null here and
		// unboxing cannot throw.
		return _changedFields.get(id);		
	}
		
	// Determines if the any field was changed 
	public boolean hasAnyChanges()
	{
		Iterator<Map.Entry<Integer, Boolean>> it = _changedFields.entrySet().iterator();
		while (it.hasNext())
		{
			if (it.next().getValue())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Each id is written as a boolean under its decimal string, e.g. id 42 under "42", alongside
	 * the id array under "keys". Field ids therefore share the bundle's key space with any other
	 * entries.
	 */
	public void saveState(Bundle outState)
	{
		// Store the "keys" to the changed fields collection
		Set<Integer> keyset = _changedFields.keySet();
		int[] keys = new int[keyset.size()];
		int index = 0;
		for (Integer i : keyset)
		{
			keys[index] = i;
			// Store the value of each field under its own key
			String key = Integer.toString(i);
			outState.putBoolean(key, _changedFields.get(i));
			index++;
		}
		outState.putIntArray(STATE_KEYS, keys);
	}
	
	public void restoreSavedState(Bundle saveInstanceState)
	{
		// Only restore if saveInstanceState is valid and there is a saved keys
		// array. If saveState was never called, then a valid saveInstanceState
		// might be being passed in, but it doesn't contain a keys array.
		if (   (saveInstanceState != null) 
			&& (saveInstanceState.containsKey(STATE_KEYS)) )
		{
			// Initialize changed fields from saveInstanceState
			int[] restoredKeys = saveInstanceState.getIntArray(STATE_KEYS);
			// containsKey can be true while the stored array is null. In that case this throws
			// NullPointerException instead of restoring nothing.
			Objects.requireNonNull(restoredKeys);
			for (int i : restoredKeys) {
				// Restore the value stored under each key
				String key = Integer.toString(i);
				// getBoolean gives false if the per-id entry is absent.
				boolean changed = saveInstanceState.getBoolean(key);
				// Restored flags are merged into the map without clearing it. The tracking flag is
				// not restored, so trackChanges() must still be called.
				_changedFields.put(i, changed);
			}
		}
	}

	
	public String toString()
	{
		return _changedFields.toString();
		
	}
	
	private class EditTextChangeWatcher implements TextWatcher 
	{
		private int _viewId;
		public EditTextChangeWatcher(int viewId) 
		{
			_viewId = viewId;
		}
		@Override
		public void afterTextChanged(Editable s) 
		{
					
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) 
		{
						
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) 
		{
			// Fires for every text change, including setText during loading. Only the
			// _trackingChanges check in addChange filters those out.
			addChange(_viewId);
		}
	}

}
