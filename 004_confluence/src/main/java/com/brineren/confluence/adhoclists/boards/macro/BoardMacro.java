/*
 * Renders a board as a page macro. execute wraps the raw parameters, body and render context in a
 * Parameters object, and renderBoard drives the rest. It loads the board, builds a
 * BoardViewContext carrying space, board keys, row limit, export flag and read-only state, and
 * resolves the filter against that context. The result then goes to one of three renderers: the
 * preview renderer, the export renderer for pdf or word output, or the embedded renderer.
 * syncCards runs before every non-preview render; here it only logs an error.
 */
package com.brineren.confluence.adhoclists.boards.macro;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoclists.boards.BoardCreator;
import com.brineren.confluence.adhoclists.boards.BoardRenderer;
import com.brineren.confluence.adhoclists.cards.CardManager;
import com.brineren.confluence.adhoclists.condition.ConditionalMacro;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;
import com.brineren.confluence.adhoclists.lists.macro.MacroParameters;
import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.brineren.confluence.adhoclists.storage.BoardManager;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.BoardViewContext;
import com.brineren.confluence.boards.renderer.BoardExportRenderer;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoardMacro extends ConditionalMacro {

   private static final Logger log = LoggerFactory.getLogger(BoardMacro.class);
   public static final String PARAM_LABELS = "labels";
    protected static final String PARAM_READ_ONLY = "readonly";
    protected static final String PARAM_PARENT = "parent";
    private static final String PARAM_SPACEKEY = "spacekey";
    /**
     * The board name may be given under either of these two keys; Parameters reads them with
     * get(PARAM_NAME, true).
     */
    public static final String[] PARAM_NAME = { "name", "0" };

 protected final BoardManager boardManager;
    protected final BoardRenderer boardRenderer;
   protected final BoardExportRenderer boardExportRenderer;
    protected final FilterManager filterManager;
    private final PermissionManager permissionManager;
   private final BoardCreator boardCreator;
   protected final CardManager cardManager;
   protected final PageManager pageManager;
   protected final GlobalConfigManager globalConfigManager;

    public BoardMacro(RestCondition restCondition,
                      SpaceManager spaceManager,
                      BoardManager boardManager,
                      BoardRenderer boardRenderer,
                      BoardExportRenderer boardExportRenderer,
                      BoardCreator boardCreator,
                      FilterManager filterManager,
                      AdhocLicenseManager licenseManager,
                      PermissionManager permissionManager,
                      CardManager cardManager,
                      PageManager pageManager,
                      GlobalConfigManager globalConfigManager) {
        super(restCondition, spaceManager, licenseManager);
        this.boardManager = boardManager;
        this.boardRenderer = boardRenderer;
      this.boardExportRenderer = boardExportRenderer;
        this.boardCreator = boardCreator;
        this.filterManager = filterManager;
        this.permissionManager = permissionManager;
      this.cardManager = cardManager;
      this.pageManager = pageManager;
      this.globalConfigManager = globalConfigManager;
   }

    @Override
   public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        Parameters params = new Parameters(parameters, body, renderContext);
      return renderBoard(params);
   }

   /**
    * The order of steps matters. The page must be set on the view context before
    * setViewPermissions, which treats a missing page as read-only. The filter is resolved only
    * after read-only state is settled, because it is resolved against the same context.
    */
   protected String renderBoard(Parameters params) throws MacroException {
        // The display permission check runs only for real renders, never for previews.
        if (!params.preview) {
            checkDisplayPermission(this, params.spaceKey, MacroCondition.SHOWBOARD);
        }

      Board board = getBoard(params);
        BoardViewContext viewContext =  makeBoardViewContext(params, board);
       // Any failure to get the page leaves it null, so setViewPermissions later makes the board
       // read-only rather than failing the render.
       try {
            viewContext.setPage(params.getAbstractPage());
        }
        catch (Exception e) {
            // page stays unset when it cannot be retrieved
        }
        setViewPermissions(viewContext, params);
        ResolvedFilter filter = filterManager.resolve(params.filter, viewContext);
      if (params.preview) {
         return boardRenderer.renderPreview(viewContext, board, filter);
      }
      else {
         // Cards are synced before the cards-only or pages-only flag is set, and the flag is
         // applied only outside preview.
         syncCards(params, board, viewContext.getPage());
         if (board.isCardsOnlyBoard()){
                    viewContext.setCardsOnly();
                } else if (board.isPagesOnlyBoard()) {
                    viewContext.setPagesOnly();
                }
                // Only the output types "pdf" and "word" use the export renderer; any other type,
                // including null, falls through to the embedded renderer.
                if (Lists.newArrayList("pdf","word").contains(params.outputType)){
                    return boardExportRenderer.renderEmbedded(viewContext, board, filter);
                }
         return boardRenderer.renderEmbedded(viewContext, board, filter);
      }
   }

       private BoardViewContext makeBoardViewContext(Parameters params, Board board) {
      BoardViewContext boardViewContext = new BoardViewContext(params.spaceKey, board.getAllKeys());
      // The row limit comes from AdhocListsUtils, combining the global config, the board's own max
      // rows and whether the licence is valid.
      int max = AdhocListsUtils.retrieveMaximumRowsForBoard(globalConfigManager, board.getMaxRows(), this.getLicenseManager().isLicensed());
      // This is the same pdf/word list used in renderBoard, so the pageExport flag and the choice
      // of export renderer stay in step.
      List supportedExportFormats = Arrays.asList("pdf", "word");
      if(supportedExportFormats.contains(params.outputType))
      {
         boardViewContext.setPageExport(true);
      }
      boardViewContext.setHostPageIncluded(params.hostPageIncluded);
      boardViewContext.setCount(max);
      return boardViewContext;
   }


   /**
    * This is a hook called from renderBoard for every non-preview render. This version syncs
    * nothing and only logs that the board must be an XHTML macro.
    */
   public void syncCards(Parameters params, Board board, AbstractPage page) {
      log.error("Adhoc Board must be an Xhtml Macro");
  }



    /**
     * An explicit readonly parameter always wins; readOnly already includes host-page inclusion.
     * Without a page the board is read-only. Otherwise it is editable only when all three hold: a
     * user is logged in, that user has EDIT on the page, and the licence is valid. For example, an
     * anonymous viewer gets null from AuthenticatedUserThreadLocal.get(), so the board is
     * read-only.
     */
    private void setViewPermissions(BoardViewContext boardViewContext, Parameters parameters) {
        if (parameters.readOnly) {
            boardViewContext.setReadOnly(true);
        }
        else {
            if (boardViewContext.getPage() == null) {
                boardViewContext.setReadOnly(true);
            }
            else {
                boardViewContext.setReadOnly(!(AuthenticatedUserThreadLocal.get() != null && (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, boardViewContext.getPage())) && getLicenseManager().isLicensed()));
            }
        }
    }

    /**
     * A non-empty body always takes priority over the name. If the JSON does not parse, the method
     * throws instead of falling back to a name lookup. Without a body, the board is looked up by
     * name in the current space, then by name alone. As a last resort, a popular-labels board is
     * built for the space when the name equals the localized "title.labels.popular" text.
     */
    protected Board getBoard(Parameters parameters) throws MacroException {
      Board board;
      if (TextUtils.stringSet(parameters.body)) {
         board = boardManager.parseJson(parameters.body);
         if (board == null) {
            throw new MacroException("Error parsing board " + parameters.name);
         }
      }
      else {
         board = boardManager.get(parameters.spaceKey, parameters.name);
         if (board == null) {
            board = boardManager.get(parameters.name);
         }
         if (board == null
               && ConfluenceActionSupport.getTextStatic("title.labels.popular").equals(parameters.name)) {
            board = boardCreator.createPopularLabelsBoard(parameters.spaceKey);
         }
      }
      if (board == null) {
         throw new MacroException("board '" + parameters.name + "' does not exist");
      }
      return board;
    }


    /**
     * Holds the macro inputs, read once per execute call, and the Filter passed to
     * filterManager.resolve.
     */
    protected class Parameters extends MacroParameters {
       String name;
        boolean preview;
        String body;
        boolean readOnly;
        Filter filter;
        String spaceKey;
        String outputType;
        boolean hostPageIncluded;

       public Parameters(Map parameters, String body, RenderContext renderContext)
            throws MacroException {
            super(parameters, renderContext);
            // The render context must be a PageContext; any other RenderContext makes this cast
            // throw.
            spaceKey = ((PageContext) renderContext).getSpaceKey();
            filter = new Filter();
            filter.setParent((get(PARAM_PARENT)));
            // A missing allSpaces value parses as false.
            filter.setAllSpaces(Boolean.parseBoolean((String) parameters.get("allSpaces")));
            filter.setSpaceKey((get(PARAM_SPACEKEY)));
            filter.setLabels(Arrays.asList(AdhocListsUtils.splitAndTrim(get(PARAM_LABELS))));
            // A blank or missing depth becomes 0; a non-numeric depth throws NumberFormatException
            // from Integer.parseInt.
            filter.setDepth((StringUtils.isNotBlank((String) parameters.get("depth")) ? Integer.parseInt((String) parameters.get("depth")) : 0));
            name = get(PARAM_NAME, true);
            readOnly = MapUtils.getBooleanValue(parameters, PARAM_READ_ONLY, false);
            // Here body is the constructor argument, which shadows the field. The field is set
            // only if the body is still non-empty after cleaning; otherwise it stays null and
            // getBoard looks the board up by name.
            if (TextUtils.stringSet(body)) {
                body = AdhocListsUtils.clean(body);
                if (TextUtils.stringSet(body)) {
                    this.body = body.trim();
                }
            }
            this.outputType = renderContext.getOutputType();
            // This is true when the entity being rendered differs from the entity of the original
            // context, which is the case when the macro shows up through another page.
            this.hostPageIncluded = ((PageContext) renderContext).getOriginalContext().getEntity().getId() != ((PageContext) renderContext).getEntity().getId();
            // This works out to readOnly || hostPageIncluded. With readonly false and
            // hostPageIncluded true, the result is true; with readonly true, the result is always
            // true; only when both are false does it stay false.
            this.readOnly = !readOnly && hostPageIncluded ? hostPageIncluded : readOnly;
        }
    }

    public boolean hasBody() {
        return true;
    }

    /**
     * NO_RENDER passes the body through untouched, so the board JSON reaches getBoard as typed.
     */
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

}
