/*
 * Shows one office location read from the local database, looked up by the two GUIDs that
 * newInstance stores in the arguments bundle. onAttach keeps the hosting activity, which
 * onCreateView needs both to reach the DbAdapter and to report errors; onDetach drops it. The view
 * fills the name and the primary flag directly, then nests child fragments for the address, phone
 * and fax in one transaction. Any exception while building is shown as an error, and the inflated
 * view is still returned.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.SydavioItems.OfficeLocation;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.R;

/**
 * One office location of a company: its name, whether it is the primary one, its address, phone and fax.
 */
public class OfficeLocationDetailsFragment extends Fragment {

    private final static String TAG = "OfficeLocationDetailsFragment";

    private static final String OFFICE_LOCATION_GUID = "OFFICE_LOCATION_GUID";
    private static final String NID_GUID = "NID_GUID";

    private SydavioActivity _activity;

    /**
     * The GUIDs go into the arguments Bundle rather than fields because the framework restores
     * that bundle when it recreates the fragment, so onCreateView finds the same values again.
     */
    public static OfficeLocationDetailsFragment newInstance(final String officeLocationGuid, final String nidGuid) {
        final Bundle args = new Bundle();
        args.putString(OFFICE_LOCATION_GUID, officeLocationGuid);
        args.putString(NID_GUID, nidGuid);

        final OfficeLocationDetailsFragment fragment = new OfficeLocationDetailsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host is not this package's SydavioActivity.
        // onCreateView depends on this field, and onAttach runs before it.
        _activity = (SydavioActivity)activity;
    }

    @Override
    public void onDetach() {
        // Cleared so that a detached fragment no longer holds on to its activity.
        _activity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.officelocationdetails, container, false);
        try {
            final Bundle arguments = getArguments();
            final OfficeLocation officeLocation = DbAdapter.getInstance(_activity).getOfficeLocation(
                arguments.getString(OFFICE_LOCATION_GUID), arguments.getString(NID_GUID));
            // When there is no record for these GUIDs, the bare layout is returned with no labels
            // filled and no children added.
            if (officeLocation == null) {
                return v;
            }

            ((TextView)v.findViewById(R.id.officeLocationDetails_Label_Name)).setText(officeLocation.getLocationName());
            // GONE rather than INVISIBLE, so a non-primary location leaves no empty gap where the
            // label would be.
            v.findViewById(R.id.officeLocationDetails_Label_Primary).setVisibility(
                officeLocation.getPrimaryLocation() ? View.VISIBLE : View.GONE);

            // After recreation, the child FragmentManager has already restored the earlier
            // children. Adding them again would duplicate the address or phone rows, so the method
            // stops if either container is occupied.
            if (getChildFragmentManager().findFragmentById(R.id.officeLocationDetails_Address) != null
                || getChildFragmentManager().findFragmentById(R.id.officeLocationDetails_PhoneList) != null) {
                return v;
            }
            final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            final String address = officeLocation.getAddressFormatted();
            // A null or empty address adds no address fragment, and its container stays empty.
            if (address != null && address.length() > 0) {
                fragmentTransaction.add(R.id.officeLocationDetails_Address,
                    ContactAddressDetailsFragment.newInstance(address, null));
            }
            final String phoneNumber = officeLocation.getPhoneNumber();
            if (phoneNumber != null && phoneNumber.length() > 0) {
                // Phone and fax are both added to the same container, with the phone added first.
                fragmentTransaction.add(R.id.officeLocationDetails_PhoneList, ContactPhoneDetailsFragment.newInstance(
                    phoneNumber, getString(R.string.officeLocationDetails_Label_Phone), /*smsCapable*/false));
            }
            final String faxNumber = officeLocation.getFaxNumber();
            if (faxNumber != null && faxNumber.length() > 0) {
                fragmentTransaction.add(R.id.officeLocationDetails_PhoneList, ContactPhoneDetailsFragment.newInstance(
                    faxNumber, getString(R.string.itemDetailsFragment_Label_Fax), /*smsCapable*/false));
            }
            // This commits even if the activity's state was already saved. The transaction is
            // empty when address, phone and fax are all missing. The commit runs later, so the
            // children appear after this method returns.
            fragmentTransaction.commitAllowingStateLoss();
        }
        catch (Exception e) {
            // Catching Exception covers a missing arguments bundle and database failures alike; in
            // both cases the partly filled view is still returned below.
            UiUtils.displayError(TAG, "There was a problem creating the view.", _activity, e);
        }

        return v;
    }
}
