/*
 * Reads an image file with Bio-Formats and prints a JSON summary of its metadata and thumbnail to
 * standard output. `main` parses the option and path, then calls `readMetadata` and
 * `BioFormatsImageThumbnail.readThumbnail` to fill two ordered maps, and serialises them with
 * Jackson through `getJsonString`. `readMetadata` runs the `ImageInfo` configuration steps around
 * `reader.setId` and then fills the "images" entry through `readImages` and the "annotations"
 * entry through `readAnnotations`. Those methods share one stateful reader, and each
 * `setSeries`/`setResolution` call changes what every later getter reports, so the order of calls
 * matters. `makeDimension` and `makeRectangle` shape individual values for the JSON.
 */
package jp.almero.neurodata.tools;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import loci.common.DebugTools;
import loci.formats.FormatException;
import loci.formats.FormatTools;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;
import loci.formats.MetadataTools;
import loci.formats.Modulo;
import loci.formats.meta.MetadataRetrieve;
import loci.formats.meta.MetadataStore;
import loci.formats.tools.ImageInfo;

import org.apache.commons.io.FilenameUtils;

public class BioFormatsImageInfo {

    /**
     * Builds one ordered map per series under the keys "series[0]", "series[1]" and so on, using a
     * reader on which `setId` has already succeeded. Pyramids are reset to resolution 0, but the
     * reader is left on the last series, which `readMetadata` restores afterwards.
     */
    protected static Map<String, Object> readImages(IFormatReader reader) throws FormatException, IOException {
        Map<String, Object> metadata = new LinkedHashMap<String, Object>();

        // number of image series (or thumbnail series) in this dataset
        int seriesCount = reader.getSeriesCount();

        MetadataStore ms = reader.getMetadataStore();

        // The store is used for image names only when it also implements `MetadataRetrieve`;
        // otherwise `mr` is null and no "name" entry is written.
        MetadataRetrieve mr = (MetadataRetrieve)(ms instanceof MetadataRetrieve ? ms : null);

        // iterate through all (thumbnail) series
        for (int j = 0; j < seriesCount; j++) {
            // Every getter below now reports on series `j`, so this must come before any size or
            // count is read.
            reader.setSeries(j);
            Map<String, Object> seriesMetadata = new LinkedHashMap<String, Object>();

            //image count for this series
            int imageCount = reader.getImageCount();

            //the number of resolutions for this series (if > 1, we assume it is a pyramid)
            int resolutionCount = reader.getResolutionCount();

            // The image name is looked up with the same series index, and a null name simply
            // leaves the key out.
            String seriesName = mr==null ? null : mr.getImageName(j);

            if (seriesName!=null) {
                seriesMetadata.put("name", seriesName);
            }
            //true if the data in this series has multiple resolutions
            if (resolutionCount > 1) {
                Map<String, Object> resolutionsMetadata = new LinkedHashMap<String, Object>();
                for (int i = 0; i < resolutionCount; i++) {
                    // Each level changes what `getSizeX`/`getSizeY` return, so a three-level
                    // pyramid yields "resolution[0]" to "resolution[2]", each with its own width
                    // and height.
                    reader.setResolution(i);
                    resolutionsMetadata.put(String.format("resolution[%d]", i), makeRectangle(reader.getSizeX(), reader.getSizeY()));
                }
                seriesMetadata.put("resolutions", resolutionsMetadata);
                // set back to the core resolution
                reader.setResolution(0);
            }
            seriesMetadata.put("imageCount", imageCount);

            // whether the data is RGB, and the number of RGB channels
            seriesMetadata.put("RGB", new Object[]{reader.isRGB(), reader.getRGBChannelCount()});

            //true if the channels in an image are interleaved
            seriesMetadata.put("interleaved", reader.isInterleaved());

            // Collected as a list: the indexed flag, then "true color" when `isFalseColor` is
            // false or "false color" when it is true, then a size string for each lookup table
            // that exists.
            List<Object> indexed = new ArrayList<Object>();
            indexed.add(reader.isIndexed());//true if the image uses a color lookup table
            indexed.add(String.format("%b color", !reader.isFalseColor()));
            // A table is described as its row count times the length of its first row, for example
            // "8-bit LUT: 3 x 256". Only the first row's length is checked, and it prints "null"
            // when that row is missing.
            byte[][] table8 = reader.get8BitLookupTable();
            if (table8 != null) {
                indexed.add(String.format("8-bit LUT: %d x %s", table8.length,
                        table8[0]==null ? "null" : ""+table8[0].length));
            }
            short[][] table16 = reader.get16BitLookupTable();
            if (table16 != null) {
                indexed.add(String.format("16-bit LUT: %d x %s", table16.length,
                        table16[0]==null ? "null" : ""+table16[0].length));
            }
            seriesMetadata.put("indexed", indexed);

            // For a pyramid these are full-resolution sizes because of the reset to resolution 0
            // above; otherwise they are the sizes at whatever resolution the reader is on.
            seriesMetadata.put("sizeX", reader.getSizeX());
            seriesMetadata.put("sizeY", reader.getSizeY());

            // Z and T pass the same value as both the raw and effective size, so only a modulo can
            // turn them into a list. C passes both the raw and effective channel counts, so any
            // difference between them is shown.
            int sizeZ = reader.getSizeZ();
            seriesMetadata.put("sizeZ", makeDimension(sizeZ, sizeZ, reader.getModuloZ()));
            seriesMetadata.put("sizeC", makeDimension(reader.getSizeC(), reader.getEffectiveSizeC(), reader.getModuloC()));
            int sizeT = reader.getSizeT();
            seriesMetadata.put("sizeT", makeDimension(sizeT, sizeT, reader.getModuloT()));

            seriesMetadata.put("tileSize", makeRectangle(reader.getOptimalTileWidth(), reader.getOptimalTileHeight()));
            seriesMetadata.put("thumbnailSize", makeRectangle(reader.getThumbSizeX(), reader.getThumbSizeY()));
            seriesMetadata.put("endianness", reader.isLittleEndian() ? "little" : "big");
            seriesMetadata.put("dimensionOrder",
                    new String[]{reader.getDimensionOrder(), reader.isOrderCertain() ? "certain" : "uncertain"});
            seriesMetadata.put("pixelType", FormatTools.getPixelTypeString(reader.getPixelType()));

            seriesMetadata.put("validBitsPerPixel", reader.getBitsPerPixel());

            seriesMetadata.put("metadataComplete", reader.isMetadataComplete());

            seriesMetadata.put("thumbnailSeries", reader.isThumbnailSeries());

            // sample planes: first, around the middle and last
            int[] indices;
            // Picks up to seven plane indices spread over the series. For example, imageCount 10
            // gives q=5 and {0,3,4,5,6,7,9}, imageCount 5 gives {0,2,4}, 2 gives {0,1}, and 1 or
            // fewer gives {0}. With more than six planes, q-2 ≥ 1 and q+2 ≤ imageCount-2, so the
            // seven indices never repeat.
            if (imageCount>6) {
                int q = imageCount/2;
                indices = new int[]{0, q-2, q-1, q, q+1, q+2, imageCount-1};
            }
            else if (imageCount>2) {
                indices = new int[]{0, imageCount/2, imageCount-1};
            }
            else if (imageCount>1) {
                indices = new int[]{0, 1};
            }
            else {
                indices = new int[]{0};
            }
            int[][] zct = new int[ indices.length ][];
            int[] indices2 = new int[ indices.length ];
            for (int i = 0; i < indices.length; i++) {
                // Round-trips each index through Z/C/T coordinates and back. A plane whose
                // recomputed index differs gets an extra "[mismatch]" entry holding the recomputed
                // value.
                zct[i] = reader.getZCTCoords( indices[i] );
                indices2[i] = reader.getIndex( zct[i][0], zct[i][1], zct[i][2] );
                Map<String, Object> planeMetadata = new LinkedHashMap<String, Object>();
                planeMetadata.put("Z", zct[i][0]);
                planeMetadata.put("C", zct[i][1]);
                planeMetadata.put("T", zct[i][2]);
                if (indices[i] != indices2[i]) {
                    planeMetadata.put("[mismatch]", indices2[i]);
                }
                // The key uses the sampled plane index itself, so the keys read like "plane[0]"
                // and "plane[9]" rather than counting 0..n.
                seriesMetadata.put(String.format("plane[%d]", indices[i]), planeMetadata);
            }

            // Series maps are added in series order, which the `LinkedHashMap` keeps in the JSON.
            metadata.put(String.format("series[%d]", j), seriesMetadata);
        }

        return metadata;
    }

