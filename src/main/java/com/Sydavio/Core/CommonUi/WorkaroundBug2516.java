/*
 * Scans the fields declared directly on the given object's class and gives each EditText field a
 * touch listener, installed through reflection, that requests focus from the touch and performs a
 * click, then returns false so the view still handles the event itself. Inherited fields, and
 * fields whose declared type is a subclass of EditText, are not matched, because only
 * getDeclaredFields and an exact class comparison are used.
 */
package com.Sydavio.Core.CommonUi;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.Sydavio.Core.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WorkaroundBug2516
{
    public static final String TAG = "WorkaroundBug2516"; 
    public static void workaroundBug2516(Object classInst)
    {
        Class theCurrentClass = classInst.getClass(); 
        Field[] fields = theCurrentClass.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field fld = fields[i]; 
            fld.setAccessible(true);

            Class fieldType = fld.getType();

            // we only need to handle the EditText fields. 
            if (fieldType.equals(android.widget.EditText.class))
            {
                String fldName = fld.getName(); 
                EditText editTextInst; 
                try
                {
                    // A null EditText field makes the getClass call below throw
                    // NullPointerException, which the catch logs before the loop moves on to the
                    // next field.
                    editTextInst = (EditText) fld.get(classInst); 
                    Method editTextMethod;
                    editTextMethod = editTextInst.getClass().getMethod("setOnTouchListener", android.view.View.OnTouchListener.class);
                    editTextMethod.setAccessible(true);
                    final View.OnTouchListener onTouchListener = new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) 
                        {
                            v.requestFocusFromTouch();
                            v.performClick(); 
                            return false; 
                        }
                    };

                    editTextMethod.invoke(editTextInst,onTouchListener); 

                }
                catch (Exception e)
                {
                    Log.e(TAG, "workaroundBug2516", e);
                }
            }
        }
    }
}
