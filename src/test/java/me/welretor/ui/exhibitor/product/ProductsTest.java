/*
 * Checks the exhibitor product grid, product details and the swipeable image gallery under
 * Robolectric, with a test user signed in. The grid test finds a card by its text and clicks it.
 * It then reads the metrics the server received, filtered by identifier through metrics, to check
 * impressions and the click metric. It also rebinds that card to another grid's product and opens
 * the grid with an incomplete intent to reach the error path. The details test checks the images,
 * the gallery's "n of m" title as pages change, and that an empty image list closes the gallery
 * with a toast.
 */
package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.welretor.R;
import me.welretor.testing.StandIn;
import me.welretor.ui.image.swipeable.SwipeableImageGalleryFragmentActivity;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = StandIn.server();
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
    }

    @Test
    public void exhibitorProductsShowAsCardsTrackedOnceAndOpenDetails() {
        ProductGridFragmentActivity grid = Robolectric.buildActivity(ProductGridFragmentActivity.class,
                ProductGridFragmentActivity.createIntent(mContext, "701", "701")).setup().get();
        GridView cards = grid.findViewById(android.R.id.list);
        StandIn.idleUntil(() -> cards.getChildCount() == 2);
        assertEquals("2 products", grid.getSupportActionBar().getTitle());
        ProductCard arm = null;
        // Keeps the last card whose text matches. If none matches, arm stays null and the click
        // below throws.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if ("Helper Arm".equals(((TextView) cards.getChildAt(i).findViewById(R.id.product_card_text)).getText().toString())) {
                arm = (ProductCard) cards.getChildAt(i);
            }
        }
        // Requests a layout and runs it on the main looper before the click.
        cards.requestLayout();
        shadowOf(grid.getMainLooper()).idle();

        arm.performClick();
        Intent details = shadowOf(grid).getNextStartedActivity();
        assertEquals(ProductDetailsViewPagerFragmentActivity.class.getName(), details.getComponent().getClassName());
        // Metrics go out one after another, so the click's metric comes after every impression.
        StandIn.idleUntil(() -> metrics("exhibitorProfileButton").size() == 1);
        List<JsonObject> impressions = metrics("exhibitorProduct");
        // One impression per card shown: two cards, two impressions.
        assertEquals(2, impressions.size());
        assertTrue(impressions.toString().contains("901-1.png"));

        // A card that showed the arm's picture, bound again to a product with none, shows no picture.
        ImageView picture = arm.findViewById(R.id.product_card_image);
        // Waits for the picture to load, so the check after rebinding shows an image being cleared
        // rather than one that was never set.
        StandIn.idleUntil(() -> picture.getDrawable() != null);
        ProductGridFragmentActivity kits = Robolectric.buildActivity(ProductGridFragmentActivity.class,
                ProductGridFragmentActivity.createIntent(mContext, "702", "702")).setup().get();
        GridView kitCards = kits.findViewById(android.R.id.list);
        StandIn.idleUntil(() -> kitCards.getChildCount() == 1);
        // Passing arm as the convertView makes the adapter rebind that same card to the product at
        // position 0.
        kitCards.getAdapter().getView(0, arm, kitCards);
        assertEquals("Cloud Kit", ((TextView) arm.findViewById(R.id.product_card_text)).getText().toString());
        assertNull(picture.getDrawable());

        // This intent carries only ARG_ITEM_ID and lacks the rest that createIntent adds. The
        // activity finishes at once and shows the generic error toast.
        ProductGridFragmentActivity missing = Robolectric.buildActivity(ProductGridFragmentActivity.class, new Intent(mContext, ProductGridFragmentActivity.class)
                .putExtra(ProductGridFragment.ARG_ITEM_ID, "701")).setup().get();
        assertTrue(missing.isFinishing());
        assertEquals(mContext.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productDetailsShowImagesThatOpenTheGalleryCountingPages() {
        ProductDetailsViewPagerFragmentActivity details = Robolectric.buildActivity(ProductDetailsViewPagerFragmentActivity.class,
                ProductDetailsViewPagerFragmentActivity.createIntent(mContext, "701", "901", "701")).setup().get();
        ViewPager images = details.findViewById(R.id.products_details_images);
        StandIn.idleUntil(() -> images.getChildCount() > 0);
        assertEquals("Helper Arm", details.getTitle().toString());
        assertEquals("A six-axis arm for packing lines.", ((TextView) details.findViewById(R.id.products_details_description)).getText().toString());
        // The pager's adapter holds two images for this product.
        assertEquals(2, images.getAdapter().getCount());

        // Clicking the first image opens the gallery on it, giving the title "1 of 2".
        images.getChildAt(0).performClick();
        SwipeableImageGalleryFragmentActivity gallery = Robolectric.buildActivity(SwipeableImageGalleryFragmentActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals("1 of 2", gallery.getSupportActionBar().getTitle());
        ((ViewPager) gallery.findViewById(R.id.image_gallery_view_pager)).setCurrentItem(1);
        assertEquals("2 of 2", gallery.getSupportActionBar().getTitle());

        // The gallery is started with an empty image list, position 0 and null as the last
        // argument.
        SwipeableImageGalleryFragmentActivity empty = Robolectric.buildActivity(SwipeableImageGalleryFragmentActivity.class,
                SwipeableImageGalleryFragmentActivity.createIntent(mContext, Collections.<String>emptyList(), 0, null)).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(mContext.getString(R.string.error_bad_screen_configuration_), ShadowToast.getTextOfLatestToast());
    }

    private List<JsonObject> metrics(String identifier) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject metric : mServer.metrics()) {
            // Compares against a JsonPrimitive, so metrics without an identifier, or with a
            // non-matching one, are skipped. Matches keep the server's order.
            if (new JsonPrimitive(identifier).equals(metric.get("identifier"))) {
                found.add(metric);
            }
        }
        return found;
    }
}
