/*
 * Builds each server URL from JsonServiceProvider's base URLs and sends the call one of two ways.
 * Callback methods serialize the body once and queue a JsonRequest on a single, lazily started
 * Volley queue with no cache. That queue's UrlNetwork hands the call to JsonServiceProvider.send,
 * and the answer is parsed with Gson into the requested type for the callback, or turned into a
 * Volley error. ResultReceiver methods call JsonServiceProvider.execute inside runInBackground and
 * write the results into content provider tables.
 */
package me.welretor.api;

import android.content.ContentValues;
import android.content.Context;
import android.os.ResultReceiver;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import me.welretor.EventConfigManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.network.auth.IdentityRequestProgressDialogCallback;
import me.welretor.api.network.auth.ResetPasswordISResponse;
import me.welretor.db.dao.AttendeeScanDAO;
import me.welretor.db.tables.PhotoFeedTable;
import me.welretor.db.tables.UserTable;
import me.welretor.model.Admin;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.GlobalUser;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.model.User;

/**
 * The server calls made from screens. Callback requests go through Volley and answer on the main
 * thread; ResultReceiver requests run in the background and store their rows locally.
 */
public class ServerApi {
    /**
     * Created on first use by getQueue and shared by every callback request.
     */
    private static RequestQueue sQueue;

    /**
     * The callback serves as both the success and the error listener; a successful answer is
     * parsed as a list of GlobalUser.
     */
    public static void authenticateV2(String email, String password, String installId, NetworkRequestCallBack<List<GlobalUser>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("installId", installId);
        send(Request.Method.POST, api("/authenticate"), body, new TypeToken<List<GlobalUser>>() {}.getType(), callback, callback);
    }

    /** Identity service sign-in; a null password asks only whether the account exists. */
    public static Request<GlobalUser> authenticateIdentity(String email, String password, IdentityRequestProgressDialogCallback<GlobalUser> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        // Returning the request lets the caller cancel it before delivery.
        return send(Request.Method.POST, identity("/authenticate"), body, GlobalUser.class, callback, callback);
    }

    public static void resetPasswordV2(String username, NetworkRequestCallBack<Boolean> callback) {
        send(Request.Method.POST, api("/password/reset"), email(username), Boolean.class, callback, callback);
    }

    public static void resetPasswordIdentity(String username, IdentityRequestProgressDialogCallback<ResetPasswordISResponse> callback) {
        send(Request.Method.POST, identity("/password/reset"), email(username), ResetPasswordISResponse.class, callback, callback);
    }

    public static void listApplicationsV2(NetworkRequestCallBack<List<Admin>> callback) {
        send(Request.Method.GET, api("/applications"), null, new TypeToken<List<Admin>>() {}.getType(), callback, callback);
    }

    public static void linkUser(String eventId, NetworkRequestCallBack<List<User>> callback) {
        // A null body makes getBody return null, so UrlNetwork sends the POST with no content.
        send(Request.Method.POST, api("/applications/" + eventId + "/link"), null, new TypeToken<List<User>>() {}.getType(), callback, callback);
    }

    public static void getCurrentUserSettings(NetworkRequestCallBack<CurrentUserSettings> callback) {
        send(Request.Method.GET, api("/users/me/settings"), null, CurrentUserSettings.class, callback, callback);
    }

    public static void getMeetingAvailability(String userId, NetworkRequestCallBack<MeetingRequestResponse> callback) {
        send(Request.Method.GET, api("/users/" + userId + "/availability"), null, MeetingRequestResponse.class, callback, callback);
    }

    /** Stores the user in the user table; ERROR_CODE 1106 means the user no longer exists. */
    public static void getUserById(final String userId, ResultReceiver receiver) {
        JsonServiceProvider.runInBackground(receiver, () -> {
            // Runs off the calling thread; UserDumpFetcher turns the user into table columns,
            // which are inserted as one row.
            User user = JsonServiceProvider.getInstance().execute("GET", api("/users/" + userId), null, User.class);
            context().getContentResolver().insert(UserTable.CONTENT_URI, UserDumpFetcher.toContentValues(user));
        });
    }

    /** Stores one page (1-based, 10 rows) of the current event's photo feed in photo_feed. */
    public static void getPhotoFeedImages(final int page, ResultReceiver receiver) {
        // The event id is read on the calling thread before the job starts, so an event switch
        // while the job waits doesn't change which event's page is fetched.
        final String eventId = EventConfigManager.getInstance(context()).getEventConfig().getId();
        JsonServiceProvider.runInBackground(receiver, () -> {
            // Page 2, for example, requests photofeed?page=2&size=10.
            List<JsonObject> photos = JsonServiceProvider.getInstance().execute("GET",
                    api("/applications/" + eventId + "/photofeed?page=" + page + "&size=10"), null,
                    new TypeToken<List<JsonObject>>() {}.getType());
            ContentValues[] rows = new ContentValues[photos.size()];
            for (int i = 0; i < rows.length; i++) {
                JsonObject photo = photos.get(i);
                rows[i] = new ContentValues();
                // activityId, created, numberOfComments and numberOfLikes must all be present:
                // JsonObject.get returns null for a missing field, and the call on that null
                // throws.
                rows[i].put("activity_id", photo.get("activityId").getAsString());
                rows[i].put("created", photo.get("created").getAsLong());
                rows[i].put("numberOfComments", photo.get("numberOfComments").getAsInt());
                rows[i].put("numberOfLikes", photo.get("numberOfLikes").getAsInt());
                JsonElement image = photo.get("image");
                // Only image may be missing or JSON null; either way it is stored as SQL NULL.
                rows[i].put("image", image == null || image.isJsonNull() ? null : image.getAsString());
            }
            // All rows go in with one bulkInsert; an empty page gives a zero-length array.
            context().getContentResolver().bulkInsert(PhotoFeedTable.CONTENT_URI, rows);
        });
    }

