package me.welretor.api.model.v2.services;

import java.util.List;

import me.welretor.api.services.ResponseException;

/**
 * Activity feed service bound by ApiModule.
 */
public interface ActivityFeedV2Service {

    /**
     * The activity feed of one item, read synchronously.
     */
    List<FeedActivity> getItemActivities(String itemId) throws ResponseException;

    /**
     * One post of a feed; created is in epoch milliseconds.
     */
    class FeedActivity {
        public String activityId;
        public String userId;
        public String text;
        public long created;
    }
}
