// Stand-in for the Bio-Formats reader API, written for this project (see README.md).
package loci.formats;

public class FormatException extends Exception {

    /**
     * Bio-Formats also offers no-argument and cause-taking constructors; only this one exists
     * here.
     */
    public FormatException(String message) {
        super(message);
    }
}