    /** Stores the signed-in user's scans of this session, as the server has them, locally. */
    public static void getSessionAttendance(final String sessionId) {
        // No receiver is passed, so nothing is told when this job ends or fails.
        JsonServiceProvider.runInBackground(null, () -> {
            List<JsonObject> scans = JsonServiceProvider.getInstance().execute("GET", api("/sessions/" + sessionId + "/scans"),
                    null, new TypeToken<List<JsonObject>>() {}.getType());
            new AttendeeScanDAO().saveServerScans(scans);
        });
    }

    private static <T> Request<T> send(int method, String url, Object body, Type type, Response.Listener<T> listener,
                                       Response.ErrorListener errorListener) {
        // Adding to the queue returns at once; Volley parses on its own threads and calls the
        // listener on the main thread.
        return getQueue().add(new JsonRequest<T>(method, url, body, type, listener, errorListener));
    }

    private static synchronized RequestQueue getQueue() {
        if (sQueue == null) {
            // NoCache sends every request to the network. start launches the queue's dispatcher
            // threads, without which nothing queued would run.
            sQueue = new RequestQueue(new NoCache(), new UrlNetwork());
            sQueue.start();
        }
        return sQueue;
    }

    private static JsonObject email(String username) {
        JsonObject body = new JsonObject();
        body.addProperty("email", username);
        return body;
    }

    private static String api(String path) {
        // The base URL is looked up on each call rather than kept.
        return JsonServiceProvider.getInstance().getServiceInfo().getApiBaseUrl() + path;
    }

    private static String identity(String path) {
        return JsonServiceProvider.getInstance().getServiceInfo().getIdentityBaseUrl() + path;
    }

    private static Context context() {
        return WelreTorApplication.getInstance();
    }

    /** Volley's transport over JsonServiceProvider.send; a 4xx or 5xx answer is a ServerError. */
    private static class UrlNetwork implements Network {
        /**
         * Indexed by Volley's Request.Method values: GET 0, POST 1, PUT 2, DELETE 3. Only these
         * four methods can be used with this network.
         */
        private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};

        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            try {
                // getBody is declared to throw AuthFailureError, which is reported the same way as
                // an IO failure below.
                byte[] body = request.getBody();
                JsonServiceProvider.Answer answer = JsonServiceProvider.send(METHODS[request.getMethod()], request.getUrl(),
                        body == null ? null : new String(body, StandardCharsets.UTF_8));
                // Only status and body are carried over; headers are left empty and the network
                // time is 0.
                NetworkResponse response = new NetworkResponse(answer.status, answer.body.getBytes(StandardCharsets.UTF_8),
                        false, 0, Collections.<Header>emptyList());
                // For example, a 404 reaches the error listener as a ServerError that still holds
                // the status and body; any status below 400 counts as success and is parsed.
                if (answer.status >= 400) {
                    throw new ServerError(response);
                }
                return response;
            } catch (IOException | AuthFailureError e) {
                // Both kinds of failure become a NoConnectionError, so the error listener can't
                // tell them apart.
                throw new NoConnectionError(e);
            }
        }
    }

    /** A Volley request with a JSON body and answer. */
    private static class JsonRequest<T> extends Request<T> {
        private final String mBody;
        private final Type mType;
        private final Response.Listener<T> mListener;

        JsonRequest(int method, String url, Object body, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            // Serialized once here, so changes to the body object after send don't reach the
            // request.
            mBody = body == null ? null : JsonServiceProvider.GSON.toJson(body);
            mType = type;
            mListener = listener;
        }

        @Override
        public byte[] getBody() {
            return mBody == null ? null : mBody.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // mType may be a generic list type from a TypeToken. An empty answer body makes
                // Gson return null, which is delivered as a success with a null value.
                T value = JsonServiceProvider.GSON.fromJson(new String(response.data, StandardCharsets.UTF_8), mType);
                // No cache entry is attached, which matches the queue's NoCache.
                return Response.success(value, null);
            } catch (JsonParseException e) {
                // Malformed JSON reaches the error listener as a ParseError.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            // Volley calls this on the queue's delivery thread, the main thread here, and skips it
            // if the request was cancelled.
            mListener.onResponse(response);
        }
    }
}
