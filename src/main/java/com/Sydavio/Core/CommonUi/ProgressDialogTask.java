/*
 * A base AsyncTask that shows a ProgressDialog while it runs and copes with its Context going
 * away. The caller creates the dialog; when it loses its Context it calls clearContext, then
 * recreateProgressDialog with the new one. A result that arrives while no Context is set is kept
 * and delivered to onSafePostExecute when the dialog is recreated. Subclasses override
 * onSafePostExecute to handle the result; the base version dismisses the dialog.
 */
package com.Sydavio.Core.CommonUi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.Sydavio.Core.Log;

public abstract class ProgressDialogTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements
		DialogInterface.OnCancelListener
{
	private static final String TAG = "ProgressDialogTask";
	private ProgressDialog _progressDialog;
	private Context _context;
	private String _title;
	private String _message;
	private Result _taskResult;
	private boolean _isComplete;

	public void createProgressDialog(Context context, int titleId, int messageId)
	{
		createProgressDialog(context, context.getResources().getString(titleId), context.getResources().getString(messageId));
	}

	public void createProgressDialog(Context context, String title, String message, boolean isCancelable)
	{
		_title = title;
		_message = message;
		recreateProgressDialog(context, isCancelable);
	}

	public void createProgressDialog(Context context, String title, String message)
	{
		createProgressDialog(context, title, message, false);
	}

	public void recreateProgressDialog(Context context, boolean isCancelable)
	{
		_context = context;

		// check whether our task is already complete
		if (_isComplete)
		{
			// The task finished while no Context was set, so the stored result is delivered now
			// instead of showing a new dialog.
			onSafePostExecute(_taskResult);
			return;
		}
		_progressDialog = new ProgressDialog(_context);
		_progressDialog.setTitle(_title);
		_progressDialog.setMessage(_message);
		_progressDialog.setIndeterminate(false);
		_progressDialog.setCancelable(isCancelable);

		if (isCancelable)
		{
			_progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
			{
	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
	
			});
			_progressDialog.setOnCancelListener(this);
		}
		_progressDialog.show();
	}

	public void recreateProgressDialog(Context context)
	{
		recreateProgressDialog(context, false);
	}
	
	public void clearContext()
	{
		_context = null;
	}

	@Override
	protected void onPostExecute(Result result)
	{
		_taskResult = result;
		_isComplete = true;
		super.onPostExecute(result);
		// With the Context cleared, delivery waits for the next recreateProgressDialog.
		if (_context == null) return;
		onSafePostExecute(result);
	}

	protected void onSafePostExecute(Result result)
	{
		// ensures we have a valid context when dismissing the progress dialog
		try
		{
			if (_progressDialog != null) _progressDialog.dismiss();
		}
		catch(Exception ex)
		{
			Log.w(TAG, "Problem dismissing progress dialog.", ex);
		}
	}

	protected Context getCurrentContext()
	{
		return _context;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// cancel(false) does not interrupt the running work. AsyncTask then calls onCancelled
		// instead of onPostExecute, so _isComplete stays false.
		cancel(false);
	}
}
