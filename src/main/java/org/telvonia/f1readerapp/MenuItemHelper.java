/*
 * Reports whether a MenuItem is shown as an action button or sits in the overflow menu, by calling
 * the hidden isActionButton method of the platform or support-library MenuItemImpl through
 * reflection. The static initializer resolves both methods once at class load, and a failed lookup
 * leaves its field null. isActionButton picks the method by the item's runtime class name, and
 * isInOverflow negates it.
 */
package org.telvonia.f1readerapp;

import android.view.MenuItem;

import java.lang.reflect.Method;

public class MenuItemHelper {
	
	protected final static String SUPPORTCLASS = "android.support.v7.view.menu.MenuItemImpl";
	protected final static String NATIVECLASS = "com.android.internal.view.menu.MenuItemImpl";
	
	protected static Method sNativeIsActionButton;
	protected static Method sSupportIsActionButton;
	
	static {
	    try {
	        final Class<?> nativeMenuItemClass = Class.forName(NATIVECLASS);
	        sNativeIsActionButton = nativeMenuItemClass.getDeclaredMethod("isActionButton");
	        sNativeIsActionButton.setAccessible(true);
	    } catch (Exception e) {
	    	
	    }
	    
	    try {
	        final Class<?> supportMenuItemClass = Class.forName(SUPPORTCLASS);
	        sSupportIsActionButton = supportMenuItemClass.getDeclaredMethod("isActionButton");
	        sSupportIsActionButton.setAccessible(true);
	    } catch (Exception e) {
	    	
	    }
	}
	
	/**
	 * Falls back to true when the answer can't be had: an unknown class, a null method (its
	 * NullPointerException is caught) or a failed invoke. Such items count as action buttons, and
	 * isInOverflow then reports false.
	 */
	public static boolean isActionButton( MenuItem item ) {
		
	    String className = item.getClass().getName();
	    switch( className ) {
	    	case SUPPORTCLASS:
	    		try {
	                return (Boolean) sSupportIsActionButton.invoke(item);
	            } catch (Exception e) {
	                return true;
	            }
	    	case NATIVECLASS:
	    		try {
	                return (Boolean) sNativeIsActionButton.invoke(item);
	            } catch (Exception e) {
	                return true;
	            }
	    }
	    return true;
	}
	
	public static boolean isInOverflow( MenuItem item ) {
	    return !isActionButton(item);
	}
	
}
