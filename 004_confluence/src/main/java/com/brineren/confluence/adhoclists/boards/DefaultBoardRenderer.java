/*
 * Renders a board as HTML by resolving it into a ResolvedBoard and passing it to one of three
 * Velocity templates: the full board, a preview or an embedded board. Each public render method
 * picks a resolver and a template, and all three end in renderBoard. renderBoard builds a single
 * context with the board, the filter, licensing, whether the current user may add a page, and the
 * id of the page template for new cards. The renderer puts itself into that context, so templates
 * can call getHeadingUser to turn "@name" column headings into user details with a profile
 * picture.
 */
package com.brineren.confluence.adhoclists.boards;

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
import org.springframework.beans.factory.annotation.Qualifier;

public class DefaultBoardRenderer implements BoardRenderer {

    private static final Logger log = LoggerFactory.getLogger(DefaultBoardRenderer.class);

    public static final String BOARD_TEMPLATE = "/templates/adhoclists/vm/boards/board.vm";
    public static final String BOARD_PREVIEW_TEMPLATE = "/templates/adhoclists/vm/boards/boardpreview.vm";
    public static final String EMBEDDED_BOARD_TEMPLATE = "/templates/adhoclists/vm/boards/embeddedboard.vm";

    /**
     * Used by render and renderEmbedded, and only for LABEL boards, through getBoardResolver.
     */
    protected final BoardResolver labelBoardResolver;
    /**
     * Used by renderPreview for every board type, with no type check.
     */
    protected final BoardResolver previewBoardResolver;
    
	protected final WikiStyleRenderer wikiStyleRenderer;
	protected final PermissionManager permissionManager;
	protected final SpaceManager spaceManager;
	protected final PageManager pageManager;

    protected final AdhocLicenseManager licenseManager;
    private final AdhocTemplateManager adhocTemplateManager;
    private final UserAccessor userAccessor;
    private final PageTemplateManager pageTemplateManager;

    public DefaultBoardRenderer(@Qualifier("labelBoardResolver") BoardResolver labelBoardResolver, @Qualifier("previewBoardResolver") BoardResolver previewBoardResolver,
    		WikiStyleRenderer wikiStyleRenderer, PermissionManager permissionManager, SpaceManager spaceManager, PageManager pageManager, AdhocTemplateManager adhocTemplateManager, AdhocLicenseManager licenseManager,
            UserAccessor userAccessor, PageTemplateManager pageTemplateManager) {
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
    public String render(BoardViewContext viewContext, Board board, ResolvedFilter filter)
    {
   	 	// For any type other than LABEL there is no resolver, so the template gets a null board
   	 	// and renderBoard sets no newPageTemplateId.
   	 	BoardResolver boardResolver = getBoardResolver(board);

        ResolvedBoard renderedBoard = null;
        if (boardResolver != null) {
        	renderedBoard = boardResolver.resolveBoard(viewContext, filter, board);
        }
   	 
        return renderBoard(viewContext, renderedBoard, filter, false, BOARD_TEMPLATE, "");  		
    }
    
    @Override
    public String renderPreview(BoardViewContext viewContext, Board board, ResolvedFilter filter)
    {
        // The wiki-markup description is converted to XHTML only for previews; the other two paths
        // pass an empty string.
        String description = board.getDescription();

        String descriptionHtml = "";
        if (TextUtils.stringSet(description)) {
            descriptionHtml = wikiStyleRenderer.convertWikiToXHtml(new PageContext(), description);
        }

        // This marks the caller's view context as a preview before resolving, so the resolver and
        // the template both see the flag.
        viewContext.setPreview(true);
        ResolvedBoard resolvedBoard = previewBoardResolver.resolveBoard(viewContext, filter, board);

        return renderBoard(viewContext, resolvedBoard, filter, false, BOARD_PREVIEW_TEMPLATE, descriptionHtml);
   }
    
   @Override
   public String renderEmbedded(BoardViewContext viewContext, Board board, ResolvedFilter filter)
   {
   	BoardResolver boardResolver = getBoardResolver(board);

       ResolvedBoard resolvedBoard = null;
       if (boardResolver != null) {
       	resolvedBoard = boardResolver.resolveBoard(viewContext, filter, board);
       }
   	 
       // Only the embedded view passes the board's notification setting; render and renderPreview
       // always pass false.
       return renderBoard(viewContext, resolvedBoard, filter, board.isBoardNotifications(), EMBEDDED_BOARD_TEMPLATE, "");  		  	   
   }

    /**
     * The board is typed Object so that a null board from an unsupported type can still be
     * rendered by the template.
     */
    private String renderBoard(BoardViewContext viewContext, Object board, Filter filter, boolean notifications, String templateName, String descriptionHtml)
    {
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("board", board);
        context.put("viewContext", viewContext);
        context.put("licenseManager", licenseManager);
        context.put("filter", filter);
        context.put("descriptionHtml", descriptionHtml);
        // This is computed on every render and asks the permission manager about the current
        // thread's user.
        context.put("canAdd", canAddPage(viewContext, filter));
        context.put("sendNotifications", notifications);
        // This lets templates call public methods of the renderer, such as getHeadingUser.
        context.put("boardRenderer", this);
		context.put("buildInformation", BuildInformation.INSTANCE);
        
        if (board instanceof ResolvedBoard)
        {
        	// The template for new pages is looked up only for a resolved board; a missing or
        	// unknown template gives 0L.
        	String templateNameOrId = ((ResolvedBoard)board).getBoard().getTemplateName();
            if (TextUtils.stringSet(templateNameOrId))
            {
            	//The value is either a page template id or a template name in the current space.
            	//Throws NumberFormatException if 'templateNameOrId' is a template name
            	try
            	{
            		// For example, "42" is looked up as page template id 42, and "Meeting notes"
            		// fails to parse and is looked up by name in the view's space. A numeric name
            		// is only ever tried as an id.
            		long id = Long.parseLong(templateNameOrId);
					PageTemplate template = pageTemplateManager.getPageTemplate(id);
					context.put("newPageTemplateId", template != null ? id : 0L);
            	}
            	catch (NumberFormatException nfe)
            	{
            		PageTemplate template = adhocTemplateManager.getPageTemplate(viewContext.getSpaceKey(), templateNameOrId);
					context.put("newPageTemplateId", template != null ? template.getId() : 0L);
            	}
            }
            else
            {
            	// 0L is the value every branch uses for "no template".
            	context.put("newPageTemplateId", 0L);
            }
        }
        return VelocityUtils.getRenderedTemplate(templateName, context);
   }
    
    /**
     * Adding a page is allowed only when the view's space is the target space and the user may
     * create pages there. If the filter names a parent, the user must also be able to view that
     * parent.
     */
    private boolean canAddPage(BoardViewContext viewContext, Filter filter) {
    	
    	// The filter's space key wins when it is set; otherwise the board targets the space being
    	// viewed.
    	String spaceKey = TextUtils.stringSet(filter.getSpaceKey()) ? filter.getSpaceKey() : viewContext.getSpaceKey();
    	    	
    	//If it's on a different space than we're rendering then we can not add a page.
    	if (viewContext.getSpaceKey() == null || !viewContext.getSpaceKey().equals(spaceKey)) {
    		return false;
    	}
    	    	
    	if (!permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), spaceManager.getSpace(spaceKey), Page.class)) {
    		return false;
    	}

