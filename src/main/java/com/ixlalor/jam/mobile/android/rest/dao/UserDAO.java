package com.ixlalor.jam.mobile.android.rest.dao;

import com.ixlalor.jam.mobile.android.rest.common.bean.User;

/**
 * User DAO to handle users persistence
 */
public interface UserDAO extends JamDAO<User> {

}
