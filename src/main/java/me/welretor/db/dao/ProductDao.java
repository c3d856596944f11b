/*
 * Reads and writes product rows in the local SquidDB database for one item id fixed at
 * construction. getProductByItemId copies the rows matching that id into a list, while the two
 * loader methods wrap exhibitor-id or product-id queries for background loading. cacheAll writes a
 * downloaded list inside one transaction, deleting disabled products and persisting the rest under
 * the item id, then notifies observers of Product.CONTENT_URI. The constructor injects the
 * database that every other method uses.
 */
package me.welretor.db.dao;

import android.content.ContentResolver;
import android.content.Context;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.sql.Query;
import com.yahoo.squidb.support.SquidSupportCursorLoader;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.spec.Product;
import me.welretor.model.BaseModel;
import me.welretor.model.ProductExhib;

import org.apache.commons.lang3.repacked.StringUtils;

public class ProductDao extends BaseDao {

    @Inject
    DDSquidDatabase mDDSquidDatabase;
    String mItemId;

    /**
     * Injection runs first so mDDSquidDatabase is set; itemId is kept for the item-id query and is
     * stamped on every product that cacheAll saves.
     */
    public ProductDao(String itemId) {
        WelreTorApplication.getInstance().inject(this);
        mItemId = itemId;
    }

    /**
     * Retrieves the products of the item from the product table
     */
    public List<Product> getProductByItemId() {
        Query productQuery = getProductsByItemId();

        SquidCursor<Product> products = mDDSquidDatabase.query(Product.class, productQuery);

        List<Product> productList = new ArrayList<>();
        try {
            // Walks the cursor row by row; an empty result is after the last row at once and
            // yields an empty list, and the finally closes the cursor even if building a Product
            // throws.
            for (products.moveToFirst(); !products.isAfterLast(); products.moveToNext()) {
                productList.add(new Product(products));
            }
        } finally {
            products.close();
        }

        return productList;
    }

    public SquidSupportCursorLoader<Product> getLoaderByExhibitorUID(String exhibitorUID, Context context) {
        return new SquidSupportCursorLoader<>(context,
                mDDSquidDatabase,
                Product.class,
                getProductsByExhibitorUIDQuery(exhibitorUID));
    }

    public SquidSupportCursorLoader<Product> getLoaderByProductId(String productId, Context context) {
        return new SquidSupportCursorLoader<>(context,
                mDDSquidDatabase,
                Product.class,
                getProductByProductIdQuery(productId));
    }

    /**
     * Create database entries locally from the given products, deleting disabled ones
     */
    @Override
    public void cacheAll(Context context, List<? extends BaseModel> data, Object... args) throws Exception {
        // Create the database transaction
        mDDSquidDatabase.beginTransaction();

        try {

            // Unchecked cast: a list holding other model types fails with ClassCastException
            // inside the loop, and the finally still ends the transaction.
            List<ProductExhib> productList = (List<ProductExhib>) data;

            for (ProductExhib productExhib : productList) {
                Product product = new Product();

                // Disabled products are deleted by product id alone, so this branch runs even when
                // no item is set and removes matching rows of any item.
                if (productExhib.isDisabled()) {
                    mDDSquidDatabase.deleteWhere(Product.class, Product.PRODUCT_I_D
                            .eqCaseInsensitive(productExhib.getProductID()));
                } else {

                //Only save the products when there is an item to associate them with
                    if (!StringUtils.isNotBlank(mItemId))
                        continue;

                    product.setProductID(productExhib.getProductID())
                            .setName(productExhib.getName())
                            .setDescription(productExhib.getDescription())
                            .setExhibitorID(productExhib.getExhibitorID())
                            .setItemId(mItemId);

                    // Images are stored as one comma-joined string, e.g. images a.png and b.png
                    // become "a.png,b.png".
                    product.setImageCSV(StringUtils.join(productExhib.getImages(), ","));

                    // A failed persist ends the transaction unmarked, so no product of the list is
                    // kept, and the caller gets the failure.
                    if (!mDDSquidDatabase.persist(product)) {
                        throw new Exception("Product " + productExhib.getProductID() + " could not be saved");
                    }
                }
            }

            mDDSquidDatabase.setTransactionSuccessful();

        } finally {
            // End transaction
            mDDSquidDatabase.endTransaction();
        }

        // Observers are notified only after the loop finished without an exception; a thrown
        // exception skips this.
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.notifyChange(Product.CONTENT_URI, null);
    }

    @Override
    public String type() {
        return "Product";
    }

    private Query getProductsByExhibitorUIDQuery(String exhibitorID) {
        return Query.selectDistinct().from(Product.TABLE).where(Product.EXHIBITOR_I_D
                .eqCaseInsensitive(exhibitorID));
    }

    private Query getProductByProductIdQuery(String productId) {
        // Matches the product id case-insensitively and caps the result at one row, so the loader
        // yields at most a single product even if several rows share the id.
        return Query.selectDistinct().from(Product.TABLE).where(Product.PRODUCT_I_D
                .eqCaseInsensitive(productId))
                .limit(1);
    }

    private Query getProductsByItemId() {
        return Query.selectDistinct().from(Product.TABLE).where(Product.ITEM_ID
                .eqCaseInsensitive(mItemId));
    }
}
