/*
 * Shows a list of stored error records and lets the user clear them or jump to the item that
 * caused one. When a non-negative project id is passed as an argument, the list shows that
 * project's download errors; otherwise it shows the current user's upload errors. onCreateDialog
 * reads the arguments and checks for a server name and a current user, onCreateView inflates the
 * subclass-supplied layout, and onResume builds the adapter and loads the cursor. Clicks on rows
 * and buttons all go to onClick, and closing after a deletion reports back through
 * OnDialogDoneListener. Subclasses supply the layout resource ids, the target intents and the
 * dialog style.
 */
package com.Sydavio.Core.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.Sydavio.Core.CommonUi.AdapterSelectionManager;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Error;
import com.Sydavio.Core.SydavioItems.Item;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.Space;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.R;
import com.Sydavio.Core.Utilities.DateTimeUtils;

import java.util.Objects;

/** 
 * View_Top:
 * +---------------------------------------+ 
 * + Errors                                +
 * + [clear all] [close]                   +
 * +---------------------------------------+
 * + <LV>                                  + 
 * +---------------------------------------+
 */
public abstract class ErrorsDialog extends SydavioDialogFragment implements View.OnClickListener{
    public static final String TAG = "ErrorsDialog";
    
    /**
     * Set only when the attached context is a SydavioActivity, and cleared in onDetach, so it is
     * null outside attachment.
     */
    protected SydavioActivity _activity;
    private DbAdapter _dbAdapter;
    /**
     * Always this instance; the inner adapter hands it to each row and clear icon as their click
     * listener.
     */
    private ErrorsDialog _thisDialog;
    private User _user;
    
    /**
     * True in download mode, which is chosen when the project id argument is 0 or more.
     */
    private boolean _downloading;
    public static interface OnDialogDoneListener{
        void onDialogDone();
    }
    private LayoutInfoDialog _layoutInfoDialog;
    private long _projectId;
    private String _message;
    private String _nixServerName;
    /**
     * Set by single-row deletions so that closing the dialog tells the caller the data changed.
     */
    private boolean _errorsDeleted = false;
    /**
     * Latched by any click that dismisses the dialog, so later clicks before it closes are
     * ignored.
     */
    private boolean _clicked = false;
    /**
     * Argument bundle keys read in onCreateDialog.
     */
    protected static final String PROJECT_ID = "projectId";
    protected static final String MESSAGE = "message";
    protected static final String NIX_SERVER_NAME = "nixServerName";
    private View _v;
    private Cursor _errorsCursor;
    private ListView _listView;
    private Button _clearErrors;
    private LayoutInfoListItem _layoutInfoListItem = null;
    private ErrorsAdapter _adapter;

