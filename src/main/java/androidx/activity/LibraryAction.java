/*
 * Runs one deferred action chosen by kind, casting target to the type that branch needs. Case 2
 * loads an emoji font. It returns early when the loader has no callback in h. Otherwise it fetches
 * the font, builds a Typeface and a metadata QuadHolder inside trace sections, and reports either
 * onLoaded or onFailed to the callback under the loader's d_2 lock. It then calls loader.b() on
 * both outcomes. Case 3 sends lifecycle events to observer.f from the observer's counters. The
 * default case runs a TransportUploader inside a critical section.
 */
package androidx.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;

import androidx.emoji2.text.QuadHolder;
import androidx.lifecycle.z_2;

import app.browser.TransportUploader;

import compat.PermissionCompat;

import fileio.BufferMapper;

import fontfetch.FetchedFont;

import guard.CriticalSectionGuard;

import store.LocalEventStore;

import tracing.TraceFlags;

import typeface.TypefaceFactory;

import widget.ViewTask;

import java.nio.MappedByteBuffer;

/**
 * The kind selects the work, and target must be the type that branch casts to.
 */
public final class LibraryAction implements Runnable {
    /**
     * Values 0 to 4 pick a case; any other value, negatives included, takes the default branch and
     * needs a QuadHolder target.
     */
    public final int kind;
    public final Object target;

    public LibraryAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((m_2) target).invalidateOptionsMenu();
                break;
            }
            case 1: {
                l_2 holder = (l_2) target;
                Runnable task = holder.b;
                // The pending task runs at most once: it is cleared after running, so a second run
                // finds null and does nothing.
                if (task != null) {
                    task.run();
                    holder.b = null;
                }
                break;
            }
            case 2: {
                androidx.emoji2.text.u_2 loader = (androidx.emoji2.text.u_2) target;
                Object lock = loader.d_2;
                synchronized (lock) {
                    // Uses return, not break: with no callback registered, the font is never
                    // fetched and loader.b() is not called.
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    FetchedFont fontInfo = loader.d();
                    int resultCode = fontInfo.resultCode;
                    // Code 2 only passes through the lock; like every code other than 0, it still
                    // ends at the exception below.
                    if (resultCode == 2) {
                        Object retryLock = loader.d_2;
                        synchronized (retryLock) {
                        }
                    }
                    if (resultCode == 0) {
                        QuadHolder repo;
                        int flag = TraceFlags.level;
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        try {
                            Context context = loader.a;
                            Typeface typeface = TypefaceFactory.instance.create(context, new FetchedFont[]{fontInfo}, 0);
                            MappedByteBuffer rawMapped = BufferMapper.mapFile(loader.a, fontInfo.uri);
                            // A missing buffer or typeface aborts the build; the catch below
                            // reports it through onFailed.
                            if (rawMapped == null || typeface == null) {
                                throw new RuntimeException("Unable to open file.");
                            }
                            // The nested try/finally pairs each beginSection with an endSection,
                            // even when readMetadata throws.
                            try {
                                Trace.beginSection("EmojiCompat.MetadataRepo.create");
                                repo = new QuadHolder(typeface, PermissionCompat.readMetadata(rawMapped));
                            } finally {
                                Trace.endSection();
                            }
                        } finally {
                            Trace.endSection();
                        }
                        // h is read again under the lock because it may have changed since the
                        // check above; if it is now null, the repository is dropped but b() still
                        // runs.
                        synchronized (loader.d_2) {
                            PermissionCompat callback = loader.h;
                            if (callback != null) {
                                callback.onLoaded(repo);
                            }
                        }
                        loader.b();
                        break;
                    }
                    // For example, resultCode 1 gives "fetchFonts result is not OK. (1)", which
                    // the catch below reports as a failure.
                    throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                } catch (Throwable error) {
                    synchronized (loader.d_2) {
                        PermissionCompat callback = loader.h;
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                    }
                    loader.b();
                    break;
                }
            }
            case 3: {
                z_2 observer = (z_2) target;
                androidx.lifecycle.t registry = observer.f;
                // When b is 0, ON_PAUSE is sent first, and ON_STOP can follow in the same run if a
                // is also 0. Once c is set by an earlier run, ON_STOP can fire even while b is
                // non-zero.
                if (observer.b == 0) {
                    observer.c = true;
                    registry.d(androidx.lifecycle.l_2.ON_PAUSE);
                }
                if (observer.a == 0 && observer.c) {
                    registry.d(androidx.lifecycle.l_2.ON_STOP);
                    observer.d = true;
                }
                break;
            }
            case 4: {
                ((ViewTask) target).getClass();
                break;
            }
            default: {
                QuadHolder loader3 = (QuadHolder) target;
                // The cast to LocalEventStore throws ClassCastException if d holds another
                // CriticalSectionGuard.
                CriticalSectionGuard dispatcher = (CriticalSectionGuard) loader3.d;
                ((LocalEventStore) dispatcher).runCriticalSection(new TransportUploader(5, loader3));
                break;
            }
        }
    }
}
