/*
 * Holds two untyped slots, first and second, whose meaning depends on kind and on the constructor
 * used, so one class serves as a gradient color and stop pair, a text-watcher binding, a lazily
 * loaded backend registry, a font-result poster, a key=value string builder, a task-listener
 * remover and an instance factory. Each method casts first and second to the types its own role
 * expects, so a method called on an instance built for another role can throw ClassCastException.
 * Some slots are filled later rather than in the constructor: handleEmoji creates its spannable in
 * first on the first match, and findBackendFactory caches the parsed metadata map in second on its
 * first call.
 */
package app.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.activity.Task;
import androidx.emoji2.text.EmojiMetadata;
import androidx.emoji2.text.EmojiSpan;
import androidx.emoji2.text.EmojiSpannable;

import backend.BackendContext;
import callback.FontResult;
import client.StatusException;
import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.gms.common.api.Status;
import common.WallClock;
import connection.AvailabilityService;
import connection.ElapsedClock;
import fontload.FontRequestCallback;
import inject.InstanceFactory;
import providers.InstanceSource;
import runtime.EventScheduler;
import runtime.EventUploader;
import runtime.TransportEngine;
import tasks.CompletionListener;
import tasks.CompletionSource;
import taskstate.TaskState;
import telemetry.TelemetryOptions;
import textwatch.EditTextWatcher;
import textwatch.WatcherEditableFactory;
import widget.TextInput;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

// Objeto de uso múltiplo; o campo kind decide o papel de first e second.
public final class ConfigHolder implements androidx.emoji2.text.EmojiSpanCallback, CompletionListener, InstanceFactory {
    /**
     * Primary slot; depending on the constructor it holds a Map, an int[] of colors, a List, a
     * Context, a TextInput, a callback or a caller-supplied object.
     */
    public Object first;
    /**
     * Secondary slot; findBackendFactory treats null here as "metadata not loaded yet".
     */
    public Object second;
    /**
     * Chooses the branch in onComplete, get and toString; the gradient constructors all use 11.
     */
    public final int kind;

    public ConfigHolder(final int kind2) {
        this.kind = kind2;
        // Kind 8 pairs an empty SparseIntArray with the shared AvailabilityService instance. Every
        // other kind gets two synchronized WeakHashMaps, the layout that notifyListeners
        // snapshots. Weak keys let an entry vanish once nothing else references its key.
        switch (kind2) {
            case 8: {
                final AvailabilityService instance = AvailabilityService.instance;
                this.first = new SparseIntArray();
                this.second = instance;
                return;
            }
            default:
                this.first = Collections.synchronizedMap(new WeakHashMap<>());
                this.second = Collections.synchronizedMap(new WeakHashMap<>());
        }
    }

    /**
     * Three colors at evenly spaced stops 0, 0.5 and 1. Both arrays have the same length, so
     * colors[i] is drawn at stops[i].
     */
    public ConfigHolder(final int startColor, final int middleColor, final int endColor) {
        this.kind = 11;
        this.first = new int[] { startColor, middleColor, endColor };
        this.second = new float[] { 0.0f, 0.5f, 1.0f };
    }

    /**
     * Two-color variant, with stops only at the ends, 0 and 1.
     */
    public ConfigHolder(final int startColor, final int endColor) {
        this.kind = 11;
        this.first = new int[] { startColor, endColor };
        this.second = new float[] { 0.0f, 1.0f };
    }

    /**
     * Both slots stay null until assigned directly; CameraInfo.focusModes is built this way and
     * later read as a List from first.
     */
    public ConfigHolder(final int kind, final boolean b) {
        this.kind = kind;
    }

    /**
     * Kind 12 keeps a Context in first and null in second, the state findBackendFactory expects
     * before its first lookup.
     */
    public ConfigHolder(final Context context) {
        this.kind = 12;
        this.second = null;
        this.first = context;
    }

