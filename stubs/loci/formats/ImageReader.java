// Stand-in for the Bio-Formats reader API, written for this project (see README.md).
package loci.formats;

import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.SampleModel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads whatever javax.imageio reads. Consecutive images of one size and pixel layout are the
 * planes of a series (Z, as the file does not say Z or T); while resolutions are not flattened, a
 * run smaller in both width and height than the run before it is that series' next resolution.
 * Thumbnails embedded in the first image are series of one plane each.
 */
public class ImageReader implements IFormatReader {

    private static final int THUMBNAIL_BOX = 128;

    private static class Series {
        /** Each run: first image (or thumbnail) index, planes, width, height, tile width, tile height. */
        final List<int[]> resolutions = new ArrayList<int[]>();
        final Hashtable<String, Object> metadata = new Hashtable<String, Object>();
        ImageTypeSpecifier type;
        boolean thumbnail;
    }

    private boolean flattened = true;
    private boolean normalized;
    private boolean populated = true;
    private boolean filtered;
    private String id;
    private String format;
    private boolean littleEndian;
    private ImageInputStream stream;
    private javax.imageio.ImageReader reader;
    private final List<Series> series = new ArrayList<Series>();
    private final Hashtable<String, Object> globalMetadata = new Hashtable<String, Object>();
    private Series current;
    private int[] run;

    @Override
    public void setFlattenedResolutions(boolean flatten) {
        flattened = flatten;
    }

    @Override
    public void setNormalized(boolean normalize) {
        // The flag is only stored and nothing reads it, whereas Bio-Formats uses it to decide
        // whether floating-point pixels are normalized.
        normalized = normalize;
    }

    @Override
    public void setOriginalMetadataPopulated(boolean populate) {
        populated = populate;
    }

    @Override
    public void setMetadataFiltered(boolean filter) {
        // Only stored; nothing is filtered here, whereas Bio-Formats then drops original-metadata
        // entries with unprintable characters or very long values.
        filtered = filter;
    }

