/*
 * Renders boards to HTML through Velocity templates, either as a static preview or as a board
 * embedded in exported content. Both public paths resolve the board with an injected resolver and
 * pass it to renderBoard, which fills a Velocity context with the board, filter, license manager,
 * a create-permission flag and a new-page template id, then renders the named template.
 * renderPreview marks the caller's view context as a preview before resolving. renderEmbedded
 * handles only label boards and returns a warning block for every other type. The renderer puts
 * itself into the template context as boardRenderer, so templates can reach public methods such as
 * getHeadingUser.
 */
package com.brineren.confluence.boards.renderer;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BuildInformation;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.adhoclists.boards.view.BoardResolver;
import com.brineren.confluence.adhoclists.boards.view.model.ResolvedBoard;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;
import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.adhoclists.templates.AdhocTemplateManager;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.BoardViewContext;
import com.opensymphony.util.TextUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BoardExportRendererImpl implements BoardExportRenderer
{
    private static final Logger log = LoggerFactory.getLogger(BoardExportRendererImpl.class);

    /**
     * Classpath template paths handed to VelocityUtils: the first is used only by renderPreview,
     * the second only by renderEmbedded.
     */
    public static final String BOARD_PREVIEW_TEMPLATE = "/templates/adhoclists/vm/boards/boardpreview.vm";
    public static final String EMBEDDED_BOARD_TEMPLATE = "/boards/templates/export/embeddedboard.vm";

    /**
     * labelBoardResolver is chosen by getBoardResolver for embedded export, while
     * previewBoardResolver is used by renderPreview for boards of any type.
     */
    protected final BoardResolver labelBoardResolver;
    protected final BoardResolver previewBoardResolver;
    protected final WikiStyleRenderer wikiStyleRenderer;
    protected final PermissionManager permissionManager;
    protected final SpaceManager spaceManager;
    protected final PageManager pageManager;
    protected final AdhocLicenseManager licenseManager;
    private final AdhocTemplateManager adhocTemplateManager;
    private final UserAccessor userAccessor;
    private final PageTemplateManager pageTemplateManager;

    @Autowired
    public BoardExportRendererImpl(
            @Qualifier("labelBoardResolver") BoardResolver labelBoardResolver, @Qualifier("previewBoardResolver") BoardResolver previewBoardResolver,
            @ComponentImport WikiStyleRenderer wikiStyleRenderer, @ComponentImport PermissionManager permissionManager, @ComponentImport SpaceManager spaceManager,
            @ComponentImport PageManager pageManager, AdhocTemplateManager adhocTemplateManager, AdhocLicenseManager licenseManager, @ComponentImport UserAccessor userAccessor,
            @ComponentImport PageTemplateManager pageTemplateManager)
    {
        this.labelBoardResolver = labelBoardResolver;
        this.previewBoardResolver = previewBoardResolver;

        this.wikiStyleRenderer = wikiStyleRenderer;
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.adhocTemplateManager = adhocTemplateManager;
        this.licenseManager = licenseManager;
        this.userAccessor = userAccessor;
        this.pageTemplateManager = pageTemplateManager;
    }

    @Override
    public String renderPreview(BoardViewContext viewContext, Board board, ResolvedFilter filter)
    {
        String description = board.getDescription();
        // A null or empty description yields an empty string; any other value is converted from
        // wiki markup to XHTML with a fresh, empty PageContext.
        String descriptionHtml = TextUtils.stringSet(description) ? wikiStyleRenderer.convertWikiToXHtml(new PageContext(), description) : "";

        // skip trying to load the actual board while in preview mode
        // instead, just display a static preview
        viewContext.setPreview(true);

        // Unlike renderEmbedded, this path resolves the board whatever its type, and it always
        // passes false for notifications.
        ResolvedBoard resolvedBoard = previewBoardResolver.resolveBoard(viewContext, filter, board);
        return renderBoard(viewContext, resolvedBoard, filter, false, BOARD_PREVIEW_TEMPLATE, descriptionHtml);
    }

    @Override
    public String renderEmbedded(BoardViewContext viewContext, Board board, ResolvedFilter filter)
    {
        BoardResolver boardResolver = getBoardResolver(board);
        // A null resolver (any type other than LABEL) or a null result from the resolver both end
        // in the warning message below.
        ResolvedBoard resolvedBoard = boardResolver != null ? boardResolver.resolveBoard(viewContext, filter, board) : null;
        if (resolvedBoard == null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Export to PDF: Export to PDF of custom Comala Boards is not supported");
            }
            // The text is looked up statically by its i18n key and wrapped in the warning div.
            return renderWarningMessage(ConfluenceActionSupport.getTextStatic("adhoccanvas.message.warning.export.pdf"));
        }

        // Embedded rendering passes the board's own notification setting and an empty description.
        return renderBoard(viewContext, resolvedBoard, filter, board.isBoardNotifications(), EMBEDDED_BOARD_TEMPLATE, "");
    }

    protected String renderWarningMessage(String message)
    {
        // Wraps the message in a div with the aui-message warning classes; the message is inserted
        // as given.
        return "<div class=\"aui-message aui-message-warning\">\n" +
               "    <p>" + message + "</p>\n" +
               "</div>\n";
    }

    /**
     * Renders a board. Automatically adds the necessary parameters in the context of the template
     * @param viewContext the {@link BoardViewContext}
     * @param board the RESOLVED {@link Board} that will be rendered
     * @param filter the {@link Filter} for the board being rendered
     * @param notifications the notifications configured by the user, from the board settings
     * @param templateName the template of the board that will be rendered
     * @param descriptionHtml the rendered description of the board
     * @return the html code of the rendered board
     */
    private String renderBoard(BoardViewContext viewContext, Object board, Filter filter, boolean notifications, String templateName, String descriptionHtml)
    {
        // Starts from Confluence's default Velocity context so templates keep the standard
        // helpers; a put below replaces any default entry with the same key.
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("board", board);
        context.put("viewContext", viewContext);
        context.put("licenseManager", licenseManager);
        context.put("filter", filter);
        context.put("descriptionHtml", descriptionHtml);
        // Computed on each render for the user bound to the current thread, so the same board can
        // show or hide the add option per user.
        context.put("canAdd", canAddPage(viewContext, filter));
        context.put("sendNotifications", notifications);
        context.put("boardRenderer", this);

        context.put("buildInformation", BuildInformation.INSTANCE);

        // the board's template may be given either as a page template id or as a template name
        if (board instanceof ResolvedBoard) {
            String templateNameOrId = ((ResolvedBoard)board).getBoard().getTemplateName();

            if(TextUtils.stringSet(templateNameOrId)) {
                try {
                    // A numeric value such as "4711" is treated as a page template id and kept
                    // only if the template manager finds it; otherwise 0L is stored.
                    long id = Long.parseLong(templateNameOrId);
                    PageTemplate pageTemplate = pageTemplateManager.getPageTemplate(id);

                    context.put("newPageTemplateId", pageTemplate != null ? id : 0L);
                } catch (NumberFormatException ex) {
                    // A non-numeric value such as "Status report" makes parseLong throw, so the
                    // value is looked up as a template name in the view context's space; 0L again
                    // means no template was found.
                    PageTemplate pageTemplate = adhocTemplateManager.getPageTemplate(viewContext.getSpaceKey(), templateNameOrId);

                    context.put("newPageTemplateId", pageTemplate != null ? pageTemplate.getId() : 0L);
                }
            } else {
                context.put("newPageTemplateId", 0L);
            }
        }

        return VelocityUtils.getRenderedTemplate( templateName, context );
    }

    private boolean canAddPage(BoardViewContext viewContext, Filter filter)
    {
        // The filter's space key wins when set, otherwise the view's space is used. Example: view
        // in "DEV" with filter space "OPS" gives false below, while an unset filter space gives
        // "DEV" and passes this step. A null view space key always returns false.
        String spaceKey = TextUtils.stringSet(filter.getSpaceKey()) ? filter.getSpaceKey() : viewContext.getSpaceKey();
        if (viewContext.getSpaceKey() == null || !viewContext.getSpaceKey().equals(spaceKey))
        {
            //only allow adding cards for boards in a single space
            return false;
        }

        // The current user needs page-create permission in the chosen space.
        if (!permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), spaceManager.getSpace(spaceKey), Page.class))
        {
            return false;
        }

        String parent = filter.getParent();
        // An unset parent or the literal "@self" skips the parent check, so create permission
        // alone decides.
        if (TextUtils.stringSet(parent) && !parent.equals("@self"))
        {
            Page parentPage;
            try
            {
                // The parent is tried as a page id first. Any exception from parsing or from that
                // lookup, or no page for the id, falls back to a title lookup in spaceKey.
                parentPage = pageManager.getPage(Long.parseLong(filter.getParent()));
            }
            catch (Exception e)
            {
                parentPage = null;
            }
            if (parentPage == null)
            {
                // Here the parent string is used as a page title within spaceKey.
                parentPage = pageManager.getPage(spaceKey, filter.getParent());
            }
            // When a parent is named, the result depends only on the user's VIEW permission on the
            // page found.
            return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, parentPage);
        }
        return true;
    }

    /**
     * Returns the BoardResolver that can resolve the given board
     * @return the resolver, or null if the board type is not supported
     */
    private BoardResolver getBoardResolver(Board board)
    {
        log.debug("board type:" + board.getType());
        // LABEL is the only board type with a resolver here; all other types return null.
        if (board.getType() == Board.Type.LABEL)
        {
            return labelBoardResolver;
        }
        else {
            return null;
        }
    }

    public User getHeadingUser(String heading)
    {
        if (heading == null) {
            return null;
        }

        heading = heading.trim();

        if (!heading.startsWith("@") || heading.length() < 3) {
            return null;
        }

        ConfluenceUser confluenceUser = userAccessor.getUserByName(heading.substring(1));

        if (confluenceUser == null) {
            return null;
        }

        return new User(confluenceUser);
    }

    /**
     * Non-static inner class so its constructor can use the enclosing renderer's userAccessor to
     * fetch the profile picture.
     */
    public class User
    {
        String name;
        String fullName;
        String pictureUrl;

        public User(ConfluenceUser confluenceUser)
        {
            this.name     = confluenceUser.getName();
            this.fullName = confluenceUser.getFullName();

            ProfilePictureInfo profilePictureInfo = userAccessor.getUserProfilePicture(confluenceUser);
            // Without profile picture info, pictureUrl stays null while name and fullName are
            // already set.
            if (profilePictureInfo == null) {
                return;
            }

            this.pictureUrl = profilePictureInfo.getUriReference();
        }

        public String getName()
        {
            return name;
        }

        public String getFullName()
        {
            return fullName;
        }

        public String getPictureUrl()
        {
            return pictureUrl;
        }
    }
}
