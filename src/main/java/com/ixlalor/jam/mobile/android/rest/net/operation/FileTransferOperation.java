/*
 * An Operation that also exposes a file name, size and local path.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation;

import java.io.File;

public interface FileTransferOperation extends Operation {
	String getFilename();
	long getFilesize();
	
	File getLocalFilePath();
}
