/*
 * Tracks one action metric through MetricBuilder and checks that the server records it with the
 * same type, identifier and View metadata entry, read back as JSON.
 */
package me.welretor.api;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.welretor.analytics.MetricBuilder;
import me.welretor.testing.StandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MetricsEndpointTest {

    @Test
    public void trackedMetricReachesTheServer() {
        StandInServer server = StandIn.server();
        MetricBuilder.create().setMetricType("action").setIdentifier("logoutButton").addMetadata("View", "eventPicker").track();
        // The server may not hold the metric yet when track() returns, so the main looper is idled
        // until one arrives; reading the first entry sooner would fail on an empty list.
        StandIn.idleUntil(() -> !server.metrics().isEmpty());
        JsonObject metric = server.metrics().get(0);
        assertEquals("action", metric.get("type").getAsString());
        assertEquals("logoutButton", metric.get("identifier").getAsString());
        assertEquals("eventPicker", metric.getAsJsonObject("metadata").get("View").getAsString());
    }
}
