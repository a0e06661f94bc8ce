/*
 * Shows the contacts, companies and project-team groups from the local database in an alphabetised
 * list, loaded through a single cursor loader and bound by the nested ContactsAdapter. A tapped
 * row, or the item restored after a load, is passed to a mediator supplied by the host activity,
 * which shows its details. Before each load, refreshUI may first show a terms-and-conditions
 * dialog; accepting it starts the load, and declining it switches the activity to the projects
 * tab. While the fragment is resumed, a broadcast receiver follows download progress, updates the
 * empty-list views and refreshes the list once team members for the relevant project arrive.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.Sydavio.Core.Activities.TermsAndConditionsDialog.OnTermsAndConditionsAcceptedListener;
import com.Sydavio.Core.Activities.TermsAndConditionsDialog.TermsAndConditionsInfo;
import com.Sydavio.Core.CommonUi.AdapterSelectionManager;
import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.GenericCursorLoader;
import com.Sydavio.Core.SydavioItems.Contact;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.User;
import com.Sydavio.Core.Search.SearchParams;
import com.Sydavio.Core.Utilities.JavaUtils;
import com.Sydavio.Core.Utilities.SydavioTimingLogger;
import com.Sydavio.ProjectTeams.Activities.ContactsActivity.ContactsMediator;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.DownloadService;
import com.Sydavio.ProjectTeams.Log;
import com.Sydavio.ProjectTeams.SydavioItems.ContactListItem;
import com.Sydavio.ProjectTeams.R;

/**
 * The host activity must be a ContactsActivity that also implements ContactsMediatorContainer,
 * because both casts are made without checks; onActivityCreated must run before any load, since it
 * sets _activity and _loaderManager.
 */
public class ContactListFragment  extends Fragment implements OnItemClickListener, OnClickListener, OnTermsAndConditionsAcceptedListener, LoaderManager.LoaderCallbacks<Cursor>
{
	///////////////////////////////////////////////////////////////////////////////////////////////////

	public static final String TAG = "ContactListFragment";
	private DbAdapter _dbAdapter;
	private ContactsActivity _activity;
	private ContactsAdapter _contactsAdapter;
	private View _emptyLabelGroup;
	private TextView _emptyTitle;
	private TextView _emptySecondary;
	private ProgressBar _progressBar;
	private TextView _titleTextView;
	/**
	 * Created and registered in onResume, then unregistered and nulled in onPause, so it exists
	 * only while the fragment is resumed.
	 */
	private DownloadServiceReceiver _downloadServiceReceiver;
	/**
	 * Non-null while a terms dialog is up, or when one is found again by tag in onCreate; while it
	 * is set, refreshUI starts no load.
	 */
	private TermsAndConditionsDialog _termsAndConditionsDialog;
	/**
	 * Null until onActivityCreated, so reloadContactList does nothing before then.
	 */
	private LoaderManager _loaderManager;
	
	/**
	 * Item restored from saved state; getItemToSelect returns it once and then clears it, so later
	 * loads fall back to the mediator's item.
	 */
	private ContactListItem _savedCli = null;
	
	private User _user;
	
	/**
	 * Rewritten by the loader callback on every load and passed to the query as its sort flag.
	 */
	private boolean _sortListByLastName;
	
	
	public static final String SAVED_CLI = "SAVED_CLI";
	/**
	 * The same tag shows the dialog in refreshUI and finds it again in onCreate after the fragment
	 * is re-created.
	 */
	public static final String TERMS_AND_CONDITIONS_FRAGMENT_TAG = "TERMS_AND_CONDITIONS_FRAGMENT_TAG";
	

	///////////////////////////////////////////////////////////////////////////////////////////////////

	public static ContactListFragment newInstance()
	{
		return new ContactListFragment();
	}
	

	///////////////////////////////////////////////////////////////////////////////////////////////////

	public static class ContactsAdapter extends CursorAdapter implements SectionIndexer
	{
		/**
		 * The adapter builds a ContactListItem per row, adds letter section headers and
		 * fast-scroll sections, and highlights one selected row.
		 */
		private final Context _context;
		private final DbAdapter _dbAdapter;
		/**
		 * When true, each row is parsed into a Contact first; the fragment passes false, so rows
		 * are read straight into ContactListItem.
		 */
		private boolean _isContactsCursor;
		private boolean _showSectionHeaders;
		private boolean _showSecondaryText;
		/**
		 * Remembers the highlighted position and applies one of the two backgrounds set in the
		 * constructor to each row view in getView.
		 */
		private final AdapterSelectionManager _selectionManager = new AdapterSelectionManager();
		private boolean _sortListByLastName = false;
		/**
		 * Both preferences are copied in the constructor and read again on every swapCursor, so
		 * they follow the settings as of the latest cursor.
		 */
		private boolean _viewLastNameFirst = false;
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		
		public ContactsAdapter(Context context, DbAdapter dbAdapter,
			Cursor cursor, boolean isContactsCursor, int flags, boolean showSectionHeaders, boolean showSecondaryText, OnClickListener onClickListener)
		{
			super(context, cursor, flags);
			
			_context = context;
			_dbAdapter = dbAdapter;
			_isContactsCursor = isContactsCursor;
			_showSectionHeaders = showSectionHeaders;
			_showSecondaryText = showSecondaryText;

			_sortListByLastName = SydavioActivity.getPreferenceSortListByLastName( _context );
			_viewLastNameFirst = SydavioActivity.getPreferenceViewContactNamesAsLastNameFirst( _context );
			
			_selectionManager.setBackgroundDrawables(
				context.getResources().getDrawable(R.drawable.notelistitembackgroundselected),
				context.getResources().getDrawable(R.drawable.notelistitembackgroundunselected));
			
			// The fragment passes a null cursor here, so no indexer exists until the first
			// non-null cursor arrives through swapCursor.
			initializeSectionHeaders( cursor );
		}

