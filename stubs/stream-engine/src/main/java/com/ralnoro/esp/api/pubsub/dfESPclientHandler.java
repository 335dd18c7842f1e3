/*
 * STAND-IN for the event-stream engine's pub/sub client API (stubs/stream-engine), not the real
 * library. Instead of talking to an engine over the network, this handler is a plain engine in the
 * process: its windows and their schemas come from a project file named by the system property
 * esp.project (see stubs/stream-engine/project.properties), in lines
 *   <project>/<contquery>/<window>.schema=<fields in the engine's text form>
 *   <project>/<contquery>/<window>.receives=<another window>
 * where "receives" makes what is published to the other window come out of this one too.
 * Window URLs are dfESP://host:port/<project>/<contquery>/<window>[?query]; the host must resolve.
 */
package com.ralnoro.esp.api.pubsub;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class dfESPclientHandler {

	private static final Logger logger = Logger.getLogger(dfESPclientHandler.class.getName());
	/** the connected subscribers of the engine, shared by every handler in the process */
	private static final List<dfESPclient> subscribers = new CopyOnWriteArrayList<>();
	/** subscribers get their event blocks on threads of their own */
	private static final ExecutorService delivery = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "esp-delivery");
		t.setDaemon(true);
		return t;
	});

	private final Properties project = new Properties();

	/** Loads the project file; false when esp.project is unset or unreadable. */
	public boolean init(Level level) {
		logger.setLevel(level);
		String file = System.getProperty("esp.project");
		if (file == null) {
			logger.warning("esp.project is not set");
			return false;
		}
		try (Reader in = Files.newBufferedReader(Path.of(file))) {
			project.load(in);
			return true;
		} catch (IOException e) {
			logger.warning("cannot read " + file + ": " + e);
			return false;
		}
	}

	/** @return the window's schema text as the only element, or null for an unknown window */
	public ArrayList<String> queryMeta(String url) throws UnknownHostException, dfESPException {
		String schema = project.getProperty(window(url) + ".schema");
		if (schema == null)
			return null;
		ArrayList<String> meta = new ArrayList<>();
		meta.add(schema);
		return meta;
	}

	public dfESPclient publisherStart(String url, clientCallbacks callbacks, Object ctx) throws UnknownHostException, dfESPException {
		return start(url, false, callbacks, ctx);
	}

	public dfESPclient subscriberStart(String url, clientCallbacks callbacks, Object ctx) throws UnknownHostException, dfESPException {
		return start(url, true, callbacks, ctx);
	}

	public boolean connect(dfESPclient client) {
		if (client == null)
			return false;
		client.connected = true;
		if (client.subscriber)
			subscribers.add(client);
		return true;
	}

	/** Hands the block to every subscriber of the publisher's window, or of a window that receives from it. */
	public boolean publisherInject(dfESPclient client, dfESPeventblock block) throws dfESPException {
		if (client == null || client.subscriber || !client.connected)
			return false;
		for (dfESPclient subscriber : subscribers) {
			if (subscriber.window.equals(client.window) || client.window.equals(project.getProperty(subscriber.window + ".receives"))) {
				dfESPschema schema = new dfESPschema(project.getProperty(subscriber.window + ".schema"));
				delivery.execute(() -> subscriber.callbacks.dfESPsubscriberCB_func(block, schema, subscriber.ctx));
			}
		}
		return true;
	}

	private dfESPclient start(String url, boolean subscriber, clientCallbacks callbacks, Object ctx) throws UnknownHostException, dfESPException {
		String window = window(url);
		if (project.getProperty(window + ".schema") == null) {
			logger.warning("no window " + window);
			return null;
		}
		return new dfESPclient(window, subscriber, callbacks, ctx);
	}

	private static String window(String url) throws UnknownHostException, dfESPException {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new dfESPException("bad URL " + url);
		}
		if (!"dfESP".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getPath() == null)
			throw new dfESPException("bad URL " + url);
		InetAddress.getByName(uri.getHost());
		return uri.getPath().replaceAll("^/+", "");
	}
}
