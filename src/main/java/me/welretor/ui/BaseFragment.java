package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import me.welretor.R;

/**
 * Support fragment with action-bar helpers. A title set before the action bar exists is kept and
 * applied again once the activity is created.
 */
public class BaseFragment extends Fragment {
    private String mTitle;

    public void setFlockActionBarTitle(int titleRes) {
        setFlockActionBarTitle(getString(titleRes));
    }

    public void setFlockActionBarTitle(String title) {
        mTitle = title;
        ActionBar actionBar = getFlockActionBar();
        if (actionBar != null && title != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * The host's support action bar, or null when there is none yet.
     */
    public ActionBar getFlockActionBar() {
        return getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setFlockActionBarTitle(mTitle);
    }

    /**
     * Replaces the host's root container with the fragment; on the back stack the caller is kept.
     */
    public void nextFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.root_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
