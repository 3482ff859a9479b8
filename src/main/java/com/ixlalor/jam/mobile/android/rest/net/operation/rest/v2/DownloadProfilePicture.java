/*
 * Fetches a profile picture with an empty POST body and writes it to the per-user path given by
 * JamUtils. A 204 response means there is no picture: handleRequestFailed lets the raw
 * HttpResponseException through, and execute turns it into a null result. Any other failure keeps
 * the inherited handling. parseResponse copies the body to disk and deletes the file on write
 * errors or abort.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.UserNotLoggedException;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.operation.rest.SimplePostRestOperation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class DownloadProfilePicture extends SimplePostRestOperation
{
    private static final long serialVersionUID = -1680530318105939804L;

    /**
     * Only used to choose where the picture is stored; it is not sent in the request.
     */
    private final User user;

    public DownloadProfilePicture(final User user)
    {
        super("/account/myaccountprofilepicture");
        this.user = user;
    }

    @Override
    protected String getBodyContent()
    {
        // The request carries no data, so the body is empty.
        return "";
    }

    @Override
    public Serializable execute() throws UserNotLoggedException, IOException, OperationException
    {
        Serializable result = null;
        try
        {
            result = super.execute();
        }
        catch (final HttpResponseException e)
        {
            // A 204 becomes a null result meaning no picture; every other status is rethrown
            // unchanged.
            if (e.getStatusCode() == HttpStatus.SC_NO_CONTENT)
            {
                result = null;
            }
            else
            {
                throw e;
            }
        }

        return result;
    }

    @Override
    public OperationException handleRequestFailed(final HttpResponseException e)
    {
        // A 204 is rethrown as it is, for execute to read it as "no picture".
        return e.getStatusCode() == HttpStatus.SC_NO_CONTENT ? null : super.handleRequestFailed(e);
    }

    @Override
    protected Serializable parseResponse(final HttpResponse response) throws IOException
    {
        // The destination depends only on the user, so each download for the same user targets the
        // same file.
        final File destLocalFile = JamUtils.getPathForPictureProfile(user);
        final InputStream in = response.getEntity().getContent();

        OutputStream out = null;
        try
        {
            out = JamStorageManager.getInstance().getFileOutputStream(destLocalFile);
            // 65,536-byte buffer over the storage stream; unlike DownloadOperation, no progress is
            // reported here.
            out = new BufferedOutputStream(out, 8 * 8 * 1024);
            int length;
            final byte[] bytes = new byte[8192];
            // Stops at end of stream, on a zero-length read, or once the operation is aborted.
            while ((length = in.read(bytes)) > 0 && !isAborted())
            {
                out.write(bytes, 0, length);
            }
            // Closing flushes the buffered tail; nulling out keeps the finally block from closing
            // it twice.
            out.close();
            out = null;
        }
        catch (final IOException e)
        {
            // A failed write deletes the partial picture before the exception is rethrown.
            final File file = new File(destLocalFile.getAbsolutePath());
            if (file.exists())
            {
                // Remove file
                file.delete();
            }
            throw e;
        }
        catch (final GeneralSecurityException e)
        {
            final File file = new File(destLocalFile.getAbsolutePath());
            if (file.exists())
            {
                // Remove file
                file.delete();
            }
            // getFileOutputStream can throw GeneralSecurityException; it is wrapped so this method
            // only throws IOException.
            throw new IOException(e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (final IOException e)
                {
                    // Ignored
                }
            }

            // Runs on every exit path, so an aborted download never leaves a partial picture
            // behind.
            if (isAborted())
            {
                final File file = new File(destLocalFile.getAbsolutePath());
                if (file.exists())
                {
                    // Remove file
                    file.delete();
                }
            }
        }

        // Returned even after an abort, when the file has already been deleted.
        return destLocalFile;
    }
}
