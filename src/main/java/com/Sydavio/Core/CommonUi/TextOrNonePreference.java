/*
 * Shows a string preference in a dialog with a 'None' radio button and a text radio button beside
 * an edit box. Typing into the box and checking a radio button both update _value. None stores
 * "0". On OK the value must parse as an integer; it is then normalised and persisted, and
 * otherwise reverted to the persisted string. Labels and input type are read from XML attributes
 * in the constructors.
 */
package com.Sydavio.Core.CommonUi;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.Sydavio.Core.R;

/**
 *
 * Displays a String preference with some additional UI to allow explicit 'None' setting
 *
 * Usage:
 *
 *	Besides the standard DialogPreference attributes and android:inputType, the
 *	following attributes from the sydavio namespace are read:
 *		sydavio:noneLabel
 *		sydavio:leftLabel
 *		sydavio:rightLabel
 *
 *	The RightLabel can be set to null (or omitted ) if the user entry is at the end.
 *
 */
public class TextOrNonePreference extends DialogPreference implements TextWatcher, CompoundButton.OnCheckedChangeListener
{
	private static final String	TAG	= "TextOrNonePreference";

	private String _value;
	private RadioButton	_noneRadioButton;
	private RadioButton	_textRadioButton;
	private EditText	_textBox;
	private String _leftLabel;
	private String _rightLabel;
	private String _noneLabel;
	private int	_inputType =  EditorInfo.TYPE_CLASS_TEXT;

	public TextOrNonePreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		setupAttributes(attrs);
	}

	public TextOrNonePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setupAttributes(attrs);
	}

	private void setupAttributes( AttributeSet attrs )
	{
		String androidUri = "http://schemas.android.com/apk/res/android";
		// Falls back to plain text input when android:inputType is absent.
		_inputType = attrs.getAttributeIntValue(androidUri, "inputType", EditorInfo.TYPE_CLASS_TEXT);

		String sydavioUri = "http://schemas.sydavio.com/apk/res/android";
		_noneLabel = getAttributeString( attrs, sydavioUri, "noneLabel", "None" );
		_leftLabel = getAttributeString( attrs, sydavioUri, "leftLabel", "" );
		_rightLabel = getAttributeString( attrs, sydavioUri, "rightLabel", "" );
	}

	/**
	 * Looks up an attribute as a resource reference first, then as a literal string, then uses the
	 * default. For example, an omitted noneLabel yields "None", and leftLabel="" also falls back
	 * to "".
	 */
	private String getAttributeString( AttributeSet attrs, String providerUri, String attributeName, String defaultValue) 
	{
		String value = null;
		int id = attrs.getAttributeResourceValue(providerUri, attributeName, 0);
		if (id != 0) 
		{
			value = getContext().getResources().getString(id);
		}
		if ( null == value ) 
		{
			value = attrs.getAttributeValue(providerUri, attributeName);
		}
		if ( null == value || 0 == value.length()  ) 
		{
			value = defaultValue;
		}
		return value;
	}

	@Override
	protected View onCreateDialogView()
	{

		View view = LayoutInflater.from( getContext() ).inflate( R.layout.textornonepreference, null );

		_noneRadioButton = (RadioButton)view.findViewById(R.id.textOrNonePreference_RadioButton_None);
		_textRadioButton = (RadioButton)view.findViewById(R.id.textOrNonePreference_RadioButton_Text);
		_noneRadioButton.setOnCheckedChangeListener( this );
		_textRadioButton.setOnCheckedChangeListener( this );

		_textBox = (EditText)view.findViewById(R.id.textOrNonePreference_TextBox_Text);
		_textBox.setInputType( _inputType );
		// The listener is added before setText, so setting the initial text runs afterTextChanged
		// and selects the matching radio button.
		_textBox.addTextChangedListener( this );
		_textBox.setText( _value );
		// _value must be non-null here because its length places the caret at the end of the text.
		_textBox.setSelection( _value.length() );

		_noneRadioButton.setText( _noneLabel );
		_textRadioButton.setText( _leftLabel );
		TextView rightLabel = (TextView)view.findViewById(R.id.textOrNonePreference_Label_Right);
		rightLabel.setText( _rightLabel );

		return view;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		String value = a.getString(index);
		return value;
	}

	@Override
	protected void onSetInitialValue( boolean restore, Object defaultValue )
	{
		if ( restore )
		{
			// Restoring reads the saved string, or "" when nothing was saved.
			_value = getPersistedString( "" );
		}
		else
		{
			if ( null != defaultValue )
			{
				_value = defaultValue.toString();
			}
			// A null default leaves _value unchanged before it is persisted.
			if ( shouldPersist() )
			{
				persistString( _value );
			}
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if ( positiveResult )
		{
			// For example, "007" is saved as "7", while "abc" or an empty box fails and shows the
			// invalid-value dialog.
			if ( cleanValue() )
			{
				persistString( _value );
			}
			else
			{
				// After a rejected entry, _value returns to the last persisted string.
				_value = getPersistedString( "" );
			}
		}
	}

	/**
	 * @return true if a valid value has been setup and cleaned - assumed to be true for a None
	 */
	private boolean cleanValue()
	{
		try
		{
			// The goal here is to strip leading zeros and display the number for the user
			int value = Integer.parseInt( _value );
			_value = Integer.toString( value );
			return true;
		}
		catch( Exception e )
		{
			// Empty text, non-digits and numbers outside the int range all arrive here; the caller
			// then reverts _value.
			Log.e(TAG, "Error cleaning preference string", e );
			String message = getContext().getString(R.string.textOrNonePreference_Message_InvalidValueFormat, _value);
			UiUtils.displayMessageDialog( getContext(), 0, R.string.textOrNonePreference_Title_InvalidValue, message, R.string.ok );
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		_value = s.toString();
		// Clearing the box leaves both radio buttons as they were.
		if( _value.length() > 0 )
		{
			try
			{
				int value = Integer.parseInt( _value );
				// Any text that parses to zero, such as "00", selects None, and None in turn sets
				// _value to "0".
				if (value == 0)
				{
					_noneRadioButton.setChecked( true );
				}
				else
				{
					_textRadioButton.setChecked( true );
				}
			}
			catch( Exception e )
			{
				_textRadioButton.setChecked( true );
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked)
	{
		if ( isChecked )
		{
			// Unchecking the other button manually keeps the two buttons exclusive.
			if ( view.getId() == R.id.textOrNonePreference_RadioButton_None )
			{
				_textRadioButton.setChecked( false );
				_value = "0";
			}
			else
			{
				_noneRadioButton.setChecked( false );
				// Choosing the text option takes the box's current text, which may be empty or
				// non-numeric until OK validates it.
				_value = _textBox.getText().toString();
			}
		}
	}

}
