/*
 * Abstract base fragment that previews one Item inside a PreviewItemActivity. It builds the
 * options menu, enabling each entry from connectivity, the item's permissions, its lock state and
 * the policies. Selections are routed to the item actions inherited from ItemActionsFragment, each
 * wrapping the single item in an array. setCurrentItem swaps the shown item, rebuilds the menu
 * only when needed, and refreshes an optional details box that fades in and out on API 11 and
 * later. When caching is disabled, the cached file of the current item is deleted on pause and
 * whenever another item replaces it. Subclasses call setupDetailsBox with their root view and may
 * override the no-op hidePreviewInterface and showPreviewInterface hooks.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.security.SecurityPolicyManager;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.JamEventHandler;
import com.ixlalor.jam.mobile.android.tablet.ui.PreviewItemActivity;

import java.text.DateFormat;

public abstract class PreviewFragment extends ItemActionsFragment implements JamEventHandler {

    protected PreviewItemActivity activity;

    private Item currentItem;

    private DateFormat dateFormat;

    private DateFormat timeFormat;

    private View detailsBox;

    // ---------------------------------------------------------------
    // -- ACTIVITY LIFECYCLE
    // ---------------------------------------------------------------

    @Override
    public void onAttach(final Activity activity) {
        // Hosting this fragment in any other activity type throws ClassCastException here.
        this.activity = (PreviewItemActivity) activity;

        super.onAttach(activity);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Delete cached file if necessary
        if (isCacheDisabled()) {
            // With caching off, the current item's file does not stay on disk once the fragment
            // leaves the foreground.
            JamUtils.deleteItemFromCache(currentItem);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Locale-aware formats taken from the user's settings and used by showItemDetails; they
        // rely on activity, which onAttach sets before onCreate.
        dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Saved (local) items get their own menu resource, so setCurrentItem must rebuild the menu
        // when that state changes.
        if (currentItem != null && currentItem.isSavedItem()) {
            inflater.inflate(R.menu.preview_local_item_actions_menu, menu);

        } else {
            inflater.inflate(R.menu.preview_item_actions_menu, menu);

        }
        // Enable or disable menu items depending on permissions
        if (currentItem != null) {
            final boolean isThirdAppDisabled = SecurityPolicyManager.getInstance(
                    getActivity()).isPolicyEnable("POLICY_NO_THIRD_APP");
            // Share, download, actions, rename and delete need a connection. Open-with works
            // offline but is blocked by a lock or by the POLICY_NO_THIRD_APP policy. For example,
            // an unlocked item with read permission opened offline has share disabled and
            // open-with enabled.
            final boolean isOnline = activity.isInternetReachable();

            final MenuItem itemShare = menu.findItem(R.id.menu_share);
            final boolean isLocked = getCurrentItem().isLocked();

            if (itemShare != null) {
                itemShare.setEnabled(isOnline && currentItem.hasSharePermission()
                        && !isLocked);
            }

            MenuItem item = menu.findItem(R.id.menu_download);
            if (item != null) {
                item.setEnabled(isOnline && currentItem.hasReadPermission() && !isLocked);
            }

            item = menu.findItem(R.id.menu_actions);
            if (item != null) {
                item.setEnabled(isOnline && !isLocked);
            }

            item = menu.findItem(R.id.menu_rename);
            if (item != null) {
                item.setEnabled(isOnline && currentItem.hasModifyPermission() && !isLocked);
            }

            item = menu.findItem(R.id.menu_delete);
            if (item != null) {
                item.setEnabled(isOnline && currentItem.hasDeletePermission() && !isLocked);
            }

            item = menu.findItem(R.id.menu_open_with);
            if (item != null) {
                item.setEnabled(currentItem.hasReadPermission() && !isLocked
                        && !isThirdAppDisabled);
            }

            item = menu.findItem(R.id.menu_modify);
            if (item != null) {
                item.setEnabled(JamUtils.isFileModifiable(currentItem));
            }

            item = menu.findItem(R.id.menu_download_on_disk);
            if (item != null) {
                item.setEnabled(!isCacheDisabled() && !isThirdAppDisabled()
                        && !currentItem.isSavedItem());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // True marks the selection as handled; ids not matched below are passed to the superclass,
        // whose result is returned.
        boolean returnValue = true;

        final Item item = getCurrentItem();

        // Invoke
        if (menuItem.getItemId() == R.id.menu_share_by_mail) {
            shareItemsByMail(new Item[] { item });
        } else if (menuItem.getItemId() == R.id.menu_share_by_link) {
            shareItemsByLink(new Item[] { item });
        } else if (menuItem.getItemId() == R.id.menu_delete) {
            deleteItems(new Item[] { item });
        } else if (menuItem.getItemId() == R.id.menu_local_delete) {
            deleteLocalItems(new Item[] { item });
        } else if (menuItem.getItemId() == R.id.menu_rename) {
            rename(item);
        } else if (menuItem.getItemId() == R.id.menu_download_on_disk) {
            downloadItemsOnDisk(new Item[] { item });
        } else if (menuItem.getItemId() == R.id.menu_save_locally) {
            saveItemsLocally(new Item[] { item });
        } else if (menuItem.getItemId() == R.id.menu_modify) {
            modifyItem(item);
        } else if (menuItem.getItemId() == R.id.menu_details) {
            // Show/Hide items details
            if (!isDetailBoxVisible()) {
                showItemDetails(item);
            } else {
                hideDetailsBox();
            }
        } else if (menuItem.getItemId() == R.id.menu_open_with) {

            // Open-with is disabled for locked items in the menu, so the else branch only logs.
            if (item.isLocked() == false) {
                openItem(item);
            } else {
                Log.e("!!", "SHOULD NOT HAPPEN !");
            }

        } else {
            returnValue = super.onOptionsItemSelected(menuItem);
        }

        return returnValue;
    }

    // ---------------------------------------------------------------
    // -- ITEM MANAGEMENT
    // ---------------------------------------------------------------

    public void setCurrentItem(final Item item) {

        // The menu is rebuilt on the first item, or when saved state, lock state or id change,
        // because these choose the menu resource and its enabled entries. The argument must not be
        // null.
        final boolean invalidateOptionsMenu = currentItem == null
                || item.isSavedItem() != currentItem.isSavedItem()
                || item.isLocked() != currentItem.isLocked() || item.getItemId() != currentItem.getItemId();

        // This deletes the previously shown item's cached file when caching is off.
        if (isCacheDisabled() && currentItem != null) {
            // This runs before currentItem is reassigned, so the outgoing item is the one deleted.
            JamUtils.deleteItemFromCache(currentItem);
        }

        currentItem = item;

        activity.getSupportActionBar().setTitle(item.getName());

        if (invalidateOptionsMenu) {
            activity.invalidateOptionsMenu();
        }

        if (isDetailBoxVisible()) {
            // A box that is already open is refilled with the new item's data; a hidden box stays
            // hidden.
            showItemDetails(item);
        }

    }

    public Item getCurrentItem() {
        return currentItem;
    }

    // ---------------------------------------------------------------
    // -- UI INTERACTION
    // ---------------------------------------------------------------

    protected void setupDetailsBox(final View rootView) {

        // The box is optional: when the layout lacks it, the details methods do nothing and
        // isTouchOverUI returns false.
        detailsBox = rootView.findViewById(R.id.detailsBox);

        if (detailsBox != null) {
            // Hide details box
            ((ImageView) detailsBox.findViewById(R.id.imgViewClose))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            hideDetailsBox();
                        }
                    });
        }
    }

    public void hidePreviewInterface() {
        // No-op by default
    }

    public void showPreviewInterface() {
        // No-op by default
    }

    public boolean isTouchOverUI(final int x, final int y) {

        // True only when the details box is visible and the point falls inside it.
        return isDetailBoxVisible()
                && UiUtils.isPointInsideView(x, y, detailsBox);
    }

    // ---------------------------------------------------------------
    // -- DETAILS BOX
    // ---------------------------------------------------------------

    protected boolean isDetailBoxVisible() {
        return detailsBox != null && detailsBox.getVisibility() == View.VISIBLE;
    }

    protected void hideDetailsBox() {
        if (detailsBox != null && detailsBox.getVisibility() == View.VISIBLE) {

            // On API 11 and later, alpha fades from 1 to 0 over 300 ms. Then the box is set GONE
            // and alpha is reset to 1, and it still counts as visible until the fade ends. Older
            // versions hide it at once as INVISIBLE.
            if (Build.VERSION.SDK_INT >= 11) {
                final ObjectAnimator anim = ObjectAnimator.ofFloat(detailsBox, "alpha", 1f,
                        0f);
                anim.setDuration(300);
                anim.addListener(new Animator.AnimatorListener() {
                    @TargetApi(11)
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        detailsBox.setVisibility(View.GONE);
                        detailsBox.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation) {

                    }

                    @Override
                    public void onAnimationStart(final Animator animation) {

                    }
                });
                anim.start();

            } else {
                detailsBox.setVisibility(View.INVISIBLE);
            }

        }

    }

    @TargetApi(11)
    protected void showDetailsBox() {
        if (detailsBox != null && detailsBox.getVisibility() != View.VISIBLE) {

            if (Build.VERSION.SDK_INT >= 11) {
                // Alpha is zeroed before the box becomes visible, so it does not flash at full
                // opacity before fading in over 300 ms.
                detailsBox.setAlpha(0);
                detailsBox.setVisibility(View.VISIBLE);

                final ObjectAnimator anim = ObjectAnimator.ofFloat(detailsBox, "alpha", 0f,
                        1f);
                anim.setDuration(300);
                anim.start();

            } else {
                detailsBox.setVisibility(View.VISIBLE);
            }

        }
    }

    protected void showItemDetails(final Item item) {
        if (item != null && detailsBox != null) {

            // The texts are rewritten on every call, so the box follows each new item while it
            // stays open.
            if (!isDetailBoxVisible()) {
                showDetailsBox();
            }

            // Setup details
            ((TextView) detailsBox.findViewById(R.id.txtViewName))
                    .setText(getString(R.string.NAME) + " : " + item.getName());
            ((TextView) detailsBox.findViewById(R.id.txtViewSize)).setText(getString(R.string.SIZE)
                    + " : " + JamUtils.sizeToString(item.getSize(), activity));
            ((TextView) detailsBox.findViewById(R.id.txtViewImportDate))
                    .setText(getString(R.string.IMPORT_DATE) + " : "
                            + dateFormat.format(item.getCreationDate()) + " "
                            + timeFormat.format(item.getCreationDate()));
            ((TextView) detailsBox.findViewById(R.id.txtViewModifDate))
                    .setText(getString(R.string.MODIF_DATE) + " : "
                            + dateFormat.format(item.getLastModifDate()) + " "
                            + timeFormat.format(item.getLastModifDate()));
            ((TextView) detailsBox.findViewById(R.id.txtViewType)).setText(getString(R.string.TYPE)
                    + " : " + item.getContentType());

        }
    }

    /**
     * Connectivity changes do not refresh the menu; online state is read only when the menu is
     * built.
     */
    @Override
    public void onConnectivityChanged(final boolean isInternetReachable) {
        // do nothing
    }
}
