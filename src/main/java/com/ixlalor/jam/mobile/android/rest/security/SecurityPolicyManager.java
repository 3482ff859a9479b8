/*
 * Runs the security policies as one chain and keeps them reachable by identifier. The singleton
 * creates one instance of each policy class. When online, refreshAndCheckPolicies asks
 * OperationServiceV2 for the server's options; operationFinished turns them into a name-keyed
 * config map. checkAllPolicies then walks a copy of the policy list on a new thread: while config
 * is set each policy gets setupWithOptions, otherwise only check. Each policy's listener callback
 * leads to checkNextPolicy. When the list runs out, config is cleared and the
 * SecurityPolicyManagerListener receives allPoliciesChecked.
 */
package com.ixlalor.jam.mobile.android.rest.security;

import android.content.Context;
import android.util.Log;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Option;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationResultListener;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityPolicyManager implements OperationResultListener<List<Option>>,
        SecurityPolicy.SecurityPolicyListener {

    private static final String TAG = "SecurityPolicyManager";

    /**
     * allPoliciesChecked fires at the end of each pass; disconnect is called only through
     * disconnectUser.
     */
    public static interface SecurityPolicyManagerListener {
        public void allPoliciesChecked();

        public void disconnect();
    }

    private static SecurityPolicyManager instance;

    /**
     * Gets the singleton instance.
     * 
     * @param context
     *            the application context, should be set on the first call only
     */
    public static SecurityPolicyManager getInstance(Context context) {
        // The context is kept from the first call only; later arguments are ignored.
        if (instance == null) {
            instance = new SecurityPolicyManager();
            instance.context = context;
        }
        return instance;
    }

    /**
     * Used by the policies themselves; throws until getInstance(Context) has run once.
     */
    protected static SecurityPolicyManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("SecurityPolicyManager not initialised correctly");
        }
        return instance;
    }

    /**
     * The HashMap order of values() decides the order in which policies are checked, not the order
     * in which they are added below.
     */
    private Map<String, SecurityPolicy> policies = new HashMap<String, SecurityPolicy>(8);

    private Context context;

    private List<SecurityPolicy> policiesToCheck;

    /**
     * Server options by name for the current setup pass; null means a check-only pass.
     */
    private Map<String, Option> config;

    /**
     * Replaced by each refreshAndCheckPolicies or checkPolicies call; the latest one receives
     * allPoliciesChecked and disconnect.
     */
    private SecurityPolicyManagerListener listener;

    private SecurityPolicyManager() {
        add(new PinProtectionPolicy());
        add(new NoCachePolicy());
        add(new StorageEncryptionPolicy());
        add(new NoThirdPartyPolicy());
        add(new DisallowMobileNetworkPolicy());
        add(new DataRetentionPolicy());
        add(new AppSessionTimeoutPolicy());
        add(new ForceWipeOnDisconnectPolicy());
    }

    private void add(SecurityPolicy policy) {
        policies.put(policy.getIdentifier(), policy);
    }

    public void setPolicyEnabled(String policyName, boolean enabled) {
        SecurityPolicy securityPolicy = policies.get(policyName);
        // A server-forced policy keeps its state; the request is only logged.
        if (!securityPolicy.isForced()) {
            securityPolicy.setEnabled(enabled);
        } else {
            Log.w(TAG, "Can't change policy : it is forced by workspace");
        }
    }

    /**
     * Unknown names give false here and in the two queries below; getPolicyOptionValue gives null.
     */
    public boolean isPolicyEnable(String policyName) {
        SecurityPolicy securityPolicy = policies.get(policyName);
        boolean enabled = false;
        if (securityPolicy != null) {
            enabled = securityPolicy.isEnabled();
        }
        return enabled;
    }

    public boolean isPolicyForced(String policyName) {
        SecurityPolicy securityPolicy = policies.get(policyName);
        boolean forced = false;
        if (securityPolicy != null) {
            forced = securityPolicy.isForced();
        }
        return forced;
    }

    public boolean isPolicyOptionForced(String policyName, String optionName) {
        SecurityPolicy securityPolicy = policies.get(policyName);
        boolean forced = false;
        if (securityPolicy != null) {
            forced = securityPolicy.isOptionForced(optionName);
        }
        return forced;
    }

    public String getPolicyOptionValue(String policyName, String optionName) {
        SecurityPolicy securityPolicy = policies.get(policyName);
        String value = null;
        if (securityPolicy != null) {
            value = securityPolicy.getOptionValue(optionName);
        }
        return value;
    }

    public void registerActivity() {
        // The cast relies on the policy stored under this key being the AppSessionTimeoutPolicy
        // added in the constructor.
        SecurityPolicy policy = policies.get(Security.POLICY_APP_SESSION_TIMEOUT);
        if (policy != null) {
            ((AppSessionTimeoutPolicy) policy).onUserInteraction(context);
        }
    }

    public void onPause() {
        for (SecurityPolicy policy : policies.values()) {
            policy.pause(context);
        }
    }

    public void resetPolicies() {
        for (SecurityPolicy policy : policies.values()) {
            policy.reset();
        }
    }

    /**
     * Check the policy status and change the setting if necessary. Reload the security option from the REST api. The
     * result will be provider to the listener once all policies have been processed
     */
    public void refreshAndCheckPolicies(SecurityPolicyManagerListener listener) {
        this.listener = listener;
        policiesToCheck = new ArrayList<SecurityPolicy>(policies.values());
        // Offline there is no fetch, so the pass only runs check on the stored settings.
        if (AndroidUtils.isOnline(context)) {
            // The answer comes back through operationFinished or operationFailed, and each of them
            // starts the pass.
            OperationServiceV2.getInstance().getSecurityOptions(this);
        } else {
            checkAllPolicies();
        }
    }

    /**
     * Check the policy status and change the setting if necessary. The result will be provider to the listener once all
     * policies have been processed
     */
    public void checkPolicies(SecurityPolicyManagerListener listener) {
        this.listener = listener;
        checkAllPolicies();
    }

    private void checkAllPolicies() {
        synchronized (this) {
            // A fresh copy per pass, so policies are consumed from the copy while the map itself
            // stays intact.
            policiesToCheck = new ArrayList<SecurityPolicy>(policies.values());
        }
        // The pass starts on its own thread named after TAG, so every policy's setup and check
        // begin off the caller's thread; policies that call back synchronously keep the whole
        // chain on that thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                checkNextPolicy();

            }
        }, TAG).start();
    }

    private void checkNextPolicy() {
        SecurityPolicy policy = null;
        // The size check and the removal are one step under the lock, so two overlapping runs
        // never take the same policy or remove from an emptied list.
        synchronized (this) {
            if (policiesToCheck.size() == 0) {
                // Clearing config ends the setup pass, so a later checkPolicies only runs check
                // instead of re-applying server options.
                config = null;
            } else {
                policy = policiesToCheck.remove(0);
            }
        }
        if (policy == null) {
            // Done
            if (listener != null) {
                listener.allPoliciesChecked();
            }
        } else {
            // In a setup pass, the completion callback from setupWithOptions then runs check for
            // the same policy.
            if (config == null) {
                policy.check(this, context);
            } else {
                policy.setupWithOptions(config, this, context);
            }
        }
    }

    public void disconnectUser() {
        // Uses the listener from the latest refreshAndCheckPolicies or checkPolicies call.
        listener.disconnect();

    }

    @Override
    public void policySetupComplete(SecurityPolicy policy) {
        // Finish setup
        policy.check(this, context);
    }

    @Override
    public void policyChecked(SecurityPolicy policy) {
        // Check next policy
        checkNextPolicy();
    }

    @Override
    public void operationFinished(Operation op, List<Option> result) {
        // Save options
        config = new HashMap<String, Option>(result.size());
        for (Option option : result) {
            config.put(option.getName(), option);
        }
        checkAllPolicies();
    }

    @Override
    public void operationFailed(Operation op, OperationException exception) {
        // A failed fetch falls back to a check-only pass on the stored settings.
        config = null;
        checkAllPolicies();

    }

    /**
     * A canceled fetch starts no pass, so the listener receives no allPoliciesChecked for that
     * refresh.
     */
    @Override
    public void operationCanceled(Operation op) {
        // Ignore
    }

    @Override
    public void operationStart(Operation op) {

    }

    @Override
    public void operationPostProgress(Operation op, Long inc) {

    }

    public void setOptionValue(String policyName, String optionName, String value) {
        SecurityPolicy securityPolicy = policies.get(policyName);
        if (securityPolicy != null) {
            // Server-forced options throw instead of being overwritten; an unknown policy name
            // does nothing; accepted values are stored unforced.
            if (!securityPolicy.isOptionForced(optionName)) {
                securityPolicy.storeOption(optionName, value, false);
            } else {
                throw new IllegalStateException("Can't change option " + optionName + ", value is forced by workspace");
            }
        }
    }

    public Context getContext() {
        return context;
    }

}
