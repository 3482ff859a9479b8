/*
 * Serializable pair of a count and a folder id, held in public mutable fields.
 */
package com.ixlalor.jam.mobile.android.rest.common.bean;

import java.io.Serializable;

public class CountedItem implements Serializable {

	private static final long serialVersionUID = 7941149145797333560L;

	public int count;
	public long folderId;

}
