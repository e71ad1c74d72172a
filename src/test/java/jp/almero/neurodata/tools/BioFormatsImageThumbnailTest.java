/*
 * Tests BioFormatsImageThumbnail, both through main in a child JVM and through direct calls to its
 * static helpers. It reuses the launcher and image builder from BioFormatsImageInfoTest. Between
 * them, the tests cover the choice of PNG or JPEG output, plain-text failures, resizing onto a
 * padded canvas, decoding data URIs to files, reading through ImageIO and through the Bio-Formats
 * reader, and leaving a map unchanged on failure.
 */
package jp.almero.neurodata.tools;

import static jp.almero.neurodata.tools.BioFormatsImageInfoTest.image;
import static jp.almero.neurodata.tools.BioFormatsImageInfoTest.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BioFormatsImageThumbnailTest {

    @TempDir
    Path dir;

    /**
     * Writes a 300x150 PNG whose samples in each band equal the column index.
     */
    private String png(String name, int type) throws Exception {
        File file = dir.resolve(name).toFile();
        ImageIO.write(image(300, 150, type, 0), "png", file);
        return file.toString();
    }

    @Test
    void mainPrintsPngForAlphaAndJpegOtherwise() throws Exception {
        // substring(22) strips the 22-character prefix "data:image/png;base64," before decoding.
        BioFormatsImageInfoTest.Run alpha = run(BioFormatsImageThumbnail.class, png("alpha.png", BufferedImage.TYPE_INT_ARGB));
        assertEquals(0, alpha.exit());
        assertTrue(alpha.out().startsWith("data:image/png;base64,"));
        BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(alpha.out().substring(22))));
        // 300x150 fitted into a 128-pixel box keeps its 2:1 ratio, giving 128x64.
        assertEquals(List.of(128, 64), List.of(thumbnail.getWidth(), thumbnail.getHeight()));
        // An image without alpha comes out as JPEG.
        assertTrue(run(BioFormatsImageThumbnail.class, png("rgb.png", BufferedImage.TYPE_INT_RGB)).out().startsWith("data:image/jpeg;base64,"));
    }

    @Test
    void mainFailsWithoutArgumentOrOnUnsupportedFile() throws Exception {
        // Failures print a plain line of text rather than JSON, so the whole Run is compared as
        // exit code plus trimmed output.
        assertEquals(new BioFormatsImageInfoTest.Run(1, "filename argument required"), run(BioFormatsImageThumbnail.class));
        String text = Files.writeString(dir.resolve("notes.txt"), "text").toString();
        assertEquals(new BioFormatsImageInfoTest.Run(1, "unsupported file: " + text), run(BioFormatsImageThumbnail.class, text));
    }

    @Test
    void resizeCentresWithinTwiceTheSizeOnTheTopLeftColour() {
        // A 100x50 image that is blue everywhere except its top-left pixel, which is red.
        BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 100; x++) {
                image.setRGB(x, y, x + y == 0 ? 0xff0000 : 0x0000ff);
            }
        }
        // Scaling by 3 or 6 would exceed twice the size, so the scale stops at 2, giving 200x100.
        // Centring it leaves margins of (300 - 200) / 2 = 50 and (300 - 100) / 2 = 100.
        BufferedImage resized = BioFormatsImageThumbnail.resize(image, 300, 300);
        assertEquals(List.of(300, 300), List.of(resized.getWidth(), resized.getHeight()));
        // 200x100 drawn at (50,100); the margins take the top-left pixel's colour
        assertEquals(0x0000ff, resized.getRGB(150, 150) & 0xffffff);
        // x = 40 lies left of 50, and y = 90 and y = 205 lie outside rows 100 to 199, so all three
        // points fall in the margin.
        assertEquals(0xff0000, resized.getRGB(40, 150) & 0xffffff);
        assertEquals(0xff0000, resized.getRGB(150, 90) & 0xffffff);
        assertEquals(0xff0000, resized.getRGB(150, 205) & 0xffffff);
    }

    @Test
    void saveFileWritesPayloadBytes() throws Exception {
        Path file = dir.resolve("out.bin");
        // The base64 payload is decoded to raw bytes, including 0 and -1.
        BioFormatsImageThumbnail.saveFile("data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[] {0, -1, 42}), file.toString());
        assertArrayEquals(new byte[] {0, -1, 42}, Files.readAllBytes(file));
        // For a utf8 data URI, the text after the comma is written as it stands.
        BioFormatsImageThumbnail.saveFile("data:image/svg+xml;utf8,<svg/>", file.toString());
        assertEquals("<svg/>", Files.readString(file));
        // Without the "data:" prefix, the call throws instead of writing.
        assertEquals("Unsupported data URI format", assertThrows(BioFormatsImageException.class,
                () -> BioFormatsImageThumbnail.saveFile("image/png;base64,AAAA", file.toString())).getMessage());
    }

    @Test
    void getImageFromFileReadsImage() throws Exception {
        // Reads the PNG written by png(...), which is 150 pixels high.
        assertEquals(150, BioFormatsImageThumbnail.getImageFromFile(png("read.png", BufferedImage.TYPE_INT_RGB)).getHeight());
    }

    @Test
    void embeddedThumbnailSeriesIsUsed() throws Exception {
        File file = dir.resolve("thumb.jpg").toFile();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // Embeds a 40x30 thumbnail in the JPEG alongside its 400x300 image.
            writer.write(new IIOImage(image(400, 300, BufferedImage.TYPE_3BYTE_BGR, 0),
                    List.of(image(40, 30, BufferedImage.TYPE_3BYTE_BGR, 0)), null));
        }
        // A width of 40 shows that the embedded thumbnail, not the full image, was read.
        assertEquals(40, BioFormatsImageThumbnail.getImageFromBioFormatsFile(file.toString()).getWidth());
    }

    @Test
    void sixteenBitImageIsAutoscaled() throws Exception {
        // The columns run from 1000 to 1099. Autoscaling stretches them onto 0 to 255, so column 0
        // becomes 0 and column 99 becomes (1099 - 1000) * 255 / 99 = 255.
        String tiff = BioFormatsImageInfoTest.tiff(dir.resolve("grey16.tif"), image(100, 10, BufferedImage.TYPE_USHORT_GRAY, 1000));
        BufferedImage thumbnail = BioFormatsImageThumbnail.getImageFromBioFormatsFile(tiff);
        assertEquals(8, thumbnail.getSampleModel().getSampleSize(0));
        assertEquals(0, thumbnail.getRaster().getSample(0, 0, 0));
        assertEquals(255, thumbnail.getRaster().getSample(99, 0, 0));
    }

    @Test
    void getDataUriRefusesOtherTypes() {
        // Any MIME type other than the ones the tool handles, here GIF, is refused with an
        // exception.
        assertEquals("Unsupported image format: image/gif", assertThrows(BioFormatsImageException.class,
                () -> BioFormatsImageThumbnail.getDataUri(image(2, 2, BufferedImage.TYPE_INT_RGB, 0), "image/gif")).getMessage());
    }

    @Test
    void readThumbnailLeavesMapUntouchedOnFailure() throws Exception {
        // The map starts with one entry. A failed read must return false and leave that entry as
        // it was.
        Map<String, Object> thumbnail = new HashMap<>(Map.of("kept", 1));
        assertFalse(BioFormatsImageThumbnail.readThumbnail(Files.writeString(dir.resolve("x.txt"), "x").toString(), thumbnail));
        assertEquals(Map.of("kept", 1), thumbnail);
    }
}
