/*
 * Security policy enabled by the "blocked" option and always marked forced; setup reports
 * completion to the listener straight away.
 */
package com.ixlalor.jam.mobile.android.rest.security;

import android.content.Context;

import com.ixlalor.jam.mobile.android.rest.common.bean.Option;

import java.util.Map;

public class NoThirdPartyPolicy extends SecurityPolicy
{

	public NoThirdPartyPolicy()
	{
		super("POLICY_NO_THIRD_APP");

	}

	@Override
	public void setupWithOptions(Map<String, Option> options, SecurityPolicyListener listener, Context context)
	{
		// Only a "true" value, in any letter case, enables it; a missing option or any other value
		// disables it.
		Option option = options.get("blocked");
		if (option != null)
		{
			setEnabled(Boolean.valueOf(option.getValue()));
		}
		else
		{
			setEnabled(false);
		}
		setForced(true);
		listener.policySetupComplete(this);

	}

}
