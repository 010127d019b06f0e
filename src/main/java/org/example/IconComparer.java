package org.example;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class IconComparer {

    // Reference pixels of the known tools' icons. Those icons are not part of this source, so each
    // array is a blank placeholder of 32 zeros.
    public static final int[] GEO_RGB_ARRAY = new int[32];
    public static final int[] JINGLING_RGB_ARRAY = new int[32];
    public static final int[] GO_RGB_ARRAY = new int[32];

    // Compares the first pixels of the icon's first image, in row order, with the reference pixels
    public static boolean compareImages(File icon, int[] rgbArray) throws IOException {
        BufferedImage image = ImageIO.read(icon);
        if (image == null) {
            return false;
        }
        for (int i = 0; i < rgbArray.length; i++) {
            int rgb = image.getRGB(i % image.getWidth(), i / image.getWidth()) & 0xFFFFFF;
            if (rgb != rgbArray[i]) {
                return false;
            }
        }
        return true;
    }
}
