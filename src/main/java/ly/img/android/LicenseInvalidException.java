/*
 * Checked exception for an unusable license, carrying a message and optionally the underlying
 * cause.
 */
package ly.img.android;

/**
 * Thrown when a license can't be parsed or does not authorize its use in the current app.
 */
public class LicenseInvalidException extends Exception {

    public LicenseInvalidException(String message) {
        super(message);
    }

    public LicenseInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
