/*
 * Shows a swipeable full-screen pager over either a folder's children, read from the item DAO, or
 * a list passed in the arguments, kept in step with a thumbnail strip beneath it. Page changes
 * move the strip's selection and strip selections move the pager, with targetSelection filtering
 * out the intermediate selections the strip reports. In HD mode the full file of the primary image
 * page is loaded once the pager has settled: a delayed runnable picks that page, downloads the
 * file if needed and decodes it on a single worker thread that blocks until the UI thread has
 * applied the bitmap. onDestroyView tears down loading, the delayed runnable and the worker.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamStorageManager;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.ModifyItemActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.ThumbnailsSource;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.EdgeEffect;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.GalleryPagerAdapter;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.GalleryViewPager;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.ItemListAdapter;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.ZoomImage;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Preview a collection of images
 */
public class PhotoGalleryFragment extends PreviewFragment {

    /**
     * When a folder is given, only the folder is stored and the list is ignored, because
     * onCreateView then reads the children itself; otherwise the list is cast to Serializable, so
     * the caller must pass a List implementation that is Serializable or the cast throws.
     */
    public static PhotoGalleryFragment newInstance(Item currentItem, Item folder, List<Item> items) {
        PhotoGalleryFragment fragment = new PhotoGalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", currentItem);
        if (folder != null) {
            bundle.putSerializable("folder", folder);
        } else {
            bundle.putSerializable("itemList", (Serializable) items);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    private static final String TAG = PhotoGalleryFragment.class.getSimpleName();

    /**
     * Request code for ModifyItemActivity, matched in onActivityResult to unlock the edited item.
     */
    private static final int ACTIVITY_RESULT_MODIFY_FILE = 20;

    private List<Item> items;
    private Item folder;
    private GalleryViewPager pager;
    private Gallery thumbsGallery;
    private ItemListAdapter.ThumbnailItemListAdapter thumbsGalleryAdapter;
    private TextView txtViewTitle;

    private PhotoPagerAdapter photoPagerAdapter;

    private boolean hdMode;

    /**
     * Position the thumbnail strip is expected to settle on, or -1 when no particular selection is
     * awaited; set by thumbnail clicks, page changes and renames, and consumed in onItemSelected.
     */
    int targetSelection = -1;

    private Handler handler = new Handler();

    /**
     * Thumbnail view currently enlarged on Honeycomb and later, kept so its scale can be restored
     * when the selection moves on.
     */
    private View lastSelectedThumb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The HD toggle survives recreation through the key written in onSaveInstanceState.
            hdMode = savedInstanceState.getBoolean("hdMode", false);
        }

        // Work posted from the HD worker thread goes through this handler, so it has to be bound
        // to the main looper, which holds when it is created here in onCreate.
        handler = new Handler();
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "Photo Gallery Fragment onPause");
        // With the cache disabled, every item in the thumbnail strip is removed from the local
        // cache each time the fragment pauses.
        if (this.isCacheDisabled()) {
            List<Item> itemList = thumbsGalleryAdapter.getItemList();
            for (int i = 0; i < itemList.size(); i++) {
                JamUtils.deleteItemFromCache(itemList.get(i));
            }
        }
        // With encryption enabled, both thumbnail sizes and the user data are wiped on every
        // pause, not only when the fragment is destroyed.
        if (JamStorageManager.getInstance().isEncryptionEnabled()) {
            Log.i(TAG, "Clearing Thumbnails cache");
            JamStorageManager.getInstance().clearThumbnails(Configuration.ThumbnailSize.SMALL);
            JamStorageManager.getInstance().clearThumbnails(Configuration.ThumbnailSize.MEDIUM);
            JamStorageManager.getInstance().clearUserData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.photo_gallery, null);
        setupDetailsBox(rootView);
        pager = (GalleryViewPager) rootView.findViewById(R.id.pager);
        thumbsGallery = (Gallery) rootView.findViewById(R.id.gallery);

