/*
 * Represents a reviews feed, an Atom feed header plus its list of review entries, as a view over a
 * native object. The checked public constructor creates the native object through init and caches
 * both values; an instance wrapping an existing native object fetches each from native code on its
 * first getter call. serialize stores or restores the native object as a single buffer.
 */
package com.yandex.mapkit.reviews;

import com.yandex.mapkit.atom.AtomFeed;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

import java.nio.ByteBuffer;
import java.util.List;

public class ReviewsFeed implements Serializable {
    /** @exclude */
   public ReviewsFeed() {
    }

    private ReviewsFeed(final NativeObject nativeObject) {
        this.nativeObject = nativeObject;
    }

   public ReviewsFeed(
            final AtomFeed atomFeed,
            final List<ReviewsEntry> entries) {
        // Both fields are required and checked before init; an empty entries list passes, since
        // only null is rejected.
        if (atomFeed == null) {
            throw new java.lang.IllegalArgumentException("Required field \"atomFeed\" cannot be null");
        }
        if (entries == null) {
            throw new java.lang.IllegalArgumentException("Required field \"entries\" cannot be null");
        }
        nativeObject = init(
                atomFeed,
                entries);

        this.atomFeed = atomFeed;
        atomFeed__is_initialized = true;
        this.entries = entries;
        entries__is_initialized = true;
    }

    /** @exclude */
    public static String getNativeName() {
        return "yandex::maps::mapkit::reviews::Feed";
    }

    private boolean atomFeed__is_initialized = false;
    private AtomFeed atomFeed;
        public synchronized AtomFeed getAtomFeed() {
            if (!atomFeed__is_initialized) {
                atomFeed = getAtomFeed__Native();
                atomFeed__is_initialized = true;
            }
            return atomFeed;
        }

    private native AtomFeed getAtomFeed__Native();

    private boolean entries__is_initialized = false;
    private List<ReviewsEntry> entries;
        /**
         * Returns the cached list itself, so every call yields the same instance; on a wrapped
         * native object the first call fetches it under the instance lock.
         */
        public synchronized List<ReviewsEntry> getEntries() {
            if (!entries__is_initialized) {
                entries = getEntries__Native();
                entries__is_initialized = true;
            }
            return entries;
        }

    private native List<ReviewsEntry> getEntries__Native();

    /** @exclude */
    @Override
    public void serialize(final Archive archive) {
        // archive.isReader picks the direction: read mode loads a new native object from the
        // buffer, write mode saves the current one.
        if (archive.isReader()) {
            nativeObject = loadNative(archive.add(null));
        } else {
            ByteBuffer.allocateDirect(10);
            archive.add(saveNative());
        }
    }

    private static native NativeObject loadNative(ByteBuffer buffer);

    private native ByteBuffer saveNative();

    private NativeObject nativeObject;

    private native NativeObject init(
            AtomFeed atomFeed,
            List<ReviewsEntry> entries);
}
