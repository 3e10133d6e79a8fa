/*
 * Receives the index of the category picked in the navigation list.
 */
package org.telvonia.f1readerapp;

public interface CompatActionBarNavListener {
    public void onCategorySelected(int ix);
}
