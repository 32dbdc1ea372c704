/*
 * Stand-in for org.xmlrpc.android.XMLRPCClient of the android-xmlrpc client library.
 * It hands each call to the Apache XML-RPC client (HTTP POST through HttpURLConnection, UTF-8).
 * Types as the callers expect them: struct -> HashMap<String,Object>, array -> Object[],
 * base64 -> byte[], int/i4 -> Integer, double -> Double, boolean -> Boolean, string -> String,
 * dateTime.iso8601 -> Date; byte[] params go out as <base64>.
 * A <fault> answer becomes XMLRPCFault(faultString, faultCode), anything else that fails XMLRPCException.
 */
package org.xmlrpc.android;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;

public class XMLRPCClient {

	private final String mUrl;

	public XMLRPCClient(String url) {
		mUrl = url;
	}

	public Object call(String method, Object... params) throws XMLRPCException {
		return callEx(method, params);
	}

	public Object callEx(String method, Object[] params) throws XMLRPCException {
		URL url;
		try {
			url = new URL(mUrl);
		} catch (MalformedURLException e) {
			throw new XMLRPCException("Bad server address: " + mUrl, e);
		}
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(url);
		config.setEncoding("UTF-8");
		final XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		client.setTransportFactory(new XmlRpcTransportFactory() {
			@Override
			public XmlRpcTransport getTransport() {
				return new Transport(client);
			}
		});
		try {
			return client.execute(method, params);
		} catch (Fault e) {
			throw new XMLRPCFault(e.getMessage(), e.code);
		} catch (XmlRpcException e) {
			throw new XMLRPCException(e.getMessage(), e);
		}
	}

	/** A <fault> read from the answer, told apart from transport and parse errors. */
	private static class Fault extends XmlRpcException {
		private static final long serialVersionUID = 1L;

		Fault(int code, String message) {
			super(code, message);
		}
	}

	private static class Transport extends XmlRpcSunHttpTransport {
		Transport(XmlRpcClient client) {
			super(client);
		}

		@Override
		protected Object readResponse(XmlRpcStreamRequestConfig config, InputStream stream)
				throws XmlRpcException {
			try {
				return super.readResponse(config, stream);
			} catch (XmlRpcClientException e) {
				// the answer could not be read or parsed
				throw e;
			} catch (XmlRpcException e) {
				// the answer was a well-formed <fault>
				throw new Fault(e.code, e.getMessage());
			}
		}
	}
}
