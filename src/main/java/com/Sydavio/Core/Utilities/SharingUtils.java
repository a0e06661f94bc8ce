/*
 * Builds an Android send intent for an email with optional recipients, a plain or HTML body and
 * file attachments, then opens a chooser for it. Attachment files are turned into content URIs
 * through a FileProvider. A separate helper checks address strings against a regular expression.
 */
package com.Sydavio.Core.Utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.Sydavio.Core.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class SharingUtils
{
    private static final String TAG = "Sharing";

    /**
     * fileURIs holds file system paths, not URIs. One path uses ACTION_SEND with a single stream,
     * two or more use ACTION_SEND_MULTIPLE with a list, and none sends the text alone.
     */
    public static void sendEmail(final Context context, final String subject, final String body, final boolean bodyIsHtml,
                                 final String[] emailAddresses, final String[] emailCCAddresses,
                                 final ArrayList<String> fileURIs)
    {
        final int attachments = fileURIs != null ? fileURIs.size() : 0;

        final Intent emailIntent =
                attachments > 1 ? new Intent(Intent.ACTION_SEND_MULTIPLE) : new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (emailAddresses != null && emailAddresses.length > 0)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        if (emailCCAddresses != null && emailCCAddresses.length > 0)
            emailIntent.putExtra(Intent.EXTRA_CC, emailCCAddresses);

        if (bodyIsHtml)
        {
            emailIntent.setType("text/html");
            // An HTML body is sent twice: rendered as styled text in EXTRA_TEXT and as raw markup
            // in EXTRA_HTML_TEXT, so receivers that read either extra get the content.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, body);
        }
        else
        {
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        }
        // With one attachment the file's state is only logged; getUriForFile is called whatever
        // the checks show.
        if (attachments == 1)
        {
            final File file = new File(fileURIs.get(0));
            Log.i(TAG, "Attachment: " + fileURIs.get(0));
            Log.d(TAG, "isFile: " + file.isFile());
            Log.d(TAG, "exists: " + file.exists());
            Log.d(TAG, "canRead: " + file.canRead());
            Log.d(TAG, "getName: " + file.getName());
            Log.d(TAG, "lastModified: " + new Date(file.lastModified()));
            Log.d(TAG, "length: " + file.length());
            // The authority is the package name plus ".Core.provider". getUriForFile needs a
            // FileProvider declared under that authority whose paths cover the file, or it throws.
            Uri uri =
                    FileProvider.getUriForFile(context, context.getPackageName() + ".Core.provider", file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else if(attachments > 1)
        {
            final ArrayList<Uri> uris = new ArrayList<Uri>();
            // Null, missing, non-file and unreadable paths are logged and skipped, so the URI list
            // can end up shorter than fileURIs, or empty.
            for(String fileName : fileURIs)
            {
                if(fileName == null)
                {
                    Log.w(TAG, "Attachment is null.");
                }
                else
                {
                    Log.i(TAG, "Attachment: " + fileName);
                    final File file = new File(fileName);
                    if(!file.exists())
                    {
                        Log.w(TAG, "Attachment does not exist: " + fileName);
                    }
                    else if(!file.isFile())
                    {
                        Log.e(TAG, "Attachment is not a file: " + fileName);
                    }
                    else if(!file.canRead())
                    {
                        Log.e(TAG, "Attachment can't be read: " + fileName);
                    }
                    else
                    {
                        Uri uri =
                                FileProvider.getUriForFile(context, context.getPackageName() + ".Core.provider", file);
                        uris.add(uri);
                    }
                }
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    public static boolean isValidEmailAddress(final String emailAddress)
    {
        if(emailAddress == null || emailAddress.length() == 0 || emailAddress.contains("<") || emailAddress.contains(">"))
        {
            return false;
        }
        String emailRegEx =
                "[a-zA-Z0-9!#$%&\'*+\\/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&\'*+\\/=?^_`{|}~-]+)*"
                + "@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?";

        return emailAddress.matches(emailRegEx);
    }
}
