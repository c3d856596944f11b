package me.welretor.api.impl.json;

import android.content.Context;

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
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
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
                out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new ResponseException(getErrorCode(read(connection.getErrorStream())));
            }
            String answer = read(connection.getInputStream());
            return type == null || answer.isEmpty() ? null : GSON.<T>fromJson(answer, type);
        } catch (IOException | JsonParseException e) {
            throw new ResponseException(0, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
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
