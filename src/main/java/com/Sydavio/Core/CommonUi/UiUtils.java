package com.Sydavio.Core.CommonUi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.Sydavio.Core.Activities.SydavioActivity;
import com.Sydavio.Core.DbAdapter;
import com.Sydavio.Core.Log;
import com.Sydavio.Core.SydavioItems.Organization;
import com.Sydavio.Core.R;
import com.Sydavio.Core.Utilities.JavaUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class UiUtils
{
    // ======================================================================
    // Members / Constants
    // ======================================================================

    private static final String TAG = "UiUtils";

    /**
     * Binary units: each constant is 1024 times the one before, so ONE_MB is 1,048,576. BigInteger
     * is needed because ONE_ZB (2^70) and ONE_YB (2^80) are past the long range.
     */
    private static final BigInteger ONE_KB = BigInteger.valueOf(1024);
    private static final BigInteger ONE_MB = ONE_KB.multiply(ONE_KB);
    private static final BigInteger ONE_GB = ONE_KB.multiply(ONE_MB);
    private static final BigInteger ONE_TB = ONE_KB.multiply(ONE_GB);
    private static final BigInteger ONE_PB = ONE_KB.multiply(ONE_TB);
    private static final BigInteger ONE_EB = ONE_KB.multiply(ONE_PB);
    private static final BigInteger ONE_ZB = ONE_KB.multiply(ONE_EB);
    private static final BigInteger ONE_YB = ONE_KB.multiply(ONE_ZB);

    // ======================================================================
    // Public Methods
    // ======================================================================

    /**
     * Displays the error message
     * 
     * @param TAG
     *            tag to write log messages to
     * @param message
     *            the information message to log to aid in debugging
     * @param context
     *            the context of the activity
     * @param exception
     *            the error that occurred
     */
    public static void displayError(String TAG, String message, Context context, Exception exception)
    {
        // The text shown is the message, plus the exception's localized message on a new line when
        // that is non-empty. A null exception logs and shows the message alone.
        StringBuilder sb = new StringBuilder();

        if (exception != null)
        {
            // This logs under the caller's tag; the toast logging below uses this class's tag.
            Log.e(TAG, message, exception);
            sb.append(message);

            String exceptionMsg = exception.getLocalizedMessage();
            // Note the localized message can be null
            if ((exceptionMsg != null) && (exceptionMsg.length() > 0))
            {
                // %n gives the platform line separator.
                sb.append(String.format(" %n"));
                sb.append(exceptionMsg);
            }
        }
        else
        {
            Log.e(TAG, message);
            sb.append(message);
        }

        // The toast should never fail, but just in case
        try
        {
            String msg = sb.toString();
            Log.v(UiUtils.TAG, "Displaying this localized message: " + msg);
            // A toast failure is only logged, so reporting an error never throws itself.
            // Toast.makeText fails, for example, on a thread without a Looper.
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        catch (Exception toastException)
        {
            Log.v(UiUtils.TAG, "Error displaying toast - " + toastException);
        }
    }

    /**
     * Display an options dialog with title, message, and two buttons (positive & negative)
     * @param context
     * @param iconId
     * @param titleResId
     * @param messageResId
     * @param positiveButtonResId
     * @param negativeButtonResId
     * @param positiveListener
     * @param negativeListener
     */
    public static void displayOptionsDialog(Context context, int iconId, int titleResId, int messageResId, int positiveButtonResId, int negativeButtonResId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        displayOptionsDialog(context, iconId, context.getString(titleResId), context.getString(messageResId), context.getString(positiveButtonResId), context.getString(negativeButtonResId), positiveListener, negativeListener);
    }

    /**
     * Display an options dialog with title, message, and two buttons (positive & negative)
     * @param context
     * @param iconId
     * @param titleResId
     * @param message
     * @param positiveButtonResId
     * @param negativeButtonResId
     * @param positiveListener
     * @param negativeListener
     */
    public static void displayOptionsDialog(Context context, int iconId, int titleResId, String message, int positiveButtonResId, int negativeButtonResId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        displayOptionsDialog(context, iconId, context.getString(titleResId), message, context.getString(positiveButtonResId), context.getString(negativeButtonResId), positiveListener, negativeListener);
    }


    /**
     * Display an options dialog with title, message, and two buttons (positive & negative)
     * @param context
     * @param iconId
     * @param title
     * @param message
     * @param positiveButtonName
     * @param negativeButtonName
     * @param positiveListener
     * @param negativeListener
     */
    public static void displayOptionsDialog(Context context, int iconId, String title, String message, String positiveButtonName, String negativeButtonName, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        // A null neutral name means no neutral button is added.
        displayOptionsDialog(context, iconId, title, message, positiveButtonName, negativeButtonName, null, positiveListener, negativeListener, null);
    }


    /**
     * Display an options dialog with title, message, and three buttons (positive, negative & neutral)
     * @param context
     * @param iconId
     * @param titleResId
     * @param message
     * @param positiveButtonResId
     * @param negativeButtonResId
     * @param neutralButtonResId
     * @param positiveListener
     * @param negativeListener
     * @param neutralListener
     */
    public static void displayOptionsDialog(Context context, int iconId, int titleResId, String message, int positiveButtonResId, int negativeButtonResId, int neutralButtonResId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener)
    {
        displayOptionsDialog(context, iconId, context.getString(titleResId), message, context.getString(positiveButtonResId), context.getString(negativeButtonResId), context.getString(neutralButtonResId), positiveListener, negativeListener, neutralListener);
    }

    /**
     * Display an options dialog with title, message, and three buttons (positive, negative & neutral)
     * @param context
     * @param iconId
     * @param title
     * @param message
     * @param positiveButtonName
     * @param negativeButtonName
     * @param neutralButtonName
     * @param positiveListener
     * @param negativeListener
     * @param neutralListener
     */
    public static void displayOptionsDialog(Context context, int iconId, String title, String message, String positiveButtonName, String negativeButtonName, String neutralButtonName, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener)
    {
        // Null negative or neutral listeners are replaced by one that only dismisses. A null
        // positive listener is passed through unchanged.
        if (negativeListener == null)
        {
            negativeListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            };
        }

        if (neutralListener == null)
        {
            neutralListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            };
        }

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setIcon(iconId);
        dialog.setTitle(title);
        dialog.setMessage(message);

        // A button whose name is null or empty is left out. That is how the two-button overloads
        // drop the neutral button.
        if (positiveButtonName != null && positiveButtonName.length() > 0)
        {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonName, positiveListener);
        }

        if (negativeButtonName != null && negativeButtonName.length() > 0)
        {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonName, negativeListener);
        }

        if (neutralButtonName != null && neutralButtonName.length() > 0)
        {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonName, neutralListener);
        }

        dialog.show();
    }

    /**
     * Displays a custom AlertDialog with a custom view to the user
     * 
     * @param context
     * @param icon
     * @param title
     * @param view
     * @param positiveButtonName
     * @param negativeButtonName
     * @param positiveListener
     * @param negativeListener
     * @return the {@link AlertDialog} after it has been shown to the user
     */
    public static AlertDialog displayPasswordDialog(Context context, int icon, String title, View view, String positiveButtonName, String negativeButtonName, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener)
    {
        // Both buttons are always added here, whatever their names; only a null negative listener
        // gets a default that dismisses.
        if (negativeListener == null)
        {
            negativeListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            };
        }

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setIcon(icon);
        dialog.setTitle(title);
        dialog.setView(view);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonName, positiveListener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonName, negativeListener);
        dialog.show();

        // The dialog is returned already showing, so the caller can read its view or dismiss it.
        return dialog;
    }

    /**
     * Interface for the callback when the result of calling getStringDialog() becomes available
     * to the client.
     * <p>Clients should implement this interface for use with UiUtils.getStringDialog()
     */
    public interface OnGetStringDialogClickListener
    {
        /**
         * Called when the user presses the OK button of the string dialog
         * @param requestCode - The requestCode passed into getStringDialog()
         * @param result - The String result returned from the edittext
         */
        public void onGetString(int requestCode, String result);
        /**
         * Called when the user cancels the string dialog
         * @param requestCode - The requestCode passed into getStringDialog()
         */
        public void onGetStringCanceled(int requestCode);
    }

    /**
     * Shows and returns an AlertDialog.Builder for a two-button dialog that contains an EditText with the specified int resources
     * @param context the current activity context
     * @param title The title to set to what the user is choosing the path for
     * @param message The message to set the dialog to
     * @param requestCode to send over the listener for callback association
     * @param okButton the display string for the ok button
     * @param cancelButton the display string for the cancel button
     * @param listener
     */
    public static AlertDialog.Builder getStringDialog(Context context, int title, int message, final int requestCode, int okButton, int cancelButton, final OnGetStringDialogClickListener listener)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        
        final EditText input = new EditText(context);
        builder.setView(input);

        builder.setPositiveButton(okButton,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,int which)
                {
                    // The text is passed on as typed and may be empty.
                    String value = input.getText().toString();
                    if (listener != null)
                    {
                        listener.onGetString(requestCode, value);
                    }
                }
            });
        // onGetStringCanceled fires only from this button. Leaving the dialog with back or a touch
        // outside reports nothing to the listener.
        builder.setNegativeButton(cancelButton,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog,int which)
                {
                    if (listener != null)
                    {
                        listener.onGetStringCanceled(requestCode);
                    }
                }
            });
        
        // Builder.show() creates and shows a new dialog on each call. The returned builder has
        // already shown one, so calling show() on it again opens a second dialog.
        builder.show();
        return builder;
    }

    /**
     * Display message dialog with title, message, and button
     * @param context
     * @param icon_resource_id
     * @param titleResId
     * @param messageResId
     * @param buttonId
     */
    public static void displayMessageDialog(Context context, int icon_resource_id, int titleResId, int messageResId, int buttonId)
    {
        displayMessageDialog(context, icon_resource_id, context.getString(titleResId), context.getString(messageResId), context.getString(buttonId));
    }


    /**
     * Display message dialog with title, message, and button
     * @param context
     * @param icon_resource_id
     * @param titleResId
     * @param message
     * @param buttonId
     */
    public static void displayMessageDialog(Context context, int icon_resource_id, int titleResId, String message, int buttonId)
    {
        displayMessageDialog(context, icon_resource_id, context.getString(titleResId), message, context.getString(buttonId));
    }


    /**
     * Display message dialog with title, message, and button
     * @param context
     * @param iconResourceId
     * @param title
     * @param message
     * @param buttonName
     */
    public static void displayMessageDialog(Context context, int iconResourceId, String title, String message, String buttonName)
    {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setIcon(iconResourceId);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonName, new DialogInterface.OnClickListener() {
            @SuppressWarnings("UnusedParameters")  // Usual Event pattern
            public void onClick( DialogInterface dialog, int whichButton )
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens the given address in a browser, prefixing "http://" when it has no http or https scheme
     * @param context
     * @param url
     */
    public static void launchBrowser(Context context, String url)
    {
        // A null context or a null or empty url does nothing. The scheme check ignores case, but
        // the url keeps its own case, and only http and https count as schemes.
        if ((context != null) && (url != null) && (url.length() != 0))
        {
            String lowerUrl = url.toLowerCase();
            if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://"))
            {
                url = "http://" + url;
            }
            Uri uri = Uri.parse(url);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public static boolean mapStreetAddress(SydavioActivity sydavioActivity, String address) throws UnsupportedEncodingException
    {
        // A null or empty address returns false without tracking.
        if ((address != null) && (address.length() != 0))
        {
            sydavioActivity.getAnalytics().trackEvent("MapStreetAddress");

            // A geo:0,0?q= URI asks a maps app to search for the text. URLEncoder turns spaces
            // into '+'.
            Uri uri = Uri.parse("geo:0,0?q=" + URLEncoder.encode(address, "UTF-8"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            sydavioActivity.startActivity(intent);
    
            return true;
        }
        return false;
    }

    /**
     * The parent is set before its children, depth first; a null view throws.
     */
    public static void setEnabledRecursive(View v, boolean enable)
    {
        v.setEnabled(enable);

        if (v instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup) v;
            int count = vg.getChildCount();
            for(int i=0; i<count; ++i)
            {
                setEnabledRecursive(vg.getChildAt(i), enable);
            }
        }
    }

    /**
     * Clears the back stack and adds some flags conducive to a clean logout
     *
     * @param intent to make sure we clear the back stack on
     */
    public static void clearBackStack(Intent intent)
    {
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
        // Together they finish the task's existing activities before the target starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public static void openVirtualKeyboard(Context context)
    {
    	Object o = context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	Objects.requireNonNull(o);
    	InputMethodManager imm = (InputMethodManager) o;
    	// toggleSoftInput toggles, so if the keyboard is already showing, this call hides it.
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    public static void openVirtualKeyboard(View view)
    {
    	Object o = view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	Objects.requireNonNull(o);
        InputMethodManager imm = (InputMethodManager) o;
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
    
    public static void closeVirtualKeyboardOfView(View view)
    {
    	if (view == null)
        {
            return;
        }
        Object o = view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	Objects.requireNonNull(o);
    	InputMethodManager imm = (InputMethodManager) o;
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    
    public static void closeVirtualKeyboardOfWindow(Window window)
    {
        // This sets the window's soft-input mode rather than hiding the keyboard once, so it keeps
        // applying when the window regains focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density. 
     * 
     * @param context Context to get resources and device specific display metrics
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int convertDipToPixels(Context context, int dp)
    {
        // The cast truncates. For example, 10 dp at density 1.5 is 15 px, but 1 dp at density 0.75
        // is 0.75 and becomes 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

   /** 
     * @return a bullet that is drawn as a triangle pointing to the right
    */
    public static Drawable createLinkBullet(int color, int width, int height)
    {
        Path path = new Path();
        // The triangle's corners are (0,0), (0,height) and (width,height/2). Float division keeps
        // the tip centred for odd heights; height 9 puts it at 4.5. PathShape scales the path from
        // width×height to whatever bounds the drawable is given.
        path.moveTo(0, 0);
        path.lineTo(0, height);
        path.lineTo(width, height / 2.0f);
        path.close();
        PathShape shape = new PathShape(path, width, height);
        
        ShapeDrawable drawable = new ShapeDrawable(shape);
        // The intrinsic size lets layouts that use intrinsic bounds draw the bullet at
        // width×height.
        drawable.setIntrinsicWidth (width);
        drawable.setIntrinsicHeight(height);
        drawable.getPaint().setColor(color);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        
        return drawable;
    }


    /**
     * @param context The {@link Context} of the caller
     * @return the color to use for the drawn HTML links for the given screen
     */
    public static int getLinkColor(Context context)
    {
        Configuration config = context.getResources().getConfiguration();
        // SCREENLAYOUT_SIZE values rise from small to xlarge. Undefined, small, normal and large
        // get black; only xlarge gets white.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE)
        {
            return Color.BLACK;
        }
        else
        {
            return Color.WHITE;
        }
    }

    /**
     * @param context to the current display
     * @return true if the current display mode is portrait
     */
    public static boolean isPortrait(Context context)
    {
    	Object o = context.getSystemService(Context.WINDOW_SERVICE);
    	Objects.requireNonNull(o);
        WindowManager wm = (WindowManager) o;
        
        Display d = wm.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        
        int width = size.x;
        int height = size.y;
        
        // A square display counts as not portrait.
        if (height > width)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Check to see if an {@link AsyncTask} is still running and log to the console if so
     *
     * @param task to check to see if it is still running. The task can be null, if defined
     * @return true if the task is not null and still running
     */
    public static boolean isTaskRunning(AsyncTask<?, ?, ?> task)
    {
        //////////
        // If the task is defined and is still not finished or cancelled,
        // then return true
        //////////
        if (task != null && 
            !task.isCancelled() &&
            task.getStatus() != AsyncTask.Status.FINISHED)
        {
            // A PENDING task counts as running. A cancelled task counts as stopped even if its
            // background work has not returned yet. Every positive check logs a warning.
            Log.w(TAG, task.toString() + " task is still running");
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Formats a mailing address from its parts
     * @param street
     * @param city
     * @param state
     * @param postalCode
     * @param country
     * @return address formatted over several lines
     */
    public static String getAddressFormatted(String street, String city, String state, String postalCode, String country)
    {
        // Determine the newline character to use
        String newline = System.getProperty("line.separator");
        
        // Append the address values, checking to see if the value is empty first
        StringBuilder addressBuilder = new StringBuilder();
        
        // Add street to the address and newline if it is not empty
        if (street != null && street.length() > 0)
        {
            // For example, ("1 Main St", "Town", "ST", "12345", "Land") gives three lines: "1 Main
            // St", "Town ST 12345" and "Land".
            addressBuilder.append(street);
            addressBuilder.append(newline);
        }
        
        // Add city to the address and a space if it is not empty
        if (city != null && city.length() > 0)
        {
            addressBuilder.append(city);
            addressBuilder.append(" ");
        }
        
        // Add state to the address and a space if it is not empty
        if (state != null && state.length() > 0)
        {
            addressBuilder.append(state);
            addressBuilder.append(" ");
        }

        // Add postalCode to the address and newline if it is not empty
        if (postalCode != null && postalCode.length() > 0)
        {
            // The country starts a new line only when a postal code ends the line before it. With
            // an empty postal code, city "Town", state "ST" and country "Land" give "Town ST
            // Land".
            addressBuilder.append(postalCode);
            addressBuilder.append(newline);
        }
        
        // Add country to the address
        if (country != null && country.length() > 0)
        {
            addressBuilder.append(country);
        }
        
        // return the address, being sure to trim the ending value
        return addressBuilder.toString().trim();
    }

    
    /**
     * Calls the telephone number specified
     * 
     * @param sydavioActivity
     * @param telephoneNumber to call
     */
    public static void callPhoneNumber(SydavioActivity sydavioActivity, String telephoneNumber)
    {
        if ((telephoneNumber != null) && (telephoneNumber.length() != 0))
        {
            // The event is tracked even when the permission is missing and no call follows.
            sydavioActivity.getAnalytics().trackEvent("PhoneNumberCalled");

            String dialingString = convertPhoneNumberToDialingString(telephoneNumber);

            Log.d(TAG, "callPhoneNumber original=\"" + telephoneNumber + "\" dialingString=\"" + dialingString + "\"");

            // Just in case, encode the dialing string to make it really safe
            try
            {
                // Encoding happens before "tel:" is put in front, so characters such as '#' are
                // not read as the start of a URI fragment.
                dialingString = Uri.encode(dialingString);
            }
            catch (Exception encodeException)
            {
                Log.w(TAG, "encode() failed on phone number: " + dialingString, encodeException);
            }

            Uri uri = Uri.parse("tel:" + dialingString);
            Intent phoneCallIntent = new Intent(Intent.ACTION_CALL, uri);

            // This code only ties the permission result back to this request; the result arrives
            // in the activity's permission callback.
            int REQUEST_CALL_PHONE = 1532;  // Anything local
            // Without CALL_PHONE no call is placed, only the permission prompt. Nothing here
            // places the call after the permission is granted.
            if (ActivityCompat.checkSelfPermission(sydavioActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) 
            {
                // Permission is not granted, request it
                ActivityCompat.requestPermissions(sydavioActivity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
            }
            else
            {
                // Already have permission, do the thing
                sydavioActivity.startActivity(phoneCallIntent);
            }
        }
    }
    

    /**
     * Converts @phoneNumber to a string that can be used by the dialer.
     * This will convert the extension to a sequence of commas,
     * and will remove all whitespace.
     *
     * @param phoneNumber String containing the phone number to make
     * @return A string, parsed from @phoneNumber, that can be used by the dialer to make a call
     */
    public static String convertPhoneNumberToDialingString(String phoneNumber)
    {
        // A null number throws here; callPhoneNumber only calls this with a non-empty one.
        // Locale.US keeps ASCII uppercasing fixed: under a Turkish default locale "i" uppercases
        // to a dotted capital I, and "ext" would no longer match.
        return phoneNumber.toUpperCase(Locale.US) // Convert to uppercase so the Java replace() only has to check uppercase letters
        .replace("EXT.", ",,,")
        .replace("EXT:", ",,,")
        .replace("EX:", ",,,")
        .replace("EXTENSION", ",,,")
        .replace("EXTENTION", ",,,")
        .replace("EXT", ",,,")
        .replace("X", ",,,")
        .replaceAll("\\s","") // remove whitespace
        .replaceAll(",,,,+", ",,,"); // remove repeated commas
    }

    /**
     * Text message recipient.
     * 
     * @param sydavioActivity
     * @param phoneNumber to text
     */
    public static void sendTextMessage(SydavioActivity sydavioActivity, String phoneNumber)
    {
        sydavioActivity.getAnalytics().trackEvent("TextMessageSent");

        Uri uri = Uri.parse("sms:" + phoneNumber);
        Intent textIntent = new Intent(Intent.ACTION_VIEW, uri);
        // The empty body extra is put on the intent, and the event is tracked before the messaging
        // activity starts.
        textIntent.putExtra("sms_body", "");

        sydavioActivity.startActivity(textIntent);
    }
    
    /**
     * Given a view and default Id, return an Id that is an unused Id.
     * If the default Id is already used an avaliable Id will be returned as well and set in view
     * @param view Either the parent of the children links whose Id need to be set or the child views
     * @param defaultId the current Id of the item to be set
     * @return Id that the item should be
     */
    public static int getUniqueId(View view, int defaultId)
    {
        View v = view.findViewById(defaultId);
     
        // A defaultId that nothing in the subtree uses is returned unchanged.
        if (v == null)
        {
            return defaultId;
        }
        else
        {
            defaultId = getUniqueId(view);
            v.setId(defaultId);
            return defaultId; 
        }
    }
    
    /**
     * 
     * @param view
     * @return an Id that is not used by the given view or any of its children
     */
    public static int getUniqueId(View view)
    {
        int newId = View.NO_ID; // This value will land in this loop
        do
        {
            // The loop always runs at least once, so the NO_ID start value is never returned. It
            // repeats until the id is unused in the view's subtree, the view itself included.
            // Uniqueness holds only within that subtree.
            newId = ViewId.getInstance().getUniqueId();
        }
        while(view.findViewById(newId) != null);
       
        return newId; 
    }
    
    public static Bitmap drawableToBitmap(Drawable d)
    {
        if (d == null)
        {
            return null;
        }
        if (d instanceof BitmapDrawable)
        {
            // A BitmapDrawable's bitmap is returned directly at its own size, without drawing.
            return ((BitmapDrawable)d).getBitmap();
        }
        else
        {
            // Drawables with no intrinsic size report -1 (a ColorDrawable, for example), so they
            // are drawn into a 1×1 bitmap.
            int width = (d.getIntrinsicWidth() > 0) ? d.getIntrinsicWidth() : 1;
            int height = (d.getIntrinsicHeight() > 0) ? d.getIntrinsicHeight() : 1;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // setBounds changes the drawable's own bounds, and they stay changed after this method
            // returns.
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            return bitmap;
        } 
    }
    
    public static void setInstructionalInfoForProjects(SydavioActivity sydavioActivity, DbAdapter dbAdapter, Cursor cursor, boolean showNixInterface, String filter, View listView, ImageView iconView, TextView title, TextView instructions)
    {
        if (title == null || instructions == null)
        {
            Log.w(TAG, "Some views are null; not setting instructional info");
            return;
        }
        
        // With no rows, or no cursor, the empty-state text is built from the organizations
        // matching filter. With rows, the instructional views are hidden.
        if (cursor == null || cursor.getCount() == 0)
        {
            Cursor organizations = dbAdapter.getOrganizations(filter, null, null);

            boolean hasNixOrg = false;
            ArrayList<String> sarr;
            int count = 0;

            if (organizations != null)
            {
                try
                {
                    count = organizations.getCount();
    
                    // Build a string array list with the organization names
                    if (0 < count)
                    {
                        sarr = new ArrayList<>(count);
    
                        Organization org;
    
                        while (organizations.moveToNext())
                        {
                            org = new Organization(organizations);
    
                            sarr.add(org.getName());
    
                            if (!hasNixOrg && "nix".equals(org.getApp()))
                            {
                                hasNixOrg = true;
                            }
                        }
    
                        // filter is reused as the comma-joined organization names, which fill the
                        // placeholder in the description strings below. When no organization
                        // matches, it keeps the caller's value.
                        filter = JavaUtils.join(sarr, ", ");
                    }
                }
                finally
                {
                    // The organizations cursor is closed even if reading a row throws.
                    DbAdapter.closeCursor(organizations);
                }
            }
            
            // A null organizations cursor also leaves count at 0, so the no-connections text is
            // shown.
            if (count == 0)
            {
                // Update icon with 'no connections' image and text with 'no connections' title and instructions
                if (iconView != null)
                {
                    iconView.setImageResource(R.drawable.art_no_connections);
                }
                title.setText(R.string.projectListFragment_Label_NoConnectionsTitle);
                instructions.setText(R.string.projectListFragment_Label_NoConnectionsDescription);
            }
            else
            {                
                if (iconView != null)
                {
                    iconView.setImageResource(R.drawable.art_no_projects);
                }
                // The "nix" message needs both an organization whose app is "nix" and
                // showNixInterface set.
                if (hasNixOrg && showNixInterface)
                {
                    // Show the 'no projects' NPC affiliation message
                    title.setText(R.string.projectListFragment_Label_NoProjectsNPCTitle);
                    instructions.setText(sydavioActivity.getString(R.string.projectListFragment_Label_NoProjectsNPCDescription, filter));
                }
                else
                {
                    // Show the default 'no projects' message
                    title.setText(R.string.projectListFragment_Label_NoProjectsTitle);
                    instructions.setText(sydavioActivity.getString(R.string.projectListFragment_Label_NoProjectsDescription, filter));
                }
            }
            if (iconView != null)
            {
                iconView.setVisibility(View.VISIBLE);
            }
            title.setVisibility(View.VISIBLE);
            instructions.setVisibility(View.VISIBLE);
            if (listView != null)
            {
                listView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (iconView != null)
            {
                iconView.setVisibility(View.GONE);
            }
            title.setVisibility(View.GONE);
            instructions.setVisibility(View.GONE);
            if (listView != null)
            {
                listView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Prevent the tabhost from selecting a child view
     * when a sibling gets focus and a child view was
     * the last one to have focus. 
     * Basically, if you focus a text field in a tab then switch tabs then switch back to the tab with the field,
     * android will forcibly give the focus to the field when you come back to the tab even though you weren't on it
     * when the field was focused.
     * @param tabHost to ensure
     */
    public static void workaroundIssue2516(final TabHost tabHost)
    {
        tabHost.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewDetachedFromWindow(View v)
            {
            }
            
            @Override
            public void onViewAttachedToWindow(View v)
            {
                // This runs on every attach, because the TabHost registers itself with the view
                // tree observer again each time it is attached. Removing it keeps a touch-mode
                // change from pulling focus back into the tab content.
                tabHost.getViewTreeObserver().removeOnTouchModeChangeListener(tabHost);
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Helper classes
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Singleton that allows unique Id's to be generated
     */
    public static class ViewId
    {
        private ViewId()
        {

        }

        public int getUniqueId()
        {
            // Ids count down from Integer.MAX_VALUE, which is itself the first id handed out.
            // getAndDecrement is atomic, so concurrent callers never get the same value.
            return seq.getAndDecrement();
        }

        public static ViewId getInstance()
        {
            return INSTANCE;
        }

        /**
         * Created when the class initialises, so getInstance needs no locking.
         */
        private static ViewId INSTANCE = new ViewId();

        private AtomicInteger seq = new AtomicInteger(Integer.MAX_VALUE);
    }

    /**
     * add the ability to ignore multiple quick clicks on a view
     * i.e. too fast double-clicks on a button
     */
    public interface OnSingleItemClickListener extends AdapterView.OnItemClickListener
    {
        boolean disableViews();
        void enableViews();
    }

    /**
     * add the ability to ignore multiple quick clicks on a view
     * i.e. too fast double-clicks on a button
     */
    public interface OnSingleClickListener extends DialogInterface.OnClickListener
    {
        boolean disableViews();
        void enableViews();
    }

    /**
     * Convert a BigInteger number of bytes into a display string.
     */
    public static String byteCountToDisplaySize(BigInteger bytes)
    {
        String returnValue;
        BigDecimal bigBytes = new BigDecimal(bytes);

        // Each test uses truncating integer division, so a unit is chosen as soon as the count
        // reaches one whole unit of it. Negative counts never pass a test and fall through to the
        // plain "bytes" form.
        if (bytes.divide(ONE_YB).compareTo(BigInteger.ZERO) > 0)
        {
            // Yottabytes are the largest unit, so this branch shows the whole-number quotient with
            // no three-figure cut and as many digits as it takes.
            returnValue = bytes.divide(ONE_YB) + " YB";
        }
        else if (bytes.divide(ONE_ZB).compareTo(BigInteger.ZERO) > 0)
        {
            returnValue = getThreeSigFigs(bigBytes.divide(new BigDecimal(ONE_ZB), 4, RoundingMode.HALF_UP)) + " ZB";
        }
        else if (bytes.divide(ONE_EB).compareTo(BigInteger.ZERO) > 0)
        {
            returnValue = getThreeSigFigs(bigBytes.divide(new BigDecimal(ONE_EB), 4, RoundingMode.HALF_UP)) + " EB";
        }
        else if (bytes.divide(ONE_PB).compareTo(BigInteger.ZERO) > 0)
        {
            returnValue = getThreeSigFigs(bigBytes.divide(new BigDecimal(ONE_PB), 4, RoundingMode.HALF_UP)) + " PB";
        }
        else if (bytes.divide(ONE_TB).compareTo(BigInteger.ZERO) > 0)
        {
            returnValue = getThreeSigFigs(bigBytes.divide(new BigDecimal(ONE_TB), 4, RoundingMode.HALF_UP)) + " TB";
        }
        else if (bytes.divide(ONE_GB).compareTo(BigInteger.ZERO) > 0)
        {
            returnValue = getThreeSigFigs(bigBytes.divide(new BigDecimal(ONE_GB), 4, RoundingMode.HALF_UP)) + " GB";
        }
        else if (bytes.divide(ONE_MB).compareTo(BigInteger.ZERO) > 0)
        {
            returnValue = getThreeSigFigs(bigBytes.divide(new BigDecimal(ONE_MB), 4, RoundingMode.HALF_UP)) + " MB";
        }
        else if (bytes.divide(ONE_KB).compareTo(BigInteger.ZERO) > 0)
        {
            // The division is rounded HALF_UP to 4 decimals before the three-figure cut. For
            // example, 1536 bytes is 1.5000 KB and shows as "1.50 KB".
            returnValue = getThreeSigFigs(bigBytes.divide(new BigDecimal(ONE_KB), 4, RoundingMode.HALF_UP)) + " KB";
        }
        else
        {
            // Counts under 1024, zero and negatives land here, e.g. "500 bytes" or "0 bytes".
            returnValue = bytes + " bytes";
        }

        return returnValue;
    }

    /**
     * Convenience method for calling UiUtils::byteCountToDisplaySize(BigInteger bytes)
     * @param bytes
     */
    public static String byteCountToDisplaySize(long bytes)
    {
        // Going through the decimal string converts any long exactly, negative values included.
        return byteCountToDisplaySize(new BigInteger(Long.toString(bytes)));
    }

    /**
     * Return number formatted to three sig figs
     * @param decimal
     */
    private static String getThreeSigFigs(BigDecimal decimal)
    {
        // Keeps the first three digit characters of the plain decimal string and drops the rest
        // without rounding. The dot is copied only while fewer than three digits have been taken,
        // and it never counts as a digit. With the scale of 4 set by the caller, 1.5000 gives
        // "1.50", 12.3456 gives "12.3" and 123.4567 gives "123".
        String rawString = String.valueOf(decimal);
        StringBuilder returnString = new StringBuilder();
        int sigFigCount = 0;
        for(char thisChar : rawString.toCharArray())
        {
            if (sigFigCount < 3)
            {
                returnString.append(thisChar);
            }
            if (thisChar != '.')
            {
                sigFigCount++;
            }
        }

        return returnString.toString();
    }
}
