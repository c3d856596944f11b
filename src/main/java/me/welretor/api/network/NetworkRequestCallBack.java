package me.welretor.api.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.json.JsonServiceProvider;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;

/**
 * Receives the answer of a ServerApi request on the main thread: the parsed value, or the error
 * with the server's error code.
 */
public abstract class NetworkRequestCallBack<T> implements Response.Listener<T>, Response.ErrorListener {

    protected abstract void handleResponse(ApiResponse<T> response);

    protected void handleError(ResponseException e) {
        DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
    }

    @Override
    public void onResponse(T value) {
        handleResponse(new ApiResponse<T>(value));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        handleError(toResponseException(error));
    }

    /** The error code of the answer's {"errorCode":n} body, or 0 when no answer came. */
    public static ResponseException toResponseException(VolleyError error) {
        if (error.networkResponse == null || error.networkResponse.data == null) {
            return new ResponseException(0, String.valueOf(error));
        }
        return new ResponseException(JsonServiceProvider.getErrorCode(
                new String(error.networkResponse.data, StandardCharsets.UTF_8)));
    }
}
