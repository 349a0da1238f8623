/*
 * Common base for the plugin's REST resources on tables of type T. It holds the Confluence
 * managers passed to the constructor and offers helpers for serializing tables, parsing labels and
 * rendering Velocity templates. Each request runs as an anonymous subclass of one of the inner
 * command classes. The public execute(arg) stores the argument, then execute() calls doInCommand,
 * which loads the page, space, content or table. Entities are checked against the
 * @PermissionRequired annotation on the REST method that encloses the anonymous class. execute()
 * maps the exceptions raised on that path to HTTP responses.
 */
package com.brineren.confluence.adhoclists.rest;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.boards.BoardValidator;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.exceptions.InvalidLabelException;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.adhoclists.rest.PermissionRequired.Type;
import com.brineren.confluence.adhoclists.storage.serializer.Serializer;
import com.brineren.confluence.adhoclists.templates.AdhocTemplateManager;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.opensymphony.util.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRestResources<T extends Table> {
    private static final Logger log = LoggerFactory.getLogger(AbstractRestResources.class);

    protected PageManager pageManager;
    private SpaceManager spaceManager;
    private PermissionManager permissionManager;
    protected LabelManager labelManager;
    protected FilterManager filterManager;
    private ContentEntityManager contentEntityManager;
    protected BoardValidator boardValidator;
    protected RestCondition restCondition;
    protected AdhocTemplateManager adhocTemplateManager;
    protected PageTemplateManager pageTemplateManager;

    protected I18nResolver i18nResolver;

    public AbstractRestResources(PageManager pageManager, SpaceManager spaceManager,
            PermissionManager permissionManager, LabelManager labelManager,
            FilterManager filterManager, ContentEntityManager contentEntityManager,
            AdhocTemplateManager adhocTemplateManager, PageTemplateManager pageTemplateManager,
            I18nResolver i18nResolver, RestCondition restCondition, BoardValidator boardValidator) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
        this.labelManager = labelManager;
        this.filterManager = filterManager;
        this.contentEntityManager = contentEntityManager;
        this.adhocTemplateManager = adhocTemplateManager;
        this.pageTemplateManager = pageTemplateManager;

        this.i18nResolver = i18nResolver;
        this.restCondition = restCondition;
        this.boardValidator = boardValidator;
    }

    // the required permissions are read from the method that declares the anonymous command
    private void checkPermissions(AbstractRestCommand command, ConfluenceEntityObject ceo)
            throws AdhocListsRestException {
        // getEnclosingMethod is non-null only for classes declared inside a method. A command
        // written as a member class therefore fails here with a RuntimeException, which execute()
        // answers with 500.
        Method method = command.getClass().getEnclosingMethod();
        if (method == null) {
            throw new RuntimeException("command must be anonymous class");
        }

        // A method without @PermissionRequired is refused with 403, so every command that loads an
        // entity needs the annotation.
        PermissionRequired anno = method.getAnnotation(PermissionRequired.class);
        if (anno == null) {
            throw new AdhocListsRestException(HttpServletResponse.SC_FORBIDDEN);
        }

        // Each listed type must pass; the first failure throws, and the later types are not
        // checked.
        Type[] permissions = anno.permissionTypes();

        for (Type permission : permissions) {
            // CREATEPAGE is tested only when the entity is a Space; for pages, drafts or templates
            // it passes without a call.
            if (permission == Type.CREATEPAGE) {
                if ((ceo instanceof Space) && !permissionManager.hasCreatePermission(
                        AuthenticatedUserThreadLocal.get(), ceo, Page.class)) {
                    throw new AdhocListsRestException(permission.getHttpErrorCode());
                }
            } else if (permission == Type.SHOWBOARD) {
                // Board and list visibility come from RestCondition rather than PermissionManager,
                // and their failures carry the type's message.
                if (!restCondition.isBoardsVisible(ceo)) {
                    throw new AdhocListsRestException(permission.getHttpErrorCode(),
                            permission.getMessage());
                }
            } else if (permission == Type.SHOWLIST) {
                if (!restCondition.isListsVisible(ceo)) {
                    throw new AdhocListsRestException(permission.getHttpErrorCode(),
                            permission.getMessage());
                }
            } else {
                // All other types map to a Confluence permission through checkPermission.
                checkPermission(ceo, permission);
            }
        }
    }

    /**
     * Checks the current thread's user for permission.getPermission() on the entity, and throws
     * the type's HTTP error code and message on refusal.
     */
    protected void checkPermission(ConfluenceEntityObject ceo, PermissionRequired.Type permission)
            throws AdhocListsRestException {
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(),
                permission.getPermission(), ceo)) {
            throw new AdhocListsRestException(permission.getHttpErrorCode(),
                    permission.getMessage());
        }
    }

    public abstract Serializer<T> getSerializer();

    /**
     * A null result from the serializer becomes an AdhocListsException that carries the raw JSON;
     * execute() logs it and answers with 204.
     */
    protected T deserializeTable(String jsonTable) throws AdhocListsException {
        T table = getSerializer().deserialize(jsonTable);
        if (table == null) {
            throw new AdhocListsException("could not deserialize " + jsonTable);
        }

        return table;
    }

    protected String serializeTable(T table) {
        return getSerializer().serialize(table);
    }

    /**
     * Returns an empty list when labelsList is not set according to TextUtils.stringSet. Otherwise
     * each name from AdhocListsUtils.toLabelList must parse for the current user, and the first
     * one that does not aborts with InvalidLabelException, which execute() turns into 400.
     */
    protected List<String> getLabels(String labelsList) throws InvalidLabelException {
        if (TextUtils.stringSet(labelsList)) {
            List<Label> labelList = AdhocListsUtils.toLabelList(labelsList);
            List<String> labels = new ArrayList();
            for (Label label : labelList) {
                if (LabelParser.parse(label.getName(),
                        AuthenticatedUserThreadLocal.get()) == null) {
                    throw new InvalidLabelException("Invalid label: ", label.getName());
                }
                labels.add(label.getName());
            }
            return labels;
        } else {
            // Collections.emptyList is immutable, so callers must not add to the result in this
            // case.
            return Collections.<String>emptyList();
        }
    }

    /**
     * Wraps a single context value in a map and renders it with the map overload, answering 200
     * with the HTML as entity.
     */
    protected Response renderTemplate(String template, String contextParamName, Object contextParam)
            throws AdhocListsException {
        Map<String, Object> parameters = new HashMap();
        parameters.put(contextParamName, contextParam);

        return renderTemplate(template, parameters);
    }

    protected Response renderTemplate(String template, Map<String, Object> parameters)
            throws AdhocListsException {
        return Response.ok(renderTemplateHtml(template, parameters)).build();
    }

    protected String renderTemplateHtml(String template, String contextParamName,
            Object contextParam) throws AdhocListsException {
        Map<String, Object> parameters = new HashMap();
        parameters.put(contextParamName, contextParam);
        return renderTemplateHtml(template, parameters);
    }

    protected String renderTemplateHtml(String template, Map<String, Object> parameters)
            throws AdhocListsException {
        // The default Velocity context goes in first, then labelManager, then the caller's
        // parameters. A parameter with the same key as labelManager or a default entry therefore
        // overrides it.
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.put("labelManager", labelManager);
        contextMap.putAll(parameters);

        try {
            return VelocityUtils.getRenderedTemplate(template, contextMap);
        } catch (Exception e) {
            throw new AdhocListsException(e);
        }
    }

    /**
     * Returns null for an unset template name, so the template manager is only asked about a real
     * name.
     */
    protected String getTemplateBody(String spaceKey, String templateName) {
        if (!TextUtils.stringSet(templateName)) {
            return null;
        }
        return adhocTemplateManager.getTemplateBody(spaceKey, templateName);
    }


    /**
     * Base of every command. The lookup helpers below run inside doInCommand and pass this command
     * to checkPermissions, so they must be used from an anonymous subclass declared in an
     * annotated method.
     */
    public abstract class AbstractRestCommand {
        protected AbstractPage getPage(long pageId) throws AdhocListsException {
            AbstractPage page = pageManager.getAbstractPage(pageId);
            if (page == null) {
                throw new AdhocListsRestException(HttpServletResponse.SC_BAD_REQUEST);
            }

            checkPermissions(this, page);

            return page;
        }

        protected AbstractPage getNullablePage(long pageId) throws AdhocListsException {
            // Ids of 0 or below mean no page and give null: -1 returns null, while 5 goes through
            // getPage and may throw.
            if (pageId > 0L) {
                return getPage(pageId);
            }

            return null;
        }

        protected Page getNullablePage(String spaceKey, String title) throws AdhocListsException {
            return pageManager.getPage(spaceKey, title);
        }

        protected ConfluenceEntityObject getContent(long contentId) throws AdhocListsException {
            // Id 0 is rejected with 400, and the body is the rendered board error template rather
            // than a plain message.
            if (contentId == 0L) {
                String errorResponse = renderTemplateHtml(
                        "/templates/adhoclists/vm/boards/rte/editboarderror.vm", new HashMap());
                throw new AdhocListsRestException(HttpServletResponse.SC_BAD_REQUEST, errorResponse);
            }
            // Content entities are tried first, then page templates with the same id. Only when
            // both miss does the request end with 400 and the localised invalid-id text.
            Labelable ceo = contentEntityManager.getById(contentId);
            if (ceo == null) {
                // not a content entity, maybe a page template
                ceo = pageTemplateManager.getPageTemplate(contentId);
            }
            if (ceo == null) {
                throw new AdhocListsRestException(HttpServletResponse.SC_BAD_REQUEST,
                        i18nResolver
                                .getText("adhoccanvas.rest.error.invalid.contentId", contentId));
            }

            checkPermissions(this, (ConfluenceEntityObject) ceo);

            return (ConfluenceEntityObject) ceo;
        }

        /**
         * Resolves the space key by entity kind: a page's own key, a draft's draft space key, or a
         * page template's space key. Anything else, including a template without a space, gives
         * null.
         */
        protected String getSpaceKey(ConfluenceEntityObject ceo) {
            if (ceo instanceof AbstractPage) {
                return ((AbstractPage) ceo).getSpaceKey();
            } else if (ceo instanceof Draft) {
                return ((Draft) ceo).getDraftSpaceKey();
            } else if (ceo instanceof PageTemplate) {
                Space space = ((PageTemplate) ceo).getSpace();
                if (space != null) {
                    return space.getKey();
                }
            }

            return null;
        }

        protected Space getSpace(String spaceKey) throws AdhocListsException {
            Space space = spaceManager.getSpace(spaceKey);
            if (space == null) {
                throw new AdhocListsRestException(HttpServletResponse.SC_BAD_REQUEST);
            }

            checkPermissions(this, space);

            return space;
        }

        /**
         * Maps failures to responses. InvalidLabelException gives 400 with its message,
         * AdhocListsRestException its own status and message, and any other AdhocListsException a
         * logged 204 No Content. Errors and other exceptions give a logged 500. The catches are
         * tried top down, so each exception takes the first branch that matches it.
         */
        protected Response execute() {
            try {
                return doInCommand();
            } catch (InvalidLabelException e) {
                return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
            } catch (AdhocListsRestException e) {
                return Response.status(e.getStatus()).entity(e.getMessage()).build();
            } catch (AdhocListsException e) {
                AbstractRestResources.log.error(e.getMessage());
                return Response.noContent().build();
            } catch (Error e) {
                AbstractRestResources.log.error("", e);
                return Response.serverError().build();
            } catch (Exception e) {
                // Other exceptions, such as the RuntimeException from checkPermissions, are logged
                // here and reach the 500 below.
                AbstractRestResources.log.error("", e);
            }
            return Response.serverError().build();
        }

        protected abstract Response doInCommand() throws AdhocListsException;
    }

    /**
     * Command whose argument is a JSON table. The JSON is deserialized through getSerializer()
     * before doInCommand(table) runs, and a null result ends as 204.
     */
    public abstract class TableRestCommand extends AbstractRestResources<T>.AbstractRestCommand {
        private String jsonTable;

        protected abstract Response doInCommand(T table) throws AdhocListsException;

        protected Response doInCommand() throws AdhocListsException {
            return doInCommand(deserializeTable(this.jsonTable));
        }

        /**
         * The JSON is stored in the field before execute() so that doInCommand can read it; one
         * instance carries one request's argument.
         */
        public Response execute(String jsonTable) {
            this.jsonTable = jsonTable;
            return execute();
        }
    }

    /**
     * Loads and permission-checks the page by id before doInCommand(page) runs; an unknown id ends
     * as 400.
     */
    public abstract class PageRestCommand extends AbstractRestResources<T>.AbstractRestCommand {
        private long pageId;

        protected abstract Response doInCommand(AbstractPage page) throws AdhocListsException;

        protected Response doInCommand() throws AdhocListsException {
            return doInCommand(getPage(this.pageId));
        }

        public Response execute(long pageId) {
            this.pageId = pageId;
            return execute();
        }
    }

    /**
     * Same flow for a space key: an unknown key gives 400, and the space is checked against the
     * enclosing method's permissions.
     */
    public abstract class SpaceRestCommand extends AbstractRestResources<T>.AbstractRestCommand {
        private String spaceKey;

        protected abstract Response doInCommand(Space space) throws AdhocListsException;

        protected Response doInCommand() throws AdhocListsException {
            return doInCommand(getSpace(this.spaceKey));
        }

        public Response execute(String spaceKey) {
            this.spaceKey = spaceKey;
            return execute();
        }
    }

    /**
     * Same flow for a content id resolved by getContent, which accepts content entities and page
     * templates.
     */
    public abstract class ContentRestCommand extends AbstractRestResources<T>.AbstractRestCommand {
        private long contentId;

        protected abstract Response doInCommand(ConfluenceEntityObject content)
                throws AdhocListsException;

        protected Response doInCommand() throws AdhocListsException {
            return doInCommand(getContent(this.contentId));
        }

        public Response execute(long contentId) {
            this.contentId = contentId;
            return execute();
        }
    }
}
