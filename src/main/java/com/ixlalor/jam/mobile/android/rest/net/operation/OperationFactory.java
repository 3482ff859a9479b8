/*
 * Declares how each REST operation is built. Every method returns an Operation, except the
 * download and upload methods, which return FileTransferOperation so callers can also read the
 * file name, size and local path. Implementations choose the concrete classes, and callers only
 * see these interfaces.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.CustomContact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByFolderParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByLinkParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByMailParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;

import java.io.File;
import java.util.List;

public interface OperationFactory {

	public Operation createAuthenticationOperation(String email, String password, String saasId);

	public Operation createDisconnectOperation();

	/**
	 * Overloads: the profile with no argument, or the profile of a given User.
	 */
	public Operation createGetProfileOperation();

	public Operation createGetProfileOperation(User user);

	public Operation createDowloadProfilePictureOperation(User user);

	/**
	 * The profile can be updated from either a User or a Contact.
	 */
	public Operation createUpdateProfileOperation(User user);

	public Operation createUpdateProfileOperation(Contact contact);

	public Operation createGetSecurityOptionsOperation();

	/**
	 * Paged listing by offset and count, as int here and as long for the multimedia folder variant
	 * below.
	 */
	public Operation createListSharingsOperation(int offset, int limits);

	public Operation createListContactOperation(int offset, int limit);

	public Operation createGetMulitmediaFolderContentOperation(long offset, long limit);

	public Operation createGetContactRootsInformationsOperation(long[] offset);

	/**
	 * Listing by address-book entry type for a user, unlike the paged overload above.
	 */
	public Operation createListContactOperation(Configuration.AddressbookEntryType type, User user);

	public Operation createListContactByGroupOperation(Contact group);

	public Operation createCountFolderChildsOperation(long[] rootsid);

	public Operation createGetFolderContentOperation(Item data);

	public Operation createGetContactPermissions(Contact contact);

	public Operation createGetStorageInformationOperation();

	public Operation createCreateFolderOperation(String name, Item parent);

	public Operation createUpdateContactOperation(Contact contact, boolean isVolatile);

	public Operation createDeleteContactOperation(Contact contact);

	/**
	 * Download also takes the expected size, which upload does not take.
	 */
	public FileTransferOperation createDownloadOperation(Item data, File path, long size);

	public FileTransferOperation createUploadOperation(Item data, File path);

	public Operation createDownloadThumbnailOperation(Item data, Configuration.ThumbnailSize size);

	public Operation createUpdateSharingOperation(Sharing sharing);

	/**
	 * Lock, unlock and delete each act on a whole selection of items in one operation.
	 */
	public Operation createLockItemsOperation(List<Item> selectedItems);

	public Operation createUnlockItemsOperation(List<Item> selectedItems);

	public Operation createDeleteItemOperation(List<Item> selectedItems);

	public Operation createResendSharingMailOperation(Sharing sharing, boolean isVolatile);

	public Operation createCreateMediaFolderOperation(String path, Item parent);

	public Operation createModifyItemFormOperation(Item item);

	public Operation createRenameItemOperation(Item item, String newName);

	/**
	 * Takes the share inputs as separate arrays and strings, where the overload below takes one
	 * ShareByMailParams bundle.
	 */
	public Operation createCreateShareByMailOperation(long[] itemIds, int[] accesses, int[] types, CustomContact[] contacts,
			String subject, String message);

	public Operation createCreateShareByMailOperation(ShareByMailParams params);

	public Operation createCreateShareByLinkOperation(ShareByLinkParams params);

	public Operation createSaveItemLocallyOperation(Item data);

	public Operation createSearchFileOperation(String name);

	public Operation createCreateShareByFolderOperation(ShareByFolderParams params);
}
