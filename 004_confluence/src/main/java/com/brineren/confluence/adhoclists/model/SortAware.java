/*
 * Lets a component expose and replace its SortType.
 */
package com.brineren.confluence.adhoclists.model;

public interface SortAware {
	
	public void setSortType(SortType sortType);
	
	public SortType getSortType();
}
