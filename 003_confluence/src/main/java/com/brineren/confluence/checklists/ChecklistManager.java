/*
 * Builds checklists from Confluence pages and reads and writes their cell values under the current
 * user's permissions. createChecklist picks a target space and an optional parent page. It then
 * gathers pages by CQL search, over the whole space or over the parent's descendants, with an
 * optional label and depth filter and a cap at the system maximum. Rows the user cannot view are
 * dropped and rows they cannot edit are marked read-only. Cell handlers reach this manager through
 * static setters called in the constructor. They use its label and value methods, which check
 * permissions, record changes in the change log and move values in the older property format into
 * metadata on first read.
 */
package com.brineren.confluence.checklists;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.ExcerptHelper;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.UserManager;
import com.atlassian.user.search.page.Pager;
import com.brineren.confluence.changelog.ChangeLogManager;
import com.brineren.confluence.checklists.content.ComalaPropertiesSetManager;
import com.brineren.confluence.checklists.macro.ChecklistMacro;
import com.brineren.confluence.checklists.model.Checklist;
import com.brineren.confluence.checklists.model.Column;
import com.brineren.confluence.checklists.model.Row;
import com.brineren.confluence.utils.ChecklistUtils;
import com.brineren.confluence.utils.MetadataSerializer;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * afterPropertiesSet must run before getPageExcerpt is used, because the excerpt helper is fetched
 * from the container there rather than passed to the constructor.
 */
