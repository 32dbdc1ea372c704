/*
 * Checked exception built either around a cause or around a message; the fixed serialVersionUID
 * keeps its serialized form stable.
 */
package com.renvodor.rpc;

public class RPCException extends Exception {

	private static final long serialVersionUID = 3211219019491761183L;

	public RPCException(Exception e) {
		super(e);
	}

	public RPCException(String string) {
		super(string);
	}

}
