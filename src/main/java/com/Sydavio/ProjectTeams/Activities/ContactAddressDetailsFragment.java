/*
 * Shows one formatted address and an optional label for a contact, and opens the address in a map
 * when the address text is tapped. newInstance stores both strings in the argument bundle.
 * onAttach keeps the hosting SydavioActivity for error dialogs and mapping, and onCreateView reads
 * the arguments back and binds them to the inflated views. The activity reference is cleared in
 * onDetach.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.ProjectTeams.R;

public class ContactAddressDetailsFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "ContactAddressDetailsFragment";

    private static final String ADDRESS_FORMATTED = "ADDRESS_FORMATTED";
    private static final String LABEL = "LABEL";

    private SydavioActivity _activity;
    private View _v;

    private String _addressFormatted;
    private String _label;
    private TextView _contactAddress;
    private TextView _contactAddressLabel;

    /**
     * The values travel in the fragment's argument Bundle rather than in fields, so the framework
     * can recreate the fragment with the same address and label.
     */
    public static ContactAddressDetailsFragment newInstance(final String addressFormatted,
                                                            final String label) {

        final Bundle args = new Bundle();
        args.putString(ADDRESS_FORMATTED, addressFormatted);
        args.putString(LABEL, label);

        final ContactAddressDetailsFragment fragment = new ContactAddressDetailsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(
        final Activity activity) {

        super.onAttach(activity);

        // Because of this cast, the fragment can only attach to a SydavioActivity; any other host
        // throws ClassCastException here.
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

            _v = inflater.inflate(R.layout.contactaddressdetails, container, false);
        }
        catch (Exception e) {
            UiUtils.displayError(TAG, "There was a problem creating the view.", _activity, e);
        }

        final Bundle arguments = getArguments();

        _addressFormatted = arguments.getString(ADDRESS_FORMATTED);
        _label = arguments.getString(LABEL);

        //assign view controls
        _contactAddress = (TextView)_v.findViewById(R.id.contactAddressDetailsAddressTextView);
        // A null address is shown as empty text.
        _contactAddress.setText(_addressFormatted == null ? "" : _addressFormatted);
        _contactAddress.setOnClickListener(ContactAddressDetailsFragment.this);

        _contactAddressLabel = (TextView)_v.findViewById(R.id.contactAddressDetailsLabelTextView);

        // A missing or empty label hides its view with GONE, so no blank row remains. Only a
        // visible label gets the click listener. The switch in onClick maps only the address view,
        // so a label tap reaches just the empty-address check.
        if (_label == null || _label.length() <= 0)
            _contactAddressLabel.setVisibility(View.GONE);
        else {
            _contactAddressLabel.setText(_label != null ? _label : "");
            _contactAddressLabel.setVisibility(View.VISIBLE);
            _contactAddressLabel.setOnClickListener(ContactAddressDetailsFragment.this);
        }

        return _v;
    }

    public void onClick(final View view) {
        try {
            // This check runs before the view switch, so a tap on either view with no address
            // shows the error instead of opening a map.
            if (_addressFormatted == null || _addressFormatted.length() == 0) {
                UiUtils.displayError(TAG, "No address.", _activity, null);
                return;
            }

            switch (view.getId()) {
                case R.id.contactAddressDetailsAddressTextView:
                    try {
                        UiUtils.mapStreetAddress(_activity, _addressFormatted);
                    }
                    catch (Exception e) {
                        UiUtils.displayError(TAG, "There was a problem mapping an address.", _activity, e);
                    }
                    break;
            }
        }
        catch (Exception e) {
            UiUtils.displayError(TAG, "There was a problem with the contact details.", _activity, e);
        }
    }
}
