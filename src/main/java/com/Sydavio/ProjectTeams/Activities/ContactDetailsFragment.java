/*
 * Shows the details of one selected item (a contact, a company, a project team group or a project)
 * by switching among five panels in a single layout. Arguments written by newInstance are read in
 * onActivityCreated and handed to displayItemDetails. That method fills the matching panel and
 * adds child phone, address and office fragments in one transaction. For companies and team groups
 * it also restarts a cursor loader whose rows feed one contacts adapter shared by two list views.
 * The shown item is kept in _item and read later by the loader callback, the click handlers and
 * sendEmail, so displayItemDetails must run before any of them acts on a new item. Taps on
 * contacts, the company name, the e-mail address and the web site navigate either inside a
 * ContactsActivity through its mediator or by starting a new details activity.
 */
package com.Sydavio.ProjectTeams.Activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Sydavio.Core.CommonUi.UiUtils;
import com.Sydavio.Core.GenericCursorLoader;
import com.Sydavio.Core.SydavioItems.Company;
import com.Sydavio.Core.SydavioItems.Contact;
import com.Sydavio.Core.SydavioItems.OfficeLocation;
import com.Sydavio.Core.SydavioItems.Project;
import com.Sydavio.Core.SydavioItems.ProjectTeamGroup;
import com.Sydavio.Core.Utilities.DownloadFileTask;
import com.Sydavio.Core.Utilities.JavaUtils;
import com.Sydavio.Core.Utilities.SharingUtils;
import com.Sydavio.ProjectTeams.DbAdapter;
import com.Sydavio.ProjectTeams.Log;
import com.Sydavio.ProjectTeams.SydavioItems.ContactListItem;
import com.Sydavio.ProjectTeams.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own loader callback, list item listener, download listener and view click listener,
 * so every callback below works on the same shared fields.
 */
public class ContactDetailsFragment
    extends Fragment
    implements LoaderManager.LoaderCallbacks<Cursor>,
