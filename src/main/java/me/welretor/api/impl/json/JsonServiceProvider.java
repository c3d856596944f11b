package me.welretor.api.impl.json;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.ServiceProvider;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * Synchronous JSON calls for background work (jobs, fetchers, loaders, metrics). Dates travel as
 * epoch milliseconds; every call carries the X-Token header.
 */
public class JsonServiceProvider extends ServiceProvider {
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    out.value(value.getTime());
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    return new Date(in.nextLong());
                }
            }.nullSafe())
            .create();

    /** Runs the network work that callers start from the main thread. */
    public static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private static JsonServiceProvider sInstance;

    /** Background work that may fail with a server error. */
    public interface Work {
        void run() throws Exception;
    }

    public static synchronized JsonServiceProvider getInstance() {
        if (sInstance == null) {
            sInstance = new JsonServiceProvider();
            WelreTorApplication.getInstance().inject(sInstance);
        }
        return sInstance;
    }

    /**
     * Sends body (null = none) as JSON and parses a 2xx answer as type (null = ignored). A 4xx or
     * 5xx answer throws with the server's errorCode; a transport failure throws with 0.
     */
    public <T> T execute(String method, String url, Object body, Type type) throws ResponseException {
        try {
            Answer answer = send(method, url, body == null ? null : GSON.toJson(body));
            if (answer.status >= 400) {
                throw new ResponseException(getErrorCode(answer.body));
            }
            return type == null || answer.body.isEmpty() ? null : GSON.<T>fromJson(answer.body, type);
        } catch (IOException | JsonParseException e) {
            throw new ResponseException(0, String.valueOf(e.getMessage()));
        }
    }

    /** An HTTP answer: its status and body. */
    public static class Answer {
        public final int status;
        public final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Sends one request with the JSON body (null = none) and the X-Token header. */
    public static Answer send(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String token = getToken(WelreTorApplication.getInstance());
            if (token != null) {
                connection.setRequestProperty("X-Token", token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            return new Answer(status, read(status >= 400 ? connection.getErrorStream() : connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs work on BACKGROUND, reporting 1 (running), then 3 (finished) or 2 with the int
     * "ERROR_CODE" to the receiver, which may be null.
     */
    public static void runInBackground(final ResultReceiver receiver, final Work work) {
        BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                report(receiver, 1, null);
                try {
                    work.run();
                    report(receiver, 3, new Bundle());
                } catch (Exception e) {
                    DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
                    Bundle error = new Bundle();
                    error.putInt("ERROR_CODE", e instanceof ResponseException ? ((ResponseException) e).getErrorCode() : 0);
                    report(receiver, 2, error);
                }
            }
        });
    }

    private static void report(ResultReceiver receiver, int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.send(resultCode, resultData);
        }
    }

    /** The errorCode of an error body such as {"errorCode":1106}, or 0. */
    public static int getErrorCode(String body) {
        try {
            JsonObject json = GSON.fromJson(body, JsonObject.class);
            return json != null && json.has("errorCode") ? json.get("errorCode").getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The password token once an event is linked, else the global user's token, else null. */
    public static String getToken(Context context) {
        String token = StateManager.getPasswordToken(context);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        GlobalUser globalUser = StateManager.getGlobalUser(context);
        return globalUser != null ? globalUser.getToken() : null;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) {
            text.append(buffer, 0, n);
        }
        reader.close();
        return text.toString();
    }
}
