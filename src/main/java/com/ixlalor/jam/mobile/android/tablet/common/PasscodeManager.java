package com.ixlalor.jam.mobile.android.tablet.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamLogger;
import com.ixlalor.jam.mobile.android.rest.common.utils.SecureUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.security.KeysHolder;
import com.ixlalor.jam.mobile.android.rest.security.PinProtectionPolicy.LockerType;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.ui.fragment.PasscodeDialogFragment;

import java.security.GeneralSecurityException;

public class PasscodeManager {

	public static class MaxPasscodeFailuresReached extends Exception {

		private static final long serialVersionUID = 5296174599305038271L;

		public MaxPasscodeFailuresReached() {
			super();
		}

		public MaxPasscodeFailuresReached(final String detailMessage, final Throwable throwable) {
			super(detailMessage, throwable);
		}

		public MaxPasscodeFailuresReached(final String detailMessage) {
			super(detailMessage);
		}

		public MaxPasscodeFailuresReached(final Throwable throwable) {
			super(throwable);
		}
	}

	/**
	 * Interface to listen for user to enter or confirm a passcode.
	 */
	public static interface PasscodeSetupListener {
		/**
		 * Called when the user fully set up a passcode confirmed it.
		 */
		void passcodeSetUpConfirmed();

		/**
		 * Called when the user cancel passcode set up. Note: if the dialog can't be cancelled, this will never be called
		 */
		void passcodeSetUpCancelled();
	}

	public static final String CONFIG_PASSCODE_FRAG_TAG = "confPasscodeFrag";

	private static final String PREF_PASSCODE_VERSION = "PREF_PASSCODE_VERSION";
	private final static int CURRENT_VERSION = 2;

	/**
	 * Should be call by main activity code. Must be called before use of this class only. It modifies shared
	 * preferences to match a previous configuration (pre version 2)
	 * 
	 * @param context
	 */
	public static void init(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		int version = preferences.getInt(PREF_PASSCODE_VERSION, 0);
		if (version != CURRENT_VERSION) {
			JamLogger.v("PasscodeManager", "Old passcodemanager version : " + version + ". Upgrade to version " + CURRENT_VERSION);
			SharedPreferences.Editor editor = preferences.edit();
			if (version == 0) {
				if (isPasscodeEnabled(context)) {
					String configuredPasscode = preferences.getString("PREF_PASSCODE_VALUE", null);
					enableSecurityPasscode(context, configuredPasscode, false);
				}

			} else if (version == 1) {
				// version 1 already stored the passcode hashed
				if (isPasscodeEnabled(context)) {
					String configuredPasscode = preferences.getString("PREF_PASSCODE_VALUE", null);
					enableSecurityPasscode(context, configuredPasscode, true);
				}
			}
			editor.putInt(PREF_PASSCODE_VERSION, CURRENT_VERSION);
			editor.commit();
		}
	}

	/**
	 * Pop up a dialog to check user passcode.
	 * 
	 * @param act activity
	 * @param canDisconnect can the user disconnect from the dialog ?
	 * @param listener listener to handle user action
	 */
	public static void promptPasscode(final SherlockFragmentActivity act, final boolean canDisconnect,
			final PasscodeDialogFragment.PasscodeListener listener) {
		PasscodeDialogFragment frag = (PasscodeDialogFragment) act.getSupportFragmentManager().findFragmentByTag("passcodeDialog");
		if (frag != null) {
			frag.dismiss();
		}

		frag = new PasscodeDialogFragment();
		frag.setCancelable(false);
		frag.setPasscodeCancelable(false);
		frag.setPasscodeCanDisconnect(canDisconnect);
		frag.setPasscodeState(PasscodeDialogFragment.STATE_CHECK_PIN);
		frag.setPasscodeListener(listener);

		frag.show(act.getSupportFragmentManager(), "passcodeDialog");
	}

