/*
 * Stand-in for the app's backend, which cannot be had here: the cloud XML-RPC server (AppConfig.mXmlRpcHost,
 * path /xmlrpc), the per-user CRM XML-RPC servers that login hands out as "CRMAddress" (path /crm/<user id>),
 * and the web pages, pictures and downloads the app opens (any other path, registered with page()).
 * It listens on 127.0.0.1 only, keeps every record in memory and computes each answer from what it stores.
 * Each area of the app installs its methods from its own class (see start()).
 */
package com.renvodor.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import com.renvodor.util.Base64Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Backend {

	/** The port that res/values/settings.xml points the app at. */
	public static final int PORT = 18080;
	public static final String HOST = "http://127.0.0.1:" + PORT;

	/** One XML-RPC method: the calling user (null when the call carries none) and the params as sent. */
	public interface Method {
		Object call(User user, Object[] params) throws XmlRpcException;
	}

	/** One account with everything the areas keep for it. */
	public static class User {
		public final int mId;
		public final String mMobile;
		public String mPassword;
		/** The user struct of mobile.login, as the app reads it (b64 texts already encoded). */
		public final Map<String, Object> mProfile = new HashMap<String, Object>();
		/** What each area keeps for this user, under its own keys. */
		public final Map<String, Object> mData = new HashMap<String, Object>();

		User(int id, String mobile, String password) {
			mId = id;
			mMobile = mobile;
			mPassword = password;
		}

		public String crmAddress() {
			return HOST + "/crm/" + mId;
		}
	}

	private static Backend sInstance;

	private final HttpServer mServer;
	private final Map<String, Method> mMethods = new HashMap<String, Method>();
	private final Map<String, byte[]> mPages = new HashMap<String, byte[]>();
	private final Map<String, HttpHandler> mRoutes = new LinkedHashMap<String, HttpHandler>();
	public final Map<Integer, User> mUsers = new LinkedHashMap<Integer, User>();
	/** Calls on the cloud address carry no credentials: they act for the user who logged in last. */
	public User mSession;
	/** Every method name called, in order, for the tests to read. */
	public final java.util.List<String> mCalls = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
	private final Map<String, Object> mShared = new HashMap<String, Object>();

	private Backend() throws IOException {
		mServer = HttpServer.create();
		// Another test run on this machine may hold the port: wait for it to end.
		for (long end = System.currentTimeMillis() + 900000;;) {
			try {
				mServer.bind(new InetSocketAddress("127.0.0.1", PORT), 0);
				break;
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			}
		}
		mServer.createContext("/", this::handle);
		mServer.start();
		install();
	}

	/** Starts the stand-in once per process and answers the running one after that. */
	public static synchronized Backend start() {
		if (sInstance == null) {
			try {
				sInstance = new Backend();
			} catch (IOException e) {
				throw new IllegalStateException("backend stand-in cannot listen on " + PORT, e);
			}
		}
		return sInstance;
	}

	/** Forgets every record and the session, and installs the methods and their seed data anew. */
	public synchronized void reset() {
		mMethods.clear();
		mPages.clear();
		mRoutes.clear();
		mUsers.clear();
		mShared.clear();
		mCalls.clear();
		mSession = null;
		install();
	}

	private void install() {
		AccountMethods.install(this);
		ObdMethods.install(this);
		CostMethods.install(this);
		CarCenterMethods.install(this);
		SettingsMethods.install(this);
		YNoteMethods.install(this);
		BackgroundMethods.install(this);
		PersonalMethods.install(this);
	}

	public void add(String name, Method method) {
		mMethods.put(name, method);
	}

	/** Serves body at path (e.g. "/web/help.html") to plain HTTP GETs. */
	public void page(String path, byte[] body) {
		mPages.put(path, body);
	}

	/** Answers every request whose path starts with prefix (e.g. "/ynote/") with handler. */
	public void route(String prefix, HttpHandler handler) {
		mRoutes.put(prefix, handler);
	}

	/** Area data that belongs to no single user. */
	@SuppressWarnings("unchecked")
	public synchronized <T> T shared(String key, T initial) {
		if (!mShared.containsKey(key)) {
			mShared.put(key, initial);
		}
		return (T) mShared.get(key);
	}

	public User newUser(String mobile, String password) {
		User user = new User(mUsers.size() + 1, mobile, password);
		mUsers.put(user.mId, user);
		return user;
	}

	public User findUser(String mobile) {
		for (User user : mUsers.values()) {
			if (user.mMobile.equals(mobile)) {
				return user;
			}
		}
		return null;
	}

	/** A fault as the app shows it: the app Base64-decodes the fault text, so it goes encoded. */
	public static XmlRpcException fault(int code, String message) {
		return new XmlRpcException(code, b64(message));
	}

	/** Text the app decodes with Base64Util is sent encoded that way. */
	public static String b64(String text) {
		return Base64Util.encode(text);
	}

	public static String unb64(Object text) {
		return Base64Util.decode(String.valueOf(text));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if ("POST".equals(exchange.getRequestMethod()) && (path.startsWith("/xmlrpc") || path.startsWith("/crm/"))) {
				User user = mSession;
				if (path.startsWith("/crm/")) {
					user = mUsers.get(Integer.valueOf(path.substring(5)));
				}
				reply(exchange, 200, "text/xml", rpc(user, exchange.getRequestBody()));
			} else if (route(path) != null) {
				route(path).handle(exchange);
			} else if (mPages.containsKey(path)) {
				reply(exchange, 200, path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream", mPages.get(path));
			} else {
				reply(exchange, 404, "text/plain", ("no page " + path).getBytes("UTF-8"));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private HttpHandler route(String path) {
		for (Map.Entry<String, HttpHandler> entry : mRoutes.entrySet()) {
			if (path.startsWith(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	public static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized byte[] rpc(final User user, final InputStream in) throws IOException {
		XmlRpcStreamServer server = new XmlRpcStreamServer() {
		};
		// A fault is an answer, not an error of the stand-in: keep the log quiet.
		server.setErrorLogger(new XmlRpcErrorLogger() {
			@Override
			public void log(String message, Throwable throwable) {
			}
		});
		server.setHandlerMapping(new XmlRpcHandlerMapping() {
			@Override
			public XmlRpcHandler getHandler(final String name) throws XmlRpcNoSuchHandlerException {
				final Method method = mMethods.get(name);
				if (method == null) {
					throw new XmlRpcNoSuchHandlerException("No such handler: " + name);
				}
				return new XmlRpcHandler() {
					@Override
					public Object execute(XmlRpcRequest request) throws XmlRpcException {
						mCalls.add(name);
						Object[] params = new Object[request.getParameterCount()];
						for (int i = 0; i < params.length; i++) {
							params[i] = request.getParameter(i);
						}
						return method.call(user, params);
					}
				};
			}
		});
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
		config.setEncoding("UTF-8");
		try {
			server.execute(config, new ServerStreamConnection() {
				@Override
				public InputStream newInputStream() {
					return in;
				}

				@Override
				public OutputStream newOutputStream() {
					return out;
				}

				@Override
				public void close() {
				}
			});
		} catch (XmlRpcException e) {
			throw new IOException(e);
		}
		return out.toByteArray();
	}
}
