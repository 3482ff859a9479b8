package com.ixlalor.jam.mobile.android.tablet.ui.widget;

import android.support.v4.view.PagerAdapter;

/**
 * Adapter of a {@link GalleryViewPager}. The pages are plain views that the adapter adds to and
 * removes from the pager itself, through the View-container methods: instantiateItem(View, int),
 * destroyItem(View, int, Object), setPrimaryItem(View, int, Object), and startUpdate(View) /
 * finishUpdate(View) around each update of the pages. After notifyDataSetChanged() the pager
 * asks getItemPosition() again for every page, and POSITION_NONE removes the page.
 */
public abstract class GalleryPagerAdapter extends PagerAdapter {
}
