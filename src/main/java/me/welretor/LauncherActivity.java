package me.welretor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import me.welretor.ui.channels.ChannelsRoomListActivity;
import me.welretor.ui.channels.topicchannel.TopicChannelListActivity;
import me.welretor.ui.notes.NoteCardListFragmentActivity;
import me.welretor.ui.photofeed.PhotoFeedFragmentActivity;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Starts the app: while nobody is signed in or no event is chosen it runs the sign-in flow, each
 * screen started for its result; then it lists the screens that need nothing but the chosen event.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final int SIGN_IN_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView screens = new ListView(this);
        screens.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_screens)));
        screens.setOnItemClickListener(this);
        setContentView(screens);
        if (savedInstanceState == null) {
            startNextSignInStep();
        }
    }

    /**
     * The account picker first; the password screen when the chosen account kept a user name but
     * nobody is signed in; the event picker once signed in.
     */
    private void startNextSignInStep() {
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

    private boolean isEventChosen() {
        return StringUtils.isNotBlank(EventConfigManager.getInstance(this).getEventConfig().getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            startNextSignInStep();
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
            default:
                startActivityForResult(new Intent(this, SignInEventPickerActivity.class)
                        .putExtra(SignInEventPickerActivity.FROM_MAIN_ACTIVITY_KEY, true), SIGN_IN_REQUEST);
        }
    }
}
