/*
 * Sends requests to the purchase API and hands each answer back on the main thread. request starts
 * one background thread per call, and send does the HTTP exchange on it with Basic credentials
 * from string resources. send turns the answer into a JSONObject or throws. The listener then gets
 * either the parsed answer or the exception that stopped it, posted through a main-looper Handler,
 * so callers may touch views directly.
 */
package com.zenvavo.inapppurchasemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.zenvavo.josephine.utility.Utility;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls the app's purchase API at the base URL of the api_base_url string, off the main thread,
 * and answers on the main thread.
 */
public class ApiClient {
    /**
     * Fifteen seconds, used for both the connect and the read timeout of a request.
     */
    public static final int DEFAULT_TIMEOUT_MS = 15000;

    /**
     * Exactly one argument is non-null: the parsed answer when send returned, otherwise the
     * exception it threw.
     */
    public interface Listener {
        void onResult(JSONObject result, Exception exception);
    }

    /**
     * GET when body is null, else POST of the body as JSON.
     */
    public static void request(Context context, String path, JSONObject body, int timeoutMs, Listener listener) {
        // The thread keeps the application context, so a pending request holds no activity.
        Context appContext = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // No pool or queue: concurrent calls run in parallel, and their answers can arrive in any
        // order.
        new Thread(() -> {
            JSONObject result = null;
            Exception exception = null;
            try {
                result = send(appContext, path, body, timeoutMs);
            } catch (Exception e) {
                // Any failure lands here, including timeouts, HTTP error statuses and an answer
                // that is not a JSON object.
                exception = e;
            }
            // The lambda needs effectively final copies of the two results.
            JSONObject finalResult = result;
            Exception finalException = exception;
            mainHandler.post(() -> listener.onResult(finalResult, finalException));
        }).start();
    }

    private static JSONObject send(Context context, String path, JSONObject body, int timeoutMs) throws Exception {
        // The base URL comes from the app's resources, while the credentials come from this
        // module's, and the path is joined to it with no separator.
        String baseUrl = context.getString(com.zenvavo.josephine.R.string.api_base_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        String credentials = context.getString(R.string.api_username) + ":" + context.getString(R.string.api_password);
        // NO_WRAP keeps the Base64 value on one line, since a line break would corrupt the header.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        try {
            // With no body the connection keeps its default method, GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // try-with-resources closes the stream, which completes the body before the
                // response is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if needed and waits for the status line.
            int status = connection.getResponseCode();
            // Statuses from 400 up put their body on the error stream, which can be null when
            // there is none.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // A missing body parses as an empty object, but a body that is not a JSON object
            // throws JSONException.
            JSONObject answer = new JSONObject(in == null ? "{}" : new Utility().readAll(in));
            // For example, status 404 with {"error":"unknown"} throws IOException("unknown"), and
            // status 500 with no body throws IOException("HTTP 500").
            if (status >= 400) {
                throw new IOException(answer.optString("error", "HTTP " + status));
            }
            return answer;
        } finally {
            // Runs on success and on every exception, so each call releases its connection.
            connection.disconnect();
        }
    }
}
