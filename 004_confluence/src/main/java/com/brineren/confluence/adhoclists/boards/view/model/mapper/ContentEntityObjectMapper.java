/*
 * Maps a Confluence ContentEntityObject to a RenderedCard.Content view model, copying only its id
 * and title.
 */
package com.brineren.confluence.adhoclists.boards.view.model.mapper;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.confluence.adhoclists.boards.view.model.RenderedCard;

public class ContentEntityObjectMapper {

    public RenderedCard.Content toContent(ContentEntityObject contentEntityObject){

        RenderedCard.Content content = null;

        // A null input returns null, not an empty Content, so callers must check the result.
        if(contentEntityObject == null){
            return content;
        }

        content = new RenderedCard.Content();
        content.setId(contentEntityObject.getId());
        content.setTitle(contentEntityObject.getTitle());

        return content;
    }
}
