package me.welretor.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import me.welretor.R;

/**
 * Activity with an action bar and one fragment container, R.id.root_container. Subclasses add
 * their first fragment themselves, through addFirstFragment.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products_root_container);
    }

    protected abstract void addFirstFragment();
}
