// Stand-in for the Bio-Formats reader API, written for this project (see README.md).
package loci.formats;

import java.io.IOException;
import java.util.Hashtable;

import loci.formats.meta.MetadataStore;

/** A reader of one file: its series, their resolutions and planes, and its original metadata. */
public interface IFormatReader {

    /**
     * Only these methods are declared; the Bio-Formats interface has many more.
     */
    void setFlattenedResolutions(boolean flatten);

    void setNormalized(boolean normalize);

    void setOriginalMetadataPopulated(boolean populate);

    void setMetadataFiltered(boolean filter);

    void setId(String id) throws FormatException, IOException;

    String getFormat();

    void close() throws IOException;

    int getSeriesCount();

    void setSeries(int no);

    int getResolutionCount();

    void setResolution(int no);

    MetadataStore getMetadataStore();

    int getImageCount();

    int getSizeX();

    int getSizeY();

    int getSizeZ();

    int getSizeC();

    int getSizeT();

    int getEffectiveSizeC();

    Modulo getModuloZ();

    Modulo getModuloC();

    Modulo getModuloT();

    boolean isRGB();

    int getRGBChannelCount();

    boolean isInterleaved();

    boolean isIndexed();

    boolean isFalseColor();

    byte[][] get8BitLookupTable();

    short[][] get16BitLookupTable();

    int getOptimalTileWidth();

    int getOptimalTileHeight();

    int getThumbSizeX();

    int getThumbSizeY();

    boolean isLittleEndian();

    String getDimensionOrder();

    boolean isOrderCertain();

    int getPixelType();

    int getBitsPerPixel();

    boolean isMetadataComplete();

    boolean isThumbnailSeries();

    int[] getZCTCoords(int index);

    int getIndex(int z, int c, int t);

    Hashtable<String, Object> getGlobalMetadata();

    Hashtable<String, Object> getSeriesMetadata();
}
