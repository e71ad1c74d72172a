// Stand-in for the Bio-Formats reader API, written for this project (see README.md).
package loci.formats.tools;

import java.util.Arrays;

import loci.formats.IFormatReader;

/** Configures a reader from command-line style arguments: the file, -nopix and -noflat. */
public class ImageInfo {

    private boolean flat = true;
    private IFormatReader reader;

    public void parseArgs(String[] args) {
        // Only -noflat is read here; Bio-Formats parses many more options.
        flat = !Arrays.asList(args).contains("-noflat");
    }

    public void setReader(IFormatReader reader) {
        this.reader = reader;
    }

    public void mapLocation() {
        // no location mapping is asked for by these arguments
    }

    public void configureReaderPreInit() {
        if (!flat) {
            reader.setFlattenedResolutions(false);
        }
    }

    public void configureReaderPostInit() {
        // nothing to configure after opening for these arguments
    }

    public void checkWarnings() {
        // these arguments turn on no option that warrants a warning
    }

    public void initPreMinMaxValues() {
        // -nopix reads no pixels, so there are no min/max values to prepare
    }
}
