/*
 * Holds one int method-id constant and has no state.
 */
package com.renvodor.open.YNote;

public class YNoteRPCMethod {
	
	public static final int METHOD_REQUEST_TOKEN = 1;
	
	public YNoteRPCMethod() {
	}

}
