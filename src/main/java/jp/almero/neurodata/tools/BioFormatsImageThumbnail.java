/*
 * Turns the first thumbnail series of an image file, or series 0 when there is none, into a small
 * picture and encodes it as a base64 data URI. `getImageFromBioFormatsFile` opens the file with
 * Bio-Formats, picks the series and middle Z/T plane, and rescales intensities when needed.
 * `readThumbnail` and `main` choose PNG for images with alpha and JPEG otherwise, and `getDataUri`
 * encodes through `getPngByteArray` or `getJpegByteArray`, the latter first flattening alpha with
 * `removeAlphaChannel`. `resize`, `getImageFromFile` and `saveFile` are standalone helpers for
 * fitting, loading and writing images.
 */
package jp.almero.neurodata.tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import loci.common.DebugTools;
import loci.formats.FormatException;
import loci.formats.ImageReader;
import loci.formats.gui.AWTImageTools;
import loci.formats.gui.BufferedImageReader;

import org.apache.commons.io.IOUtils;

public class BioFormatsImageThumbnail {

    /**
     * Compression quality on the 0..1 scale of `ImageWriteParam`, applied only when the JPEG
     * writer supports explicit compression.
     */
    protected static final float JPEG_QUALITY = 0.85f;

    /**
     * Mat colour that transparent pixels are flattened onto before JPEG encoding; its alpha bits
     * are ignored, so it paints opaque black.
     */
    protected static final int BACKGROUND_COLOR = 0x00000000;

    // scale up (x resize) up to 200%
    final protected static double MAXIMUM_SCALE = 2.0;

    /**
     * Fits the image inside width×height while keeping its aspect ratio, centres it, and pads the
     * rest with the colour of the source's top-left pixel. For example, 400×200 into 100×100 gives
     * scales 0.25 and 0.5, so min 0.25 makes it 100×50 at offset (0,25). Likewise, 20×10 into
     * 100×100 would scale by 5, but the cap of 2 makes it 40×20 at offset (30,40).
     */
    public static BufferedImage resize(BufferedImage image, int width, int height) {
        final boolean hasAlpha = image.getColorModel().hasAlpha();
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();
        final double scaleWidth = (double) width / imageWidth;
        final double scaleHeight = (double) height / imageHeight;
        // resize to the ratio which is smaller than the given width and height
        double scale = Math.min(scaleWidth, scaleHeight);
        if (scale > MAXIMUM_SCALE) {
            // scale up (x resize) up to 200%
            scale = MAXIMUM_SCALE;
        }
        int resizeWidth = imageWidth;
        int resizeHeight = imageHeight;
        Image resizeImage = image;
        // An exact scale of 1 draws the original without resampling.
        if (scale != 1) {
            // Truncation keeps the scaled size no larger than the target, so the centring offsets
            // below are never negative.
            resizeWidth = (int) (scale * imageWidth);
            resizeHeight = (int) (scale * imageHeight);
            resizeImage = image.getScaledInstance(resizeWidth, resizeHeight, Image.SCALE_AREA_AVERAGING);
        }
        // The output keeps an alpha channel only when the source has one.
        final int type = hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage ret = new BufferedImage(width, height, type);
        Graphics2D g = ret.createGraphics();
        // fill the background with the color of the top-left pixel
        final Color c = new Color(image.getRGB(0, 0), hasAlpha);
        final int offsetX = (width - resizeWidth) / 2;
        final int offsetY = (height - resizeHeight) / 2;
        g.setColor(c);
        // The padding colour is filled first so that the drawn image covers only the centre.
        g.fillRect(0, 0, width, height);
        g.drawImage(resizeImage, offsetX, offsetY, resizeWidth, resizeHeight, null);
        g.dispose();
        return ret;
    }

    /**
     * Returns images without alpha unchanged. Others are drawn over an opaque rectangle of
     * `matColor` in a new RGB image, so transparent areas take that colour.
     */
    protected static BufferedImage removeAlphaChannel(BufferedImage image, int matColor) {
        if (!image.getColorModel().hasAlpha()) {
            return image;
        }
        BufferedImage ret = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = ret.createGraphics();
        // `false` tells `Color` to ignore the top byte of `matColor`, so the mat is always fully
        // opaque.
        g.setColor(new Color(matColor, false));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return ret;
    }

