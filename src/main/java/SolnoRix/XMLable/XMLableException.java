/*
 * Checked exception carrying an optional message, thrown by structure-building and validation
 * code.
 */
package SolnoRix.XMLable;

public class XMLableException extends Exception {

    public XMLableException() {
    }

    public XMLableException(String message) {
	super(message);
    }
}
