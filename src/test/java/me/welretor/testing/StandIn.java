/*
 * Gives tests a running server and a signed-in app. server() starts the server on the ports from
 * the app's config, idleUntil drives the main looper and clock until a condition holds, and signIn
 * performs the sign-in requests and stores their results. signIn is built from request, which
 * sends one ServerApi call and waits for its value, and from fetch, which runs the data or user
 * dump and waits for its callback. Each of these waits goes through idleUntil, so callbacks posted
 * to the main looper are delivered on the test thread. The running server is kept in a system
 * property so the next call can stop it.
 */
package me.welretor.testing;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSystemClock;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.Admin;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.GlobalUser;
import me.welretor.model.User;
import me.welretor.ui.SyncStatusUpdaterFragment;
import me.welretor.util.ConfigAndAssetsDownloader;
import standin.StandInServer;

/** Starts the stand-in server on the configured ports and drives the app's sign-in for tests. */
public final class StandIn {
    /**
     * System properties are shared by the whole JVM, so a server stored under this key in one
     * sandbox is still found from the next.
     */
    private static final String RUNNING = "standin.server";

    private StandIn() {
    }

    /**
     * Starts a fresh server from the seed (stopping the previous one) and returns it; while another
     * test run holds the ports, it waits for them (up to three minutes).
     */
    public static StandInServer server() {
        Object previous = System.getProperties().get(RUNNING);
        try {
            if (previous != null) {
                // may come from another Robolectric sandbox, so it is stopped by reflection
                previous.getClass().getMethod("stop").invoke(previous);
            }
            // Ports are taken from the api.base.url and chat.wss.url entries of the app's config
            // asset.
            Properties config = new Properties();
            try (InputStream in = new FileInputStream("src/main/assets/config.properties")) {
                config.load(in);
            }
            // Deadline three minutes ahead for the retries below.
            long end = System.currentTimeMillis() + 180000;
            while (true) {
                // The seed stream is reopened on each attempt because the try block closes it.
                try (InputStream seed = new FileInputStream("stubs/standin/seed.json")) {
                    StandInServer server = StandInServer.start(URI.create(config.getProperty("api.base.url")).getPort(),
                            URI.create(config.getProperty("chat.wss.url")).getPort(), seed);
                    System.getProperties().put(RUNNING, server);
                    return server;
                } catch (UncheckedIOException e) {
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
        } catch (IOException | ReflectiveOperationException | InterruptedException e) {
            // Checked failures from reading the config, stopping the previous server or an
            // interrupted sleep are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Idles the main looper until done holds, failing after about 15 seconds. The paused clock
     * moves on with the time waited, as a device's does, so work delayed on any looper comes due
     * (Picasso hands over a loaded picture 200 ms after the load ends).
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The condition is checked after each idle, so a condition already met returns after a
            // single pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("condition not met within 15 s");
            }
            try {
                Thread.sleep(20);
                // Each pass moves the clock by the 20 ms slept, so a task delayed 200 ms comes due
                // after about 10 passes.
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Leaves the app as the sign-in flow does: global user, event linked with its password token,
     * settings, config, and the data and user dumps in the local tables.
     */
    public static void signIn(String email, String password, String eventId) {
        WelreTorApplication app = WelreTorApplication.getInstance();
        // Only the first global user in the response is used.
        GlobalUser globalUser = StandIn.<List<GlobalUser>>request(cb -> ServerApi.authenticateV2(email, password, "test-install", cb)).get(0);
        StateManager.keepUsername(app, globalUser.getUserName());
        StateManager.setGlobalUser(app, globalUser);

        Admin event = null;
        // Picks the event whose id equals eventId; if several match the last one wins, and if none
        // matches the event stays null.
        for (Admin candidate : StandIn.<List<Admin>>request(ServerApi::listApplicationsV2)) {
            if (candidate.getId().equals(eventId)) {
                event = candidate;
            }
        }
        // Links the user to the event; the first linked user supplies the password token stored
        // below.
        User user = StandIn.<List<User>>request(cb -> ServerApi.linkUser(eventId, cb)).get(0);
        StateManager.clearSharedPref(app, true);
        StateManager.setCurrentEvent(app, event);
        StateManager.keepPasswordToken(app, user.getPasswordToken());
        app.setLoggedIn(app, user, user.getPasswordToken());
        app.setEventChanged(true);
        app.initialize();
        app.setEventChanged(false);
        StateManager.keepUserSettings(app, StandIn.<CurrentUserSettings>request(ServerApi::getCurrentUserSettings));

        // Holds null while the download runs, then true or false from the listener; the wait ends
        // on either.
        AtomicReference<Boolean> config = new AtomicReference<>();
        ConfigAndAssetsDownloader.downloadConfig(app, new ConfigAndAssetsDownloader.ConfigAndAssetsDownloadListener() {
            @Override
            public void onConfigDownloadSuccess() {
                config.set(true);
            }

            @Override
            public void onConfigDownloadError() {
                config.set(false);
            }
        });
        idleUntil(() -> config.get() != null);
        if (!config.get()) {
            fail("config download failed");
        }
        // The data dump runs first, then the user dump; each call waits for its own callback
        // before returning.
        fetch(true);
        fetch(false);
    }

    private static void fetch(boolean data) {
        AtomicReference<Bundle> error = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        SyncStatusUpdaterFragment.OnFinishedCallback callback = new SyncStatusUpdaterFragment.OnFinishedCallback() {
            @Override
            public void onSuccess(Bundle resultData) {
                done.set(true);
            }

            @Override
            public void onRunning() {
            }

            @Override
            public void onError(Bundle resultData) {
                // An error without a bundle is recorded as an empty one, so the assertNull below
                // still fails.
                error.set(resultData != null ? resultData : new Bundle());
                done.set(true);
            }
        };
        if (data) {
            DataDumpFetcher.fetchDump(callback);
        } else {
            UserDumpFetcher.fetchDump(callback);
        }
        idleUntil(done::get);
        assertNull((data ? "data" : "user") + " dump failed", error.get());
    }

    /**
     * Lets lambdas and method references such as ServerApi::listApplicationsV2 stand for a request
     * that takes only the callback.
     */
    private interface Request<T> {
        void send(NetworkRequestCallBack<T> callback);
    }

    /** Sends one ServerApi request and waits for its value, failing on an error. */
    private static <T> T request(Request<T> request) {
        AtomicReference<ApiResponse<T>> response = new AtomicReference<>();
        AtomicReference<ResponseException> error = new AtomicReference<>();
        request.send(new NetworkRequestCallBack<T>() {
            @Override
            protected void handleResponse(ApiResponse<T> value) {
                response.set(value);
            }

            @Override
            protected void handleError(ResponseException e) {
                error.set(e);
            }
        });
        // Waits for either callback; an error fails the test with the server's code, otherwise the
        // response value is returned.
        idleUntil(() -> response.get() != null || error.get() != null);
        if (error.get() != null) {
            fail("server error " + error.get().getErrorCode());
        }
        return response.get().getValue();
    }
}
