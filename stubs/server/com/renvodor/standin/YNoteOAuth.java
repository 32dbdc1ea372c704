/*
 * Stand-in for YNote's OAuth 1.0 sign-in service, the server that R.string.ynote_oauth_host names
 * (served by the Backend under /ynote/). It issues request tokens to the app's consumer, shows the page
 * where a YNote user signs in and approves the app (the browser is then sent to the app's callback with
 * oauth_token and oauth_verifier), and trades an approved request token for an access token.
 * Token requests are HMAC-SHA1 signed; a bad signature, consumer or verifier is answered 401.
 */
package com.renvodor.standin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.signature.OAuthSignatureMethod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class YNoteOAuth implements HttpHandler {

	/** The app's consumer, as res/values/ynote.xml holds it. */
	static final String CONSUMER_KEY = "renvodor-carservice";
	static final String CONSUMER_SECRET = "renvodor-carservice-secret";

	/** The YNote account this service holds. */
	public static final String DEMO_USER = "ynotedemo";
	public static final String DEMO_PASSWORD = "ynote123";

	private static final SecureRandom RANDOM = new SecureRandom();

	/** A request or access token: its secret, and once approved, the YNote user it acts for. */
	static class Token {
		final String mSecret = random();
		String mCallback;
		String mVerifier;
		String mUser;
	}

	private final Map<String, String> mAccounts = new ConcurrentHashMap<String, String>();
	private final Map<String, Token> mRequestTokens = new ConcurrentHashMap<String, Token>();
	private final Map<String, Token> mAccessTokens = new ConcurrentHashMap<String, Token>();

	YNoteOAuth() {
		mAccounts.put(DEMO_USER, DEMO_PASSWORD);
	}

	/** The YNote user an access token and its secret were granted for, or null. */
	String user(String accessToken, String tokenSecret) {
		Token token = accessToken == null ? null : mAccessTokens.get(accessToken);
		return token != null && token.mSecret.equals(tokenSecret) ? token.mUser : null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("/oauth/request_token")) {
			requestToken(exchange);
		} else if (path.endsWith("/oauth/authorize")) {
			authorize(exchange);
		} else if (path.endsWith("/oauth/access_token")) {
			accessToken(exchange);
		} else {
			Backend.reply(exchange, 404, "text/plain", ("no page " + path).getBytes("UTF-8"));
		}
	}

	private void requestToken(HttpExchange exchange) throws IOException {
		OAuthMessage message = message(exchange);
		if (!valid(message, null)) {
			refuse(exchange, "invalid consumer or signature");
			return;
		}
		String key = random();
		Token token = new Token();
		token.mCallback = message.getParameter(OAuth.OAUTH_CALLBACK);
		mRequestTokens.put(key, token);
		form(exchange, OAuth.OAUTH_TOKEN, key, OAuth.OAUTH_TOKEN_SECRET, token.mSecret,
				OAuth.OAUTH_CALLBACK_CONFIRMED, "true");
	}

	/** The approval page; its form comes back here with the YNote account, and a right one goes on to the callback. */
	private void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = OAuth.newMap(OAuth.decodeForm(exchange.getRequestURI().getRawQuery()));
		String key = query.get(OAuth.OAUTH_TOKEN);
		Token token = key == null ? null : mRequestTokens.get(key);
		if (token == null) {
			Backend.reply(exchange, 400, "text/plain", "unknown oauth_token".getBytes("UTF-8"));
			return;
		}
		String user = query.get("user");
		if (user != null && String.valueOf(mAccounts.get(user)).equals(query.get("password"))) {
			token.mUser = user;
			token.mVerifier = random();
			exchange.getResponseHeaders().set("Location", OAuth.addParameters(token.mCallback,
					OAuth.OAUTH_TOKEN, key, OAuth.OAUTH_VERIFIER, token.mVerifier));
			Backend.reply(exchange, 302, "text/plain", new byte[0]);
			return;
		}
		String page = "<html><head><meta charset=\"utf-8\"><title>有道云笔记授权</title></head><body>"
				+ "<p>应用 " + CONSUMER_KEY + " 请求访问你的有道云笔记</p>"
				+ (user == null ? "" : "<p>帐号或密码错误</p>")
				+ "<form action=\"authorize\" method=\"get\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + key + "\">"
				+ "帐号 <input name=\"user\"> 密码 <input type=\"password\" name=\"password\">"
				+ "<input type=\"submit\" value=\"授权\"></form></body></html>";
		Backend.reply(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
	}

	private void accessToken(HttpExchange exchange) throws IOException {
		OAuthMessage message = message(exchange);
		String key = message.getToken();
		Token request = key == null ? null : mRequestTokens.get(key);
		if (request == null || request.mUser == null || !valid(message, request.mSecret)
				|| !request.mVerifier.equals(message.getParameter(OAuth.OAUTH_VERIFIER))) {
			refuse(exchange, "invalid token, verifier or signature");
			return;
		}
		mRequestTokens.remove(key);
		String accessKey = random();
		Token access = new Token();
		access.mUser = request.mUser;
		mAccessTokens.put(accessKey, access);
		form(exchange, OAuth.OAUTH_TOKEN, accessKey, OAuth.OAUTH_TOKEN_SECRET, access.mSecret);
	}

	/** The signed request as the client built it: the URL it asked for, with the query and Authorization parameters. */
	private static OAuthMessage message(HttpExchange exchange) {
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
		List<OAuth.Parameter> parameters = new ArrayList<OAuth.Parameter>();
		parameters.addAll(OAuth.decodeForm(exchange.getRequestURI().getRawQuery()));
		for (OAuth.Parameter parameter : OAuthMessage.decodeAuthorization(exchange.getRequestHeaders().getFirst("Authorization"))) {
			if (parameter.getKey().startsWith("oauth_")) {
				parameters.add(parameter);
			}
		}
		return new OAuthMessage(exchange.getRequestMethod(), url, parameters);
	}

	private static boolean valid(OAuthMessage message, String tokenSecret) throws IOException {
		if (!CONSUMER_KEY.equals(message.getConsumerKey())) {
			return false;
		}
		OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, CONSUMER_KEY, CONSUMER_SECRET, null));
		accessor.tokenSecret = tokenSecret;
		try {
			OAuthSignatureMethod.newSigner(message, accessor).validate(message);
			return true;
		} catch (OAuthException e) {
			return false;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private static void form(HttpExchange exchange, String... parameters) throws IOException {
		Backend.reply(exchange, 200, "application/x-www-form-urlencoded",
				OAuth.formEncode(OAuth.newList(parameters)).getBytes("UTF-8"));
	}

	private static void refuse(HttpExchange exchange, String message) throws IOException {
		Backend.reply(exchange, 401, "text/plain", message.getBytes("UTF-8"));
	}

	private static String random() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}
}
