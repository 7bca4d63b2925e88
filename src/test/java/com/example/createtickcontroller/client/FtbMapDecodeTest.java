/*
 * Checks that FtbMapDecode.decodeRaster reads the four listed image types into ARGB ints exactly
 * as BufferedImage.getRGB does. It also checks that decodeRaster declines a premultiplied image
 * and that decode declines an image one pixel too narrow.
 */
package com.example.createtickcontroller.client;

import static com.example.createtickcontroller.client.FtbMapDecode.*;
import static java.awt.image.BufferedImage.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Random;
import org.junit.jupiter.api.Test;

class FtbMapDecodeTest {
    @Test
    void rasterCopyMatchesGetRgb() {
        int[] out = new int[PIXELS];
        for (int type : new int[]{TYPE_3BYTE_BGR, TYPE_4BYTE_ABGR, TYPE_INT_ARGB, TYPE_INT_RGB}) {
            BufferedImage img = new BufferedImage(SIZE, SIZE, type);
            // Seeding Random with the image type gives the same pixel data on every run.
            img.setRGB(0, 0, SIZE, SIZE, new Random(type).ints(PIXELS).toArray(), 0, SIZE);
            assertTrue(decodeRaster(img, out));
            assertArrayEquals(img.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE), out);
        }
        assertFalse(decodeRaster(new BufferedImage(SIZE, SIZE, TYPE_INT_ARGB_PRE), out));
        assertFalse(decode(new BufferedImage(SIZE - 1, SIZE, TYPE_INT_RGB), out));
    }
}