        // Thumbnail preview title
        txtViewTitle = (TextView) rootView.findViewById(R.id.txtViewTitle);

        // The folder argument takes precedence: when present the list is re-read from the DAO,
        // otherwise the list from newInstance is used as it is.
        folder = (Item) getArguments().getSerializable("folder");
        if (folder != null) {
            items = DAOFactory.getItemDAO().getItemsWithParent(folder, false);
        } else {
            items = (List<Item>) getArguments().getSerializable("itemList");
        }

        Item item = (Item) getArguments().getSerializable("item");
        // On first creation the thumbnail adapter is still null here, so setCurrentItem only sets
        // the title text and skips the position counter.
        setCurrentItem(item);
        photoPagerAdapter = new PhotoPagerAdapter(items, activity);
        pager.setAdapter(photoPagerAdapter);
        // Below API 14 the pager is given the app's own EdgeEffect widgets for both ends.
        if (Build.VERSION.SDK_INT < 14) {
            pager.setLeftEdgeEffect(new EdgeEffect(activity));
            pager.setRightEdgeEffect(new EdgeEffect(activity));
        }
        // One page on each side stays instantiated, so at most three page views are active and the
        // others go to the adapter's recycle pool.
        pager.setOffscreenPageLimit(1);
        thumbsGalleryAdapter = new ItemListAdapter.ThumbnailItemListAdapter(activity, R.layout.thumbnails_gallery_item) {
            @Override
            public void thumbnailHasChangedForItem(Item item, Bitmap bitmap) {
                // Gallery item views are reused for other positions, so the bitmap is only applied
                // when the view's tag still holds an item with the same id.
                ImageView imageView = activeViews.get(item);
                if (imageView != null && ((Item) imageView.getTag()).getItemId() == item.getItemId()) {
                    // A view whose grandparent is null is no longer attached through the strip, so
                    // the strip's current children are scanned for an imgIcon whose tag equals the
                    // item.
                    if (imageView.getParent().getParent() == null) {
                        /*
                         * We cannot find back things with this "broken parent" structure so we iterate with the original Gallery view instead
                         */
                        for (int i = 0; i < thumbsGallery.getChildCount(); i++) {
                            View view = thumbsGallery.getChildAt(i);
                            view = view.findViewById(R.id.imgIcon);
                            if (item.equals(view.getTag())) {
                                ((ImageView) view).setImageBitmap(bitmap);
                                return;
                            }
                        }
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        };
        thumbsGalleryAdapter.clearAndFillWithItems(items);
        thumbsGallery.setAdapter(thumbsGalleryAdapter);
        // Selection callbacks are not fired while the strip flings, so the pager jumps once when
        // the strip stops rather than at every passing thumbnail.
        thumbsGallery.setCallbackDuringFling(false);

        thumbsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Recording the clicked position lets onItemSelected ignore the selections the
                // strip reports while it scrolls towards it.
                targetSelection = position;
            }
        });

        thumbsGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: after a click on position 7 while 4 is selected, selections reported
                // for 5 and 6 return here; 7 passes and resets targetSelection to -1.
                if (targetSelection >= 0 && position != targetSelection) {
                    // the selection is not the one the user should see
                    return;
                }

