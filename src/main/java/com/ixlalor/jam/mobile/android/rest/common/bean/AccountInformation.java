/*
 * Holds an account's id, type and list of root ids, filled by pulling them from an XML stream. It
 * also saves the same three things in plain SharedPreferences under fixed keys, with one indexed
 * key per root id. The pref_item_root_number key doubles as a presence flag: loadFromPreferences
 * returns null when it is absent, and deleteFromPreference reads it to know how many indexed keys
 * to remove.
 */
package com.ixlalor.jam.mobile.android.rest.common.bean;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;

public class AccountInformation implements Serializable
{

	private static final long serialVersionUID = -9014177482260115527L;

	private int id;
	private String accountType;
	private long[] rootIds = new long[0];

	public int getAccountId()
	{
		return id;
	}

	public String getAccountType()
	{
		return accountType;
	}

	public long[] getRootIds()
	{
		// Returns a copy, so callers cannot change the stored array.
		return Arrays.copyOf(rootIds, rootIds.length);
	}

	/**
	 * Reads until END_DOCUMENT; an id tag sets the account id unless it sits inside item_root,
	 * where its value is added to the root list instead. Example:
	 * <id>7</id><type>T</type><item_root><id>10</id><id>11</id></item_root> gives id 7, type "T"
	 * and rootIds {10, 11}. A non-numeric id throws NumberFormatException, which is rethrown
	 * wrapped in RuntimeException, while I/O errors pass through unchanged.
	 */
	public void fillFromXml(XmlPullParser parser) throws IOException
	{
		try
		{
			int eventType;
			String tag;
			boolean rootMode = false;
			final ArrayList<Long> rootList = new ArrayList<Long>();
			do
			{
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG)
				{
					tag = parser.getName();
					if ("id".equals(tag))
					{
						// Inside an item_root node, ids are root ids
						if (!rootMode)
						{
							id = Integer.valueOf(parser.nextText());
						}
						else
						{
							rootList.add(Long.valueOf(parser.nextText()));
						}
					}
					else if ("item_root".equals(tag))
					{
						rootMode = true;
					}
					else if ("type".equals(tag))
					{
						accountType = parser.nextText();
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					if ("item_root".equals(parser.getName()))
					{
						rootMode = false;
					}
				}
			}
			while (eventType != XmlPullParser.END_DOCUMENT);
			// rootIds is replaced only after the whole document parses, so an exception leaves the
			// previous array in place even if id or accountType have already changed.
			rootIds = new long[rootList.size()];
			int i = 0;
			for (final long rootId : rootList)
			{
				rootIds[i++] = rootId;
			}
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static AccountInformation loadFromPreferences(SharedPreferences preferences)
	{
		AccountInformation ai;

		// A count of -1 means nothing was saved, so null is returned; when a count is present, a
		// missing account id or root id reads back as -1.
		final int nb = preferences.getInt("pref_item_root_number", -1);
		if (nb < 0)
		{
			ai = null;
		}
		else
		{
			ai = new AccountInformation();
			ai.accountType = preferences.getString("pref_account_type", null);
			ai.id = preferences.getInt("pref_item_account_id", -1);
			ai.rootIds = new long[nb];
			for (int i = 0; i < nb; i++)
			{
				ai.rootIds[i] = preferences.getLong("pref_item_root_id_" + i, -1);
			}
		}
		return ai;
	}

	public static void saveAccountInformationsInPreferences(AccountInformation ai, SharedPreferences preferences)
	{
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pref_account_type", ai.accountType);
		editor.putInt("pref_item_account_id", ai.id);
		editor.putInt("pref_item_root_number", ai.rootIds.length);
		for (int i = 0; i < ai.rootIds.length; i++)
		{
			editor.putLong("pref_item_root_id_" + i, ai.rootIds[i]);
		}
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public static void deleteFromPreference(SharedPreferences preferences)
	{
		final SharedPreferences.Editor editor = preferences.edit();
		editor.remove("pref_account_type");
		editor.remove("pref_item_account_id");
		// The count is read from the stored preferences before its own removal is committed, so
		// each indexed key written by the last save is removed; with no count the loop runs zero
		// times.
		final int nb = preferences.getInt("pref_item_root_number", -1);
		for (int i = 0; i < nb; i++)
		{
			editor.remove("pref_item_root_id_" + i);
		}
		editor.remove("pref_item_root_number");
		editor.commit();
	}
}
