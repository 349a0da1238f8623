/*
 * A user's name, email and picture link for REST responses; the two-argument constructor leaves
 * profilePictureUrl null until code assigns it.
 */
package com.brineren.confluence.boards.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "userInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserInfo {

    public String fullname;
    public String email;
    public String profilePictureUrl;

    public UserInfo() {
    }

    public UserInfo(String fullname, String email) {
        this.fullname = fullname;
        this.email = email;
    }
}
