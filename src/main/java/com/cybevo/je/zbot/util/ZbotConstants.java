/*
 * Defines the property keys used in the properties file, plus label text for four of them.
 */
package com.cybevo.je.zbot.util;

public class ZbotConstants {
	
	public static final String SERVER_BASE_URL = "server.base.url";
	public static final String SERVER_AUTH_KEY = "server.authentication.key";
	public static final String ZBOT_ALIAS_NAME = "zbot.alias.name";
	public static final String ZBOT_UNIQUE_ID = "zbot.unique.id";
	public static final String ZBOT_PORT_ID = "zbot.port.id";
	
	/**
	 * Label text corresponding to the keys above.
	 */
	public static final String SERVER_BASE_URL_STR = "Server base URL";
	public static final String SERVER_AUTH_KEY_STR = "Server Authentication KEY";
	public static final String ZBOT_ALIAS_NAME_STR = "Zbot Name";
	public static final String ZBOT_PORT_NAME = "Port Number";
}
