/*
 * Pairs a category name with a list of feed items; every list operation goes straight to the list
 * given to setList.
 */
package org.telvonia.f1readerapp;

import java.util.List;

public class CategoryList {
	 
    private final String category;
    /**
     * Null until setList is called, so addItem, getCount and the other list methods throw
     * NullPointerException before that.
     */
    private List<F1ReaderListItem> list;
	
	public CategoryList(String category) { 
		this.category = category;
	}

    public String getCategory() {
        return category;
    }
 
    public List<F1ReaderListItem> getList() { 
		return list;
	}
	
	public void setList(List<F1ReaderListItem> list) {
        this.list = list;
    }
	
	public void addItem(F1ReaderListItem item) {
		this.list.add(item);
	}
	
	public void appendList(List<F1ReaderListItem> list) {
        // Items are added by reference into the held list; the list passed in is not kept.
        this.list.addAll(list);
    }
	
	public F1ReaderListItem getItem(int ix) {
		return this.list.get(ix);
	}
	
	public int getCount() {
		return this.list.size();
	}
	
	public void clearList() {
		this.list.clear();
	}

	public boolean isEmpty() {
		return this.list.isEmpty();
	}

}
