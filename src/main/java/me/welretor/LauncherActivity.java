/*
 * Runs the sign-in chain as a series of activities started for a result. Each OK result checks the
 * stored state again and starts the next missing step, while a cancel with no event chosen closes
 * the launcher. Once no step is missing, the list stays on screen. It holds the fixed screen rows
 * from a string array, then one row per session or exhibitor in the local item table, sorted by
 * name. mItems runs parallel to those trailing rows, so a click past the fixed rows maps back to
 * its item id and type.
 */
package me.welretor;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welretor.db.tables.ItemTable;
import me.welretor.ui.channels.ChannelsRoomListActivity;
import me.welretor.ui.channels.topicchannel.TopicChannelListActivity;
import me.welretor.ui.exhibitor.product.ProductGridFragmentActivity;
import me.welretor.ui.notes.NoteCardListFragmentActivity;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.ui.photofeed.PhotoFeedFragmentActivity;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Starts the app: while nobody is signed in or no event is chosen it runs the sign-in flow, each
 * screen started for its result; then it lists the screens that need nothing but the chosen event,
 * followed by the event's sessions and exhibitors by name.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Shared by every step of the chain and by the event-picker row, so onActivityResult treats
     * both the same way.
     */
    private static final int SIGN_IN_REQUEST = 1;
    /**
     * Positions below this are the launcher_screens rows, each handled by its own case in
     * onItemClick. The string array must keep exactly this many entries, or the item rows shift
     * against mItems.
     */
    private static final int FIXED_ROWS = 5;
    /** item id and type of each row after the fixed ones */
    private final List<String[]> mItems = new ArrayList<>();
    private ListView mScreens;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreens = new ListView(this);
        mScreens.setOnItemClickListener(this);
        setContentView(mScreens);
        showScreens();
        // On recreation, the step started earlier is still on the back stack and will report back
        // here, so starting it again would stack a second copy.
        if (savedInstanceState == null) {
            startNextSignInStep();
        }
    }

    /**
     * The account picker first; the password screen when the chosen account kept a user name but
     * nobody is signed in; the event picker once signed in.
     */
    private void startNextSignInStep() {
        // Stays null when a user is signed in and an event is chosen, which ends the chain.
        Class<?> step = null;
        if (StateManager.getGlobalUser(this) == null) {
            step = StringUtils.isNotBlank(StateManager.getUsername(this))
                    ? SigninEnterPasswordActivity.class : SignInChooseAccountActivity.class;
        } else if (!isEventChosen()) {
            step = SignInEventPickerActivity.class;
        }
        if (step != null) {
            startActivityForResult(new Intent(this, step), SIGN_IN_REQUEST);
        }
    }

    private void showScreens() {
        List<String> rows = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.launcher_screens)));
        mItems.clear();
        // Both type values are bound as selection arguments. A null cursor leaves only the fixed
        // rows.
        Cursor cursor = getContentResolver().query(ItemTable.CONTENT_URI, new String[]{"item_id", "type", "name"},
                "type IN (?, ?)", new String[]{"SESSION", "EXHIBITOR"}, "name");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mItems.add(new String[]{cursor.getString(0), cursor.getString(1)});
                rows.add(cursor.getString(2));
            }
            cursor.close();
        }
        mScreens.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private boolean isEventChosen() {
        return StringUtils.isNotBlank(EventConfigManager.getInstance(this).getEventConfig().getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result moves the chain on. For example, after the password screen succeeds the
        // global user exists, so the event picker comes next if no event id is stored. The list is
        // rebuilt so it reflects what the item table holds now.
        if (resultCode == RESULT_OK) {
            startNextSignInStep();
            showScreens();
        } else if (!isEventChosen()) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                startActivity(NoteCardListFragmentActivity.createIntent(this));
                break;
            case 1:
                startActivity(new Intent(this, PhotoFeedFragmentActivity.class)
                        .putExtra("TITLE", ((TextView) view).getText().toString()));
                break;
            case 2:
                startActivity(new Intent(this, TopicChannelListActivity.class));
                break;
            case 3:
                startActivity(new Intent(this, ChannelsRoomListActivity.class));
                break;
            case 4:
                startActivityForResult(new Intent(this, SignInEventPickerActivity.class)
                        .putExtra(SignInEventPickerActivity.FROM_MAIN_ACTIVITY_KEY, true), SIGN_IN_REQUEST);
                break;
            default:
                // With five fixed rows, position 7 reads mItems index 2, the third session or
                // exhibitor in name order.
                String[] item = mItems.get(position - FIXED_ROWS);
                startActivity("EXHIBITOR".equals(item[1]) ? ProductGridFragmentActivity.createIntent(this, item[0], item[0])
                        : ItemDetailsFragmentActivity.createItemDetailsIntent(item[0], this));
        }
    }
}
