/*
 * Turns typed text into email contact tokens for a token-entry widget and draws each token with a
 * close button. tokenize trims the text and accepts it only when JamUtils.isValidEmail passes. It
 * then adds a ContactWrapper of type EMAIL whose display name and email are both the trimmed text,
 * and otherwise shows a toast. Clicking a token's close image removes that contact from the
 * adapter.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlalor.jam.mobile.android.rest.common.bean.ContactWrapper;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.tablet.R;

import java.util.List;

public class ContactTokenAdapter extends TokenAdapter<ContactWrapper> {

    private final LayoutInflater inflater;

    public ContactTokenAdapter(Activity activity) {
        // Passes a null list on to TokenAdapter, which starts the adapter with no tokens given.
        this(activity, null);
    }

    public ContactTokenAdapter(Activity activity, List<ContactWrapper> tokensList) {
        super(activity, tokensList);
        this.inflater = activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactWrapper contact = getItem(position);
        if (convertView == null) {
            // Recycled views skip inflation. The close listener is set again on every bind, so it
            // always removes the contact now shown rather than the one the view held before.
            convertView = inflater.inflate(R.layout.contact_token, null);
        }

        TextView txtViewLabel = (TextView) convertView.findViewById(R.id.txtViewLabel);
        txtViewLabel.setText(contact.getDisplayName());
        // Setup delete button
        convertView.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(contact);
            }
        });

        return convertView;
    }

    @Override
    public boolean tokenize(String token) {
        final String trimmedToken = token.trim();

        // Empty or whitespace-only input returns false without any toast.
        if (!TextUtils.isEmpty(trimmedToken)) {

            // Check contact
            if (JamUtils.isValidEmail(trimmedToken)) {
                final ContactWrapper contactWrapper = new ContactWrapper(trimmedToken, ContactWrapper.Type.EMAIL);
                contactWrapper.setDisplayName(trimmedToken);
                contactWrapper.setEmail(trimmedToken);
                add(contactWrapper);
                return true;
            } else {
                // Not a valid email format
                final String toastMessage = trimmedToken + getContext().getString(R.string.IS_NOT_VALID_EMAIL);
                Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    @Override
    public boolean isValidToken(String token) {
        // Runs the same trim and email check as tokenize but neither adds a token nor shows a
        // toast.
        return JamUtils.isValidEmail(token.trim());
    }
}
