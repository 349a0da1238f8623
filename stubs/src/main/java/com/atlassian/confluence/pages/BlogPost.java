// Stand-in for the host type com.atlassian.confluence.pages.BlogPost: a dated news item of a space.
package com.atlassian.confluence.pages;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BlogPost extends AbstractPage {
    public static final String CONTENT_TYPE = "blogpost";

    @Override
    public String getType() { return CONTENT_TYPE; }

    @Override
    public String getUrlPath() { return "/pages/viewpage.action?pageId=" + getId(); }

    /** A link to the blog post in wiki markup: [KEY:/yyyy/MM/dd/title]. */
    @Override
    public String getLinkWikiMarkup() { return "[" + getSpaceKey() + ":" + toDatePath(getCreationDate()) + "/" + getTitle() + "]"; }

    /** The date part of a blog post's path, e.g. "/2024/05/31". */
    public static String toDatePath(Date date) {
        return new SimpleDateFormat("/yyyy/MM/dd").format(date);
    }

    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
