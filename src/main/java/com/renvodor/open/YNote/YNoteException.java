package com.renvodor.open.YNote;

/**
 * An error answer of the YNote OAuth server; the message is what the user is shown.
 */
public class YNoteException extends Exception {

	/**
	 * Exceptions are Serializable, and this keeps the version of the serial form fixed.
	 */
	private static final long serialVersionUID = 1L;

	public YNoteException(String message) {
		super(message);
	}
}
