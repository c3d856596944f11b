/*
 * Renders one product as a clickable card showing its first image and name, and reports analytics
 * for it. The owner calls setup with the product, an item ID and a view label, and setup refreshes
 * the views. The impression metric, the click handler and the action metric all read those stored
 * values later.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.analytics.TrackerHelper;
import me.welretor.db.spec.Product;
import me.welretor.ui.cards.BaseCardView;

public class ProductCard extends BaseCardView {
    private static final int DISPLAY_IMAGE_DEFAULT_INDEX = 0;
    private Context mContext;

    @InjectView(R.id.product_card_image)
    ImageView        mImageView;
    @InjectView(R.id.product_card_text)
    TextView         mNameTextView;
    private Product  mProduct;
    private String   mItemId;
    private String   mViewTrackerConstant;

    public ProductCard(final Context context) {
        this(context, null);
    }

    public ProductCard(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so inflation and view binding run once whichever
     * constructor is used.
     */
    public ProductCard(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    /**
     * Can be called again on a recycled card; each call replaces the stored values and rebinds
     * image, name and click listener.
     */
    public void setup(final Product product, final String itemId, final String viewTrackerConstant) {
        mProduct = product;
        mItemId = itemId;
        mViewTrackerConstant = viewTrackerConstant;
        updateViews();
    }

    /**
     * Requires setup to have run first, since it reads the stored product; with an empty image
     * list the file name is reported as an empty string.
     */
    public void trackImpression() {
        MetricBuilder.create()
                .setMetricType("impression")
                .setIdentifier("exhibitorProduct")
                .addMetadata("ItemId", mItemId)
                .addMetadata("View", mViewTrackerConstant)
                .addMetadata("ImageFileName", (mProduct.getImages().isEmpty()) ? "" : mProduct.getImages().get(DISPLAY_IMAGE_DEFAULT_INDEX))
                .addMetadata("Product", new TrackerHelper.TrackedProduct(mProduct))
                .track();
    }

    private void init() {
        inflate(mContext, R.layout.card_product_simple, this);
        // Binding must follow inflation, because the injected views exist only once the layout is
        // attached to this card.
        ButterKnife.inject(this);
    }

    private void updateViews() {
        // With a null product nothing changes, so the card keeps what it showed before, including
        // any earlier click listener.
        if (mProduct != null) {
            // With no images the image view is cleared, so a recycled card does not keep the
            // previous product's picture.
            if (mProduct.getImages() != null && !mProduct.getImages().isEmpty()) {
                Picasso.with(mContext)
                        .load(mProduct.getImages().get(DISPLAY_IMAGE_DEFAULT_INDEX))
                        .into(mImageView);
            } else {
                // Cancelling first stops a still-running load for an earlier product from filling
                // the view after it is cleared.
                Picasso.with(mContext).cancelRequest(mImageView);
                mImageView.setImageDrawable(null);
            }
            mNameTextView.setText(mProduct.getName());

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads the fields at click time, so it opens whichever product
                    // the latest setup stored.
                    mContext.startActivity(ProductDetailsViewPagerFragmentActivity.createIntent(mContext, mItemId, mProduct.getProductID(), mProduct.getExhibitorID()));

                    trackAction();
                }
            });
        }
    }

    /**
     * Sent after the details screen is started, with the same item ID, view label and product as
     * the impression.
     */
    private void trackAction() {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("exhibitorProfileButton")
                .addMetadata("ItemId", mItemId)
                .addMetadata("Product", new TrackerHelper.TrackedProduct(mProduct))
                .addMetadata("View", mViewTrackerConstant)
                .addMetadata("Type", "product")
                .track();
    }
}
