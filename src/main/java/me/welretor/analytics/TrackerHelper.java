/*
 * Turns a Product into a small value holding only its product id, exhibitor id and name, copied
 * once at construction, for use as metric metadata.
 */
package me.welretor.analytics;

import me.welretor.db.spec.Product;

public class TrackerHelper {

    /**
     * A product as it is sent in metric metadata.
     */
    public static class TrackedProduct {
        private final String productId;
        private final String exhibitorId;
        private final String name;

        public TrackedProduct(Product product) {
            productId = product.getProductID();
            exhibitorId = product.getExhibitorID();
            name = product.getName();
        }
    }
}
