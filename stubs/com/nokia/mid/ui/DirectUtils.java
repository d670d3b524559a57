/*
 * Stand-in for the Nokia UI API class of the same name, which no registry serves. It draws through
 * MIDP 2.0: manipulations become drawRegion transforms, and pixels are read from the image that
 * the Graphics draws on (MicroEmulator's graphics objects hand it out through getImage()).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static Image createImage(int width, int height, int argb) {
        // Unlike Nokia's createImage, which keeps the alpha of argb, this stub fills an opaque
        // MIDP image and setColor drops the alpha byte.
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
                int transform;
                // Nokia rotates counter-clockwise, MIDP's transforms turn clockwise; a flip mirrors first.
                switch (manipulation & ~FLIP_HORIZONTAL) {
                    case ROTATE_90:
                        transform = flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
                        break;
                    case ROTATE_180:
                        transform = flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
                        break;
                    case ROTATE_270:
                        transform = flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
                        break;
                    default:
                        transform = flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                        break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
                int[] argb = new int[width * height];
                // The format argument is ignored here; this stub always writes 4444 ARGB, where
                // Nokia's API also offers other pixel formats.
                targetImage(g).getRGB(argb, 0, width, x, y, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int c = argb[row * width + col];
                        pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12) | (((c >> 20) & 15) << 8) | (((c >> 12) & 15) << 4) | ((c >> 4) & 15));
                    }
                }
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int c = 0;
                        for (int shift = 0; shift < 16; shift += 4) {
                            c |= ((p >> shift) & 15) * 17 << (shift * 2);
                        }
                        argb[row * width + col] = transparency ? c : c | 0xff000000;
                    }
                }
                // Unlike Nokia's drawPixels, this stub ignores the manipulation and format
                // arguments, so rotations and flips are not applied.
                g.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        };
    }

    /** The image a MicroEmulator Graphics draws on, asked for by name (its getImage()). */
    static Image targetImage(Graphics g) {
        try {
            return (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a MicroEmulator graphics: " + e);
        }
    }
}