		//////////////////////////////////////////////////////////////////////////////////////////////
		
		private AlphabetIndexer alphaIndexer;
		
		/**
		 * Does nothing when headers are off; otherwise it builds the indexer on the first non-null
		 * cursor and repoints it on later calls.
		 */
		private void initializeSectionHeaders( Cursor cursor )
		{
			if ( !_showSectionHeaders )
				return;

			// If necessary, initialize the alpha indexer
			if ( alphaIndexer == null )
			{
				// Nothing to do if no cursor!
				if ( cursor == null )
					return;
				
				// The alphabet string gives 27 sections, a space followed by A to Z; the column
				// index is taken from this first cursor and kept for every later cursor given to
				// setCursor.
				alphaIndexer = new AlphabetIndexer( cursor, cursor.getColumnIndex( SearchManager.SUGGEST_COLUMN_TEXT_1 ), " ABCDEFGHIJKLMNOPQRSTUVWXYZ" );
			}
			else
			{
				// Runs for every later swap, including swapCursor(null) from onLoaderReset and
				// clearUI.
				alphaIndexer.setCursor( cursor );
			}
		}
		
		@Override
	    public int getPositionForSection( int sectionIndex )
	    {
	        // With no indexer (headers off, or no cursor seen yet) the fast-scroll methods fall
	        // back to position 0, section 0 and no sections.
	        if (alphaIndexer == null)
	            return 0;
	        
	        return alphaIndexer.getPositionForSection( sectionIndex );
	    }
	 
	    @Override
	    public int getSectionForPosition( int position )
	    {
	        if (alphaIndexer == null)
	            return 0;
	        
	        return alphaIndexer.getSectionForPosition( position );
	    }
	 
	    @Override
	    public Object[] getSections()
	    {
	        if (alphaIndexer == null)
	            return null;
	        
	        return alphaIndexer.getSections();
	    }
	    
		//////////////////////////////////////////////////////////////////////////////////////////////

		@Override
	    public Cursor swapCursor( Cursor cursor )
	    {
	        // CursorAdapter.swapCursor returns the old cursor without closing it, so the loader
	        // that produced it keeps ownership.
	        Cursor res = super.swapCursor( cursor );
		        
			// Preferences are read again before rows are bound, so a change to sort or name order
			// shows with the next load.
			_sortListByLastName = SydavioActivity.getPreferenceSortListByLastName( _context );
			_viewLastNameFirst = SydavioActivity.getPreferenceViewContactNamesAsLastNameFirst( _context );
			
			initializeSectionHeaders( cursor );
	 
	        return res;
	    }
		
		//////////////////////////////////////////////////////////////////////////////////////////////

	    public void setSelectedPosition(int position)
	    {
	    	_selectionManager.setSelectedPosition(position);
	    	
	    	// Makes the list call getView again, so the new selection's background reaches the
	    	// visible rows.
	    	notifyDataSetChanged();
	    }
	    
	    //////////////////////////////////////////////////////////////////////////////////////////////

	    @Override
	    public View getView( int position, View convertView, ViewGroup parent )
	    {
	    	View view = super.getView(position, convertView, parent);
	    	
	    	// The background is chosen after binding, by position, because row views are recycled
	    	// across positions.
	    	_selectionManager.updateListItemView(view, position);
	    	
	        return view;
	    }
	    
	    //////////////////////////////////////////////////////////////////////////////////////////////

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// Rows are built only from an open cursor; a null or closed one leaves the recycled
			// view as it was.
			if ( ( cursor == null ) || ( cursor.isClosed() ) )
			{
				Log.e( TAG, "Cursor passed to bindView() was null or closed!" );
				return;
			}
			String workingString = "";
			boolean displaySectionHeader = false;
			boolean displaySectionRule = true;

			ContactListItem cli = null;
			
