package me.welretor.ui.exhibitor.product;

import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Hosts the products of one exhibitor; the extras itemId and exhibitorUID are the grid's arguments.
 */
public class ProductGridFragmentActivity extends BaseNavigationDrawerFragmentActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ProductGridFragment();
    }
}
