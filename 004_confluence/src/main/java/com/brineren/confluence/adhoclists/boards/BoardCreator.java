/*
 * Declares building a board from a space's popular labels and filling in user details named in
 * container captions.
 */
package com.brineren.confluence.adhoclists.boards;

import com.brineren.confluence.boards.model.Board;

public interface BoardCreator {
    Board createPopularLabelsBoard( String spaceKey );

    Board resolveUserOnContainerCaption( Board board );
}
