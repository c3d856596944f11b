package me.welretor.ui.itemlists;

/**
 * Projections of the provider queries whose rows are read by column index.
 */
public class UtilCursor {

    /**
     * ShowupTable.buildShowupsForItemUri: an item's attendees with their user details.
     */
    public interface IShowupQuery {
        String[] PROJECTION = {"showup._id", "showup.item_id", "showup.user_id", "user.first_name", "user.last_name",
                "user.image_url"};
    }

    /**
     * SessionRoomMappingTable.buildRoomForItemIdUri: column 2 holds the room id.
     */
    public interface ISessionRoomQuery {
        String[] PROJECTION = {"session_channel._id", "session_channel.item_id", "session_channel.room_id"};
    }

    /**
     * MessageTable.buildMessagingUri: a room's messages with their senders.
     */
    public interface IChannelMessageBlockedUserQuery {
        String[] PROJECTION = {"message._id", "message.room_id", "message.message_index", "message.type",
                "message.user_id", "message.created", "message.data", "user.image_url", "user.first_name",
                "user.last_name"};
    }
}
