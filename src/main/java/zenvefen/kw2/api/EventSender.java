/*
 * Builds one JSON object per event, always with an "event" field naming the event plus that
 * event's own fields, and POSTs it to the configured alerts URL. The object is built on the
 * caller's thread, while the HTTP request runs on a single-thread executor, so posts go out one at
 * a time in the order they were sent. The enabled flag is read from config once at construction
 * and can be changed later through setEnabled; while it is false, send drops every event. Failures
 * are only logged and never reach the caller.
 */
package zenvefen.kw2.api;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonObject;

import zenvefen.kw2.KothWars;

/**
 * Reports KOTH events to the outside service at config {@code alerts.url} when
 * {@code alerts.enabled} is true: each send POSTs a small JSON object on one background thread.
 */
public class EventSender {

    private final KothWars plugin;
    private final ExecutorService executor;
    /**
     * Volatile so a change made by setEnabled is seen by any thread that later calls send.
     */
    private volatile boolean enabled;

    public EventSender(KothWars plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("alerts.enabled", false);
        // A single named worker means posts queue behind each other instead of running in
        // parallel. The name identifies the thread in logs and thread dumps.
        this.executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "KothWars-EventSender"));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void sendKothStart(String koth) {
        JsonObject json = event("koth_start");
        json.addProperty("koth", koth);
        send(json);
    }

    public void sendKothStop(String koth, String reason) {
        JsonObject json = event("koth_stop");
        json.addProperty("koth", koth);
        json.addProperty("reason", reason);
        send(json);
    }

    public void sendKothSuspend(String koth) {
        JsonObject json = event("koth_suspend");
        json.addProperty("koth", koth);
        send(json);
    }

    public void sendPlayerCapturing(String player, String koth) {
        JsonObject json = event("player_capturing");
        json.addProperty("player", player);
        json.addProperty("koth", koth);
        send(json);
    }

    public void sendCaptureProgress(String player, String koth, int progress, int captureTime) {
        JsonObject json = event("capture_progress");
        json.addProperty("player", player);
        json.addProperty("koth", koth);
        json.addProperty("progress", progress);
        json.addProperty("captureTime", captureTime);
        send(json);
    }

    public void sendCaptureComplete(String player, String koth, int rewards) {
        JsonObject json = event("capture_complete");
        json.addProperty("player", player);
        json.addProperty("koth", koth);
        json.addProperty("rewards", rewards);
        send(json);
    }

    public void sendKothAlert(String koth, int minutes, String time) {
        JsonObject json = event("koth_alert");
        json.addProperty("koth", koth);
        json.addProperty("minutes", minutes);
        json.addProperty("time", time);
        send(json);
    }

    public void shutdown() {
        // Posts already queued still run, but after shutdown the executor rejects new tasks, so
        // send must not be called afterwards while enabled.
        executor.shutdown();
    }

    private JsonObject event(String name) {
        JsonObject json = new JsonObject();
        json.addProperty("event", name);
        return json;
    }

    private void send(JsonObject json) {
        if (!enabled) return;
        // The URL is read on every send, so a changed value in the loaded config applies from the
        // next event on.
        String url = plugin.getConfig().getString("alerts.url", "http://localhost:8787/kothwars");
        // The body is serialised here, before the hand-off, so the worker only receives a finished
        // byte array.
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        executor.execute(() -> post(url, body));
    }

    private void post(String url, byte[] body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Connecting and reading are each capped at 5 s, so an unreachable endpoint stalls the
            // worker, and every post queued behind it, for up to that long per phase.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            conn.disconnect();
            // Integer division keeps the hundreds digit. 200 and 204 give 2 and pass, while 302
            // gives 3 and 500 gives 5, and both of those are logged.
            if (code / 100 != 2) {
                plugin.getLogger().warning("Alert POST to " + url + " failed: HTTP " + code);
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a timeout, is logged as a warning and
            // swallowed, so the worker thread keeps running.
            plugin.getLogger().warning("Alert POST to " + url + " failed: " + e);
        }
    }
}
