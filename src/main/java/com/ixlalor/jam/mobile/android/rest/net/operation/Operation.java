/*
 * Serializable unit of REST work whose start method runs it and returns the result; useCache and
 * forceRefresh decide whether OperationServiceProxy may answer it from memory instead.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.net.ProgressHandler;

import java.io.IOException;
import java.io.Serializable;

public interface Operation extends Serializable {
	
	boolean useCache();
	boolean forceRefresh();
	void setForceRefresh(boolean isForceRefresh);
	
	Serializable start() throws UserNotLoggedException, IOException, OperationException;
	void abort();
	
	boolean isAborted();
	
	void setProgressOperationHandler(ProgressHandler intent);
	
	int getOperationId();
	void setOperationId(int id);
}
