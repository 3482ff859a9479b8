/*
 * Gives StorageInformationDAO a SharedPreferences backing. insert and update write all three
 * values in one editor commit, delete removes them, and get builds a fresh object from whatever is
 * stored.
 */
package com.ixlalor.jam.mobile.android.rest.dao.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlalor.jam.mobile.android.rest.common.bean.StorageInformation;
import com.ixlalor.jam.mobile.android.rest.dao.StorageInformationDAO;

/**
 * Keeps one StorageInformation as three longs in the "IXLALOR_JAM_PREF" preferences file. The
 * argument to get and delete is ignored.
 */
public class StorageInformationDAOPreferences implements StorageInformationDAO {

    private static final String PREF_STORAGE_AVAILABLE = "PREF_STORAGE_AVAILABLE";

    private static final String PREF_STORAGE_USED = "PREF_STORAGE_USED";

    private static final String PREF_STORAGE_TOTAL = "PREF_STORAGE_TOTAL";

    private final Context context;

    public StorageInformationDAOPreferences(Context context) {
        this.context = context;
    }


    @Override
    public StorageInformation insert(StorageInformation object) {
        // Insert is the same as update, so inserting when values already exist simply overwrites
        // them.
        return update(object);
    }

    @Override
    public boolean delete(StorageInformation object) {
        // The preferences file name is repeated in each method, and all of them must use the same
        // name to see the same values.
        final SharedPreferences settings = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.remove(PREF_STORAGE_TOTAL);
        editor.remove(PREF_STORAGE_AVAILABLE);
        editor.remove(PREF_STORAGE_USED);
        editor.commit();
        // Reports true whatever commit returns.
        return true;
    }

    @Override
    public StorageInformation update(StorageInformation object) {
        final SharedPreferences settings = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PREF_STORAGE_TOTAL, object.getTotal());
        editor.putLong(PREF_STORAGE_AVAILABLE, object.getAvailable());
        editor.putLong(PREF_STORAGE_USED, object.getUsed());
        // commit writes synchronously, so a get right after this call sees the new values.
        editor.commit();
        return object;
    }

    @Override
    public StorageInformation get(StorageInformation object) {
        final StorageInformation result = new StorageInformation();
        final SharedPreferences settings = context.getSharedPreferences("IXLALOR_JAM_PREF", Context.MODE_PRIVATE);
        // Missing keys read as 0, so get before any update or after delete returns a
        // StorageInformation with all three values at zero.
        result.setTotal(settings.getLong(PREF_STORAGE_TOTAL, 0L));
        result.setAvailable(settings.getLong(PREF_STORAGE_AVAILABLE, 0L));
        result.setUsed(settings.getLong(PREF_STORAGE_USED, 0L));
        return result;
    }
}
