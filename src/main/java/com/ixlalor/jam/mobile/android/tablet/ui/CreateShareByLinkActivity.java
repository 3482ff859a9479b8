/*
 * Collects the items passed in the launching intent, lets the user pick an optional password and
 * an expiry duration, and asks the operation service to create a shareable link for them. The
 * options menu sends the confirm entry to createShare, which checks the form, builds a
 * ShareByLinkParams and sends it asynchronously. When the link comes back, showSharingUrl copies
 * it to the clipboard and shows it in a dialog whose OK button closes the activity.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixlalor.jam.mobile.android.rest.common.bean.Item;
import com.ixlalor.jam.mobile.android.rest.common.bean.ShareByLinkParams;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.net.OperationServiceV2;
import com.ixlalor.jam.mobile.android.rest.net.operation.Operation;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.common.BaseOperationResultListener;
import com.ixlalor.jam.mobile.android.tablet.common.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Activity for share creation and configuration
 */
public class CreateShareByLinkActivity extends JamActivity {

    /**
     * Intent extra key holding a serializable ArrayList of Item; onCreate reads and casts it with
     * no fallback, so callers must always supply it.
     */
    public static final String EXTRA_ITEMS_TO_SHARE = "itemsToShare";

    private Spinner spinnerDuration;
    private CheckBox cbUsePassword;

    /**
     * Filled once in onCreate and passed unchanged as the items of the share request.
     */
    private Item[] itemsToShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sizes the window as a popup before the content is set; onConfigurationChanged repeats
        // this so the size follows rotation.
        UiUtils.resizePopupWindow(getWindow(), getApplicationContext());
        setContentView(R.layout.create_share_by_link);

        @SuppressWarnings("unchecked")
        ArrayList<Item> itemsList = (ArrayList<Item>) getIntent().getSerializableExtra(EXTRA_ITEMS_TO_SHARE);
        // Converts the list to the array form that ShareByLinkParams.items takes.
        itemsToShare = itemsList.toArray(new Item[itemsList.size()]);

        cbUsePassword = (CheckBox) findViewById(R.id.cBoxUsePassword);
        spinnerDuration = (Spinner) findViewById(R.id.spinDuration);
        // Must run after spinnerDuration is looked up, because it installs the adapter on that
        // field.
        fillSpinnerDuration();

        // Fill the items views
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup root = (ViewGroup) findViewById(R.id.layoutTable);
        // One simple_list_item row per item, showing its name and small icon, appended to
        // layoutTable in intent order.
        for (Item item : itemsToShare) {
            View view = inflater.inflate(R.layout.simple_list_item, null);
            ((TextView) view.findViewById(R.id.txtViewName)).setText(item.getName());
            ((ImageView) view.findViewById(R.id.imgIcon)).setImageResource(UiUtils.getSmallIconForItem(item));
            root.addView(view);
        }

        // Password handling
        cbUsePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The password row is visible only while the box is checked; createShare likewise
                // reads the password only when the box is checked.
                View row = findViewById(R.id.rowPassword);
                if (isChecked) {
                    row.setVisibility(View.VISIBLE);
                } else {
                    row.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UiUtils.resizePopupWindow(getWindow(), getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.create_share_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_valid_share);
        // The confirm entry's enabled state reflects connectivity at the moment the menu is built,
        // not later changes.
        item.setEnabled(isInternetReachable());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the cancel and confirm entries as handled; any other item is left to
        // the superclass.
        boolean res = true;
        if (item.getItemId() == R.id.menu_cancel) {
            finish();
        } else if (item.getItemId() == R.id.menu_valid_share) {
            createShare();
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    private void fillSpinnerDuration() {
        // Each entry is a duration in minutes, and its index becomes the spinner position that
        // createShare later looks up in this same array.
        int[] durationInMin = getResources().getIntArray(R.array.share_durations_values);
        String[] durationLabels = new String[durationInMin.length];
        for (int i = 0; i < durationInMin.length; i++) {
            int duration = durationInMin[i];
            // JamUtils produces the label text, so its wording, including how zero or negative
            // values read, is decided there.
            durationLabels[i] = JamUtils.getReadableDurantion(duration, this).toString();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, durationLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerDuration.setAdapter(adapter);
    }

    // Called when user click on Create button
    private void createShare() {
        final ShareByLinkParams params = new ShareByLinkParams();
        // Set the items to share
        params.items = itemsToShare;

        // Set password if requested
        if (cbUsePassword.isChecked()) {
            String password = ((EditText) findViewById(R.id.editTxtPassword)).getText().toString();
            // An empty password stops creation with an alert and moves focus to the field, so no
            // request is sent.
            if (TextUtils.isEmpty(password)) {
                UiUtils.showAlertDialog(this, getString(R.string.INVALID_PASSWORD));
                findViewById(R.id.editTxtPassword).requestFocus();
                return;
            }
            params.password = password;
        }

        // Set expiration date if requested
        int durationPosition = spinnerDuration.getSelectedItemPosition();
        // Same resource array as in fillSpinnerDuration, so the selected position picks the value
        // whose label the user saw.
        int[] durationInMin = getResources().getIntArray(R.array.share_durations_values);
        int duration = durationInMin[durationPosition];
        // Only a positive duration sets an end date, computed as now plus that many minutes; for
        // example 1440 gives exactly one day from now, while zero or below leaves endDate unset.
        if (duration > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, durationInMin[durationPosition]);
            params.endDate = calendar.getTime();
        }

        // Sends the request asynchronously; the listener gets this activity and the loading dialog
        // shown at the moment of the call.
        OperationServiceV2.getInstance().createShareByLink(params,
                new BaseOperationResultListener<String>(this, UiUtils.showLoadingDialog(this)) {

                    @Override
                    public void operationFinished(Operation operation, String result) {
                        super.operationFinished(operation, result);
                        showSharingUrl(result);
                    }
                });
    }

    /**
     * TargetApi lets the Honeycomb-only clipboard classes compile; they are used only inside the
     * version check below, and the older text clipboard needs the deprecation suppression.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    private void showSharingUrl(String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CreateShareByLinkActivity.this);
        builder.setTitle(R.string.app_name);
        // Pressing OK also finishes this activity, returning to the caller.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        TextView textView = new TextView(this);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            textView.setTextColor(Color.WHITE);
        }
        textView.setPadding(15, 0, 15, 0);
        // The URL is appended to the localized prefix, and Linkify turns it into a tappable web
        // link.
        textView.setText(getString(R.string.SHARE_BY_LINK_CREATED) + url);
        Linkify.addLinks(textView, Linkify.WEB_URLS);

        builder.setView(textView);
        // Copies the URL with the clipboard API of the running release; this happens before the
        // dialog shows, so the link is already copied whatever the user does next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.SHARE_BY_LINK), url);
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(url);
        }

        builder.show();
    }
}
