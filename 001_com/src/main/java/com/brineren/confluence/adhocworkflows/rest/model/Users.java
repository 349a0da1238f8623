/*
 * Wraps a user list under a single users root element.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A list of users.
 */
@XmlRootElement(name = "users")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class Users
{
    private List<User> users;

    /**
     * The default constructor starts with an empty list; the other keeps the list it is given,
     * which may be null.
     */
    public Users()
    {
        this(new ArrayList<User>());
    }

    public Users(List<User> users)
    {
        this.users = users;
    }

    public List<User> getUsers() { return users; }
}
