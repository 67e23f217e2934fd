/*
 * Declares the checked exception type carrying a message string.
 */
package GalreFen;

public class J2OException extends Exception {
	public J2OException(String origin) {
        super(origin);
    }
}
