/*
 * Fetches an item's activity feed from the server with a GET on the API base url's items path, and
 * parses the answer as a list of FeedActivity.
 */
package me.welretor.api.model.v2.services.impl;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.services.ActivityFeedV2Service;
import me.welretor.api.services.ResponseException;

public class ActivityFeedV2ServiceImpl implements ActivityFeedV2Service {

    @Override
    public List<FeedActivity> getItemActivities(String itemId) throws ResponseException {
        JsonServiceProvider provider = JsonServiceProvider.getInstance();
        // The item id is joined into the path as given, without encoding; the anonymous TypeToken
        // keeps the generic List type at runtime for the parser.
        return provider.execute("GET", provider.getServiceInfo().getApiBaseUrl() + "/items/" + itemId + "/activities",
                null, new TypeToken<List<FeedActivity>>() {}.getType());
    }
}