	/**
	 * Prompt user for a passcode, check if it match passcode requirement (length, ...) then ask for confirmation
	 * 
	 * @param act activity
	 * @param isCancellable can the dialog be cancelled ?
	 * @param listener listener to handle outcome
	 */
	public static void setupPasscode(final SherlockFragmentActivity act, final boolean isCancellable, final PasscodeSetupListener listener) {
		PasscodeDialogFragment frag = (PasscodeDialogFragment) act.getSupportFragmentManager().findFragmentByTag(CONFIG_PASSCODE_FRAG_TAG);
		if (frag != null) {
			frag.dismiss();
		}

		frag = new PasscodeDialogFragment();
		frag.setCancelable(isCancellable);
		frag.setPasscodeCancelable(isCancellable);
		frag.setPasscodeCanDisconnect(!isCancellable);
		frag.setPasscodeState(PasscodeDialogFragment.STATE_NEW_PIN);
		frag.setPasscodeListener(new PasscodeDialogFragment.PasscodeListener() {

			@Override
			public boolean onPasscodeKeyedIn(final PasscodeDialogFragment dialog, final String passcode) {
				boolean success = false;
				int minPINLength = minimumPinLength(dialog.getActivity());
				if (passcode.length() < minPINLength) {
					dialog.setLengthError();
				} else {
					final String currentPasscode = getConfiguredPasscode(act);
					if (TextUtils.equals(SecureUtils.sha1(passcode), currentPasscode)) {
						dialog.setSamePasscodeError();
					} else {
						// Passcode can be used, ask for confirmation.
						confirmPasscode(act, isCancellable, passcode, listener);
						success = true;
					}
				}
				return success;
			}

			@Override
			public void onPasscodeCancelled(final PasscodeDialogFragment dialog) {
				listener.passcodeSetUpCancelled();
			}
		});

		frag.show(act.getSupportFragmentManager(), CONFIG_PASSCODE_FRAG_TAG);
	}

	/**
	 * Ask user to confirm the given passcode
	 * 
	 * @param act
	 * @param isCancellable
	 * @param passcode
	 * @param listener
	 */
	private static void confirmPasscode(final SherlockFragmentActivity act, final boolean isCancellable, final String passcode, final PasscodeSetupListener listener) {
		PasscodeDialogFragment frag = (PasscodeDialogFragment) act.getSupportFragmentManager().findFragmentByTag(CONFIG_PASSCODE_FRAG_TAG);
		if (frag != null) {
			frag.dismiss();
		}

		frag = new PasscodeDialogFragment();
		frag.setCancelable(isCancellable);
		frag.setPasscodeCancelable(isCancellable);
		frag.setPasscodeCanDisconnect(!isCancellable);
		frag.setPasscodeState(PasscodeDialogFragment.STATE_CONFIRM_NEW_PIN);
		frag.setPasscodeListener(new PasscodeDialogFragment.PasscodeListener() {

			@Override
			public boolean onPasscodeKeyedIn(final PasscodeDialogFragment dialog, final String confirmPasscode) {
				boolean success = false;
				if (TextUtils.equals(passcode, confirmPasscode)) {
					success = true;
					if (isSecurityPasscodeEnabled(act)) {
						modifyPasscodeValue(act, passcode, false);
					} else {
						enableSecurityPasscode(act, passcode, false);
					}
					listener.passcodeSetUpConfirmed();
				} else {
					dialog.setSubtitle(act.getString(R.string.PIN_DOESNT_MATCH));
				}
				return success;
			}

			@Override
			public void onPasscodeCancelled(final PasscodeDialogFragment dialog) {
				listener.passcodeSetUpCancelled();
			}
		});
		frag.show(act.getSupportFragmentManager(), CONFIG_PASSCODE_FRAG_TAG);
	}

	/**
	 * Check if passcode is enabled
	 * 
	 * @param context
	 * @return true if passcode enabled or false otherwise
	 */
	public static boolean isSecurityPasscodeEnabled(final Context context) {
		return SecurityPolicyManager.getInstance(context).isPolicyEnable("POLICY_PIN_PROTECTION");
	}

