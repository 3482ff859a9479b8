/*
 * Implements the operation factory for the second REST API version by mapping each request to a
 * concrete operation object in this package. Most methods pass their arguments straight to a
 * constructor. A few unpack a bean first, such as taking only the item id of a download or of a
 * media folder's parent. The older signatures that this version does not serve throw
 * UnsupportedOperationException rather than returning null, so callers must use the overloads that
 * take a User or the parameter beans.
 */
package com.ixlalor.jam.mobile.android.rest.net.operation.rest.v2;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Contact;
import com.ixlalor.jam.mobile.android.rest.common.bean.CustomContact;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByFolderParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByLinkParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByMailParams;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.common.bean.User;
import com.ixlalor.jam.mobile.android.rest.net.operation.FileTransferOperation;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.rest.net.operation.OperationFactory;

import java.io.File;
import java.util.List;

/**
 * Holds no state, so one instance can produce any number of operations and each call returns a new
 * object.
 */
public class RestOperationFactoryV2 implements OperationFactory {

    @Override
    public Operation createAuthenticationOperation(final String login, final String pwd, final String workspace) {
        return new AuthenticationRestOperation(login, pwd, workspace);
    }

    @Override
    public Operation createCountFolderChildsOperation(final long[] folderIds) {
        return new CountFolderContentOperation(folderIds);
    }

    @Override
    public Operation createCreateFolderOperation(final String folderName, final Item parent) {
        return new CreateFolderOperation(folderName, parent);
    }

    @Override
    public Operation createCreateMediaFolderOperation(final String folderName, final Item parent) {
        // Only the parent's item id is passed on, so the parent must be non-null here or a
        // NullPointerException is thrown.
        return new CreateMediaFolderOperation(folderName, parent.getItemId());
    }
    
    @Override
    public Operation createCreateShareByFolderOperation(final ShareByFolderParams params) {
        return new CreateShareByFolderOperation(params);
    }

    @Override
    public Operation createCreateShareByMailOperation(final ShareByMailParams params) {
        return new CreateShareByMailOperation(params);
    }
    
    @Override
    public Operation createCreateShareByLinkOperation(final ShareByLinkParams params) {
        return new CreateShareByLinkOperation(params);
    }
    
    @Override
    public Operation createDeleteContactOperation(final Contact contact) {
        return new DeleteContactOperation(contact);
    }

    @Override
    public Operation createDeleteItemOperation(final List<Item> itemsTodelete) {
        return new DeleteItemOperation(itemsTodelete);
    }

    @Override
    public Operation createRenameItemOperation(final Item item, final String newName) {
        return new RenameItemOperation(item, newName);
    }

    @Override
    public Operation createLockItemsOperation(final List<Item> items) {
        return new LockFilesOperation(items);
    }

    @Override
    public Operation createUnlockItemsOperation(final List<Item> items) {
        return new UnlockFilesOperation(items);
    }

    @Override
    public Operation createDisconnectOperation() {
        return new DisconnectRestOperation();
    }

    @Override
    public FileTransferOperation createDownloadOperation(final Item itemToDownload, final File destLocalFile,
            final long filesize) {
        // The download operation receives the item id, not the Item itself; itemToDownload must be
        // non-null.
        return new DownloadOperation(itemToDownload.getItemId(), destLocalFile, filesize);
    }

    @Override
    public Operation createGetContactRootsInformationsOperation(final long[] rootIds) {
        return new GetContactRootsInformations(rootIds);
    }

    @Override
    public Operation createGetFolderContentOperation(final Item folder) {
        return new GetFolderContentOperation(folder);
    }

    @Override
    public Operation createGetSecurityOptionsOperation() {
        return new GetSecurityOptionsOperation();
    }

    @Override
    public Operation createGetProfileOperation() {
        // The version-2 profile request needs the user to load. The no-argument form always
        // throws; use createGetProfileOperation(User).
        throw new UnsupportedOperationException("Method not supported for v2. Use createGetProfileOperationV2(User) instead");
    }

    @Override
    public Operation createGetProfileOperation(final User profil) {
        return new GetProfileOperation(profil);
    }

    @Override
    public Operation createGetStorageInformationOperation() {
        return new GetStorageInformationOperation();
    }

    @Override
    public Operation createListContactOperation(final int accountId, final int contactType) {
        // Contact listing in this version goes through
        // createListContactOperation(AddressbookEntryType, User); this id-based form always
        // throws.
        throw new UnsupportedOperationException("Method not supported for v2");
    }

    @Override
    public Operation createListContactByGroupOperation(final Contact group) {
        return new ListContactByGroupOperation(group);
    }

    @Override
    public Operation createListSharingsOperation(final int offset, final int limit) {
        // Paging values are passed through as given; any range checks are left to the sharing
        // operation.
        return new ListSharingOperation(offset, limit);
    }

    @Override
    public Operation createSearchFileOperation(final String pattern) {
        return new SearchFileOperation(pattern);
    }

    @Override
    public Operation createUpdateContactOperation(final Contact contact, final boolean create) {
        return new UpdateContactOperation(contact, create);
    }

    @Override
    public Operation createUpdateProfileOperation(final Contact profile) {
        // Profile updates here take a User; the Contact-based overload always throws.
        throw new UnsupportedOperationException("Method not supported for v2");
    }

    @Override
    public Operation createUpdateProfileOperation(final User user) {
        return new UpdateProfileOperation(user);
    }

    @Override
    public FileTransferOperation createUploadOperation(final Item parent, final File file) {
        // Returns a FileTransferOperation rather than a plain Operation, like
        // createDownloadOperation, so callers can track transfer progress.
        return new UploadOperation(parent, file);
    }

    @Override
    public Operation createGetMulitmediaFolderContentOperation(final long folderId, final long parentId) {
        return new GetMultimediaFolderContent(folderId, parentId);
    }

    @Override
    public Operation createDownloadThumbnailOperation(final Item item,
            final Configuration.ThumbnailSize thumbnailSize) {
        return new DownloadThumbnailOperation(item, thumbnailSize);
    }

    @Override
    public Operation createListContactOperation(final Configuration.AddressbookEntryType type, final User user) {
        // This overload replaces the account-id form that throws above.
        return new ListContactOperation(type, user);
    }

    @Override
    public Operation createSaveItemLocallyOperation(final Item item) {
        return new SaveItemLocallyOperation(item);
    }

    @Override
    public Operation createResendSharingMailOperation(final Sharing sharing, final boolean resendToAll) {
        return new ResendSharingMailOperation(sharing, resendToAll);
    }

    @Override
    public Operation createUpdateSharingOperation(final Sharing updatedSharing) {
        return new UpdateSharingOperation(updatedSharing);
    }

    @Override
    public Operation createDowloadProfilePictureOperation(User user) {
        return new DownloadProfilePicture(user);
    }

    @Override
    public Operation createGetContactPermissions(Contact contact) {
        return new GetContactPermissionsOperation(contact);
    }

    @Override
    public Operation createCreateShareByMailOperation(long[] itemIds, int[] sharedContact, int[] sharedGroup,
            CustomContact[] sharedCustomContact, String label, String message) {
        // Mail sharing in this version is built only from a ShareByMailParams bean; this
        // array-based form always throws.
        throw new UnsupportedOperationException("Method not supported for v2");
    }

    @Override
    public Operation createModifyItemFormOperation(Item item) {
        return new ModifyItemFormOperation(item);
    }
}
