package com.Sydavio.Core;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Joins two cursors into one list. When recent items show, the layout is: row 0 is the recent
 * header, rows 1..R are recent rows, row R+1 is the all header, and the all rows follow. With R=3
 * and A=5 the count is 10, the headers are at 0 and 4, and position 6 maps to all-cursor row 1.
 */
public abstract class RecentCursorAdapterBase extends BaseAdapter {

    private static final int RECENT_HEADER_ITEM_TYPE = 1;
    private static final int ALL_HEADER_ITEM_TYPE = 0;
    private static final int CONTENT_ITEM_TYPE = 2;

    private static final long RECENT_HEADER_ID = -1L;
    private static final long ALL_HEADER_ID = -2L;
    private Cursor _allCursor;
    private Cursor _recentCursor;
    private boolean _showRecentItems = true;
    private Context _context;

    public RecentCursorAdapterBase(Context context, Cursor recentCursor, Cursor allCursor){

        _recentCursor = recentCursor;
        _allCursor = allCursor;
        _context = context;
    }

    @Override
    public int getCount() {

        int count = 0;
        if(_allCursor != null){
            count = _allCursor.getCount();
        }

        // getShowRecentItems guarantees _recentCursor is non-null here. When recent items are
        // hidden there are no headers at all.
        if(getShowRecentItems()){
            //Both headers plus the number of items in the two cursors.
            return count + 2 + _recentCursor.getCount();
        }
        else{
            return count;
        }

    }

