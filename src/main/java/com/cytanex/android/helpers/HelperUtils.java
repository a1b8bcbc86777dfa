/*
 * Declares a class with one private string constant and no methods.
 */
package com.cytanex.android.helpers;

public class HelperUtils {
	
	private static final String CHANNEL_DIRECTORY = "";
}