                // When the selection came from onPageSelected the pager already shows it and is
                // left alone; a click or fling moves the pager without animation, since its
                // current page never equals -1 or the clicked position.
                if (pager.getCurrentItem() != targetSelection) {
                    pager.setCurrentItem(position, false);
                }
                targetSelection = -1;
                // setScaleX and setScaleY exist only from Honeycomb, so there the selected
                // thumbnail is drawn at 1.25 and the previous one restored to 1.0; older versions
                // only track the view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (lastSelectedThumb != null) {
                        lastSelectedThumb.setScaleX(1.0f);
                        lastSelectedThumb.setScaleY(1.0f);
                        lastSelectedThumb = null;
                    }
                    if (view != null) {
                        lastSelectedThumb = view;
                        lastSelectedThumb.setScaleX(1.25f);
                        lastSelectedThumb.setScaleY(1.25f);
                    }
                } else {
                    if (lastSelectedThumb != null) {
                        lastSelectedThumb = null;
                    }
                    if (view != null) {
                        lastSelectedThumb = view;
                    }
                }

                // The item is taken from the thumbnail adapter at the selected position, so the
                // title and counter follow what the strip shows.
                Item item = thumbsGalleryAdapter.getItem(position);
                setCurrentItem(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        pager.setOnPageChangeListener(new GalleryViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Setting targetSelection first lets the strip's resulting onItemSelected pass the
                // filter without moving the pager again.
                targetSelection = position;
                // setSelection is skipped when the strip already has this position, which avoids a
                // redundant selection callback.
                if (thumbsGallery.getSelectedItemPosition() != position) {
                    thumbsGallery.setSelection(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (!hdMode) {
                }
            }
        });

        // Set the selection according to the current item
        if (item != null) {
            // Only a positive index moves the pager: index 0 is the page it starts on, and -1, an
            // item not in the list, also leaves it on the first page.
            int index = items.indexOf(item);
            if (index > 0) {
                pager.setCurrentItem(index, false);
            }
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.preview_picture_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_hd_preview);
        // The checkbox reflects the HD state restored in onCreate.
        if (menuItem != null) {
            menuItem.setChecked(hdMode);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Below API 11 the HD state is shown by switching between the on and off indicator icons
        // instead of the checked mark.
        if (Build.VERSION.SDK_INT < 11) {
            MenuItem menuItem = menu.findItem(R.id.menu_hd_preview);
            if (menuItem != null) {
                if (hdMode) {
                    menuItem.setIcon(android.R.drawable.button_onoff_indicator_on);
                } else {
                    menuItem.setIcon(android.R.drawable.button_onoff_indicator_off);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = true;
        if (R.id.menu_hd_preview == item.getItemId()) {
            // Only the flag and the check mark change here; the pager is asked for a new layout,
            // and the HD image itself is shown or dropped in the adapter's startUpdate and
            // finishUpdate.
            hdMode = !hdMode;
            item.setChecked(hdMode);
            pager.requestLayout();
        } else {
            isProcessed = super.onOptionsItemSelected(item);
        }
        return isProcessed;
    }

    @Override
    public void onDestroyView() {
        // Loading is cancelled and the HD image dismissed first, then the delayed HD display is
        // unscheduled, then the single decode thread is shut down, and finally the strip's loading
        // is cancelled.
        photoPagerAdapter.cancelLoading();
        handler.removeCallbacks(photoPagerAdapter.displayHdRunnable);
        photoPagerAdapter.service.shutdown();
        thumbsGalleryAdapter.cancelLoading();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hdMode", hdMode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The item in the result extra is unlocked whatever resultCode the editor returned.
        if (ACTIVITY_RESULT_MODIFY_FILE == requestCode) {
            Item item = (Item) intent.getSerializableExtra("item");
            unlockItems(new Item[]{item});
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * A folder that is not a saved item is re-queried; otherwise the current list, already edited
     * by the caller, is pushed again into both adapters.
     */
    private void reload() {
        if (folder != null && !folder.isSavedItem()) {
            items = DAOFactory.getItemDAO().getItemsWithParent(folder, false);
        }
        photoPagerAdapter.setItems(items);
        thumbsGalleryAdapter.clearAndFillWithItems(items);
        activity.showInterface();

    }

    @Override
    void notifyItemsStateChanged() {
        reload();
    }

    @Override
    void onDeleteItemsFinished(Item[] item) {
        // Only a list-backed gallery removes the deleted items itself; a folder-backed one relies
        // on reload to re-query its children.
        if (folder == null) {
            for (Item it : item) {
                items.remove(it);
            }
        }
        reload();
    }

    @Override
    void onRenameItemFinished(Item item) {
        if (folder == null) {
            // The entry equal to the renamed item is replaced with the new instance so the list
            // carries its new name; only the first match is replaced.
            int index = 0;
            for (Item it : items) {
                if (it.equals(item)) {
                    items.set(index, item);
                    break;
                }
                index++;
            }
        }
        reload();
        // Setting targetSelection to the renamed item's index before setSelection lets
        // onItemSelected accept that selection after the adapters were refilled.
        targetSelection = items.indexOf(item);
        thumbsGallery.setSelection(targetSelection);
        setCurrentItem(item);
    }

    @Override
    void onLockItemsFinished(Item[] item) {
        // Re-applies the current item through setCurrentItem after the lock operation finishes.
        setCurrentItem(getCurrentItem());
    }

    @Override
    void onUnlockItemsFinished(Item[] item) {
        setCurrentItem(getCurrentItem());
    }

    @Override
    void onModifyItemFormFinished(String zohoUrl, Item currentItem) {
        // The edited item travels back in the result intent, which onActivityResult uses to unlock
        // it.
        Intent intent = new Intent(getActivity(), ModifyItemActivity.class);
        intent.putExtra("zoho_url", zohoUrl);
        intent.putExtra("item", (Serializable) currentItem);
        startActivityForResult(intent, ACTIVITY_RESULT_MODIFY_FILE);
    }

    @Override
    public void setCurrentItem(Item item) {
        super.setCurrentItem(item);
        // On tablets the title view is hidden and the method returns before the counter and name
        // are updated.
        if (!AndroidUtils.isPhoneDevice(getActivity())) {
            // Top navigation for phone only
            txtViewTitle.setVisibility(View.GONE);
            return;
        }
        if (thumbsGalleryAdapter != null) {
            List<Item> originItems = thumbsGalleryAdapter.getItemList();
            int selection = 0;
            // Matched with equals. E.g. the third of 12 thumbnails gives " 3 / 12".
            while ((selection < originItems.size()) && (!item.equals(originItems.get(selection)))) {
                selection++;
            }
            activity.getSupportActionBar().setTitle(" " + (selection + 1) + " / " + originItems.size());
        }
        txtViewTitle.setText(item.getName());
    }

    @Override
    public void showPreviewInterface() {
        super.showPreviewInterface();
        thumbsGallery.setVisibility(View.VISIBLE);
        if (AndroidUtils.isPhoneDevice(getActivity())) {
            // Top navigation for phone only
            txtViewTitle.setVisibility(View.VISIBLE);
        } else {
            txtViewTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isTouchOverUI(int x, int y) {
        // Touches over the thumbnail strip count as over the interface, in addition to whatever
        // the base class checks.
        return super.isTouchOverUI(x, y) || UiUtils.isPointInsideView(x, y, thumbsGallery);
    }

    @Override
    public void hidePreviewInterface() {
        super.hidePreviewInterface();
        // INVISIBLE rather than GONE keeps the strip's and title's space in the layout while they
        // are hidden.
        thumbsGallery.setVisibility(View.INVISIBLE);
        txtViewTitle.setVisibility(View.INVISIBLE);
    }

    /**
     * The video preview replaces the whole activity content and is added to the back stack, so
     * Back returns to the gallery.
     */
    private void playItem(final Item item) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        VideoPreviewFragment myInstance = VideoPreviewFragment.newInstance(item);
        fragmentTransaction.replace(android.R.id.content, myInstance, "preview");
        fragmentTransaction.addToBackStack("previewvideo");
        fragmentTransaction.commit();
    }

    /**
     * Builds pager pages from a pool of recycled views, shows medium thumbnails from a
     * ThumbnailsSource, and in HD mode swaps in the full-size file for the primary page only.
     * currentHdViewInfos pairs the page showing or awaiting its HD image with the pending
     * download, or null when the file was already local; startUpdate, finishUpdate,
     * displayHdVersion and dissmissHdVersion all coordinate through it on the UI thread, while
     * LoadBitmapRunnable decodes on the worker.
     */
    public class PhotoPagerAdapter extends GalleryPagerAdapter implements ThumbnailsSource.ThumbnailsSourceListener {

        /**
         * holder.item duplicates the item stored in the image tag; destroyItem, the thumbnail
         * callback and the HD code read holder.item, getItemPosition reads the tag.
         */
        private class ViewHolder {
            ZoomImage image;
            ProgressBar progressBar;
            ImageView btnPlay;
            Item item;
        }

        private final Context context;

        private final LayoutInflater inflater;

        private ThumbnailsSource source;

        private final Bitmap defaultIcon;

        private List<Item> items;
        /**
         * Page views currently attached to the pager; emptied by setItems.
         */
        private final Set<View> activeViews = new HashSet<View>();

        /**
         * Detached page views waiting to be reused; destroyItem adds to it and instantiateItem
         * takes from its head.
         */
        private final List<View> recycledViews = new LinkedList<View>();

        /**
         * One thread with an unbounded queue, so HD decodes run strictly one after another.
         */
        private final ThreadPoolExecutor service = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());

        /**
         * Monitor shared by the worker and the UI-thread runnable posted from load; the worker
         * waits on it until the UI thread has applied the decoded bitmap.
         */
        private final Object lock = new Object();

        public PhotoPagerAdapter(List<Item> items, Activity activity) {
            this.items = items;
            this.context = activity;
            this.inflater = activity.getLayoutInflater();

            this.source = new ThumbnailsSource(activity, Configuration.ThumbnailSize.MEDIUM);
            // Decoded once and shown on every image page that has no thumbnail and none being
            // produced.
            this.defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_file_image_medium);

            // Registering as listener makes the source call thumbnailHasChangedForItem when a
            // medium thumbnail becomes available.
            source.addThumbnailsSourceListener(this);
        }

        public void setItems(List<Item> items) {
            // Old attached views are forgotten and all thumbnail loads cancelled before the list
            // is swapped; notifyDataSetChanged then asks getItemPosition where each page belongs.
            activeViews.clear();
            this.source.cancelLoading();
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            ViewHolder holder = (ViewHolder) ((View) object).getTag();
            Item it = (Item) holder.image.getTag();
            // A page whose item moved, say from position 4 to 2 after a reload, reports 2 and
            // keeps its view.
            int position = items.indexOf(it);
            if (position < 0) {
                // item no longer present
                position = -2;
            }
            return position;
        }

        @Override
        public Object instantiateItem(View containerView, final int position) {
            final Item item = items.get(position);
            ViewHolder holder = null;
            // A recycled view already carries the holder created when it was inflated below.
            View view = recycledViews.size() == 0 ? null : recycledViews.remove(0);
            if (view == null) {
                view = inflater.inflate(R.layout.gallery_photo_item, null);

                holder = new ViewHolder();
                holder.image = (ZoomImage) view.findViewById(R.id.image);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.btnPlay = (ImageView) view.findViewById(R.id.btnPlay);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            activeViews.add(view);
            // Tags, progress bar and play button are reset on every call because a recycled view
            // still holds the state of its previous item.
            holder.image.setTag(item);
            holder.progressBar.setVisibility(View.GONE);
            holder.btnPlay.setVisibility(View.GONE);
            holder.item = item;

            // Image pages get their thumbnail and may zoom; any other content type shows a large
            // icon with zoom locked, and video or audio also shows the play button.
            if (item.getContentType().startsWith("image")) {
                setImage(item, holder);
                holder.image.setZoomLocked(false);
            } else {
                holder.image.setResource(UiUtils.getLargeIconForItem(item), false);
                holder.image.setZoomLocked(true);

                if (item.getContentType().startsWith("video") || item.getContentType().startsWith("audio")) {
                    holder.btnPlay.setVisibility(View.VISIBLE);
                }
            }

            holder.btnPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playItem(item);
                }
            });

            ((ViewGroup) containerView).addView(view, 0);
            // The view itself is the page key, which isViewFromObject compares by identity.
            return view;
        }

        public void setImage(Item item, ViewHolder holder) {
            // Three cases: a ready thumbnail is shown; a thumbnail still being produced shows the
            // spinner, and thumbnailHasChangedForItem later sets the image; otherwise the default
            // icon is shown.
            Bitmap b = source.getThumbnailForItem(item);
            if (b == null) {
                if (source.isProcessingThumbnail(item)) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.image.setBitmap(defaultIcon, false);
                }
            } else {
                holder.image.setBitmap(b, true);
            }
        }

        /**
         * The thumbnail load for the leaving item is cancelled and its image cleared before the
         * view goes back to the pool.
         */
        public void destroyItem(View container, int position, Object object) {
            View view = (View) object;
            activeViews.remove(view);
            ((ViewGroup) container).removeView((View) object);
            ViewHolder holder = (ViewHolder) view.getTag();

            Item item = holder.item;
            if (item != null) {
                source.cancelLoading(item);
            }
            holder.image.clear();
            recycledViews.add(view);
        }

        private View currentPrimaryView;

        /**
         * Records the visible page for displayHdVersion and calls resetImage on every other
         * attached page.
         */
        public void setPrimaryItem(View container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            this.currentPrimaryView = (View) object;
            for (View view : activeViews) {
                if (view != object) {
                    ViewHolder holder = (ViewHolder) view.getTag();
                    holder.image.resetImage();
                }
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // Not implemented
        }

        @Override
        public void thumbnailHasChangedForItem(Item item, Bitmap thumbnail) {
            for (View view : activeViews) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Item it = holder.item;
                if (it != null) {
                    if (it.getItemId() == item.getItemId()) {
                        holder.image.setBitmap(thumbnail, true);
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Stopping thumbnail loads also drops any HD image or pending HD download.
         */
        public void cancelLoading() {
            this.source.cancelLoading();
            dissmissHdVersion();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Null whenever no HD image is shown, being downloaded or being decoded.
         */
        private Pair<View, Operation> currentHdViewInfos;
        private Runnable displayHdRunnable = new Runnable() {

            @Override
            public void run() {
                displayHdVersion();
            }
        };

        /**
         * Runs at the start of each pager update: in HD mode an HD image on a page that is no
         * longer primary is dropped and the scheduled display cancelled; outside HD mode any HD
         * image is dropped.
         */
        @Override
        public void startUpdate(View container) {
            if (hdMode) {
                if (currentHdViewInfos != null) {
                    if (currentHdViewInfos.first != currentPrimaryView) {
                        dissmissHdVersion();
                    }
                }
                handler.removeCallbacks(displayHdRunnable);
            } else {
                if (currentHdViewInfos != null) {
                    dissmissHdVersion();
                }
            }
        }

        @Override
        public void finishUpdate(View container) {
            if (hdMode) {
                // Each update pushes the HD display back by 400 ms; example: swiping three pages
                // 200 ms apart starts the full-size load only 400 ms after the third update.
                handler.postDelayed(displayHdRunnable, 400);
            }
        }

        /**
         * Queued decodes are purged and a pending download cancelled, then the full bitmap is
         * cleared, the hardware layer set back and the page returned to its thumbnail through
         * setImage.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void dissmissHdVersion() {
            if (currentHdViewInfos != null) {
                service.purge();
                if (currentHdViewInfos.second != null) {
                    // Cancel pending operation
                    OperationServiceV2.getInstance().cancelOperation(currentHdViewInfos.second);
                }
                ViewHolder holder = (ViewHolder) currentHdViewInfos.first.getTag();
                holder.image.clear();
                System.gc();
                if (Build.VERSION.SDK_INT >= 11) {
                    currentHdViewInfos.first.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                Item item = holder.item;
                setImage(item, holder);

                currentHdViewInfos = null;
            }

        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void displayHdVersion() {
            // The primary view is captured in a final local so the download callback can check it
            // is still the HD target.
            final View currentView = currentPrimaryView;
            if (currentHdViewInfos != null) {
                if (currentHdViewInfos.first != null && currentHdViewInfos.first != currentView) {
                    dissmissHdVersion();
                }
            }
            // Nothing is done when the primary page already has its HD image or a load in
            // progress.
            if (currentHdViewInfos == null || currentHdViewInfos.first != currentView) {
                ViewHolder holder = (ViewHolder) currentView.getTag();
                final Item item = holder.item;
                // Non-image pages never get an HD version.
                if (item.getContentType().startsWith("image")) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        // The page is switched to a software layer while the full-size bitmap is
                        // shown; dissmissHdVersion restores the hardware layer.
                        currentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    File file = JamStorageManager.getInstance().getLocalFileForItem(item);
                    // A valid local file is decoded straight away with no operation to cancel;
                    // otherwise the spinner is shown and the download operation is stored so
                    // dissmissHdVersion can cancel it.
                    if (JamUtils.isLocalFileValid(item, file)) {
                        currentHdViewInfos = new Pair<View, Operation>(currentView, null);
                        loadHdBitmap(file, currentView);
                    } else {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        Operation operation = OperationServiceV2.getInstance().downloadItem(item, file,
                                new BaseOperationResultListener<File>(context) {

                                    @Override
                                    public void operationFinished(Operation opeationn, File result) {
                                        super.operationFinished(opeationn, result);
                                        // When the download ends, the file is decoded only if this
                                        // view is still the HD target; otherwise the result is
                                        // ignored.
                                        if (currentHdViewInfos != null && currentHdViewInfos.first == currentView) {
                                            loadHdBitmap(result, currentView);
                                        }
                                    }
                                });
                        currentHdViewInfos = new Pair<View, Operation>(currentView, operation);
                    }
                }
            }
        }

        /**
         * Load an high resolution version of the bitmap.
         *
         * @param file
         *            path of the bitmap
         * @param view
         *            view on which the bitmap should be applied
         */
        private void loadHdBitmap(File file, View view) {
            // The spinner stays visible until the UI-thread runnable in load hides it; the file
            // handed to the worker is the one returned by ensureClearFile.
            service.purge();
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.progressBar.setVisibility(View.VISIBLE);
            File clear = JamStorageManager.getInstance().ensureClearFile(file);
            service.execute(new LoadBitmapRunnable(clear, view));
        }

        private class LoadBitmapRunnable implements Runnable {

            private final File file;
            private final View view;

            public LoadBitmapRunnable(File file, View view) {
                this.file = file;
                this.view = view;
            }

            @Override
            public void run() {
                // We trigger the GC manually before loading the HD version
                synchronized (lock) {
                    try {
                        System.gc();
                        load();
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log.w(TAG, e);
                        }
                    } catch (OutOfMemoryError e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ViewHolder holder = (ViewHolder) view.getTag();
                                holder.progressBar.setVisibility(View.GONE);
                                UiUtils.showToast(context, getString(R.string.CANNOT_OPEN_LARGRE_PICTURE));
                            }
                        });
                        Log.w(TAG,
                                "OOM catched while loading HD version " + file.getName() + " - active "
                        );
                        Log.w(TAG, e);
                    }
                }
            }

            private void load() {
                // The file is decoded at full resolution with no sampling.
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                /*
                 * Wait for bitmap rendering using a lock in the UI Thread and wait in the worker thread.
                 */
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // The user can leave the picture or the fragment meanwhile.
                            // In that case the bitmap is not applied.
                            if (currentHdViewInfos != null && currentHdViewInfos.first == view) {
                                ViewHolder holder = (ViewHolder) view.getTag();
                                holder.image.setBitmap(bitmap, true);
                                holder.progressBar.setVisibility(View.GONE);
                            }
                            // The worker is woken whether or not the bitmap was applied, so it
                            // never stays blocked after the user leaves the page.
                            lock.notifyAll();
                        }
                    }
                });
            }
        }
    }
}
