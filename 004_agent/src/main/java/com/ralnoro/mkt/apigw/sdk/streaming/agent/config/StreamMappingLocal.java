/*
 * Loads the three mapping tables from JSON files on the classpath and turns off the matching
 * plugin when a file cannot be read or any entry is rejected. Each loader joins the file into one
 * string, takes the array under its stream key, and passes every element to the StreamMapping
 * method for that direction with remote handling off. Entries handled before a failure stay in the
 * shared tables; the failure only disables the plugin, logs a warning and publishes a console
 * message. The three loaders write to separate tables and configuration flags.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.ApplicationContextProvider;
import com.ralnoro.mkt.apigw.sdk.streaming.agent.event.status.ConsoleMessageEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Subclass bean named streamMappingLocal; it inherits, and fills, its own copies of the base
 * tables.
 */
@Component(value = "streamMappingLocal")
public class StreamMappingLocal extends StreamMapping {

    /**
     * Separate logger, so this class's messages carry its own name. Inherited base methods still
     * log through the base logger, because the base getLogger is private.
     */
    private static final Logger logger = LoggerFactory.getLogger(StreamMappingLocal.class);

    /**
     * Loads rtdmStream entries. Each one needs a reachable RTDM decision definition, so a REST
     * failure for any entry disables the RTDM plugin even if earlier entries loaded.
     */
    public void getRtdmVariableMapping(String mappingFile) {

        boolean error = false;

        BufferedReader br = null;
        StringBuilder stb = new StringBuilder();

        ConfigurationService conf = getConfigurationService();

        try {
            getLogger().trace("getRtdmVariableMapping - reading mapping file: " + mappingFile);
            File file = getMappingFile(mappingFile);

            // A null file means the resource was not on the classpath; this counts as an error
            // without throwing.
            if (file != null) {
                // start reading with a buffered reader then parse JSON
                br = getBufferedReader(file);
                // Lines are joined without separators, and reading stops at the first blank or
                // whitespace-only line after the first line. Example: the lines "{", "" and
                // "\"a\":1}" pass only "{" to the parser, which then fails.
                String line = br.readLine();
                getLogger().trace("Read line: " + line);
                while (line != null) {
                    stb.append(line);
                    line = br.readLine();
                    getLogger().trace("Read line: " + line);
                    if (line != null && line.trim().length() == 0) {
                        break;
                    }
                }

                JSONArray stream = getStream(stb, "rtdmStream");

                if (stream != null) {
                    for (int i = 0; i < stream.length(); i++) {
                        JSONObject rtdmStreamMapping = stream.getJSONObject(i);
                        getLogger().trace("Read local mapping entry: " + rtdmStreamMapping);
                        // getRtdmEventStreamMap returns only this entry, and it is merged into the
                        // shared table.
                        getCI360ToRtdmVariableMapping().putAll(getRtdmEventStreamMap(rtdmStreamMapping, false));
                    }
                }
            } else {
                error = true;
            }
        } catch (JSONException e) {
            getLogger().error("JSONException: CI360 to RTDM mapping file not in valid format: " + e.getMessage());
            error = true;
        } catch (FileNotFoundException e) {
            getLogger().error("FileNotFoundException: CI360 to RTDM mapping file not found: " + e.getMessage());
            error = true;
        } catch (IOException e) {
            getLogger().error("IOException: Error reading CI360 to RTDM mapping file: " + e.getMessage());
            error = true;
        } catch (URISyntaxException e) {
            getLogger().error("URISyntaxException: Error reading CI360 to RTDM mapping file: " + e.getMessage());
            error = true;
        } catch (RuntimeException e) {
            getLogger().error("RuntimeException: Error reading CI360 to RTDM mapping file: " + e.getMessage());
            error = true;
        } finally {
            // br is still null when the file was missing or could not be opened, which
            // closeMappingFileQuietly allows.
            closeMappingFileQuietly(br);
        }

        // The plugin is disabled once, after the whole file, whatever failed; tables filled before
        // the failure are not cleared.
        if (error) {
            final String CI360_TO_RTDM_ERROR = "Remote events from CI360 will not be sent to RTDM.  CI360 to RTDM plugin will be disabled.  Check the log for details.";
            getLogger().warn(CI360_TO_RTDM_ERROR);
            sendMessageToConsole(CI360_TO_RTDM_ERROR, Level.WARN);
            conf.setRtdmPluginEnabled(false);
        }
    }

