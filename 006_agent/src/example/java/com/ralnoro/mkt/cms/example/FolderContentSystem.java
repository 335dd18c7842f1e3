package com.ralnoro.mkt.cms.example;

import com.ralnoro.mkt.apigw.sdk.streaming.agent.plugin.CMSInterface;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Example content-system connector: the "content system" is a folder on this machine, and its
 * assets are the folder's files and subfolders. The agent loads it by the className configured
 * for a content system id (cms-configuration.json or the remote configuration).
 */
public class FolderContentSystem implements CMSInterface {

	/** Lists the folder at location, as the content system would answer: one entry per file. */
	@Override
	public String getDataFromCMS(String location, String method) {
		JSONArray entries = new JSONArray();
		// listFiles returns null when location is not a readable directory; the listing is then
		// empty rather than an error.
		File[] files = new File(location).listFiles();
		if (files != null)
			for (File file : files)
				entries.put(new JSONObject().put("file", file.getName()).put("directory", file.isDirectory())
						.put("location", file.getAbsolutePath()));
		return new JSONObject().put("folder", location).put("entries", entries).toString();
	}

	/** Turns the listing into assets: a file's type is its extension, a subfolder is a folder. */
	@Override
	public String convertDataToSAS360(String contentFromCMS) {
		JSONArray assets = new JSONArray();
		// Expects the shape that getDataFromCMS builds; a listing without "entries" throws
		// JSONException.
		JSONArray entries = new JSONObject(contentFromCMS).getJSONArray("entries");
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			String name = entry.getString("file");
			boolean folder = entry.getBoolean("directory");
			assets.put(new JSONObject().put("name", name).put("path", entry.getString("location")).put("folder", folder)
					.put("type", folder || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1)));
		}
		return assets.toString();
	}
}