    /**
     * Copies the format's original key/value metadata: global entries go at the top level, and
     * each series with any entries goes under "series[j]". Series with no entries are omitted
     * entirely. The reader is left on the last series.
     */
    protected static Map<String, Object> readAnnotations(IFormatReader reader) {
        Map<String, Object> metadata = new LinkedHashMap<String, Object>();

        // global original metadata
        Hashtable<String, Object> globalMetadata = reader.getGlobalMetadata();
        // Keys are taken in the order `MetadataTools.keys` returns them, and the `LinkedHashMap`
        // keeps that order in the output.
        for (String key : MetadataTools.keys(globalMetadata)) {
            metadata.put(key, globalMetadata.get(key));
        }

        // iterate through all image series
        int seriesCount = reader.getSeriesCount();
        for (int j = 0; j < seriesCount; j++) {
            // The series must be selected before `getSeriesMetadata`, which reports on the current
            // series only.
            reader.setSeries(j);

            // retrieve all original metadata associated with a specific series
            Hashtable<String, Object> seriesMetadata = reader.getSeriesMetadata();
            // An empty series table adds nothing, so the result can be empty, and `readMetadata`
            // then drops "annotations".
            if (!seriesMetadata.isEmpty()) {
                Map<String, Object> originalMetadata = new LinkedHashMap<String, Object>();
                String[] keys = MetadataTools.keys(seriesMetadata);
                for (int i = 0; i < keys.length; i++) {
                    originalMetadata.put(keys[i], seriesMetadata.get(keys[i]));
                }
                metadata.put(String.format("series[%d]", j), originalMetadata);
            }
        }

        return metadata;
    }

