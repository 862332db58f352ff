package jp.co.ixdadex.healthcare.tensohj.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.ixdadex.healthcare.oc.device.accesslib.BleDeviceManager;
import jp.co.ixdadex.healthcare.tensohj.R;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity;
import jp.co.ixdadex.healthcare.tensohj.activity.RootActivity.PermissionState;
import jp.co.ixdadex.healthcare.tensohj.analytics.AnalyticsScreenTracker;
import jp.co.ixdadex.healthcare.tensohj.analytics.DebugLogger;
import jp.co.ixdadex.healthcare.tensohj.dialog.AppUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.DialogUtils;
import jp.co.ixdadex.healthcare.tensohj.dialog.ExternalLinkWebViewClient;
import jp.co.ixdadex.healthcare.tensohj.dialog.Logger;
import jp.co.ixdadex.healthcare.tensohj.dialog.ProgressDialogHolder;
import jp.co.ixdadex.healthcare.tensohj.dialog.ZipUtils;
import jp.co.ixdadex.healthcare.tensohj.fragment.view.CautionPreference;
import jp.co.ixdadex.healthcare.tensohj.settings.AppPreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.DevicePreferences;
import jp.co.ixdadex.healthcare.tensohj.settings.PadUsage;
import jp.co.ixdadex.healthcare.tensohj.settings.RegionSettings;
import jp.co.ixdadex.healthcare.tensohj.settings.TerminalPreferences;
import jp.co.ixdadex.healthcare.upload.UploadManager;

/**
 * Help screen header, made of a title and a back button above the HelpPreferenceFragment list.
 * modeType decides whether going back from the help top closes help (PROVISIONAL) or does nothing
 * (USUALLY).
 */