		String parent = filter.getParent();
		
        // A blank parent or "@self" needs no parent check, so create permission alone decides.
        if (TextUtils.stringSet(parent) && !parent.equals("@self")) {        
            Page parentPage;
            try {
            	// The parent may be a page id or a page title. Any failure of the id lookup, or no
            	// page for the id, falls back to a title lookup in the resolved space.
            	parentPage = pageManager.getPage(Long.parseLong(filter.getParent()));
            } catch (Exception e){
            	parentPage = null;
            }
            // If the id lookup fails or finds nothing, the parent string is looked up as a page
            // title in the target space.
            if (parentPage == null) {
            	parentPage = pageManager.getPage(spaceKey, filter.getParent());
            }
            return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, parentPage);
        }
        
        return true;
    }

    private BoardResolver getBoardResolver(Board board) {
   	log.debug("board type 2:"+board.getType());
    	// LABEL is the only type that maps to a resolver; every other type returns null.
    	if (board.getType() == Board.Type.LABEL)
    	{
    		return labelBoardResolver;
    	}
    	return null;
    }


    public User getHeadingUser(String heading) {
        if (heading == null) {
            return null;
        }
        heading = heading.trim();
        if (!heading.startsWith("@") || heading.length() < 3) {
            return null;
        }

        ConfluenceUser user = userAccessor.getUserByName(heading.substring(1));
        if (user == null) {
            return null;
        }
        return new User(user);
    }

    /**
     * A snapshot of a user's name, full name and profile picture URL. The inner class uses the
     * outer renderer's userAccessor to fetch the picture. pictureUrl stays null when there is no
     * picture.
     */
    public class User {
        String name;
        String fullName;
        String pictureUrl;


        public User(ConfluenceUser user) {
            name = user.getName();
            fullName = user.getFullName();
            ProfilePictureInfo picture = userAccessor.getUserProfilePicture(user);
            if (picture != null) {
                pictureUrl = picture.getUriReference();
            }

        }

        public String getName() {
            return name;
        }

        public String getFullName() {
            return fullName;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }
    }
}
