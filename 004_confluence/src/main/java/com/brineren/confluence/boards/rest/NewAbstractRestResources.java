/*
 * Base for REST resources that run each request as a command object and turn exceptions into JSON
 * error responses. Resource methods create anonymous command subclasses; execute stores the page
 * id or space key, doInCommand loads the entity, and loading runs checkPermissions. Those checks
 * read the @PermissionRequired annotation from the method that lexically encloses the anonymous
 * class, so a command declared outside a method, or inside one without the annotation, fails when
 * it loads its entity. The id or key lives on the command instance between execute and
 * doInCommand.
 */
package com.brineren.confluence.boards.rest;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.boards.BoardValidator;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.adhoclists.rest.PermissionRequired;
import com.brineren.confluence.boards.exception.ComalaBoardsException;
import com.brineren.confluence.boards.exception.ComalaBoardsRestException;
import com.brineren.confluence.boards.rest.model.RestError;

import java.lang.reflect.Method;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NewAbstractRestResources<T extends Table>
{

    private static final Logger log = LoggerFactory.getLogger(NewAbstractRestResources.class);
    protected final PageManager pageManager;
    protected final SpaceManager spaceManager;
    protected final PermissionManager permissionManager;
    protected final BoardValidator boardValidator;
    protected final RestCondition restCondition;
    protected final I18nResolver i18nResolver;

    public NewAbstractRestResources(PageManager pageManager, SpaceManager spaceManager, PermissionManager permissionManager, I18nResolver i18nResolver,
                                    RestCondition restCondition, BoardValidator boardValidator)
    {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
        this.i18nResolver = i18nResolver;

        this.restCondition = restCondition;
        this.boardValidator = boardValidator;
    }

    /**
     * getEnclosingMethod returns null for classes not declared inside a method, such as member or
     * top-level classes, so only commands declared within a method pass this check.
     */
    private void checkPermissions(NewAbstractRestResources<T>.AbstractRestCommand command, ConfluenceEntityObject ceo)
    {
        //only enclosing method in same class supported currently
        Method enclosingMethod = command.getClass().getEnclosingMethod();
        if (enclosingMethod == null)
        {
            throw new ComalaBoardsException("command must be anonymous class");
        }
        PermissionRequired annotation = enclosingMethod.getAnnotation(PermissionRequired.class);
        // A missing annotation is treated as access denied and returns 403.
        if (annotation == null)
        {
            throw new ComalaBoardsRestException(Response.Status.FORBIDDEN.getStatusCode(), "Requested resource does not have the required permissions set");
        }

        // Each listed type is checked in order and the first failure throws. CREATEPAGE is checked
        // only when the entity is a Space, so for a page it passes without a check. SHOWBOARD
        // defers to restCondition, and every other type maps to its Permission through
        // checkPermission.
        for (PermissionRequired.Type type : annotation.permissionTypes())
        {
            if (type == PermissionRequired.Type.CREATEPAGE)
            {
                if (ceo instanceof Space
                        && !permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), ceo, Page.class))
                {
                    throw new ComalaBoardsRestException(type.getHttpErrorCode(), type.getMessage());
                }
            }
            else if (type == PermissionRequired.Type.SHOWBOARD)
            {
                if (!restCondition.isBoardsVisible(ceo))
                {
                    throw new ComalaBoardsRestException(type.getHttpErrorCode(), type.getMessage());
                }
            }
            else
            {
                checkPermission(ceo, type);
            }
        }

    }

    /**
     * Throws with the type's own HTTP code and message when the current user lacks the type's
     * permission on the entity.
     */
    protected void checkPermission(ConfluenceEntityObject ceo, PermissionRequired.Type type)
    {
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), type.getPermission(), ceo))
        {
            throw new ComalaBoardsRestException(type.getHttpErrorCode(), type.getMessage());
        }
    }

    /**
     * A command that can be executed in the context of an AbstractPage
     */
    public abstract class AbstractPageRestCommand extends AbstractRestCommand
    {

        /**
         * Set by execute(long) right before doInCommand reads it.
         */
        private long abstractPageId;

        protected abstract Response doInCommand(final AbstractPage abstractPage);

        protected Response doInCommand()
        {
            // getAbstractPage throws a 400 error for an unknown id and runs the permission checks
            // first, so the abstract doInCommand only receives a loaded, permitted page.
            return doInCommand(getAbstractPage(abstractPageId));
        }

        public Response execute(final long abstractPageId)
        {
            this.abstractPageId = abstractPageId;
            return execute();
        }
    }

    /**
     * A command that can be executed within the context of a space
     */
    public abstract class SpaceRestCommand extends AbstractRestCommand
    {
        protected abstract Response doInCommand(Space space);

        private String spaceKey;

        @Override
        protected Response doInCommand()
        {
            // getSpace gives the same guarantees for a space: an unknown key is a 400 error, and
            // the permission checks run before the space is passed on.
            return doInCommand(getSpace(spaceKey));
        }

        public Response execute(final String spaceKey)
        {
            this.spaceKey = spaceKey;
            return execute();
        }

        protected Space getSpace(String spaceKey)
        {
            Space space = spaceManager.getSpace(spaceKey);
            if (space == null)
            {
                throw new ComalaBoardsRestException(400, "Space with key \"" + spaceKey + "\" not found.");
            }
            checkPermissions(this, space);
            return space;
        }
    }

    /**
     * All REST commands must implement AbstractRestCommand. This ensures consistent error handling and handling across all REST commands.
     */
    public abstract class AbstractRestCommand
    {
        /**
         * Defined on the base class so page commands and space commands can both load a page with
         * the same existence and permission checks.
         */
        protected AbstractPage getAbstractPage(long abstractPageId)
        {
            AbstractPage abstractPage = pageManager.getAbstractPage(abstractPageId);
            if (abstractPage == null)
            {
                throw new ComalaBoardsRestException(Response.Status.BAD_REQUEST.getStatusCode(), "No Content Entity found for id=" + abstractPageId);
            }
            checkPermissions(this, abstractPage);
            return abstractPage;
        }

        protected abstract Response doInCommand();

        /**
         * The rest exception is caught first so its own status reaches the client; other plugin
         * exceptions become a 500 with their message. Anything else, Errors included, becomes a
         * 500 with a generic message, and the details are only logged.
         */
        protected Response execute()
        {
            try
            {
                return doInCommand();
            }
            catch (ComalaBoardsRestException e)
            {
                // The cause is logged when present, otherwise the exception itself.
                log.error(e.getMessage(), e.getCause() != null ? e.getCause() : e);
                RestError restError = new RestError(e.getStatus(), e.getMessage());
                return Response.status(e.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(restError).build();
            }
            catch (ComalaBoardsException e)
            {
                RestError restError = new RestError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage());
                log.error(e.getMessage(), e.getCause() != null ? e.getCause() : e);
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).entity(restError).build();
            }
            catch (Error | Exception e)
            {
                RestError restError = new RestError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Unexpected error handling the request");
                log.error(e.getMessage(), e);
                return Response.serverError().type(MediaType.APPLICATION_JSON_TYPE).entity(restError).build();
            }
        }
    }
}