    /**
     * Encodes to JPEG bytes in memory after flattening any alpha onto `matColor`, since the image
     * passed to the writer is always RGB. I/O failures become `BioFormatsImageException`.
     */
    protected static byte[] getJpegByteArray(BufferedImage image, float quality, int matColor) throws BioFormatsImageException {
        byte[] ret = null;
        try (
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
                ) {
            // Uses the first JPEG writer that `ImageIO` has registered.
            final ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            final ImageWriteParam param = writer.getDefaultWriteParam();
            if (param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(quality);
            }
            writer.setOutput(ios);
            writer.write(null, new IIOImage(removeAlphaChannel(image, matColor), null, null), param);
            // Flushing the image stream after writing pushes its buffered bytes into `bos` before
            // they are copied out.
            writer.dispose();
            ios.flush();
            ret = bos.toByteArray();
        } catch (IOException e) {
            throw new BioFormatsImageException(e);
        }
        return ret;
    }

    /**
     * Encodes to PNG bytes in memory with the alpha channel kept, following the same write,
     * dispose, flush and copy sequence as the JPEG path.
     */
    protected static byte[] getPngByteArray(BufferedImage image) throws BioFormatsImageException {
        byte[] ret = null;
        try (
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
                ) {
            final ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
            final ImageWriteParam param = writer.getDefaultWriteParam();
            if (param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(0);
            }
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
            writer.dispose();
            ios.flush();
            ret = bos.toByteArray();
        } catch (IOException e) {
            throw new BioFormatsImageException(e);
        }
        return ret;
    }

