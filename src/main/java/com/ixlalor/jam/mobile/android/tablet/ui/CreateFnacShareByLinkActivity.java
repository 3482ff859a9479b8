/*
 * Creates a public share link for a list of items and shows it to the user. onCreate sizes the
 * dialog window, reads the items from EXTRA_ITEMS_TO_SHARE and lists each one with its icon and
 * name. Choosing the validate menu entry starts an asynchronous createShareByLink call. While that
 * call is pending its handle is kept in runningOperation, so onDestroy can cancel it. On success
 * the returned URL is copied to the clipboard and shown in a dialog whose OK button closes the
 * activity.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByLinkParams;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;

import java.util.ArrayList;

public class CreateFnacShareByLinkActivity extends JamActivity {

    public static final String EXTRA_ITEMS_TO_SHARE = "itemsToShare";

    /**
     * Holds the array form of the intent list. Both the list adapter and the share request read
     * it.
     */
    private Item[] itemsToShare;

    /**
     * Non-null only while a share request is pending. The result callbacks clear it, so onDestroy
     * cancels only unfinished work.
     */
    private Operation runningOperation;

    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        // resizeDialog
        final Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
        // The window layout is set before super.onCreate. The width is a fixed 550 raw pixels, not
        // a dip value, and the height is 60% of the display height.
        getWindow ().setLayout (550, (int) (display.getHeight () * 0.6));
        getWindow ().setBackgroundDrawableResource ((R.drawable.dialog_full_holo_light));

        super.onCreate (savedInstanceState);
        setContentView (R.layout.create_fnac_share_by_link);

        @SuppressWarnings ("unchecked")
        final ArrayList<Item> itemsList = (ArrayList<Item>) getIntent ().getSerializableExtra (EXTRA_ITEMS_TO_SHARE);
        itemsToShare = itemsList.toArray (new Item[itemsList.size ()]);

        final ListView lvItems = (ListView) findViewById (R.id.itemsList);
        // With a single row there is nothing to separate, so the divider is removed.
        if (itemsToShare.length == 1) {
            lvItems.setDivider (null);
        }
        // The layout resource id is 0 because getView is overridden and builds every row itself.
        final ArrayAdapter<Item> itemsAdapter = new ArrayAdapter<Item> (this, 0, itemsToShare) {

            @Override
            public View getView (final int position, final View convertView, final ViewGroup parent) {
                // A new row is inflated for every position and convertView is never reused. That
                // is acceptable only while the item list stays short.
                final View row = getLayoutInflater ().inflate (R.layout.simple_list_item, parent, false);

                final Item item = itemsToShare[position];
                ((ImageView) row.findViewById (R.id.imgIcon)).setImageResource (UiUtils.getMediumIconForItem (item));
                ((TextView) row.findViewById (R.id.txtViewName)).setText (item.getName ());

                return row;
            }

        };
        lvItems.setAdapter (itemsAdapter);

        // Clears any focus the layout gave a view on startup.
        final View rootView = getCurrentFocus ();
        if (rootView != null) {
            rootView.clearFocus ();
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();

        if (runningOperation != null) {
            OperationServiceV2.getInstance ().cancelOperation (runningOperation);
            runningOperation = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {
        getSupportMenuInflater ().inflate (R.menu.create_share_menu, menu);
        final MenuItem validItem = menu.findItem (R.id.menu_valid_share);
        // The validate entry is enabled only if the network is reachable when the menu is built.
        // It is not re-evaluated until the menu is created again.
        validItem.setEnabled (isInternetReachable ());
        return super.onCreateOptionsMenu (menu);
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        boolean handled = true;
        if (item.getItemId () == R.id.menu_cancel) {
            finish ();
        } else if (item.getItemId () == R.id.menu_valid_share) {
            createShare ();
        } else {
            handled = super.onOptionsItemSelected (item);
        }
        return handled;
    }

    private void createShare () {
        final ShareByLinkParams params = new ShareByLinkParams ();
        // The share covers every item that was passed in. The list offers no per-item selection.
        params.items = itemsToShare;

        runningOperation = OperationServiceV2.getInstance ().createShareByLink (params,
                new BaseOperationResultListener<String> (this, UiUtils.showLoadingDialog (this)) {

                    @Override
                    public void operationFinished (final Operation operation, final String result) {
                        super.operationFinished (operation, result);
                        runningOperation = null;
                        // The URL is shown only on success. After a failure the activity stays
                        // open, so the user can retry or cancel.
                        showSharingUrl (result);
                    }

                    @Override
                    public void operationFailed (final Operation operation, final OperationException operationException) {
                        super.operationFailed (operation, operationException);
                        runningOperation = null;
                    }
                });
    }

    /**
     * TargetApi quiets the API-level lint warning for the Honeycomb clipboard classes. At runtime
     * they are used only behind the SDK_INT check below.
     */
    @TargetApi (Build.VERSION_CODES.HONEYCOMB)
    private void showSharingUrl (final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle (R.string.app_name);
        builder.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {

            @Override
            public void onClick (final DialogInterface dialog, final int which) {
                finish ();
            }
        });

        // Create text view which contains link
        final TextView tvUrl = new TextView (this);
        tvUrl.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tvUrl.setTextAppearance (this, android.R.style.TextAppearance_Medium);
        tvUrl.setPadding (15, 0, 15, 0);

        // The label string is concatenated directly with the URL. Linkify then turns the web
        // address in the text into a clickable link.
        tvUrl.setText (getString (R.string.SHARE_BY_LINK_CREATED) + url);
        Linkify.addLinks (tvUrl, Linkify.WEB_URLS);

        builder.setView (tvUrl);

        // Before Honeycomb only the older android.text.ClipboardManager exists. Both branches copy
        // the same URL, so the user can paste the link without tapping it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ClipboardManager clipboard = (ClipboardManager) getSystemService (CLIPBOARD_SERVICE);
            final ClipData clip = ClipData.newPlainText (getString (R.string.SHARE_BY_LINK), url);
            clipboard.setPrimaryClip (clip);
        } else {
            final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService (CLIPBOARD_SERVICE);
            clipboard.setText (url);
        }

        builder.show ();
    }

}