			if ( _isContactsCursor == true )
			{
				Contact contact = new Contact( cursor );
				cli = new ContactListItem( _context, contact );
			}
			else
				cli = new ContactListItem( _context, cursor );
			
			// The first row shows a header whenever headers are on, and hides the top rule because
			// nothing is above it.
			if ( cursor.isFirst() == true )
			{
				// Always show the section header on the first item in the list
				displaySectionHeader = _showSectionHeaders;
				workingString = cli.getSectionHeader(_sortListByLastName);
				displaySectionRule = false;
			}
				
			// Every other row compares its header with the previous row's: a previous "A" and a
			// current "B" shows a "B" header, while two "A" rows show only the rule.
			if ( ( _showSectionHeaders == true ) && ( displaySectionHeader == false ) )
			{
				// The position is saved here and restored in finally, because the adapter expects
				// the cursor to stay on the row being bound even if reading the previous row
				// throws.
				int originalPosition = cursor.getPosition();
				try
				{
					cursor.moveToPrevious();
						
					ContactListItem cliLast = null;
						
					if ( _isContactsCursor == true )
					{
						Contact contactLast = new Contact( cursor );
						cliLast = new ContactListItem( _context, contactLast );
					}
					else
						cliLast = new ContactListItem( _context, cursor );
						
					String sectionHeader = cli.getSectionHeader(_sortListByLastName);
					String previousSectionHeader = cliLast.getSectionHeader(_sortListByLastName);
					if ( sectionHeader.equals( previousSectionHeader ) == false )
					{
						// The working string does not match... 
						displaySectionHeader = true;
						workingString = sectionHeader;
					}
				}
				finally
				{
					cursor.moveToPosition(originalPosition);
				}
			}
				
			View sectionHeaderPanel = view.findViewById( R.id.contactListItem_Panel_SectionHeader );
			View sectionRule = view.findViewById( R.id.contactListItem_Rule_Top );
			// A header and the top rule are never shown together; the header panel takes the place
			// of the rule.
			if ( displaySectionHeader == true )
			{
				TextView sectionHeaderText = (TextView) view.findViewById( R.id.contactListItem_Label_SectionHeader );
				sectionHeaderText.setText( workingString );
				
				sectionHeaderPanel.setVisibility(View.VISIBLE);
				sectionRule.setVisibility(View.GONE);
			}
			else
			{
				// Hide the section header
				sectionHeaderPanel.setVisibility(View.GONE);
				
				// Hide/show the rule at the top
				sectionRule.setVisibility( ( displaySectionRule ) ? View.VISIBLE : View.GONE );
			}
			
			// Use the ContactListItem class to provide the text values we need for the user interface.
			
			TextView attributeNameText = (TextView) view.findViewById( R.id.contactListItem_Label_Name );
			workingString = cli.getPrimaryListItemText( _viewLastNameFirst );
			
			// Companies are bold, team groups bold italic, and every other item regular; the
			// typeface is always set because views are recycled between kinds.
			if ( cli.isCompany() )
				attributeNameText.setTypeface(null, Typeface.BOLD);		// Text is BOLD
			else if ( cli.isProjectTeamGroup() )
				attributeNameText.setTypeface(null, Typeface.BOLD_ITALIC);	// Text is BOLD + ITALIC
			else
				attributeNameText.setTypeface(null, Typeface.NORMAL);	// Text is REGULAR
			
			attributeNameText.setText( workingString );
			


			// The fragment builds the adapter with this off, so the secondary label keeps whatever
			// visibility the layout gives it.
			if ( _showSecondaryText == true )
			{
				TextView attributeTeamText = (TextView) view.findViewById( R.id.contactListItem_Label_Secondary );
				workingString = cli.getSecondaryListItemText();
				attributeTeamText.setVisibility( View.VISIBLE );
				attributeTeamText.setText( workingString );
			}
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Every row uses the same layout, and bindView decides which parts of it are visible.
			LayoutInflater inflater = LayoutInflater.from(context);
			
			View view = null;
			
			// There's only one list item layout
			
			view = inflater.inflate( R.layout.contactlistitem, null );
			
			return view;
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////

