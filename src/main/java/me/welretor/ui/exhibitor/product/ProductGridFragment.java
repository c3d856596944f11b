/*
 * Lists one exhibitor's products in a grid of product cards backed by a database cursor loader.
 * onCreate reads the arguments that newInstance stored and builds the DAO. onActivityCreated then
 * creates the adapter and starts the loader. Each load result is swapped into the adapter, sets
 * the action bar title to the product count and may trigger a one-time list view metric. The
 * adapter records a card impression the first time each product ID is displayed.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.yahoo.squidb.data.SquidCursor;
import com.yahoo.squidb.support.SquidSupportCursorLoader;
import com.yahoo.squidb.utility.SquidCursorAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.spec.Product;
import me.welretor.ui.BaseListFragment;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Shows all products belonging to one specific exhibitor.
 */
public class ProductGridFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<SquidCursor<Product>> {
    public static final String ARG_ITEM_ID = "itemId";
    public static final String ARG_EXHIBITOR_UID = "exhibitorUID";
    private static final int PRODUCT_LOADER_ID = 1;

    private String mItemId;

    private String mExhibitorUID;
    private ProductDao mProductDao;
    private SquidCursorAdapter<Product> mAdapter;
    private Context mContext;
    /**
     * Set on the first non-null load, so the list view metric is sent at most once per fragment
     * instance, even when the loader delivers again after product data changes.
     */
    private boolean hasViewBeenTracked = false;

    public ProductGridFragment() {
    }

    /**
     * Both values are required; loadIntentArgs closes the activity if either key is missing or the
     * exhibitor UID is blank.
     */
    public static ProductGridFragment newInstance(String itemId, String exhibitorUID) {
        ProductGridFragment fragment = new ProductGridFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ITEM_ID, itemId);
        args.putString(ARG_EXHIBITOR_UID, exhibitorUID);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Loader<SquidCursor<Product>> onCreateLoader(int id, Bundle args) {
        SquidSupportCursorLoader<Product> productSquidSupportCursorLoader = mProductDao.getLoaderByExhibitorUID(mExhibitorUID, mContext);
        // Watching the product content URI makes the loader reload, and onLoadFinished run again,
        // when product rows change.
        productSquidSupportCursorLoader.setNotificationUri(Product.CONTENT_URI);
        return productSquidSupportCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<SquidCursor<Product>> loader, SquidCursor<Product> data) {
        mAdapter.swapCursor(data);

        // getString and the action bar need an attached fragment, so the title is set only while
        // added; with 7 rows, 7 is passed to the title format.
        if (isAdded() && data != null) {
            getFlockActionBar().setTitle(getString(R.string.product_grid_title, data.getCount()));
        }

        trackView(data);
    }

    @Override
    public void onLoaderReset(Loader<SquidCursor<Product>> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initLoader, because the loader may deliver its result to
        // onLoadFinished, which swaps the cursor into it.
        mAdapter = new ProductAdapter(mContext, mItemId);
        setListShown(true);
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(PRODUCT_LOADER_ID, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIntentArgs();
        mProductDao = new ProductDao(mItemId);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public int getViewIdToInflate() {
        return R.layout.product_grid;
    }

    private void loadIntentArgs() {
        // A missing bundle or key shows an error and closes the host activity; only the exhibitor
        // UID is also checked for being blank.
        if (getArguments() == null || !getArguments().containsKey(ARG_EXHIBITOR_UID) || !getArguments().containsKey(ARG_ITEM_ID)) {
            Toast.makeText(mContext, mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            mItemId = getArguments().getString(ARG_ITEM_ID);
            mExhibitorUID = getArguments().getString(ARG_EXHIBITOR_UID);
            if (StringUtils.isBlank(mExhibitorUID)) {
                Toast.makeText(mContext, mContext.getString(R.string.error), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    private void trackView(SquidCursor<Product> cursor) {
        if (!hasViewBeenTracked && cursor != null) {
            hasViewBeenTracked = true;
            MetricBuilder.create()
                    .setMetricType("view")
                    .setIdentifier("list")
                    .addMetadata("Product", generateTrackedProductsList(cursor))
                    .track();
        }
    }

    private List<TrackerHelper.TrackedProduct> generateTrackedProductsList(SquidCursor<Product> cursor) {
        List<TrackerHelper.TrackedProduct> trackedProducts = new ArrayList<>();
        // Reads from the cursor's current position to its end, turning each row into a new Product
        // so every tracked entry is its own object.
        while (cursor.moveToNext()) {
            Product product = new Product();
            product.readPropertiesFromCursor(cursor);

            trackedProducts.add(new TrackerHelper.TrackedProduct(product));
        }

        return trackedProducts;
    }

    private static class ProductAdapter extends SquidCursorAdapter<Product> {
        private Context context;
        private String itemId;

        /**
         * Product IDs that already had an impression; the set lives as long as the adapter, so a
         * card scrolled back into view is not reported again.
         */
        private Set<String> mTrackedProductIds = new HashSet<>();

        public ProductAdapter(Context context, String itemId) {
            super(new Product());
            this.context = context;
            this.itemId = itemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New cards get full width and a fixed height from resources; recycled cards keep the
            // params they already have.
            if (convertView == null) {
                convertView = new ProductCard(context);
                convertView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.product_card_grid_height)));
            }

            // The card gets its own clone because it keeps the product for later clicks and
            // tracking.
            Product item = getItem(position).clone();
            ((ProductCard) convertView).setup(item, itemId, "list");

            // The impression is tracked after setup, since trackImpression reads the product the
            // card just stored.
            if (!hasTrackedProductCard(item)) {
                trackProductCardImpression(((ProductCard) convertView));
                markProductCardAsTracked(item);
            }

            return convertView;
        }

        private boolean hasTrackedProductCard(Product product) {
            return mTrackedProductIds.contains(product.getProductID());
        }

        private void markProductCardAsTracked(Product product) {
            mTrackedProductIds.add(product.getProductID());
        }

        private void trackProductCardImpression(ProductCard cardView) {
            cardView.trackImpression();
        }
    }
}
