/*
 * Exercises the chat screens against the StandIn server with a test user signed in: the topic
 * channel list, topic and session chat, the direct-message room list with blocking, and
 * ChannelRoomNetworkAdapter. Screens are built with Robolectric, and StandIn.idleUntil waits for
 * asynchronous loads before rows are read. Rows are compared as strings made by texts, which joins
 * a row's visible texts with "|" in layout order; row applies this to a RecyclerView adapter
 * position. Server effects are checked through mServer, and local state through content-provider
 * queries in firstName and messageCount.
 */
package me.welretor.ui.channels;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import me.welretor.ChannelStateManager;
import me.welretor.R;
import me.welretor.api.model.v2.channels.RoomMessageUser;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.db.tables.UserTable;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.testing.StandIn;
import me.welretor.ui.channels.topicchannel.TopicChannelListActivity;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.ItemDetailsFragmentActivity;
import me.welretor.util.OldEventPlumber;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() {
        mServer = StandIn.server();
        StandIn.signIn("ann@welretor.test", "ann-pass-1", "200");
    }

    @Test
    public void topicChannelListShowsTheChannelsAndOpensThem() {
        TopicChannelListActivity activity = Robolectric.setupActivity(TopicChannelListActivity.class);
        RecyclerView list = activity.findViewById(R.id.chat_topic_list);
        // Waits for four laid-out rows before reading them, since the channels arrive
        // asynchronously.
        StandIn.idleUntil(() -> list.getChildCount() == 4);
        // Each row reads title, description, then a status text: unread count, a Join button, or a
        // joined count.
        assertEquals("General|Talk about anything at the expo|4 unread messages", row(list, 0));
        assertEquals("Robotics|Arms, scouts and sensors|Join", row(list, 1));
        assertEquals("Jobs|Who is hiring|Join", row(list, 2));
        assertEquals("Hardware|Boards and motors|3 joined", row(list, 3));
        // The fourth channel's multi-image view is expected to hold four child views.
        assertEquals(4, ((ViewGroup) view(list, 3).findViewById(R.id.dd_cpv_multiimage)).getChildCount());

        // Joining an unjoined channel starts MessagingActivity for room "8" with shouldJoin set.
        view(list, 1).findViewById(R.id.topic_join_button).performClick();
        Intent join = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("8", join.getStringExtra("roomId"));
        assertTrue(join.getBooleanExtra("shouldJoin", false));
        view(list, 0).performClick();
        // The default here is true, so the assertion also fails if the extra is missing.
        assertFalse(shadowOf(activity).getNextStartedActivity().getBooleanExtra("shouldJoin", true));

        // Once the loader lets its rows go, the list empties and a tap on a row still shown does nothing.
        View shown = view(list, 0);
        // After loader 0 is destroyed, a click on a row that is still attached starts no activity.
        activity.getSupportLoaderManager().destroyLoader(0);
        shown.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        StandIn.idleUntil(() -> list.getChildCount() == 0);
    }

    @Test
    public void topicChatShowsJoinsSendsAndReceivesMessages() {
        // Opens topic room "8", titled Robotics, directly by intent.
        ActivityController<MessagingActivity> controller = Robolectric.buildActivity(MessagingActivity.class,
                MessagingActivity.createIntentChannel(mContext, "8", "Robotics", 0, false, 2, true)).setup();
        MessagingActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.chat_recycler_view);
        // Waits for both the joined-count subtitle and the two messages before reading rows.
        StandIn.idleUntil(() -> "3 joined".equals(String.valueOf(activity.getSupportActionBar().getSubtitle())) && list.getChildCount() == 2);
        assertEquals("Ivy Chen|Acme at booth 12.", row(list, 0));
        assertEquals("Ben Ito|Who is showing grippers?", row(list, 1));

        send(activity, "Anyone from Nimbus?");
        StandIn.idleUntil(() -> list.getChildCount() == 3);
        // The sent message appears at position 0, above older ones: 2 messages became 3, with the
        // newest first.
        assertEquals("Ann Lee|Anyone from Nimbus?", row(list, 0));
        // last reads the body of the newest message the server holds for the room.
        assertEquals("Anyone from Nimbus?", last(mServer.messages("8")));

        // A message pushed by the server from user 33 reaches the open chat and lands at position
        // 0.
        mServer.send("8", 33, "Booth 30.");
        StandIn.idleUntil(() -> list.getChildCount() == 4);
        assertEquals("Ivy Chen|Booth 30.", row(list, 0));

        shadowOf(activity).clickMenuItem(R.id.menu_channel_info);
        // The channel info screen is built from the intent that the menu click started.
        View info = Robolectric.buildActivity(ChannelInfoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get()
                .findViewById(R.id.chat_info_description);
        assertEquals("Arms, scouts and sensors", ((TextView) info).getText().toString());

        // Recreated, as after a rotation, the chat loads its messages again; cleared, it empties.
        MessagingActivity again = controller.recreate().get();
        RecyclerView messages = again.findViewById(R.id.chat_recycler_view);
        // After recreation, the messages and title must load again from scratch before this wait
        // ends.
        StandIn.idleUntil(() -> messages.getChildCount() == 4 && "Robotics".equals(String.valueOf(again.getSupportActionBar().getTitle())));
        // Runs clean with a no-op callback; the open chat is then expected to empty.
        new OldEventPlumber(mContext, () -> { }).clean();
        StandIn.idleUntil(() -> messages.getChildCount() == 0);
    }

    @Test
    public void sessionChatOpensTheSessionRoomAndSends() {
        ItemDetailsFragmentActivity activity = Robolectric.buildActivity(ItemDetailsFragmentActivity.class,
                ItemDetailsFragmentActivity.createItemDetailsIntent("502", mContext)).setup().get();
        ((ViewPager) activity.findViewById(R.id.item_details_pager)).setCurrentItem(2);
        // The send button exists only once that page's view is created.
        StandIn.idleUntil(() -> activity.findViewById(R.id.chat_send_button) != null);
        ((EditText) activity.findViewById(R.id.chat_compose_text)).setText("Slides please");
        // Waits for the send button to become enabled after text is entered.
        StandIn.idleUntil(() -> activity.findViewById(R.id.chat_send_button).isEnabled());
        activity.findViewById(R.id.chat_send_button).performClick();
        RecyclerView list = activity.findViewById(R.id.chat_recycler_view);
        StandIn.idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Ann Lee|Slides please", row(list, 0));
        // roomIdOf reads the session chat's room id, so the server lookup needs no hard-coded
        // room.
        assertEquals("Slides please", last(mServer.messages(roomIdOf(activity))));
    }

    @Test
    public void directMessagesListTheRoomsAndBlockingHidesLaterMessages() {
        ChannelsRoomListActivity rooms = Robolectric.setupActivity(ChannelsRoomListActivity.class);
        ListView list = rooms.findViewById(android.R.id.list);
        // Six texts means a name and a last message for each of the three rows. "Deleted" shows up
        // once the deleted user is known, which can be later than the rows themselves.
        StandIn.idleUntil(() -> list.getChildCount() == 3 && texts(list).split("\\|").length == 6 && texts(list).contains("Deleted"));
        assertEquals("Ben Ito|See you there.", texts(list.getChildAt(0)));
        // Messages the signed-in user sent are prefixed with "You: ".
        assertEquals("Hiro Sato|You: Thanks, Hiro!", texts(list.getChildAt(1)));
        assertEquals("Deleted User|Can I get the slides?", texts(list.getChildAt(2)));
        // The avatar URL is read from the raw cursor row at position 1 through RoomMessageUser.
        assertEquals("http://127.0.0.1:8089/assets/users/32.png", new RoomMessageUser((Cursor) list.getItemAtPosition(1)).getImageUrl());

        shadowOf(list).performItemClick(0);
        MessagingActivity chat = Robolectric.buildActivity(MessagingActivity.class, shadowOf(rooms).getNextStartedActivity()).setup().get();
        RecyclerView messages = chat.findViewById(R.id.chat_recycler_view);
        StandIn.idleUntil(() -> messages.getChildCount() == 3);
        shadowOf(chat).clickMenuItem(R.id.chat_menu_block);
        // Waits until the server records a block for "12".
        StandIn.idleUntil(() -> !mServer.blocked("12").isEmpty());
        // After the block, user 15 sends into room "10"; the local cache stores the message,
        // bringing the count to 4.
        mServer.send("10", 15, "Are you there?");
        StandIn.idleUntil(() -> MessagingManager.getInstance(mContext).getRoomForId("10").getCount() == 4);

        ListView again = Robolectric.setupActivity(ChannelsRoomListActivity.class).findViewById(android.R.id.list);
        StandIn.idleUntil(() -> again.getChildCount() == 3 && texts(again).split("\\|").length == 6);
        // The room list still shows the earlier last message, so the blocked sender's new message
        // is not used there.
        assertEquals("Ben Ito|See you there.", texts(again.getChildAt(0)));
        send(chat, "Hello?");
        StandIn.idleUntil(() -> row(messages, 0).equals("Ann Lee|Hello?"));
        // Trace: 3 messages shown, the blocked incoming one hidden, plus the own sent one, gives
        // 4.
        assertEquals(4, messages.getChildCount());
    }

    @Test
    public void networkAdapterFetchesOnlyNewMessagesAndUnnamedUsersAndMarksDeletedOnes() {
        // Room "10" is marked as having received up to 3 before the adapter runs.
        ChannelStateManager.setLastReceivedMessageForRoomId(mContext, "10", 3);
        // User 15 is stored with a name; user 32 is stored without one.
        user("15", "Old", "Name");
        user("32", null, null);
        // A cursor with fifteen columns named c0 to c14; each row below lists its values in column
        // order, for rooms 10, 12 and 13.
        MatrixCursor cursor = new MatrixCursor(IntStream.range(0, 15).mapToObj(i -> "c" + i).toArray(String[]::new));
        cursor.addRow(new Object[]{1, 10, "GROUP", null, 3, "15", 0, 3, 0, "x", 15, "TEXT", null, "Old", "Name"});
        cursor.addRow(new Object[]{2, 12, "GROUP", null, 2, "32", 0, 2, 0, "x", 12, "TEXT", null, null, null});
        cursor.addRow(new Object[]{3, 13, "GROUP", null, 1, "34", 0, 1, 0, "x", 34, "TEXT", null, null, null});
        // getData works asynchronously, so the results are polled below.
        new ChannelRoomNetworkAdapter().getData(cursor);
        StandIn.idleUntil(() -> {
            Set<String> deleted = ChannelStateManager.getDeletedUsers(mContext);
            // Expected outcome: user 34 is recorded as deleted, user 32 gets the name "Hiro", and
            // rooms 12 and 13 receive 2 and 1 messages.
            return deleted != null && deleted.contains("34") && "Hiro".equals(firstName("32")) && messageCount("12") == 2
                    && messageCount("13") == 1;
        });
        // Room 10, whose last received message was set to 3 above, gets no messages stored.
        assertEquals(0, messageCount("10"));
        // A user that already had a name keeps it.
        assertEquals("Old", firstName("15"));
    }

    /**
     * Inserts a user row through the content provider; null names leave the user unnamed.
     */
    private void user(String userId, String firstName, String lastName) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        mContext.getContentResolver().insert(UserTable.CONTENT_URI, values);
    }

    private String firstName(String userId) {
        try (Cursor cursor = mContext.getContentResolver().query(UserTable.buildGetByUserId(userId), new String[]{"user.first_name"},
                null, null, null)) {
            // Returns null when the provider has no row for the user. try-with-resources closes
            // the cursor either way.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private int messageCount(String roomId) {
        // Counts the rows the provider returns for the room's messaging URI, using the projection
        // of IChannelMessageBlockedUserQuery.
        try (Cursor cursor = mContext.getContentResolver().query(MessageTable.buildMessagingUri(roomId, 0, Integer.MAX_VALUE, 1),
                UtilCursor.IChannelMessageBlockedUserQuery.PROJECTION, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static String roomIdOf(ItemDetailsFragmentActivity activity) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SessionMessagingFragment) {
                return ((SessionMessagingFragment) fragment).getRoomId();
            }
        }
        // Fails the test if the pager holds no SessionMessagingFragment.
        throw new AssertionError("no session chat");
    }

    /**
     * Sets the text and clicks send without waiting; callers poll for the result.
     */
    private static void send(android.app.Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.chat_compose_text)).setText(text);
        activity.findViewById(R.id.chat_send_button).performClick();
    }

    private static String last(List<com.google.gson.JsonObject> messages) {
        // Takes the last element, so an empty list throws. The body is read from the message's
        // data object.
        return messages.get(messages.size() - 1).getAsJsonObject("data").get("body").getAsString();
    }

    private static View view(RecyclerView list, int position) {
        // Throws if the position has no laid-out holder, unlike row, which returns an empty
        // string.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? "" : texts(holder.itemView);
    }

    /**
     * The visible texts under view, joined with "|".
     */
    private static String texts(View view) {
        // Null, INVISIBLE and GONE views contribute nothing, so hidden labels never appear in row
        // strings.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // Empty results are skipped so no doubled separators appear. Example: title
                // "Jobs", description "Who is hiring", a hidden counter and a visible "Join"
                // button give "Jobs|Who is hiring|Join".
                if (!text.isEmpty()) {
                    texts.append(texts.length() > 0 ? "|" : "").append(text);
                }
            }
        }
        return texts.toString();
    }
}