		public void setShowSecondaryText( boolean show )
		{
			// Takes effect on the next bind; nothing here asks the list to redraw.
			_showSecondaryText = show;
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////

	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		_dbAdapter = DbAdapter.getInstance( getActivity() );
		// A dialog fragment that survives re-creation is picked up by its tag, so refreshUI won't
		// show a second dialog while it is still up.
		_termsAndConditionsDialog = (TermsAndConditionsDialog) getFragmentManager().findFragmentByTag( TERMS_AND_CONDITIONS_FRAGMENT_TAG );
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View v = inflater.inflate( R.layout.contactslistfragment, container, false );
    	
    	Context context = inflater.getContext();
    	boolean showSecondaryText = false;
    	boolean showSectionHeaders = true;
		
		// The current user is read once here and later used for the title's organisation and the
		// terms check.
		_user = _dbAdapter.getUserCurrent();
		
		// The adapter starts with no cursor, plain (non-Contact) rows, headers on and secondary
		// text off; rows arrive in onLoadFinished.
		_contactsAdapter = new ContactsAdapter(context, _dbAdapter, null, false, 0, showSectionHeaders, showSecondaryText, this);

		ListView itemsList = (ListView) v.findViewById( android.R.id.list );
		
		itemsList.setAdapter( _contactsAdapter );
		itemsList.setOnItemClickListener( this );
		// The list shows this panel whenever the adapter has no rows; the setEmptyViews* methods
		// switch its contents between the loading, downloading and empty states.
		itemsList.setEmptyView( v.findViewById( R.id.notesListFragment_Panel_Empty ) );

		_emptyLabelGroup = v.findViewById( R.id.notesListFragment_Label_Empty );
		_emptyTitle = (TextView) v.findViewById( R.id.notesListFragment_Label_EmptyTitle );
		_emptySecondary = (TextView) v.findViewById( R.id.notesListFragment_Label_EmptySecondary );
		_progressBar = (ProgressBar) v.findViewById( R.id.notesListFragment_ProgressBar_Empty );
		
		_titleTextView = (TextView) v.findViewById( R.id.notesListFragment_Label_Title );

    	return v;
    }
    
    
	///////////////////////////////////////////////////////////////////////////////////////////////////
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated( savedInstanceState );
		
		_activity = (ContactsActivity)getActivity();
		// Restores the item that onSaveInstanceState stored through the mediator, so the first
		// finished load can select it again.
		_savedCli = ContactListItem.restoreInstanceState( _activity, savedInstanceState );
		// No load starts here; onResume calls refreshUI, which restarts the loader once the terms
		// check passes.
		_loaderManager = getLoaderManager();
		
		// Sets the empty views before any broadcast has reported a state; state 0 stands for no
		// reported state.
		setEmptyViews(0);

		updateProjectName();
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
    	// The callback builds the cursor with the current sort preference and search, and any
    	// exception becomes a null cursor, which onLoadFinished treats as an empty list.
    	return new GenericCursorLoader(_activity, new GenericCursorLoader.LoadCursorCallback()
		{		
			@Override
			public Cursor LoadData(Context context)
			{
				Log.i( TAG, "LoadData" );
				JavaUtils.setCurrentThreadName(TAG, "LoadData getContactsCompaniesTeams");
				_sortListByLastName = SydavioActivity.getPreferenceSortListByLastName( _activity );
				try
				{
					Cursor cursor;
					SearchParams sp = _activity.getCurrentSearchParams();
					// Search params with any action other than ACTION_VIEW filter the list by
					// their search string against "NAME"; no params, or a view action, load the
					// full list.
					if ( sp != null && sp.getAction() != SearchParams.ACTION_VIEW )
					{
						Log.i( TAG, "Show items with this search string:" + sp.getSearchString() );
						cursor = _dbAdapter.getContactsCompaniesTeams( "Contact", _sortListByLastName, sp.getSearchString(), "NAME" );
					}
					else
					{
						cursor = _dbAdapter.getContactsCompaniesTeams( "Contact", _sortListByLastName, null, null );
					}
					return cursor;
				}
				catch (Exception e)
				{
					Log.w( TAG, "Could not get Contacts.", e);
				}
				return null;
			}
		});
    	
    }
    
	///////////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
		Log.i(TAG, "onLoadFinished");

		boolean wasEmpty = true;
    	
    	// moveToFirst both tests for rows and leaves the cursor on the first row; a null, closed
    	// or zero-row cursor counts as empty.
    	if (  cursor == null || cursor.isClosed() || !cursor.moveToFirst() )
    	{
    		wasEmpty = true;
    	}
    	else
    	{
    		wasEmpty = false;
    	}

    	// The empty text is set on every load, but the panel is seen only when the adapter ends up
    	// with no rows.
    	setEmptyViewsWhenEmpty();

		SydavioTimingLogger timer = new SydavioTimingLogger(TAG, "onLoadFinished");
		
		// The cursor is swapped before any selection, so positions found in the cursor match list
		// positions.
		_contactsAdapter.swapCursor( cursor );
		timer.addSplit("swapCursor");