    /**
     * Same flow for eventStreamProcessingStream entries. ESP connection failures never reach this
     * method, because the base class records them as espInitializationFailed instead of throwing,
     * so they do not disable the ESP plugin here.
     */
    public void getEspVariableMapping(String mappingFile) {

        boolean error = false;

        BufferedReader br = null;
        StringBuilder stb = new StringBuilder();

        ConfigurationService conf = getConfigurationService();

        try {
            getLogger().trace("getEspVariableMapping - reading mapping file: " + mappingFile);
            File file = getMappingFile(mappingFile);

            if (file != null) {
                // start reading with a buffered reader then parse JSON
                // mapping for ESP client
                br = getBufferedReader(file);
                String line = br.readLine();
                getLogger().trace("Read line: " + line);
                while (line != null) {
                    stb.append(line);
                    line = br.readLine();
                    getLogger().trace("Read line: " + line);
                    if (line != null && line.trim().length() == 0) {
                        break;
                    }
                }

                JSONArray stream = getStream(stb, "eventStreamProcessingStream");

                if (stream != null) {
                    for (int i = 0; i < stream.length(); i++) {
                        JSONObject espEventMapping = stream.getJSONObject(i);
                        getLogger().trace("Read local mapping entry: " + espEventMapping);
                        // The base method returns the whole shared table, so this putAll copies
                        // the table onto itself.
                        getCI360ToEspVariableMapping().putAll(getEspEventStreamMap(espEventMapping, false));
                    }
                }
            } else {
                error = true;
            }
        } catch (JSONException e) {
            getLogger().error("JSONException: CI360 to ESP mapping file not in valid format: " + e.getMessage());
            error = true;
        } catch (FileNotFoundException e) {
            getLogger().error("FileNotFoundException: CI360 to ESP mapping file not found: " + e.getMessage());
            error = true;
        } catch (IOException e) {
            getLogger().error("IOException: Error reading CI360 to ESP mapping file: " + e.getMessage());
            error = true;
        } catch (URISyntaxException e) {
            getLogger().error("URISyntaxException: Error reading CI360 to ESP mapping file: " + e.getMessage());
            error = true;
        } catch (RuntimeException e) {
            getLogger().error("RuntimeException: Error reading CI360 to ESP mapping file: " + e.getMessage());
            error = true;
        } finally {
            closeMappingFileQuietly(br);
        }

        if (error) {
            final String CI360_TO_ESP_ERROR = "Remote events from CI360 will not be sent to ESP.  CI360 to ESP plugin will be disabled.  Check the log for details.";
            getLogger().warn(CI360_TO_ESP_ERROR);
            sendMessageToConsole(CI360_TO_ESP_ERROR, Level.WARN);
            conf.setEspPluginEnabled(false);
        }
    }

