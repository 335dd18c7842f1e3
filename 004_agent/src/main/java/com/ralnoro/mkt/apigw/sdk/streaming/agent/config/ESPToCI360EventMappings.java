/*
 * Holds the ESP-to-CI360 lookup tables: a window mapping and a nested per-key variable mapping.
 * They come from a StreamMapping when built with no arguments, or from a local mapping file read
 * through StreamMappingLocal. Setters let callers replace either table.
 */
package com.ralnoro.mkt.apigw.sdk.streaming.agent.config;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("espToCI360EventMappings")
public class ESPToCI360EventMappings {

	private static final Logger logger = LoggerFactory.getLogger(ESPToCI360EventMappings.class);

	/**
	 * The maps start empty, so a null file name leaves lookups running against empty maps.
	 */
	private Map<String, String> espWindowMapping = new HashMap<String, String>();
	private Map<String, Map<String, String>> variableMapping = new HashMap<String, Map<String, String>>();

	public ESPToCI360EventMappings() {
		StreamMapping stream = new StreamMapping();
		espWindowMapping = stream.getEspToCI360WindowMapping();
		variableMapping = stream.getEspToCI360VariableMapping();
	}

	public ESPToCI360EventMappings(String mappingFile) {
		StreamMappingLocal stream = new StreamMappingLocal();
		initializeFromFile(mappingFile, stream);
	}

	public void initializeFromFile(String mappingFile, StreamMappingLocal stream) {
		if (mappingFile != null) {
			// Parses the file into the stream first; the two getters that follow then supply the
			// maps kept here.
			stream.getEspToCI360VariableMapping(mappingFile);
			espWindowMapping = stream.getEspToCI360WindowMapping();
			variableMapping = stream.getEspToCI360VariableMapping();
		}else {
			// Only a warning; the object stays usable with its empty maps.
			getLogger().warn("ESP to CI360 mappings file is null");
		}
	}

	public Map<String, String> getEspWindowMapping() {
		return espWindowMapping;
	}

	public void setEspWindowMapping(Map<String, String> espWindowMapping) {
		this.espWindowMapping = espWindowMapping;
	}

	public Map<String, Map<String, String>> getVariableMapping() {
		return variableMapping;
	}

	public void setVariableMapping(Map<String, Map<String, String>> variableMapping) {
		this.variableMapping = variableMapping;
	}

	public Logger getLogger() {
		return logger;
	}
}