    /**
     * Returns one of the predefined constants that represent
     * the available list items.
     *
     * @return The view type for the given position.
     */
    @Override
    public int getItemViewType(int position) {

        if(isHeaderPosition(position)){
            if(position == 0) return RECENT_HEADER_ITEM_TYPE;
            else return ALL_HEADER_ITEM_TYPE;
        }
        else{
            return CONTENT_ITEM_TYPE;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !getShowRecentItems();
    }

    @Override
    public boolean isEnabled(int position) {
        //Headers are never enabled but contents are.
        return !isHeaderPosition(position);
    }

    /**
     * Return the number of types of Views that will be
     * created by getView.
     */
    @Override
    public int getViewTypeCount() {
        //Two headers and content views; without the headers, content rows still use type 2, so all three types are counted.
        return 3;
    }

    @Override
    public Object getItem(int position) {
        // The shared cursor is returned already moved to the row, so read it before any other
        // position lookup moves it again.
        Cursor cursor = getCursorForPosition(position);
        if(cursor != null)
            return cursor;
        else{
            if(position == 0) return "Recent Items";
            else return "All Items";
        }
    }

    /**
     * Returns true if the given position is for a header.
     * @param position List position to check.
     * @return True if the position is a header row.
     */
    private boolean isHeaderPosition(int position){

        return getShowRecentItems() &&
                (position == 0 || position == _recentCursor.getCount() + 1);
    }

    /**
     * Returns the corresponding cursor for the provided position.  Returns null if there is
     * no corresponding cursor.
     *
     * @param position to get the cursor for.
     * @return Cursor for provided position.  Null if none.
     */
    private Cursor getCursorForPosition(int position) {

        Cursor crsToReturn = null;

        if(!getShowRecentItems())
        {
            // Only reached when getCount is above zero, which requires _allCursor to be non-null.
            _allCursor.moveToPosition(position);
            crsToReturn = _allCursor;
        }
        else //There is 1st and 2nd header titles.  Adjust for those.
        {

            if(position == 0)  //Recent Items header row
            {
                return crsToReturn;
            }

            position = position -1; //Adjust for Recent Items header row

            if(position < _recentCursor.getCount()) //Is it a position in recent items
            {
                _recentCursor.moveToPosition(position);
                crsToReturn = _recentCursor;
            }
            else  //This row should be an all items row
            {
                position = position - _recentCursor.getCount(); //Adjust for recent items rows.

                if(position == 0) //All items header row.
                {
                    return crsToReturn;
                }
                else
                {
                    position = position - 1;
                    //Get from all items cursor.
                    _allCursor.moveToPosition(position);
                    crsToReturn = _allCursor;
                }
            }
        }

        return crsToReturn;
    }

    /**
     * Swap the All Items cursor used by the list adapter.
     * @param allCursor The new All Items cursor.
     */
    public void changeAllItemsCursor(Cursor allCursor){
        // The previous cursor is not closed here; closing it stays with the caller.
        this._allCursor = allCursor;
        notifyDataSetChanged();
    }

    /**
     * Swap the Recent Items cursor used by the list adapter.
     * @param recentCursor The new Recent Items cursor.
     */
    public void changeRecentItemsCursor(Cursor recentCursor) {
        this._recentCursor = recentCursor;
        notifyDataSetChanged();
    }


    /**
     *  Close the All Items cursor used by the list adapter
     */
    public void closeAllItemsCursor(){
        DbAdapter.closeCursor(_allCursor);
        // Clearing the field makes getCount treat the all list as empty. Like the other close
        // method, it does not notify the list.
        _allCursor = null;
    }

    /**
     *  Close the Recent Items cursor used by the list adapter
     */
    public void closeRecentItemsCursor() {
        DbAdapter.closeCursor(_recentCursor);
        // A null recent cursor switches the adapter to the headerless layout on the next query.
        _recentCursor = null;
    }

    /**
     * Returns the number of rows in the recent items cursor.
     * @return The recent items count, 0 if there is no cursor.
     */
    public int getRecentCount(){
        return _recentCursor == null ? 0 : _recentCursor.getCount();
    }

    /**
     * Show or hide the recent items section.
     *
     * @param showRecentItems True to show recent items, false to hide.
     */
    public void showRecentItems(boolean showRecentItems) {
        // The list sees this change only after notifyDataSetChanged is called.
        this._showRecentItems = showRecentItems;
    }

    /**
     * Gets whether or not recent items are currently showing.  Requires recent items
     * to be enabled and the recent cursor to have rows.
     *
     * @return True if recent items are showing.
     */
    public boolean getShowRecentItems() {
        return this._showRecentItems && _recentCursor != null && _recentCursor.getCount() > 0;
    }

    @Override
    public long getItemId(int position) {
        Cursor c = getCursorForPosition(position);
        // Rows need an "_id" column. The two headers get fixed negative ids, distinct from each
        // other.
        if(c != null) return c.getLong(c.getColumnIndex("_id"));
        else{
            if(position == 0) return RECENT_HEADER_ID;
            else return ALL_HEADER_ID;
        }
    }

    protected Context getContext(){
        return _context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View toReturn = convertView;
        boolean isHeader = isHeaderPosition(position);
        // Recycled views arrive per view type, so a header view is never reused as a content row.
        // Headers are not bound.
        if(toReturn == null){

            LayoutInflater inflater = LayoutInflater.from(_context);
            if(isHeader) {

                if (position == 0) toReturn = createRecentHeaderView(inflater);
                else toReturn = createAllItemsHeaderView(inflater);
            }
            else{
                toReturn = createItemView(inflater);
            }
        }

        if(!isHeader) {
            Cursor cursor = getCursorForPosition(position);
            //The row is a recent item if it comes from the recent cursor.
            bindView(toReturn, _context, cursor, cursor == _recentCursor);
        }

        return toReturn;
    }

    /**
     * Bind the item view with the values provided by the cursor.
     * @param v The item view.
     * @param context The adapter's context.
     * @param cursor The cursor positioned at the row.
     * @param isRecentItem True if the row comes from the recent items cursor.
     */
    protected abstract void bindView(View v, Context context, Cursor cursor, boolean isRecentItem);

    protected abstract View createAllItemsHeaderView(LayoutInflater inflater);

    protected abstract View createItemView(LayoutInflater inflater);

    protected abstract View createRecentHeaderView(LayoutInflater inflater);
}
