package me.welretor.events;

import me.welretor.api.model.v2.channels.Room;

/**
 * EventBus events of the chat channels; they are posted on the main thread.
 */
public class ChannelEvents {

    /**
     * The outcome of joining a topic channel, with its member count after the join.
     */
    public static class TopicChannelJoinEvent {
        private final boolean success;
        private final int memberCount;

        public TopicChannelJoinEvent(boolean success, int memberCount) {
            this.success = success;
            this.memberCount = memberCount;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getMemberCount() {
            return memberCount;
        }
    }

    /**
     * The outcome of fetching or creating the channel of a session; room is null on failure.
     */
    public static class SessionChannelEvent {
        private final boolean success;
        private final Room room;

        public SessionChannelEvent(boolean success, Room room) {
            this.success = success;
            this.room = room;
        }

        public boolean isSuccess() {
            return success;
        }

        public Room getRoom() {
            return room;
        }
    }
}
