package com.Sydavio.Core.CommonUi;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Keeps track of the selected row of a list and gives each row its background.
 */
public class AdapterSelectionManager
{
	private int _selectedPosition = -1;
	private Drawable _selected;
	private Drawable _unselected;

	public void setBackgroundDrawables(Drawable selected, Drawable unselected)
	{
		_selected = selected;
		_unselected = unselected;
	}

	public void setSelectedPosition(int position)
	{
		_selectedPosition = position;
	}

	public void updateListItemView(View view, int position)
	{
		Drawable d = (position == _selectedPosition) ? _selected : _unselected;
		if (d == null)
			return;	// no backgrounds were given: leave the row as it is

		Drawable.ConstantState state = d.getConstantState();
		view.setBackground(state != null ? state.newDrawable() : d);
	}
}
