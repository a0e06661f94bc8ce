package com.Sydavio.Core.Activities;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.GenericCursorLoader;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.Utilities.JavaUtils;

/** 
 * Represents the implementation of the dialog for choosing an extended 
 * property value.
 *
 * View_Top:
 * +---------------------------------------+ 
 * + Extended Property Name                +
 * +---------------------------------------+
 * + <LV> Property values                  +
 * +---------------------------------------+
 * + <Clear Filter>                        +
 * +---------------------------------------+
 */
public abstract class ExtendedPropertyChooserDialogBase extends SydavioDialogFragment 
implements AdapterView.OnItemClickListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Tag used for this dialog's log entries.
     */
    private static final String TAG = "ExtendedPropertyChooserDialog";
    
    /**
     * Argument keys. The two OTHER_FILTER arrays are index-aligned: the value at position i
     * belongs to the property id at position i.
     */
    protected static final String EXTENDED_PROPERTY_ID = "ExtendedPropertyId";
    protected static final String EXTENDED_PROPERTY_NAME = "ExtendedPropertyName";
    protected static final String OTHER_FILTER_PROPERTY_IDS = "OtherFilterPropertyIds";
    protected static final String OTHER_FILTER_VALUES = "OtherFilterValues";
    
    public interface OnDialogDoneListener {
        /**
         * This callback will be executed when the user selects a specific value from the list.
         * @param extendedPropertyId ID of the extended property that the value corresponds to
         * @param value New value of the extended property selected by the user
         */
        void onDialogDone(long extendedPropertyId, String value);
        /**
         * This callback will be executed when the user clears the filter for the given extended property.
         * @param extendedPropertyId ID of the extended property that should no longer be filtered on
         */
        void onFilterCleared(long extendedPropertyId);
    }
    
    /**
     * Created in onCreate with no cursor and filled when the loader delivers data.
     */
    private CustomExtendedPropertyCursorAdapter _propertiesAdapter;

    /**
     * Creates and inflates the layout for the dialog.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(getDialogLayoutResourceId(), container, false);
        
        Bundle extras = getArguments();
        String extendedPropertyName = extras.getString(EXTENDED_PROPERTY_NAME);
        
        Dialog dialog = getDialog();
        dialog.setTitle(extendedPropertyName);
        
        final TextView titleFilterName = view.findViewById(getDialogTitleResourceId());
        titleFilterName.setText(extendedPropertyName);

        final ListView listView = view.findViewById(getListViewResourceId());
        // Uses the adapter created in onCreate, which runs before onCreateView.
        listView.setAdapter(_propertiesAdapter);
        listView.setOnItemClickListener(this);
        
        final Button clearFilterButton = view.findViewById(getClearButtonResourceId());
        clearFilterButton.setOnClickListener(this);
        
        return view;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        
        // The adapter starts with a null cursor; onLoadFinished supplies the data.
        _propertiesAdapter = new CustomExtendedPropertyCursorAdapter(
                getActivity().getApplicationContext(),
                getListItemLayoutResourceId(),
                null,
                getListItemTextFieldResourceId(),
                0);
        
        int loaderId = DbAdapter.LoaderIds.getExtendedPropertyChooser();
        // Uses the activity's LoaderManager with a shared id, so an existing loader with that id
        // is reused rather than created anew.
        getActivity().getLoaderManager().initLoader(loaderId, null, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new GenericCursorLoader(getActivity(), new GenericCursorLoader.LoadCursorCallback() {
            @Override
            public Cursor LoadData(Context context) {
                // Arguments are read on each load rather than captured when the loader is created.
                JavaUtils.setCurrentThreadName(TAG, "LoadData getUniqueExtendedPropertyValues");
                
                DbAdapter dbAdapter = DbAdapter.getInstance();
                Project project = dbAdapter.getCurrentProject();

                Bundle b = getArguments();
                long extendedPropertyId = b.getLong(EXTENDED_PROPERTY_ID);
                long[] otherFilterPropertyIds = b.getLongArray(OTHER_FILTER_PROPERTY_IDS);
                String[] otherFilterValues = b.getStringArray(OTHER_FILTER_VALUES);

                // If the other filter values were specified, we have to apply them.
                if (otherFilterPropertyIds != null && otherFilterPropertyIds.length != 0 &&
                        otherFilterValues != null && otherFilterValues.length != 0 &&
                        otherFilterPropertyIds.length == otherFilterValues.length) {
                    return dbAdapter.getUniqueExtendedPropertyValuesFiltered(project.getId(), 
                            extendedPropertyId, otherFilterPropertyIds, otherFilterValues);
                } else {
                    return dbAdapter.getUniqueExtendedPropertyValues(project.getId(), extendedPropertyId);
                }
            }
        });
    }
    
    /**
     * Called when the loader has finished loading its data.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (_propertiesAdapter != null) {
            // swapCursor leaves closing the old cursor to the loader, which owns it.
            _propertiesAdapter.swapCursor(data);
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (_propertiesAdapter != null) {
            _propertiesAdapter.swapCursor(null);
        }
    }
    
    /**
     * Called when a specific value of an extended property is selected by the user.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapter, final View v, final int position, final long id) {
        // Positions match the current cursor rows, so the cursor is moved before the "value"
        // column is read.
        Cursor extendedPropertyCursor = _propertiesAdapter.getCursor();
        extendedPropertyCursor.moveToPosition(position);
        
        String extendedPropertyValue = extendedPropertyCursor.getString(extendedPropertyCursor.getColumnIndex("value"));
        
        Bundle b = getArguments();
        long extendedPropertyId = b.getLong(EXTENDED_PROPERTY_ID);
        
        // The target fragment must implement OnDialogDoneListener. Otherwise the cast throws, and
        // a missing target fails on the call.
        OnDialogDoneListener targetFragment = (OnDialogDoneListener)getTargetFragment();
        targetFragment.onDialogDone(extendedPropertyId, extendedPropertyValue);
        
        dismiss();
    }

    /**
     * Called when the user clears the filter.
     */
    @Override
    public void onClick(View v) {
        Bundle b = getArguments();
        long extendedPropertyId = b.getLong(EXTENDED_PROPERTY_ID);
        
        // Same target fragment contract as onItemClick, reporting a cleared filter instead of a
        // value.
        OnDialogDoneListener targetFragment = (OnDialogDoneListener)getTargetFragment();
        targetFragment.onFilterCleared(extendedPropertyId);
        
        dismiss();
    }
    
    private static class CustomExtendedPropertyCursorAdapter extends SimpleCursorAdapter {
        private final int _textFieldResourceId;
        
        public CustomExtendedPropertyCursorAdapter(Context context, int layoutResourceId, Cursor cursor, int listItemTextFieldResourceId, int flags) {
            // Maps the single "value" column onto the list item's text field.
            super(context, layoutResourceId, cursor, new String[] { "value" }, new int[] { listItemTextFieldResourceId }, flags);
            
            _textFieldResourceId = listItemTextFieldResourceId;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            
            TextView textField = (TextView)view.findViewById(_textFieldResourceId);
            
            // Blank values display as "<Empty>" only on screen. onItemClick still returns the raw
            // cursor value.
            if (isFilterEmpty(textField.getText().toString())) {
                textField.setText(ExtendedPropertyChooserDialogBase.getEmptyFilterText());
            }
            
            return view;
        }
    }
    
    /**
     * null, "" and "   " all count as empty.
     */
    public static boolean isFilterEmpty(final String filter) {
        return filter == null || filter.trim().length() == 0;
    }
    
    public static String getEmptyFilterText() {
        return "<Empty>";
    }
    
    /**
     * Return the layout resource identifier of the dialog to be shown.
     */
    protected abstract int getDialogLayoutResourceId();
    /**
     * Returns the dialog title view resource identifier.
     */
    protected abstract int getDialogTitleResourceId();
    /**
     * Returns the listview view resource identifier for the items in the list.
     */
    protected abstract int getListViewResourceId();
    /**
     * Returns the layout resource identifier for the items in the list.
     */
    protected abstract int getListItemLayoutResourceId();
    /**
     * Returns the list item text view resource identifier.
     */
    protected abstract int getListItemTextFieldResourceId();
    /**
     * Returns the clear button view resource identifier.
     */
    protected abstract int getClearButtonResourceId();

    /**
     * This dialog supplies no server name.
     */
    @Override
    protected String getNixServerName() {
        return null;
    }
}
