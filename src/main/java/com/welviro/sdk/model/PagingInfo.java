/*
 * Describes where one page sits within a paged list result and tells whether more pages follow it.
 */
package com.welviro.sdk.model;

import com.welviro.sdk.util.JsonModel;

/**
 * Where a page of a list result sits: zero-based start and end index of its items, the page
 * size asked for and the total number of items.
 */
@JsonModel
public class PagingInfo {

    private int startIndex;
    private int endIndex;
    private int maxResults;
    private int totalItems;

    /**
     * True when an item exists after this page's last index. For example, endIndex 19 with
     * totalItems 50 gives 20 < 50, which is true, while endIndex 49 gives 50 < 50, which is false.
     */
    public boolean areMoreResults() {
        return endIndex + 1 < totalItems;
    }

    public int getStartIndex() { return startIndex; }
    public int getEndIndex() { return endIndex; }
    public int getMaxResults() { return maxResults; }
    public int getTotalItems() { return totalItems; }

    public void setStartIndex(int startIndex) { this.startIndex = startIndex; }
    public void setEndIndex(int endIndex) { this.endIndex = endIndex; }
    public void setMaxResults(int maxResults) { this.maxResults = maxResults; }
    public void setTotalItems(int totalItems) { this.totalItems = totalItems; }
}
