/*
 * Serializable account record holding the logged-in identity, credentials, workspace, root folder
 * id and profile fields. getRootItem builds a key item from the user id and root id and asks the
 * item DAO for the cached copy, falling back to a fresh root folder only when the cache misses.
 * isContact switches that lookup to a fixed virtual root. The copy constructor duplicates every
 * field, so a caller can edit the copy without touching the original.
 */
package com.ixlalor.jam.mobile.android.rest.common.bean;

import com.ixlalor.jam.mobile.android.rest.common.Configuration;
import com.ixlalor.jam.mobile.android.rest.common.utils.JamUtils;
import com.ixlalor.jam.mobile.android.rest.dao.DAOFactory;

import java.io.Serializable;

/**
 * An account of the server: who is logged in, its root folder and its profile.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 5286413795561402117L;

    public enum AccountType {
        USER, CONTACT
    }

    private int userId;
    /**
     * Defaults to USER, so an account built with either short constructor counts as a full user
     * until setAccounType changes it.
     */
    private AccountType accountType = AccountType.USER;
    private long rootItemId;
    private String login;
    private String password;
    private String workspace;
    private String email;
    private String firstname;
    private String lastname;
    private String phone;
    private String company;
    private String address;
    private String city;
    private String zipcode;
    private String country;

    public User() {
    }

    public User(int userId) {
        this.userId = userId;
    }

    /**
     * Field-by-field copy; the strings and the enum are immutable, so the copy shares nothing that
     * can be changed through the original.
     */
    public User(User other) {
        userId = other.userId;
        accountType = other.accountType;
        rootItemId = other.rootItemId;
        login = other.login;
        password = other.password;
        workspace = other.workspace;
        email = other.email;
        firstname = other.firstname;
        lastname = other.lastname;
        phone = other.phone;
        company = other.company;
        address = other.address;
        city = other.city;
        zipcode = other.zipcode;
        country = other.country;
    }

    public boolean isContact() {
        return accountType == AccountType.CONTACT;
    }

    /**
     * The root folder of the account: the stored one when the cache holds it, else a new item
     * under no parent (-1), so that JamUtils.isRootFolder is true for it. For a contact, the
     * root is the virtual folder -999 holding the folders shared with it.
     */
    public Item getRootItem() {
        // For a contact the id is -999 whatever rootItemId holds, so a contact with rootItemId 500
        // still looks up item -999.
        Item root = new Item(isContact() ? -999L : rootItemId, -1L, -1L, userId);
        // A cache hit wins over the defaults below, so a stored root keeps its stored name and
        // content type.
        Item stored = DAOFactory.getItemDAO().get(root);
        if (stored != null) {
            return stored;
        }
        // Only a root missing from the cache gets these defaults; the item is new on each call and
        // this method does not save it.
        root.setFolder(true);
        root.setContentType(JamUtils.ROOT_FOLDER_TYPE);
        root.setName(Configuration.getDefaultRootName());
        return root;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public AccountType getAccounType() {
        return accountType;
    }

    public void setAccounType(AccountType accountType) {
        this.accountType = accountType;
    }

    public long getRootItemId() {
        return rootItemId;
    }

    public void setRootItemId(long rootItemId) {
        this.rootItemId = rootItemId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String toString() {
        // Leaves the password and profile fields out, so a logged User shows only its identity,
        // workspace, type and root id.
        return "User [userId=" + userId + ", login=" + login + ", workspace=" + workspace + ", type=" + accountType
                + ", rootItemId=" + rootItemId + "]";
    }
}
