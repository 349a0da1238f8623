/*
 * JAXB-mapped value with root element "more" that carries a block of page HTML and a boolean flag
 * named more. Access is by field, so JAXB reads and writes the two fields directly, and the
 * no-argument constructor lets JAXB create instances when unmarshalling.
 */
package com.brineren.confluence.adhoclists.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "more")
@XmlAccessorType(XmlAccessType.FIELD)
public class MorePages {

    private String pagesHtml;
    private boolean more;

    public MorePages() {
    }

    public MorePages(String pagesHtml, boolean more) {
        this.pagesHtml = pagesHtml;
        this.more = more;
    }

    public String getPagesHtml() {
        return pagesHtml;
    }

    public boolean isMore() {
        return more;
    }

    public void setPagesHtml(String pagesHtml) {
        this.pagesHtml = pagesHtml;
    }

    public void setMore(boolean more) {
        this.more = more;
    }
}
