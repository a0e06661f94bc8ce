/*
 * Shows one phone number with a label and, optionally, a message icon for a contact. Tapping the
 * number, its label or their panel places a call, and tapping the icon starts a text message.
 * newInstance packs the number, label and icon flag into the argument bundle. onCreateView reads
 * them back, fills the views and registers this fragment as their click listener. onClick uses the
 * hosting SydavioActivity, kept between onAttach and onDetach, for the call, the message and any
 * error dialog.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.ProjectTeams.R;

public class ContactPhoneDetailsFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "ContactPhoneDetailsFragment";

    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String LABEL = "LABEL";
    private static final String SHOW_MESSAGE_ICON = "SHOW_MESSAGE_ICON";

    private SydavioActivity _activity;
    private View _v;

    private String _phoneNumber;
    private String _label;
    private boolean _showMessageIcon;
    private TextView _contactPhone;
    private TextView _contactPhoneLabel;
    private LinearLayout _contactPhonePanel;
    private ImageView _messageIcon;

    public static ContactPhoneDetailsFragment newInstance(final String phoneNumber,
                                                          final String label, final boolean showMessageIcon) {
        final Bundle args = new Bundle();
        args.putString(PHONE_NUMBER, phoneNumber);
        args.putString(LABEL, label);
        args.putBoolean(SHOW_MESSAGE_ICON, showMessageIcon);

        final ContactPhoneDetailsFragment fragment = new ContactPhoneDetailsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(
        final Activity activity) {

        super.onAttach(activity);

        // The host must be a SydavioActivity; any other activity fails this cast.
        _activity = (SydavioActivity)activity;
    }

    @Override
    public void onDetach() {
        _activity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        try {

            _v = inflater.inflate(R.layout.contactphonedetails, container, false);
        }
        catch (Exception e) {
            UiUtils.displayError(TAG, "There was a problem creating the view.", _activity, e);
        }

        final Bundle arguments = getArguments();

        _phoneNumber = arguments.getString(PHONE_NUMBER);
        _label = arguments.getString(LABEL);
        // getBoolean returns false when the key is absent, which hides the message icon.
        _showMessageIcon = arguments.getBoolean(SHOW_MESSAGE_ICON);

        //assign view controls
        _contactPhonePanel = (LinearLayout)_v.findViewById(R.id.contactPhoneDetails_Panel_NumberAndLabel);
        // The panel, the number and the label share one listener, so a tap anywhere on the row
        // reaches the same call case in onClick.
        _contactPhonePanel.setOnClickListener(ContactPhoneDetailsFragment.this);
        _contactPhone = (TextView)_v.findViewById(R.id.contactPhoneDetailsPhoneNumberTextView);
        _contactPhone.setText(_phoneNumber == null ? "" : _phoneNumber);
        _contactPhone.setOnClickListener(ContactPhoneDetailsFragment.this);

        _contactPhoneLabel = (TextView)_v.findViewById(R.id.contactPhoneDetailsLabelTextView);
        _contactPhoneLabel.setText(_label != null ? _label : "");
        _contactPhoneLabel.setOnClickListener(ContactPhoneDetailsFragment.this);

        _messageIcon = (ImageView)_v.findViewById(R.id.contactPhoneDetailsMessageImageButton);

        // Without the flag, the icon is removed from the layout with GONE and gets no listener, so
        // the message case is unreachable.
        if (_showMessageIcon)
            _messageIcon.setOnClickListener(this);
        else
            _messageIcon.setVisibility(View.GONE);

        return _v;
    }

    public void onClick(final View view) {
        try {
            // This check runs before the view switch and covers every clickable view. A null or
            // empty number shows the error and attempts neither a call nor a message.
            if (_phoneNumber == null || _phoneNumber.length() == 0) {
                UiUtils.displayError(TAG, "No phone number.", _activity, null);
                return;
            }

            switch (view.getId()) {
                case R.id.contactPhoneDetails_Panel_NumberAndLabel:
                case R.id.contactPhoneDetailsPhoneNumberTextView:
                case R.id.contactPhoneDetailsLabelTextView:
                    try {
                        // Each action has its own catch, so a failure message names that action.
                        // The outer catch handles only errors raised outside these blocks.
                        UiUtils.callPhoneNumber(_activity, _phoneNumber);
                    }
                    catch (Exception e) {
                        UiUtils.displayError(TAG, "There was a problem calling the phone number.", _activity, e);
                    }
                    break;
                case R.id.contactPhoneDetailsMessageImageButton:
                    try {
                        UiUtils.sendTextMessage(_activity, _phoneNumber);
                    }
                    catch (ActivityNotFoundException e) {
                        UiUtils.displayError(TAG, "There is no SMS application on this device.", _activity, null);
                    }
                    catch (Exception e) {
                        String errorMessage = "There was a problem sending the message.";

                        // For other failures, the message is replaced when the package manager
                        // reports no telephony feature, for example on a device without a cellular
                        // radio.
                        if (!_activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                            errorMessage = "This device does not support telephony.";

                        UiUtils.displayError(TAG, errorMessage, _activity, e);
                    }
                    break;
            }
        }
        catch (Exception e) {
            UiUtils.displayError(TAG, "There was a problem with the contact details.", _activity, e);
        }
    }
}
