/*
 * Specialises the shared REST base for checklists. The constructor forwards all Confluence
 * services to AbstractRestResources and keeps a ChecklistSerializer, which getSerializer hands
 * back so the inherited table conversion works on Checklist objects. ColumnRestCommand adds a
 * command for requests that carry one column: execute(jsonColumn, type) stores both strings and
 * runs the inherited execute(). Its doInCommand() then turns them into a typed Column before the
 * subclass's doInCommand(column) runs.
 */
package com.brineren.confluence.adhoclists.rest;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.boards.BoardValidator;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.filter.FilterManager;
import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.Column;
import com.brineren.confluence.adhoclists.lists.types.Types;
import com.brineren.confluence.adhoclists.storage.serializer.ChecklistSerializer;
import com.brineren.confluence.adhoclists.storage.serializer.Serializer;
import com.brineren.confluence.adhoclists.templates.AdhocTemplateManager;

import javax.ws.rs.core.Response;

public abstract class AbstractChecklistResources extends AbstractRestResources<Checklist> {

    protected ChecklistSerializer checklistSerializer;

    public AbstractChecklistResources(PageManager pageManager, SpaceManager spaceManager,
            PermissionManager permissionManager, LabelManager labelManager,
            FilterManager filterManager, ContentEntityManager contentEntityManager,
            AdhocTemplateManager adhocTemplateManager, PageTemplateManager pageTemplateManager,
            I18nResolver i18nResolver, RestCondition restCondition, BoardValidator boardValidator,
            ChecklistSerializer checklistSerializer) {
        super(pageManager, spaceManager, permissionManager, labelManager, filterManager,
                contentEntityManager, adhocTemplateManager, pageTemplateManager, i18nResolver,
                restCondition, boardValidator);
        this.checklistSerializer = checklistSerializer;
    }

    /**
     * Used by the inherited deserializeTable and serializeTable, so every table conversion in this
     * resource goes through the checklist serializer.
     */
    public Serializer<Checklist> getSerializer() {
        return checklistSerializer;
    }


    /**
     * A subclass implements doInCommand(column), and callers start it with execute(jsonColumn,
     * type).
     */
    public abstract class ColumnRestCommand<T extends Column>
            extends AbstractRestResources<Checklist>.AbstractRestCommand {
        String jsonColumn;
        String type;

        protected abstract Response doInCommand(T column) throws AdhocListsException;

        protected Response doInCommand() throws AdhocListsException {
            // The type string picks the column class through Types.getColumnType. The cast to T is
            // unchecked, so a mismatched type only fails where the column is used. A null result
            // becomes an AdhocListsException, which execute() logs and answers with 204 No
            // Content.
            T column = (T) checklistSerializer.deserializeColumn(jsonColumn, Types.getColumnType(type));
            if (column == null) {
                throw new AdhocListsException("could not deserialize " + jsonColumn);
            }

            return doInCommand(column);
        }

        /**
         * Both fields must be set before execute(), because doInCommand reads them; one command
         * object carries one request's arguments.
         */
        public Response execute(String jsonColumn, String type) {
            this.jsonColumn = jsonColumn;
            this.type = type;
            return execute();
        }
    }
}
