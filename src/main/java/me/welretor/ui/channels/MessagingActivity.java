/*
 * Builds the intents for a chat screen and chooses its fragment. One factory writes channel
 * extras: room, title, begin index, membership, member count and a join flag. The other writes
 * room, title and a user id. onCreatePane picks DirectMessagingFragment whenever the intent
 * carries "userId", and ChannelMessagingFragment otherwise.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import me.welretor.ui.BaseNavigationDrawerFragmentActivity;

/**
 * Hosts the chat of one room: a topic channel, or a direct room when a user id is given.
 */
public class MessagingActivity extends BaseNavigationDrawerFragmentActivity {

    /**
     * Carries no "userId" extra, which is what makes onCreatePane build a channel fragment.
     */
    public static Intent createIntentChannel(Context context, String roomId, String name, int beginIndex, boolean isMember,
                                             int memberCount, boolean shouldJoin) {
        return new Intent(context, MessagingActivity.class)
                .putExtra("roomId", roomId)
                .putExtra("roomTitle", name)
                .putExtra("beginIndex", beginIndex)
                .putExtra("hasJoined", isMember)
                .putExtra("memberCount", memberCount)
                .putExtra("shouldJoin", shouldJoin);
    }

    /**
     * The "userId" extra alone selects the direct chat fragment.
     */
    public static Intent createIntentDirect(Context context, String roomId, String title, String userId) {
        return new Intent(context, MessagingActivity.class)
                .putExtra("roomId", roomId)
                .putExtra("roomTitle", title)
                .putExtra("userId", userId);
    }

    @Override
    protected Fragment onCreatePane() {
        Intent intent = getIntent();
        // Only the presence of the key is checked, so even a null user id put under "userId" leads
        // here.
        if (intent.hasExtra("userId")) {
            return DirectMessagingFragment.newInstance(intent.getStringExtra("roomId"), intent.getStringExtra("roomTitle"),
                    intent.getStringExtra("userId"));
        }
        // Missing extras fall back to 0 for beginIndex and memberCount, and to false for hasJoined
        // and shouldJoin.
        return ChannelMessagingFragment.newInstance(intent.getStringExtra("roomId"), intent.getStringExtra("roomTitle"),
                intent.getIntExtra("beginIndex", 0), intent.getBooleanExtra("hasJoined", false),
                intent.getIntExtra("memberCount", 0), intent.getBooleanExtra("shouldJoin", false));
    }
}
