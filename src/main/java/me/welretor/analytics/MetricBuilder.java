/*
 * Collects a metric's type, identifier and metadata through chained setters. track() then freezes
 * them into one map and posts it, wrapped in a one-element list, to the metrics endpoint on
 * JsonServiceProvider's background executor.
 */
package me.welretor.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;

/**
 * Builds one metric; track() sends it to the server's metrics endpoint in the background.
 */
public class MetricBuilder {
    private String mType;
    private String mIdentifier;
    private final Map<String, Object> mMetadata = new LinkedHashMap<>();

    public static MetricBuilder create() {
        return new MetricBuilder();
    }

    public MetricBuilder setMetricType(String type) {
        mType = type;
        return this;
    }

    public MetricBuilder setIdentifier(String identifier) {
        mIdentifier = identifier;
        return this;
    }

    public MetricBuilder addMetadata(String key, Object value) {
        mMetadata.put(key, value);
        return this;
    }

    public void track() {
        final Map<String, Object> metric = new LinkedHashMap<>();
        metric.put("type", mType);
        metric.put("identifier", mIdentifier);
        // Copies the metadata, so entries added after track() don't reach the queued metric;
        // LinkedHashMap keeps insertion order in the JSON.
        metric.put("metadata", new LinkedHashMap<>(mMetadata));
        // Stamped when track() is called, not when the request runs.
        metric.put("timestamp", System.currentTimeMillis());
        JsonServiceProvider.BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                JsonServiceProvider provider = JsonServiceProvider.getInstance();
                try {
                    provider.execute("POST", provider.getServiceInfo().getApiBaseUrl() + "/metrics",
                            Collections.singletonList(metric), null);
                } catch (ResponseException e) {
                    DDLog.e(DDLog.DEFAULT_TAG, "Metric not sent: " + mIdentifier, e);
                }
            }
        });
    }
}
