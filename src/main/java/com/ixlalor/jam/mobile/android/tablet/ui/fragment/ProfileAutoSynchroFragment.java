/*
 * Shows and edits the automatic synchronization settings kept in one private SharedPreferences
 * file. Three checkboxes write booleans, and a spinner writes the frequency in minutes as a
 * string. While started, the fragment listens to that file: a change to the enabled flag or to the
 * frequency schedules or cancels the next run through SynchronizationServiceHelper. After every
 * change, updateSyncInfos redraws the next and last sync dates and enables the dependent rows only
 * while auto sync is checked. onCreateView must run before onStart because updateSyncInfos uses
 * the views it creates.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils.Duration;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.SynchronizationServiceHelper;

import java.text.DateFormat;
import java.util.Date;

/**
 * Fragment showing and editing the automatic synchronization settings.
 */
public class ProfileAutoSynchroFragment extends SherlockFragment implements
		OnSharedPreferenceChangeListener {

	/**
	 * Kept so that enableLayout can look up the option rows after the view has been created.
	 */
	private View rootView;

	private TextView txtViewSyncNextValue;
	private TextView txtViewSyncLastValue;

	private CheckBox cbxEnableAutoSync;
	private CheckBox cbxAutoSyncManual;
	private CheckBox cbxAutoSyncWifi;

	private Spinner spinnerSyncFrequency;

	/**
	 * Raw frequency values in minutes, as strings from the entryValues array; spinner positions
	 * index into this array, so labels and values must stay in the same order.
	 */
	private CharSequence[] durationValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/*
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.rootView = inflater
				.inflate(R.layout.profile_synchro, container, false);

		this.txtViewSyncNextValue = (TextView) rootView
				.findViewById(R.id.txtViewSyncNextValue);
		this.txtViewSyncLastValue = (TextView) rootView
				.findViewById(R.id.txtViewSyncLastValue);

		this.cbxEnableAutoSync = (CheckBox) rootView
				.findViewById(R.id.cbxEnableAutoSync);
		this.cbxAutoSyncManual = (CheckBox) rootView
				.findViewById(R.id.cbxAutoSyncManual);
		this.cbxAutoSyncWifi = (CheckBox) rootView
				.findViewById(R.id.cbxAutoSyncWifi);

		this.spinnerSyncFrequency = (Spinner) rootView
				.findViewById(R.id.spinnerSyncFrequency);

		// The checkboxes are set from stored values before their listeners are attached, so
		// restoring the state writes nothing back to the preferences.
		SharedPreferences settings = getActivity().getSharedPreferences(
				"IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		cbxEnableAutoSync.setChecked(settings.getBoolean(
				"PREF_AUTO_SYNC_ENABLED", false));
		cbxAutoSyncManual.setChecked(settings.getBoolean(
				"PREF_AUTO_SYNC_MANUAL", false));
		cbxAutoSyncWifi.setChecked(settings.getBoolean(
				"PREF_AUTO_SYNC_ONLY_WIFI", false));

		cbxEnableAutoSync
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setBooleanPreference(
								"PREF_AUTO_SYNC_ENABLED",
								isChecked);
					}
				});
		cbxAutoSyncManual
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setBooleanPreference(
								"PREF_AUTO_SYNC_MANUAL",
								isChecked);
					}
				});
		cbxAutoSyncWifi
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setBooleanPreference(
								"PREF_AUTO_SYNC_ONLY_WIFI",
								isChecked);
					}
				});

		setupFrequencySpinner();

		updateSyncInfos();

		return rootView;
	}

	/*
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Refreshed on every start because the preferences may have changed while the fragment was
		// stopped and no listener was registered.
		updateSyncInfos();
		SharedPreferences prefs = this.getActivity().getSharedPreferences(
				"IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		// Registered here and unregistered in onStop, so preference changes are handled only while
		// the fragment is started.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	/*
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences prefs = this.getActivity().getSharedPreferences(
				"IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	private void setupFrequencySpinner() {
		// Each label is derived from its value: the value is parsed as whole minutes and turned
		// into a readable duration, so an entry that is not a number would throw
		// NumberFormatException.
		durationValues = getResources().getTextArray(
				R.array.auto_sync_freq_entryValues);

		CharSequence[] durationEntries = new CharSequence[durationValues.length];
		int index = 0;
		for (CharSequence charSequence : durationValues) {
			int valueInMin = Integer.parseInt(charSequence.toString());
			Duration duration = JamUtils.getReadableDurantion(valueInMin,
					getActivity());
			durationEntries[index++] = duration.toString();
		}

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				getActivity(), android.R.layout.simple_spinner_item,
				durationEntries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSyncFrequency.setAdapter(adapter);

		spinnerSyncFrequency
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// The position maps directly to the stored value because durationEntries
						// was built in the same order as durationValues.
						setSyncFrequency(durationValues[position]);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		SharedPreferences settings = getActivity().getSharedPreferences(
				"IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		// Without a stored value the default is 1440 minutes. The match uses exact string
		// equality, so a stored "1440" selects the entry whose value is "1440".
		String freq = settings.getString("PREF_AUTO_SYNC_FREQ",
				"1440");
		int i = 0;
		for (; i < durationValues.length; i++) {
			if (durationValues[i].equals(freq)) {
				break;
			}
		}

		spinnerSyncFrequency.setSelection(i);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void setSyncFrequency(CharSequence freq) {
		SharedPreferences settings = getActivity().getSharedPreferences(
				"IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("PREF_AUTO_SYNC_FREQ",
				freq.toString());
		// apply, available from API level 9, writes in the background; older devices use the
		// blocking commit instead. Either way, registered listeners are notified of the change.
		if (Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void setBooleanPreference(String preference, boolean isChecked) {
		SharedPreferences settings = getActivity().getSharedPreferences(
				"IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(preference, isChecked);
		// Same apply-or-commit choice as in setSyncFrequency, made for each checkbox toggle.
		if (Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	/**
	 * Enables or disables every direct child of the layout but not the layout itself; an id with
	 * no matching view is ignored.
	 */
	private void enableLayout(int layoutId, boolean enable) {
		ViewGroup layout = (ViewGroup) rootView.findViewById(layoutId);
		if (layout != null) {
			for (int i = 0; i < layout.getChildCount(); i++) {
				layout.getChildAt(i).setEnabled(enable);
			}
		}
	}

	private void updateSyncInfos() {
		// Dates use the device locale's date and time formats joined by the AT string; a null date
		// from the helper shows NEVER instead.
		DateFormat dateFormat = android.text.format.DateFormat
				.getDateFormat(getActivity());
		DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(getActivity());
		Date date = SynchronizationServiceHelper
				.getNextAutoSyncDate(getActivity());
		if (date == null) {
			txtViewSyncNextValue.setText(R.string.NEVER);
		} else {
			txtViewSyncNextValue.setText(dateFormat.format(date)
					+ getString(R.string.AT)
					+ timeFormat.format(date));
		}

		date = SynchronizationServiceHelper.getLastSyncDate(getActivity());
		if (date == null) {
			txtViewSyncLastValue.setText(R.string.NEVER);
		} else {
			txtViewSyncLastValue.setText(dateFormat.format(date)
					+ getString(R.string.AT)
					+ timeFormat.format(date));
		}

		// The dependent rows follow the checkbox rather than the stored preference; the two agree
		// because the checkbox listener writes the preference.
		boolean enableAutoSync = cbxEnableAutoSync.isChecked();
		enableLayout(R.id.layoutSyncFrequency, enableAutoSync);
		enableLayout(R.id.layoutSyncManual, enableAutoSync);
		enableLayout(R.id.layoutSyncWifi, enableAutoSync);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Turning auto sync on schedules the next run, and turning it off cancels it.
		if ("PREF_AUTO_SYNC_ENABLED".equals(key)) {
			boolean enableAutoSync = sharedPreferences.getBoolean(
					"PREF_AUTO_SYNC_ENABLED", false);
			if (enableAutoSync) {
				SynchronizationServiceHelper
						.scheduleNextAutoSync(getActivity());
			} else {
				SynchronizationServiceHelper
						.cancelNextAutoSync(getActivity());
			}
		} else if ("PREF_AUTO_SYNC_FREQ".equals(key)) {
			// A new frequency reschedules only while auto sync is enabled; otherwise the value is
			// just stored and takes effect when auto sync is turned on.
			boolean enableAutoSync = sharedPreferences.getBoolean(
					"PREF_AUTO_SYNC_ENABLED", false);
			if (enableAutoSync) {
				SynchronizationServiceHelper
						.scheduleNextAutoSync(getActivity());
			}
		}

		// Runs for every key, including the manual and Wi-Fi flags, so the displayed next date
		// reflects any rescheduling done above.
		updateSyncInfos();
	}

}
