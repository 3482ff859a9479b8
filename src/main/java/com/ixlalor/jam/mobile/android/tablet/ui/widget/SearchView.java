package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.jam.mobile.android.tablet.R;

/**
 * <p>
 * Layout with search support (clear on remove).
 * </p>
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SearchView extends LinearLayout {

    /**
     * onTextChanged only fires while the view is expanded. onSearchRequested fires on the IME
     * search action.
     */
    public static interface SearchViewListener {
        void onTextChanged(CharSequence s, int start, int before, int count);

        void onSearchRequested(CharSequence query);
    }

    private View expandedLayout;
    private ImageView imgSearchIcon;
    private ImageView imgClear;
    private EditText fieldSearch;
    private boolean iconified;

    private SearchViewListener searchViewListener;

    /**
     * Attached in expand() and removed in iconify(). Only onTextChanged is forwarded.
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (searchViewListener != null) {
                searchViewListener.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Instantiates a new search view.
     * 
     * @param context
     *            Context used to look up style properties.
     * @param attrs
     *            Attribute set defining appearance and behavior.
     * @param defStyle
     *            Default style used to for the view if no style is specified in the attributes set.
     */
    public SearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Instantiates a new search view.
     * 
     * @param context
     *            Context used to look up style properties.
     * @param attrs
     *            Attribute set defining appearance and behavior.
     */
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Instantiates a new search view.
     * 
     * @param context
     *            Context used to look up style properties.
     */
    public SearchView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.search_view, this, true);

        this.expandedLayout = findViewById(R.id.expandedLayout);
        this.imgSearchIcon = (ImageView) findViewById(R.id.imgSearchIcon);
        imgSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is hidden while expanded, so in practice this click expands the view.
                setIconified(!iconified);
            }
        });
        this.fieldSearch = (EditText) findViewById(R.id.editTxtSearch);
        this.fieldSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                    final KeyEvent event) {
                // IME_NULL is reported when the Enter key is pressed. The field's own configured
                // action id is used instead, so Enter can also trigger a search.
                int fieldActionId = actionId;
                final boolean actionHandled;
                if (fieldActionId == EditorInfo.IME_NULL) {
                    fieldActionId = v.getImeActionId();
                }
                // Returning false for other actions, or when no listener is set, leaves the event
                // to default handling.
                if (fieldActionId == EditorInfo.IME_ACTION_SEARCH && searchViewListener != null) {
                    searchViewListener.onSearchRequested(fieldSearch.getText());
                    actionHandled = true;
                }
                else {
                    actionHandled = false;
                }
                return actionHandled;
            }
        });

        this.imgClear = (ImageView) findViewById(R.id.imgClear);
        imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When expanded this collapses the view, and collapsing empties the field.
                setIconified(!iconified);
            }
        });

        // Set the default state
        setIconified(expandedLayout.getVisibility() != View.VISIBLE);
    }

    /**
     * Sets the search view listener.
     * 
     * @param searchViewListener
     *            the new search view listener.
     */
    public void setSearchViewListener(SearchViewListener searchViewListener) {
        this.searchViewListener = searchViewListener;
    }

    /**
     * Gets the search view listener.
     * 
     * @return the search view listener.
     */
    public SearchViewListener getSearchViewListener() {
        return searchViewListener;
    }

    /**
     * Sets the whether the search view is iconified.
     * 
     * @param iconified
     *            the new iconified parameter.
     */
    public void setIconified(boolean iconified) {
        // Collapsing always clears the text; expanding keeps whatever text is there.
        if (iconified) {
            iconify();
        }
        else {
            expand();
        }
    }

    /**
     * While expanded the watcher reports this change to the listener; while collapsed it does not.
     */
    public void setText(String string) {
        fieldSearch.setText(string);
    }

    /**
     * Expand the view (push).
     */
    private void expand() {
        expandedLayout.setVisibility(View.VISIBLE);
        imgSearchIcon.setVisibility(View.GONE);

        fieldSearch.requestFocus();
        // Puts the cursor at the end of any existing text.
        if (!TextUtils.isEmpty(fieldSearch.getText())) {
            fieldSearch.setSelection(fieldSearch.getText().length());
        }
        fieldSearch.removeTextChangedListener(searchTextWatcher);
        fieldSearch.addTextChangedListener(searchTextWatcher);

        this.iconified = false;
    }

    /**
     * Iconify (collapse) the view (reset).
     */
    private void iconify() {
        // The text is cleared before the watcher is removed. A listener attached while expanded
        // therefore sees the field reset to empty.
        fieldSearch.setText("");

        fieldSearch.removeTextChangedListener(searchTextWatcher);
        fieldSearch.clearFocus();

        expandedLayout.setVisibility(View.GONE);
        imgSearchIcon.setVisibility(View.VISIBLE);

        this.iconified = true;
    }
}
