package com.brineren.confluence.boards.collector;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.brineren.confluence.adhoclists.storage.DefaultBoardManager;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class NewBoardCollectorAction extends AbstractSpaceAction
{
    private final DefaultBoardManager boardManager;
    private final PageManager pageManager;

    private List<String> boards;

    public NewBoardCollectorAction(DefaultBoardManager boardManager, PageManager pageManager){
        this.boardManager = boardManager;
        this.pageManager = pageManager;
    }

    public String doViewBoardCollection(){
        // Builds one JSON object string per board table in the current space. Tables whose page
        // cannot be found are dropped instead of failing the whole view.
        this.boards = boardManager.getSpaceTables(getHelper().getSpaceKey()).stream().map(x -> {
            AbstractPage page = pageManager.getAbstractPage(x.getId());
            if(page != null){
                // Only the title is JSON-escaped. The board is spliced in as already-serialized
                // JSON, so it is not quoted.
                return "{ \"pageId\": "+x.getId()+", \"url\": \""+page.getUrlPath() +"\", \"title\": \""+StringEscapeUtils.escapeJson(page.getTitle())+"\", \"board\": "+ boardManager.serializeJson(x.getTable())+ " }";
            }
            else{
                // An empty string marks a missing page; the blank filter below removes it.
                return  "";
            }
        }).filter(y -> StringUtils.isNoneBlank(y)).collect(Collectors.toList());

        return "success";
    }

    /**
     * Null until doViewBoardCollection has run.
     */
    public List<String> getBoards(){
        return this.boards;
    }
}
