/*
 * Renders a board macro: parses parameters, checks that boards are shown in the page's space,
 * imports markup cards, then either returns an export rendering or builds a Velocity context for
 * the iframe template. The board comes from the JSON body when present, otherwise from the board
 * store by space and name, with a generated popular-labels board as last resort. The serialized
 * board, read-only state, license manager, i18n resolver, page id and space key are handed to the
 * template, and a view event is published for each non-export render.
 */
package com.brineren.confluence.boards.macro;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.boards.BoardCreator;
import com.brineren.confluence.adhoclists.boards.events.BoardViewEvent;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;
import com.brineren.confluence.adhoclists.storage.BoardManager;
import com.brineren.confluence.adhoclists.storage.serializer.BoardJsonSerializer;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.service.BoardExportService;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NewBoardMacro extends NewConditionalMacro {

    /**
     * Velocity template that receives the context built in execute.
     */
    private final String TEMPLATE = "/boards/templates/boards-iframe.vm";
    private final  BoardExportService boardExportService;
    private final  BoardJsonSerializer boardJsonSerializer;
    private final  AccessModeService accessModeService;
    private final  I18nResolver i18nResolver;
    private final  BoardManager boardManager;
    private final  BoardCreator boardCreator;
    private final  EventPublisher eventPublisher;

    public NewBoardMacro(
            RestCondition restCondition,
            SpaceManager spaceManager,
            AdhocLicenseManager licenseManager,
            BoardExportService boardExportService,
            BoardJsonSerializer boardJsonSerializer,
            AccessModeService accessModeService,
            I18nResolver i18nResolver,
            BoardManager boardManager,
            BoardCreator boardCreator,
            EventPublisher eventPublisher)
    {
        super(restCondition, spaceManager, licenseManager);
        this.boardExportService = boardExportService;
        this.boardJsonSerializer = boardJsonSerializer;
        this.accessModeService = accessModeService;
        this.i18nResolver = i18nResolver;
        this.boardManager = boardManager;
        this.boardCreator = boardCreator;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public String execute(Map<String, String> macroParameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        try {
            PageContext pageContext = conversionContext.getPageContext();
            MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
            // A macro without an id falls back to an id parsed from an empty string.
            MacroId macroId = (MacroId) macroDefinition.getMacroId().getOrElse(MacroId.fromString(""));

            BoardMacroParameters boardMacroParameters = new BoardMacroParameters(macroId.getId(), macroParameters, body, pageContext);

            // The space permission check is skipped for previews and when the page has no space
            // key; a refusal surfaces as MacroException.
            if(!boardMacroParameters.preview && StringUtils.isNotBlank(boardMacroParameters.spaceKey)){
                checkDisplayPermission(this, boardMacroParameters.spaceKey, MacroCondition.SHOWBOARD);
            }
            // Card import runs before the export branch, so it happens for export formats as well
            // as for normal views.
            boardExportService.importMarkupCards(boardMacroParameters, pageContext.getEntity());


            // Export outputs return the service's rendering directly, skipping the template and
            // the view event.
            if (Arrays.asList(BoardExportService.SUPPORTED_EXPORT_FORMATS).contains(boardMacroParameters.outputType))
            {
                return boardExportService.renderBoard(boardMacroParameters);
            }

            Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
            Board board = resolveBoard(boardMacroParameters.body, boardMacroParameters);
            // The macro's own filter replaces whatever filter the resolved board carried.
            board.setFilter(boardMacroParameters.filter);

            velocityContext.put("boardMarkup", boardJsonSerializer.serialize(board));
            velocityContext.put("isReadonlyModeEnabled", checkReadonlyStatus());
            velocityContext.put("licenseManager", getLicenseManager());
            velocityContext.put("i18nResolver", i18nResolver);
            velocityContext.put("pageId", pageContext.getEntity().getId());
            velocityContext.put("spaceKey", pageContext.getSpaceKey());

            eventPublisher.publish(new BoardViewEvent());

            return VelocityUtils.getRenderedTemplate(TEMPLATE, velocityContext);

        } catch (MacroException e) {
            // MacroException from parameter parsing or the permission check is rethrown as the
            // checked type that execute declares.
            throw new MacroExecutionException(e);
        }
    }

    /**
     * Looks up the board in a fixed order: parsed body, store by space and name, store by name
     * alone, then a generated popular-labels board; any miss throws MacroExecutionException naming
     * the board.
     */
    private Board resolveBoard(String body, BoardMacroParameters boardMacroParameters) throws MacroExecutionException
    {
        Board board;
        if (StringUtils.isNotBlank(body))
        {
            board = boardJsonSerializer.deserialize(body);
            // A body that does not deserialize fails at once, without falling back to the store.
            if (board == null)
            {
                throw new MacroExecutionException("Error parsing board " + boardMacroParameters.name);
            }
        }
        else
        {
            board = boardManager.get(boardMacroParameters.spaceKey,boardMacroParameters.name);
            if (board == null){
                board = boardManager.get(boardMacroParameters.name);
            }
            // Only a name equal to the localized text for title.labels.popular triggers creating
            // the popular-labels board for the page's space.
            if (board == null && ConfluenceActionSupport.getTextStatic("title.labels.popular").equals(boardMacroParameters.name))
            {
                board = boardCreator.createPopularLabelsBoard(boardMacroParameters.spaceKey);
            }
        }

        if (board == null)
        {
            throw new MacroExecutionException("board \"" + boardMacroParameters.name + "\" does not exist");
        }

        // Applied to every board, whether it came from the body, the store or the creator.
        board = boardCreator.resolveUserOnContainerCaption(board);

        return board;
    }

    /**
     * Read-only when the instance is in read-only access mode, or when it is unlicensed and not a
     * development instance; for example, an unlicensed development instance stays writable.
     */
    private boolean checkReadonlyStatus(){
        return accessModeService.isReadOnlyAccessModeEnabled() || (!getLicenseManager().isLicensed() && !getLicenseManager().isDevelopmentInstance());
    }

    @Override
    public BodyType getBodyType() {
        // The body holds serialized board data that resolveBoard parses, so it is taken as plain
        // text.
        return BodyType.PLAIN_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return OutputType.BLOCK;
    }


}
