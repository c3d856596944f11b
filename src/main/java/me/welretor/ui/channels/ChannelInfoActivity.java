/*
 * Shows a screen titled with a channel's name that displays the channel's description. Both values
 * come from the intent that createIntent builds.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import me.welretor.R;

/**
 * Shows a channel's title and description.
 */
public class ChannelInfoActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, String roomId, String title, String description, boolean isMember) {
        return new Intent(context, ChannelInfoActivity.class).putExtra("roomTitle", title).putExtra("description", description);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_channel_info);
        // Both extras are read by the same keys that createIntent writes. A missing extra reads as
        // null.
        setTitle(getIntent().getStringExtra("roomTitle"));
        ((TextView) findViewById(R.id.chat_info_description)).setText(getIntent().getStringExtra("description"));
    }
}
