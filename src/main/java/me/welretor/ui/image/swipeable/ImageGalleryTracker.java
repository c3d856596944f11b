/*
 * Records an "impression" metric for the image a user views, with the item id, the product id, the
 * image's file name and whether the view was full screen. Being Serializable, it can travel in a
 * Bundle to the gallery pages and the full-screen activity.
 */
package me.welretor.ui.image.swipeable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import me.welretor.analytics.MetricBuilder;

/**
 * Reports which image of a product a user looked at; travels in the gallery's arguments.
 */
public class ImageGalleryTracker implements Serializable {
    /**
     * Fixed so that serialized copies stay readable if the class changes.
     */
    private static final long serialVersionUID = 1L;

    private final String mItemId;
    private final String mProductId;
    /**
     * Held as ArrayList, which is Serializable, so the whole tracker can go into a Bundle.
     */
    private final ArrayList<String> mImages;

    public ImageGalleryTracker(String itemId, String productId, List<String> images) {
        mItemId = itemId;
        mProductId = productId;
        // A copy, so later changes to the caller's list do not shift positions.
        mImages = new ArrayList<>(images);
    }

    public void trackImageViewFromPager(int position, boolean fullScreen) {
        // position indexes the list given at construction; a value outside 0 to size - 1 throws
        // IndexOutOfBoundsException.
        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("productImage")
                .addMetadata("ItemId", mItemId)
                .addMetadata("ProductId", mProductId)
                .addMetadata("ImageFileName", mImages.get(position))
                .addMetadata("FullScreen", fullScreen)
                .track();
    }
}
