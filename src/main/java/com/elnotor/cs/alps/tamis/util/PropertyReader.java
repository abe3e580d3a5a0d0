/*
 * Loads config.properties from the classpath once and serves its values by PropertyList key. The
 * single instance is created lazily on the first getInstance call and kept in a static field. If
 * the file is missing or cannot be read, the constructor throws a RuntimeException, so getInstance
 * throws and stores no instance. Lookups use the enum constant's name as the property key.
 */
package com.elnotor.cs.alps.tamis.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Reads the config file.
 */
public class PropertyReader {

    private Properties properties;
    /**
     * Stays null until the first getInstance call; after that, every call returns this same
     * object.
     */
    private static PropertyReader instance = null;

    public static PropertyReader getInstance()
    {
        if(instance == null )
        {
            instance = new PropertyReader();
        }
        return instance;
    }

    /**
     * Initializes the class to read from the resources/config.properties file.
     */
    private PropertyReader()
    {
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("config.properties")) {
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // so that case is turned into an IOException here.
            if(inputStream == null){
                throw new IOException("config.properties is not on the classpath");
            }
            properties = new Properties();
            properties.load(inputStream);
        } catch (IOException ioException) {
            throw new RuntimeException(String.format("An error occurred while reading the property file: %s", ioException));
        }
    }

    /**
     * Returns the value of a given property name.
     * @param key The name of the config property to get the value of.
     */
    public String getProperty(PropertyList key, boolean required) {
        if(properties == null){
            throw new IllegalStateException("Properties cannot be null. Something must have gone wrong while initializing the class.");
        }
        // The key is the constant's name, e.g. PropertyList.APK_DIRECTORY reads the property named
        // APK_DIRECTORY.
        String value = properties.getProperty(key.toString());

        // When required is false, a missing key returns null instead of throwing.
        if(value == null && required){
            throw new NoSuchElementException(String.format("Property %s is not set in the resources/config.properties file.", key.toString()));
        }

        return value;
    }

    public String getProperty(PropertyList key) {
        return getProperty(key, true);
    }
}
