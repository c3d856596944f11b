package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import me.welretor.R;

/**
 * Hosts the single pane that onCreatePane builds; a pane without arguments gets the intent
 * extras as its arguments. Up closes the screen.
 */
public abstract class BaseNavigationDrawerFragmentActivity extends AppCompatActivity {

    protected abstract Fragment onCreatePane();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_pane_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            Fragment pane = onCreatePane();
            if (pane.getArguments() == null && getIntent().getExtras() != null) {
                pane.setArguments(getIntent().getExtras());
            }
            getSupportFragmentManager().beginTransaction().add(R.id.pane_container, pane).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
