/*
 * Maps a row of the product table through SquiDB, tying a product to an exhibitor and an item.
 * Each setter stores one column and returns this so calls chain, and the cursor constructor fills
 * the model from the cursor's current row. Image urls live in a single comma-separated column,
 * which getImages splits back into a list.
 */
package me.welretor.db.spec;

import android.net.Uri;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.data.TableModel;
import com.yahoo.squidb.sql.Property.StringProperty;
import com.yahoo.squidb.sql.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welretor.db.dao.DDContentProvider;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * An exhibitor's product, stored for the exhibitor's item; images are kept as one comma-joined string.
 */
public class Product extends TableModel {
    public static final Table TABLE = new Table("product");
    public static final Uri CONTENT_URI = DDContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("product").build();

    /**
     * Column names keep the stored spelling with a capital ID, such as productID and exhibitorID.
     */
    public static final StringProperty PRODUCT_I_D = new StringProperty("productID");
    public static final StringProperty NAME = new StringProperty("name");
    public static final StringProperty DESCRIPTION = new StringProperty("description");
    public static final StringProperty EXHIBITOR_I_D = new StringProperty("exhibitorID");
    public static final StringProperty ITEM_ID = new StringProperty("itemId");
    public static final StringProperty IMAGE_C_S_V = new StringProperty("imageCSV");

    public Product() {
    }

    /**
     * Copies the columns of the row the cursor is on, so the caller must first move the cursor to
     * a valid row.
     */
    public Product(SquidCursor<Product> cursor) {
        readPropertiesFromCursor(cursor);
    }

    public String getProductID() {
        return get(PRODUCT_I_D);
    }

    public Product setProductID(String productID) {
        set(PRODUCT_I_D, productID);
        return this;
    }

    public String getName() {
        return get(NAME);
    }

    public Product setName(String name) {
        set(NAME, name);
        return this;
    }

    public String getDescription() {
        return get(DESCRIPTION);
    }

    public Product setDescription(String description) {
        set(DESCRIPTION, description);
        return this;
    }

    public String getExhibitorID() {
        return get(EXHIBITOR_I_D);
    }

    public Product setExhibitorID(String exhibitorID) {
        set(EXHIBITOR_I_D, exhibitorID);
        return this;
    }

    public Product setItemId(String itemId) {
        set(ITEM_ID, itemId);
        return this;
    }

    /**
     * Urls are expected to be joined by plain commas with no escaping, since getImages splits on
     * every comma.
     */
    public Product setImageCSV(String imageCSV) {
        set(IMAGE_C_S_V, imageCSV);
        return this;
    }

    /**
     * The image urls, empty when there are none.
     */
    public List<String> getImages() {
        // A null or blank value gives a new mutable empty list. Otherwise "a.png,b.png" gives
        // [a.png, b.png]. Spaces around commas are kept, and trailing empty parts are dropped, so
        // "a," gives [a]. A list from Arrays.asList has a fixed size, so add or remove on it
        // throws.
        String csv = get(IMAGE_C_S_V);
        return StringUtils.isBlank(csv) ? new ArrayList<String>() : Arrays.asList(csv.split(","));
    }

    /**
     * Narrows the return type of the inherited clone, so callers get a Product without a cast.
     */
    @Override
    public Product clone() {
        return (Product) super.clone();
    }
}
