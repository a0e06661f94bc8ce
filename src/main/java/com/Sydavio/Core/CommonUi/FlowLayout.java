/*
 * Lays out children left to right in rows, wrapping when the next child would pass the available
 * width. onMeasure measures each visible child, counts rows and stores one shared row height, the
 * tallest child plus 4px, in _lineHeight. onLayout reads that field, so it relies on a measure
 * pass having run first. GONE children are skipped in both passes, which keeps the two passes in
 * step.
 */
package com.Sydavio.Core.CommonUi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup
{
	private int _verticalSpacing = 4;
	private int _lineHeight;

	public FlowLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public FlowLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FlowLayout(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Relax if we don't know how wide this view should be
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
		{
			setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
			return;
		}
		
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int totalWidth = getPaddingLeft();
		int totalHeight = getPaddingTop();
		int maxHeight = 0;

		// Children are bounded by the available height only when the height mode is AT_MOST; otherwise unconstrained
		int availHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		final int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;

			final ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
			// A non-negative width in the child's layout params is used exactly. MATCH_PARENT and
			// WRAP_CONTENT, both negative, are capped at the content width.
			final int childWidthMeasureSpec = layoutParams.width > -1 ? MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
			child.measure(childWidthMeasureSpec, availHeight);

			// Keep track of the tallest height for wrapping
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + _verticalSpacing);	

			// Wrap to next line
			int childWidth = child.getMeasuredWidth();
			// The tallest child of any row sets the height of every row. For example, with content
			// width 300 and three children 120px wide and 30px tall, the third child gives 240+120
			// > 300, so it starts row two, and each row is 34px.
			if (totalWidth + childWidth > width)
			{
				totalWidth = getPaddingLeft();
				totalHeight += maxHeight;
			}
			totalWidth += childWidth;
		}

		_lineHeight = maxHeight;

		// UNSPECIFIED takes the height of all rows, and AT_MOST takes that height up to the limit.
		// EXACTLY keeps the given height less vertical padding. The example above gives 34+34 =
		// 68.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
		{
			height = totalHeight + maxHeight;
		}
		else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
		{
			totalHeight += maxHeight;
			if (totalHeight < height) height = totalHeight;
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int count = getChildCount();
		final int width = r - l;
		int x = getPaddingLeft();
		int y = getPaddingTop();

		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;

			final int childWidth = child.getMeasuredWidth();
			final int childHeight = child.getMeasuredHeight();

			// Wrap to next line
			if (x + childWidth > width)
			{
				x = getPaddingLeft();
				y += _lineHeight;
			}

			//re-position the views top and bottom
			final int lineSpacing = (_lineHeight - childHeight) / 2;
			// Centres the child vertically in its row: a 30px child in a 34px row gets 2px above
			// it.
			child.layout(x, lineSpacing + y, x + childWidth, lineSpacing + y + childHeight);

			// Interpolate next x value
			x += childWidth;
		}
	}
}
