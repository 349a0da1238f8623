package standin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

/** The $helper of web fragments shown on a page view: the page and its space. */
public class Helper {
    private final AbstractPage page;

    Helper(AbstractPage page) { this.page = page; }

    public AbstractPage getPage() { return page; }

    public Space getSpace() { return page == null ? null : page.getSpace(); }

    public String getSpaceKey() { return page == null ? null : page.getSpaceKey(); }

    public String getSpaceName() { return getSpace() == null ? null : getSpace().getName(); }
}
