/*
 * Loads galsavia.properties from the working directory once, in the constructor, and serves each
 * setting through a getter; later changes to the file need a new instance.
 */
package galsavia;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The program's settings, read from galsavia.properties in the working directory.
 */
public class SystemProperties {

    private Properties properties = new Properties();

    public SystemProperties() {
        try (FileInputStream in = new FileInputStream("galsavia.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            // A missing or unreadable file fails construction with an unchecked exception.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * String getters return null for keys absent from the file.
     */
    public String getAMIServer() {
        return properties.getProperty("amiServer");
    }

    public String getAMIUserName() {
        return properties.getProperty("amiUserName");
    }

    public String getAMIPassword() {
        return properties.getProperty("amiPassword");
    }

    public String getSupervisorChannel() {
        return properties.getProperty("supervisorChannel");
    }

    public String getUrlOutgoing() {
        return properties.getProperty("urlOutgoing");
    }

    public String getUrlIncoming() {
        return properties.getProperty("urlIncoming");
    }

    public boolean getEnableOutgoing() {
        // True only for "true" in any letter case; a missing key or any other text means false.
        return Boolean.parseBoolean(properties.getProperty("enableOutgoing"));
    }

    public boolean getEnableIncoming() {
        return Boolean.parseBoolean(properties.getProperty("enableIncoming"));
    }
}
