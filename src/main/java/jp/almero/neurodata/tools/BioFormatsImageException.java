/*
 * Checked exception for the image tools, built from a message or from a cause's message.
 */
package jp.almero.neurodata.tools;

public class BioFormatsImageException extends Exception {

    public BioFormatsImageException(String message) {
        super(message);
    }

    public BioFormatsImageException(Throwable cause) {
        super(cause.getMessage());
    }
}
