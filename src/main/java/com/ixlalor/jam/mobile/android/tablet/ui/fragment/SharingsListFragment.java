/*
 * Lists sharings in pages, keeps one of them selected and passes it to the host activity for the
 * detail display. onStart first fills the adapter with one page from the local DAO, then asks the
 * server for the first page, which replaces those rows when it arrives. The footer button loads
 * further pages from `offset` and appends them. At most one server request is tracked in
 * `runningOperation`. It is cancelled when a new load starts or the view is destroyed. After each
 * reload, onListHasChanged restores the saved selection if that sharing is still in the list, or
 * else selects the first row.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.OperationException;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.Sharing;
import com.ixlalor.jam.mobile.android.rest.common.utils.AndroidUtils;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;
import com.ixlalor.jam.mobile.android.tablet.ui.GlobalActivity;
import com.ixlalor.jam.mobile.android.tablet.ui.JamEventHandler;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class SharingsListFragment extends SherlockListFragment implements JamEventHandler {

    /**
     * Page size for both the cache read and server requests. It is also the test in
     * updateBtnState: the button is enabled while online when the rows fill whole pages. With 20
     * or 40 rows it is enabled; with 0 or 15 it is not.
     */
    private static final int DEFAULT_SHARINGS_LIMIT = 20;

    /** Parent activity. */
    private GlobalActivity activity;

    /** Fragment "load next shares" button. */
    private View btnLoadNext;

    /** Loading progress bar. */
    private ProgressBar progressBar;

    /**
     * The request in flight, if any; both callbacks clear it, and new loads and onDestroyView
     * cancel it.
     */
    private Operation runningOperation;

    /** Adapter. */
    private SharingAdapter adapter;

    /** True if the empty text has been setted. */
    private boolean emptyTextSetted = false;

    /** State. Current offset for next request. */
    private int offset = 0;

    /** Displayed sharing. */
    private Sharing selectedSharing = null;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must be a GlobalActivity, since showSharingDetails and isInternetReachable are
        // called on it.
        this.activity = (GlobalActivity) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Built once per fragment instance and bound to each new list view in onActivityCreated.
        this.adapter = new SharingAdapter(activity);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set the activate color selection
        getListView().setSelector(getResources().getDrawable(R.drawable.list_activated_background));
        // Single choice lets setItemChecked highlight just the selected row.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Inflated with the list as parent only for its layout params; addFooterView attaches it.
        this.btnLoadNext = activity.getLayoutInflater().inflate(R.layout.sharing_list_footer, getListView(), false);
        this.progressBar = (ProgressBar) this.btnLoadNext.findViewById(R.id.progressBar);
        // The footer is added before setListAdapter, which older platform versions require.
        getListView().addFooterView(this.btnLoadNext);
        // The flag is an instance field, so the empty text is set only on the first call for this
        // fragment instance.
        if (!this.emptyTextSetted) {
            setEmptyText(getString(R.string.NO_SHARING));
            this.emptyTextSetted = true;
        }
        // Bind adapter to the list view.
        setListAdapter(adapter);

        // Click listeners
        this.btnLoadNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The progress bar is hidden again in both callbacks of loadNextSharing; no dialog
                // is shown for paging.
                SharingsListFragment.this.progressBar.setVisibility(View.VISIBLE);
                loadNextSharing(false);
            }
        });

        // Retrieve state
        if (savedInstanceState != null) {
            // onStart, which runs after this, finds this sharing's position with
            // adapter.getPosition, which relies on equals.
            this.selectedSharing = (Sharing) savedInstanceState.getSerializable("selected");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resets paging, so the server request below starts at offset 0 and its result replaces
        // the cached rows just added.
        this.offset = 0;
        final List<Sharing> sharings = DAOFactory.getSharingDAO().getSharing(this.offset, DEFAULT_SHARINGS_LIMIT);
        this.adapter.clear();
        for (final Sharing sharing : sharings) {
            this.adapter.add(sharing);
        }
        updateBtnState();
        onListHasChanged();
        // Reload sharings from the server, with a loading dialog if nothing is cached
        loadNextSharing(adapter.getCount() == 0);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops a late callback from using the footer and progress bar after the views
        // are gone.
        if (this.runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(runningOperation);
            this.runningOperation = null;
        }
        this.btnLoadNext = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected", selectedSharing);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sharing_list_menu, menu);
        final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        // Refresh needs the network; the state is read only when the menu is rebuilt.
        refreshItem.setEnabled(activity.isInternetReachable());
        Log.d("ixlalor", "SharingListFragment#onCreateOptionsMenu");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean res;
        // Handle item selection
        if (item.getItemId() == R.id.menu_refresh) {
            refresh();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onConnectivityChanged(final boolean internetReachable) {
        // Only the footer follows connectivity here; the refresh item waits for a menu rebuild.
        updateBtnState();
    }

    private void updateBtnState() {
        // Reads btnLoadNext, so this must run between onActivityCreated and onDestroyView.
        btnLoadNext.setEnabled(this.adapter.getCount() > 0 && this.adapter.getCount() % DEFAULT_SHARINGS_LIMIT == 0
                && activity.isInternetReachable());
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Only a user click asks the activity to keep the details on screen.
        selectSharing(position, false, true);
    }

    /**
     * Load next sharings. Update the displayed list
     */
    private void loadNextSharing(final boolean progressDialog) {
        // Cancelling any earlier request means only the latest result updates the adapter and
        // offset.
        if (this.runningOperation != null) {
            OperationServiceV2.getInstance().cancelOperation(this.runningOperation);
            this.runningOperation = null;
        }
        ProgressDialog dialog = null;
        if (progressDialog) {
            dialog = UiUtils.showLoadingDialog(this.activity);
        }
        // For example, after onStart the call uses offset 0 and limit 20; if 20 rows come back,
        // offset becomes 20 and the next click requests rows 20 to 39.
        this.runningOperation = OperationServiceV2.getInstance().listSharings(offset, DEFAULT_SHARINGS_LIMIT,
                new BaseOperationResultListener<List<Sharing>>(activity, dialog) {
                    @Override
                    public void operationFinished(final Operation operation, final List<Sharing> result) {
                        super.operationFinished(operation, result);
                        runningOperation = null;
                        // Offset 0 means a first-page load (from onStart or refresh), so the
                        // result replaces the current rows instead of being appended.
                        if (offset == 0) {
                            adapter.clear();
                        }
                        for (Sharing sharing : result) {
                            adapter.add(sharing);
                        }
                        updateBtnState();
                        progressBar.setVisibility(View.INVISIBLE);
                        // The offset is advanced by the number of rows actually returned, so a
                        // short page moves it by less than the limit.
                        offset += result.size();
                        onListHasChanged();
                    }

                    @Override
                    public void operationFailed(final Operation operation, final OperationException operationException) {
                        super.operationFailed(operation, operationException);
                        // On failure the rows and the offset stay as they were, so the same page
                        // can be requested again.
                        runningOperation = null;
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /**
     * Clear the adapter and reload the last sharings.
     */
    private void refresh() {
        // The adapter is not cleared here: the callback clears it when offset is 0, so the old
        // rows stay until the new page arrives.
        offset = 0;
        loadNextSharing(true);
    }

    /**
     * Select new sharing if needed.
     */
    private void onListHasChanged() {
        // If the remembered sharing is still listed, it stays selected and is re-shown only in
        // portrait on a phone. If it is missing or none is remembered, row 0 is selected. An empty
        // list clears the details.
        if (adapter.getCount() > 0) {
            if (selectedSharing != null) {
                int pos = adapter.getPosition(selectedSharing);
                if (pos >= 0) {
                    if (AndroidUtils.isInPortraitOrientation(getActivity()) && AndroidUtils.isPhoneDevice(getActivity())) {
                        selectSharing(pos, true, false);
                    }
                    return;
                }
            }
            selectSharing(0, false, false);
        } else {
            selectedSharing = null;
            // Passing null makes the activity show its empty state for the details.
            activity.showSharingDetails(null, false);
        }
    }

    /**
     * Select and display detailed informations of the sharing at the given position.
     * 
     * @param position position of the sharing in the list
     * @param scroll not used
     * @param keepOnScreen passed to the activity when showing the details
     */
    @TargetApi(11)
    private void selectSharing(final int position, final boolean scroll, final boolean keepOnScreen) {
        // Scrolls only when the target row is not already checked; API 11 and later use
        // smoothScrollToPositionFromTop, and older versions fall back to smoothScrollToPosition.
        if (getListView().getCheckedItemPosition() != position) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getListView().smoothScrollToPositionFromTop(position, (getListView().getHeight() + 600) / 2, 0);
            } else {
                getListView().smoothScrollToPosition(position);
            }
        }
        getListView().setItemChecked(position, true);
        Sharing sharing = this.adapter.getItem(position);
        // The activity is told before the field changes, so selectedSharing always holds the last
        // sharing passed to it.
        activity.showSharingDetails(sharing, keepOnScreen);
        this.selectedSharing = sharing;
    }

    /**
     * Notify the adapter when the underlying data has changed.
     */
    public void notifySharingDataChanged() {
        // Redraws the rows so changed objects, such as a disabled status, show their new icons,
        // then reapplies the selection.
        this.adapter.notifyDataSetChanged();
        onListHasChanged();
    }

    /**
     * Adapter for the sharings list view.
     * 
     */
    private static class SharingAdapter extends ArrayAdapter<Sharing> {
        /** Layout inflater. */
        private final LayoutInflater inflater;

        /** Cache date format for text views. */
        private final DateFormat dateFormat;

        public SharingAdapter(final Activity activity) {
            // Resource id 0 is passed because getView inflates its own layout.
            super(activity, 0, new ArrayList<Sharing>());
            this.inflater = activity.getLayoutInflater();
            this.dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids come from each sharing's id through getItemId, so duplicate ids in the
            // list would break this.
            return true;
        }

        @Override
        public long getItemId(final int position) {
            return getItem(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Get View. Update from the position.
            if (view == null) {
                // No cached view available
                view = this.inflater.inflate(R.layout.sharing_list_item, parent, false);
            }
            // A recycled view carries its ViewHolder as its tag, so the findViewById lookups run
            // only once per view.
            holder = (ViewHolder) view.getTag();
            if (view.getTag() == null) {
                holder = new ViewHolder();
                holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                holder.imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
                holder.txtViewName = (TextView) view.findViewById(R.id.txtViewName);
                view.setTag(holder);
            }

            final Sharing sharing = getItem(position);
            // Unlike the details screen, a sharing with no items clears the icon, so a recycled
            // row does not keep the icon from a previous sharing.
            if (sharing.getItems().size() > 1) {
                holder.imgIcon.setImageResource(R.drawable.icon_file_multiple_small);
            } else if (!sharing.getItems().isEmpty()) {
                holder.imgIcon.setImageResource(UiUtils.getSmallIconForItem(sharing.getItems().get(0)));
            } else {
                holder.imgIcon.setImageDrawable(null);
            }

            // Same naming rule as the details screen: no name gives the SHARING_FROM text followed
            // by the creation date.
            if (TextUtils.isEmpty(sharing.getName())) {
                holder.txtViewName.setText(getContext().getString(R.string.SHARING_FROM) + dateFormat.format(sharing.getCreationDate()));
            } else {
                holder.txtViewName.setText(sharing.getName());
            }
            if (sharing.isEnabled()) {
                holder.imgStatus.setImageResource(R.drawable.sharing_on);
            } else {
                holder.imgStatus.setImageResource(R.drawable.sharing_off);
            }
            return view;
        }

        private class ViewHolder {
            private ImageView imgIcon;
            private ImageView imgStatus;
            private TextView txtViewName;
        }
    }
}