		updateProjectName();
		
		
		// Every path that doesn't select a row clears the details pane, including the case where a
		// chosen item is no longer in the list.
		if ( wasEmpty == true )
		{
			ContactsMediator mediator = getMediator();
			if(mediator != null)
			{
				mediator.showDetails((ContactListItem)null, false);	
				timer.addSplit("showDetails");
			}
			else
			{
				Log.e( TAG, "mediator was null" );
			}
		}
		else
		{
			ContactListItem cli = getItemToSelect();
			timer.addSplit("getItemToSelect");
			if ( cli != null )
			{				
				// Returns false when the item isn't in the cursor, the view is gone, or an error
				// is logged.
				if( selectItemAndDisplayDetails( cursor, cli ) != true )
				{
					// The selected item could not be found in the list; clear the details.
					ContactsMediator mediator = getMediator();
					if( mediator != null )
					{
						mediator.showDetails((ContactListItem)null, false);	
						timer.addSplit("showDetails");
					}
					else
					{
						Log.e( TAG, "mediator was null" );
					}
				}
			}
			else
			{
				// No item to select; clear the details.
				ContactsMediator mediator = getMediator();
				if(mediator != null)
				{
					mediator.showDetails((ContactListItem)null, false);
					timer.addSplit("showDetails");
				}
				else
				{
					Log.e( TAG, "mediator was null" );
				}
			}
		}
		
