package com.ixrorio.hsp.util.contact;

/**
 * One person of the address book: a name and a phone number.
 */
public class AddressBookPersonalInfo {
    /**
     * Set once in the constructor; the constructor does not check for null.
     */
    private final String mName;
    private final String mPhoneNo;

    public AddressBookPersonalInfo(String name, String phoneNo) {
        mName = name;
        mPhoneNo = phoneNo;
    }

    public String getName() {
        return mName;
    }

    public String getPhoneNo() {
        return mPhoneNo;
    }
}