public class HelpFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = "jp.co.ixdadex.healthcare.tensohj.fragment.HelpFragment";

	private TextView titleView;

	ImageButton backButton;

	/**
	 * Plain int constants are used in place of an enum. values() returns a copy so callers cannot
	 * change the shared array.
	 */
	public static final class ModeType {

		public static final int USUALLY = 1;
		public static final int PROVISIONAL = 2;
		private static final int[] VALUES = {USUALLY, PROVISIONAL};

		public static int[] values() {

			return VALUES.clone();
		}

		protected ModeType() {
		}
	}

	private int modeType = ModeType.USUALLY;

	/**
	 * Set when the storage permission was requested for sending the contact e-mail.
	 */
	boolean pendingPermission = false;

	/**
	 * Constructor.
	 */
	public HelpFragment() {

		// set the fragment name for Analytics
		fragmentName = TAG;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (restartPending) {
			return;
		}

		connectService(false);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.help_layout, container, false);
		titleView = (TextView) rootView.findViewById(R.id.headerTitle);

		Bundle bundle = getArguments();
		if (bundle != null) {
			int modeTypeInt = bundle.getInt("mode_type");
			// The argument is used as an index into values(): 0 gives USUALLY and 1 gives
			// PROVISIONAL. A missing key reads as 0, and any other number throws
			// ArrayIndexOutOfBoundsException.
			modeType = ModeType.values()[modeTypeInt];
		}

		backButton = (ImageButton) rootView.findViewById(R.id.headerBackButton);
		backButton.setOnClickListener(this);
		sendMessage(false);

		if (getActivity() != null) {

			RootActivity rootActivity = (RootActivity) getActivity();

			// create HelpPreferenceFragment
			HelpPreferenceFragment helpPref = new HelpPreferenceFragment();
			rootActivity.showHelpFragment(helpPref, HelpPreferenceFragment.TAG, false, null);

			rootActivity = (RootActivity) getActivity();
			helpPref = (HelpPreferenceFragment) rootActivity.getSupportFragmentManager().findFragmentByTag(HelpPreferenceFragment.TAG);

			// Provisional mode always shows the back button, because going back from the help top
			// closes help.
			if (modeType == ModeType.PROVISIONAL) {

				notifyActivity();
				sendMessage(true);
				int backStackCount = rootActivity.getSupportFragmentManager().getBackStackEntryCount();
				if (backStackCount > 0) {
					rootActivity.getSupportFragmentManager().popBackStack("Usually", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				setTitleResId(R.string.help_title);
			} else {
				onChannelStateChanged(getChannelState());

				// Usual mode shows the back button only when the count read here is above zero.
				if (getFragmentManager().getBackStackEntryCount() > 0) {
					sendMessage(true);
				} else {
					sendMessage(false);
				}
			}

			// show the device connection mode setting only outside the usual mode
			if (helpPref != null) {
				final HelpFragment helpFragment = (HelpFragment) helpPref.getFragmentManager().findFragmentByTag(TAG);
				// This must stay in step with the same rule in HelpPreferenceFragment, which
				// applies it when the list is built. This pass covers a list that already exists.
				if (helpFragment != null && "Usually".equals(helpFragment.getFragmentType())) {
					if (helpPref.getPreferenceScreen() != null) {
						if (helpPref.getPreferenceScreen().findPreference("device_connection_mode_setting") != null) {
							helpPref.getPreferenceScreen().removePreference(helpPref.connectionModePref);
							helpPref.getListView().getAdapter().notifyDataSetChanged();
						}
					}
				} else {
					if (helpPref.getPreferenceScreen() != null) {
						if (helpPref.getPreferenceScreen().findPreference("device_connection_mode_setting") == null) {
							helpPref.getPreferenceScreen().addPreference(helpPref.connectionModePref);
							helpPref.getListView().getAdapter().notifyDataSetChanged();
						}
					}
				}
			}
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	/// region @Override of BaseFragment

	/**
	 * get the current screen name inside TensoHealth
	 *
	 * @return the current screen name of fragment
	 */
	@Override
	public final String getScreenName() {

		// Exceptionally, get the fixed screen name while TutorialFragment is shown and return
		Fragment tutorialFragment = getFragmentManager().findFragmentByTag(TutorialFragment.TAG);
		if ((tutorialFragment != null) && (tutorialFragment.isVisible())) {
			return AnalyticsScreenTracker.getFragmentScreenName(tutorialFragment);
		}

		// While the EULA is shown, return the screen name of the user policy
		final WebViewInnerFragment webViewFragment = (WebViewInnerFragment) getFragmentManager().findFragmentByTag(WebViewInnerFragment.TAG);
		if ((webViewFragment != null) && (webViewFragment.isVisible())) {
			if (webViewFragment.contentType == WebViewInnerFragment.WEB_CONTENT_TYPE_EULA) {
				return AnalyticsScreenTracker.getFragmentScreenName(new UserPolicyFragment());
			}
		}

		// Normal process to return the screen name of this fragment
		return AnalyticsScreenTracker.getFragmentScreenName(this);
	}

	/**
	 * Called when the hidden state (as returned by isHidden())
	 * of the fragment has changed.
	 *
	 * @param hidden True if the fragment is now hidden, false if it is not visible.
	 */
	@Override
	public void onHiddenChanged(final boolean hidden) {

		super.onHiddenChanged(hidden);

		if (getActivity() != null) {
			RootActivity rootActivity = (RootActivity) getActivity();
			HelpPreferenceFragment helpPref = (HelpPreferenceFragment) rootActivity.getSupportFragmentManager().findFragmentByTag(HelpPreferenceFragment.TAG);
			// When the Fragment's visibility is changed to Show
			if (helpPref != null && !hidden) {
				helpPref.updateCautionState();
			}
		}
	}

	// endregion

	/// region @Override of OnClickListener

	/**
	 * Called when a view has been clicked.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(final View v) {

		// When the header back button is pushed
		if (v == backButton) {
			// The header back button and the back press run the same routine.
			showProgress();
		}
	}

	// endregion

	/**
	 * Fragment Type取得
	 */
	public final String getFragmentType() {

		// These strings are passed to showHelpFragment and compared with "Usually" in several
		// places, so any change must be made everywhere.
		if (modeType == ModeType.PROVISIONAL) {
			return "Provisional";
		}

		return "Usually";
	}

	/// region @Override of BaseFragment

	/**
	 * Fragment on the in-app back button for backward navigation.
	 */
	@Override
	public final void onBackPressed() {

		showProgress();
	}

	// endregion

	/**
	 * <pre>
	 * In accordance with backstack number, select and execute back navigation
	 * 1. If the web view can go back, go back in the web view
	 * 2. If the number of backstack is greater than 0, pop the back stack
	 * 3. In case 0, return to the parent screen in the provisional mode
	 * </pre>
	 */
	private void showProgress() {

		if (getActivity() != null) {

			RootActivity rootActivity = (RootActivity) getActivity();

			WebViewInnerFragment webViewFragment = (WebViewInnerFragment) rootActivity.getSupportFragmentManager().findFragmentByTag(WebViewInnerFragment.TAG);

			// Web history is used first, so going back inside a page never leaves the help screen.
			if ((webViewFragment != null) && (webViewFragment.isVisible())) {
				if (webViewFragment.canGoBack2()) {
					webViewFragment.goBack2();
					return;
				}
			}

			int backStackCount = rootActivity.getSupportFragmentManager().getBackStackEntryCount();
			if (backStackCount > 0) {

				// In provisional mode the back button stays visible. When the call at 323 returns
				// false, help is closed.
				if (modeType == ModeType.PROVISIONAL) {

					if (rootActivity.getSupportFragmentManager().popBackStackImmediate()) {
						sendMessage(true);
						// A count of 1 is treated as landing back on the help top, so the title
						// returns to the help title.
						if (backStackCount == 1) {
							setTitleResId(R.string.help_title);
						}
					} else {
						rootActivity.hideHelp();
					}
				} else {

					if (rootActivity.getSupportFragmentManager().popBackStackImmediate()) {
						if (backStackCount == 1) {
							// In usual mode the help top has no back button.
							sendMessage(false);
							setTitleResId(R.string.help_title);
						} else {
							sendMessage(true);
						}
					}
				}
				return;
			}

			// In case 0, return to the parent screen
			if (modeType == ModeType.PROVISIONAL) {
				rootActivity.hideHelp();
			}
		}
	}

	/**
	 * The first connected channel, or -1 when none is connected.
	 */
	private int getChannelState() {

		for (int channelNo = 0; channelNo < getChannelModelCount(); channelNo++) {
			if (isChannelConnected(channelNo)) {
				return channelNo;
			}
		}
		return -1;
	}

	/**
	 * Show or hide the header back button
	 *
	 * @param isShow True to display back button, False to hide it.
	 */
	public final void sendMessage(final boolean isShow) {

		// backButton is set in onCreateView, and calling this earlier throws NullPointerException.
		backButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Set the description of the title view
	 *
	 * @param resId String resource ID to set in the title view
	 */
	void setTitleResId(final int resId) {

		// Does nothing before the view exists.
		if (titleView != null) {
			// Only the tutorial title is resized, by a relative factor read from resources, over
			// its whole length.
			if (resId == R.string.tutorial_title) {
				SpannableString spannablestring = new SpannableString(getResources().getString(R.string.tutorial_title));
				TypedValue value = new TypedValue();
				getResources().getValue(R.dimen.tutorial_title_relative_size, value, true);
				float relativeSize = value.getFloat();
				spannablestring.setSpan(new RelativeSizeSpan(relativeSize), 0, spannablestring.length(), 0);
				titleView.setText(spannablestring);
			} else {
				titleView.setText(resId);
			}
		}
	}

	/**
	 * HelpPreferenceFragment display
	 */
	public static final class HelpPreferenceFragment extends androidx.preference.PreferenceFragmentCompat implements PreferenceManager.OnPreferenceTreeClickListener {

		/**
		 * The tag used for lookups from HelpFragment and the contact screens. It must match the
		 * tag passed to showHelpFragment in HelpFragment.onCreateView.
		 */
		public static final String TAG = "HelpPreferenceFragment";

		Preference connectionModePref;
		private ProgressDialogHolder progressDialog;
		private Dialog dialog;

		/**
		 * Local variable for Locale.
		 */
		private Locale[] supportedLocales = new Locale[0];

		/// region @Override of PreferenceFragmentCompat

		/**
		 * Retain its state across instances.
		 *
		 * @param savedInstanceState A Bundle mapping from the previously saved state(if existing).
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
		}

		@Override
		public void onResume() {

			super.onResume();

			updateCautionState();

			RootActivity rootActivity = (RootActivity) getActivity();
			HelpFragment helpFragment = (HelpFragment) getFragmentManager().findFragmentByTag(HelpFragment.TAG);
			// Both fragments are looked up fresh on every resume, and without either one the
			// permission flow stops here.
			if (rootActivity == null || helpFragment == null) {
				return;
			}

			/// region confirm permission

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				// confirm granted permission
				boolean isPermissionGranted = (rootActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

				// grant permission
				if (isPermissionGranted) {
					// Coming back granted while the state says the user was sent to the settings
					// screen means the grant happened there. pendingPermission is set so the
					// e-mail flow resumes below.
					PermissionState state = rootActivity.getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (state == PermissionState.PermissionDenyedAndToSettings) {
						helpFragment.pendingPermission = true;
					}
					// The grant is recorded and the never-ask-again mark is cleared, so a later
					// denial is judged afresh.
					rootActivity.setPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionState.PermissionGranted);
					RootActivity.setNeverAskAgain(rootActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
				}
				// permission denied
				else {

					// show dialog
					PermissionState state = rootActivity.getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					// The warning appears at most once per e-mail attempt, because
					// pendingPermission is cleared before the dialog. Nothing is shown while the
					// user is already on the way to the settings screen.
					if (state != PermissionState.PermissionDenyedAndToSettings
							&& helpFragment.pendingPermission                   // only when the permission was requested by the EmailUs operation
							&& RootActivity.isNeverAskAgain(rootActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						// もう二度と表示しないにて拒否されている場合には警告を表示する
						helpFragment.pendingPermission = false;
						rootActivity.showPermissionDeniedDialog(R.string.permission_warning_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						return;
					}
				}

				// once the requested permission is granted, continue the contact by e-mail
				if (helpFragment.pendingPermission) {
					PermissionState state = rootActivity.getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					// grant permission
					if (state == PermissionState.PermissionGranted) {

						// PermissionThrough and the cleared pendingPermission together keep the
						// next onResume from sending the mail again.
						rootActivity.setPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionState.PermissionThrough);
						helpFragment.pendingPermission = false;

						boolean exists = false;

						FragmentManager fragmentManager = getFragmentManager();
						// The mail is not continued when any entry checked here reports
						// "errorHelp".
						for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
							if ("errorHelp".equals(fragmentManager.getBackStackEntryAt(i).getName())) {
								exists = true;
								break;
							}
						}
						// only when the error help is not in the back stack
						if (!exists) {
							// if the current region offers contact us
							if (RegionSettings.getInstance().flags.contactOverviewEnabled
									&& !TextUtils.isEmpty(RegionSettings.getInstance().flags.supportEmail)
									&& !TextUtils.isEmpty(RegionSettings.getInstance().flags.supportPhone)) {

								// This is the same region test as in onEmailUsClicked, and both
								// places must agree on when the overview menu comes before the
								// mail.
								rootActivity.showHelpFragment(new ContactUsOverviewFragment(), ContactUsOverviewFragment.TAG, true, helpFragment.getFragmentType());
								helpFragment.sendMessage(true);
							} else {
								sendLogEmail();
							}
						}
					}
					// Any pending request ends onResume here. Without a grant it stays pending
					// until a later resume reports PermissionGranted.
					return;
				}
			}

			// endregion
		}

		@Override
		public void onPause() {

			super.onPause();
		}

		/**
		 * Called when the hidden state (as returned by isHidden())
		 * of the fragment has changed.
		 *
		 * @param hidden True if the fragment is now hidden, false if it is not visible.
		 */
		@Override
		public void onHiddenChanged(final boolean hidden) {

			super.onHiddenChanged(hidden);
			// When the Fragment's visibility is changed to Show
			if (!hidden) {
				updateCautionState();
			}
		}

		// endregion

		/// region @Override of PreferenceFragmentCompat

		/**
		 * Create Preference structure defined in XML.
		 */
		@Override
		public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {

			addPreferencesFromResource(R.xml.help);
			FragmentActivity activity = getActivity();
			if (activity != null) {

				// tutorial title with the relative text size
				Preference preference = findPreference((CharSequence) "tutorial");

				SpannableString spannablestring = new SpannableString(getResources().getString(R.string.tutorial_title));
				TypedValue value = new TypedValue();
				getResources().getValue(R.dimen.preference_title_tutorial_relative_size, value, true);
				float relativeSize = value.getFloat();
				spannablestring.setSpan(new RelativeSizeSpan(relativeSize), 0, spannablestring.length(), 0);
				preference.setTitle(spannablestring);

				// get the version info
				findPreference((CharSequence) "version").setSummary(AppUtils.getAppVersionName((RootActivity) getActivity()));
			}

			// confirm if the current region offers the privacy policy
			PreferenceScreen preferencePrivacyPolicy = (PreferenceScreen) findPreference((CharSequence) "privacy_policy");
			// Visibility starts from the region flag, and a default locale listed in
			// supportedLocales forces it on. With supportedLocales empty, the flag alone decides.
			preferencePrivacyPolicy.setVisible(RegionSettings.getInstance().flags.privacyPolicyVisible);
			for (Locale locale : supportedLocales) {
				if (Locale.getDefault().equals(locale)) {
					preferencePrivacyPolicy.setVisible(true);
					break;
				}
			}

			// Instructional Video
			findPreference((CharSequence) "movie_instruction").setVisible(!TextUtils.isEmpty(RegionSettings.getInstance().getMovieInstructionUrl(getContext())));

			// Instruction Manual
			findPreference((CharSequence) "instruction_manual").setVisible(!TextUtils.isEmpty(RegionSettings.getInstance().getInstructionManualUrl(getContext())));

			// Cleaning and storage
			findPreference((CharSequence) "cleaning_and_storing").setVisible(!RegionSettings.getInstance().flags.hideCleaningAndStoring &&
					!TextUtils.isEmpty(RegionSettings.getInstance().getCleaningAndStoringUrl(getContext())));

			// Reset devices and App
			findPreference((CharSequence) "reset_devices_and_app").setVisible(!TextUtils.isEmpty(RegionSettings.getInstance().getResetDevicesUrl(getContext())));

			// Trouble shooting
			findPreference((CharSequence) "troubleshooting").setVisible(!TextUtils.isEmpty(RegionSettings.getInstance().getTroubleshootingUrl(getContext())));

			// Compatible smartphones
			findPreference((CharSequence) "compatible_smartphones").setVisible(!TextUtils.isEmpty(RegionSettings.getInstance().getCompatibleSmartphonesUrl(getContext())));

			// if the Contact US is enabled in the current region, or not
			findPreference((CharSequence) "contact_us").setVisible(!TextUtils.isEmpty(RegionSettings.getInstance().flags.supportEmail)
					&& !TextUtils.isEmpty(RegionSettings.getInstance().flags.supportPhone));
			// Exactly one contact entry is shown. contact_us appears when both e-mail and phone
			// exist, email_us for e-mail only, call_us for phone only, and none when neither
			// exists.
			findPreference((CharSequence) "email_us").setVisible(!TextUtils.isEmpty(RegionSettings.getInstance().flags.supportEmail)
					&& TextUtils.isEmpty(RegionSettings.getInstance().flags.supportPhone));
			findPreference((CharSequence) "call_us").setVisible(TextUtils.isEmpty(RegionSettings.getInstance().flags.supportEmail)
					&& !TextUtils.isEmpty(RegionSettings.getInstance().flags.supportPhone));

			// Device connection mode (Remove bond information)
			connectionModePref = findPreference((CharSequence) "device_connection_mode_setting");

			// region create right preference screen

			final HelpFragment helpFragment = (HelpFragment) getFragmentManager().findFragmentByTag(HelpFragment.TAG);
			if (helpFragment != null && ("Usually".equals(helpFragment.getFragmentType()))) {
				if (getPreferenceScreen() != null) {
					if (getPreferenceScreen().findPreference("device_connection_mode_setting") != null) {
						getPreferenceScreen().removePreference(connectionModePref);
					}
				}
			} else {
				if (getPreferenceScreen() != null) {
					if (getPreferenceScreen().findPreference("device_connection_mode_setting") == null) {
						getPreferenceScreen().addPreference(connectionModePref);
					}
				}
			}

			// endregion
		}

		/// region @Override of PreferenceFragmentCompat

		/**
		 * Handle when a preference is clicked.
		 *
		 * @param preference The clicked preference
		 */
		@Override
		public boolean onPreferenceTreeClick(final Preference preference) {

			// Avoid continuous transitions.
			if (AppUtils.tryGuard(true)) {
				return false;
			}

			if (getActivity() != null) {

				final HelpFragment fragment = (HelpFragment) ((RootActivity) getActivity()).getSupportFragmentManager().findFragmentByTag(HelpFragment.TAG);

				// Tutorial
				if ("tutorial".equals(preference.getKey())) {

					final HelpFragment helpFragment = (HelpFragment) getFragmentManager().findFragmentByTag(HelpFragment.TAG);
					if (getActivity() != null && helpFragment != null) {
						RootActivity rootActivity = (RootActivity) getActivity();
						Fragment tutorialFragment = new TutorialFragment();
						Bundle bundle = new Bundle();
						bundle.putBoolean("in_help", true);
						tutorialFragment.setArguments(bundle);
						rootActivity.showHelpFragment(tutorialFragment, TutorialFragment.TAG, true, helpFragment.getFragmentType());
						helpFragment.sendMessage(true);
					}
					fragment.setTitleResId(R.string.tutorial_title);
				}

				// region Instructional Video
				else if ("movie_instruction".equals(preference.getKey())) {
					openWebContent(WebViewInnerFragment.WEB_CONTENT_TYPE_MOVIE_INSTRUCTION);
					fragment.setTitleResId(R.string.help_title_movie_instruction);
				}
				// endregion

				// region Instruction Manual
				else if ("instruction_manual".equals(preference.getKey())) {
					openWebContent(WebViewInnerFragment.WEB_CONTENT_TYPE_INSTRUCTION_MANUAL);
					fragment.setTitleResId(R.string.help_title_instruction_manual);
				}
				// endregion

				// region cleaning and storage
				else if ("cleaning_and_storing".equals(preference.getKey())) {
					openWebContent(WebViewInnerFragment.WEB_CONTENT_TYPE_CLEANING_AND_STORING);
					fragment.setTitleResId(R.string.help_title_cleaning_and_storing);

					// reset number of pad
					if (!RegionSettings.getInstance().flags.hideCleaningAndStoring &&
							PadUsage.isPadUsageLimitReached(getContext())) {

						((CautionPreference) preference).setPadVisibility(View.GONE);
						// The mark is hidden and the count restarts, so opening the page clears
						// the warning. The cast requires this item to be a CautionPreference.
						PadUsage.resetPadUsage(fragment.getContext());
					}
				}
				// endregion

				// Reset devices and App
				else if ("reset_devices_and_app".equals(preference.getKey())) {
					openWebContent(WebViewInnerFragment.WEB_CONTENT_TYPE_RESET_DEVICES_AND_APP);
					fragment.setTitleResId(R.string.help_title_reset_devices_and_app);
				}
				// Trouble shooting
				else if ("troubleshooting".equals(preference.getKey())) {
					openWebContent(WebViewInnerFragment.WEB_CONTENT_TYPE_TROUBLESHOOTING);
					fragment.setTitleResId(R.string.help_title_troubleshooting);
				}
				// Frequently Asked Questions
				else if ("faq".equals(preference.getKey())) {
					openWebContent(WebViewInnerFragment.WEB_CONTENT_TYPE_FAQ);
					fragment.setTitleResId(R.string.help_title_faq);
				}
				// Product registration
				else if ("product_registration".equals(preference.getKey())) {
					openWebContent(WebViewInnerFragment.WEB_CONTENT_TYPE_PRODUCT_REGISTRATION);
					fragment.setTitleResId(R.string.help_title_product_registration);
				}

				// display of app version
				else if ("version".equals(preference.getKey())) {
					final HelpFragment helpFragment = (HelpFragment) getFragmentManager().findFragmentByTag(HelpFragment.TAG);
					if (getActivity() != null && helpFragment != null) {
						RootActivity rootActivity = (RootActivity) getActivity();
						rootActivity.showHelpFragment(new VersionFragment(), VersionFragment.TAG, true, helpFragment.getFragmentType());
						helpFragment.sendMessage(true);
					}
					fragment.setTitleResId(R.string.help_title_version);
				}

				// Software license
				else if ("license".equals(preference.getKey())) {

					final HelpFragment helpFragment = (HelpFragment) getFragmentManager().findFragmentByTag(HelpFragment.TAG);
					if (getActivity() != null && helpFragment != null) {
						RootActivity rootActivity = (RootActivity) getActivity();
						rootActivity.showHelpFragment(new LicenseFragment(), LicenseFragment.TAG, true, helpFragment.getFragmentType());
						helpFragment.sendMessage(true);
					}
					fragment.setTitleResId(R.string.help_title_license);
				}
				// EULA
				else if ("eula".equals(preference.getKey())) {
					openWebContent(WebViewInnerFragment.WEB_CONTENT_TYPE_EULA);
					fragment.setTitleResId(R.string.help_title_eula);
				}
				// Privacy policy
				else if ("privacy_policy".equals(preference.getKey())) {
					openWebContent(WebViewInnerFragment.WEB_CONTENT_TYPE_PRIVACY_POLICY);
					fragment.setTitleResId(R.string.help_title_privacy_policy);
				}
				// Compatible smartphones
				else if ("compatible_smartphones".equals(preference.getKey())) {
					openWebContent(WebViewInnerFragment.WEB_CONTENT_TYPE_COMPATIBLE_SMARTPHONES);
					fragment.setTitleResId(R.string.help_title_compatible_smartphones);
				}
				// Terminal Settings
				else if ("device_connection_mode_setting".equals(preference.getKey())) {

					final HelpFragment helpFragment = (HelpFragment) getFragmentManager().findFragmentByTag(HelpFragment.TAG);
					if (getActivity() != null && helpFragment != null) {
						RootActivity rootActivity = (RootActivity) getActivity();
						rootActivity.showHelpFragment(new SettingsFragment.TerminalFragment(), "TerminalFragment", true, helpFragment.getFragmentType());
						helpFragment.sendMessage(true);
					}
					fragment.setTitleResId(R.string.settings_title_terminal);
				}

				// contact us
				else if ("contact_us".equals(preference.getKey())) {

					final HelpFragment helpFragment = (HelpFragment) getFragmentManager().findFragmentByTag(HelpFragment.TAG);
					if (getActivity() != null && helpFragment != null) {
						RootActivity rootActivity = (RootActivity) getActivity();
						rootActivity.showHelpFragment(new ContactUsFragment(), ContactUsFragment.TAG, true, helpFragment.getFragmentType());
						helpFragment.sendMessage(true);
					}
					fragment.setTitleResId(R.string.help_title_contact_us);
				}
				// contact us (Mail only)
				else if ("email_us".equals(preference.getKey())) {
					onEmailUsClicked();
				}
				// contact us (Phone only)
				else if ("call_us".equals(preference.getKey())) {
					onCallUsClicked();
				}
			}
			return false;
		}

		// endregion

		/**
		 * Called when the web content of the Help screen is selected.
		 * Supported value types are as follows.
		 * WEB_CONTENT_TYPE_MOVIE_INSTRUCTION/WEB_CONTENT_TYPE_INSTRUCTION_MANUAL/WEB_CONTENT_TYPE_CLEANING_AND_STORING/
		 * WEB_CONTENT_TYPE_RESET_DEVICES_AND_APP/WEB_CONTENT_TYPE_TROUBLESHOOTING/WEB_CONTENT_TYPE_FAQ
		 * WEB_CONTENT_TYPE_PRODUCT_REGISTRATION/WEB_CONTENT_TYPE_EULA
		 * WEB_CONTENT_TYPE_PRIVACY_POLICY/WEB_CONTENT_TYPE_COMPATIBLE_SMARTPHONES
		 * Then, it starts transitioning to the the web display screen.
		 *
		 * @param type A value indicating the type of the item selected.
		 */
		private void openWebContent(int type) {

			final HelpFragment fragment = (HelpFragment) getFragmentManager().findFragmentByTag(HelpFragment.TAG);
			if (getActivity() != null && fragment != null) {
				RootActivity rootActivity = (RootActivity) getActivity();

				Fragment webViewFragment = new WebViewInnerFragment();
				Bundle bundle = new Bundle();
				bundle.putInt(WebViewInnerFragment.KEY_CONTENT_TYPE, type);
				webViewFragment.setArguments(bundle);
				rootActivity.showHelpFragment(webViewFragment, WebViewInnerFragment.TAG, true, fragment.getFragmentType());
				fragment.sendMessage(true);
			}
		}

		/**
		 * [EmailUs]
		 * Called when the menu being selected for the Help Screen is invoked.
		 * <pre>
		 * 1. If the permission to access storage was denied with "NeverAskAgain", show a warning
		 * 2. If there is no permission to access storage, request it
		 * 3. If there is permission to access storage
		 * 3_1. if Contact Us is enabled, transition to the ContactUsMenu screen
		 * 3_2. if Contact Us is disabled, execute sending a email from here
		 * </pre>
		 */
		private void onEmailUsClicked() {
			final HelpFragment fragment = (HelpFragment) getFragmentManager().findFragmentByTag(HelpFragment.TAG);
			if (getActivity() != null && fragment != null) {

				RootActivity rootActivity = (RootActivity) getActivity();

				// if once denied the permission, having checked "NeverAskAgain", show message to prompt transition to the setting screen
				if (RootActivity.isNeverAskAgain(rootActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// This runs before the grant test, so a permission denied with never-ask-again
					// leads to the settings prompt instead of another request.
					rootActivity.showPermissionDeniedDialog(R.string.permission_warning_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					return;
				}
				// continued in onResume().
				if (!rootActivity.getGrantedPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
						.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Set the permission request flag
					fragment.pendingPermission = true;
					// NonePermission marks a fresh request. With pendingPermission set, onResume
					// finishes the mail once the state reads PermissionGranted.
					rootActivity.setPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionState.NonePermission);
					return;
				}

				// The overview menu comes first only when it is enabled for the region and both an
				// e-mail address and a phone number exist. Otherwise the mail with logs is
				// prepared straight away.
				if (RegionSettings.getInstance().flags.contactOverviewEnabled
						&& !TextUtils.isEmpty(RegionSettings.getInstance().flags.supportEmail)
						&& !TextUtils.isEmpty(RegionSettings.getInstance().flags.supportPhone)) {

					// 3_1 Transition to the ContactUsMenu screen
					rootActivity.showHelpFragment(new ContactUsOverviewFragment(), ContactUsOverviewFragment.TAG, true, fragment.getFragmentType());
					fragment.sendMessage(true);
				} else {
					// 3_2 execute sending a email
					sendLogEmail();
				}
			}
		}

		private void onCallUsClicked() {

			// format the phone number for the selected area
			String regionCode = AppPreferences.getSelectedArea(getContext()).code;
			// The dialog shows the number formatted for the selected area, while the dial intent
			// uses the stored number unchanged.
			String telNumber = PhoneNumberUtils.formatNumber(RegionSettings.getInstance().flags.supportPhone, regionCode);

			// Kept so onDestroy can dismiss it. Cancel only closes the dialog.
			dialog = DialogUtils.showMessageDialog(getContext(),
					R.string.contact_us_call_us_message,
					"\n\n" + telNumber,
					R.string.call,
					R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int whichButton) {

							Activity activity = getActivity();
							if (activity != null) {
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + RegionSettings.getInstance().flags.supportPhone));
								activity.startActivity(intent);
							}
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int whichButton) {

						}
					});
		}

		/**
		 * Update caution preference immediately
		 */
		final void updateCautionState() {

			// This only turns the mark on, and opening the page turns it off. The activity-wide
			// warning is switched off because the mark now shows here instead.
			if (!RegionSettings.getInstance().flags.hideCleaningAndStoring) {

				RootActivity rootActivity = (RootActivity) getActivity();
				// Refresh the cleaning and storage caution display
				if (PadUsage.isPadUsageLimitReached(rootActivity)) {
					CautionPreference pref = (CautionPreference) findPreference((CharSequence) "cleaning_and_storing");
					rootActivity.setWarningVisible(false);
					pref.setPadVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void onDestroy() {

			super.onDestroy();

			// Both dialogs are dismissed so neither outlives the fragment.
			dismissProgressDialog();
			dismissDialog();
		}

		/**
		 * Dismiss ProgressDialog
		 */
		final void dismissProgressDialog() {

			// The reference is dropped only after a dismiss, so a dialog that is not showing stays
			// referenced.
			if ((progressDialog != null) && (progressDialog.dialog.isShowing())) {
				Logger.logDebug("dismiss progressDialog");
				progressDialog.dialog.dismiss();
				progressDialog = null;
			}
		}

		/**
		 * Dismiss dialog
		 */
		final void dismissDialog() {

			if ((dialog != null) && (dialog.isShowing())) {
				Logger.logDebug("dismiss dialog");
				dialog.dismiss();
				dialog = null;
			}
		}

		/**
		 * Builds one archive of the app, debug and ocl logs in the "/tens" directory on external
		 * storage. It then hands the archive to a mail app, with the contact number in both
		 * subject and body. It relies on the storage permission obtained through onEmailUsClicked
		 * and does nothing without an activity.
		 */
		public void sendLogEmail() {

			if (getActivity() != null) {
				// create a tmp directory
				File dir = new File(Environment.getExternalStorageDirectory() + "/tens");
				// Uses the existing directory or creates it. If neither works, no mail is started
				// and only an error is logged.
				if ((dir.exists() && dir.isDirectory()) || dir.mkdir()) {
					// delete existing file
					File[] saveFiles = dir.listFiles();
					if (saveFiles != null) {
						// Old files are removed first so the attachment is only this run's
						// archive. Subdirectories are left in place.
						for (File file : saveFiles) {
							if (file.isFile()) {
								if (!file.delete()) {
									Logger.logError("delete file failed");
								}
							}
						}
					}
					// create a compressed file list
					ArrayList<Uri> uris = new ArrayList<Uri>();

					File logArchiveFile;
					File[] files;
					DebugLogger debugLogger = DebugLogger.getInstance();

					// Run compression process for log file
					logArchiveFile = new File(dir.getAbsolutePath() + "/" + DebugLogger.createArchiveName());

					// compress log file
					files = debugLogger.listLogFiles(getContext());
					// A null list leaves that group of files out of the archive.
					if (files != null) {
						ZipUtils.zipFiles(logArchiveFile.getAbsolutePath(), files);
					}

					// compress debug log file
					files = debugLogger.listDebugFiles(getContext());
					if (files != null) {
						ZipUtils.zipFiles(logArchiveFile.getAbsolutePath(), files);
					}

					// compress log files of ocl
					String oclDir = String.format("ocl", getContext().getPackageName());
					// listFiles returns null when the ocl directory does not exist, and that group
					// is then skipped.
					files = new File(getContext().getFilesDir().getPath() + "/" + oclDir).listFiles();
					if (files != null) {
						ZipUtils.zipFiles(logArchiveFile.getAbsolutePath(), files);
					}

					// add zipped log files
					uris.add(FileProvider.getUriForFile(getContext(), getContext().getPackageName(), logArchiveFile));

					Intent email = new Intent();
					// Taken once before the intent is built, so the subject and body carry the
					// same number.
					String contactNumber = nextContactCounter();

					/// region Launch email app

					email.setType("text/plain");
					email.setAction(Intent.ACTION_SEND_MULTIPLE);
					// EXTRA_EMAIL takes an array, and only the region contact address is put in
					// it.
					email.putExtra(Intent.EXTRA_EMAIL, new String[] {RegionSettings.getInstance().flags.supportEmail});
					email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_email_title_start) + " " + getContactSubject() + "  [" + contactNumber + "]");
					email.putExtra(Intent.EXTRA_TEXT, getString(R.string.contact_us_contents_message) + "\n\n" + buildEmailBody(contactNumber));

					// attach ZIP files
					email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

					// run email
					try {
						startActivity(email);
					} catch (ActivityNotFoundException e) {
						// Kept in dialog so onDestroy can dismiss it.
						dialog = DialogUtils.showOkDialog(getActivity(), getActivity().getString(R.string.contact_us_fail_to_run_mailer), null);
					}

				// endregion
				} else {
					Logger.logError("create directory failed");
				}
			}
		}

		/**
		 * To acquire the subject of the mail
		 *
		 * @return contact subject
		 */
		private String getContactSubject() {
			String contactSubject = getString(R.string.contact_us_overview_menu1_title);
			// When the overview screen is disabled or cannot be found, the subject is the first
			// menu title.
			if (RegionSettings.getInstance().flags.contactOverviewEnabled) {
				RootActivity rootActivity = (RootActivity) getActivity();
				if (rootActivity != null) {
					final ContactUsOverviewFragment fragment = (ContactUsOverviewFragment) rootActivity.getSupportFragmentManager().findFragmentByTag(ContactUsOverviewFragment.TAG);
					if (fragment != null) {
						contactSubject = fragment.getSelectedItem();
					}
				}
			}
			return contactSubject;
		}

		/**
		 * Contact number required for e-mail contact form
		 * Required format: YYYYMMDDNN ... N is incremental start from 1 in the same day.
		 * The last number is stored in the SharedPreferences.
		 *
		 * @return contact number
		 */
		private String nextContactCounter() {

			// Locale.JAPAN is fixed so the date digits do not follow the device locale. The day
			// boundary still follows the device time zone.
			String todayStr = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(new Date());
			final String KEY_CONTACT_COUNTER = "KEY_CONTACT_COUNTER";

			// get up to the previous stored
			SharedPreferences preferences = getContext().getSharedPreferences("contact", Context.MODE_PRIVATE);
			String prevContactCounter = preferences.getString(KEY_CONTACT_COUNTER, null);

			int count = 1;
			// if the counter exists and in the same day, increment and use it
			if ((prevContactCounter != null) && (todayStr.equals(prevContactCounter.substring(0, 8)))) {
				try {
					count = Integer.parseInt(prevContactCounter.substring(8, 10)) + 1;
				} catch (NumberFormatException e) {
					Logger.logError("no integer string : " + prevContactCounter.substring(8, 10));
				}
				// If the counter exceeded 99, reset to 1
				if (count > 99) {
					count = 1;
				}
			}

			// Locale.US keeps %02d in ASCII digits. For example, count 3 gives the suffix "03".
			String combinedStr = String.format(Locale.US, "%s%02d", todayStr, count);

			// save contact number
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(KEY_CONTACT_COUNTER, combinedStr);
			// The number is stored before any mail app starts, so a cancelled mail still uses it
			// up.
			editor.apply();

			return combinedStr;
		}

		/**
		 * Create e-mail body for contact form
		 *
		 * @return Returns e-mail body
		 */
		private String buildEmailBody(String contactNumber) {

			// Every line has the form "<label> [<value>]\n". RETURN closes the bracket opened by
			// LEFT_BRACKET.
			final String RETURN = "]\n";
			final String LEFT_BRACKET = " [";
			StringBuilder strBuilder = new StringBuilder();

			// ###Contact number: YYYYMMDDNN ... N is incremental set from 1 in the same day.
			strBuilder.append(getResources().getString(R.string.contact_us_contact_number));
			strBuilder.append(LEFT_BRACKET);
			strBuilder.append(contactNumber);
			strBuilder.append(RETURN);

			// ###Model of your Smartphone: ... acquire the model name on the terminal
			strBuilder.append(getResources().getString(R.string.contact_us_smartphone_model));
			strBuilder.append(LEFT_BRACKET);
			strBuilder.append(Build.MODEL);
			strBuilder.append(RETURN);

			// ### OS name
			strBuilder.append(getResources().getString(R.string.contact_us_os_name));
			strBuilder.append(LEFT_BRACKET);
			strBuilder.append(getResources().getString(R.string.os_name));
			strBuilder.append(RETURN);

			// ### OS version
			strBuilder.append(getResources().getString(R.string.contact_us_os_version));
			strBuilder.append(LEFT_BRACKET);
			strBuilder.append(Build.VERSION.RELEASE);
			strBuilder.append(RETURN);

			// ###Device Connection Mode:
			strBuilder.append(getResources().getString(R.string.contact_us_device_connection_mode));
			strBuilder.append(LEFT_BRACKET);
			String mode = TerminalPreferences.createBondValue;
			// Connection mode is written as two letters, create-bond then remove-bond. mode1
			// writes "TF" and mode2 writes "TT". Otherwise each letter comes from the stored
			// parameters, with the default create-bond value counted as T.
			if (getResources().getString(R.string.terminal_mode_mode1).equals(mode)) {
				strBuilder.append("T");
				strBuilder.append("F");
			} else if (getResources().getString(R.string.terminal_mode_mode2).equals(mode)) {
				strBuilder.append("T");
				strBuilder.append("T");
			} else {
				if (getResources().getString(R.string.terminal_parameter_default).equals(TerminalPreferences.getCreateBond(getContext()))
						|| getResources().getString(R.string.terminal_parameter_true).equals(TerminalPreferences.getCreateBond(getContext()))) {
					strBuilder.append("T");
				} else {
					strBuilder.append("F");
				}
				if (getResources().getString(R.string.terminal_parameter_true).equals(TerminalPreferences.getRemoveBond(getContext()))) {
					strBuilder.append("T");
				} else {
					strBuilder.append("F");
				}
			}

			strBuilder.append(RETURN);

			// ### Bluetooth setting:
			strBuilder.append(getResources().getString(R.string.contact_us_bluetooth_setting));
			strBuilder.append(LEFT_BRACKET);
			RootActivity rootActivity = (RootActivity) getActivity();
			if (rootActivity != null) {
				// Without an activity the Bluetooth value stays empty and the line ends in " []".
				if (rootActivity.bleService.isBluetoothOff()) {
					strBuilder.append(getResources().getString(R.string.contact_us_bluetooth_off));
				} else {
					strBuilder.append(getResources().getString(R.string.contact_us_bluetooth_on));
				}
			}
			strBuilder.append(RETURN);

			// ### Network status:
			strBuilder.append(getResources().getString(R.string.contact_us_network_status));
			strBuilder.append(LEFT_BRACKET);
			ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// No active network is reported as offline.
			boolean isConnected =
				(networkInfo == null) ? false : networkInfo.isConnected();
			strBuilder.append((isConnected) ? getResources().getString(R.string.online) : getResources().getString(R.string.offline));
			strBuilder.append(RETURN);

			// ### Registered devices:
			strBuilder.append(getResources().getString(R.string.contact_us_registered_device));
			strBuilder.append(LEFT_BRACKET);
			// Device categories 0 and 1 are checked, and a category with no stored uuid is left
			// out. A comma goes before category 1 whenever it has a uuid.
			for (int deviceCategory = 0; deviceCategory < 2; deviceCategory++) {
				String modelTypeStr;
				String serialNo;
				serialNo = DevicePreferences.getUuid(getContext(), deviceCategory);
				if (serialNo != null) {
					if (deviceCategory > 0) {
						strBuilder.append(",");
					}
					modelTypeStr = AppUtils.substringRange(DevicePreferences.getLocalName(getContext(), deviceCategory), 13, 4);
					RegionSettings.getInstance();
					strBuilder.append(RegionSettings.getDeviceName(getResources(), modelTypeStr));
					strBuilder.append(":");
					strBuilder.append(serialNo);
				}
			}
			strBuilder.append(RETURN);

			// ### Version number:
			strBuilder.append(getResources().getString(R.string.contact_us_version_number));
			strBuilder.append(LEFT_BRACKET);
			strBuilder.append(AppUtils.getAppVersionName((RootActivity) getActivity()));
			strBuilder.append(".");      // Separator
			strBuilder.append(AppUtils.getVersionTag());
			strBuilder.append(RETURN);

			// ###Region: ... Name of  Area selected by the user
			strBuilder.append(getResources().getString(R.string.contact_us_region));
			strBuilder.append(LEFT_BRACKET);
			strBuilder.append(AppPreferences.getSelectedArea(rootActivity).code);
			strBuilder.append(RETURN);

			// ### Date and time:
			strBuilder.append(getResources().getString(R.string.contact_us_date_and_time));
			strBuilder.append(LEFT_BRACKET);

			Calendar c = Calendar.getInstance();
			// Local time with its offset; for example, a zone nine hours ahead ends in "+09:00".
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
			strBuilder.append(df.format(c.getTime()));
			strBuilder.append(RETURN);

			// ### Library hash:
			if (RegionSettings.getInstance().flags.showLibraryHash) {
				// The library hash line is added only when the region flag asks for it.
				String libraryHash = UploadManager.getApplicationUuid(BleDeviceManager.getInstance(getActivity().getApplicationContext()).context);
				strBuilder.append(getResources().getString(R.string.contact_us_library_hash));
				strBuilder.append(LEFT_BRACKET);
				strBuilder.append(libraryHash);
				strBuilder.append(RETURN);
			}

			return strBuilder.toString();
		}
	}

	/// region display fragment of each pref category

	public static final class VersionFragment extends Fragment {

		public static final String TAG = "VersionFragment";

		@Override
		public void onCreate(final Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

			super.onCreateView(inflater, container, savedInstanceState);

			View view = inflater.inflate(R.layout.help_version, container, false);
			String version = AppUtils.getAppVersionName((RootActivity) getActivity());
			((TextView) view.findViewById(R.id.version)).setText(version);
			String build = AppUtils.getVersionTag();
			((TextView) view.findViewById(R.id.build)).setText(build);

			return view;
		}

		@Override
		public void onDestroyView() {

			super.onDestroyView();
		}
	}

	public static final class LicenseFragment extends Fragment {

		public static final String TAG = "LicenseFragment";

		@Override
		public void onCreate(final Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

			super.onCreateView(inflater, container, savedInstanceState);
			View view = inflater.inflate(R.layout.help_license, container, false);

			return view;
		}

		@Override
		public void onDestroyView() {

			super.onDestroyView();
		}
	}

	public static final class WebViewInnerFragment extends Fragment {

		public static final String TAG = "HelpWebViewInnerFragment";

		public static final int WEB_CONTENT_TYPE_MOVIE_INSTRUCTION = 0;
		public static final int WEB_CONTENT_TYPE_INSTRUCTION_MANUAL = 1;
		public static final int WEB_CONTENT_TYPE_CLEANING_AND_STORING = 2;
		public static final int WEB_CONTENT_TYPE_RESET_DEVICES_AND_APP = 3;
		public static final int WEB_CONTENT_TYPE_TROUBLESHOOTING = 4;
		public static final int WEB_CONTENT_TYPE_FAQ = 5;
		public static final int WEB_CONTENT_TYPE_PRODUCT_REGISTRATION = 6;
		public static final int WEB_CONTENT_TYPE_EULA = 7;
		public static final int WEB_CONTENT_TYPE_PRIVACY_POLICY = 8;
		public static final int WEB_CONTENT_TYPE_COMPATIBLE_SMARTPHONES = 9;

		public static final String KEY_CONTENT_TYPE = "content_type";

		int contentType;
		ExternalLinkWebViewClient webViewClient = null;

		@Override
		public void onCreate(final Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

			super.onCreateView(inflater, container, savedInstanceState);

			// The root view is the WebView itself, and every cast of getView() below relies on
			// that.
			View view = new WebView(getContext());

			// get the requested contents
			int type = getArguments().getInt(KEY_CONTENT_TYPE, WEB_CONTENT_TYPE_MOVIE_INSTRUCTION);
			String targetUrl;
			// A missing type reads as movie instruction, and any unknown value falls to the FAQ
			// page. Product registration and FAQ come from resources, the rest from the region
			// settings.
			switch (type) {
			case WEB_CONTENT_TYPE_MOVIE_INSTRUCTION:
				targetUrl = RegionSettings.getInstance().getMovieInstructionUrl(getContext());
				break;
			case WEB_CONTENT_TYPE_INSTRUCTION_MANUAL:
				targetUrl = RegionSettings.getInstance().getInstructionManualUrl(getContext());
				break;
			case WEB_CONTENT_TYPE_CLEANING_AND_STORING:
				targetUrl = RegionSettings.getInstance().getCleaningAndStoringUrl(getContext());
				break;
			case WEB_CONTENT_TYPE_RESET_DEVICES_AND_APP:
				targetUrl = RegionSettings.getInstance().getResetDevicesUrl(getContext());
				break;
			case WEB_CONTENT_TYPE_TROUBLESHOOTING:
				targetUrl = RegionSettings.getInstance().getTroubleshootingUrl(getContext());
				break;
			case WEB_CONTENT_TYPE_PRODUCT_REGISTRATION:
				targetUrl = getResources().getString(R.string.product_registration_url);
				break;
			case WEB_CONTENT_TYPE_EULA:
				targetUrl = RegionSettings.getInstance().getUserPolicyUrl(getContext());
				break;
			case WEB_CONTENT_TYPE_PRIVACY_POLICY:
				targetUrl = RegionSettings.getInstance().getPrivacyPolicyUrl(getContext());
				break;
			case WEB_CONTENT_TYPE_COMPATIBLE_SMARTPHONES:
				targetUrl = RegionSettings.getInstance().getCompatibleSmartphonesUrl(getContext());
				break;
			case WEB_CONTENT_TYPE_FAQ:
			default:
				targetUrl = getResources().getString(R.string.faq_url);
				break;
			}

			// Stored for getScreenName, which reports the EULA page as the user policy screen.
			this.contentType = type;

			// set the WebViewClient
			webViewClient = new ExternalLinkWebViewClient(getActivity());
			((WebView) view).setWebViewClient(webViewClient);

			((WebView) view).getSettings().setJavaScriptEnabled(true);
			Logger.logDebug("WebView load String=" + String.valueOf(targetUrl));
			((WebView) view).loadUrl(targetUrl);
			return view;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPause() {

			// pauseTimers affects every WebView in the process, so each pause here is matched by
			// resumeTimers in onResume.
			super.onPause();
			if (getView() != null) {
				((WebView) getView()).onPause();
				((WebView) getView()).pauseTimers();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onResume() {

			super.onResume();
			if (getView() != null) {
				((WebView) getView()).onResume();
				((WebView) getView()).resumeTimers();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onDestroyView() {

			super.onDestroyView();
			// release the WebViewClient and the WebView
			if (webViewClient != null) {
				webViewClient.dismissErrorDialog();
				webViewClient = null;

				if (getView() != null) {
					((WebView) getView()).stopLoading();
					((WebView) getView()).setWebViewClient(null);
					((WebView) getView()).destroy();
				}
			}
		}

		/**
		 * Returns false without a view, so back navigation falls through to the fragment stack.
		 */
		public boolean canGoBack2() {

			if (getView() != null) {
				return ((WebView) getView()).canGoBack();
			}
			return false;
		}

		public void goBack2() {

			if (getView() != null) {
				((WebView) getView()).goBack();
			}
		}
	}

	/**
	 * ContactUsOverviewFragment class
	 */
	public static final class ContactUsOverviewFragment extends Fragment {

		public static final String TAG = "ContactUsFragment";

		private HelpPreferenceFragment preferenceFragment;
		private ListView listView;

		/// region @Override of Fragment

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

			super.onCreateView(inflater, container, savedInstanceState);

			View view = inflater.inflate(R.layout.contact_us_overview_layout, container, false);

			listView = (ListView) view.findViewById(R.id.listView);
			RootActivity activity = (RootActivity) getActivity();
			if (activity != null) {
				preferenceFragment = (HelpPreferenceFragment) activity.getSupportFragmentManager().findFragmentByTag(HelpPreferenceFragment.TAG);
			}

			// list items
			ArrayList<String> items = new ArrayList<String>();
			TypedArray taEntries = getResources().obtainTypedArray(R.array.entries_contact_us_overview_menu);
			for (int i = 0; i < taEntries.length(); ++i) {
				items.add(taEntries.getString(i));
			}
			// A TypedArray must be recycled once its entries are copied out.
			taEntries.recycle();

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.contact_us_overview_list_item, items);
			listView.setAdapter(adapter);

			// Default checked
			listView.setItemChecked(0, true);

			// run button
			view.findViewById(R.id.runButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					if (preferenceFragment != null) {
						// run EmailApplication and create email
						preferenceFragment.sendLogEmail();
					}
				}
			});

			return view;
		}

		// endregion

		/// region @Override of Fragment

		@Override
		public void onDestroy() {

			super.onDestroy();

			// sendLogEmail from this screen stores its dialogs in the preference fragment, so they
			// are dismissed when this screen goes too.
			if (preferenceFragment != null) {
				preferenceFragment.dismissProgressDialog();
				preferenceFragment.dismissDialog();
			}
		}

		// endregion

		/**
		 * Get item name selected.
		 * return Item name selected。if selected item cannot be get, return default name.
		 */
		public final String getSelectedItem() {
			RootActivity activity = (RootActivity) getActivity();
			String selectedItem = activity.getString(R.string.contact_us_overview_menu1_title);        // default if listview is null

			if ((listView != null) && (listView.getAdapter() != null)) {
				selectedItem = (String) listView.getAdapter().getItem(listView.getCheckedItemPosition());
			}
			return selectedItem;
		}

	}

	/**
	 * ContactUsFragment class
	 */
	public static final class ContactUsFragment extends Fragment {

		public static final String TAG = "ContactUsFragment";

		/// region @Override of Fragment

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

			super.onCreateView(inflater, container, savedInstanceState);

			View view;
			view = inflater.inflate(R.layout.contact_us_layout, container, false);

			ListView listView = (ListView) view.findViewById(R.id.listView);

			// list items
			ArrayList<String> items = new ArrayList<String>();
			// Entries come in pairs, title then summary, and each row uses one pair.
			TypedArray taEntries = getResources().obtainTypedArray(R.array.entries_contact_us_menu);
			for (int i = 0; i < taEntries.length(); ++i) {
				items.add(taEntries.getString(i));
			}
			taEntries.recycle();

			ListAdapter adapter;
			adapter = new ContactUsAdapter(getContext(), items);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

											// To prevent continuous transitioning
											if (AppUtils.tryGuard(true)) {
												return;
											}

											RootActivity activity = (RootActivity) getActivity();
											if (activity != null) {
												final HelpPreferenceFragment fragment = (HelpPreferenceFragment) activity.getSupportFragmentManager().findFragmentByTag(HelpPreferenceFragment.TAG);
												// Both handlers run through the help list fragment,
												// so a click is ignored unless that fragment is
												// visible.
												if (fragment == null || !fragment.isVisible()) {
													return;
												}

												// Menu processing 0-EmailUs; 1-CallUs
												switch (position) {
												// Row 0 is Email Us and row 1 is Call Us, and this
												// order must follow the pairs in
												// entries_contact_us_menu.
												case 0:                               // EmailUs menu
													fragment.onEmailUsClicked();
													break;
												case 1:                               // CallUs menu
													fragment.onCallUsClicked();
													break;
												default:
													break;
												}
											}
										}
									});

			return view;
		}

		// endregion

		/**
		 * Sub-class for ContactUsAdapter class
		 */
		final static class ContactUsAdapter extends BaseAdapter {

			private LayoutInflater inflater = null;
			private ArrayList<String> items = new ArrayList<String>();

			public ContactUsAdapter(final Context context, final ArrayList<String> objects) {

				inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.items = objects;
			}

			/**
			 * method of getCount
			 */
			@Override
			public final int getCount() {

				// in order to display by every couple of title and content, the number is divided by 2
				return (items.size() / 2);
			}

			/**
			 * method of getItem to get item
			 */
			@Override
			public final Object getItem(final int position) {

				// Position p maps to the title at index 2p, so position 1 is entry 2. A trailing
				// unpaired entry is never shown, because the count rounds down; for example, 5
				// entries give 2 rows.
				return items.get(position * 2);
			}

			/**
			 * method of getItemId to get item id
			 */
			@Override
			public final long getItemId(final int position) {

				return position;
			}

			/**
			 * method of getView to get view
			 */
			@Override
			public final View getView(final int position, final View convertView, final ViewGroup parent) {

				View view = convertView;

				if (view == null) {
					view = inflater.inflate(R.layout.contact_us_list_item, parent, false);
				}

				// set the title and content name
				if (items.size() >= (position * 2)) {

					// The summary is entry 2p+1, which every position below getCount has.
					String titleStr = items.get(position * 2);
					String contentStr = items.get((position * 2) + 1);

					TextView titleView = (TextView) view.findViewById(R.id.title);
					titleView.setText(titleStr);

					TextView summaryView = (TextView) view.findViewById(R.id.summary);
					summaryView.setText(contentStr);
				}

				return view;
			}
		}
	}

	// endregion
}
