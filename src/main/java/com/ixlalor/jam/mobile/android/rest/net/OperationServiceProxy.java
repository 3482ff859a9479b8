/*
 * Wraps the REST operation service with a memory cache. An Operation that allows caching and is
 * not forced to refresh is answered from the cache when an entry exists; otherwise it runs
 * normally, and its result is stored as it is sent back.
 */
package com.ixlalor.jam.mobile.android.rest.net;

import android.content.Intent;
import android.util.Log;

import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Proxy mimic the OperationService public interface in order to keep memory cache of any result.
 */
public class OperationServiceProxy extends OperationService {

	/**
	 * Static, so all service instances share one cache; lookups depend on how Operation
	 * implementations define equals and hashCode.
	 */
	private static final Map<Operation, Serializable> cache = Collections
			.synchronizedMap(new HashMap<Operation, Serializable>());

	@Override
	protected void onHandleIntent(final Intent intent) {
		final Operation op = (Operation) intent.getSerializableExtra("REST_OPERATION");

		if (op == null) {
			super.onHandleIntent(intent);
		} else {
			if (op.useCache() && !op.forceRefresh()) {

				final Serializable result = cache.get(op);

				if (result == null) {
					super.onHandleIntent(intent);
				} else {
					final String resultAction = intent.getStringExtra("RESULT_ACTION");

					Log.d("OperationServiceProxy", "Get result from cache for operation " + op.getClass().getSimpleName());
					// Calls the parent sendResult directly, bypassing this class's override, so a
					// cached hit is not stored again.
					super.sendResult(op, result, resultAction, true);
				}

			} else {
				super.onHandleIntent(intent);
			}
		}
	}

	@Override
	protected void sendResult(final Operation op, final Serializable result, final String resultAction,
			final boolean isCacheResult) {
		// Results of forced refreshes are stored too, replacing the older entry.
		if (op.useCache()) {
			cache.put(op, result);
		}

		super.sendResult(op, result, resultAction, isCacheResult);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		cache.clear();
	}
}
