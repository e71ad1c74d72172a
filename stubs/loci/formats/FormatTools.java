// Stand-in for the Bio-Formats reader API, written for this project (see README.md).
package loci.formats;

public final class FormatTools {

    public static final int BIT = 0;
    public static final int INT8 = 1;
    public static final int UINT8 = 2;
    public static final int INT16 = 3;
    public static final int UINT16 = 4;
    public static final int INT32 = 5;
    public static final int UINT32 = 6;
    public static final int FLOAT = 7;
    public static final int DOUBLE = 8;

    private static final String[] NAMES = {"bit", "int8", "uint8", "int16", "uint16", "int32", "uint32", "float", "double"};

    private FormatTools() {
    }

    public static String getPixelTypeString(int pixelType) {
        // An out-of-range type gives ArrayIndexOutOfBoundsException here, whereas Bio-Formats
        // throws IllegalArgumentException.
        return NAMES[pixelType];
    }
}