public class ChecklistManager implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(ChecklistManager.class);

    /**
     * Upper bound on the users getUsers returns; a larger group raises an exception instead of
     * giving a truncated list.
     */
    public static final int MAX_USERS = 60;
    /**
     * Prefix of the content property keys used by the older value format; makeKey puts it in front
     * of an id built by makeId.
     */
    private static final String KEY_PREFIX = "com.brineren.checklist-attribute:";
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final LabelManager labelManager;
    private final ChangeLogManager changeLogManager;
    private final ComalaPropertiesSetManager contentPropertyManager;
    private final UserManager userManager;
    private final GroupManager groupManager;
    private final WikiStyleRenderer wikiStyleRenderer;
    private final MetadataSerializer metadataSerializer;
    private final Renderer viewRenderer;
    private final XhtmlContent xhtmlContent;
    private final AccessModeService accessModeService;
    private final CQLSearchService cqlSearchService;

    /**
     * Not final: afterPropertiesSet assigns it, so it is null until the container has finished
     * setting up this bean.
     */
    private ExcerptHelper excerptHelper;

    public ChecklistManager(PageManager pageManager, PermissionManager permissionManager, LabelManager labelManager,
                            ChangeLogManager changeLogManager, ComalaPropertiesSetManager contentPropertyManager,
                            UserManager userManager, GroupManager groupManager, WikiStyleRenderer wikiStyleRenderer,
                            MetadataSerializer metadataSerializer, Renderer viewRenderer, XhtmlContent xhtmlContent,
                            AccessModeService accessModeService, CQLSearchService cqlSearchService) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.labelManager = labelManager;
        // Static registration: Column and the cell handlers read these collaborators through
        // static accessors, so the handlers depend on this constructor having run.
        Column.setLabelManager(labelManager);
        this.changeLogManager = changeLogManager;
        this.contentPropertyManager = contentPropertyManager;
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.metadataSerializer = metadataSerializer;
        this.viewRenderer = viewRenderer;
        this.xhtmlContent = xhtmlContent;
        CellHandler.setXhtmlContent(xhtmlContent);
        this.accessModeService = accessModeService;
        this.cqlSearchService = cqlSearchService;
        CellHandler.setChecklistManager(this);
    }

    /**
     * Example: with querySpaceKey blank and the macro on a page in space DOC, the search runs in
     * DOC. If parentTitle is null or names no page there, every page in the space is a candidate
     * instead of a subtree. Permission filtering runs after the search cap, so a capped search can
     * still yield fewer visible rows.
     */
    public Checklist createChecklist(SpaceContentEntityObject entity, String name, String stylesheetClass, String sortKey,
                                     String parentTitle, String labelName, String querySpaceKey, int depth, boolean childrenOnly,
                                     List columns) {
        String targetedSpaceKey = StringUtils.isNotBlank(querySpaceKey) ? querySpaceKey : entity.getSpaceKey();
        Page parent = getPageByTitleAndSpace(targetedSpaceKey, parentTitle);
        List<Page> pages = getChecklistPages(parent, labelName, depth, childrenOnly, targetedSpaceKey);
        Checklist checklist = new Checklist(entity, name, sortKey, stylesheetClass, pages, columns);
        checklist = setAccessPermissions(checklist);
        return checklist;
    }

    /**
     * A resolved parent switches the search to that parent's descendants and applies depth and
     * childrenOnly; without one, both are ignored and the whole space is searched.
     */
    private List<Page> getChecklistPages(Page parent, String labelName, int depth, boolean childrenOnly, String targetedSpaceKey) {
        Label label = getLabel(labelName);
        List<Page> pages;

        if(parent != null){
            pages = getChildrenPages(parent, label, depth, childrenOnly) ;
        } else {
            pages = getSpacePages(targetedSpaceKey, label);
        }

        return pages;
    }

    /**
     * A blank name yields null, meaning no label filter. An unknown name still produces a Label
     * built from the name, so the CQL clause filters by that name instead of the filter being
     * dropped.
     */
    private Label getLabel(String labelName){
        Label label = null;
        if (StringUtils.isNotBlank(labelName)) {
            label = labelManager.getLabel(labelName);
            if (label == null) {
                label = new Label(labelName);
            }
        }
        return label;
    }

    /**
     * Keeps only items that are Page instances and whose isCurrent is true; other labelable
     * content and pages failing isCurrent are discarded.
     */
    private List<Page> removeContentsThatAreNotActivePages(List<Labelable> contentList){
        List<Page> pages = new ArrayList<Page>();
        for (Labelable labelableItem : contentList) {
            if (labelableItem instanceof Page && ((Page) labelableItem).isCurrent()) {
                pages.add((Page) labelableItem);
            }
        }
        return pages;
    }
    /**
     * Changes the checklist in place and returns the same object. Rows the user cannot view are
     * removed, and viewable rows without edit permission are flagged read-only. Removal goes
     * through the iterator so the rows are not altered behind the loop.
     */
    private Checklist setAccessPermissions(Checklist checklist) {
        Iterator i = checklist.getRows().iterator();
        while (i.hasNext()) {
            Row row = (Row) i.next();
            if (canView(row.getPage())) {
                if (!canEdit(row.getPage())) {
                    row.setReadOnly(true);
                }
            } else {
                i.remove();
            }
        }
        return checklist;
    }

    /**
     * Checks the EDIT permission for the current thread's user inside
     * AccessModeService.withReadOnlyAccessExemption, which takes the work to run as a Callable.
     */
    public boolean canEdit(SpaceContentEntityObject entity) {
        return accessModeService.withReadOnlyAccessExemption(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, entity);
            }
        });
    }

    private boolean canView(SpaceContentEntityObject entity) {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, entity);
    }

    /**
     * Shared guard for the methods that change data. When editing is not allowed it logs the user
     * and entity and returns false, so callers skip the change quietly instead of throwing.
     */
    private boolean checkEditPermissionAndLogViolation(SpaceContentEntityObject entity) {
        if (canEdit(entity)) {
            return true; // good
        } else {
            log.error(AuthenticatedUserThreadLocal.get() + " cannot modify " + entity);
            return false; // bad
        }
    }

    /**
     * Same pattern as the edit guard, used before reading values, excerpts or rendered content;
     * callers return an empty string when it fails.
     */
    private boolean checkViewPermissionAndLogViolation(SpaceContentEntityObject entity) {
        if (canView(entity)) {
            return true; // good
        } else {
            log.error(AuthenticatedUserThreadLocal.get() + " cannot view " + entity);
            return false; // bad
        }
    }

    // escapes backslashes and double quotes for use inside a quoted CQL string
    private static String escapeCqlString(String value) {
        // Backslashes are doubled first; reversing the order would also double the backslashes
        // just added before quotes. Example: ab"c becomes ab\"c, and a\b becomes a\\b.
        return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "\"", "\\\"");
    }

    /**
     * Pages through CQL results CQL_QUERY_PAGE_SIZE at a time until the service reports no more or
     * the collected count reaches the system maximum.
     */
    private List<Page> getSpacePages(String targetedSpaceKey, @Nullable Label label) {
        if (log.isDebugEnabled())
            log.debug("Space: " + targetedSpaceKey + " label:" + (label != null ? label.getName() : "null"));

        List<Page> pages = new ArrayList<>();
        List<Long> pagesIds = new ArrayList<>();
        StringBuilder cqlQuery = new StringBuilder("type = page AND space = \"" + escapeCqlString(targetedSpaceKey) + "\"");
        if(label != null)
            cqlQuery.append(" AND label = \"" + escapeCqlString(label.getName()) + "\"");
        int startPaginationFrom = 0;
        PageResponse<Content> pageResponse;

        do {
            pageResponse = cqlSearchService.searchContent(cqlQuery.toString(), new SimplePageRequest(startPaginationFrom, ChecklistUtils.CQL_QUERY_PAGE_SIZE) );
            Set<Long> contentIds = new HashSet<>();
            for(Content content : pageResponse.getResults() ) {
                contentIds.add(content.getId().asLong());
            }
            // IDs already collected are removed before loading, so a page returned in two batches
            // is added once; the offset still advances by the raw result count.
            contentIds.removeAll(pagesIds);
            pages.addAll(pageManager.getPages(contentIds));
            pagesIds.addAll(contentIds);
            startPaginationFrom = startPaginationFrom + pageResponse.size();
        } while( pageResponse.hasMore() && pages.size() < ChecklistUtils.getSystemMaxPageResults());


        // max page results reached
        if (pages.size() >= ChecklistUtils.getSystemMaxPageResults()) {
            // Reaching the limit exactly also sets the flag. Truncation is needed because the last
            // batch can push the total past the maximum. Example: with a maximum of 500 and
            // batches of 200, totals run 200, 400, 600 and the first 500 are kept.
            ChecklistMacro.reportLimitHitFlag.set(true);
            pages = new ArrayList<>(pages.subList(0, ChecklistUtils.getSystemMaxPageResults()));
        }
        return pages;
    }

    /**
     * Searches all descendants of parent through the CQL ancestor clause and narrows them by
     * depth. Without childrenOnly, depth 0 keeps every descendant and a negative depth runs no
     * query and returns an empty list. Otherwise depth, forced to 1 by childrenOnly, is compared
     * with each result's ancestor count.
     */
    private List<Page> getChildrenPages(Page parent, @Nullable Label label, int depth, boolean childrenOnly) {
        if (log.isDebugEnabled())
            log.debug("Parent: " + parent.getDisplayTitle() + " label:" + (label != null ? label.getName() : "null") +
                    " depth:" + depth);

        List<Page> pages = new ArrayList<Page>();
        List<Long> pagesIds = new ArrayList<>();

        StringBuilder cqlQuery = new StringBuilder("type = page AND ancestor = \"" + parent.getIdAsString() + "\"");
        if(label != null)
            cqlQuery.append(" AND label = \"" + escapeCqlString(label.getName()) + "\"");
        PageResponse<Content> pageResponse = null;
        int startPaginationFrom = 0;
        do {
            Set<Long> contentIds = new HashSet<>();
            if (depth < 1 && !childrenOnly) {
                if (depth == 0) {
                    pageResponse = cqlSearchService.searchContent(cqlQuery.toString(), new SimplePageRequest(startPaginationFrom, ChecklistUtils.CQL_QUERY_PAGE_SIZE));
                    for(Content content : pageResponse.getResults() ) {
                        contentIds.add(content.getId().asLong());
                    }
                }
            } else {
                // The ancestors expansion is requested so each result carries its ancestor list
                // for the depth test below.
                pageResponse = cqlSearchService.searchContent(cqlQuery.toString(), new SimplePageRequest(startPaginationFrom, ChecklistUtils.CQL_QUERY_PAGE_SIZE), new Expansion("ancestors"));
                depth = childrenOnly ? 1 : depth;
                // Depth is made relative to the parent by adding the parent's own ancestor count.
                // Example: a parent with 2 ancestors and depth 1 gives 3, so a direct child (3
                // ancestors) is kept and a grandchild (4) is skipped.
                int effectiveDepth = parent.getAncestors() != null?depth + parent.getAncestors().size():depth;
                for(Content content : pageResponse.getResults() ) {
                    if (effectiveDepth >= content.getAncestors().size())
                        contentIds.add(content.getId().asLong());
                }
            }
            contentIds.removeAll(pagesIds);
            pages.addAll(pageManager.getPages(contentIds));
            pagesIds.addAll(contentIds);

            // pageResponse stays null only in the negative-depth branch; the loop condition then
            // ends after one pass with nothing collected.
            if (pageResponse != null)
                startPaginationFrom = startPaginationFrom + pageResponse.size();
        } while (pageResponse != null && pageResponse.hasMore() && pages.size() < ChecklistUtils.getSystemMaxPageResults());


        // max page results reached
        if (pages.size() >= ChecklistUtils.getSystemMaxPageResults()) {
            // Same cap and flag as the space search.
            ChecklistMacro.reportLimitHitFlag.set(true);
            pages = new ArrayList<>(pages.subList(0, ChecklistUtils.getSystemMaxPageResults()));
        }
        return pages;
    }

    /**
     * Looks the page up by id with no permission check. A missing id logs an error and returns
     * null, which callers such as PageRefCellHandler must handle.
     */
    public Page getPageAndLogNotFound(long pageId) {
        Page page = pageManager.getPage(pageId); // there is no permission test.
        if (page == null) {
            log.error("Page " + pageId + " does not exist");
            return null;
        } else
            return page;
    }

    /**
     * Without edit permission it returns silently; otherwise it adds the label and records the
     * addition in the change log.
     */
    public void addLabel(Page page, Label label) {
        if (!checkEditPermissionAndLogViolation(page))
            return;
        // would be nice to check if the label is needed.
        labelManager.addLabel(page, label);
        changeLogManager.logLabelChange(page, label.getName(), true);
    }

    /**
     * Mirror of addLabel: permission guard, then removal, then a change-log entry flagged false.
     */
    public void removeLabel(Page page, Label label) {
        if (!checkEditPermissionAndLogViolation(page))
            return;

        labelManager.removeLabel(page, label);
        changeLogManager.logLabelChange(page, label.getName(), false);
    }

    /**
     * Returns the first entry of labels, in array order, that the page's label list contains, or
     * null if none match.
     */
    public Label getSelectedLabel(Page page, Label[] labels) {
        List pageLabels = page.getLabels();
        for (int i = 0; i < labels.length; i++) {
            if (pageLabels.contains(labels[i])) {
                return labels[i];
            }
        }
        return null;
    }

    /**
     * Treats labels as mutually exclusive choices. Every listed label on the page other than
     * newLabel (compared by reference) is removed. Then newLabel is added if its string form is
     * non-blank and the page does not already carry it. Each add and remove applies its own
     * edit-permission guard.
     */
    public void swapLabel(Page page, Label newLabel, Label[] labels) {
        List pageLabels = page.getLabels();
        for (int i = 0; i < labels.length; i++) {
            Label label = labels[i];
            if (pageLabels.contains(label) && label != newLabel) {
                removeLabel(page, label);
            }
        }
        if (StringUtils.isNotBlank(newLabel.toString()) && ! pageLabels.contains(newLabel)) {
            addLabel(page, newLabel);
        }
    }

    /**
     * Reads metadata first; when that is null or empty it falls back to the legacy content
     * property, which may also migrate it. Without view permission it returns an empty string,
     * which looks the same as an unset value.
     */
    public String getValue(Page page, String columnKey) {
        if (!checkViewPermissionAndLogViolation(page))
            return "";
        String value = metadataSerializer.getMetadataValue(page, columnKey);
        if (!TextUtils.stringSet(value)) // try the old 1.0 way.
            return getValueV1_0AndSetAsMetadata(page, columnKey);
        return value;
    }

    /**
     * The previous value is read before writing so the change log records both old and new;
     * without edit permission nothing is logged or written.
     */
    public void setValue(Page page, String columnKey, String value) {
        if (checkEditPermissionAndLogViolation(page)) {
            String oldValue = metadataSerializer.getMetadataValue(page, columnKey);
            changeLogManager.logChange(page, columnKey, oldValue, value);
            metadataSerializer.setMetadataValue(page, columnKey, value);
        }
    }

    /**
     * Same permission guard and write as setValue, but no change-log entry is made.
     */
    public void setValueNoLog(Page page, String columnKey, String value) {
        if (checkEditPermissionAndLogViolation(page)) {
            metadataSerializer.setMetadataValue(page, columnKey, value);
        }
    }

    /**
     * Converts wiki markup to XHTML in the page's render context; no permission check is made
     * here.
     */
    public String renderWiki(Page page, String wiki) {
        RenderContext pageContext = page.toPageContext();
        return wikiStyleRenderer.convertWikiToXHtml(pageContext, wiki);

    }

    // reads a value stored the 1.0 way and moves it into metadata.
    private String getValueV1_0AndSetAsMetadata(Page page, String columnKey) {
        // The 1.0 key is built from the column key. Example: "Due Date" becomes "DueDate", stored
        // as com.brineren.checklist-attribute:DueDate.
        String attributeName = StringUtils.replace(columnKey, " ", "");
        // makeId further drops characters that are not letters or digits, and any leading
        // non-letters, before the prefix is added.
        String key = makeKey(makeId(attributeName));
        String text = contentPropertyManager.getTextProperty(page, key);
        // Migration runs only when a legacy value exists and the user may edit; otherwise the
        // legacy text is still returned, unmoved.
        if (TextUtils.stringSet(text) && canEdit(page)) {
            log.info("will convert to use metadata " + key + " to " + columnKey + " on page " + page);
            setValue(page, columnKey, text);
            // The legacy property is blanked after copying, so later reads take the value from
            // metadata and this fallback finds nothing to migrate.
            contentPropertyManager.setTextProperty(page, key, "");
        }
        return text;
    }


    /**
     * Characters before the first letter are skipped; after it, only letters and digits are kept.
     * Example: "1st Due-Date" gives "stDueDate". When no letter occurs it returns "id" followed by
     * the string's hashCode, so the result is never empty.
     */
    public static String makeId(String str) {
        char[] chars = str.toCharArray();
        StringBuffer id = new StringBuffer();
        boolean first = true;
        for (int i = 0; i < chars.length; i++) {
            if (first) {
                if (Character.isLetter(chars[i])) {
                    id.append(chars[i]);
                    first = false;
                }
            } else {
                if (Character.isLetterOrDigit(chars[i])) {
                    id.append(chars[i]);
                }
            }
        }

        if (id.length() == 0) {
            id.append("id").append(str.hashCode());
        }

        return id.toString();
    }

    private String makeKey(String id) {
        return KEY_PREFIX + id;
    }

    /**
     * A null title returns null with no lookup. The title is tried in the given space first. Only
     * if that fails and a colon appears after the first character is it split at the first colon
     * into space key and title. Example: "DOC:Release Notes" is tried as a title in the context
     * space, then as "Release Notes" in DOC.
     */
    public Page getPageByTitleAndSpace(String contextSpaceKey, String unparsedPageTitle) {
        if (unparsedPageTitle == null)
            return null;
        Page page = pageManager.getPage(contextSpaceKey, unparsedPageTitle);

        if (page == null) {
            // look for a prefix of spacekey: on the page name
            int ix = unparsedPageTitle.indexOf(":");
            if (ix > 0) {
                String spaceKey = unparsedPageTitle.substring(0, ix);
                String pageTitle = unparsedPageTitle.substring(ix + 1);
                page = pageManager.getPage(spaceKey, pageTitle);
            }
        }
        return page;
    }

    /**
     * Relies on excerptHelper from afterPropertiesSet; returns an empty string without view
     * permission.
     */
    public String getPageExcerpt(Page page) {
        if (!checkViewPermissionAndLogViolation(page)) {
            return "";
        }
        return excerptHelper.getExcerpt(page);
    }

    /**
     * The renderer is chosen by body type: XHTML bodies go through the view renderer with a
     * conversion context built from the page context, and any other body is treated as wiki
     * markup.
     */
    public String getRenderedPageContent(Page page) {
        if (!checkViewPermissionAndLogViolation(page)) {
            return "";
        }
        BodyContent content = page.getBodyContent();
        RenderContext renderContext = page.toPageContext();

        if (content.getBodyType().equals(BodyType.XHTML)) {
            DefaultConversionContext context = new DefaultConversionContext(renderContext);
            return viewRenderer.render(page, context);
        } else
            return wikiStyleRenderer.convertWikiToXHtml(renderContext, content.getBody());
    }

    /**
     * Resolves a pager of user names. A null group means all users. "all" in any case means the
     * group named all if it exists, otherwise all users. Any other name must be an existing group
     * or an exception is thrown, and a null member pager also throws.
     */
    public List getUsers(String groupName) throws Exception {
        List users = new ArrayList();
        Pager pager;
        if (groupName == null)
            pager = userManager.getUserNames();
        else {

            Group group = groupManager.getGroup(groupName);
            if (groupName.equalsIgnoreCase("all")) {
                if (group == null) {
                    pager = userManager.getUserNames();
                } else {
                    pager = groupManager.getMemberNames(group);
                }
            } else {
                if (group == null) {
                    throw new Exception("group " + groupName + " does not exist");
                }
                pager = groupManager.getMemberNames(group);
            }
            if (pager == null) throw new Exception("could not retrieve users for group "+groupName+" because of issues in confluence handling externally managed groups. see CHK-15");
        }

        // The running total is checked before each page is added, so an oversized group throws and
        // no list is returned. Example: pages of 25 give totals 25 and 50, then 75 exceeds 60 and
        // throws.
        int n = 0;
        while (pager.getCurrentPage().size() > 0) {
            if (n + pager.getCurrentPage().size() > MAX_USERS) {
                throw new Exception("users list for selection cannot be more than " + MAX_USERS + " try a more restrictive group");
            }

            for (Iterator i = pager.getCurrentPage().iterator(); i.hasNext(); ) {
                users.add(userManager.getUser((String) i.next()));
            }
            n += pager.getCurrentPage().size();

            // Stopping on the last page avoids calling nextPage past the end; an empty current
            // page also ends the loop.
            if( pager.onLastPage())
                break;

            pager.nextPage();
        }
        return users;
    }


    /**
     * Called by Spring after construction; fetches the excerpt helper by component name from the
     * container.
     */
    public void afterPropertiesSet() throws Exception {
        excerptHelper = (ExcerptHelper) ContainerManager.getComponent("excerptHelper");
    }
}
