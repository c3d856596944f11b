/*
 * Shows one stored item, chosen by the itemId extra. The item's JSON is read from the "data"
 * column through the content resolver and parsed with Gson into an AgendaDTO. A missing row or a
 * missing item closes the screen at once. Items of type "SESSION" get a tabbed pager built from
 * the whole DTO and a menu with a badge-scan entry. Any other type gets a name, an HTML
 * description and an optional picture. mSession, set only for sessions, links the layout choice to
 * the menu.
 */
package me.welretor.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.welretor.R;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.dto.AgendaDTO;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.agenda.attendeescan.AttendeeScanActivity;
import me.welretor.ui.agenda.details.SessionAboutFragment;
import me.welretor.ui.agenda.details.SessionDetailsPagerAdapter;

import org.apache.commons.lang3.StringUtils;

/**
 * Details of one stored item: a session as tabs (about, activity, chat), any other item as its
 * picture, name and description. An item that is not stored closes the screen. A session's menu
 * opens the badge scanner for it.
 */
public class ItemDetailsFragmentActivity extends AppCompatActivity {
    /**
     * Written by createItemDetailsIntent and read in onCreate.
     */
    private static final String EXTRA_ITEM_ID = "itemId";
    /**
     * Set only when the item's type is "SESSION"; it stays null otherwise, which keeps the scan
     * menu hidden.
     */
    private AgendaDTO.Item mSession;

    public static Intent createItemDetailsIntent(String itemId, Context context) {
        return new Intent(context, ItemDetailsFragmentActivity.class).putExtra(EXTRA_ITEM_ID, itemId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AgendaDTO agendaDTO = readItem(getIntent().getStringExtra(EXTRA_ITEM_ID));
        // Returns right after finish(), so no layout is set for an item that is not stored or
        // whose JSON holds no item.
        if (agendaDTO == null || agendaDTO.getItem() == null) {
            finish();
            return;
        }
        AgendaDTO.Item item = agendaDTO.getItem();
        setTitle(item.getName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // An exact, case-sensitive match; every other type, null included, goes to the simple
        // layout.
        if ("SESSION".equals(item.getType())) {
            mSession = item;
            setContentView(R.layout.session_item_details);
            ViewPager pager = (ViewPager) findViewById(R.id.item_details_pager);
            // The adapter receives the whole DTO, not just the item, and also listens to page
            // changes.
            SessionDetailsPagerAdapter adapter = new SessionDetailsPagerAdapter(this, getSupportFragmentManager(), agendaDTO);
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(adapter);
            ((TabLayout) findViewById(R.id.item_details_tabs)).setupWithViewPager(pager);
        } else {
            setContentView(R.layout.session_speaker_details);
            ((TextView) findViewById(R.id.speaker_name)).setText(item.getName());
            ((TextView) findViewById(R.id.speaker_description)).setText(Html.fromHtml(StringUtils.defaultString(item.getDescription())));
            // Without an image URL, no load is started and the view keeps its layout default.
            if (StringUtils.isNotBlank(item.getImageUrl())) {
                Picasso.with(this).load(item.getImageUrl()).into((ImageView) findViewById(R.id.speaker_picture));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only for sessions, so the scan entry below can only be chosen when
        // mSession is set.
        if (mSession != null) {
            getMenuInflater().inflate(R.menu.session_details_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.session_scan_badges) {
            // Passes the session's id and name under the keys that SessionAboutFragment defines.
            startActivity(new Intent(this, AttendeeScanActivity.class)
                    .putExtra(SessionAboutFragment.ARGS_SESSION_ID, mSession.getId())
                    .putExtra(SessionAboutFragment.ARGS_SESSION_TITLE, mSession.getName()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private AgendaDTO readItem(String itemId) {
        // Only the "data" column is requested; it holds the item's JSON.
        Cursor cursor = getContentResolver().query(ItemTable.buildItemUri(itemId), new String[]{"data"}, null, null, null);
        try {
            // No cursor or no row gives null, which onCreate treats as a missing item.
            return cursor != null && cursor.moveToFirst() ? JsonServiceProvider.GSON.fromJson(cursor.getString(0), AgendaDTO.class) : null;
        } finally {
            if (cursor != null) {
                // Closed in finally, so the cursor is released even if Gson throws on malformed
                // JSON.
                cursor.close();
            }
        }
    }
}
