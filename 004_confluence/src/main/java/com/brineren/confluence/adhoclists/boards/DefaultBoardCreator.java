/*
 * Builds a label board from a space's most popular labels and adds user details to an existing
 * board. createPopularLabelsBoard asks LabelManager for up to twenty labels and makes one
 * container per label, laid out in rows of at most five columns. resolveUserOnContainerCaption
 * walks every container of the given board. For each caption containing "@" it looks up the user
 * through UserAccessor, records the name, email and picture in the board's user info map, and
 * returns the same board.
 */
package com.brineren.confluence.adhoclists.boards;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.persistence.dao.LabelSearchResult;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.brineren.confluence.adhoclists.AbstractTableCreator;
import com.brineren.confluence.adhoclists.model.Styles;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.Container;
import com.brineren.confluence.boards.rest.model.UserInfo;
import com.brineren.confluence.boards.util.BoardUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultBoardCreator extends AbstractTableCreator implements BoardCreator {

    /**
     * Columns per row: with 20 labels, counts 0, 5, 10 and 15 start new rows, giving four rows of
     * five.
     */
    private static final int MAX_BOARD_COLUMNS = 5;
    public static final int MAX_POPULAR_LABELS = 20;

    private final PageManager pageManager;
    private final LabelManager labelManager;
    private final UserAccessor userAccessor;

    public DefaultBoardCreator( LabelManager labelManager, PageManager pageManager, PermissionManager permissionManager, UserAccessor userAccessor) {
        super(permissionManager);
        this.labelManager = labelManager;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public Board createPopularLabelsBoard( String spaceKey ) {
        List<LabelSearchResult> popularLabels = labelManager.getMostPopularLabelsInSpace( spaceKey, MAX_POPULAR_LABELS );

        Board board = new Board( ConfluenceActionSupport.getTextStatic( "title.labels.popular" ), Board.Type.LABEL );
        // row stays null until the first label; count starts at 0, so the first pass always
        // creates a row before addColumn is called. With no labels the board has no rows.
        Board.Row row = null;

        int count = 0;
        int totalPages = 0;

        for( LabelSearchResult popularLabel : popularLabels ) {
            totalPages += popularLabel.getCount();

            if( count % MAX_BOARD_COLUMNS == 0 ) {
                row = board.addRow();
            }

            // The label name serves as both container key and caption.
            Container container = new Container( popularLabel.getLabel().getName(), popularLabel.getLabel().getName() );
            // The style is picked by position, so the same slot gets the same style on every
            // build.
            container.setStyle( Styles.getStyle( count ) );
            // Each column holds exactly one container.
            row.addColumn().add( container );

            count++;
        }

        board.setMatchRowHeight( true );

        return board;
    }

    @Override
    public Board resolveUserOnContainerCaption( Board board ) {
        board.getRows().stream()
                .forEach( row -> row.getColumns().stream()
                        .forEach( column -> column.getContainers().stream()
                                .forEach( container -> {
                                    String containerCaption = container.getCaption();
                                    // Only non-empty captions containing "@" lead to a user
                                    // lookup; the username is cut out of the caption by
                                    // BoardUtils.
                                    if( StringUtils.isNotEmpty( containerCaption ) && containerCaption.contains( "@" ) ) {
                                        String username = BoardUtils.extractUsernameFromString( containerCaption );
                                        ConfluenceUser user = userAccessor.getUserByName( username );
                                        // Names that match no user are skipped without error.
                                        if( user != null ) {
                                            ProfilePictureInfo profilePictureInfo = userAccessor.getUserProfilePicture( user );
                                            UserInfo userInfo = new UserInfo( user.getFullName(), user.getEmail() );
                                            // The picture URL is set only when the user has
                                            // profile picture info.
                                            if( profilePictureInfo != null )
                                                userInfo.profilePictureUrl = profilePictureInfo.getUriReference();
                                            // Entries are keyed by username, so the same user
                                            // named in several captions fills one entry.
                                            board.getUserInfoList().put( username, userInfo );
                                        }
                                    }
                                } ) ) );
        return board;
    }
}