    @Override
    public void setId(String id) throws FormatException, IOException {
        close();
        File file = new File(id);
        if (!file.isFile()) {
            throw new FileNotFoundException(id);
        }
        this.id = id;
        try {
            stream = ImageIO.createImageInputStream(file);
            Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                throw new FormatException("Unknown file format: " + id);
            }
            reader = readers.next();
            reader.setInput(stream);
            format = reader.getFormatName();
            readSeries();
            // the ImageIO reader has set the stream's byte order from the header by now
            littleEndian = stream.getByteOrder() == ByteOrder.LITTLE_ENDIAN;
            flatten(reader.getStreamMetadata(), globalMetadata);
        } catch (FormatException | IOException | RuntimeException e) {
            close();
            throw e;
        }
        setSeries(0);
    }

    private void readSeries() throws IOException {
        Series last = null;
        int[] lastRun = null;
        String lastLayout = null;
        for (int i = 0, n = reader.getNumImages(true); i < n; i++) {
            ImageTypeSpecifier type = reader.getImageTypes(i).next();
            String layout = layout(type);
            int width = reader.getWidth(i);
            int height = reader.getHeight(i);
            if (lastRun != null && width == lastRun[2] && height == lastRun[3] && layout.equals(lastLayout)) {
                lastRun[1]++;
                continue;
            }
            boolean smaller = lastRun != null && width < lastRun[2] && height < lastRun[3];
            if (flattened || !smaller) {
                last = new Series();
                last.type = type;
                flatten(reader.getImageMetadata(i), last.metadata);
                series.add(last);
            }
            lastRun = new int[] {i, 1, width, height, reader.getTileWidth(i), reader.getTileHeight(i)};
            lastLayout = layout;
            last.resolutions.add(lastRun);
        }
        for (int j = 0; last != null && reader.readerSupportsThumbnails() && j < reader.getNumThumbnails(0); j++) {
            BufferedImage thumbnail = reader.readThumbnail(0, j);
            Series s = new Series();
            s.type = new ImageTypeSpecifier(thumbnail);
            s.thumbnail = true;
            s.resolutions.add(new int[] {j, 1, thumbnail.getWidth(), thumbnail.getHeight(), thumbnail.getWidth(), thumbnail.getHeight()});
            series.add(s);
        }
    }

    private static String layout(ImageTypeSpecifier type) {
        SampleModel model = type.getSampleModel();
        return model.getDataType() + "/" + model.getNumBands() + "/" + model.getSampleSize(0) + "/"
                + type.getColorModel().getClass().getName();
    }

    /** One entry per attribute of ImageIO's standard tree, keyed by node path and attribute name. */
    private void flatten(IIOMetadata metadata, Hashtable<String, Object> into) {
        if (populated && metadata != null && metadata.isStandardMetadataFormatSupported()) {
            flatten(metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName), "", into);
        }
    }

    private static void flatten(Node node, String path, Hashtable<String, Object> into) {
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            into.put(path + attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        // a repeated node (a palette entry, a text entry) is numbered from its second one on
        Map<String, Integer> seen = new HashMap<String, Integer>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            int repeat = seen.merge(child.getNodeName(), 1, Integer::sum) - 1;
            flatten(child, path + child.getNodeName() + (repeat == 0 ? "" : "[" + repeat + "]") + "/", into);
        }
    }

    /** Decodes plane no of the current series and resolution; for a thumbnail series, its thumbnail. */
    public BufferedImage openImage(int no) throws IOException {
        return current.thumbnail ? reader.readThumbnail(0, run[0]) : reader.read(run[0] + no);
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.dispose();
        }
        if (stream != null) {
            stream.close();
        }
        reader = null;
        stream = null;
        series.clear();
        globalMetadata.clear();
    }

    @Override
    public int getSeriesCount() {
        return series.size();
    }

    @Override
    public void setSeries(int no) {
        // An out-of-range index gives IndexOutOfBoundsException from the list, whereas Bio-Formats
        // throws IllegalArgumentException.
        current = series.get(no);
        setResolution(0);
    }

    @Override
    public int getResolutionCount() {
        return current.resolutions.size();
    }

    @Override
    public void setResolution(int no) {
        run = current.resolutions.get(no);
    }

    @Override
    public MetadataStore getMetadataStore() {
        String name = new File(id).getName();
        return (MetadataStore & MetadataRetrieve) imageIndex -> name;
    }

    @Override
    public int getImageCount() {
        return run[1];
    }

    @Override
    public int getSizeX() {
        return run[2];
    }

    @Override
    public int getSizeY() {
        return run[3];
    }

    @Override
    public int getSizeZ() {
        return run[1];
    }

    @Override
    public int getSizeC() {
        return getRGBChannelCount();
    }

    @Override
    public int getSizeT() {
        // Always 1, since every plane of a run counts as Z, whereas Bio-Formats reports the file's
        // own number of time points.
        return 1;
    }

    @Override
    public int getEffectiveSizeC() {
        return getSizeC() / getRGBChannelCount();
    }

    @Override
    public Modulo getModuloZ() {
        // A new default Modulo on each call, so changes to it are lost, whereas Bio-Formats
        // returns the series' stored Modulo.
        return new Modulo("Z");
    }

    @Override
    public Modulo getModuloC() {
        return new Modulo("C");
    }

    @Override
    public Modulo getModuloT() {
        return new Modulo("T");
    }

    @Override
    public boolean isRGB() {
        return getRGBChannelCount() > 1;
    }

    @Override
    public int getRGBChannelCount() {
        return current.type.getSampleModel().getNumBands();
    }

    @Override
    public boolean isInterleaved() {
        return !(current.type.getSampleModel() instanceof BandedSampleModel);
    }

    @Override
    public boolean isIndexed() {
        return current.type.getColorModel() instanceof IndexColorModel;
    }

    @Override
    public boolean isFalseColor() {
        return false;
    }

    @Override
    public byte[][] get8BitLookupTable() {
        if (!isIndexed()) {
            return null;
        }
        IndexColorModel model = (IndexColorModel) current.type.getColorModel();
        byte[][] table = new byte[3][model.getMapSize()];
        model.getReds(table[0]);
        model.getGreens(table[1]);
        model.getBlues(table[2]);
        return table;
    }

    @Override
    public short[][] get16BitLookupTable() {
        // Always null, even for an indexed 16-bit image, whereas Bio-Formats returns the palette
        // when the reader has a 16-bit one.
        return null;
    }

    @Override
    public int getOptimalTileWidth() {
        return run[4];
    }

    @Override
    public int getOptimalTileHeight() {
        return run[5];
    }

    @Override
    public int getThumbSizeX() {
        return thumbSize(getSizeX());
    }

    @Override
    public int getThumbSizeY() {
        return thumbSize(getSizeY());
    }

    /** The size fitted into the thumbnail box with the aspect ratio kept, never enlarged. */
    private int thumbSize(int size) {
        double scale = Math.min(1, (double) THUMBNAIL_BOX / Math.max(getSizeX(), getSizeY()));
        return Math.max(1, (int) Math.round(size * scale));
    }

    @Override
    public boolean isLittleEndian() {
        return littleEndian;
    }

    @Override
    public String getDimensionOrder() {
        // A fixed order, whereas Bio-Formats reports the order the file's reader determines.
        return "XYCZT";
    }

    @Override
    public boolean isOrderCertain() {
        return false;
    }

    @Override
    public int getPixelType() {
        SampleModel model = current.type.getSampleModel();
        if (model.getSampleSize(0) == 1) {
            return FormatTools.BIT;
        }
        switch (model.getDataType()) {
            case DataBuffer.TYPE_BYTE:
                return FormatTools.UINT8;
            case DataBuffer.TYPE_USHORT:
                return FormatTools.UINT16;
            case DataBuffer.TYPE_SHORT:
                return FormatTools.INT16;
            case DataBuffer.TYPE_INT:
                return FormatTools.INT32;
            case DataBuffer.TYPE_FLOAT:
                return FormatTools.FLOAT;
            default:
                return FormatTools.DOUBLE;
        }
    }

    @Override
    public int getBitsPerPixel() {
        return current.type.getSampleModel().getSampleSize(0);
    }

    @Override
    public boolean isMetadataComplete() {
        return true;
    }

    @Override
    public boolean isThumbnailSeries() {
        return current.thumbnail;
    }

    /** Order XYCZT: C varies fastest, then Z, then T. */
    @Override
    public int[] getZCTCoords(int index) {
        int sizeC = getEffectiveSizeC();
        int sizeZ = getSizeZ();
        return new int[] {index / sizeC % sizeZ, index % sizeC, index / sizeC / sizeZ};
    }

    @Override
    public int getIndex(int z, int c, int t) {
        return c + getEffectiveSizeC() * (z + getSizeZ() * t);
    }

    @Override
    public Hashtable<String, Object> getGlobalMetadata() {
        return globalMetadata;
    }

    @Override
    public Hashtable<String, Object> getSeriesMetadata() {
        return current.metadata;
    }
}
