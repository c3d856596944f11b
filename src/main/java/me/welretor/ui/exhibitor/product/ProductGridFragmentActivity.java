package me.welretor.ui.exhibitor.product;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Hosts the products of one exhibitor; the extras itemId and exhibitorUID are the grid's arguments.
 */
public class ProductGridFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    public static Intent createIntent(Context context, String itemId, String exhibitorUID) {
        return new Intent(context, ProductGridFragmentActivity.class)
                .putExtra(ProductGridFragment.ARG_ITEM_ID, itemId)
                .putExtra(ProductGridFragment.ARG_EXHIBITOR_UID, exhibitorUID);
    }

    @Override
    protected Fragment onCreatePane() {
        return new ProductGridFragment();
    }
}
