/*
 * Wraps a Properties object and reads the agent's settings under fixed key names; changes made
 * here reach the file only through PropertyUtils.updatePropertyFile.
 */
package com.cybevo.je.zbot;

import java.util.Properties;

public class ZbotProperties {
	private Properties properties;
	
	public ZbotProperties(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Null or empty keys are ignored; a null value would make Properties.put throw.
	 */
	public void addProperty(String key, String value) {
		if(key != null && !key.isEmpty()) {
			properties.put(key, value);
		}
	}
	
	public String getServerAuthKey(){
		return properties.getProperty("server.authentication.key");
	}

	public String getServerBaseUrl(){
		return properties.getProperty("server.base.url");
	}
	public String getAgentUUID(){
		return properties.getProperty("zbot.unique.id");
	}
	public String getAgentName() {
		return properties.getProperty("zbot.alias.name");
	}
	/**
	 * Falls back to 8082 when the key is missing or empty, the same default main writes.
	 */
	public String getPortNumber() {
		String portNo = properties.getProperty("zbot.port.id"); 
		if(portNo == null || portNo.equals("")) {
			return "8082";
		}
		return portNo;
	}
}
