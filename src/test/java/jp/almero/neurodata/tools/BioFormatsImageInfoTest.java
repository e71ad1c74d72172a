/*
 * Checks the BioFormatsImageInfo tool end to end. Most tests write a small image into a JUnit
 * temporary directory, launch the tool's main in a child JVM and parse the JSON it prints. The
 * pyramid and dimension tests call readMetadata and makeDimension in-process instead. The static
 * helpers that launch a main and build or write images are shared with
 * BioFormatsImageThumbnailTest, which imports them.
 */
package jp.almero.neurodata.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import loci.formats.Modulo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BioFormatsImageInfoTest {

    /**
     * JUnit injects a fresh temporary directory for each test and deletes it afterwards, so file
     * names can repeat across tests.
     */
    @TempDir
    Path dir;

    /**
     * Holds the exit code and the trimmed standard output. Record equality compares both, which
     * lets the thumbnail tests assert a whole failed run in one assertEquals.
     */
    record Run(int exit, String out) {
        JsonNode json() throws IOException {
            // Throws if the output is not JSON, for example when the child printed nothing.
            return new ObjectMapper().readTree(out);
        }
    }

    /** Runs a main in a child JVM on the test class path, as its launcher would. */
    static Run run(Class<?> main, String... args) throws Exception {
        // Uses the test JVM's own java binary and class path, so the child loads the same classes,
        // including the loci.formats reader, as the tests do.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(List.of(args));
        // Standard error is thrown away so that only standard output is parsed, and the child can
        // never block on a full error pipe.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // All output is read before waitFor, because waiting first could hang once the child fills
        // the output pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), out.trim());
    }

    /**
     * Sets every band's sample at column x to base + x, so each column is constant. For example,
     * base 1000 and width 40 give the values 1000 to 1039.
     */
    static BufferedImage image(int width, int height, int type, int base) {
        BufferedImage image = new BufferedImage(width, height, type);
        for (int b = 0; b < image.getRaster().getNumBands(); b++) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    image.getRaster().setSample(x, y, b, base + x);
                }
            }
        }
        return image;
    }

    /**
     * Writes the pages as consecutive images of one TIFF and returns the path as a string, ready
     * to pass as an argument. The sequence calls must run in this order, and endWriteSequence must
     * finish before the stream closes.
     */
    static String tiff(Path file, BufferedImage... pages) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (BufferedImage page : pages) {
                writer.writeToSequence(new IIOImage(page, null, null), null);
            }
            writer.endWriteSequence();
        }
        return file.toString();
    }

    @Test
    void reportsMultiPageFileWithSampledPlanesAndThumbnail() throws Exception {
        // Ten pages of one size and type read back as a single series of ten planes. Page i starts
        // at 1000 * i, so the pages differ.
        BufferedImage[] pages = new BufferedImage[10];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = image(40, 20, BufferedImage.TYPE_USHORT_GRAY, 1000 * i);
        }
        Run run = run(BioFormatsImageInfo.class, tiff(dir.resolve("stack.tif"), pages));
        assertEquals(0, run.exit());
        JsonNode json = run.json();
        assertTrue(json.get("status").asBoolean());
        assertEquals("tif", json.get("format").asText());
        JsonNode series = json.at("/metadata/images/series[0]");
        assertEquals(10, series.get("imageCount").asInt());
        assertEquals("uint16", series.get("pixelType").asText());
        List<String> planes = new ArrayList<>();
        // Keeps only the "plane..." keys, each joined with its Z value and whether it carries a
        // "[mismatch]" entry. Of ten planes, the report is expected to include 0, 3 to 7 and 9,
        // with Z equal to the index and no mismatch.
        series.fieldNames().forEachRemaining(name -> {
            if (name.startsWith("plane")) {
                planes.add(name + "Z" + series.get(name).get("Z") + series.get(name).has("[mismatch]"));
            }
        });
        assertEquals(List.of("plane[0]Z0false", "plane[3]Z3false", "plane[4]Z4false", "plane[5]Z5false",
                "plane[6]Z6false", "plane[7]Z7false", "plane[9]Z9false"), planes);
        assertEquals("image/jpeg", json.at("/thumbnail/mimeType").asText());
        assertTrue(json.at("/thumbnail/url").asText().startsWith("data:image/jpeg;base64,"));
    }

    @Test
    void optionSelectsMetadataOrThumbnail() throws Exception {
        String png = dir.resolve("image.png").toString();
        ImageIO.write(image(30, 20, BufferedImage.TYPE_INT_RGB, 0), "png", new File(png));
        // With -M, metadata is filled and the thumbnail is null. With -t, it is the other way
        // round.
        JsonNode metadataOnly = run(BioFormatsImageInfo.class, "-M", png).json();
        assertTrue(metadataOnly.get("metadata").has("images"));
        assertTrue(metadataOnly.get("thumbnail").isNull());
        JsonNode thumbnailOnly = run(BioFormatsImageInfo.class, "-t", png).json();
        assertTrue(thumbnailOnly.get("metadata").isNull());
        // The 30-pixel width is kept, because a thumbnail is never enlarged to fill its box.
        assertEquals(30, thumbnailOnly.at("/thumbnail/width").asInt());
    }

    @Test
    void failuresPrintStatusFalseAndExitOne() throws Exception {
        // With no argument, the tool exits with 1 and prints a message of "invalid parameters", a
        // newline, then the usage text.
        Run noArgument = run(BioFormatsImageInfo.class);
        assertEquals(1, noArgument.exit());
        assertTrue(noArgument.json().get("message").asText().startsWith("invalid parameters\nUsage"));
        // The ZIP file is never created, so the refusal comes from the path alone, here with an
        // upper-case extension.
        Run zip = run(BioFormatsImageInfo.class, "-M", dir.resolve("images.ZIP").toString());
        assertEquals(1, zip.exit());
        assertEquals("Zip is not supported", zip.json().get("message").asText());
        // No image reader accepts a text file, so the output names the path and leaves metadata
        // null.
        Path text = Files.writeString(dir.resolve("notes.txt"), "not an image");
        Run unreadable = run(BioFormatsImageInfo.class, text.toString());
        assertEquals(1, unreadable.exit());
        assertFalse(unreadable.json().get("status").asBoolean());
        assertTrue(unreadable.json().get("message").asText().contains(text.toString()));
        assertTrue(unreadable.json().get("metadata").isNull());
    }

    @Test
    void pyramidIsOneSeriesWithResolutions() throws Exception {
        Map<String, Object> metadata = new LinkedHashMap<>();
        // Three pages, each half the size of the one before, are expected to form one series with
        // three resolutions. The reader only groups them like this when resolutions are not
        // flattened.
        BioFormatsImageInfo.readMetadata(tiff(dir.resolve("pyramid.tif"), image(64, 64, BufferedImage.TYPE_BYTE_GRAY, 0),
                image(32, 32, BufferedImage.TYPE_BYTE_GRAY, 0), image(16, 16, BufferedImage.TYPE_BYTE_GRAY, 0)), metadata);
        JsonNode images = new ObjectMapper().valueToTree(metadata.get("images"));
        assertEquals(1, images.size());
        assertEquals(32, images.at("/series[0]/resolutions/resolution[1]/width").asInt());
        assertEquals(16, images.at("/series[0]/resolutions/resolution[2]/height").asInt());
    }

    @Test
    void makeDimensionAnnotatesEffectiveSizeAndModulo() {
        // A new Modulo has start 0, end 0 and step 1, so its length is 1.
        Modulo modulo = new Modulo("Z");
        // When the size equals the effective size and the modulo length is 1, a plain number is
        // returned.
        assertEquals(5, BioFormatsImageInfo.makeDimension(5, 5, modulo));
        // When the effective size differs, the result is a list of the size and a note.
        assertEquals(List.of(6, "(effectively 2)"), BioFormatsImageInfo.makeDimension(6, 2, modulo));
        modulo.end = 2;
        modulo.type = "angle";
        // Length is round((2 - 0) / 1) + 1 = 3, and 12 / 3 = 4, giving the note "(4 Z x 3 angle)".
        assertEquals(List.of(12, "(4 Z x 3 angle)"), BioFormatsImageInfo.makeDimension(12, 12, modulo));
    }
}