    /**
     * Kind 6 attaches an EditTextWatcher to the input and makes the input use the shared
     * WatcherEditableFactory.
     */
    public ConfigHolder(final TextInput first) {
        this.kind = 6;
        this.first = first;
        final EditTextWatcher second = new EditTextWatcher(first);
        this.second = second;
        first.addTextChangedListener(second);
        // Double-checked locking: the outer test skips the lock once the factory exists, and the
        // inner test keeps two threads that both passed the outer test from creating two
        // factories.
        if (WatcherEditableFactory.instance == null) {
            synchronized (WatcherEditableFactory.lock) {
                if (WatcherEditableFactory.instance == null) {
                    final WatcherEditableFactory factory = new WatcherEditableFactory();
                    try {
                        // Passing false to Class.forName loads the DynamicLayout$ChangeWatcher
                        // class without running its static initializer. Any failure is swallowed,
                        // so watcherClass is left as it was and the factory is still published.
                        WatcherEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, WatcherEditableFactory.class.getClassLoader());
                    }
                    catch (final Throwable t) {}
                    WatcherEditableFactory.instance = factory;
                }
            }
        }
        // Runs on every construction, including when the factory already existed.
        first.setEditableFactory(WatcherEditableFactory.instance);
    }

    /**
     * Kind 2 stores the options in first and a fixed API name in second; the clock argument is not
     * kept.
     */
    public ConfigHolder(final TelemetryOptions b, final ElapsedClock clock) {
        this.kind = 2;
        this.second = "ClientTelemetry.API";
        this.first = b;
    }

    /**
     * Kind 7 gathers "key=value" strings in first through appendPair, and second supplies the
     * class name that toString prints.
     */
    public ConfigHolder(final Object second) {
        this.kind = 7;
        this.second = second;
        this.first = new ArrayList();
    }

    public ConfigHolder(final Object first, final int kind, final Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * The argument order is the reverse of the three-argument constructor: second comes first
     * here.
     */
    public ConfigHolder(final Object second, final Object first, final int kind, final boolean b2) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    /**
     * Builds gradient arrays from two parallel lists, with the size taken from list alone, so
     * list2 must have at least as many elements. A null or non-numeric element throws when it is
     * unboxed.
     */
    public ConfigHolder(final ArrayList list, final ArrayList list2) {
        this.kind = 11;
        final int size = list.size();
        this.first = new int[size];
        this.second = new float[size];
        for (int i = 0; i < size; ++i) {
            ((int[])this.first)[i] = (int)list.get(i);
            ((float[])this.second)[i] = (float)list2.get(i);
        }
    }

    /**
     * Kind 14 keeps the callback in first and a Handler on the main looper in second; postResult
     * posts through second, so with this layout results are delivered on the main thread.
     */
    public ConfigHolder(final FontRequestCallback first) {
        this.kind = 14;
        this.second = new Handler(Looper.getMainLooper());
        this.first = first;
    }

    @Override
    public Object getResult() {
        // Returns first as it is, whatever the kind.
        return this.first;
    }

    @Override
    public void onComplete(final Task task) {
        // Kind 3 removes first from the map held in the nested ConfigHolder's second slot. Every
        // other kind removes second from the TaskState listener collection.
        switch (this.kind) {
            case 3:
                ((Map)((ConfigHolder)this.second).second).remove((CompletionSource) this.first);
                return;
            default: {
                final TaskState state = (TaskState) this.first;
                final CompletionSource source = (CompletionSource) this.second;
                // The removal is done while holding state.lock, the lock the TaskState exposes
                // alongside its listeners.
                synchronized (state.lock) {
                    state.listeners.remove(source);
                    return;
                }
            }
        }
    }

    /**
     * A span covers characters i up to, but not including, j. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * typed at either edge outside the span. If second is null, the getClass call throws
     * NullPointerException before any span is set.
     */
    @Override
    public boolean handleEmoji(final CharSequence charSequence, final int i, final int j, final EmojiMetadata metadata) {
        // When bit 0x4 of the metadata flags is set no span is added. true is returned either way.
        if ((metadata.flags & 0x4) > 0) {
            return true;
        }
        // The spannable is created on the first match and reused for later ranges, with plain text
        // copied into a SpannableString.
        if (this.first == null) {
            this.first = new EmojiSpannable((charSequence instanceof Spannable) ? ((Spannable)charSequence) : new SpannableString(charSequence));
        }
        ((WallClock) this.second).getClass();
        ((EmojiSpannable)this.first).setSpan(new EmojiSpan(metadata), i, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return true;
    }

    /**
     * Adds the text key=value; for example, key "fps" and value 30 give "fps=30", and a null value
     * shows as "null".
     */
    public void appendPair(Object value, String key) {
        ((ArrayList) first).add(key + "=" + value);
    }

    /**
     * The first call made while second is null reads the discovery service's metadata and caches
     * the result in second; later calls reuse that map. Each successful lookup creates a new
     * factory instance, and null is returned when no class is mapped or it cannot be instantiated.
     */
    public CctBackendFactory findBackendFactory(String name) {
        if (second == null) {
            Context context = (Context) first;
            BaseBundle metaData;
            try {
                PackageManager pm = context.getPackageManager();
                if (pm == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.");
                    metaData = null;
                } else {
                    // Without GET_META_DATA, metaData is not filled.
                    ServiceInfo info = pm.getServiceInfo(new ComponentName(context, TransportBackendDiscovery.class), PackageManager.GET_META_DATA);
                    if (info != null) metaData = info.metaData;
                    else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.");
                        metaData = null;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("BackendRegistry", "Application info not found.");
                metaData = null;
            }
            if (metaData == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.");
                // An empty map is cached as well, so missing metadata is not looked up again and
                // every later lookup returns null.
                second = Collections.EMPTY_MAP;
            } else {
                HashMap<String, String> backends = new HashMap<>();
                for (String key : metaData.keySet()) {
                    Object value = metaData.get(key);
                    // Only String values under keys starting with "backend:" count, and the
                    // eight-character prefix is dropped. For example, key "backend:a.B" with value
                    // "cct, ,alt" maps both "cct" and "alt" to class a.B. Blank entries and the
                    // trailing empties kept by split with -1 are skipped. If a provider appears
                    // under two keys, the last one iterated wins.
                    if (value instanceof String && key.startsWith("backend:")) {
                        String backendsList = (String) value;
                        String prefix = key.substring(8);
                        for (String provider : backendsList.split(",", -1)) {
                            provider = provider.trim();
                            if (!provider.isEmpty()) {
                                backends.put(provider, prefix);
                            }
                        }
                    }
                }
                second = backends;
            }
        }
        // Class.forName resolves the mapped class. A class that is not a CctBackendFactory makes
        // asSubclass throw ClassCastException, which is not one of the exceptions caught below, so
        // it reaches the caller.
        String className = (String) ((Map) second).get(name);
        if (className == null) return null;
        try {
            return Class.forName(className).asSubclass(CctBackendFactory.class).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            Log.w("BackendRegistry", "Class " + className + " is not found.", e);
        } catch (IllegalAccessException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e);
        } catch (InstantiationException e) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e);
        } catch (NoSuchMethodException e) {
            Log.w("BackendRegistry", "Could not instantiate ".concat(className), e);
        } catch (InvocationTargetException e) {
            Log.w("BackendRegistry", "Could not instantiate ".concat(className), e);
        }
        return null;
    }

    /**
     * Status 0 posts a type-6 TaskRunnable through the four-argument constructor, so the holder
     * becomes its payload and the typeface its target. Any other status posts a PostedAction
     * carrying that status. Both run later on the handler's thread, never inline.
     */
    public void postResult(FontResult result) {
        Handler handler = (Handler) second;
        androidx.fragment.app.LazyValue holder = (androidx.fragment.app.LazyValue) first;
        int status = result.status;
        if (status == 0) {
            handler.post(new TaskRunnable(holder, result.typeface, 6, false));
            return;
        }
        handler.post(new androidx.activity.PostedAction(holder, status));
    }

    public void notifyListeners(boolean b, Status status) {
        HashMap map;
        // Each map is copied while holding its own lock, so the loops below iterate the snapshots
        // without holding a lock and are unaffected by concurrent changes.
        synchronized (this.first) {
            map = new HashMap((Map) this.first);
        }
        HashMap map2;
        synchronized (this.second) {
            map2 = new HashMap((Map) this.second);
        }
        for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (b || (Boolean) entry.getValue()) {
                entry.getKey().getClass();
                throw new ClassCastException();
            }
        }
        // A key is failed with a StatusException wrapping status when b is true, or otherwise when
        // its Boolean value is true. A null value would throw on unboxing.
        for (final Map.Entry entry2 : (Set<Map.Entry>) map2.entrySet()) {
            if (b || (Boolean) entry2.getValue()) {
                ((CompletionSource) entry2.getKey()).fail(new StatusException(status));
            }
        }
    }

    @Override
    public Object get() {
        // Kind 13 builds a BackendContext from the Context cached in first and the transport
        // request produced by second. Every other kind builds a TransportEngine with new clocks,
        // the shared scheduler and the uploader produced by first, and passes second through as a
        // source without calling it. Each call creates new objects.
        switch (this.kind) {
            case 13: {
                final Context context = (Context)((androidx.fragment.app.LazyValue) this.first).value;
                return new BackendContext(context, (androidx.activity.result.TransportRequest) ((androidx.fragment.app.LazyValue) this.second).get());
            }
            default: {
                final WallClock wallClock = new WallClock();
                final ElapsedClock elapsedClock = new ElapsedClock();
                return new TransportEngine(wallClock, elapsedClock, EventScheduler.shared, (EventUploader)((InstanceSource) this.first).get(), (InstanceSource) this.second);
            }
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            default: {
                return super.toString();
            }
            // For kind 7, with second an Options object and pairs "a=1" and "b=2", the result is
            // "Options{a=1, b=2}"; an empty list gives "Options{}". The 100-character capacity is
            // only an initial size.
            case 7: {
                final StringBuilder sb = new StringBuilder(100);
                sb.append(this.second.getClass().getSimpleName());
                sb.append('{');
                final ArrayList<String> list = (ArrayList<String>)this.first;
                for (int size = list.size(), i = 0; i < size; ++i) {
                    sb.append(list.get(i));
                    // The separator is skipped after the last pair, so the text never ends in ",
                    // ".
                    if (i < size - 1) {
                        sb.append(", ");
                    }
                }
                sb.append('}');
                return sb.toString();
            }
        }
    }
}
