package au.com.obbetix.util.image;

import java.awt.image.BufferedImage;

public class ImageSlicer {

    private BufferedImage source;

    /**
     * 
     * @param source the image to slice
     */
    public ImageSlicer( BufferedImage source ) {
        this.source = source;
    }

    /**
     * Takes an image and returns a slice of that image.
     * 
     * @param top The top y value
     * @param left The left x value
     * @param bottom the TOTAL amount of pixels desired from y(they are measured from 0)
     * @param right The TOTAL amount of pixels desired from x (they are measured from 0)
     * 
     * @return a new bufferedImage which is the slice
     */
    public BufferedImage slice( int top, int left, int bottom, int right ) {

        // Bottom and right are exclusive coordinates, not sizes: slice(10, 20, 50, 80) yields a 60
        // by 40 region at x 20, y 10, sharing the source's pixels.
        int width = right - left;
        int height = bottom - top;

        return this.source.getSubimage(left, top, width, height);
    }
}
