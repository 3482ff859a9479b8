/*
 * Supplies item thumbnails at one configured size. A bitmap is returned at once only on a
 * memory-cache hit; otherwise it is produced asynchronously, either by decoding an existing
 * thumbnail file, by scaling a locally saved original on a two-thread pool, or by requesting a
 * download from OperationServiceV2 and decoding the file when the operation finishes. Results
 * reach weakly held listeners through a posted Runnable on the handler's thread. operationsMap and
 * opIdToItemIdMap track pending downloads in both directions, itemThumbnailing tracks local
 * generation, and only SMALL bitmaps are kept in the cache, which is cleared on low memory or
 * OutOfMemoryError.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationResultListener;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.JamApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailsSource implements OperationResultListener<Item>, JamApplication.OnLowMemoryListener {
    /**
     * Pixel length of the longer edge of a generated thumbnail, chosen by thumbnailSize.
     */
    public static final int SMALL_MAX_SIZE = 200;
    public static final int MEDIUM_MAX_SIZE = 1280;

    private static final String TAG = ThumbnailsSource.class.getSimpleName();
    /**
     * Pending downloads keyed by item id; an entry blocks a second download request for the same
     * item.
     */
    private final Map<Long, Operation> operationsMap = new HashMap<Long, Operation>();
    /**
     * Reverse lookup, needed because the failure and cancel callbacks carry only the operation.
     */
    private final SparseArray<Long> opIdToItemIdMap = new SparseArray<Long>();
    /**
     * Synchronized wrapper because pool threads write to it while callers read it.
     */
    private final Map<Long, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
    private final Set<Item> itemThumbnailing = Collections.synchronizedSet(new HashSet<Item>());
    private final ExecutorService service = Executors.newFixedThreadPool(2);
    /**
     * Bound to the looper of the thread that builds this object; every listener callback runs
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Weak references let listeners be collected without unregistering; dead entries are pruned
     * during removal and notification.
     */
    private List<WeakReference<ThumbnailsSourceListener>> listeners = new ArrayList<WeakReference<ThumbnailsSourceListener>>();

    private final Configuration.ThumbnailSize thumbnailSize;

    public ThumbnailsSource(Activity activity, Configuration.ThumbnailSize thumbnailSize) {
        this.thumbnailSize = thumbnailSize;

        JamApplication app = (JamApplication) activity.getApplication();
        app.registerOnLowMemoryListener(this);
    }

    /**
     * Returns a bitmap only from the cache; otherwise it returns null and a later notification
     * delivers the result. A valid local thumbnail file is decoded in the background, a saved item
     * gets a thumbnail generated from its original, and any other item is downloaded unless a
     * download is already pending.
     */
    public synchronized Bitmap getThumbnailForItem(Item item) {
        Bitmap bitmap = null;

        File thumbFile = JamStorageManager.getInstance().getThumbnailFileForItem(item, thumbnailSize);

        if (JamUtils.isLocalFileValid(item, thumbFile)) {
            final File clearFile = JamStorageManager.getInstance().ensureClearFile(thumbFile);
            bitmap = bitmapCache.get(item.getItemId());

            if (bitmap == null) {
                loadThumbnail(item, clearFile);
            }
        } else if (item.isSavedItem()) {
            createLocalThumbnail(item, thumbFile);
        } else if (!operationsMap.containsKey(item.getItemId())) {
            // A null operation records nothing, so the next call tries again.
            final Operation operation = OperationServiceV2.getInstance().downloadThumbnail(item, thumbnailSize, this);
            if (operation != null) {
                operationsMap.put(item.getItemId(), operation);
                opIdToItemIdMap.put(operation.getOperationId(), item.getItemId());
            }
        }

        return bitmap;
    }

    /**
     * True while a download or a local generation for the item is pending.
     */
    public synchronized boolean isProcessingThumbnail(Item item) {
        return operationsMap.containsKey(item.getItemId()) || itemThumbnailing.contains(item);
    }

    /**
     * Decodes on the pool. An OutOfMemoryError empties the cache and sends no notification.
     */
    private void loadThumbnail(final Item item, final File thumbFile) {
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                    // MEDIUM bitmaps are never cached, so each request decodes the file again.
                    if (thumbnailSize == Configuration.ThumbnailSize.SMALL)
                        bitmapCache.put(item.getItemId(), bitmap);

                    notifyThumbnailHasChanged(item, bitmap);
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "Low memory exception : clear bitmap cache");
                    bitmapCache.clear();
                }
            }
        });
    }

    private void createLocalThumbnail(final Item item, final File thumbFile) {
        itemThumbnailing.add(item);

        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final File originalFile = JamUtils.getSavedFileForItem(item);
                    Bitmap bitmap = BitmapFactory.decodeFile(originalFile.getAbsolutePath());

                    // calculate sizes
                    int maxSize = thumbnailSize == Configuration.ThumbnailSize.SMALL ? SMALL_MAX_SIZE : MEDIUM_MAX_SIZE;
                    int targetWidth, targetHeight;

                    // The longer edge is scaled to maxSize and the other edge keeps the aspect
                    // ratio. Example for SMALL: 4000x3000 gives a factor of 0.05 and 200x150,
                    // while a square 3000x3000 takes the else branch and gives 200x200.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        targetWidth = maxSize;
                        float factor = (float) targetWidth / bitmap.getWidth();
                        targetHeight = (int) (bitmap.getHeight() * factor);
                    } else {
                        targetHeight = maxSize;
                        float factor = (float) targetHeight / bitmap.getHeight();
                        targetWidth = (int) (bitmap.getWidth() * factor);
                    }

                    // decodeFile returns null for an unreadable file, so getWidth above throws and
                    // the outer catch reports a null bitmap.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight);

                    // save bitmap
                    if (bitmap != null) {
                        try {
                            OutputStream out = JamStorageManager.getInstance().getFileOutputStream(thumbFile);
                            // Written as JPEG at quality 80. A FileNotFoundException is only
                            // logged, and the bitmap is still cached and reported.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            out.close();
                        } catch (FileNotFoundException e) {
                            Log.w(TAG, e);
                        }
                    }

                    if (thumbnailSize == Configuration.ThumbnailSize.SMALL)
                        bitmapCache.put(item.getItemId(), bitmap);

                    itemThumbnailing.remove(item);
                    notifyThumbnailHasChanged(item, bitmap);
                } catch (Exception e) {
                    Log.w(TAG, e);

                    itemThumbnailing.remove(item);
                    notifyThumbnailHasChanged(item, null);
                }


            }
        });
    }

    /**
     * Cancels every pending download and forgets it. Local generation jobs already on the pool
     * keep running.
     */
    public synchronized void cancelLoading() {
        opIdToItemIdMap.clear();

        for (final Operation op : operationsMap.values()) {
            OperationServiceV2.getInstance().cancelOperation(op);
        }
        operationsMap.clear();
    }

    public synchronized void cancelLoading(Item item) {
        final Operation op = operationsMap.get(item.getItemId());
        if (op != null) {
            OperationServiceV2.getInstance().cancelOperation(op);
            opIdToItemIdMap.remove(op.getOperationId());
            operationsMap.remove(item.getItemId());
        }
    }

    public void clearCache() {
        bitmapCache.clear();
    }

    @Override
    public synchronized void operationFailed(Operation operation, OperationException exception) {
        // No listener is notified; removing the entry lets a later getThumbnailForItem request the
        // download again.
        final Long itemId = opIdToItemIdMap.get(operation.getOperationId());
        opIdToItemIdMap.remove(operation.getOperationId());
        operationsMap.remove(itemId);
    }

    @Override
    public synchronized void operationFinished(Operation operation, Item result) {
        opIdToItemIdMap.remove(operation.getOperationId());
        // Decodes only if the item was still pending; a download cancelled in the meantime is
        // ignored.
        final Operation op = operationsMap.remove(result.getItemId());
        if (op != null) {
            final File thumbFile = JamStorageManager.getInstance().getThumbnailFileForItem(result, thumbnailSize);
            final File clearFile = JamStorageManager.getInstance().ensureClearFile(thumbFile);

            loadThumbnail(result, clearFile);
        }
    }

    @Override
    public void operationPostProgress(Operation operation, Long value) {
    }

    @Override
    public void operationStart(Operation operation) {
    }

    @Override
    public void operationCanceled(Operation operation) {
        // Same bookkeeping as on failure, so the item can be requested again.
        final Long itemId = opIdToItemIdMap.get(operation.getOperationId());
        opIdToItemIdMap.remove(operation.getOperationId());
        operationsMap.remove(itemId);
    }

    public void addThumbnailsSourceListener(ThumbnailsSourceListener listener) {
        listeners.add(new WeakReference<ThumbnailsSourceListener>(listener));
    }

    public void removeThumbnailsSourceListener(ThumbnailsSourceListener sourceListener) {
        // Also drops references whose listener has been collected.
        int i = 0;
        while (i < listeners.size()) {
            final ThumbnailsSourceListener listener = listeners.get(i).get();
            // clear also empty reference
            if (listener == null || listener == sourceListener)
                listeners.remove(i);
            else
                i++;
        }
    }

    /**
     * Posting keeps listener calls and list changes on the handler's thread, even when called from
     * a pool thread.
     */
    public void notifyThumbnailHasChanged(final Item item, final Bitmap bitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                while (i < listeners.size()) {
                    final ThumbnailsSourceListener listener = listeners.get(i).get();
                    if (listener != null) {
                        listener.thumbnailHasChangedForItem(item, bitmap);
                        i++;
                    } else {
                        listeners.remove(i);
                    }
                }
            }
        });
    }

    /**
     * Drops all cached SMALL bitmaps; later requests decode from disk again.
     */
    @Override
    public void onLowMemoryReceived() {
        bitmapCache.clear();
    }

    public interface ThumbnailsSourceListener {
        void thumbnailHasChangedForItem(Item item, Bitmap bitmap);
    }
}
