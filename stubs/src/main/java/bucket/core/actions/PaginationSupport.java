// Stand-in for the host type bucket.core.actions.PaginationSupport: splits a list of items into pages of a fixed
// size, the shown page starting at startIndex.
package bucket.core.actions;

import java.util.Collections;
import java.util.List;

public class PaginationSupport {
    private final int pageSize;
    private int startIndex;
    private List items = Collections.emptyList();
    private Integer total;

    public PaginationSupport(int pageSize) { this.pageSize = pageSize; }

    public int getPageSize() { return pageSize; }
    public int getStartIndex() { return startIndex; }
    public void setStartIndex(int startIndex) { this.startIndex = Math.max(0, startIndex); }
    public List getItems() { return items; }
    public void setItems(List items) { this.items = items == null ? Collections.emptyList() : items; }
    public int getTotal() { return total != null ? total : items.size(); }
    public void setTotal(int total) { this.total = total; }

    /** The items of the shown page. */
    public List getPage() {
        if (startIndex >= items.size()) return Collections.emptyList();
        return items.subList(startIndex, Math.min(items.size(), startIndex + pageSize));
    }

    /** Where the next page starts, or -1 on the last page. */
    public int getNextStartIndex() { return startIndex + pageSize < getTotal() ? startIndex + pageSize : -1; }

    /** Where the previous page starts, or -1 on the first page. */
    public int getPreviousStartIndex() { return startIndex > 0 ? Math.max(0, startIndex - pageSize) : -1; }
}
