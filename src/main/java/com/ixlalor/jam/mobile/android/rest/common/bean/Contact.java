/*
 * Models an address-book contact: names, type, company and postal details, login credentials, a
 * numeric status and five permission flags. It is filled from an XML element by fillFromXml or set
 * field by field. equals and hashCode identify a contact by the pair of accountId and id, while
 * compareTo and the one-letter grouping label from getLabel use the first and last names. The
 * static helpers turn status codes and contact type strings into string resource ids and return -1
 * for any value they do not know.
 */
package com.ixlalor.jam.mobile.android.rest.common.bean;

import android.content.Context;
import android.text.TextUtils;

import com.ixlalor.jam.mobile.android.rest.R;
import com.ixlalor.jam.mobile.android.rest.common.Configuration;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class Contact implements Serializable, ItemWithLabel<Contact>
{
	public static final String TYPE_CONTACT = "CONTACT";
	public static final String TYPE_CONTACT_EXTERN = "CONTACT_EXTERN";
	public static final String TYPE_CONTACT_PUBLIC = "CONTACT_PUBLIC";

	/**
	 * In getResourceIdForStatus, statuses 1 and 3 both map to the opened string and statuses 2 and
	 * 4 both map to the closed string.
	 */
	public static final int STATUS_OPENED = 1;
	private static final int STATUS_OPENED_2 = 3;
	public static final int STATUS_CLOSED = 2;
	private static final int STATUS_CLOSED_2 = 4;

	private static final long serialVersionUID = 7848943816154856623L;

	/**
	 * -1 marks a contact whose id has not been set or parsed.
	 */
	private int id = -1;
	private int accountId;
	/**
	 * Names start as empty strings because compareTo and getLabel call methods on them directly.
	 */
	private String firstname = "";
	private String lastname = "";
	private String jamType;
	private String corporation;
	private String role;
	private String department;
	private String address;
	private String city;
	private String zipcode;
	private String country;
	private String tel;
	private String mail;
	private String login;
	private String password;
	private int status;
	private Configuration.AddressbookEntryType addressbookEntryType;

	// Right management
	private boolean permRead = false;
	private boolean permWrite = false;
	private boolean permDelete = false;
	private boolean permShare = false;
	private boolean permModify = false;

	/**
	 * Restates the field initialisers: id -1 and all permissions false.
	 */
	public Contact()
	{
		this.id = -1;

		this.permRead = false;
		this.permWrite = false;
		this.permDelete = false;
		this.permShare = false;
		this.permModify = false;
	}

	/**
	 * Copies every field, including the permission flags; the String fields are immutable, so
	 * sharing them between copies is harmless.
	 */
	public Contact(Contact from)
	{
		this.id = from.id;
		this.accountId = from.accountId;
		this.firstname = from.firstname;
		this.lastname = from.lastname;
		this.jamType = from.jamType;
		this.corporation = from.corporation;
		this.role = from.role;
		this.department = from.department;
		this.address = from.address;
		this.city = from.city;
		this.zipcode = from.zipcode;
		this.country = from.country;
		this.tel = from.tel;
		this.mail = from.mail;
		this.login = from.login;
		this.password = from.password;
		this.status = from.status;
		this.addressbookEntryType = from.addressbookEntryType;

		this.permDelete = from.permDelete;
		this.permRead = from.permRead;
		this.permWrite = from.permWrite;
		this.permModify = from.permModify;
		this.permShare = from.permShare;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public void setAccountId(int accountId)
	{
		this.accountId = accountId;
	}

	public String getFirstname()
	{
		return firstname;
	}

	public void setFirstname(String firstname)
	{
		this.firstname = firstname;
	}

	public String getLastname()
	{
		return lastname;
	}

	public void setLastname(String lastname)
	{
		this.lastname = lastname;
	}

	public String getType()
	{
		return jamType;
	}

	public void setType(String type)
	{
		this.jamType = type;
	}

	/**
	 * Reads the corporation field that setCompany writes.
	 */
	public String getCompagny()
	{
		return corporation;
	}

	public void setCompany(String company)
	{
		this.corporation = company;
	}

	public String getRole()
	{
		return role;
	}

	public void setRole(String role)
	{
		this.role = role;
	}

	public String getDepartment()
	{
		return department;
	}

	public void setDepartment(String department)
	{
		this.department = department;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getZipcode()
	{
		return zipcode;
	}

	public void setZipcode(String zipcode)
	{
		this.zipcode = zipcode;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getPhoneNumber()
	{
		return tel;
	}

	public void setPhoneNumber(String tel)
	{
		this.tel = tel;
	}

	public String getEmail()
	{
		return mail;
	}

	public void setEmail(String mail)
	{
		this.mail = mail;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin(String login)
	{
		this.login = login;
	}

	public String getPassword()
	{
		return this.password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public boolean hasReadPermission()
	{
		return permRead;
	}

	public boolean hasWritePermission()
	{
		return permWrite;
	}

	public boolean hasModifyPermission()
	{
		return permModify;
	}

	public boolean hasDeletePermission()
	{
		return permDelete;
	}

	public boolean hasSharePermission()
	{
		return permShare;
	}

	public void setReadPermission(boolean permRead)
	{
		this.permRead = permRead;
	}

	public void setWritePermission(boolean permWrite)
	{
		this.permWrite = permWrite;
	}

	public void setModifyPermission(boolean permModify)
	{
		this.permModify = permModify;
	}

	public void setDeletePermission(boolean permDelete)
	{
		this.permDelete = permDelete;
	}

	public void setSharePermission(boolean permShare)
	{
		this.permShare = permShare;
	}

	public Configuration.AddressbookEntryType getAddressbookEntryType()
	{
		return addressbookEntryType;
	}

	public void setAddressbookEntryType(Configuration.AddressbookEntryType addressbookEntryType)
	{
		this.addressbookEntryType = addressbookEntryType;
	}

	public String getDisplayName()
	{
		// Falls back to the email, which may be null, only when both names are empty; otherwise it
		// joins the names with one space, so firstname "" and lastname "Doe" give " Doe".
		if (TextUtils.isEmpty(this.firstname) && TextUtils.isEmpty(this.lastname))
		{
			return this.mail;
		}
		else
		{
			return this.firstname + " " + this.lastname;
		}
	}

	@Override
	public String toString()
	{
		// Lists only the identity and name fields, leaving out contact details and credentials.
		return "Contact [id=" + id + ", accountId=" + accountId + ", firstname=" + firstname + ", lastname="
				+ lastname + ", addressbookEntryType=" + addressbookEntryType + "]";
	}

	/**
	 * Only id fields and accountId field are considered to get the hash code.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Example: accountId 2 and id 5 give 31 * (31 * 1 + 2) + 5 = 1028.
		result = prime * result + accountId;
		result = prime * result + id;
		return result;
	}

	/**
	 * Two contact object are considered equal if both account id and id are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Requires an exact class match, so an instance of a subclass never equals a plain
		// Contact.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final Contact other = (Contact) obj;
		if (accountId != other.accountId)
		{
			return false;
		}
		if (id != other.id)
		{
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(Contact another)
	{
		// Compares first names ignoring case, then last names; accountId and id play no part, so
		// two different contacts with the same names compare as 0.
		int comparison = firstname.compareToIgnoreCase(another.firstname);
		if (comparison == 0)
		{
			comparison = lastname.compareToIgnoreCase(another.lastname);
		}
		return comparison;
	}

	@Override
	public String getLabel()
	{
		// Upper-cases, in the default locale, the first letter of the first name, else the first
		// letter of the last name, else returns an empty string; firstname "" and lastname
		// "martin" give "M".
		return firstname.length() > 0 ? Character.toString(firstname.charAt(0)).toUpperCase(Locale.getDefault())
				: lastname.length() > 0 ? Character.toString(lastname.charAt(0)).toUpperCase(Locale.getDefault()) : "";
	}

	/**
	 * Return the String resource id corresponding to a status code
	 * 
	 * @param contractStatus
	 * @param context
	 * @return the String resource id corresponding to a status code, -1 if the code is
	 *         unknown
	 */
	public static int getResourceIdForStatus(int contractStatus, Context context)
	{
		// Example: status 3 returns the same resource as 1, while 0 or 5 return -1.
		switch (contractStatus)
		{
			case STATUS_OPENED:
				return R.string.STATUS_OPENED;
			case STATUS_CLOSED:
				return R.string.STATUS_CLOSED;
			case STATUS_OPENED_2:
				return R.string.STATUS_OPENED;
			case STATUS_CLOSED_2:
				return R.string.STATUS_CLOSED;
			default:
				return -1;
		}
	}

	/**
	 * Return the String resource id corresponding to a contact type
	 * 
	 * @param contactType
	 * @param context
	 * @return the String resource id corresponding to a contact type, -1 if the type is
	 *         unknown
	 */
	public static int getResourceIdForContactType(String contactType, Context context)
	{
		// Matching is exact and case-sensitive; a null contactType throws NullPointerException.
		if (contactType.equals(Contact.TYPE_CONTACT))
		{
			return R.string.CONTACT;
		}
		else if (contactType.equals(Contact.TYPE_CONTACT_EXTERN))
		{
			return R.string.EXTERN_CONTACT;
		}
		else if (contactType.equals(Contact.TYPE_CONTACT_PUBLIC))
		{
			return R.string.PUBLIC_CONTACT;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Fill a contact from a XML parser
	 * 
	 * @param parser
	 *            The XML parser
	 * @param isGridContactList
	 *            When true, only the basic fields are parsed
	 * @throws IOException
	 */
	public void fillFromXml(XmlPullParser parser, boolean isGridContactList) throws IOException
	{
		try
		{
			int eventType;
			String tag;
			// Reads events until the closing contact or contactgroup tag, or the end of the
			// document, so it can start inside one contact element and stops with the parser on
			// that element's end tag.
			do
			{
				eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG)
				{
					tag = parser.getName();
					if ("id".equals(tag))
					{
						// nextText consumes the element's text and its end tag, so END_TAG events
						// for these leaf fields never reach the end-tag check below.
						id = Integer.valueOf(parser.nextText());
					}
					else if ("name".equals(tag))
					{
						lastname = parser.nextText();
						if (lastname != null)
						{
							lastname = lastname.trim();
						}
					}
					else if ("firstname".equals(tag))
					{
						firstname = parser.nextText();
						if (firstname != null)
						{
							firstname = firstname.trim();
						}
					}
					else if ("mail".equals(tag))
					{
						mail = parser.nextText();
					}
					else if ("type".equals(tag))
					{
						jamType = parser.nextText();
					}
					// Detailed fields
					if (!isGridContactList)
					{
						if ("accountid".equals(tag))
						{
							accountId = Integer.valueOf(parser.nextText());
						}
						else if ("society".equals(tag))
						{
							corporation = parser.nextText();
						}
						else if ("functions".equals(tag))
						{
							role = parser.nextText();
						}
						else if ("department".equals(tag))
						{
							department = parser.nextText();
						}
						else if ("address".equals(tag))
						{
							address = parser.nextText();
						}
						else if ("city".equals(tag))
						{
							city = parser.nextText();
						}
						else if ("zipcode".equals(tag))
						{
							zipcode = parser.nextText();
						}
						else if ("country".equals(tag))
						{
							country = parser.nextText();
						}
						else if ("tel".equals(tag))
						{
							tel = parser.nextText();
						}
						else if ("login".equals(tag))
						{
							login = parser.nextText();
						}
						else if ("passwd".equals(tag))
						{
							final String pwdRaw = parser.nextText();
							if (pwdRaw.length() == 0)
							{
								password = pwdRaw;
							}
							else
							{
								final int startWithHash = pwdRaw.indexOf("://");
								password = startWithHash < 0 ? pwdRaw : pwdRaw.substring(startWithHash + 3);
							}
						}
						else if ("status".equals(tag))
						{
							// A non-numeric status, like a non-numeric id or accountid, throws
							// NumberFormatException, which the catch below wraps in
							// RuntimeException.
							status = Integer.valueOf(parser.nextText());
						}
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					final String tagParsing = parser.getName();
					if ("contact".equals(tagParsing))
					{
						break;
					}
					else if ("contactgroup".equals(tagParsing))
					{
						break;
					}
				}
			}
			while (eventType != XmlPullParser.END_DOCUMENT);
		}
		catch (IOException ioe)
		{
			// I/O errors are rethrown unchanged; every other exception, including
			// XmlPullParserException, is wrapped so the method declares only IOException.
			throw ioe;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
