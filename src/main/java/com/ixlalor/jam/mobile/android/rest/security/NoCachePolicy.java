/*
 * Security policy whose enabled flag comes from the "read" option and which is always marked
 * forced; setup and apply each finish by calling back the listener, and applying deletes the
 * current user's cache folder.
 */
package com.ixlalor.jam.mobile.android.rest.security;

import android.content.Context;

import com.ixlalor.jam.mobile.android.rest.common.bean.Option;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;

import java.io.File;
import java.util.Map;

public class NoCachePolicy extends SecurityPolicy
{

	public NoCachePolicy()
	{
		super("POLICY_NO_CACHE");

	}

	@Override
	public void setupWithOptions(Map<String, Option> options, SecurityPolicyListener listener, Context context)
	{
		// Boolean.valueOf yields true only for "true" in any letter case, so "yes", "1" or a null
		// value disable the policy, as does a missing "read" entry.
		Option option = options.get("read");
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

	@Override
	public void applyPolicy(SecurityPolicyListener listener, Context context)
	{
		cleanCache();
		listener.policyChecked(this);
	}

	private void cleanCache()
	{
		String path = JamUtils.getCachePathForUser(OperationServiceV2.getInstance().getActualUser());
		File folder = new File(path);
		// The folder is deleted only when it exists, so a user without cache still gets
		// policyChecked.
		if (folder.exists())
		{
			AndroidUtils.deleteDir(folder);
		}
	}

}
