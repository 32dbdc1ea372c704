/*
 * Stand-in for org.xmlrpc.android.XMLRPCFault of the android-xmlrpc client library:
 * a <fault> answer of the server, with its faultString and faultCode.
 */
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {

	private static final long serialVersionUID = 1L;

	private final String mFaultString;
	private final int mFaultCode;

	public XMLRPCFault(String faultString, int faultCode) {
		// getMessage() here gives the bare fault text, unlike the library, whose message adds an
		// "XMLRPC Fault:" prefix and the fault code.
		super(faultString);
		mFaultString = faultString;
		mFaultCode = faultCode;
	}

	public String getFaultString() {
		return mFaultString;
	}

	public int getFaultCode() {
		return mFaultCode;
	}
}
