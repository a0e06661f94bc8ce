package com.Sydavio.Core.Search;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

/**
 * Search parameters parsed from the current activity's intent.
 */
public class SearchParams
{
    /**
     * Values for getAction. Only fromIntent sets them on a parsed instance, and a new instance
     * starts as ACTION_SEARCH (0).
     */
    public static final int ACTION_SEARCH = 0;
    public static final int ACTION_VIEW = 1;
    
    private int _action;
    private Uri _viewUri;
    private String _extra;
    private String _searchString;
    
    /**
     * @param action The search action
     */
    public void setAction(int action)
    {
        _action = action;
    }
    /**
     * @return The search action
     */
    public int getAction()
    {
        return _action;
    }
    
    /**
     * @param extra The additional extra data passed along with the URI
     */
    private void setExtra(String extra)
    {
		_extra = extra;
	}
    /**
     * @return The additional extra data passed along with the URI
     */
    public String getExtra()
    {
    	// Never returns null; a missing extra comes back as an empty string.
    	return _extra == null ? "" : _extra;
	}
    
    /**
     * @param searchString The text to search for
     */
    private void setSearchString(String searchString)
    {
        _searchString = searchString;
    }
    /**
     * @return The text to search for
     */
    public String getSearchString()
    {
        // Never returns null; a search intent without a query yields an empty string.
        return _searchString == null ? "" : _searchString;
    }
    
    /**
     * @param viewUri The URI of the search hyperlink
     */
    private void setViewUri(Uri viewUri)
    {
        _viewUri = viewUri;
    }
    /**
     * @return The URI of the search hyperlink
     */
    public Uri getViewUri()
    {
        // May be null: set only for ACTION_VIEW, and then only if the intent carried data.
        return _viewUri;
    }
    
    /**
     * Determine if the intent represents an in-app search.  If so, extract the search parameters and return a new instance.
     * @param intent The intent
     * @return A new instance containing the parsed parameters; NULL if this is not a search intent
     */
    public static SearchParams fromIntent(Intent intent)
    {
        SearchParams searchParams = null;
        // The intent must not be null. Any action other than search or view, including a null
        // action, makes this return null.
        String action = intent.getAction();
        
        if (Intent.ACTION_SEARCH.equals(action))
        {
            // We're the search target--set the search parameters
            searchParams = new SearchParams();
            
            searchParams.setAction(ACTION_SEARCH);
        
            // Set the search string
            searchParams.setSearchString(intent.getStringExtra(SearchManager.QUERY));
        }
        else if (Intent.ACTION_VIEW.equals(action))
        {
            // The search manager has notified us of a search link click-through--read the search parameters
            searchParams = new SearchParams();
            
            searchParams.setAction(ACTION_VIEW);
            
            // Set the URI
            searchParams.setViewUri(intent.getData());
			
			// Set the additional extra data passed along with the URI
			searchParams.setExtra(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
        }
        
        return searchParams;
    }
    
    /**
     * Clean-up the search extras in the passed intent.
     * @param intent The intent to clean up
     */
    public static void removeSearchExtras(Intent intent)
    {
		// Afterwards, fromIntent on the same intent still returns parameters for its action, but
		// with an empty search string and extra.
		intent.removeExtra(SearchManager.QUERY);
		intent.removeExtra(SearchManager.EXTRA_DATA_KEY);
    }
}
