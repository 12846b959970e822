package com.cybevo.je.zbot.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Reads the agent's console and log texts from the "messages" bundle.
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("messages", Locale.getDefault());

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}

	/**
	 * Puts the argument in for {0} in the text of the key.
	 */
	public static String getString(String key, Object arg) {
		return MessageFormat.format(getString(key), arg);
	}
}