AdapterView.OnItemClickListener,
DownloadFileTask.OnDownloadCompleteListener,
View.OnClickListener
{
  /**
   * Used as the log tag, as the prefix for the loading thread's name, and as the tag passed to
   * every error display.
   */
  private static final String TAG = "ContactDetailsFragment";

  /**
   * Argument keys. When both are present, an item bundle takes priority over the project key (see
   * onActivityCreated).
   */
  private static final String CONTACT_LIST_ITEM = "CONTACT_LIST_ITEM";
  private static final String PROJECT_KEY = "PROJECT_KEY";

  /**
   * These ids are registered with the activity's LoaderManager, not the fragment's, so they must
   * not clash with loader ids used by other fragments in the same activity. Both ids share one
   * onCreateLoader, which picks its query from _item rather than from the id.
   */
  private static final int COMPANY_CONTACTS_LOADER_ID = 9;
  private static final int PROJECT_TEAM_GROUP_CONTACTS_LOADER_ID = 10;


  /**
   * Obtained once in the constructor and used for every database lookup and query in this
   * fragment.
   */
  private final DbAdapter _dbAdapter;

  private SydavioActivity _activity;
  private LoaderManager _loaderManager;
  /**
   * Both flags are re-read from preferences on each load, and the name-order flag also on each
   * contact display, so a changed setting takes effect the next time an item is shown.
   */
  private boolean _sortListByLastName;
  private boolean _viewLastNameFirst;

  /**
   * True only when the host is a ContactsActivity whose mediator reports a details fragment. In
   * that case names go into the in-panel headings; otherwise they go into the action bar title and
   * subtitle, and the headings are hidden.
   */
  private boolean _hasDetailsFragment;
  /**
   * Stays -1 until a contact, company or team group is shown. Showing a project never changes it.
   */
  private long _currentItemId = -1;

  /**
   * Both accessors lock on the fragment, so a reader on another thread sees the latest id written
   * on the UI thread.
   */
  public synchronized long getCurrentItemId() {
    return _currentItemId;
  }

  public synchronized void setCurrentItemId(final long itemId) {
    _currentItemId = itemId;
  }

  /************************************************************
   * Navigation data.
   ************************************************************/
  private ContactListItem _item;

  /************************************************************
   * General views.
   ************************************************************/
  private View _noItemsMessagePanel;
  /**
   * Each branch of displayItemDetails that is taken sets the visibility of all five panels, so no
   * panel left over from the previous item stays visible.
   */
  private View _contactDetailsPanel;
  private View _companyDetailsPanel;
  private View _ptmDetailsPanel;
  private View _projectDetailsPanel;

  /************************************************************
   * Contact item details views.
   ************************************************************/
  private TextView _contactNameView;
  private TextView _contactCompanyView;
  private View _contactGroupPhone;
  private LinearLayout _contactPhoneList;
  /**
   * These hold the most recent phone fragments. Before each replacement the fragment is found
   * again by tag instead of being taken from these fields.
   */
  private ContactPhoneDetailsFragment _phoneWorkFragment;
  private ContactPhoneDetailsFragment _phoneMobileFragment;
  private ContactPhoneDetailsFragment _phoneHomeFragment;
  private ContactPhoneDetailsFragment _phoneFaxFragment;
  private View _contactGroupEmail;
  private TextView _contactEmail;
  private View _contactGroupAddress;
  private LinearLayout _contactAddress;
  /**
   * The tags let displayItemDetails find and remove the fragment added for the previous contact
   * before it adds the new one under the same tag.
   */
  private final static String PHONE_NUMBER_WORK_FRAGMENT_TAG = "PHONE_NUMBER_WORK_FRAGMENT_TAG";
  private final static String PHONE_NUMBER_MOBILE_FRAGMENT_TAG = "PHONE_NUMBER_MOBILE_FRAGMENT_TAG";
  private final static String PHONE_NUMBER_HOME_FRAGMENT_TAG = "PHONE_NUMBER_HOME_FRAGMENT_TAG";
  private final static String PHONE_NUMBER_FAX_FRAGMENT_TAG = "PHONE_NUMBER_FAX_FRAGMENT_TAG";
  private final static String ADDRESS_FRAGMENT_TAG = "ADDRESS_FRAGMENT_TAG";
  private ContactAddressDetailsFragment _addressFragment;
  private View _contactGroupRole;
  private TextView _contactRole;
  private View _contactGroupDiscipline;
  private TextView _contactDiscipline;
  private View _contactGroupNotes;
  private TextView _contactNotes;
  private View _contactGroupCompany;
  private TextView _contactCompany;

  /************************************************************
   * Company details.
   ************************************************************/
  private TextView _companyNameView;
  /**
   * Rebuilt for each company, with one OfficeLocationDetailsFragment per office row returned by
   * the database.
   */
  private LinearLayout _companyOfficeLocations;
  private TextView _companyWebSite;
  private TextView _companyDiscipline;
  private TextView _companySpecSection;
  private TextView _companyNotes;
  private View _companyGroupWebSite;
  private View _companyGroupDiscipline;
  private View _companyGroupSpecSection;
  private View _companyGroupNotes;

  /************************************************************
   * PTM details.
   ************************************************************/
  private TextView _ptmNameView;

  /************************************************************
   * Project details.
   ************************************************************/
  private TextView _projectNameView;
  /**
   * Receives untagged phone fragments for the project's chosen contact. It is cleared with
   * removeAllViews before each project is shown.
   */
  private LinearLayout _projectContactList;

  /************************************************************
   * Common for Company, PTM and Project.
   ************************************************************/
  private ListView _companyContactList;
  /**
   * This list and the company list share _contactsAdapter. Only the panel holding the relevant
   * list is visible, and each load replaces whatever rows the other list last showed.
   */
  private ListView _ptmContactList;
  /**
   * Created in onCreateView with a null cursor. Its rows come only from the cursor passed to
   * onLoadFinished.
   */
  private ContactListFragment.ContactsAdapter _contactsAdapter;


  /**
   * Stores the item as its own saved-state bundle and the project only by id; the project is
   * reloaded from the database later. Either argument may be null; with neither, onActivityCreated
   * displays nothing.
   */
  public static ContactDetailsFragment newInstance(final Project project, final ContactListItem item) {
    final Bundle args = new Bundle();
    if (project != null) {
      args.putLong(PROJECT_KEY, project.getId());
    }
    if (item != null) {
      args.putBundle(CONTACT_LIST_ITEM, item.saveInstanceState(null));
    }

    final ContactDetailsFragment fragment = new ContactDetailsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public ContactDetailsFragment() {
    // _activity is assigned again in onAttach, and that value is the one used by the rest of the
    // code.
    _dbAdapter = DbAdapter.getInstance(_activity = (SydavioActivity)getActivity());
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    _activity = (SydavioActivity)activity;

    _hasDetailsFragment = false;
    // Only a ContactsActivity exposes a mediator. Any other host keeps _hasDetailsFragment false
    // and so puts names in the action bar.
    if (_activity instanceof ContactsActivity) {
      final ContactsActivity.ContactsMediator mediator = ((ContactsActivity)_activity).getMediator();
      if (mediator != null) {
        _hasDetailsFragment = mediator.hasDetailsFragment();
      }
    }
  }

  @Override
  public void onDetach() {
    // Cleared so the detached fragment holds no reference to its former activity.
    _activity = null;
    super.onDetach();
  }

  @Override
  public void onActivityCreated(final Bundle bundle) {
    super.onActivityCreated(bundle);

    // Assigned before displayItemDetails below, which restarts loaders through it for companies
    // and team groups.
    _loaderManager = getActivity().getLoaderManager();

    final Bundle args = getArguments();
    // A saved item wins. The project id is consulted only when no item bundle was passed.
    final Bundle contactListItem = args.getBundle(CONTACT_LIST_ITEM);
    if (contactListItem != null) {
      // If the restore yields null, the layout stays as inflated, and no panel is chosen by code.
      final ContactListItem item = ContactListItem.restoreInstanceState(_activity, contactListItem);
      if (item != null) {
        displayItemDetails(item);
      }
    } else {
      // -1 is the default that means no project was passed. Any id of 0 or more is looked up.
      final long projectKey = args.getLong(PROJECT_KEY, -1);
      if (projectKey > -1) {
        final Project project = _dbAdapter.getProject(projectKey);
        displayItemDetails(project);
      }
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment.
    final View fragmentView = inflater.inflate(R.layout.contactdetailsfragment, container, false);

    // A single adapter backs both the company list and the team-group list. This fragment is
    // passed to it, and onClick handles views with id android.R.id.list by reading a contact id
    // from their tag.
    _contactsAdapter = new ContactListFragment.ContactsAdapter(_activity, _dbAdapter, null, true, 0, false, false, this);

    _noItemsMessagePanel = fragmentView.findViewById(R.id.itemDetailsFragment_Panel_NoItemsMessage);
    _contactDetailsPanel = fragmentView.findViewById(R.id.itemDetailsFragment_Panel_ItemDetails);
    _contactNameView = (TextView)fragmentView.findViewById(R.id.itemDetailsFragment_Label_NameHeading);
    _contactCompanyView = (TextView)fragmentView.findViewById(R.id.itemDetailsFragment_Label_CompanyHeading);
    _contactGroupPhone = fragmentView.findViewById(R.id.itemDetailsFragment_Group_ContactPhone);
    _contactPhoneList = (LinearLayout)fragmentView.findViewById(R.id.itemDetailsFragment_PhoneList);
    _contactGroupEmail = fragmentView.findViewById(R.id.itemDetailsFragment_Group_ContactEmail);
    _contactEmail = (TextView)fragmentView.findViewById(R.id.itemDetailsFragment_Email);
    _contactGroupAddress = fragmentView.findViewById(R.id.itemDetailsFragment_Group_ContactAddress);
    _contactAddress = (LinearLayout)fragmentView.findViewById(R.id.itemDetailsFragment_Address);
    _contactGroupRole = fragmentView.findViewById(R.id.itemDetailsFragment_Group_ContactRole);
    _contactRole = (TextView)fragmentView.findViewById(R.id.itemDetailsFragment_Role);
    _contactGroupDiscipline = fragmentView.findViewById(R.id.itemDetailsFragment_Group_ContactDiscipline);
    _contactDiscipline = (TextView)fragmentView.findViewById(R.id.itemDetailsFragment_Discipline);
    _contactGroupNotes = fragmentView.findViewById(R.id.itemDetailsFragment_Group_ContactNotes);
    _contactNotes = (TextView)fragmentView.findViewById(R.id.itemDetailsFragment_Notes);
    _contactGroupCompany = fragmentView.findViewById(R.id.itemDetailsFragment_Group_ContactCompany);
    _contactCompany = (TextView)fragmentView.findViewById(R.id.itemDetailsFragment_Company);

    _companyDetailsPanel = fragmentView.findViewById(R.id.itemDetailsFragment_Panel_CompanyDetails);
    _companyNameView = (TextView)fragmentView.findViewById(R.id.itemDetailsFragment_Label_CompanyNameHeading);

    // The company fields live in a separate header layout so they scroll together with the
    // company's contact list.
    final View companyHeadingView = View.inflate(_activity, R.layout.contactdetailscompanyheader, null);
    _companyOfficeLocations = (LinearLayout)companyHeadingView.findViewById(R.id.itemDetailsFragment_CompanyOfficeLocationList);
    _companyGroupWebSite = companyHeadingView.findViewById(R.id.itemDetailsFragment_Group_CompanyWebSite);
    _companyWebSite = (TextView)companyHeadingView.findViewById(R.id.itemDetailsFragment_CompanyWebSite);
    _companyGroupDiscipline = companyHeadingView.findViewById(R.id.itemDetailsFragment_Group_CompanyDiscipline);
    _companyDiscipline = (TextView)companyHeadingView.findViewById(R.id.itemDetailsFragment_CompanyDiscipline);
    _companyGroupSpecSection = companyHeadingView.findViewById(R.id.itemDetailsFragment_Group_CompanySpecSection);
    _companySpecSection = (TextView)companyHeadingView.findViewById(R.id.itemDetailsFragment_CompanySpecSection);
    _companyGroupNotes = companyHeadingView.findViewById(R.id.itemDetailsFragment_Group_CompanyNotes);
    _companyNotes = (TextView)companyHeadingView.findViewById(R.id.itemDetailsFragment_CompanyNotes);

    _companyContactList = (ListView)fragmentView.findViewById(android.R.id.list);
    // Added before setAdapter and not selectable. ListView therefore wraps the adapter in a
    // HeaderViewListAdapter, and every tapped position is one ahead of the cursor row (see
    // onItemClick).
    _companyContactList.addHeaderView(companyHeadingView, null, false);
    _companyContactList.setAdapter(_contactsAdapter);
    _companyContactList.setOnItemClickListener(this);

    _ptmDetailsPanel = fragmentView.findViewById(R.id.itemDetailsFragment_Panel_PtmDetails);
    _ptmNameView = (TextView)fragmentView.findViewById(R.id.itemDetailsFragment_Label_PtmNameHeading);
    // This list has no header, so its positions map directly to cursor rows.
    _ptmContactList = (ListView)fragmentView.findViewById(R.id.itemDetailsFragment_PtmMemberList);
    _ptmContactList.setAdapter(_contactsAdapter);
    _ptmContactList.setOnItemClickListener(this);

    _projectDetailsPanel = fragmentView.findViewById(R.id.itemDetailsFragment_Panel_ProjectDetails);
    _projectNameView = (TextView)fragmentView.findViewById(R.id.itemDetailsFragment_Label_ProjectNameHeading);
    _projectContactList = (LinearLayout)fragmentView.findViewById(R.id.itemDetailsFragment_ProjectContactsList);

    return fragmentView;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  private void setMenuButtonVisible() {
    // Send mail is offered only for a project team group, whose member rows sendEmail reads from
    // the adapter's cursor.
    final boolean visible = (_item != null && _item.isProjectTeamGroup());
    _activity.setMenuButtonVisible(R.id.menu_actionbar_sendmail, visible);
    _activity.commitMenuVisibilityChanges();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  /**
   * Must run after onCreateView and onActivityCreated, because it uses the inflated views and
   * _loaderManager. A null item shows the no-items message. Otherwise the item's kind selects the
   * contact, company or team-group branch, and an item of none of these kinds changes no panel.
   */
  public void displayItemDetails(final ContactListItem item) {
    final SydavioActivity activity = _activity;
    _item = item;

    // Secondary text in list rows is turned on only for team-group member lists. The adapter is
    // null-checked because it is created only in onCreateView.
    final boolean is_ptm = (item != null && item.isProjectTeamGroup());
    if (_contactsAdapter != null) {
      _contactsAdapter.setShowSecondaryText(is_ptm);
    }

    final ActionBar actionBar = activity.getActionBar();
    // Without a separate details pane, the home icon is hidden and the action bar carries the
    // item's name instead.
    if (!_hasDetailsFragment) {
      actionBar.setDisplayShowHomeEnabled(false);
    }

    if (item == null) {
      if (!_hasDetailsFragment) {
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(null);
      }

      _contactDetailsPanel.setVisibility(View.GONE);
      _noItemsMessagePanel.setVisibility(View.VISIBLE);
      _companyDetailsPanel.setVisibility(View.GONE);
      _ptmDetailsPanel.setVisibility(View.GONE);
      _projectDetailsPanel.setVisibility(View.GONE);
    } else {
      if (item.isContact()) {
        // The id is recorded before the null check below, so it is updated even when the contact
        // itself cannot be loaded.
        setCurrentItemId(item.getId());

        _noItemsMessagePanel.setVisibility(View.GONE);
        _contactDetailsPanel.setVisibility(View.VISIBLE);
        _companyDetailsPanel.setVisibility(View.GONE);
        _ptmDetailsPanel.setVisibility(View.GONE);
        _projectDetailsPanel.setVisibility(View.GONE);

        final Contact contact = item.getContact();
        // Returning here skips setMenuButtonVisible, so the menu keeps the state set for the
        // previous item, while the contact panel is already visible.
        if (contact == null) {
          // TODO Display "item not found" message.
          return;
        }

        // Read on each call so that a change to the name-order preference shows the next time a
        // contact is displayed.
        _viewLastNameFirst = SydavioActivity.getPreferenceViewContactNamesAsLastNameFirst(activity);
        final String contactName = contact.getFullNameWithoutCompany(_viewLastNameFirst);
        String contactTitle = contact.getJobTitleAndCompany(activity, _dbAdapter);
        // An empty title becomes null, so the action bar subtitle is removed instead of being set
        // to an empty string.
        if (contactTitle != null && contactTitle.length() == 0) {
          contactTitle = null;
        }

        if (!_hasDetailsFragment) {
          actionBar.setTitle(contactName);
          actionBar.setSubtitle(contactTitle);
          _contactNameView.setVisibility(View.GONE);
          _contactCompanyView.setVisibility(View.GONE);
        } else {
          _contactNameView.setText(contactName);
          _contactCompanyView.setText(contactTitle);
          _contactNameView.setVisibility(View.VISIBLE);
          _contactCompanyView.setVisibility(View.VISIBLE);
        }

        // Old phone and address views are cleared from their containers. The new fragments are
        // then added in one transaction that is committed further down.
        _contactPhoneList.removeAllViews();
        _contactAddress.removeAllViews();
        final FragmentManager fragmentManager = activity.getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        final String phoneNumberWork = contact.getPhoneNumberWork();
        final String phoneNumberMobile = contact.getPhoneNumberMobile();
        final String phoneNumberHome = contact.getPhoneNumberHome();
        final String faxNumber = contact.getFaxNumber();
        // A number counts only when it is non-null and non-empty. For example, a contact with an
        // empty work number and a set mobile number gets only a Mobile row, and the phone group is
        // hidden only when all four are empty.
        final boolean hasWork = (phoneNumberWork != null && phoneNumberWork.length() > 0);
        final boolean hasMobile = (phoneNumberMobile != null && phoneNumberMobile.length() > 0);
        final boolean hasHome = (phoneNumberHome != null && phoneNumberHome.length() > 0);
        final boolean hasFax = (faxNumber != null && faxNumber.length() > 0);

        // Phone numbers.
        if (hasWork || hasMobile || hasHome || hasFax) {
          if (hasWork) {
            // Any fragment left under this tag by the previous contact is removed in the same
            // transaction. That leaves the field null, so a fresh instance with the new number is
            // always created and added under the same tag.
            _phoneWorkFragment = (ContactPhoneDetailsFragment)fragmentManager.findFragmentByTag(PHONE_NUMBER_WORK_FRAGMENT_TAG);
            if (_phoneWorkFragment != null) {
              fragmentTransaction.remove(_phoneWorkFragment);
              _phoneWorkFragment = null;
            }
            if (_phoneWorkFragment == null) {
              _phoneWorkFragment = ContactPhoneDetailsFragment.newInstance(phoneNumberWork,
                  getString(R.string.itemDetailsFragment_Label_Work),
                  /*smsCapable*/false);
            }
            fragmentTransaction.add(R.id.itemDetailsFragment_PhoneList, _phoneWorkFragment, PHONE_NUMBER_WORK_FRAGMENT_TAG);
          }
          if (hasMobile) {
            // Same remove-then-add steps as the work number. The mobile entry is the only one
            // created SMS-capable.
            _phoneMobileFragment = (ContactPhoneDetailsFragment)fragmentManager.findFragmentByTag(PHONE_NUMBER_MOBILE_FRAGMENT_TAG);
            if (_phoneMobileFragment != null) {
              fragmentTransaction.remove(_phoneMobileFragment);
              _phoneMobileFragment = null;
            }
            if (_phoneMobileFragment == null) {
              _phoneMobileFragment = ContactPhoneDetailsFragment.newInstance(phoneNumberMobile,
                  getString(R.string.itemDetailsFragment_Label_Mobile),
                  /*smsCapable*/true);
            }
            fragmentTransaction.add(R.id.itemDetailsFragment_PhoneList, _phoneMobileFragment, PHONE_NUMBER_MOBILE_FRAGMENT_TAG);
          }
          if (hasHome) {
            _phoneHomeFragment = (ContactPhoneDetailsFragment)fragmentManager.findFragmentByTag(PHONE_NUMBER_HOME_FRAGMENT_TAG);
            if (_phoneHomeFragment != null) {
              fragmentTransaction.remove(_phoneHomeFragment);
              _phoneHomeFragment = null;
            }
            if (_phoneHomeFragment == null) {
              _phoneHomeFragment = ContactPhoneDetailsFragment.newInstance(phoneNumberHome,
                  getString(R.string.itemDetailsFragment_Label_Home),
                  /*smsCapable*/false);
            }
            fragmentTransaction.add(R.id.itemDetailsFragment_PhoneList, _phoneHomeFragment, PHONE_NUMBER_HOME_FRAGMENT_TAG);
          }
          if (hasFax) {
            _phoneFaxFragment = (ContactPhoneDetailsFragment)fragmentManager.findFragmentByTag(PHONE_NUMBER_FAX_FRAGMENT_TAG);
            if (_phoneFaxFragment != null) {
              fragmentTransaction.remove(_phoneFaxFragment);
              _phoneFaxFragment = null;
            }
            if (_phoneFaxFragment == null) {
              _phoneFaxFragment = ContactPhoneDetailsFragment.newInstance(faxNumber,
                  getString(R.string.itemDetailsFragment_Label_Fax),
                  /*smsCapable*/false);
            }
            fragmentTransaction.add(R.id.itemDetailsFragment_PhoneList, _phoneFaxFragment, PHONE_NUMBER_FAX_FRAGMENT_TAG);
          }

          _contactGroupPhone.setVisibility(View.VISIBLE);
        } else {
          _contactGroupPhone.setVisibility(View.GONE);
        }

        final String address = contact.getAddressFormatted();
        if (address != null && address.length() > 0) {
          // The address uses the same find, remove and re-add by tag pattern as the phone numbers.
          // Its second argument is passed as null.
          _addressFragment = (ContactAddressDetailsFragment)fragmentManager.findFragmentByTag(ADDRESS_FRAGMENT_TAG);
          if (_addressFragment != null) {
            fragmentTransaction.remove(_addressFragment);
            _addressFragment = null;
          }
          if (_addressFragment == null) {
            _addressFragment = ContactAddressDetailsFragment.newInstance(address, null);
          }
          fragmentTransaction.add(R.id.itemDetailsFragment_Address, _addressFragment, ADDRESS_FRAGMENT_TAG);

          _contactGroupAddress.setVisibility(View.VISIBLE);
        } else {
          _contactGroupAddress.setVisibility(View.GONE);
        }

        // One commit covers every phone and address change. commitAllowingStateLoss does not throw
        // if the activity has already saved its state, but a change committed then may be lost on
        // restore.
        fragmentTransaction.commitAllowingStateLoss();

        final String email = contact.getEmailAddress();
        if (email != null && email.length() > 0) {
          _contactEmail.setText(email);
          _contactEmail.setOnClickListener(this);
          _contactGroupEmail.setVisibility(View.VISIBLE);
        } else {
          _contactGroupEmail.setVisibility(View.GONE);
        }

        // Roles arrive as an array; the disciplines below arrive as one string split on
        // semicolons. Both are rendered with one entry per line, and an empty result hides the
        // group.
        final String roles = formatList(contact.getRoles());
        if (roles != null && roles.length() > 0) {
          _contactRole.setText(roles);
          _contactGroupRole.setVisibility(View.VISIBLE);
        } else {
          _contactGroupRole.setVisibility(View.GONE);
        }

        final String disciplines = formatList(contact.getDisciplineList(), ";");
        if (disciplines != null && disciplines.length() > 0) {
          _contactDiscipline.setText(disciplines);
          _contactGroupDiscipline.setVisibility(View.VISIBLE);
        } else {
          _contactGroupDiscipline.setVisibility(View.GONE);
        }

        // Notes are trimmed first, so whitespace-only notes hide the notes group.
        String noteText = contact.getNoteText();
        if (noteText != null) {
          noteText = noteText.trim();
        }
        if (noteText != null && noteText.length() > 0) {
          _contactNotes.setText(noteText);
          _contactGroupNotes.setVisibility(View.VISIBLE);
        } else {
          _contactGroupNotes.setVisibility(View.GONE);
        }

        // The company name is made clickable. onClick resolves it to a Company record and
        // navigates to that record.
        final String company = contact.getCompany(_dbAdapter);
        if (company != null && company.length() > 0) {
          _contactCompany.setText(company);
          _contactCompany.setOnClickListener(this);
          _contactGroupCompany.setVisibility(View.VISIBLE);
        } else {
          _contactGroupCompany.setVisibility(View.GONE);
        }
      } else if (item.isCompany()) {
        // As with contacts, the id and the panel change before the null check. A missing company
        // therefore leaves an empty company panel and no loader restart.
        setCurrentItemId(item.getId());

        _noItemsMessagePanel.setVisibility(View.GONE);
        _contactDetailsPanel.setVisibility(View.GONE);
        _companyDetailsPanel.setVisibility(View.VISIBLE);
        _ptmDetailsPanel.setVisibility(View.GONE);
        _projectDetailsPanel.setVisibility(View.GONE);

        final Company company = item.getCompany();
        if (company == null) {
          // TODO Display "item not found" message.
          return;
        }

        // restartLoader discards any earlier result for this id and calls onCreateLoader again,
        // which reads the new _item. The contact list fills in later through onLoadFinished.
        _loaderManager.restartLoader(COMPANY_CONTACTS_LOADER_ID, null, this);

        final String companyName = company.getFullName();

        if (!_hasDetailsFragment) {
          actionBar.setTitle(companyName);
          actionBar.setSubtitle(null);
          _companyNameView.setVisibility(View.GONE);
        } else {
          _companyNameView.setText(companyName);
          _companyNameView.setVisibility(View.VISIBLE);
        }

        final String webSite = company.getWebUrl();
        if (webSite != null && webSite.length() > 0) {
          _companyWebSite.setText(webSite);
          _companyWebSite.setOnClickListener(this);
          _companyGroupWebSite.setVisibility(View.VISIBLE);
        } else {
          _companyGroupWebSite.setVisibility(View.GONE);
        }

        final String disciplines = formatList(company.getDisciplineList(), ";");
        if (disciplines != null && disciplines.length() > 0) {
          _companyDiscipline.setText(disciplines);
          _companyGroupDiscipline.setVisibility(View.VISIBLE);
        } else {
          _companyGroupDiscipline.setVisibility(View.GONE);
        }

        final String specSections = formatList(company.getSpecSectionList(), ";");
        if (specSections != null && specSections.length() > 0) {
          _companySpecSection.setText(specSections);
          _companyGroupSpecSection.setVisibility(View.VISIBLE);
        } else {
          _companyGroupSpecSection.setVisibility(View.GONE);
        }

        String noteText = company.getNoteText();
        if (noteText != null) {
          noteText = noteText.trim();
        }
        if (noteText != null && noteText.length() > 0) {
          _companyNotes.setText(noteText);
          _companyGroupNotes.setVisibility(View.VISIBLE);
        } else {
          _companyGroupNotes.setVisibility(View.GONE);
        }

        // Office views are cleared and rebuilt from a fresh query on every call. The fragments are
        // added without tags.
        _companyOfficeLocations.removeAllViews();
        final FragmentManager fragmentManager = activity.getFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Cursor officeLocations = null;
        try {
          officeLocations = _dbAdapter.getOfficeLocations(company.getGuid(), company.getNidGuid());
          // The null check in the loop condition covers a query that returns no cursor at all.
          while (officeLocations != null && officeLocations.moveToNext()) {
            final OfficeLocation officeLocation = new OfficeLocation(officeLocations);
            fragmentTransaction.add(R.id.itemDetailsFragment_CompanyOfficeLocationList,
                OfficeLocationDetailsFragment.newInstance(officeLocation.getGuid(), officeLocation.getNidGuid()));
          }
        } finally {
          // Closed in finally, so the cursor is released even if building an OfficeLocation
          // throws. Each row's guid pair is passed to its fragment before the cursor closes.
          DbAdapter.closeCursor(officeLocations);
        }

        fragmentTransaction.commitAllowingStateLoss();
      } else if (item.isProjectTeamGroup()) {
        setCurrentItemId(item.getId());

        _noItemsMessagePanel.setVisibility(View.GONE);
        _contactDetailsPanel.setVisibility(View.GONE);
        _companyDetailsPanel.setVisibility(View.GONE);
        _ptmDetailsPanel.setVisibility(View.VISIBLE);
        _projectDetailsPanel.setVisibility(View.GONE);

        final ProjectTeamGroup projectTeamGroup = item.getProjectTeamGroup();
        if (projectTeamGroup == null) {
          // TODO Display "item not found" message.
          return;
        }

        _loaderManager.restartLoader(PROJECT_TEAM_GROUP_CONTACTS_LOADER_ID, null, this);

        final String ptmName = projectTeamGroup.getFullName();

        if (!_hasDetailsFragment) {
          actionBar.setTitle(ptmName);
          actionBar.setSubtitle(null);
          _ptmNameView.setVisibility(View.GONE);
        } else {
          _ptmNameView.setText(ptmName);
          _ptmNameView.setVisibility(View.VISIBLE);
        }
      }
    }

    // Reached for a null item and for every branch that does not return early.
    setMenuButtonVisible();
  }

  /**
   * Shows a project's name and phone rows for one chosen contact. Unlike the item overload, it
   * leaves _item, the action bar, the current id and the menu untouched. A null project hides all
   * five panels, including the no-items message.
   */
  public void displayItemDetails(final Project project) {
    final SydavioActivity activity = _activity;

    if (project == null) {
      _contactDetailsPanel.setVisibility(View.GONE);
      _noItemsMessagePanel.setVisibility(View.GONE);
      _companyDetailsPanel.setVisibility(View.GONE);
      _ptmDetailsPanel.setVisibility(View.GONE);
      _projectDetailsPanel.setVisibility(View.GONE);
    } else {
      _noItemsMessagePanel.setVisibility(View.GONE);
      _contactDetailsPanel.setVisibility(View.GONE);
      _companyDetailsPanel.setVisibility(View.GONE);
      _ptmDetailsPanel.setVisibility(View.GONE);
      _projectDetailsPanel.setVisibility(View.VISIBLE);

      _projectNameView.setText(project.getFullName());

      _projectContactList.removeAllViews();
      final FragmentManager fragmentManager = activity.getFragmentManager();
      final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

      // The contact is the first non-null of the main contact, the project manager and the
      // principal in charge. If all three are null, only the project name is shown.
      Contact projectContact = project.getMainContact();
      if (projectContact == null) {
        projectContact = project.getProjectManager();
      }
      if (projectContact == null) {
        projectContact = project.getPrincipalInCharge();
      }

      if (projectContact != null) {
        final String phoneNumberWork = projectContact.getPhoneNumberWork();
        if (phoneNumberWork != null && phoneNumberWork.length() > 0) {
          // These fragments are added without tags, so earlier rows are cleared only by
          // removeAllViews above. The fields are overwritten with the new instances.
          _phoneWorkFragment = ContactPhoneDetailsFragment.newInstance(phoneNumberWork,
                                                                       getString(R.string.itemDetailsFragment_Label_Work),
                                                                       /*smsCapable*/false);
          fragmentTransaction.add(R.id.itemDetailsFragment_ProjectContactsList, _phoneWorkFragment);
        }

        final String phoneNumberMobile = projectContact.getPhoneNumberMobile();
        if (phoneNumberMobile != null && phoneNumberMobile.length() > 0) {
          _phoneMobileFragment = ContactPhoneDetailsFragment.newInstance(phoneNumberMobile,
                                                                         getString(R.string.itemDetailsFragment_Label_Mobile),
                                                                         /*smsCapable*/true);
          fragmentTransaction.add(R.id.itemDetailsFragment_ProjectContactsList, _phoneMobileFragment);
        }

        final String phoneNumberHome = projectContact.getPhoneNumberHome();
        if (phoneNumberHome != null && phoneNumberHome.length() > 0) {
          _phoneHomeFragment = ContactPhoneDetailsFragment.newInstance(phoneNumberHome,
                                                                       getString(R.string.itemDetailsFragment_Label_Home),
                                                                       /*smsCapable*/false);
          fragmentTransaction.add(R.id.itemDetailsFragment_ProjectContactsList, _phoneHomeFragment);
        }

        final String faxNumber = projectContact.getFaxNumber();
        if (faxNumber != null && faxNumber.length() > 0) {
          _phoneFaxFragment = ContactPhoneDetailsFragment.newInstance(faxNumber,
                                                                      getString(R.string.itemDetailsFragment_Label_Fax),
                                                                      /*smsCapable*/false);
          fragmentTransaction.add(R.id.itemDetailsFragment_ProjectContactsList, _phoneFaxFragment);
        }
      }

      // Commits even when no fragment was added, which leaves the contacts area empty.
      fragmentTransaction.commitAllowingStateLoss();
    }
  }

  /************************************************************
   * LoaderCallbacks for COMPANY_CONTACTS_LOADER_ID and PROJECT_TEAM_GROUP_CONTACTS_LOADER_ID.
   ************************************************************/

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    // Both loader ids get the same kind of loader. The callback inspects _item when it runs, so
    // the query follows the latest displayed item rather than the one current when the loader was
    // created.
    final GenericCursorLoader cursorLoader = new GenericCursorLoader(getActivity(), new GenericCursorLoader.LoadCursorCallback() {
      @Override
      public Cursor LoadData(final Context context) {
        Log.i(TAG, "LoadData");
        JavaUtils.setCurrentThreadName(TAG, "LoadData ContactDetailsFragment");

        Cursor retCursor = null;

        // Get the preferences.
        _sortListByLastName = SydavioActivity.getPreferenceSortListByLastName(_activity);
        // Preferences are re-read on each load, so the list order follows the current
        // sort-by-last-name setting.
        _viewLastNameFirst = SydavioActivity.getPreferenceViewContactNamesAsLastNameFirst(_activity);

        try {
          // A null item, or an item whose company or team group is missing, leaves retCursor null.
          // onLoadFinished then hands null to the adapter, which shows an empty list.
          if (_item == null) {
            // Return "no item".
          } else if (_item.isCompany()) {
            final Company company = _item.getCompany();
            if (company == null) {
              // Return "item not found".
            } else {
              // The company is identified by its nid, organization and guid. The two -1 values and
              // the "Contact" type are passed unchanged.
              retCursor = _dbAdapter.getContactsFromCompany(company.getNidGuid(), company.getOrganizationGuid(),
                  -1, -1, "Contact", company.getGuid(), _sortListByLastName);
            }
          } else if (_item.isProjectTeamGroup()) {
            final ProjectTeamGroup projectTeamGroup = _item.getProjectTeamGroup();
            if (projectTeamGroup == null) {
              // Return "item not found".
            } else {
              // Same query shape as the company case, but scoped to the team group's nid,
              // organization and guid.
              retCursor = _dbAdapter.getContactsFromProjectTeamGroup(projectTeamGroup.getNidGuid(),
                  projectTeamGroup.getOrganizationGuid(),
                  -1, -1, "Contact", projectTeamGroup.getGuid(), _sortListByLastName);
            }
          }
        } catch (final Exception e) {
          // Any exception during the query is logged, and null is returned, so the list shows
          // empty instead of the load failing.
          Log.w(TAG, "Could not get Contacts for item.", e);
        }

        return retCursor;
      }
    });
    return cursorLoader;
  }

  @Override
  public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
    // swapCursor, unlike changeCursor, does not close the old cursor, because the loader owns and
    // closes the cursors it delivers.
    _contactsAdapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
    // Drops the adapter's reference before the loader closes the cursor it delivered.
    _contactsAdapter.swapCursor(null);
  }

  /**
   * delim is handed to String.split, which treats it as a regular expression; ";" has no special
   * meaning there. Null or empty input returns "" rather than null.
   */
  private String formatList(final String list, final String delim) {
    if (list == null || list.length() == 0) {
      return "";
    }
    return formatList(list.split(delim));
  }

  /**
   * Each entry is trimmed and followed by the platform line separator, and the final trim removes
   * the trailing separator. For example, splitting "Civil; Structural" on ";" gives ["Civil", "
   * Structural"], which becomes "Civil" and "Structural" on two lines.
   */
  private String formatList(final String[] list) {
    if (list == null || list.length == 0) {
      return "";
    }

    final String lineSeparator = System.getProperty("line.separator");
    final StringBuilder sbRetVal = new StringBuilder();
    for (final String item : list) {
      sbRetVal.append(item.trim());
      sbRetVal.append(lineSeparator);
    }

    return sbRetVal.toString().trim();
  }

  /**
   * Dispatches on the clicked view's id. Each case has its own try so that its error message names
   * the action, and the outer try catches anything raised outside the cases.
   */
  @Override
  public void onClick(final View v) {
    try {
      switch (v.getId()) {

        // Contact Details.
        case R.id.itemDetailsFragment_Company:
          try {
            // _item is taken to be a contact, because this view's listener is set only in the
            // contact branch of displayItemDetails.
            final Contact contact = _item.getContact();
            final String companyID = contact.getCompanyId();
            // Looks the company up by id first and then by the contact's company name. Both
            // lookups are scoped to the contact's nid and organization guids.
            Company company = _dbAdapter.getCompany(companyID, contact.getNidGuid(), contact.getOrganizationGuid());
            if (company == null) {
              company = _dbAdapter.getCompanyByName(contact.getCompany(_dbAdapter), contact.getNidGuid(), contact.getOrganizationGuid());
            }

            if (company == null) {
              // TODO Display "company not found".
            } else {
              final ContactListItem item = new ContactListItem(_activity, company);
              // Inside a ContactsActivity the mediator shows the company in place; any other host
              // starts a separate details activity.
              if (_activity instanceof ContactsActivity) {
                final ContactsActivity contactsActivity = (ContactsActivity)_activity;
                contactsActivity.getMediator().showDetails(item, false);
              } else {
                ContactsActivity.ContactsMediator.startContactDetailsActivity(_activity, item);
              }
            }
          } catch (final Exception e) {
            UiUtils.displayError(TAG, "There was a problem displaying the company.", _activity, e);
          }
          break;
        case R.id.itemDetailsFragment_Email:
          try {
            final String emailAddress = _item.getContact().getEmailAddress();
            if (emailAddress != null && emailAddress.length() != 0) {
              // Sends ACTION_SEND as text/plain with the address in EXTRA_EMAIL. The chooser lets
              // the user pick the sending app each time.
              final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
              emailIntent.setType("text/plain");
              emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
              _activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
          } catch (final Exception e) {
            UiUtils.displayError(TAG, "There was a problem sending the email message.", _activity, e);
          }
          break;

        // Company Details.
        case R.id.itemDetailsFragment_CompanyWebSite:
          try {
            // _item is taken to be a company, because the web site listener is set only in the
            // company branch.
            final String webSite = _item.getCompany().getWebUrl();
            if (webSite != null && webSite.length() != 0) {
              UiUtils.launchBrowser(_activity, webSite);
            }
          } catch (final Exception e) {
            UiUtils.displayError(TAG, "There was a problem launching the company web site.", _activity, e);
          }
          break;

        // Contact Contacts for a company or PTM.
        case android.R.id.list:
          try {
            // Reads the contact id stored on the view as a tag keyed by android.R.id.list. A
            // missing or empty id does nothing.
            final String contactID = (String)v.getTag(android.R.id.list);
            if (contactID != null && contactID.length() != 0) {
              // The contact is looked up under the nid of the company or team group currently
              // shown.
              final Contact contact = _dbAdapter.getContact(_item.getNidGuid(), contactID);
              if (contact == null) {
                // TODO Display "contact not found" message.
              } else {
                final ContactListItem item = new ContactListItem(_activity, contact);
                if (_activity instanceof ContactsActivity) {
                  final ContactsActivity contactsActivity = (ContactsActivity)_activity;
                  contactsActivity.getMediator().showDetails(item, false);
                } else {
                  ContactsActivity.ContactsMediator.startContactDetailsActivity(_activity, item);
                }
              }
            }
          } catch (final Exception e) {
            UiUtils.displayError(TAG, "There was a problem displaying the contact.", _activity, e);
          }
          break;
      }
    } catch (final Exception e) {
      UiUtils.displayError(TAG, "There was a problem with the contact details.", _activity, e);
    }
  }

  /**
   * Builds the To list from every row in the adapter's current cursor, which holds the members
   * loaded for the shown company or team group. It then opens a mail draft with an empty subject
   * and body. Nothing happens when there is no cursor or the cursor has no rows.
   */
  public void sendEmail() {
    try {
      final Cursor data = _contactsAdapter.getCursor();
      if (data == null || !data.moveToFirst()) {
        return;
      }

      final ArrayList<String> attachments = new ArrayList<String>();
      final ArrayList<String> toAddresses = new ArrayList<String>();
      // The loop walks the shared adapter cursor past its last row. CursorAdapter moves to each
      // row's position itself when it binds views, so list display is unaffected.
      data.moveToFirst();
      while (!data.isAfterLast()) {
        final Contact contact = new Contact(data);
        toAddresses.add(contact.getEmailAddress());
        data.moveToNext();
      }

      // to can stay null only for an empty list, and the row check above rules that out.
      String[] to = null;
      if (toAddresses.size() > 0) {
        to = new String[toAddresses.size()];
        toAddresses.toArray(to);
      }
      SharingUtils.sendEmail(_activity, "", "", //Send empty subject and body
          false,
          to, null, attachments);
      // The event is tracked only after SharingUtils.sendEmail returns without throwing.
      _activity.getAnalytics().trackEvent("SendEmail");
    } catch (final Exception e) {
      UiUtils.displayError(TAG, "There was a problem sending the message.", _activity, e);
    }
  }

  /************************************************************
   * OnItemClickListener
   ************************************************************/

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    // Turns the tapped row into a Contact read from the adapter's cursor, then navigates to it the
    // same way onClick does.
    try {
      SydavioActivity.recordUserInteraction();

      final Adapter adapter;
      int adapterPosition = position;
      final Adapter a = parent.getAdapter();
      // The company list is wrapped because of its single header view, so the tapped position is
      // one ahead of the cursor row; for example, position 3 reads row 2. The team-group list has
      // no header and uses the position as is.
      if (a instanceof HeaderViewListAdapter) {
          final HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) a;
          adapter = headerViewListAdapter.getWrappedAdapter();
          adapterPosition--;
      } else {
          adapter = a;
      }
      final ContactListFragment.ContactsAdapter contactsAdapter = (ContactListFragment.ContactsAdapter)adapter;
      final Cursor cursor = contactsAdapter.getCursor();
      // The cursor is positioned explicitly, because the Contact constructor reads whichever row
      // the cursor is currently on.
      cursor.moveToPosition(adapterPosition);
      final Contact selectedContact = new Contact(cursor);
      final ContactListItem item = new ContactListItem(_activity, selectedContact);
      if (_activity instanceof ContactsActivity) {
        final ContactsActivity contactsActivity = (ContactsActivity)_activity;
        contactsActivity.getMediator().showDetails(item, false);
      } else {
        ContactsActivity.ContactsMediator.startContactDetailsActivity(_activity, item);
      }
    } catch (final Exception e) {
      UiUtils.displayError(TAG, "There was a problem displaying the contact.", _activity, e);
    }
  }

  /************************************************************
   * DownloadFileTask.OnDownloadCompleteListener
   ************************************************************/

  @Override
  public void onDownloadComplete(final DownloadFileTask downloadFileTask, final Context context, final String newAbsoluteFilePath,
      final boolean fileWasModified, final String errorMessage)
  {
    // A non-blank error message is displayed, and the file is not opened. The supporting-docs step
    // still runs whenever a path came back, even alongside an error.
    if (errorMessage != null && errorMessage.trim().length() > 0) {
      UiUtils.displayError(TAG, "There was a problem downloading the file: " + errorMessage, getActivity(), null);
    } else {
      openFile(newAbsoluteFilePath);
    }

    if (newAbsoluteFilePath != null) {
      updateSupportingDocs(newAbsoluteFilePath);
    }
  }

  private void openFile(final String fileName) {
  }

  private void updateSupportingDocs(final String newAbsoluteFilePath) {
  }

  public void onFileModified(final File file) {
  }

}
