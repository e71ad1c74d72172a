// Stand-in for the Bio-Formats reader API, written for this project (see README.md).
package loci.formats.gui;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;

import loci.formats.FormatException;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;

/** Passes calls on to the wrapped reader, and opens its planes as BufferedImages. */
public class BufferedImageReader {

    private final IFormatReader reader;

    public BufferedImageReader(IFormatReader reader) {
        this.reader = reader;
    }

    public void setFlattenedResolutions(boolean flatten) {
        reader.setFlattenedResolutions(flatten);
    }

    public void setNormalized(boolean normalize) {
        reader.setNormalized(normalize);
    }

    public void setOriginalMetadataPopulated(boolean populate) {
        reader.setOriginalMetadataPopulated(populate);
    }

    public void setMetadataFiltered(boolean filter) {
        reader.setMetadataFiltered(filter);
    }

    public void setId(String id) throws FormatException, IOException {
        reader.setId(id);
    }

    public void close() throws IOException {
        reader.close();
    }

    public int getSeriesCount() {
        return reader.getSeriesCount();
    }

    public void setSeries(int no) {
        reader.setSeries(no);
    }

    public boolean isThumbnailSeries() {
        return reader.isThumbnailSeries();
    }

    public int getSizeZ() {
        return reader.getSizeZ();
    }

    public int getSizeT() {
        return reader.getSizeT();
    }

    public int getIndex(int z, int c, int t) {
        return reader.getIndex(z, c, t);
    }

    public int getBitsPerPixel() {
        return reader.getBitsPerPixel();
    }

    /** Plane no scaled (nearest sample) to the thumbnail size, keeping its pixel type and bands. */
    public BufferedImage openThumbImage(int no) throws FormatException, IOException {
        // Only an ImageReader works here; any other IFormatReader gives a ClassCastException,
        // whereas the Bio-Formats wrapper accepts any reader.
        BufferedImage image = ((ImageReader) reader).openImage(no);
        int width = reader.getThumbSizeX();
        int height = reader.getThumbSizeY();
        Raster source = image.getRaster();
        WritableRaster target = source.createCompatibleWritableRaster(width, height);
        Object pixel = null;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixel = source.getDataElements(x * image.getWidth() / width, y * image.getHeight() / height, pixel);
                target.setDataElements(x, y, pixel);
            }
        }
        return new BufferedImage(image.getColorModel(), target, image.isAlphaPremultiplied(), null);
    }
}
