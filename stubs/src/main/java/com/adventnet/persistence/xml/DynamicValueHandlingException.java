// Stand-in for outside code (persistence framework), written from the project's callers only.
package com.adventnet.persistence.xml;

/** A column value of a data file could not be worked out by its dynamic value handler. */
public class DynamicValueHandlingException extends Exception {

	public DynamicValueHandlingException(String message) {
		super(message);
	}
}
