/*
 * decode is the entry point. It accepts only a 512x512 image and an output array of at least
 * 262144 ints, tries decodeRaster first, and fills the output with getRGB when decodeRaster
 * returns false. decodeRaster accepts only a full, unshifted, single-bank raster in one of four
 * known layouts. It checks every such property before writing, so a false result leaves the output
 * untouched. Slots gives each thread reusable five-entry image and pixel arrays, reached through
 * slots().
 */
package com.example.createtickcontroller.client;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

/**
 * Decodes 512x512 FTB map region images into ARGB words, reading the raster
 * directly for the common image layouts and falling back to
 * {@code BufferedImage.getRGB} otherwise.
 */
public final class FtbMapDecode {
    public static final int SIZE = 512;
    /**
     * 262144 words per image; decode requires the output array to hold at least this many.
     */
    public static final int PIXELS = SIZE * SIZE;

    /** One reusable buffer set per thread. */
    private static final ThreadLocal<Slots> SLOTS = ThreadLocal.withInitial(Slots::new);

    public static final class Slots {
        public final BufferedImage[] images = new BufferedImage[5];
        public final int[][] pixels = new int[5][];
        public final boolean[] decoded = new boolean[5];
        public int count;
        public boolean busy;
    }

    public static Slots slots() {
        return SLOTS.get();
    }

    /**
     * @return whether {@code out} was filled with {@code SIZE*SIZE} ARGB
     * words; {@code false} for a null or wrongly sized image or a too short
     * {@code out}.
     */
    public static boolean decode(BufferedImage img, int[] out) {
        if (img == null || img.getWidth() != SIZE || img.getHeight() != SIZE || out.length < PIXELS) {
            return false;
        }
        if (!decodeRaster(img, out)) {
            // Fallback for every other layout. getRGB writes default sRGB ARGB words, starting at
            // index 0 with a scanline of SIZE.
            img.getRGB(0, 0, SIZE, SIZE, out, 0, SIZE);
        }
        return true;
    }

    /**
     * Reads the pixels straight from the raster for non-premultiplied sRGB
     * {@code TYPE_3BYTE_BGR}, {@code TYPE_4BYTE_ABGR}, {@code TYPE_INT_ARGB}
     * and {@code TYPE_INT_RGB} images with the standard layout.
     *
     * @return {@code false} if the layout is not recognized and {@code out}
     * was left untouched.
     */
    static boolean decodeRaster(BufferedImage img, int[] out) {
        int type = img.getType();
        if (type != BufferedImage.TYPE_3BYTE_BGR && type != BufferedImage.TYPE_4BYTE_ABGR
            && type != BufferedImage.TYPE_INT_ARGB && type != BufferedImage.TYPE_INT_RGB) {
            return false;
        }
        // Premultiplied or non-sRGB data would need a conversion that only the getRGB fallback
        // performs.
        if (img.isAlphaPremultiplied() || !img.getColorModel().getColorSpace().isCS_sRGB()) {
            return false;
        }
        WritableRaster r = img.getRaster();
        // A child raster, or any origin or translate offset, means the pixels do not start at data
        // index 0, which the loops below assume.
        if (r.getParent() != null || r.getMinX() != 0 || r.getMinY() != 0
            || r.getSampleModelTranslateX() != 0 || r.getSampleModelTranslateY() != 0
            || r.getWidth() != SIZE || r.getHeight() != SIZE) {
            return false;
        }
        DataBuffer db = r.getDataBuffer();
        SampleModel sm = r.getSampleModel();
        // The index arithmetic below assumes one bank whose data begins at element 0.
        if (db.getNumBanks() != 1 || db.getOffset() != 0) {
            return false;
        }

        if (type == BufferedImage.TYPE_3BYTE_BGR || type == BufferedImage.TYPE_4BYTE_ABGR) {
            int comps = type == BufferedImage.TYPE_3BYTE_BGR ? 3 : 4;
            // For example, TYPE_4BYTE_ABGR must have 4 bands, a pixel stride of 4 and a scanline
            // stride of 2048 bytes, so pixel i starts at byte 4*i.
            if (!(db instanceof DataBufferByte bytes) || !(sm instanceof PixelInterleavedSampleModel pism)
                || pism.getNumBands() != comps || pism.getPixelStride() != comps
                || pism.getScanlineStride() != comps * SIZE) {
                return false;
            }
            for (int b = 0; b < comps; b++) {
                if (pism.getSampleSize(b) != 8) {
                    return false;
                }
            }
            int[] off = pism.getBandOffsets();
            byte[] d = bytes.getData();
            // At least 786432 bytes for BGR or 1048576 for ABGR, so the loop never reads past the
            // array.
            if (d.length < comps * PIXELS) {
                return false;
            }
            if (comps == 3) {
                // Offsets 2, 1 and 0 for red, green and blue mean each pixel is stored as blue,
                // green, red.
                if (off[0] != 2 || off[1] != 1 || off[2] != 0) {
                    return false;
                }
                for (int i = 0, p = 0; i < PIXELS; i++, p += 3) {
                    // Masking with 0xFF undoes byte sign extension, and alpha is forced opaque:
                    // bytes 0x10, 0x20, 0x30 give 0xFF302010.
                    out[i] = 0xFF000000
                        | (d[p + 2] & 0xFF) << 16
                        | (d[p + 1] & 0xFF) << 8
                        | (d[p] & 0xFF);
                }
            } else {
                // Alpha at byte 0, then blue, green and red.
                if (off[0] != 3 || off[1] != 2 || off[2] != 1 || off[3] != 0) {
                    return false;
                }
                for (int i = 0, p = 0; i < PIXELS; i++, p += 4) {
                    // Bytes 0x80, 0x10, 0x20, 0x30 give 0x80302010. Without the & 0xFF, a red byte
                    // such as 0x90 would sign-extend into the alpha bits.
                    out[i] = (d[p] & 0xFF) << 24
                        | (d[p + 3] & 0xFF) << 16
                        | (d[p + 2] & 0xFF) << 8
                        | (d[p + 1] & 0xFF);
                }
            }
            return true;
        }

        boolean alpha = type == BufferedImage.TYPE_INT_ARGB;
        if (!(db instanceof DataBufferInt ints) || !(sm instanceof SinglePixelPackedSampleModel sppsm)
            || sppsm.getScanlineStride() != SIZE) {
            return false;
        }
        int[] masks = sppsm.getBitMasks();
        // The masks must be red, green, blue and, for ARGB, alpha, which matches the bit order of
        // the output words.
        if (masks.length != (alpha ? 4 : 3)
            || masks[0] != 0x00FF0000 || masks[1] != 0x0000FF00
            || masks[2] != 0x000000FF || (alpha && masks[3] != 0xFF000000)) {
            return false;
        }
        int[] d = ints.getData();
        if (d.length < PIXELS) {
            return false;
        }
        if (alpha) {
            // The data already has the exact ARGB layout of the output, so a plain copy is enough.
            System.arraycopy(d, 0, out, 0, PIXELS);
        } else {
            for (int i = 0; i < PIXELS; i++) {
                // The unused top byte is dropped and alpha is forced to 0xFF: 0x00302010 becomes
                // 0xFF302010.
                out[i] = 0xFF000000 | (d[i] & 0xFFFFFF);
            }
        }
        return true;
    }
}
