/*
 * Declares how boards are read: categories are built from a board's JSON, and board properties or
 * the board itself are obtained from a page.
 */
package com.brineren.confluence.adhoclists;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.adhoclists.model.Table;
import com.brineren.confluence.boards.model.Board;

import java.util.ArrayList;
import java.util.List;

public interface BoardServices {

    List<Category> makeCategories(String jsonBoard);

    Table getBoardProperties(AbstractPage page);

    Board getBoard(AbstractPage page);

    /**
     * Board column identified by key, with a display title and description; its page list starts
     * empty and getPages returns that same mutable list, so callers fill it in place.
     */
    class Category {
        private String key;
        private String title;
        private String description;
        private List<Page> pages;

        public Category(String key, String title, String description) {
            this.key = key;
            this.title = title;
            this.description = description;
            this.pages = new ArrayList<Page>();
        }

        public String getDescription() {
            return description;
        }

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }

        public List<Page> getPages() {
            return pages;
        }
    }

}
