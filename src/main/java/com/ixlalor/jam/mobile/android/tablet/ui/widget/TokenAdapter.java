package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of tokens. Subclasses define which strings are valid and how a string is
 * split into tokens.
 */
public abstract class TokenAdapter<T extends Object> extends BaseAdapter {

    private final List<T> list;
    private final Context context;

    /**
     * @param context
     *            The context
     */
    public TokenAdapter(Context context) {
        this(context, null);
    }

    /**
     * @param context
     *            The context
     * @param tokenList
     *            The token list
     */
    public TokenAdapter(Context context, List<T> tokenList) {
        this.context = context;
        if (tokenList != null) {
            // The caller's list is copied, so later changes to it do not affect the adapter. null
            // starts an empty list.
            list = new ArrayList<T>(tokenList);
        }
        else {
            list = new ArrayList<T>();
        }
    }

    public Context getContext() {
        return context;
    }

    public void add(T object) {
        list.add(object);
        notifyDataSetChanged();
    }

    public void remove(T object) {
        // Removes only the first equal element. Listeners are notified even if nothing was
        // removed.
        list.remove(object);
        notifyDataSetChanged();
    }

    public List<T> getTokens() {
        // Returns the live list; changing it directly bypasses notifyDataSetChanged.
        return list;
    }

    /**
     * <p>
     * Check if a token is valid.
     * </p>
     * 
     * @param string
     *            The string to check.
     * @return True if the token is valid.
     */
    abstract public boolean isValidToken(String string);

    /**
     * <p>
     * Tokenize a string.
     * </p>
     * 
     * @param string
     *            The string
     * @return True if a new token.
     */
    abstract public boolean tokenize(String string);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the token's hashCode, so equal tokens share an id and a null token throws
        // here.
        return list.get(position).hashCode();
    }

}
