/*
 * Turns one row of a room query into the fields a topic channel list item needs. The constructor
 * reads columns by index in RoomChannelColumn.PROJECTION order. It splits the comma-separated
 * sample member ids and creates one placeholder TopicChannelUser per id. getViewToShow picks
 * between three list row variants from membership and unread count. TopicChannelUser compares by
 * user id alone, so a placeholder equals a fully read user with the same id.
 */
package me.welretor.ui.channels.topicchannel;

import android.database.Cursor;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * One topic channel row, read from a room cursor in RoomChannelColumn order.
 */
public class TopicChannelViewModel {
    String roomId;
    String name;
    String description;
    String imageUrl;
    boolean isMember;
    int memberCount;
    /**
     * Not read from the cursor, so it starts at 0 and getViewToShow returns 2 for members until it
     * is raised.
     */
    int unReadMessageCount;
    Collection<String> sampleMembersIds = new ArrayList<>();
    /**
     * One placeholder per sample id until the loader swaps in the users it found.
     */
    List<TopicChannelUser> sampleMembers = new ArrayList<>();

    public TopicChannelViewModel(Cursor cursor, DisplayMetrics displayMetrics) {
        // Indexes follow PROJECTION: 1 room_id, 3 title, 6 image, 7 member_count, 8 description, 9
        // sample_members, 10 is_member. Changing the projection's order breaks these reads.
        roomId = cursor.getString(1);
        name = cursor.getString(3);
        imageUrl = cursor.getString(6);
        memberCount = cursor.getInt(7);
        description = cursor.getString(8);
        // A null, empty or whitespace-only value adds no ids.
        if (StringUtils.isNotBlank(cursor.getString(9))) {
            // Example: "u1,u2" gives ids "u1" and "u2". Items are not trimmed, so "u1, u2" keeps
            // the leading space in " u2".
            sampleMembersIds.addAll(Arrays.asList(cursor.getString(9).split(",")));
        }
        // Each placeholder holds only the id; image and names stay null.
        for (String userId : sampleMembersIds) {
            sampleMembers.add(new TopicChannelUser(userId));
        }
        // Any value other than 1 in is_member, including 0 or a null read as 0, counts as not a
        // member.
        isMember = cursor.getInt(10) == 1;
    }

    /**
     * 1 the join button for non-members, 3 the unread pill, else 2 the sample member pictures.
     */
    public int getViewToShow() {
        if (!isMember) {
            return 1;
        }
        // Example: a member with 4 unread gets 3; a member with 0 unread gets 2.
        return unReadMessageCount > 0 ? 3 : 2;
    }

    public interface RoomChannelColumn {
        String[] PROJECTION = {"room._id", "room.room_id", "room.type", "room.title", "room.created", "room.count",
                "room.image", "room.member_count", "room.description", "room.sample_members", "room.is_member",
                "room.sort_order"};
    }

    public static class TopicChannelUser {
        public String userId;
        public String image;
        public String firstName;
        public String lastName;

        /**
         * Reads columns in TopicChannelUserColumn.PROJECTION order: 0 user_id, 1 image_url, 2
         * first_name, 3 last_name.
         */
        public TopicChannelUser(Cursor cursor) {
            userId = cursor.getString(0);
            image = cursor.getString(1);
            firstName = cursor.getString(2);
            lastName = cursor.getString(3);
        }

        TopicChannelUser(String userId) {
            this.userId = userId;
        }

        @Override
        public boolean equals(Object o) {
            // Only userId is compared, so a placeholder and a user read from a cursor with the
            // same id are equal, and a list can swap one for the other.
            return o instanceof TopicChannelUser && StringUtils.equals(userId, ((TopicChannelUser) o).userId);
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals: the same userId gives the same hash, and a null id
            // hashes to 0.
            return userId == null ? 0 : userId.hashCode();
        }

        public interface TopicChannelUserColumn {
            String[] PROJECTION = {"user.user_id", "user.image_url", "user.first_name", "user.last_name"};
        }
    }
}
