/*
 * Pairs a generic Atom entry with its review-specific content as a view over a native object.
 * Values given to the public constructor are checked, passed to init and cached at once; an
 * instance wrapping an existing native object loads each of its two fields through native code on
 * the first getter call and keeps it. serialize carries the native object through an archive as
 * one buffer.
 */
package com.yandex.mapkit.reviews;

import com.yandex.mapkit.atom.AtomEntry;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

import java.nio.ByteBuffer;

public class ReviewsEntry implements Serializable {
    /** @exclude */
   public ReviewsEntry() {
    }

    private ReviewsEntry(final NativeObject nativeObject) {
        this.nativeObject = nativeObject;
    }

   /**
    * Both arguments are required; a null one throws IllegalArgumentException before init runs, so
    * no native object is made.
    */
   public ReviewsEntry(
            final AtomEntry atomEntry,
            final ReviewSpecificEntry content) {
        if (atomEntry == null) {
            throw new java.lang.IllegalArgumentException("Required field \"atomEntry\" cannot be null");
        }
        if (content == null) {
            throw new java.lang.IllegalArgumentException("Required field \"content\" cannot be null");
        }
        nativeObject = init(
                atomEntry,
                content);

        this.atomEntry = atomEntry;
        atomEntry__is_initialized = true;
        this.content = content;
        content__is_initialized = true;
    }

    /** @exclude */
    public static String getNativeName() {
        return "yandex::maps::mapkit::reviews::Entry";
    }

    private boolean atomEntry__is_initialized = false;
    private AtomEntry atomEntry;
        /**
         * The flag, not a null check, marks the field as loaded; synchronized keeps concurrent
         * first calls from fetching it twice.
         */
        public synchronized AtomEntry getAtomEntry() {
            if (!atomEntry__is_initialized) {
                atomEntry = getAtomEntry__Native();
                atomEntry__is_initialized = true;
            }
            return atomEntry;
        }

    private native AtomEntry getAtomEntry__Native();

    private boolean content__is_initialized = false;
    private ReviewSpecificEntry content;
        public synchronized ReviewSpecificEntry getContent() {
            if (!content__is_initialized) {
                content = getContent__Native();
                content__is_initialized = true;
            }
            return content;
        }

    private native ReviewSpecificEntry getContent__Native();

    /** @exclude */
    @Override
    public void serialize(final Archive archive) {
        // Reading replaces the native object with one rebuilt from the archived buffer; writing
        // adds the bytes saveNative returns.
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
            AtomEntry atomEntry,
            ReviewSpecificEntry content);
}
