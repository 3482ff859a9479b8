/*
 * Lays out token views supplied by a TokenAdapter as wrapping rows, followed by a single-line
 * EditText that fills the rest of the last row. Typing ',' or ';' after some text, pressing the
 * editor action key, or losing focus hands the typed text to adapter.tokenize. The adapter's
 * data-set notifications call prepareLayout, which rebuilds the children, offers the old token
 * views back to the adapter for reuse, and clears the EditText. onMeasure stores each child's
 * position in its LayoutParams and onLayout only applies those stored positions, so a measure pass
 * must come before layout.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlalor.jam.mobile.android.tablet.R;

import java.util.LinkedList;

public class TokenEditText extends ViewGroup {

    /**
     * Carries the inner EditText's saved state along with this view's state, because the EditText
     * is created in code and is not restored through the view hierarchy on its own.
     */
    static class SavedState extends BaseSavedState {
        Parcelable editTextState;

        SavedState(final Parcelable superState) {
            super(superState);
        }

        /**
         * Reads fields in the same order that writeToParcel writes them; a null class loader means
         * the default loader is used for the nested Parcelable.
         */
        private SavedState(final Parcel in) {
            super(in);
            this.editTextState = in.readParcelable(null);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(this.editTextState, 0);
        }

        /**
         * Required by Parcelable so the framework can rebuild SavedState from a Parcel.
         */
        @SuppressWarnings("hiding")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

    }

    /**
     * Per-child layout data: the x/y position computed in onMeasure plus optional spacing
     * overrides and a forced line break.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Sentinel meaning "not set", so a child without its own spacing falls back to the
         * container's spacing.
         */
        private static int NO_SPACING = -1;

        // Layout position
        private int x;
        /**
         * Pixel offsets inside this view, padding included; written by onMeasure and read by
         * onLayout.
         */
        private int y;

        // Layout parameters
        private int horizontalSpacing = NO_SPACING;
        private int verticalSpacing = NO_SPACING;
        /**
         * When true, the child always starts a new row, even if it would fit on the current one.
         */
        private boolean newLine = false;

        public LayoutParams(final int width, final int height) {
            super(width, height);
        }

        public LayoutParams(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            readStyleParameters(context, attrs);
        }

        public LayoutParams(final ViewGroup.LayoutParams params) {
            super(params);
        }

        public boolean horizontalSpacingSpecified() {
            return horizontalSpacing != NO_SPACING;
        }

        public boolean verticalSpacingSpecified() {
            return verticalSpacing != NO_SPACING;
        }

        public void setPosition(final int x, final int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Indices are positions in the FlowLayout_LayoutParams styleable: 0 is newLine, 1 is
         * horizontal and 2 is vertical spacing. Missing attributes keep the defaults, and recycle
         * runs in finally so the TypedArray is released even if reading throws.
         */
        private void readStyleParameters(final Context context, final AttributeSet attributeSet) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.FlowLayout_LayoutParams);
            try {
                this.horizontalSpacing = a.getDimensionPixelSize(1, NO_SPACING);
                this.verticalSpacing = a.getDimensionPixelSize(2, NO_SPACING);
                this.newLine = a.getBoolean(0, false);
            } finally {
                a.recycle();
            }
        }
    }

    private final Context context;
    /**
     * Queue of detached token views that prepareLayout offers to adapter.getView as convert views;
     * a view leaves the queue only when the adapter returns that same instance.
     */
    private final LinkedList<View> recycledViews;
    private EditText editText;
    private TokenAdapter<?> adapter;
    private int horizontalSpacing;
    private int verticalSpacing;
    /**
     * Row height used for every line: the tallest measured child plus its vertical spacing. It is
     * only ever raised with Math.max and reset nowhere but the constructor, so rows never shrink
     * after a taller child has been measured.
     */
    private int biggerHeight;

    /**
     * Both change and invalidation rebuild all token children from the adapter.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            prepareLayout();
        }

        @Override
        public void onInvalidated() {
            prepareLayout();
        }

    };

    public TokenEditText(final Context context) {
        this(context, null);
    }

    public TokenEditText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Spacing defaults are set before readStyleParameters so XML attributes override them; context
     * and recycledViews must be assigned before initView, which builds the EditText from
     * this.context and calls prepareLayout, which uses the queue.
     */
    public TokenEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.horizontalSpacing = 5;
        this.verticalSpacing = 5;
        this.biggerHeight = 0;
        readStyleParameters(context, attrs);
        this.context = context;
        this.recycledViews = new LinkedList<View>();
        initView();
    }

    private void initView() {
        // Initialize EditText.
        this.editText = new EditText(this.context);
        this.editText.setSingleLine(true);
        this.editText.setPadding(5, 5, 5, 5);
        // With no background of its own, the EditText shows through to the container's background,
        // whose state setDrawableState ties to the EditText's focus.
        this.editText.setBackgroundDrawable(null);
        this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        this.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Listen if user enter separator.
        this.editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if ((count > 0) && ((s.charAt(start) == ',') || (s.charAt(start) == ';')) && (start > 0)) {
                    String mail = s.subSequence(0, start).toString();
                    if (TokenEditText.this.adapter != null) {
                        TokenEditText.this.adapter.tokenize(mail);
                    }
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (TokenEditText.this.adapter != null) {
                    TokenEditText.this.adapter.tokenize(v.getText().toString());
                }
                // Returning true for every action consumes it, so the TextView's default handling
                // of the action does not run.
                return true;
            }
        });

        this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Tokenizes what is left when focus moves away; prepareLayout detaches this
                // listener while it clears focus, so a rebuild does not tokenize again.
                if (!hasFocus) {
                    if (TokenEditText.this.adapter != null) {
                        TokenEditText.this.adapter.tokenize(((TextView) v).getText().toString());
                    }
                }
            }
        });

        // With no adapter yet, the first rebuild leaves the EditText as the only child.
        prepareLayout();
    }

    public TokenAdapter<?> getAdapter() {
        return this.adapter;
    }

    /**
     * Unregistering first stops the previous adapter from triggering rebuilds. A null argument
     * throws NullPointerException at registerDataSetObserver, after the field has already been
     * replaced.
     */
    public void setAdapter(final TokenAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(this.dataSetObserver);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(this.dataSetObserver);
        prepareLayout();
    }

    public EditText getEditText() {
        return this.editText;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Refreshes the background state on every draw so it follows the EditText's current focus.
        setDrawableState();
        super.onDraw(canvas);
    }

    /**
     * Rebuilds every child from the adapter: it saves and clears focus, queues old token views,
     * removes all children, adds one view per adapter item, and then adds the EditText back last.
     * It then clears its text and restores focus and the listener.
     */
    private void prepareLayout() {
        setDrawableState();

        // Temporary disable focus change listener (To avoid "tokenize" on
        // remove view).
        OnFocusChangeListener focusListener = this.editText.getOnFocusChangeListener();
        this.editText.setOnFocusChangeListener(null);
        // Focus is cleared because the EditText is about to be removed; the saved flag lets it
        // take focus again once it has been added back.
        boolean hasFocus = this.editText.hasFocus();
        if (hasFocus) {
            this.editText.clearFocus();
        }

        // Store tokens for recycling before removing them.
        int nbChildren = getChildCount();
        // Every child except the EditText goes into the reuse queue before removeAllViews detaches
        // them.
        for (int i = 0; i < nbChildren; i++) {
            View child = getChildAt(i);
            if (child != this.editText) {
                this.recycledViews.add(child);
            }
        }

        // Remove all tokens and reinsert them.
        removeAllViews();
        if (this.adapter != null) {
            for (int i = 0; i < this.adapter.getCount(); i++) {
                // Only the head of the queue is offered. If the adapter builds a fresh view
                // instead, that same queued view is offered again for the next item.
                View recycledView = this.recycledViews.peek();
                View v = this.adapter.getView(i, recycledView, this);
                if ((recycledView != null) && (v == recycledView)) {
                    // If adapter recycle the view, poll view from queue.
                    this.recycledViews.poll();
                }
                // Without explicit params, addView ends up with TokenEditText.LayoutParams
                // (default or converted), which onMeasure and onLayout cast to.
                addView(v);
            }
        }
        // The EditText is always the last child. Its plain ViewGroup.LayoutParams fail
        // checkLayoutParams, so ViewGroup converts them through generateLayoutParams into
        // TokenEditText.LayoutParams with no spacing overrides.
        addView(this.editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Reset EditText.
        this.editText.setText(null);
        if (hasFocus) {
            this.editText.requestFocus();
        }

        // Reset focus listener.
        this.editText.setOnFocusChangeListener(focusListener);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Sizes available to children, with this view's padding removed.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int allowedWidth = widthSize;
        int iteratedWidth = 0;
        int iteratedHeight = 0;
        int computedWidth = 0;
        int nbLines = 1;

        final int nbChildren = getChildCount();

        // Prepare children measuring and compute bigger height for each of
        // them.
        for (int i = 0; i < nbChildren; i++) {
            // First pass: measures each visible child, turning EXACTLY into AT_MOST so children
            // size to their content, and records the tallest row height.
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            // Measure children with allowed width and height.
            child.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, widthMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : widthMode),
                    MeasureSpec.makeMeasureSpec(heightSize, heightMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : heightMode));

            // Get bigger height.
            int minHeight = child.getMeasuredHeight()
                    + getVerticalSpacing((TokenEditText.LayoutParams) child.getLayoutParams());
            this.biggerHeight = Math.max(this.biggerHeight, minHeight);
        }

        // Layout children views
        for (int i = 0; i < nbChildren; i++) {
            // Second pass: places children left to right, wrapping to a new row when a child does
            // not fit.
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            // Autosize "EditText" element on current line.
            if (child == this.editText) {
                // The EditText gets the whole width on an empty row, or when its natural width
                // does not fit the remaining space. Otherwise it fills exactly what is left.
                // Example: widthSize 400, one 250 token plus spacing 5 leaves freeSpace 145. A
                // natural width of 100 becomes 145 on the same row; a natural width of 200 becomes
                // 400 and wraps.
                int freeSpace = allowedWidth - iteratedWidth;
                int availableSpace = freeSpace >= widthSize ? widthSize
                        : child.getMeasuredWidth() >= freeSpace ? widthSize : freeSpace;
                child.measure(
                        MeasureSpec.makeMeasureSpec(availableSpace, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize,
                                heightMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : heightMode));
            }

            // Get spacing parameters.
            TokenEditText.LayoutParams layoutParams = ((TokenEditText.LayoutParams) child.getLayoutParams());
            int horizontalSpacing = getHorizontalSpacing(layoutParams);

            // Get child width and height.
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // lineWidth is this child's right edge on the current row; iteratedWidth adds spacing
            // so the next child starts after a gap.
            int lineWidth = iteratedWidth + childWidth;
            iteratedWidth = lineWidth + horizontalSpacing;

            // Check if new line is needed.
            boolean newLine = layoutParams.newLine || (widthMode != MeasureSpec.UNSPECIFIED && lineWidth > allowedWidth);
            if (newLine) {
                lineWidth = childWidth; // Reset width
                iteratedWidth = lineWidth + horizontalSpacing; // Add horizontal spacing
                // Each row is exactly biggerHeight tall, so the next row starts one row height
                // lower.
                iteratedHeight += this.biggerHeight; // Move to next line
                nbLines++;
            }

            // Initialize top, left position for this child.
            int childTopOffset = 0;
            // Left edge is the right edge minus the width; shorter children are centred
            // vertically, e.g. row 60 and child 40 gives a top offset of 10.
            int childLeftOffset = lineWidth - childWidth;
            if (childHeight < this.biggerHeight) {
                childTopOffset += (this.biggerHeight - childHeight) / 2;
            }
            childLeftOffset += getPaddingLeft();
            childTopOffset += getPaddingTop();
            childTopOffset += iteratedHeight;
            layoutParams.setPosition(childLeftOffset, childTopOffset);

            // Compute computed width.
            computedWidth = Math.max(computedWidth, lineWidth);
        }

        // Set measured dimensions
        final int measuredWidth = resolveSize(computedWidth, widthMeasureSpec);
        // Height is one row per line plus half a row, e.g. 60 × 2 + 30 = 150, then fitted to the
        // height spec by resolveSize.
        final int measuredHeight = resolveSize(this.biggerHeight * nbLines + (this.biggerHeight / 2), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    /**
     * A child's own spacing wins; otherwise the container's value is used.
     */
    private int getVerticalSpacing(final TokenEditText.LayoutParams layoutParams) {
        final int verticalSpacing = layoutParams.verticalSpacingSpecified() ? layoutParams.verticalSpacing
                : this.verticalSpacing;
        return verticalSpacing;
    }

    private int getHorizontalSpacing(final TokenEditText.LayoutParams layoutParams) {
        final int horizontalSpacing = layoutParams.horizontalSpacingSpecified() ? layoutParams.horizontalSpacing
                : this.horizontalSpacing;
        return horizontalSpacing;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Ignores the given bounds and applies the positions stored during onMeasure, which are
        // relative to this view.
        setDrawableState();

        int nbChildren = getChildCount();
        for (int i = 0; i < nbChildren; i++) {
            View child = getChildAt(i);
            TokenEditText.LayoutParams layoutParams = ((TokenEditText.LayoutParams) child.getLayoutParams());
            child.layout(layoutParams.x, layoutParams.y, layoutParams.x + child.getMeasuredWidth(),
                    layoutParams.y + child.getMeasuredHeight());
        }
    }

    private void setDrawableState() {
        Drawable background = getBackground();
        if (background != null) {
            // state_activated only exists from API 11, so older versions get just the enabled
            // state.
            if (Build.VERSION.SDK_INT >= 11) {
                if (this.editText.hasFocus()) {
                    background.setState(new int[] { android.R.attr.state_multiline, android.R.attr.state_activated,
                            android.R.attr.state_enabled });
                } else {
                    background.setState(new int[] { android.R.attr.state_multiline, android.R.attr.state_enabled });
                }
            } else {
                background.setState(new int[] { android.R.attr.state_enabled });
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        // Any other params type is converted through generateLayoutParams(ViewGroup.LayoutParams)
        // when a child is added.
        return p instanceof TokenEditText.LayoutParams;
    }

    @Override
    protected TokenEditText.LayoutParams generateDefaultLayoutParams() {
        return new TokenEditText.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public TokenEditText.LayoutParams generateLayoutParams(final AttributeSet attrs) {
        // Children inflated from XML read spacing and newLine from their attributes.
        return new TokenEditText.LayoutParams(getContext(), attrs);
    }

    @Override
    protected TokenEditText.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        // Keeps width and height only; spacing stays unset and newLine false.
        return new TokenEditText.LayoutParams(p);
    }

    private void readStyleParameters(final Context context, final AttributeSet attributeSet) {
        // Indices 0 and 1 are horizontal and vertical spacing in the FlowLayout styleable; absent
        // attributes keep the defaults set by the constructor.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.FlowLayout);
        try {
            this.horizontalSpacing = a.getDimensionPixelSize(0, this.horizontalSpacing);
            this.verticalSpacing = a.getDimensionPixelSize(1, this.verticalSpacing);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // The EditText's state is nested in this view's state instead of being saved separately.
        savedState.editTextState = this.editText.onSaveInstanceState();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // A state this view did not produce goes to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // The EditText is restored after the superclass, using the state nested by
        // onSaveInstanceState.
        this.editText.onRestoreInstanceState(savedState.editTextState);
    }
}
