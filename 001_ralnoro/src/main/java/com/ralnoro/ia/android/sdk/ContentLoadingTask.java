/*
 * Fetches a URL on whatever thread runs the task, reading the body as UTF-8, and hands the text or
 * an error message to a listener. Unless the task is for spot data, a script is injected into the
 * page head that passes the body's HTML to window.SASIA_MRAID once the page has loaded. cancel can
 * be called from another thread to stop reading early.
 */
package com.ralnoro.ia.android.sdk;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ContentLoadingTask implements Runnable {
	
	protected class Result { 
		String pageContent = ""; 
		String errorMessage; 
	}
	
	public static interface ContentLoadingListener {
		public abstract void loadComplete(String pageContent, String errorMessage );
	}

	private String 					url = null;
	private ContentLoadingListener callback = null;
	private String					userAgent;
	/**
	 * volatile so that a cancel from another thread is seen by the read loop.
	 */
	private volatile boolean			cancel = false;
	private boolean					isForSpotData = false;

	public ContentLoadingTask(String url, String userAgent, ContentLoadingListener callback) {
		this(url, userAgent, false, callback);
	}

	public ContentLoadingTask(String url, String userAgent, boolean isForSpotData, ContentLoadingListener callback) {
		this.url = url;
		this.userAgent = userAgent;
		this.callback = callback;
		this.isForSpotData = isForSpotData;
	}

	public void cancel() {
		cancel = true;
	}

	@Override
	public void run() {
		// pageContent starts as "", so on any caught error the listener gets an empty page
		// together with the error text.
		final Result result = new Result();
		try {
			URL requestURL = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) requestURL.openConnection();
			urlConnection.setRequestProperty("User-Agent", userAgent);
			try {
				char[] bytes = new char[10000]; 
				StringBuilder out = new StringBuilder();
				Reader in = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
				try {
					int rsz;
					// Reads in blocks of up to 10000 chars. A cancel stops the loop, and the text
					// read so far is still delivered as the result.
					while (!cancel && (rsz = in.read(bytes, 0, bytes.length)) >= 0) {
						out.append(bytes, 0, rsz);
					}
				}
				finally {
					in.close();
				}
				result.pageContent = out.toString();
			}
			catch (IOException ex){
				result.errorMessage = ex.toString(); 
			}
			finally{
				urlConnection.disconnect();
			}
		}
		catch (IOException ex) {
			result.errorMessage = ex.toString(); 
		}
		catch(ArrayIndexOutOfBoundsException ex) {
			result.errorMessage = ex.toString(); 
		}
		onPostExecute(result);
	}
	
	protected void onPostExecute(Result result) {
		String pageContent = result.pageContent;
		// Empty or missing content is passed on untouched, with no header injected.
		if (pageContent == null || pageContent.isEmpty()) {
			callback.loadComplete(pageContent, result.errorMessage);
			return;
		}

		if (!isForSpotData) {
			pageContent = addHeader(pageContent);
		}
		callback.loadComplete(pageContent, result.errorMessage);
	}

    private String addHeader(String pageContent) {
    	
    	final String headScriptTag = "<script type=\"text/javascript\">\n" +
		    	 "window.addEventListener(\"load\",function() {\n" +
		    	 "window.SASIA_MRAID.receiveInnerHTML(document.body.innerHTML);\n" +
		    	 "},false);\n" +
		    	 "</script>\n"; 
		// There are three cases. With a head tag, the script goes right after that tag's closing
		// bracket, so "<head lang=x>" becomes "<head lang=x>" followed by a newline and the
		// script. Without one, a new head holding the script is put before the body tag; with no
		// body tag either, the content is wrapped in a margin-free body behind that head.
		int headLoc = pageContent.indexOf("<head");  		
		if (headLoc < 0) {
			String head = "<head>\n" + headScriptTag + "</head>\n";
			int bodyLoc = pageContent.indexOf("<body");
			if (bodyLoc < 0) {
				// There isn't a body tag. This is trouble, but we're going to handle it anyway by just creating a reasonable facsimile
				pageContent = head + "<body style=\"margin: 0; padding: 0;\">\n" + pageContent + "</body>\n";
			}
			else {
				pageContent = pageContent.substring(0, bodyLoc) + head + pageContent.substring(bodyLoc);
			}
		}
		else {
			// inject a script that hands the body's HTML back to the SDK once the page has loaded
			headLoc = pageContent.indexOf(">", headLoc);
			if (headLoc >= 0) {
				pageContent = pageContent.substring(0, headLoc+1) + "\n" + headScriptTag + pageContent.substring(headLoc+1);
			}
		}
    	
    	return pageContent;
    }
	
}
