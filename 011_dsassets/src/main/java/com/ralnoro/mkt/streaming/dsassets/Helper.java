/*
 * Supplies shared support for the staging activity: it loads the staging properties file once and
 * caches it in a static field, and it builds the signed token used to authenticate each call.
 * properties() must succeed before its values can be passed to getToken.
 */
package com.ralnoro.mkt.streaming.dsassets;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class Helper {
    private static Properties properties;
    private static final Logger logger=Logger.getLogger(Helper.class);

    /**
     * Read in and return properties.
     */
    public static Properties properties() {
        // After the first successful load, every later call returns the same cached object without
        // reading the file again.
        if (properties == null) {
            try {
                // An explicit file location wins. Otherwise the file is looked for in the conf
                // directory next to the deploy directory. If neither property is set, the path
                // starts with "null" and the open fails.
                String propertiesFileName = System.getProperty("sas.mkt.ci360staging.properties.location");
                if (propertiesFileName == null || propertiesFileName.length() == 0) {
                    String sasDeployDir = System.getProperty("sas.deploy.dir");
                    propertiesFileName = sasDeployDir + "/../conf/ci360staging.properties";
                }
                logger.info("CI360 staging properties file name: " + propertiesFileName);
                // Kept only once fully read, so a load that fails is tried again on the next call.
                Properties loaded = new Properties();
                try (InputStream input = new FileInputStream(propertiesFileName)) {
                    loaded.load(input);
                }
                properties = loaded;
            } catch (IOException e) {
                logger.error("Error reading ci360staging.properties file: " +  e.getMessage());
                // The IOException is turned into an unchecked exception, so callers see a
                // RuntimeException carrying the file error text.
                throw new RuntimeException("IOException: Error reading ci360staging.properties file: " +  e.getMessage());
            }
        }
        return properties;
    }


    /**
     * Generate JWT token which is used to authenticate call to CI360
     */
    public static String getToken(String clientID, String clientSecret) {
        // The HS256 key is the bytes of the Base64 text of the secret, not the raw secret bytes.
        // Both conversions use the platform default charset.
        String encodedSecret = DatatypeConverter.printBase64Binary(clientSecret.getBytes());
        logger.trace("Client ID: " + clientID);
        logger.trace("Client Secret: [hidden]");
        // The token carries a single clientID claim and has no expiry set.
        return Jwts.builder()
            .claim("clientID", clientID)
            .signWith(SignatureAlgorithm.HS256, encodedSecret.getBytes())
            .compact();
    }

   /**
     * Convert SAS DateTime (long) to Date.
     */
    public static Date SASDateTimeToDate(long milliseconds) {
        // The argument is taken as milliseconds since the epoch and passed through unchanged.
        return new Date(milliseconds);
    }

}
