package com.zaltator;

/**
 * A contact chosen in the web app: a Zaltator user (user id) or a phone contact (phone number).
 */
public class ContactItem
{
    private final String name;
    private final String uri;
    /**
     * Null until set. A Zaltator user gets a user id, and a phone contact gets a phone number.
     */
    private String userId;
    private String phoneNumber;

    public ContactItem(final String name, final String uri)
    {
        this.name = name;
        this.uri = uri;
    }

    public String getName()
    {
        return name;
    }

    public String getUri()
    {
        return uri;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(final String userId)
    {
        this.userId = userId;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(final String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }
}
