/*
 * Detaches the window's TabHost from touch-mode change notifications as soon as this view is
 * attached.
 */
package com.Sydavio.Core.CommonUi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TabHost;

/**
 * Removes the TabHost's touch mode change listener when this view is
 * attached to the window.
 */
public class TabPatchView extends View
{

	public TabPatchView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public TabPatchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TabPatchView(Context context)
	{
		super(context);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Searching from the root view lets this view sit anywhere in the same window as the
		// TabHost.
		View tabHostView = getRootView().findViewById(android.R.id.tabhost);
		if (tabHostView != null)
		{
			ViewTreeObserver vto = tabHostView.getViewTreeObserver();
			// TabHost implements OnTouchModeChangeListener, so passing the TabHost removes it as a
			// listener.
			vto.removeOnTouchModeChangeListener((TabHost) tabHostView);
		}
	}
	
}