    public ErrorsDialog() {
        super();
        setStyle(0, getStyle());
    }
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof SydavioActivity)
            _activity = (SydavioActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
        }catch(Exception e){
            UiUtils.displayError(TAG, "There was a problem creating this dialog." , _activity, e);
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        try{
            Bundle b = getArguments();
            // A missing project id falls back to -1, which selects upload mode; for example, 0
            // gives download mode and -1 gives upload mode.
            _projectId = b.getLong(PROJECT_ID, -1);
            _message = b.getString(MESSAGE);
            _nixServerName = b.getString(NIX_SERVER_NAME);
            _downloading = _projectId >= 0;
            // Both layout infos are fetched before the early returns below, so onCreateView can
            // still find its ids after a dismiss.
            _layoutInfoDialog = getLayoutInfoDialog();
            _layoutInfoListItem = getLayoutInfoListItem();
            _dbAdapter = DbAdapter.getInstance();
            _thisDialog = this;
            // Without a server name the user is sent to preferences and then to login, and the
            // dialog closes without looking up a user.
            if(_nixServerName == null || _nixServerName.length() == 0){
                _activity.startPreferenceActivity(_activity);
                _activity.startLoginActivity(_activity);
                dismiss();
                return dlg;
            }
            // Upload mode later queries by this user, so with no current user the dialog sends the
            // user to login and closes.
            _user = _dbAdapter.getUserCurrent();
            if(_user == null){
                _activity.startLoginActivity(_activity);
                dismiss();
                return dlg;
            }
        } catch (Exception e) {
            UiUtils.displayError(TAG, "There was a problem in onCreateDialog." , _activity, e);
        }
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Needs _layoutInfoDialog, which onCreateDialog must have set first.
        _v = inflater.inflate(_layoutInfoDialog.layout, container, false);
        Dialog dialog = getDialog();
        dialog.setTitle(R.string.errorsDialogTitle);

        TextView tv = (TextView)_v.findViewById(_layoutInfoDialog.errorsTextViewMessage);
        if(_message != null && _message.length() > 0){
            tv.setText(_message);
            tv.setVisibility(View.VISIBLE);
        }else{
            tv.setVisibility(View.GONE);
        }
        _clearErrors = (Button)_v.findViewById(_layoutInfoDialog.errorsClearErrors);
        _clearErrors.setOnClickListener(this);
        final Button btn = (Button)_v.findViewById(_layoutInfoDialog.errorsCloseDialog);
        btn.setOnClickListener(this);
        // The list must use the platform id android.R.id.list in the subclass layout.
        _listView = (ListView)_v.findViewById(android.R.id.list);
        registerForContextMenu(_listView);
        
        return _v;
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // These column-to-view mappings go to the SimpleCursorAdapter constructor, but getView
        // below fills every view itself and never calls the superclass binding.
        String[] from = {"user_key", "project_key", "item_type", "item_key", "error_type", "error_msg"};
        int[] to = {_layoutInfoListItem.errorsTextViewUser, _layoutInfoListItem.errorsTextViewProject, _layoutInfoListItem.errorsTextViewItemType, _layoutInfoListItem.errorsTextViewItem, 
                _layoutInfoListItem.errorsTextViewErrorType, _layoutInfoListItem.errorsTextViewErrorMessage};
        // On the first resume the cursor is still null; updateErrorsList then supplies the real
        // one.
        _adapter = new ErrorsAdapter(_activity, _layoutInfoListItem.layout, _errorsCursor, from, to, _downloading);
        _listView.setAdapter(_adapter);
        AdapterSelectionManager asm = _adapter.getAdapterSelectionManager();
        asm.setBackgroundDrawables(
                    ContextCompat.getDrawable(_activity, R.drawable.mainlist_background_selected), 
                    ContextCompat.getDrawable(_activity, R.drawable.mainlist_background_unselected));

        // Boxed to a Long and read back by the clear-all branch of onClick as the project whose
        // download errors it deletes.
        _clearErrors.setTag(_projectId);
        updateErrorsList();
    }

    private void updateErrorsList() {
        // The previous cursor is closed before a new query replaces it, so repeated resumes or
        // deletions do not leave cursors open.
        DbAdapter.closeCursor(_errorsCursor);
        if(_downloading)
            _errorsCursor = _dbAdapter.getErrorsDownload(_projectId);
        else{
            // Upload errors are fetched for the current user with -1 as the second argument, and
            // the clear-all button is hidden because that action only deletes download errors.
            _errorsCursor = _dbAdapter.getErrorsUpload(_user, -1L);
            _clearErrors.setVisibility(View.GONE);
        }
        // changeCursor swaps the adapter's data, so rows reflect deletions made just before this
        // call.
        _adapter.changeCursor(_errorsCursor);
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        _activity = null;
        super.onDetach();
    }
    
	@Override
	public void onDestroy() {
		try{
            // The cursor is closed here because the adapter does not close its last cursor when
            // the fragment goes away.
            DbAdapter.closeCursor(_errorsCursor);
		    super.onDestroy();
		}catch(final Exception e){
		    Log.e(TAG, "Error in onDestroy.", e);
		}
	}

    @Override
	public void onClick(View v) {
        if(_clicked)
            return;
        int id = v.getId();
        // Row and clear-icon views come from the list item layout, but their ids are matched
        // against LayoutInfoDialog, so a subclass must give both infos the same ids for these
        // branches to fire.
        if(id == _layoutInfoDialog.errorsImageButtonClear){
            // The tag is the Error that getView stored on the clear icon.
            Error error = (Error)v.getTag();
            Log.w(TAG, "Deleting Error: " + error.toString());
            _dbAdapter.deleteError(error.getId());
            // This branch leaves the dialog open, so _clicked is not latched and more rows can
            // still be cleared.
            _errorsDeleted = true;
            updateErrorsList();
        }else
        if(id == _layoutInfoDialog.errorsLinearLayout){
            _clicked = true;
            Error error = (Error)v.getTag();
            Log.w(TAG, "Navigate to source of error: " + error.toString());
            // A null item, or a file item, makes navigateToItem start nothing, but the dialog
            // still closes.
            Item item = getSydavioItem(_dbAdapter, error);
            navigateToItem(_activity, _dbAdapter, item);
            dismiss();
        }else
        if(id == _layoutInfoDialog.errorsClearErrors){
            _clicked = true;
            long projectId = (Long)v.getTag();
            Log.w(TAG, "Deleting Download Errors: " + projectId);
            _dbAdapter.deleteDownloadErrors(projectId);
            // Clear-all always notifies, while close notifies only if single rows were deleted.
            notifyCaller();
            dismiss();
        }else
        if(id == _layoutInfoDialog.errorsCloseDialog){
            _clicked = true;
            if(_errorsDeleted)
                notifyCaller();
            dismiss();
        }
    }

    private void notifyCaller() {
        // Looks up the host activity at call time rather than using _activity, and only notifies
        // it if it implements OnDialogDoneListener.
        final Activity activity = getActivity();
	    if (activity instanceof OnDialogDoneListener)
	        ((OnDialogDoneListener) activity).onDialogDone();
	    else
	        Log.w(TAG, "The activity is not listening to me...");
    }

    /**
     * Looks up the project, space or file that an error points at by its item type and item id.
     * Any failure, including an unsupported type, is logged and gives null, so callers must handle
     * null. getView calls this for every row it binds.
     */
    public Item getSydavioItem(final DbAdapter dbAdapter, final Error error) {
        Item item = null;
        try {
            long id = error.getItemId();
            // Error item types: 0 = project, 1 = space, 4 = file
            switch(error.getErrorItemType()){
            case DbAdapter.Errors.ErrorItemType.Project:
                item = dbAdapter.getProject(id);
                break;
            case DbAdapter.Errors.ErrorItemType.Space:
                item = dbAdapter.getSpace(id);
                break;
            case DbAdapter.Errors.ErrorItemType.File:
                item = dbAdapter.getFileByKey(id);
                break;
            default:
                throw new NoSuchFieldException("Unsupported error item type: " + error.getErrorItemType());
            }
        } catch (Exception e) {
            Log.w(TAG, "Error getting item associated with error " + error.getId());
        }
        return item;
    }
    
    /**
     * Calls startActivity.
     * 
     * @param context
     * @param dbAdapter
     * @param item
     * @return true if navigation is supported else false
     */
    protected boolean navigateToItem(final Context context, final DbAdapter dbAdapter, final Item item) {
        // Only spaces and projects can be opened, so a file or null item returns false.
        boolean rval = false;
        try {
            if (item instanceof Space) {
                final Space space = (Space) item;
                // The current space is stored before the activity starts, and the
                // displayCurrentItem extra asks that activity to show it.
                dbAdapter.setCurrentSpace(space.getGuid());
                final Intent intent = getSpacesActivityIntent();
                if(intent != null){
                    intent.putExtra("displayCurrentItem", true);
                    context.startActivity(intent);
                }
                // True is returned even when the subclass gives no intent, so the result means the
                // item type is supported, not that an activity was started.
                rval = true;
            } else if (item instanceof Project) {
                final Project project = (Project) item;
                // The project becomes current in the same way as a space, with the extra flag
                // passed as true.
                dbAdapter.setCurrentProject(project.getGuid(), true);
                final Intent intent = getProjectsActivityIntent();
                if(intent != null){
                    intent.putExtra("displayCurrentItem", true);
                    context.startActivity(intent);
                }
                rval = true;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error getting intent associated with error for this item: " + item.getFullName());
        }
        return rval;
    }
    
    /**
     * Binds one Error per cursor row and wires its row and clear icon back to the dialog's
     * onClick.
     */
    private class ErrorsAdapter extends SimpleCursorAdapter{
        private Context _context;
        private AdapterSelectionManager _selectionManager;
        /**
         * Copy of the dialog's mode, fixed when the adapter is built.
         */
        private boolean _downloading;
        public ErrorsAdapter(final Context context, final int layout, final Cursor c, final String[] from, final int[] to, final boolean downloading) {
            super(context, layout, c, from, to);
            _selectionManager = new AdapterSelectionManager();
            _context = context;
            _downloading = downloading;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            // Recycled rows are reused, and a new row is inflated without a parent.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Objects.requireNonNull(inflater);
                v = inflater.inflate(_layoutInfoListItem.layout, null);
            }
            Cursor c = getCursor();
            // The cursor is moved to this row before the Error is built from its current position.
            c.moveToPosition(position);
            Error error = new Error(c);
            
            TextView tvUser = (TextView)v.findViewById(_layoutInfoListItem.errorsTextViewUser);
            TextView tvProject = (TextView)v.findViewById(_layoutInfoListItem.errorsTextViewProject);
            TextView tvItemType = (TextView)v.findViewById(_layoutInfoListItem.errorsTextViewItemType);
            TextView tvItem = (TextView)v.findViewById(_layoutInfoListItem.errorsTextViewItem);
            TextView tvTime = (TextView)v.findViewById(_layoutInfoListItem.errorsTextViewTime);
            TextView tvErrorMsg = (TextView)v.findViewById(_layoutInfoListItem.errorsTextViewErrorMessage);
            ImageView ivClear = (ImageView)v.findViewById(_layoutInfoListItem.errorsImageButtonClear);
            // The user view is the only one checked for null, so the other list item ids must
            // exist in the layout.
            if(tvUser != null){
                User user = error.getUser(_dbAdapter);
                if(user != null)
                    tvUser.setText(user.toString());
                else
                    tvUser.setText(" ");
            }
            
            // The project view is left unchanged when the error has no project.
            Project project = error.getProject(_dbAdapter);
            if(project != null)
                tvProject.setText(project.getFullName());
            // The modified time of the error is shown in short date and time form.
            tvTime.setText(DateTimeUtils.toDateTimeShort(error.getModified()));
            tvItemType.setText(error.getErrorItemTypeString());
            Item item = getSydavioItem(_dbAdapter, error);
            if(item != null)
                tvItem.setText(item.getFullName());
            else{
                // A missing item shows a fixed string instead of a name and is logged.
                tvItem.setText(R.string.errorsItemNotFound);
                Log.w(TAG, "item for which there is an error was not found!");
            }
            tvErrorMsg.setText(error.getErrorMsg());

            // Set this data to the ImageView tag so we can process the click later
            if(_downloading){
                // In download mode every row is for the same project and user, so both columns are
                // hidden and the clear icon is enabled with this row's Error as its tag.
                View tvUserBlank = v.findViewById(_layoutInfoListItem.errorsTextViewUser);
                if(tvUserBlank != null)
                    tvUserBlank.setVisibility(View.GONE);
                v.findViewById(_layoutInfoListItem.errorsTextViewProject).setVisibility(View.GONE);
                ivClear.setOnClickListener(_thisDialog);
                ivClear.setTag(error);
            }else
                ivClear.setVisibility(View.GONE);
            v.setOnClickListener(_thisDialog);
            v.setTag(error);
            // Applies the selected or unselected background set in onResume to this position.
            _selectionManager.updateListItemView(v, position);
            return v;
        }
        public AdapterSelectionManager getAdapterSelectionManager(){
            return _selectionManager;
        }
    }
    /**
     * Resource ids for the dialog layout and its controls, supplied by getLayoutInfoDialog.
     */
    protected class LayoutInfoDialog{
        public int layout;
        public int errorsTextViewMessage;
        public int errorsImageButtonClear;
        public int errorsLinearLayout;
        public int errorsClearErrors;
        public int errorsCloseDialog;
    }
    /**
     * Resource ids for one list row. errorsTextViewErrorType appears only in the adapter's column
     * mapping, and getView does not fill it.
     */
    protected class LayoutInfoListItem{
        public int layout;
        public int errorsTextViewUser;
        public int errorsTextViewProject;
        public int errorsTextViewItemType;
        public int errorsTextViewItem;
        public int errorsTextViewTime;
        public int errorsTextViewErrorType;
        public int errorsTextViewErrorMessage;
        public int errorsImageButtonClear;
    }
    /**
     * Provide a layout info object describing the layout information
     * for the dialog.
     * 
     * @return
     */
    protected abstract LayoutInfoDialog getLayoutInfoDialog();
    /**
     * Provide a layout info object describing the layout information
     * for each list item in this dialog.
     * 
     * @return
     */
    protected abstract LayoutInfoListItem getLayoutInfoListItem();
    /**
     * Provides an SpacesActivity Intent
     * 
     * @return Intent or null if unsupported
     */
    protected abstract Intent getSpacesActivityIntent();
    /**
     * Provides an ProjectsActivity Intent
     * 
     * @return Intent or null if unsupported
     */
    protected abstract Intent getProjectsActivityIntent();
    /**
     * Returns the dialog style. @see DialogFragment#STYLE_NORMAL, #STYLE_NO_INPUT, #STYLE_NO_FRAME, or #STYLE_NO_TITLE
     * @return
     */
    public abstract int getStyle();
    

	/**
	 * Returns the server name from the arguments, which is null until onCreateDialog has run.
	 */
	@Override
	protected String getNixServerName() {
		return _nixServerName;
	}
}
