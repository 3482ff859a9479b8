/*
 * Merges several child adapters into one flat list in which each section shows a header row
 * followed by its own rows. The headers ArrayAdapter fixes the section order, and sections maps
 * each header string to its adapter. The position methods walk the headers in order and subtract
 * each section's size (item count plus one) until the position falls inside a section.
 */
package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * List adapter grouping several adapters into sections, each preceded by a header.
 */
public class SeparatedListAdapter extends BaseAdapter {

    /**
     * TreeMap when sorted, HashMap otherwise; only lookups by header and sums over values use it,
     * so its own order does not set the row order.
     */
    public final Map<String, Adapter> sections;
    public final ArrayAdapter<String> headers;
    public final static int TYPE_SECTION_HEADER = 0;
    private final boolean sorted;

    public SeparatedListAdapter(Context context, boolean sorted, int layout) {
        headers = new ArrayAdapter<String>(context, layout);
        this.sorted = sorted;
        if (sorted) {
            sections = new TreeMap<String, Adapter>();
        }
        else {
            sections = new HashMap<String, Adapter>();
        }
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        if (sorted) {
            // Re-sorts all headers in natural String order after each addition. Adding "b" and
            // then "a" gives the rows a, then b.
            headers.sort(new Comparator<String>() {
                @Override
                public int compare(String object1, String object2) {
                    return object1.compareTo(object2);
                }
            });
        }
        sections.put(section, adapter);
    }

    public void clear() {
        headers.clear();
        sections.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        int pos = position;
        Object item = null;
        for (int i = 0; i < headers.getCount(); i++) {
            final String section = headers.getItem(i);
            final Adapter adapter = sections.get(section);
            final int size = adapter.getCount() + 1;
            // Within a section, offset 0 is the header and offsets 1 to count are child rows at
            // pos - 1. With sections of 2 and 3 items, position 4 skips the first section (size
            // 3), leaving pos 1, which is the second section's first item.
            if (pos == 0) {
                return section;
            }
            if (pos < size) {
                return adapter.getItem(pos - 1);
            }
            pos -= size;
        }
        // Positions past the last row give null.
        return item;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // Starts at 1 for the header type, then adds each section's own type count.
        int total = 1;
        for (Adapter adapter : sections.values()) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int pos = position;
        // Child types are shifted past type 0 and past the types of earlier sections. Example:
        // first section with 2 types, second with 1; a second-section row reports 1 + 2 + 0 = 3.
        int type = 1;
        for (int i = 0; i < headers.getCount(); i++) {
            final Object section = headers.getItem(i);
            final Adapter adapter = sections.get(section);
            final int size = adapter.getCount() + 1;
            if (pos == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (pos < size) {
                return type + adapter.getItemViewType(pos - 1);
            }
            pos -= size;
            type += adapter.getViewTypeCount();
        }
        // -1 marks a position past the last row.
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are the only disabled rows.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int pos = position;
        int sectionnum = 0;
        for (int i = 0; i < headers.getCount(); i++) {
            final Object section = headers.getItem(i);
            final Adapter adapter = sections.get(section);
            final int size = adapter.getCount() + 1;
            if (pos == 0) {
                // sectionnum tracks i, so the header row is drawn by the headers ArrayAdapter
                // using the layout given to the constructor.
                return headers.getView(sectionnum, convertView, parent);
            }
            if (pos < size) {
                return adapter.getView(pos - 1, convertView, parent);
            }
            pos -= size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are flat positions, so they change when sections change.
        return position;
    }
}
