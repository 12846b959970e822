/*
 * Manages a single properties file in the working directory. Loading wraps the file's entries in a
 * ZbotProperties, and the check methods query that wrapper's Properties. Creating writes a file
 * holding only a freshly generated unique id. Updating replaces the file with the wrapper's
 * entries, adding a unique id first if one is missing.
 */
package com.cybevo.je.zbot.util;

import com.cybevo.je.zbot.ZbotProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtils {

	/**
	 * The path is relative, so it resolves against the process's current working directory; every
	 * method here uses this one file.
	 */
	private static final String ZBOT_PROPERTIES = "./zbot.properties";
	
	static final Logger logger = LoggerFactory.getLogger(PropertyUtils.class);
	
	public static ZbotProperties loadZbotProperties() {
		logger.info("Loading properties from zbot properties file" );
		Properties mainProperties = new Properties();
		File propertiesFile = new File(ZBOT_PROPERTIES);

		// Callers get null, not an empty wrapper, when the file is absent.
		if(!propertiesFile.exists()){
			return null;
		}

		try (FileInputStream file = new FileInputStream(propertiesFile)) {
			mainProperties.load(file);
		} catch (Exception e) {}
		
		logger.info("properties loaded successfully");
		
		return new ZbotProperties(mainProperties);
	}
	
	public static boolean doesPropertyFileExists() {
		logger.info("Checking for existence of Property file");
		return new File(ZBOT_PROPERTIES).exists();
	}
	
	public static boolean doesBasicPropertiesExists(ZbotProperties zbotProperties) {
		logger.info("Checking for basic properties");
		
		// Only the presence of the keys is tested, not their values.
		if(!zbotProperties.getProperties().containsKey("server.base.url")) {
			return false;
		}
		
		if(!zbotProperties.getProperties().containsKey("server.authentication.key")) {
			return false;
		}
		return true;
	}
	
	public static boolean doesPropertyExists(ZbotProperties zbotProperties, String propertyKey) {
		return zbotProperties.getProperties().containsKey(propertyKey);
	}

    public static void createPropertiesFile() {
    	logger.info("Creating property file with default properties." );
        File outFile = new File(ZBOT_PROPERTIES);
        Properties properties = new Properties();
        // The id is a random UUID with its hyphens removed, which leaves 32 hex characters.
        properties.put(ZbotConstants.ZBOT_UNIQUE_ID, UUID.randomUUID().toString().replace("-", ""));
        
        try(FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
            properties.store(fileOutputStream, "Created propertiesFile");
        } catch (Exception e) {}
    }
    
    public static void updatePropertyFile(ZbotProperties zbotProperties) {
		logger.info("updating properties to zbot properties file" );
		File outFile = new File(ZBOT_PROPERTIES);

		// The old file is removed before rewriting, so keys that are in the file but not in the
		// given wrapper are dropped.
		if(outFile.exists()) {
			try {
				FileUtils.deleteQuietly(outFile);
			} catch (Exception e) {}
		}
		// An existing id is kept across rewrites; a new one is generated only when the key is
		// absent.
		if(!zbotProperties.getProperties().containsKey(ZbotConstants.ZBOT_UNIQUE_ID)) {
			zbotProperties.getProperties().put(ZbotConstants.ZBOT_UNIQUE_ID, UUID.randomUUID().toString().replace("-", ""));
		}
		
		try(FileOutputStream fileOutputStream = new FileOutputStream(outFile)) {
			zbotProperties.getProperties().store(fileOutputStream, "Created propertiesFile");
		} catch (Exception e) {}
	}
}
