/*
 * Turns a JSON board into lists of pages grouped by container, and looks up the board stored on a
 * page. makeCategories deserializes the JSON with the JSON serializer and resolves the board
 * through the label resolver. It then walks rows, then columns, then containers, building one
 * Category per container from the cards that have a content object. getBoardProperties and
 * getBoard make the same BoardManager call and differ only in the declared return type.
 */
package com.brineren.confluence.adhoclists.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.adhoclists.BoardServices;
import com.brineren.confluence.adhoclists.boards.view.BoardResolver;
import com.brineren.confluence.adhoclists.boards.view.model.RenderedCard;
import com.brineren.confluence.adhoclists.boards.view.model.ResolvedBoard;
import com.brineren.confluence.adhoclists.boards.view.model.ResolvedContainer;
import com.brineren.confluence.adhoclists.model.ResolvedFilter;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.adhoclists.storage.BoardManager;
import com.brineren.confluence.adhoclists.storage.serializer.BoardSerializer;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.BoardViewContext;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;

public class DefaultBoardServices implements BoardServices {

    private BoardResolver boardResolver;
    private BoardSerializer boardSerializer;
    private BoardManager boardManager;

    public DefaultBoardServices( @Qualifier( "labelBoardResolver" ) BoardResolver boardResolver, @Qualifier( "boardJsonSerializer" ) BoardSerializer boardSerializer, BoardManager boardManager ) {
        this.boardResolver = boardResolver;
        this.boardSerializer = boardSerializer;
        this.boardManager = boardManager;
    }

    @Override
    public List<Category> makeCategories( String jsonBoard ) {
        Board board = boardSerializer.deserialize( jsonBoard );

        // The view context key and the new, empty ResolvedFilter are fixed, so every call resolves
        // the board the same way whatever the caller.
        ResolvedBoard resolvedBoard = boardResolver.resolveBoard( new BoardViewContext( "CEX" ), new ResolvedFilter(), board );

        List<Category> categories = new ArrayList<>();

        for( ResolvedBoard.Row rows : resolvedBoard.getRows() ) {
            for( ResolvedBoard.Column column : rows ) {
                for( ResolvedContainer container : column ) {
                    Category category = new Category( container.getKey(), container.getCaption(), container.getDescription() );

                    List<RenderedCard> entities = container.getEntities();

                    for( RenderedCard entity : entities ) {
                        ContentEntityObject ceo = entity.getContentEntityObject();

                        // Cards without a content object, such as plain text cards, add nothing to
                        // the category.
                        if( ceo != null ) {
                            category.getPages().add( (Page) ceo );
                        }
                    }

                    // A container that ends up with no pages is left out, so an empty board gives
                    // an empty list rather than empty categories.
                    if( category.getPages().size() > 0 ) {
                        categories.add( category );
                    }
                }
            }
        }

        return categories;
    }

    @Override
    public Table getBoardProperties( AbstractPage page ) {
        // Same lookup as getBoard; the result is returned through its Table type.
        return boardManager.getFromPage( page );
    }

    @Override
    public Board getBoard( AbstractPage page ) {
        return boardManager.getFromPage( page );
    }
}
