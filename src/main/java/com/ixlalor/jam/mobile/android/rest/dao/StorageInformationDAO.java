package com.ixlalor.jam.mobile.android.rest.dao;

import com.ixlalor.jam.mobile.android.rest.common.bean.StorageInformation;

/**
 * {@link JamDAO} for the {@link StorageInformation} object.
 * 
 */
public interface StorageInformationDAO extends JamDAO<StorageInformation> {

}
