/*
 * Checks registered fields against validation rules, of which only required-field exists, and
 * keeps an accept button enabled only while the fields flagged to drive it pass. Those fields get
 * this object as a TextWatcher, so each edit re-runs a quiet check over just them. validate()
 * checks every field and shows error messages. setAcceptButton starts the button disabled, and it
 * stays so until the next edit or a call to validateAndSetButtonEnabled.
 */
package com.Sydavio.Core.CommonUi;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.Sydavio.Core.R;

import java.util.ArrayList;

public class InputValidation implements TextWatcher
{
	public enum ValidationType
	{
		RequiredField
	}
	private class InputValidationDescription
	{
		private View _view;
		private ValidationType _validationType;
		private boolean _enablesAcceptButton;
		
		public InputValidationDescription(View view, ValidationType validationType, boolean enablesAcceptButton)
		{
			_view = view;
			_validationType = validationType;
			_enablesAcceptButton = enablesAcceptButton;
		}
		public View getView()
		{
			return _view;
		}
		public ValidationType getValidationType()
		{
			return _validationType;
		}
		public boolean getEnablesAcceptButton()
		{
			return _enablesAcceptButton;
		}
	}
	
	private ArrayList<InputValidationDescription> _validations;
	private Context _context;
	private Button _acceptButton;
	
	public InputValidation(Context context)
	{
			_context = context;
			_validations = new ArrayList<InputValidation.InputValidationDescription>();
	}
	
	public void addViewToValidate(View view, ValidationType validationType, boolean enablesAcceptButton)
	{
		InputValidationDescription validation = new InputValidationDescription(view, validationType, enablesAcceptButton);
		_validations.add(validation);
		
		// Only views that drive the accept button are cast here, so these must be EditText or a
		// ClassCastException follows.
		if (enablesAcceptButton) ((EditText)view).addTextChangedListener(this);
	}
	
	public void setAcceptButton(Button acceptButton)
	{
		_acceptButton = acceptButton;
		acceptButton.setEnabled(false);
	}
	
	public boolean validate()
	{
		return validate(false);
	}
	
	private boolean validate(boolean enablesAcceptButtonOnly)
	{
		boolean isValid = true;

		for(InputValidationDescription item : _validations)
		{
			// Skips an item only in quiet mode when that item does not drive the button. A full
			// validate checks every item.
			if (!(enablesAcceptButtonOnly && !item.getEnablesAcceptButton()))
			{
				if (item.getValidationType() == ValidationType.RequiredField)
				{
					// Checks every item without stopping at the first failure, so each field's
					// error state is updated.
					if (!validateRequiredField(item.getView(), !enablesAcceptButtonOnly))
					{
						isValid = false;
					}
				}
			}
		}
			
		return isValid;
	}
	
	private boolean validateRequiredField(View view, boolean showError)
	{
		if (view instanceof EditText)
		{
			EditText currentField = (EditText)view;
			// Whitespace-only text counts as empty after trim.
			boolean isValid = (currentField.getText().toString().trim().length() > 0);
			// In quiet mode any existing error is cleared even when the field is empty, so typing
			// shows no error messages.
			if (isValid || !showError) currentField.setError(null);
			else currentField.setError(_context.getString(R.string.thisFieldIsRequired));
			return isValid;
		}
		throw new UnsupportedOperationException(view.getClass().getName() + " is not supported for required field input validation");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		validateAndSetButtonEnabled();
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Do nothing
	}
	
	public void validateAndSetButtonEnabled()
	{
		// Re-checks only the button-driving fields without showing errors. With no accept button
		// set, the result is dropped.
		boolean enableButton = validate(true);
		if (_acceptButton != null) _acceptButton.setEnabled(enableButton);		
	}
}
