// Stand-in for the Bio-Formats reader API, written for this project (see README.md).
package loci.formats.gui;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public final class AWTImageTools {

    private AWTImageTools() {
    }

    /** Stretches each band from its smallest to its largest sample onto 0..255, in an 8-bit image. */
    public static BufferedImage autoscale(BufferedImage image) {
        Raster source = image.getRaster();
        int width = source.getWidth();
        int height = source.getHeight();
        int bands = source.getNumBands();
        boolean alpha = bands == 2 || bands == 4;
        ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
                alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        WritableRaster target = model.createCompatibleWritableRaster(width, height);
        for (int b = 0; b < bands; b++) {
            double[] samples = source.getSamples(0, 0, width, height, b, (double[]) null);
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (double sample : samples) {
                min = Math.min(min, sample);
                max = Math.max(max, sample);
            }
            for (int i = 0; i < samples.length; i++) {
                samples[i] = max > min ? Math.round((samples[i] - min) * 255 / (max - min)) : 0;
            }
            target.setSamples(0, 0, width, height, b, samples);
        }
        return new BufferedImage(model, target, false, null);
    }
}
