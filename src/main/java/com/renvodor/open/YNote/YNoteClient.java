package com.renvodor.open.YNote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvodor.RenvodorApplication;
import com.renvodor.carservice.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;

/**
 * OAuth 1.0 client of the YNote open API: gets a request token, lets the user authorize it in a
 * web page and trades it for an access token. Requests are HMAC-SHA1 signed GETs with the OAuth
 * parameters in the Authorization header; the server is R.string.ynote_oauth_host.
 */
public class YNoteClient {

	private final OAuthAccessor mAccessor;

	public YNoteClient() {
		RenvodorApplication app = RenvodorApplication.getInstance();
		String host = app.getString(R.string.ynote_oauth_host);
		OAuthServiceProvider provider = new OAuthServiceProvider(host + "/oauth/request_token",
				host + "/oauth/authorize", host + "/oauth/access_token");
		OAuthConsumer consumer = new OAuthConsumer(null, app.getString(R.string.ynote_consumer_key),
				app.getString(R.string.ynote_consumer_secret), provider);
		// Every request is signed with HMAC-SHA1 over the consumer secret and the token secret the
		// accessor holds at that moment.
		consumer.setProperty(OAuth.OAUTH_SIGNATURE_METHOD, OAuth.HMAC_SHA1);
		mAccessor = new OAuthAccessor(consumer);
	}

	/**
	 * Restores a token granted earlier; both may be null when none was kept.
	 */
	public void setAccessToken(String accessToken, String tokenSecret) {
		mAccessor.accessToken = accessToken;
		mAccessor.tokenSecret = tokenSecret;
	}

	/**
	 * Gets a request token and returns the page where the user authorizes it; the server then sends
	 * the browser to callbackURL with oauth_token and oauth_verifier.
	 */
	public String grantRequestToken(String callbackURL) throws IOException, YNoteException {
		Map<String, String> reply = request(mAccessor.consumer.serviceProvider.requestTokenURL,
				OAuth.OAUTH_CALLBACK, callbackURL);
		mAccessor.requestToken = reply.get(OAuth.OAUTH_TOKEN);
		// The request token's secret replaces any earlier secret, because the access-token request
		// that follows must be signed with it.
		mAccessor.tokenSecret = reply.get(OAuth.OAUTH_TOKEN_SECRET);
		return OAuth.addParameters(mAccessor.consumer.serviceProvider.userAuthorizationURL,
				OAuth.OAUTH_TOKEN, mAccessor.requestToken);
	}

	/**
	 * Trades the authorized request token and its verifier for the access token and secret.
	 */
	public void grantAccessToken(String verifier) throws IOException, YNoteException {
		// The request token is passed as oauth_token here, because the accessor on its own adds
		// only its access token.
		Map<String, String> reply = request(mAccessor.consumer.serviceProvider.accessTokenURL,
				OAuth.OAUTH_TOKEN, mAccessor.requestToken, OAuth.OAUTH_VERIFIER, verifier);
		// A request token is spent once it has been traded, so it is dropped here; only the access
		// token remains for later requests.
		mAccessor.requestToken = null;
		mAccessor.accessToken = reply.get(OAuth.OAUTH_TOKEN);
		mAccessor.tokenSecret = reply.get(OAuth.OAUTH_TOKEN_SECRET);
	}

	public OAuthAccessor getOAuthAccessor() {
		return mAccessor;
	}

	/**
	 * Sends one signed GET and returns the form-encoded answer as a map. An answer other than 200
	 * becomes a YNoteException with the "message" of its JSON body, or the body itself.
	 */
	private Map<String, String> request(String url, String... parameters)
			throws IOException, YNoteException {
		OAuthMessage message;
		try {
			message = mAccessor.newRequestMessage(OAuthMessage.GET, url, OAuth.newList(parameters));
		} catch (OAuthException e) {
			throw new YNoteException(e.getMessage());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// All OAuth parameters, the callback and verifier included, travel in this header with
			// no realm. The URL carries no query.
			connection.setRequestProperty("Authorization", message.getAuthorizationHeader(null));
			int status = connection.getResponseCode();
			InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream()
					: connection.getErrorStream();
			// getErrorStream can be null when the server sent no body, so the body counts as
			// empty.
			String body = in == null ? "" : OAuthMessage.readAll(in, "UTF-8");
			if (status != HttpURLConnection.HTTP_OK)
				throw new YNoteException(errorMessage(status, body));
			// A reply such as "oauth_token=a&oauth_token_secret=b" gives two entries. A key that
			// is missing reads as null from the map.
			return OAuth.newMap(OAuth.decodeForm(body));
		} finally {
			// This runs on every path, including the error throw above.
			connection.disconnect();
		}
	}

	private static String errorMessage(int status, String body) {
		try {
			JsonNode json = new ObjectMapper().readTree(body);
			if (json != null && json.hasNonNull("message"))
				return json.get("message").asText();
		} catch (IOException e) {
			// not JSON: the body is the message
		}
		// An empty body holds no JSON message, so the status is used instead, for example "HTTP
		// 401".
		return body.length() > 0 ? body : "HTTP " + status;
	}
}
