// Replacement for the university's UTLFException.
package jp.ac.tokushima_u.db.utlf;

public class UTLFException extends Exception {
	public UTLFException(String message) {
		super(message);
	}
}
