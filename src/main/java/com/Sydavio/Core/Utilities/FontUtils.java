/*
 * Loads one bundled asset font on first use and keeps it in a static field for reuse; it also
 * applies typefaces to text views and ignores null arguments.
 */
package com.Sydavio.Core.Utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.Sydavio.Core.Log;

public class FontUtils {
	public static final String TAG = "FontUtils";
	
	public static void setTypeface(TextView textView, Typeface typeface){
		if (textView != null && typeface != null) { // handle nulls 
			textView.setTypeface(typeface);
		}
	}


	private static Typeface _tfDanielBlack = null;
	
	public static Typeface getFontDanielBlack(Context context){
		
		// A failed load, or a call without a context, leaves the cache null, so later calls retry
		// and callers must handle a null typeface.
		if (_tfDanielBlack == null) {
			if (_tfDanielBlack == null && context != null) {
				try{
					_tfDanielBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Daniel-Black.otf");
				}
				catch (Exception e) {
					Log.e(TAG,"Error loading typeface (" + e.getMessage() +"): fonts/Daniel-Black.otf");
				}
			}
		}
		return _tfDanielBlack;
	}
}