    /**
     * Same flow for eventStreamProcessingToCustomerIntelligenceStream entries. These need no
     * remote call or connection, so only file, JSON and missing-attribute errors disable the
     * plugin.
     */
    public void getEspToCI360VariableMapping(String mappingFile) {

        boolean error = false;

        BufferedReader br = null;
        StringBuilder stb = new StringBuilder();

        ConfigurationService conf = getConfigurationService();

        try {
            getLogger().trace("getEspToCI360VariableMapping - reading mapping file: " + mappingFile);
            File file = getMappingFile(mappingFile);

            if (file != null) {
                // start reading with a buffered reader then parse JSON
                br = getBufferedReader(file);
                String line = br.readLine();
                getLogger().trace("Read line: " + line);
                while (line != null) {
                    stb.append(line);
                    line = br.readLine();
                    getLogger().trace("Read line: " + line);
                    if (line != null && line.trim().length() == 0) {
                        break;
                    }
                }

                JSONArray stream = getStream(stb, "eventStreamProcessingToCustomerIntelligenceStream");

                if (stream != null) {
                    for (int i = 0; i < stream.length(); i++) {
                        JSONObject espEventMapping = stream.getJSONObject(i);
                        getLogger().trace("Read local mapping entry: " + espEventMapping);
                        getEspToCI360VariableMapping().putAll(getEspToCI360EventStreamMap(espEventMapping));
                    }
                }
            } else {
                error = true;
            }
        } catch (JSONException e) {
            getLogger().error("JSONException: ESP to CI360 mapping file not in valid format: " + e.getMessage());
            error = true;
        } catch (FileNotFoundException e) {
            getLogger().error("FileNotFoundException: ESP to CI360 mapping file not found: " + e.getMessage());
            error = true;
        } catch (IOException e) {
            getLogger().error("IOException: Error reading ESP to CI360 mapping file: " + e.getMessage());
            error = true;
        } catch (URISyntaxException e) {
            getLogger().error("URISyntaxException: Error reading ESP to CI360 mapping file: " + e.getMessage());
            error = true;
        } catch (RuntimeException e) {
            getLogger().error("RuntimeException: Error reading ESP to CI360 mapping file: " + e.getMessage());
            error = true;
        } finally {
            closeMappingFileQuietly(br);
        }

        if (error) {
            final String ESP_TO_CI360_ERROR = "ESP events from on premise will not be sent to CI360.  ESP to CI360 plugin will be disabled.  Check the log for details.";
            getLogger().warn(ESP_TO_CI360_ERROR);
            sendMessageToConsole(ESP_TO_CI360_ERROR, Level.WARN);
            conf.setEspToCI360PluginEnabled(false);
        }
    }

    /**
     * The name is resolved against the class loader's resources, so it is a classpath-relative
     * path, not a filesystem path. A miss logs a warning, notifies the console and returns null.
     */
    public URL getMappingFileURL(String mappingFile) {
        ClassLoader classLoader = getClass().getClassLoader();
        URL url = classLoader.getResource(mappingFile);
        if (url == null) {
            final String MAPPING_FILE_NOT_FOUND = "Mapping file not found";
            getLogger().warn(MAPPING_FILE_NOT_FOUND);
            sendMessageToConsole(MAPPING_FILE_NOT_FOUND, Level.WARN);
        }
        return url;
    }

    /**
     * Throws URISyntaxException for a malformed URL. It throws IllegalArgumentException when the
     * URI is not a file URI, as for a resource packed inside a jar.
     */
    public File getMappingFile(String mappingFile) throws URISyntaxException {
        File file = null;
        getLogger().trace("reading mapping file: " + mappingFile);
        URL url = getMappingFileURL(mappingFile);
        if (url != null) {
            file = new File(url.toURI());
        }

        return file;
    }

    /**
     * Decodes as UTF-8 whatever the platform default charset is.
     */
    public BufferedReader getBufferedReader(File file) throws FileNotFoundException, UnsupportedEncodingException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    }

    /**
     * Parses the whole text as one JSON object and returns the array under key; a missing key or a
     * non-array value throws JSONException.
     */
    public JSONArray getStream(StringBuilder stb, String key) throws JSONException {
        JSONObject configJson = new JSONObject(stb.toString());
        return configJson.getJSONArray(key);
    }

    /**
     * Errors while closing are logged and swallowed, so they cannot replace the loader's own
     * outcome from inside its finally block.
     */
    private void closeMappingFileQuietly(BufferedReader br) {
        try {
            if (br != null) {
                br.close();
            }
        } catch (Exception ex) {
            getLogger().error("Exception closing BufferedReader");
        }
    }

    public ApplicationContext getApplicationContext() {
        return ApplicationContextProvider.getApplicationContext();
    }

    /**
     * Overrides the base lookup with the same bean lookup, made through this class's public
     * getApplicationContext.
     */
    @Override
    public ConfigurationService getConfigurationService() {
        ApplicationContext ctx = getApplicationContext();
        return (ConfigurationService) ctx.getBean("configurationService");
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Publishes a ConsoleMessageEvent on the Spring context; what happens to it depends on the
     * listeners registered for that event type.
     */
    public void sendMessageToConsole(String message, Level level) {
        ConsoleMessageEvent cme = new ConsoleMessageEvent();
        cme.message = message;
        cme.level = level;
        getApplicationContext().publishEvent(cme);
    }

}