		timer.dumpToLog();
		
    }
    
	///////////////////////////////////////////////////////////////////////////////////////////////////
    
	private ContactListItem getItemToSelect()
	{
		// Order of choice: the item from saved state (used once), then the mediator's current
		// item, then the database's current contact of type "ProjectTeamMember"; it may still
		// return null.
		if ( _savedCli != null )
		{
			ContactListItem cli = _savedCli;
			_savedCli = null;
			return cli;
		}
		
		ContactsMediator mediator = getMediator();
		ContactListItem cli = null;
		if(mediator != null)
		{
			cli = mediator.getItem();
		}
		if ( cli == null ) 
		{
			// Get the "Current" contact and use that instead
			Contact c;
			try
			{
				// Errors are logged and leave cli null, which makes onLoadFinished clear the
				// details.
				c = _dbAdapter.getCurrentContact( "ProjectTeamMember" );
				if(c != null)
				{
					cli = new ContactListItem(_activity, c);
				}
			}
			catch (Exception e)
			{
				Log.w( TAG, "Error getting current contact", e );
			}
		}
		return cli;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    	// The adapter lets go of the cursor the loader is about to release, so no row is bound
    	// from it afterwards.
    	setEmptyViewsWhenEmpty();
		_contactsAdapter.swapCursor( null );
    }
    
	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void updateProjectName()
	{
		// These guards let the method run at any lifecycle point; before onActivityCreated it only
		// logs a warning.
		if ( _titleTextView == null )
		{
			Log.w( TAG, "_titleTextView is null" );
			return;
		}
		if ( _dbAdapter == null )
		{
			Log.w( TAG, "_dbAdapter is null" );
			return;
		}
		if ( _activity == null )
		{
			Log.w( TAG, "_activity is null" );
			return;
		}
		
		Project p = null;
		try
		{
			p = _dbAdapter.getCurrentProject();
		}
		catch (Exception e)
		{
			Log.e( TAG, "Error getting current project", e );
		}
		
		// Title choice: the current project's name if known, otherwise "all contacts" with the
		// organisation name, otherwise plain "all contacts"; an error in getCurrentProject counts
		// as no project.
		if ( p == null )
		{
			// We could not determine the current project to
			// show on the title; show "All Contacts"
			
			Organization o = _dbAdapter.getCurrentOrganization( _user );
			
			if ( o != null )
			{
				_titleTextView.setText( _activity.getResources().getString(
					R.string.projectsListFragment_Label_AllContactsWithOrg, o.getName() ) );
			}
			else
				_titleTextView.setText( R.string.projectsListFragment_Label_AllContacts );
		}
		else
		{
			_titleTextView.setText( 
				_activity.getResources().getString(
					R.string.projectsListFragment_Label_TitleWithProject, p.getName() ) );
		}
		
	}
    
	///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
		super.onSaveInstanceState( savedInstanceState );

		ContactsMediator mediator = getMediator();
		if(mediator != null)
		{
			// The mediator's current item is stored in the bundle, which onActivityCreated reads
			// back into _savedCli for reselection after re-creation.
			ContactListItem cli = mediator.getItem();
			if ( cli != null )
			{
				cli.saveInstanceState( savedInstanceState );
			}
		}
    }
    
	///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause()
    {
		super.onPause();
		try
		{
			// unregisterReceiver throws if the receiver isn't registered, for instance when
			// registration in onResume failed; that case is reported through displayError.
			getActivity().unregisterReceiver( _downloadServiceReceiver );
			_downloadServiceReceiver = null;
		}
		catch (Exception e)
		{
			UiUtils.displayError( TAG, "There was a problem pausing this activity.", getActivity(), e );
        }
    }
    
	///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
    public void onResume()
    {
    	super.onResume();
    	try
    	{
    		
			// refreshUI runs first and either shows the terms dialog or restarts the loader.
			refreshUI();
			
			IntentFilter intentFilter = new IntentFilter( SydavioActivity.getDownloadServiceBroadcastIntentStatic() );
			_downloadServiceReceiver = new DownloadServiceReceiver();
			// From API 33 the flag form of registerReceiver marks the receiver exported; from API
			// 26 to 32 and below 26 the same two-argument call is made.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )	// Android 8.0
			{
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) // Android 13.0
				{
					getActivity().registerReceiver( _downloadServiceReceiver, intentFilter, Context.RECEIVER_EXPORTED );
				}
				else
				{
					getActivity().registerReceiver( _downloadServiceReceiver, intentFilter );
				}
			}
			else
			{
				getActivity().registerReceiver( _downloadServiceReceiver, intentFilter );
			}
		}
		catch (Exception e)
		{
			UiUtils.displayError( TAG, "There was a problem resuming this activity.", getActivity(), e );
		}
    }
    
	///////////////////////////////////////////////////////////////////////////////////////////////////

    private ContactsMediator getMediator()
    {
    	// Returns null when the fragment isn't attached; callers that log and skip check for this,
    	// but others use the result directly.
    	ContactsMediatorContainer mediatorContainer =
    		(ContactsMediatorContainer)getActivity();

    	if(mediatorContainer == null)
    	{
    		Log.e(TAG, "mediatorContainer == null");
    		return null;
    	}

    	return mediatorContainer.getMediator();    	
    }

	///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
		SydavioActivity.recordUserInteraction();

    	ContactsMediator mediator = getMediator();
	
		// A tap asks for the transition to details, while a selection after loading passes false.
		showDetails( (ContactsAdapter) parent.getAdapter(), position, mediator.hasDetailsFragment() ? 1 : 0, true );
    }
    
	///////////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onClick( View v )
    {
		SydavioActivity.recordUserInteraction();
    }
    
	///////////////////////////////////////////////////////////////////////////////////////////////////
    
	private void showDetails( ContactsAdapter adapter, int position, int hasDetailsFragment, boolean transitionToDetails )
	{
		ContactsMediatorContainer mediatorContainer = (ContactsMediatorContainer) getActivity();
		ContactsMediator mediator = mediatorContainer.getMediator();

		// List positions map directly to cursor rows, so moving the adapter's own cursor picks the
		// tapped item.
		Cursor cur = adapter.getCursor();
		cur.moveToPosition(position);
		// The item is built from the application context, so it keeps no reference to the
		// activity.
		mediator.showDetails(new ContactListItem(_activity.getApplicationContext(), cur), transitionToDetails);

	    // Highlighting comes after the details are shown, and setSelectedPosition redraws the
	    // rows.
	    adapter.setSelectedPosition( position );
	 }
        
    ///////////////////////////////////////////////////////////////////////////////////////////////////

	public void clearUI(boolean showLoading)
	{
		// showLoading picks between the progress bar and the empty message; the adapter then drops
		// its cursor, so the empty panel appears.
		updateProjectName();
		if(showLoading)
		{
			setEmptyViewsWhenLoading();
			
		}
		else
		{
			setEmptyViewsWhenEmpty();
		}

		if(_contactsAdapter != null)
			_contactsAdapter.swapCursor(null);
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void refreshUI()
	{
		updateProjectName();
		
		// Loading views are set even when the checks below start no load.
		setEmptyViewsWhenLoading();
		
		ContactsActivity activity = _activity;
		
		ContactsMediator mediator = getMediator();
		// Once the user has declined the terms, and the mediator still reports it, refreshUI stops
		// asking again and also skips loading.
		boolean recentlyDeclined = ( mediator != null ) && ( mediator.termsAndConditionsRecentlyDeclined() );
		
		boolean contactsTabIsDisplayed = ( activity != null ) &&
			( activity.TabStringResourceId == R.string.contactsActivity_Tabs_Contacts );
		
		// A load or dialog starts only when no dialog is already up and the contacts tab is the
		// one shown.
		if ( ( _termsAndConditionsDialog == null ) &&
			contactsTabIsDisplayed &&
			( recentlyDeclined == false ) )
		{
			String nidGuid = ( _user != null ) ?
				_user.getNidGuid( true ) :
				"";
			
			Project currentProject = _dbAdapter.getCurrentProject();
			Organization currentOrg = _dbAdapter.getCurrentOrganization( nidGuid );
			
			TermsAndConditionsInfo tcInfo =
				TermsAndConditionsDialog.getTermsAndConditionsInfo(
					_dbAdapter, _user, currentProject, currentOrg );

			// When terms must be accepted, the load waits for onTermsAndConditionsAccepted;
			// otherwise it starts at once.
			if ( tcInfo.needToAcceptTermsAndConditions == true )
			{
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				_termsAndConditionsDialog = TermsAndConditionsDialog.newInstance(
					tcInfo.termsAndConditions, tcInfo.projectGuids, tcInfo.userKey, tcInfo.serverName);
				// The target is this fragment, which implements the accept/decline listener;
				// setCancelable(false) stops back presses and outside touches from dismissing the
				// dialog.
				_termsAndConditionsDialog.setTargetFragment(this, 0);
				_termsAndConditionsDialog.setCancelable(false);
				_termsAndConditionsDialog.show(ft, TERMS_AND_CONDITIONS_FRAGMENT_TAG);
			}
			else
			{
				reloadContactList();
			}
		}
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onTermsAndConditionsAccepted(com.Sydavio.Core.Activities.TermsAndConditionsDialog dialog)
	{
		// Clearing the field allows refreshUI to run its checks again later.
		_termsAndConditionsDialog = null;
		
		reloadContactList();
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onTermsAndConditionsDeclined(com.Sydavio.Core.Activities.TermsAndConditionsDialog dialog)
	{
		_termsAndConditionsDialog = null;
		
		setEmptyViewsWhenEmpty();
		
		ContactsMediator mediator = getMediator();
		if ( mediator != null )
		{
			// Recording the decline keeps refreshUI from showing the dialog again right away.
			mediator.setTermsAndConditionsRecentlyDeclined( true );
		}
		
		// Switches away from contacts, whose list stays empty.
		_activity.selectTab( R.string.contactsActivity_Tabs_Projects );
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void reloadContactList()
	{
		if ( _loaderManager != null )
		{
			// restartLoader drops any load in progress and calls onCreateLoader again, so the
			// current search and sort preference are used.
			_loaderManager.restartLoader( DbAdapter.LoaderIds.ContactsListContacts, null, ContactListFragment.this );
		}
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////////
	
	private boolean selectItemAndDisplayDetails( Cursor cursor, ContactListItem findCli )
	{
        try
        {
            // On success the cursor rests on the matching row, and its position is also its list
            // position.
            if( setCursorPosition(cursor, findCli) != true )
            {
                    return false;
            }

	    	int position = cursor.getPosition();
	    	
			// getView returns null once the view hierarchy is destroyed, and the caller then
			// clears the details.
			View contactsView = getView();
			if(contactsView != null)
			{
				ListView itemsList = (ListView) contactsView.findViewById( android.R.id.list );
				// Scrolls the list to the item before showing its details without a transition.
				itemsList.setSelection( position );
		
				ContactsMediatorContainer mediatorContainer = (ContactsMediatorContainer) getActivity();
				ContactsMediator mediator = mediatorContainer.getMediator();
		
				showDetails( _contactsAdapter, position, mediator.hasDetailsFragment() ? 1 : 0, false );
				return true;
			}
			else
			{
				Log.e( TAG, "View was null!" );
				return false;
			}
        }
        catch (Exception e)
        {
                Log.w(TAG, "Error trying to display the current item.", e);
        }
		return false;
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean setCursorPosition( Cursor cursor, ContactListItem findCli )
    {
        // A null or closed cursor, or no item, finds nothing.
        if( cursor == null || cursor.isClosed() )
        {
                return false;
        }

        if(findCli == null)
        {
            return false;
        }
        
        // Scans every row in order; a matching _id counts only if the GUID matches too, otherwise
        // the scan goes on.
        long findId = findCli.getId();

        cursor.moveToFirst();
        while(cursor.isAfterLast() != true)
        {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            if(id == findId)
            {
                // We have a match of db row id; verify guid matches, in case
                // of data corruption of the cursor memory
                ContactListItem cli = new ContactListItem( _activity, cursor );
                String findGuid = findCli.getGuid();
                String cliGuid = cli.getGuid();

                if (findGuid.equals(cliGuid))
                {
                    // The Item id matched and the Guid also matches.
                    // This confirms we have the one we're looking for.
                    return true;
                }
            }
            
            cursor.moveToNext();
        }

        // Put the cursor back where we found it
        cursor.moveToFirst();

        // On false the cursor sits on the first row, or after the last if there are no rows.
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////

	public class DownloadServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing state extra reads as -999999.
			int downloadState = intent.getIntExtra("EXTRA_DOWNLOAD_STATE", -999999);
			String message = intent.getStringExtra("EXTRA_MESSAGE");
			// The activity gets the state and message before any filtering, so it sees every
			// broadcast.
			_activity.setDownloadingState(downloadState, message);
			
			String downloadStateTask = intent.getStringExtra( "EXTRA_TASK" );
			String downloadStateProject = intent.getStringExtra( "EXTRA_PROJECT_GUID" );
			
			// The empty views follow every broadcast, including ones ignored below.
			setEmptyViews(downloadState);
			
			
			// 80: downloaded, but without team memberships
			if ( ( com.Sydavio.Core.DbAdapter.Projects.DownloadState.isDownloaded( downloadState ) ) ||
				( downloadState == DownloadService.DownloadProjectListState.PROJECT_TEAM_MEMBERS ) )
			{
				// Only finished downloads and the team-member state go on; earlier states stop
				// here after updating the views.
				Project project = null;
				try
				{
					project = _dbAdapter.getCurrentProject();
				}
				catch (Exception e)
				{
					Log.w( TAG, "DownloadServiceReceiver: Error getting current project.", e );
				}

				// A broadcast naming a project other than the current one is ignored; with no
				// project GUID, or no current project, this check is skipped.
				if (
					( downloadStateProject != null ) &&
					( downloadStateProject.length() > 0 ) &&
					( project != null ) )
				{
					String projectGuid = downloadStateProject;
					String currentProjectGuid = project.getGuid();
					
					if ( projectGuid.equals( currentProjectGuid ) == false )
					{
						Log.i( TAG, "DownloadServiceReceiver: Ignoring update to state " + downloadState + " in task \"" + downloadStateTask + "\" because it is for a different project." );
						return;
					}
				}
				
				String nidGuid = _user.getNidGuid( true );
				
				Organization currentOrg = null;	
				try
				{
					currentOrg = _dbAdapter.getCurrentOrganization( nidGuid );
				}
				catch (Exception e)
				{
					Log.w( TAG, "DownloadServiceReceiver: Error getting current organization.", e );
				}
				
				Project downloadStateProjectObject = null;
				
				try
				{
					if (
						( downloadStateProject != null ) &&
						( downloadStateProject.length() > 0 ) )
					{
						downloadStateProjectObject = _dbAdapter.getProject( downloadStateProject, nidGuid );
					}
				}
				catch (Exception e)
				{
					Log.w( TAG, "DownloadServiceReceiver: Error getting project.", e );
				}
				
				// A named project in a different organisation from the current one is ignored; if
				// either lookup failed, the check is skipped.
				if (
					( downloadStateProjectObject != null ) &&
					( currentOrg != null ) &&
					( downloadStateProjectObject.getOrganizationGuid().equals( currentOrg.getGuid() ) == false ) )
				{
					Log.i( TAG, "DownloadServiceReceiver: Ignoring update to state " + downloadState + " in task \"" + downloadStateTask + "\" because it is for a different organization." );
					return;
				}

				boolean isDownloadingCurrentProject = ( project != null );
				
				boolean isDownloadingProjectInCurrentOrganization = (
					( currentOrg != null ) &&
					( downloadStateProjectObject != null ) &&
					( downloadStateProjectObject.getOrganizationGuid().equals( currentOrg.getGuid() ) )
				);
				
				// The list reloads only for the team-member state, and only when there is a
				// current project or the downloaded project is in the current organisation; a
				// plain finished download updates the views without reloading.
				boolean needToRefreshTabs =
					( downloadState == DownloadService.DownloadProjectListState.PROJECT_TEAM_MEMBERS ) &&
					( ( isDownloadingCurrentProject == true ) ||
					( isDownloadingProjectInCurrentOrganization == true ) );
				
				if ( needToRefreshTabs == true )
				{
					Log.i( TAG, "DownloadServiceReceiver: refreshUI()" );
					refreshUI();
				}
			}
			else
			{
				Log.d( TAG, "DownloadServiceReceiver: Ignoring update to state " + downloadState + " in task \"" + downloadStateTask + "\" because it is early in the process." );
			}
		}
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////////////

	private void setEmptyViewsWhenLoading()
	{
		// The progress bar is shown and the message labels hidden, leaving only the spinner in the
		// empty panel.
		if(_progressBar != null)
			_progressBar.setVisibility(View.VISIBLE);
		if(_emptyLabelGroup != null)
			_emptyLabelGroup.setVisibility(View.GONE);
	}
	
	/**
	 * The spinner and the downloading messages are shown together.
	 */
	private void setEmptyViewsWhenDownloading()
	{
		if(_progressBar != null)
			_progressBar.setVisibility(View.VISIBLE);
		if(_emptyTitle != null)
		{
			_emptyTitle.setText(R.string.notesListFragment_Label_EmptyTitleDownloading);
		}
		if(_emptySecondary != null)
		{
			_emptySecondary.setText(R.string.notesListFragment_Label_EmptySecondaryDownloading);
		}
		if(_emptyLabelGroup != null)
			_emptyLabelGroup.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The spinner is hidden and the normal empty messages shown.
	 */
	private void setEmptyViewsWhenEmpty()
	{
		if(_progressBar != null)
			_progressBar.setVisibility(View.GONE);
		if(_emptyTitle != null)
		{
			_emptyTitle.setText(R.string.notesListFragment_Label_EmptyTitle);
		}
		if(_emptySecondary != null)
		{
			_emptySecondary.setText(R.string.notesListFragment_Label_EmptySecondary);
		}
		if(_emptyLabelGroup != null)
			_emptyLabelGroup.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The downloading view is used when the given state reports a download in progress or the
	 * activity-wide downloading flag is set; otherwise the empty view.
	 */
	private void setEmptyViews(int downloadState)
	{
		if(Project.isDownloading(downloadState) || SydavioActivity.Downloading)
			setEmptyViewsWhenDownloading();
		else
			setEmptyViewsWhenEmpty();
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////////

}