    /**
     * Accepts exactly "image/png" or "image/jpeg" and rejects anything else. The result looks like
     * "data:image/png;base64," followed by the encoded bytes, and an empty encoding is treated as
     * a failure.
     */
    public static String getDataUri(BufferedImage image, String mimeType) throws BioFormatsImageException {
        byte[] bytes = null;
        switch (mimeType) {
            case "image/png":
                bytes = BioFormatsImageThumbnail.getPngByteArray(image);
                break;
            case "image/jpeg":
                bytes = BioFormatsImageThumbnail.getJpegByteArray(image, JPEG_QUALITY, BACKGROUND_COLOR);
                break;
            default:
                throw new BioFormatsImageException("Unsupported image format: " + mimeType);
        }

        if (bytes.length==0) {
            throw new BioFormatsImageException("Failed to convert to " + mimeType + " format");
        }

        return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Opens the file with settings applied before `setId`: resolutions kept separate,
     * normalisation on, and original metadata neither populated nor parsed in full. Format and I/O
     * errors while opening become "unsupported file: <path>"; any other problem keeps its own
     * message. The reader is closed on every path.
     */
    public static BufferedImage getImageFromBioFormatsFile(String path) throws BioFormatsImageException {
        BufferedImage ret = null;
        BufferedImageReader reader = new BufferedImageReader(new ImageReader());
        // keep resolutions unflattened
        reader.setFlattenedResolutions( false );
        reader.setNormalized( true );
        // do not populate original metadata
        reader.setOriginalMetadataPopulated(false);
        // filter out metadata fields during parsing
        reader.setMetadataFiltered(true);

        try {
            reader.setId( path );
        } catch (FormatException|IOException e) {
            IOUtils.closeQuietly(reader::close);
            throw new BioFormatsImageException("unsupported file: " + path);
        } catch (Throwable t) {
            IOUtils.closeQuietly(reader::close);
            throw new BioFormatsImageException(t);
        }

        try {
            int series = 0;
            // number of image series (or thumbnail series) in this dataset
            int seriesCount = reader.getSeriesCount();
            // use the first thumbnail series if any, otherwise series 0
            for (int i = 0; i < seriesCount; i++) {
                reader.setSeries( i );

                if ( reader.isThumbnailSeries() ) {
                    series = i;
                    break;
                }
            }
            reader.setSeries( series );

            // middle Z and T plane of the first channel
            int z = reader.getSizeZ() / 2;
            int t = reader.getSizeT() / 2;
            int c = 0;
            int no = reader.getIndex( z, c, t );
            ret = reader.openThumbImage( no );
            // Images deeper than 8 bits or with a single band are autoscaled so their intensities
            // span a displayable range; 8-bit colour images are used as read.
            boolean is16bit = reader.getBitsPerPixel() > 8;
            boolean isGrayScale = ret.getSampleModel().getNumBands()==1;
            if (is16bit || isGrayScale) {
                ret = AWTImageTools.autoscale(ret);
            }
        } catch (Throwable t) {
            // Walks the whole cause chain, so an out-of-memory error wrapped inside another
            // exception still produces the short "out of memory" message.
            for (Throwable e = t; e != null; e = e.getCause()) {
                if (e instanceof OutOfMemoryError) {
                    throw new BioFormatsImageException("out of memory");
                }
            }
            throw new BioFormatsImageException(t);
        } finally {
            try {
                // A failure to close is also reported as this tool's exception, even after a
                // successful read.
                reader.close();
            } catch (IOException e) {
                throw new BioFormatsImageException(e);
            }
        }

        return ret;
    }

    /**
     * Reads through plain `ImageIO` without Bio-Formats, so the result is null when no `ImageIO`
     * reader accepts the file.
     */
    public static BufferedImage getImageFromFile(String path) throws BioFormatsImageException {
        // getImageFromBioFormatsFile is similar to this function
        BufferedImage ret = null;
        File file = new File(path);
        try {
            ret = ImageIO.read(file);
        } catch (IOException e) {
            throw new BioFormatsImageException(e);
        }
        return ret;
    }

    /**
     * Writes the payload of a data URI to `path`, replacing any existing file. `MULTILINE` lets ^
     * and $ match at line breaks, and the first match is used. A "utf8" payload is written as its
     * characters in the platform default charset. A "base64" payload is decoded, and malformed
     * base64 raises `IllegalArgumentException` from the decoder rather than this tool's exception.
     */
    public static void saveFile(String dataUri, String path) throws BioFormatsImageException {
        Pattern pattern = Pattern.compile("^data:(image/[^;]+);(base64|utf8),(.*)$", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(dataUri);
        byte[] bytes = null;
        if (! matcher.find() ) {
            throw new BioFormatsImageException("Unsupported data URI format");
        }
        // group(2) can be either 'base64' or 'utf8' 
        bytes = "utf8".equals(matcher.group(2))
            ? matcher.group(3).getBytes() 
            : Base64.getDecoder().decode(matcher.group(3));

        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(bytes);
        } catch (IOException e) {
            throw new BioFormatsImageException(e);
        }
    }

    /**
     * Fills "width", "height", "mimeType" and "url" only after the data URI has been built, so a
     * failure leaves the map as it was. Failures return false instead of throwing. The width and
     * height are those of the thumbnail image, not of the full image.
     */
    public static boolean readThumbnail(String path, Map<String, Object> thumbnail) {
        // returns true if success to load thumbnail, false otherwise
        boolean ret = true;
        try {
            BufferedImage image = BioFormatsImageThumbnail.getImageFromBioFormatsFile(path);
            int width = image.getWidth();
            int height = image.getHeight();
            // PNG keeps transparency for images with alpha; everything else goes through the
            // smaller lossy JPEG path.
            final String mimeType =
                image.getColorModel().hasAlpha()
                ? "image/png"
                : "image/jpeg";
            String dataUri = BioFormatsImageThumbnail.getDataUri(image, mimeType);
            thumbnail.put("width", width);
            thumbnail.put("height", height);
            thumbnail.put("mimeType", mimeType);
            thumbnail.put("url", dataUri);
        } catch (Throwable t) {
            ret = false;
        }
        return ret;
    }

    // prints the thumbnail of the given file as a data URI
    public static void main(String[] args) {
        // The usage text goes to standard output, followed by exit code 1.
        if (args.length!=1) {
            System.out.println("filename argument required");
            System.exit(1);
        }
        String path = args[0];

        try {
            DebugTools.enableLogging("OFF");
            BufferedImage image = BioFormatsImageThumbnail.getImageFromBioFormatsFile(path);
            // The same rule as `readThumbnail`: PNG when the image has alpha, JPEG otherwise.
            final String format =
                image.getColorModel().hasAlpha()
                ? "png"
                : "jpeg";
            String dataUri = BioFormatsImageThumbnail.getDataUri(image, "image/" + format);
            System.out.println(dataUri);
        } catch (final Throwable t) {
            // Any failure prints only its message to standard output and exits with 1, so output
            // is either a data URI or an error text.
            System.out.println(t.getMessage());
            System.exit(1);
        }
    }
}