    /**
     * Returns the bare size when nothing qualifies it; otherwise returns a list starting with the
     * size. For example, size 12 with effective size 12 and modulo length 3 gives [12, "(4
     * <parentType> x 3 <type>)"]. The split uses integer division, so size 10 with length 3 would
     * show 3.
     */
    protected static Object makeDimension(int size, int effSize, Modulo modulo) {
        int mLength = modulo.length();
        if (size == effSize && mLength == 1) {
            return size;
        }
        List<Object> ret = new ArrayList<Object>();
        ret.add(size);
        if (size != effSize) {
            ret.add(String.format("(effectively %d)", effSize));
        }
        if (mLength != 1) {
            ret.add(String.format("(%d %s x %d %s)", size/mLength, modulo.parentType, mLength, modulo.type));
        }
        return ret;
    }

    /**
     * An ordered map, so the JSON always lists width before height.
     */
    protected static Map<String, Object> makeRectangle(int width, int height) {
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        ret.put("width", width);
        ret.put("height", height);
        return ret;
    }

    /**
     * Any failure while serialising, including errors, yields the literal text "null", so callers
     * always get a printable string.
     */
    protected static String getJsonString(Map<String, Object> map) {
        final ObjectMapper mapper = new ObjectMapper();
        String json = null;
        try {
            json = mapper.writeValueAsString(map);
        } catch (Throwable e) {
            json = "null";
        }
        return json;
    }

