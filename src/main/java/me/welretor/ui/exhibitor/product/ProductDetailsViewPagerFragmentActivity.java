/*
 * Shows one product's name, description and an image pager. The intent carries the item and
 * product ids. A loader queries the product through a ProductDao scoped to the item and reloads
 * when Product.CONTENT_URI is notified. Each delivered cursor fills the text views and installs a
 * new pager adapter with cropped pages and an ImageGalleryTracker, so page changes are reported.
 * An empty result leaves the screen untouched.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.support.SquidSupportCursorLoader;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.spec.Product;
import me.welretor.ui.image.swipeable.ImageGalleryTracker;
import me.welretor.ui.image.swipeable.SwipeableImageGalleryPagerAdapter;

/**
 * Details of one stored product: its images in a pager (a tap opens the full-screen gallery), its
 * name and description.
 */
public class ProductDetailsViewPagerFragmentActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<SquidCursor<Product>> {
    /**
     * Extra keys shared by createIntent and the loader, so both sides read the same values.
     */
    private static final String ITEM_ID = "itemId";
    private static final String PRODUCT_ID = "productId";

    public static Intent createIntent(Context context, String itemId, String productId, String exhibitorId) {
        return new Intent(context, ProductDetailsViewPagerFragmentActivity.class)
                .putExtra(ITEM_ID, itemId)
                .putExtra(PRODUCT_ID, productId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products_details);
        // With up navigation enabled, onSupportNavigateUp simply closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public Loader<SquidCursor<Product>> onCreateLoader(int id, Bundle args) {
        String itemId = getIntent().getStringExtra(ITEM_ID);
        // The DAO is built for the item id, and the query is by product id.
        SquidSupportCursorLoader<Product> loader = new ProductDao(itemId).getLoaderByProductId(getIntent().getStringExtra(PRODUCT_ID), this);
        // Any change notified on Product.CONTENT_URI makes the loader re-query and call
        // onLoadFinished again.
        loader.setNotificationUri(Product.CONTENT_URI);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SquidCursor<Product>> loader, SquidCursor<Product> data) {
        // A null or empty cursor returns early, so an unknown product leaves the views as they
        // were.
        if (data == null || !data.moveToFirst()) {
            return;
        }
        Product product = new Product(data);
        setTitle(product.getName());
        ((TextView) findViewById(R.id.products_details_name)).setText(product.getName());
        ((TextView) findViewById(R.id.products_details_description)).setText(product.getDescription());
        // A product without images gets an empty list, giving a pager with zero pages instead of a
        // null being copied.
        List<String> images = product.getImages() == null ? new ArrayList<String>() : product.getImages();
        ViewPager pager = (ViewPager) findViewById(R.id.products_details_images);
        // fullScreen false means pages are center-cropped and a tap opens the full-screen gallery.
        // The tracker gets the item id, product id and the same image list.
        SwipeableImageGalleryPagerAdapter adapter = new SwipeableImageGalleryPagerAdapter(getSupportFragmentManager(), images, false,
                new ImageGalleryTracker(getIntent().getStringExtra(ITEM_ID), product.getProductID(), images));
        pager.setAdapter(adapter);
        // The adapter is also the page-change listener, which is how page selections reach the
        // tracker.
        pager.addOnPageChangeListener(adapter);
    }

    /**
     * Nothing to release: the cursor is only read inside onLoadFinished and is not kept.
     */
    @Override
    public void onLoaderReset(Loader<SquidCursor<Product>> loader) {
    }
}
