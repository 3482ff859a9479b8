/*
 * Shows a window-sized list of stores read from a raw XML resource, grouped by region, and opens a
 * map search for a store's address when a row is tapped. loadFnacList parses the resource into
 * ordered pairs of region name and store list. FnacListAdapter.makeAdapter turns each pair into
 * one titled section of a SeparatedListAdapter, each section backed by its own FnacListAdapter.
 * onCreate sizes the window, builds the list and wires the click handler, and onStart titles the
 * action bar.
 */
package com.ixlalor.jam.mobile.android.tablet.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.ixlalor.jam.mobile.android.tablet.R;
import com.ixlalor.jam.mobile.android.tablet.ui.widget.SeparatedListAdapter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * List of Fnac stores from XML file.
 */
public class FnacListActivity extends JamActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The window is laid out before super.onCreate: its width is fixed at 700 pixels and its
        // height is 90% of the display height, so a display 800 pixels high gives a height of 720.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        getWindow().setLayout(700, (int) (display.getHeight() * 0.9));

        super.onCreate(savedInstanceState);

        final ListView listView = new ListView(this);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(listView);

        final SeparatedListAdapter adapter = FnacListAdapter.makeAdapter(loadFnacList(this),
                R.layout.fnac_list_item,
                this);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final FnacInfo item = (FnacInfo) adapter.getItem(position);

                final Intent i = new Intent(Intent.ACTION_VIEW);
                // The address is URI-encoded so that spaces and commas stay inside the q
                // parameter; the 0,0 coordinates leave the search to the query text.
                i.setData(Uri.parse("geo:0,0?q=" + Uri.encode(item.getAddress())));
                startActivity(i);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.FNACS_LIST);
    }

    /**
     * Expects region elements with a name attribute, each holding name elements each followed by
     * an address element. A store is kept only once its address is read, and a region is appended
     * only at its closing tag, so the result keeps document order. Any parse or read error is
     * rethrown as a RuntimeException.
     */
    public static List<Pair<String, List<FnacInfo>>> loadFnacList(final Context context) {
        final InputStream res = context.getResources().openRawResource(R.raw.fnac_list);
        final XmlPullParser parser = Xml.newPullParser();

        final List<Pair<String, List<FnacInfo>>> result = new ArrayList<Pair<String, List<FnacInfo>>>();
        try {
            String currentRegion = null;
            // Stores found before the first region go into this list, but only a region end tag
            // adds a list to the result, so they are never returned.
            List<FnacInfo> regionFnacList = new ArrayList<FnacListActivity.FnacInfo>();
            FnacInfo fnacInfo = null;

            parser.setInput(res, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String tag = parser.getName();
                    if ("region".equals(tag)) {
                        currentRegion = parser.getAttributeValue(null, "name");
                        // A fresh list for each region, so every pair in the result owns its own
                        // list.
                        regionFnacList = new ArrayList<FnacListActivity.FnacInfo>();
                    } else if ("name".equals(tag)) {
                        fnacInfo = new FnacInfo();
                        // nextText leaves the parser on the matching end tag, so the next call to
                        // next() resumes after this element.
                        fnacInfo.name = parser.nextText();
                    } else if ("address".equals(tag)) {
                        // An address with no preceding name finds fnacInfo null, and the resulting
                        // NullPointerException is rethrown as a RuntimeException.
                        fnacInfo.address = parser.nextText();
                        regionFnacList.add(fnacInfo);
                        fnacInfo = null;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    final String tag = parser.getName();
                    if ("region".equals(tag)) {
                        result.add(new Pair<String, List<FnacListActivity.FnacInfo>>(currentRegion, regionFnacList));
                        currentRegion = null;
                        // Cleared after the pair is stored; a store that appears after this and
                        // outside any region would be added to a null list and fail the same way.
                        regionFnacList = null;
                    }
                }
                eventType = parser.next();
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // A failure to close is swallowed so that it never replaces the parsed result or
                // the parse exception.
                res.close();
            } catch (final Exception ioe) {
                // ignore
            }
        }

        return result;
    }

    public static class FnacInfo {
        private String name;
        private String address;

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        @Override
        public String toString() {
            // For example, a store named A at address B prints as "[A/B]".
            return "[" + name + "/" + address + "]";
        }
    }

    private static class FnacListAdapter extends ArrayAdapter<FnacListActivity.FnacInfo> {
        private final LayoutInflater inflater;
        private final int layoutId;

        public FnacListAdapter(final Context context, final int textViewResourceId,
                final List<FnacListActivity.FnacInfo> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutId = textViewResourceId;
        }

        /**
         * A recycled row carries its ViewHolder as a tag, so its two text views are looked up only
         * when the row is first inflated.
         */
        @Override
        public View getView(final int position, final View view, final ViewGroup parent) {
            View theView = view;
            ViewHolder viewHolder;

            if (theView == null) {
                theView = inflater.inflate(layoutId, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.name = (TextView) theView.findViewById(R.id.fnacName);
                viewHolder.address = (TextView) theView.findViewById(R.id.fnacAddress);

                theView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) theView.getTag();
            }

            final FnacInfo fnacInfo = getItem(position);
            viewHolder.name.setText(fnacInfo.getName());
            viewHolder.address.setText(fnacInfo.getAddress());

            return theView;
        }

        private static class ViewHolder {
            TextView name;
            TextView address;
        }

        /**
         * Each region becomes one section titled with the region name, in list order, and the
         * headers use the fnac_list_section layout.
         */
        public static SeparatedListAdapter makeAdapter(final List<Pair<String, List<FnacListActivity.FnacInfo>>> fnacs,
                final int fnacListItemLayout, final Context context) {
            final SeparatedListAdapter adapter = new SeparatedListAdapter(context, false, R.layout.fnac_list_section);

            for (final Pair<String, List<FnacListActivity.FnacInfo>> thisRegion : fnacs) {
                adapter.addSection(thisRegion.first,
                        new FnacListAdapter(context, fnacListItemLayout, thisRegion.second));
            }

            return adapter;
        }
    }
}
