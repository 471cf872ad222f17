/*
 * Builds a form-encoded POST for the queue and turns its JSON answer into a typed response.
 * Subclasses fill in the parameters; the queue then reads body(), sends it, calls parse() and,
 * only for a non-null result, keepAnswer(). All requests share one SharedPreferences file for the
 * answer cache, keyed by each request's class name.
 */
package com.torrorex.photo.httplibrary.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request sent through {@link HttpRequestQueue#addRequest(HttpRequest)}. A request class passes its
 * id (handed back to the callback), its full URL and its response class to this constructor, and
 * adds its form parameters with {@link #param(String, Object)}. The answer text is JSON and is read
 * into the response class by field name. A request that sets {@link #cacheAnswer} keeps its last
 * good answer, which {@link #getCache()} reads back and {@link #clearCache()} drops.
 */
public class HttpRequest<T extends HttpResponse> {
    private static final Gson GSON = new Gson();
    private static final String CACHE_PREFS = "http_cache";

    protected final Context context;
    final int id;
    final String url;
    private final Class<T> responseType;
    private final Map<String, String> params = new LinkedHashMap<>();
    protected boolean cacheAnswer;

    protected HttpRequest(Context context, int id, String url, Class<T> responseType) {
        this.context = context.getApplicationContext();
        this.id = id;
        this.url = url;
        this.responseType = responseType;
    }

    /**
     * A repeated name replaces the value but keeps its first position in the insertion-ordered
     * map; a null value is sent as the text "null".
     */
    protected void param(String name, Object value) {
        params.put(name, String.valueOf(value));
    }

    /** The form body: the parameters, URL-encoded. */
    String body() throws UnsupportedEncodingException {
        // For param("a", 1) then param("b c", "x&y"), the body is a=1&b+c=x%26y.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    /** Reads the answer text into the response class; null or an exception means a malformed answer. */
    protected T parse(String text) throws Exception {
        return GSON.fromJson(text, responseType);
    }

    public T getCache() {
        // Keyed by class name, so every instance of one request class shares a single entry,
        // whatever its parameters.
        String text = cachePrefs().getString(getClass().getName(), null);
        try {
            // Stored text that no longer parses gives null, the same as having no cache.
            return text == null ? null : parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public void clearCache() {
        cachePrefs().edit().remove(getClass().getName()).apply();
    }

    void keepAnswer(String text) {
        if (cacheAnswer) {
            cachePrefs().edit().putString(getClass().getName(), text).apply();
        }
    }

    private SharedPreferences cachePrefs() {
        return context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
    }
}
