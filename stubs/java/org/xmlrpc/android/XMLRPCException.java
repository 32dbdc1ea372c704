/*
 * Stand-in for org.xmlrpc.android.XMLRPCException of the android-xmlrpc client library:
 * any failure of an XML-RPC call that is not a server fault (no network, HTTP error, bad reply).
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
