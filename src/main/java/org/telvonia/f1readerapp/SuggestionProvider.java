/*
 * Stores recent search queries as suggestions under this authority; DATABASE_MODE_QUERIES keeps
 * only the query text.
 */
package org.telvonia.f1readerapp;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static  String AUTHORITY = "org.telvonia.f1readerapp.provider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SuggestionProvider(){
		setupSuggestions(AUTHORITY, MODE);
	}
}