	/**
	 * Check if passcode is forced (user can't disable it ...)
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isSecurityPasscodeForced(final Context context) {
		return SecurityPolicyManager.getInstance(context).isPolicyForced("POLICY_PIN_PROTECTION");
	}

	/**
	 * Activate passcode in preferences.
	 * 
	 * @param context application context
	 * @param passcodeValue PIN value
	 * @param hashedvalue is the value passed as parameter hashed or not
	 * @throws IllegalStateException if passcodeValue is null or empty
	 */
	public static void enableSecurityPasscode(final Context context, final String passcodeValue, final boolean hashedvalue) {
		LockerType lockerType = getPasscodeType(context);
		if (lockerType == LockerType.open) {
			if (TextUtils.isEmpty(passcodeValue)) {
				throw new IllegalStateException("Can't enable passcode. Passcode value is null");
			}
			SecurityPolicyManager.getInstance(context).setPolicyEnabled("POLICY_PIN_PROTECTION", true);
			modifyPasscodeValue(context, passcodeValue, hashedvalue);
		} else {
			SecurityPolicyManager.getInstance(context).setPolicyEnabled("POLICY_PIN_PROTECTION", true);
		}

	}

	/**
	 * Deactivate passcode in preferences.
	 * 
	 * @param context application context
	 * @throws IllegalStateException if passcode is forced
	 */
	public static void disableSecurityPasscode(final Context context) {
		if (isSecurityPasscodeForced(context)) {
			throw new IllegalStateException("Can't disable passcode, it is forced by the workspace config");
		}
		SecurityPolicyManager.getInstance(context).setPolicyEnabled("POLICY_PIN_PROTECTION", false);

		SharedPreferences.Editor editor = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE).edit();
		editor.remove("PREF_PASSCODE_VALUE");
		editor.remove("PREF_PASSCODE_NB_FAILS");
		editor.remove("PREF_PASSCODE_EXPIRATION");
		editor.commit();
	}

	/**
	 * @param context
	 * @return true if passcode erase app content enabled, false otherwise.
	 */
	public static boolean isErasingEnabled(final Context context) {
		String val = SecurityPolicyManager.getInstance(context).getPolicyOptionValue("POLICY_PIN_PROTECTION", "auto-delete");
		boolean res = false;
		if (!TextUtils.isEmpty(val)) {
			res = Boolean.valueOf(val);
		}
		return res;
	}

	/**
	 * @param context
	 * @return true if passcode erase is forced, false otherwise.
	 */
	public static boolean isErasingForced(final Context context) {
		return SecurityPolicyManager.getInstance(context).isPolicyOptionForced("POLICY_PIN_PROTECTION", "auto-delete");
	}

	/**
	 * Set content erasing value
	 * 
	 * @param context application context
	 * @param enabled if true enable erase when too much fails
	 */
	public static void setErasingEnabled(final Context context, final boolean enabled) {
		SecurityPolicyManager.getInstance(context).setOptionValue("POLICY_PIN_PROTECTION", "auto-delete", Boolean.toString(enabled));
	}

	/**
	 * @param context
	 * @return true if passcode is enabled, false otherwise. True if the protection with passcode is enabled
	 */
	@Deprecated
	private static boolean isPasscodeEnabled(final Context context) {
		boolean forced = false;
		forced = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE).getBoolean("PREF_PASSCODE_ENABLED", false);
		return forced;
	}

	/**
	 * Set passcode value, set up or update the protection key with it and reset failures and expiration.
	 * 
	 * @param context application context
	 * @param newPassCode passcode value
	 * @param hashedvalue is the value passed as parameter hashed or not
	 * @throws IllegalStateException if passcode is disabled
	 */
	private static void modifyPasscodeValue(final Context context, final String newPassCode, final boolean hashedvalue) {
		if (!isSecurityPasscodeEnabled(context)) {
			throw new IllegalStateException("passcode not enabled");
		}
		final KeysHolder keyholder = KeysHolder.getInstance();
		if (hashedvalue) {
			// The hash of an older version's PIN cannot key the holder, which is unlocked with the PIN
			// itself: the first PIN typed sets the protection up (JamActivity.onPasscodeKeyedIn).
		} else if (keyholder.hasProtectionKey()) {
			try {
				keyholder.protectionPasswordhasChanged(newPassCode);
			} catch (final GeneralSecurityException e) {
				Toast.makeText(context, "Error while changing password : " + e.getMessage(), Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			try {
				keyholder.setupProtectionWithPassword(newPassCode);
			} catch (final GeneralSecurityException e) {
				Toast.makeText(context, "Error while setting password : " + e.getMessage(), Toast.LENGTH_LONG).show();
				return;
			}
		}
		SharedPreferences.Editor editor;
		editor = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE).edit();

		if (hashedvalue) {
			editor.putString("PREF_PASSCODE_VALUE", newPassCode);
		} else {
			editor.putString("PREF_PASSCODE_VALUE", SecureUtils.sha1(newPassCode));
		}
		editor.putInt("PREF_PASSCODE_NB_FAILS", 0);
		editor.putInt(PREF_PASSCODE_VERSION, CURRENT_VERSION);
		long timeExpire = getPasscodeValidityDuration(context);
		if (timeExpire > 0) {
			long time = System.currentTimeMillis() + timeExpire;
			editor.putLong("PREF_PASSCODE_EXPIRATION", time);
		} else {
			editor.remove("PREF_PASSCODE_EXPIRATION");
		}
		editor.commit();
	}

	/**
	 * @param context
	 * @return time when the passcode expires
	 */
	public static long getPasscodeExpirationTime(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		return preferences.getLong("PREF_PASSCODE_EXPIRATION", 0);
	}

	/**
	 * @param context
	 * @return passcode validity duration in millisecond.
	 */
	public static long getPasscodeValidityDuration(final Context context) {
		String strValue = SecurityPolicyManager.getInstance(context).getPolicyOptionValue("POLICY_PIN_PROTECTION",
				"PINValidityDuration");
		long duration = 0L;
		if (!TextUtils.isEmpty(strValue)) {
			duration = Long.valueOf(strValue);
		}
		return duration;
	}

	/**
	 * Call when application is idle (should be really short, for instance when suspended). Only works if passcode enabled
	 * 
	 * @param context application context
	 * @throws IllegalStateException if passcode is disabled
	 */
	public static void reportInactive(final Context context) {
		if (!isSecurityPasscodeEnabled(context)) {
			throw new IllegalStateException("passcode not enabled");
		}
		SharedPreferences preferences = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		preferences.edit().putLong("PREF_LAST_TIME_ACTIVE", System.currentTimeMillis()).commit();
	}

	/**
	 * @param context application context
	 * @return true if passcode expired, false otherwise.
	 */
	public static boolean isPasscodeExpired(final Context context) {
		boolean expired = false;
		LockerType lockerType = getPasscodeType(context);
		if (lockerType != LockerType.account) {
			long expires = getPasscodeExpirationTime(context);
			if (expires > 0) {
				long currentTime = System.currentTimeMillis();
				if (expires <= currentTime) {
					expired = true;
				}
			}
		}
		return expired;
	}

	/**
	 * @param context application context
	 * @return true if a passcode is configured or the account password is used, false otherwise.
	 */
	public static boolean isPasscodeSet(final Context context) {
		boolean set = true;
		LockerType lockerType = getPasscodeType(context);
		if (lockerType != LockerType.account) {
			String passCode = getConfiguredPasscode(context);
			if (TextUtils.isEmpty(passCode)) {
				set = false;
			}
		}
		return set;
	}

	/**
	 * Check if the application was paused long enough to ask for a passcode
	 * 
	 * @param context application context
	 * @return true if passcode is enabled and need to be asked to the user
	 */
	public static boolean checkPasscodeNeeded(final Context context) {
		boolean needed = false;
		if (isSecurityPasscodeEnabled(context)) {
			SharedPreferences preferences = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
			long last = preferences.getLong("PREF_LAST_TIME_ACTIVE", 0);
			long current = System.currentTimeMillis();
			// inactivity interval (ms) needed to ask for PIN
			needed = ((current - last) > Configuration.MAX_INACTIVE_TIME_BEFORE_PASSCODE);
		}
		return needed;
	}

	/**
	 * Returns the hashed passcode set up for this Jam account. Null if none set up.
	 * 
	 * @param context
	 * @return
	 */
	private static String getConfiguredPasscode(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		String configuredPasscode = preferences.getString("PREF_PASSCODE_VALUE", null);
		return configuredPasscode;
	}

	/**
	 * @param context
	 * @return maximum number of pin fail before reinit
	 */
	private static int getMaxPinFail(final Context context) {
		String value = SecurityPolicyManager.getInstance(context).getPolicyOptionValue("POLICY_PIN_PROTECTION", "nbr-attempt");
		int maxFail = 5;
		try {
			maxFail = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// ignore exception, maxfail already set to default value
		}
		return maxFail;
	}

	/**
	 * Verify passcode
	 * 
	 * @param context application context
	 * @param passcode passcode
	 * @return true if valid, false otherwise.
	 * @throws MaxPasscodeFailuresReached
	 */
	public static boolean isPasscodeValid(final Context context, final String passcode) throws MaxPasscodeFailuresReached {
		boolean valid = true;
		final LockerType type = getPasscodeType(context);
		final SharedPreferences preferences = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);

		// account passcode
		if (type == LockerType.account) {
			if (OperationServiceV2.getInstance().isPasswordValid(passcode)) {
				preferences.edit().putInt("PREF_PASSCODE_NB_FAILS", 0).commit();
				return valid;
			}
		} else {
			final String currentPasscode = getConfiguredPasscode(context);
			if (currentPasscode.equals(SecureUtils.sha1(passcode))) {
				preferences.edit().putInt("PREF_PASSCODE_NB_FAILS", 0).commit();
				return valid;
			}
		}

		if (isErasingEnabled(context)) {
			int nbFails = preferences.getInt("PREF_PASSCODE_NB_FAILS", 0);
			if (nbFails >= getMaxPinFail(context)) {
				throw new MaxPasscodeFailuresReached();
			}
			SharedPreferences.Editor editor = preferences.edit();
			nbFails++;
			editor.putInt("PREF_PASSCODE_NB_FAILS", nbFails).commit();

		}
		return false;
	}

	/**
	 * @param context application context
	 * @return number of failure attempts (passcode)
	 */
	public static int numberOfPasscodeFailures(final Context context) {
		SharedPreferences preferences = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
		int nbFails = preferences.getInt("PREF_PASSCODE_NB_FAILS", 0);
		return nbFails;
	}

	/**
	 * @param context application context
	 * @return minimum pin length
	 */
	public static int minimumPinLength(final Context context) {
		String value = SecurityPolicyManager.getInstance(context).getPolicyOptionValue("POLICY_PIN_PROTECTION", "pin-length");
		int ivalue = 4;
		try {
			ivalue = Integer.valueOf(value);
		} catch (NumberFormatException e) {
			// ignore exception, value already set to default value
		}
		return ivalue;
	}

	/**
	 * @param context application context
	 * @return type of passcode account, user defined or none
	 */
	public static LockerType getPasscodeType(final Context context) {
		String type = SecurityPolicyManager.getInstance(context).getPolicyOptionValue("POLICY_PIN_PROTECTION", "PINType");
		if (type == null) {
			type = LockerType.open.name();
		}
		return LockerType.valueOf(type);
	}
}
