/*
 * Sizes a ListView to the combined height of its rows, so it shows every row without scrolling
 * itself. The height is recomputed while drawing, and only when the item count has changed since
 * the last draw.
 */
package com.Sydavio.Core.CommonUi;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandedListView extends ListView
{
	private int oldCount = 0;
	private ViewGroup.LayoutParams params;

	public ExpandedListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (getCount() != oldCount)
		{
			oldCount = getCount();
			params = getLayoutParams();
			if (oldCount > 0 && getCount() > 0)
			{
				View childAt = getChildAt(0);
				// Uses the first row's height for every row. For example, 3 rows of 40px with a
				// 2px divider give 3*(40+2)-2 = 124px, and no laid-out child gives 0.
				if (childAt == null) params.height = 0;
				else params.height = getCount() * (childAt.getHeight() + getDividerHeight()) - getDividerHeight();
			}
			else params.height = 0;
			setLayoutParams(params);
		}

		super.onDraw(canvas);
	}
}