    /**
     * Fills `metadata` with "images" and, when there is any, "annotations", and returns the
     * reader's format name. Paths ending in "zip", in any letter case, are rejected before a
     * reader is created. Every other failure, including errors, is rethrown as
     * `BioFormatsImageException`.
     */
    public static String readMetadata(String path, Map<String, Object> metadata) throws BioFormatsImageException {
        if (FilenameUtils.getExtension(path).toLowerCase().equals("zip")) {
            throw new BioFormatsImageException("Zip is not supported");
        }
        String format = "";
        // `ImageInfo` serves only to configure the reader. Its steps run in a fixed order: parse
        // the arguments, attach the reader, map the location, apply pre-init settings before
        // `setId`, then apply post-init settings after it.
        ImageInfo info = new ImageInfo();
        IFormatReader reader = new ImageReader();
        try {
            // configure ImageInfo like the command-line tool, without reading pixels or flattening resolutions
            info.parseArgs(new String[] {path, "-nopix", "-noflat"});
            info.setReader(reader);
            info.mapLocation();
            info.configureReaderPreInit();
            reader.setId(path);
            // The format name is only available once `setId` has opened the file.
            format = reader.getFormat();
            info.configureReaderPostInit();
            info.checkWarnings();
            // iterate through all image series
            metadata.put("images", readImages(reader));
            info.initPreMinMaxValues();

            // recover series #0 by setting again 0
            reader.setSeries(0);
            // `readImages` may leave a non-zero resolution selected only when the last series is
            // not a pyramid. Resetting here puts the reader back to the full-size level of series
            // 0 for the annotation pass.
            reader.setResolution(0);
            Map<String, Object> annotations = readAnnotations(reader);
            // An empty annotations map is left out, so the key is present only when the file
            // carries original metadata.
            if (!annotations.isEmpty()) {
                metadata.put("annotations", annotations);
            }

        } catch (Throwable e) {
            // Only the cause's message is kept, and that message becomes the "message" field
            // printed by `main`.
            throw new BioFormatsImageException(e);
        } finally {
            if (reader != null) {
                try {
                    // The reader is closed on both success and failure, and a failure to close is
                    // reported as this tool's exception too.
                    reader.close();
                } catch (IOException e) {
                    throw new BioFormatsImageException(e);
                }
            }
        }
        return format;
    }

    /**
     * Accepts either a single path, which turns both outputs on, or an option followed by a path.
     * The option's letters are matched without regard to case and anywhere in it: "-m" gives
     * metadata only, "-t" gives thumbnail only, and "-MT" gives both. A first argument that does
     * not start with "-" is ignored and both outputs stay on.
     */
    public static void main(String[] args) {
        boolean status = true;
        String message = "";
        String format = "";
        boolean metadataON = true;
        boolean thumbnailON = true;
        String path = "";
        Map<String, Object> metadata = new LinkedHashMap<>();
        Map<String, Object> thumbnail = new LinkedHashMap<>();
        // parse arguments
        if (args.length == 1) {
            path = args[0];
        } else if (args.length == 2) {
            if (args[0].startsWith("-")) {
                metadataON = args[0].toUpperCase().contains("M");
                thumbnailON = args[0].toUpperCase().contains("T");
            }
            path = args[1];
        } else {
            status = false;
            message = "invalid parameters";
            message += "\nUsage ./target/dist/bin/bioformats-imageinfo \"[OPTION]\" \"[path to image file]\"";
            message += "\n-M output metadata\n-T output thumbnail";
        }
        // get metadata
        if (status) {
            try {
                // turn off Bio-Formats logging
                DebugTools.enableLogging("OFF");
                if (metadataON) {
                    format = readMetadata(path, metadata);
                }
                if (thumbnailON) {
                    // `readThumbnail` catches its own failures and returns false. A thumbnail
                    // failure therefore leaves `thumbnail` empty while `status` stays true.
                    BioFormatsImageThumbnail.readThumbnail(path, thumbnail);
                }
            } catch (final Throwable t) {
                // A metadata failure skips the thumbnail call, and both maps are emptied so that
                // neither partial result is printed.
                status = false;
                message = t.getMessage();
                // Always clear to avoid changing metadata and thumbnail separately
                metadata.clear();
                thumbnail.clear();
            }
        }
        // output results
        Map<String, Object> results = new LinkedHashMap<>();
        results.put("status", status);
        results.put("message", message);
        results.put("format", format);
        // Empty maps are written as JSON null rather than {}.
        results.put("metadata", metadata.isEmpty() ? null : metadata);
        results.put("thumbnail", thumbnail.isEmpty() ? null : thumbnail);
        System.out.println(BioFormatsImageInfo.getJsonString(results));
        // The exit code 1 comes after the JSON has been printed, so callers get both the message
        // and a failing status.
        if (!status) {
            System.exit(1);
        }
    }
}
