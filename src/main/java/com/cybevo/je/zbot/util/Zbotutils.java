/*
 * The constructor stores its ZbotProperties in a static field that the static getters read; a
 * later construction replaces it.
 */
package com.cybevo.je.zbot.util;

import com.cybevo.je.zbot.ZbotProperties;

public class Zbotutils {
	
	static ZbotProperties zbotProperties;
	
	public Zbotutils(ZbotProperties zbotProperties) {
		Zbotutils.zbotProperties = zbotProperties;
	}

	public static int getPortNumber() {
		// Throws NumberFormatException when the stored port isn't an integer.
		return Integer.parseInt(zbotProperties.getPortNumber());
	}
	
	public static ZbotProperties getZbotProperties() {
		return zbotProperties;
	}
}
