/*
 * A ScrollView that calls one registered listener after each layout pass.
 */
package com.Sydavio.Core.CommonUi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * An extension of the ScrollView that notifies when the view's layout changes.
 */
public class SydavioScrollView extends ScrollView
{
	public interface SydavioOnLayoutChangeListener
	{
		public void onLayoutChange();
	}
	
	private SydavioOnLayoutChangeListener _layoutChangeListener;
	
	public void setOnLayoutChangeListener(SydavioOnLayoutChangeListener eventListener)
	{
		// Only one listener is kept; setting another replaces it, and null turns notification off.
		_layoutChangeListener = eventListener;
	}

	public SydavioScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public SydavioScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SydavioScrollView(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The superclass lays out first, so the listener sees final child positions. The listener
		// runs on every pass, even when changed is false.
		super.onLayout(changed, l, t, r, b);
		
		// Notify listener
		if (_layoutChangeListener != null) _layoutChangeListener.onLayoutChange();
	}

}
