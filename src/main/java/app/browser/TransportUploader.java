/*
 * Combines three roles behind one constructor, and each entry point casts the stored input to a
 * different type. provide switches on kind to run a database task on an event store: reading
 * dropped-event counts, deleting old events, clearing the drop counts, or scheduling each backend
 * context that still has events. send posts a gzip-compressed JSON batch over HttpURLConnection
 * and turns the outcome into an HttpResult with a status, an optional redirect URL and a wait
 * time. onApplyInsets pads a view for cutouts and system bars and resizes the camera preview to
 * match.
 */
package app.browser;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Insets;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import backend.HttpBackend;
import backend.HttpResult;
import backend.Logging;
import encoding.EncodeException;
import json.JsonEncoderConfig;
import json.JsonObjectWriter;
import metrics.ClientMetrics;
import persistence.CleanupTransaction;
import persistence.CursorCallback;
import persistence.EventStore;
import app.priority.PriorityMapping;
import app.provider.ValueProvider;
import request.BatchedRequest;
import request.UploadResponse;
import runtime.BackendContext;
import transport.Priority;
import upload.Uploader;
import view.InsetsListener;
import view.WindowInsetsImpl;
import view.WindowInsetsWrapper;

import com.evlenex.vhscommon.VhsCam;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class TransportUploader implements InsetsListener, ValueProvider {
    /**
     * Chooses the task in provide; send and onApplyInsets ignore it.
     */
    public final int kind;
    /**
     * Cast to EventStore, Uploader, QuadHolder, HttpBackend or VhsCam depending on the method and
     * kind in use, so a mismatched pairing fails with ClassCastException.
     */
    public final Object input;

    public TransportUploader(int kind, Object input) {
        this.kind = kind;
        this.input = input;
    }

    @Override
    public Object provide() {
        int kind = this.kind;
        Object input = this.input;
        // Kinds 2, 3 and 4 expect an EventStore, EventStore and Uploader; every other kind expects
        // a QuadHolder whose second is the EventStore.
        switch (kind) {
            case 2: {
                // Reads the dropped-event counts into a metrics snapshot.
                EventStore store = (EventStore) input;
                int initMarker = ClientMetrics.initMarker;
                androidx.emoji2.text.QuadHolder builder = new androidx.emoji2.text.QuadHolder();
                builder.first = null;
                builder.second = new ArrayList<>();
                builder.third = null;
                builder.fourth = "";
                HashMap map = new HashMap<>();
                SQLiteDatabase database = store.getDatabase();
                // The query and the cursor callback run in one transaction, which is marked
                // successful only if the callback returns without throwing; otherwise
                // endTransaction in finally rolls it back.
                database.beginTransaction();
                ClientMetrics metrics;
                try {
                    metrics = (ClientMetrics) EventStore.withCursor(
                            database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]),
                            new CursorCallback(store, map, builder, 1));
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return metrics;
            }
            case 3: {
                // Cleans up the store against the configured age cut-off.
                EventStore store = (EventStore) input;
                // Example: with a clock reading of 1,000,000 ms and a cleanupAge of 600,000 ms the
                // cut-off is 400,000 ms; the transaction's Integer result is returned.
                long cutoff = store.clock.getTime() - store.config.cleanupAge;
                return (Integer) store.inTransaction(new CleanupTransaction(store, cutoff));
            }
            case 4: {
                // Clears the dropped-event counts and stamps the metrics upload time.
                EventStore store = (EventStore) ((Uploader) input).eventStore;
                SQLiteDatabase database = store.getDatabase();
                database.beginTransaction();
                try {
                    // Both statements share one transaction, so the drop counts are not cleared
                    // unless the upload timestamp is also written.
                    database.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The current clock time is concatenated into the SQL text as a plain number.
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                            .execute();
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                return null;
            }
            default: {
                // Collects the backend contexts that still have stored events.
                androidx.emoji2.text.QuadHolder task = (androidx.emoji2.text.QuadHolder) input;
                SQLiteDatabase database = ((EventStore) task.second).getDatabase();
                database.beginTransaction();
                ArrayList<BackendContext> list;
                try {
                    // The join with events keeps only contexts that have at least one stored
                    // event, and distinct removes the duplicates the join produces.
                    Cursor cursor = database.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            new String[0]);
                    try {
                        list = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            String backendName = cursor.getString(1);
                            // A null backend name aborts the whole read; the finally blocks close
                            // the cursor and end the transaction without marking it successful.
                            if (backendName == null) {
                                throw new NullPointerException("Null backendName");
                            }
                            // The stored integer priority is mapped back to a Priority through
                            // PriorityMapping.
                            Priority priority = PriorityMapping.valueToPriority(cursor.getInt(2));
                            String extras = cursor.getString(3);
                            // Extras are stored Base64-encoded with the DEFAULT flags. A null
                            // column gives null extras.
                            byte[] extrasBytes = extras == null ? null : Base64.decode(extras, Base64.DEFAULT);
                            list.add(new BackendContext(backendName, extrasBytes, priority));
                        }
                    } finally {
                        cursor.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
                // Scheduling runs after the transaction has ended, so the database transaction is
                // not held while each context is scheduled with arguments 1 and false.
                for (BackendContext context : list) {
                    ((androidx.activity.result.TransportRequest) task.third).schedule(context, 1, false);
                }
                return null;
            }
        }
    }

    /**
     * Posts request.body as gzip-compressed JSON to request.url. While writing, a connection
     * failure yields 500 and an encoding or other I/O failure yields 400, with no response read.
     * 301, 302 and 307 return the Location header as a URL, any other non-200 code is returned as
     * is, and a 200 body, gunzipped when its Content-Encoding says gzip, is parsed for a wait
     * time.
     */
    public HttpResult send(androidx.activity.result.TransportRequest request) throws IOException {
        HttpBackend httpBackend = (HttpBackend) this.input;
        URL url = (URL) request.url;
        if (Log.isLoggable(Logging.makeTag("CctTransportBackend"), Log.INFO)) {
            String.format("Making request to: %s", url);
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The connect timeout is fixed at 30 seconds; the read timeout comes from the backend.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(httpBackend.readTimeout);
        connection.setDoOutput(true);
        // Redirects are not followed automatically, so 3xx codes reach the status checks below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.8"));
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        // The key header is sent only when the request carries a key.
        String apiKey = (String) request.apiKey;
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }

        // Resources close in reverse order, so the gzip stream closes first and writes its trailer
        // before the connection's output stream closes.
        try (OutputStream outputStream = connection.getOutputStream();
             OutputStream stream = new GZIPOutputStream(outputStream)) {
            androidx.fragment.app.LazyValue encoder = httpBackend.encoder;
            BatchedRequest body = (BatchedRequest) request.body;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream));
            JsonEncoderConfig config = (JsonEncoderConfig) encoder.value;
            JsonObjectWriter objectWriter = new JsonObjectWriter(writer, config.objectEncoders, config.valueEncoders,
                    config.fallbackEncoder, config.ignoreNulls);
            objectWriter.encode(body);
            objectWriter.finish();
            // The BufferedWriter is never closed, so this flush is what moves the buffered JSON
            // into the gzip stream before that stream closes.
            objectWriter.writer.flush();
        } catch (ConnectException | UnknownHostException e) {
            Logging.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new HttpResult(500, null, 0L);
        } catch (EncodeException | IOException e) {
            Logging.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new HttpResult(400, null, 0L);
        }

        // getResponseCode waits for the status line; an IOException it throws is not caught here
        // and propagates to the caller.
        int responseCode = connection.getResponseCode();
        if (Log.isLoggable(Logging.makeTag("CctTransportBackend"), Log.INFO)) {
            String.format("Status Code: %d", responseCode);
        }
        Logging.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
        Logging.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));

        // Redirects are handed back to the caller instead of being followed.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            // A redirect without a Location header makes new URL throw MalformedURLException,
            // which propagates as an IOException.
            return new HttpResult(responseCode, new URL(connection.getHeaderField("Location")), 0L);
        }
        if (responseCode != 200) {
            return new HttpResult(responseCode, null, 0L);
        }

        try (InputStream inputStream = connection.getInputStream();
             InputStream stream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                     ? new GZIPInputStream(inputStream)
                     : inputStream) {
            // Only the waitMillis field of the parsed response is kept.
            long waitMillis = UploadResponse.parse(new BufferedReader(new InputStreamReader(stream))).waitMillis;
            return new HttpResult(responseCode, null, waitMillis);
        }
    }

    /**
     * Pads the view by the cutout insets on the left, top and bottom and by cutout plus system-bar
     * insets on the right, then sizes the preview. Example: a 2000-pixel viewport width with a
     * 100-pixel left cutout and an 80-pixel right system bar gives a surface buffer 1900 wide and
     * a layout width of 1820; both heights stay viewportSize[1].
     */
    public WindowInsetsWrapper onApplyInsets(View view, WindowInsetsWrapper insets) {
        VhsCam cam = (VhsCam) this.input;
        String tag = VhsCam.TAG;
        WindowInsetsImpl impl = insets.impl;
        Insets cutout = impl.getInsets(128);
        Insets systemBars = impl.getInsets(7);
        int left = cutout.left;
        view.setPadding(left, cutout.top, systemBars.right + cutout.right, cutout.bottom);
        SurfaceView preview = cam.preview;
        if (preview != null) {
            SurfaceHolder holder = preview.getHolder();
            int[] viewportSize = cam.viewportSize;
            holder.setFixedSize(viewportSize[0] - left, viewportSize[1]);
            cam.preview.getLayoutParams().width = cam.viewportSize[0] - (left + systemBars.right);
            cam.preview.getLayoutParams().height = cam.viewportSize[1];
        }
        // The insets object is returned unchanged.
        return insets;
    }
}
