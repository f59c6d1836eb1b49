/*
 * Holds one review's business-specific fields as a Java view over a native object. An instance
 * built from Java values creates the native object through init and fills every cached field at
 * once, so its getters never reach native code. An instance wrapping an existing native object
 * starts with every flag false, and each getter fetches its field from native code on first call
 * and then keeps it. serialize moves the whole native object through an archive as one byte
 * buffer, not field by field.
 */
package com.yandex.mapkit.reviews;

import com.yandex.runtime.NativeObject;
import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

import java.nio.ByteBuffer;
import java.util.List;

public class ReviewSpecificEntry implements Serializable {
    /** @exclude */
   public ReviewSpecificEntry() {
    }

    /**
     * Wraps an existing native object; no field is cached yet, so each getter's first call goes
     * through its native accessor.
     */
    private ReviewSpecificEntry(final NativeObject nativeObject) {
        this.nativeObject = nativeObject;
    }

   /**
    * businessId and tag must be non-null; the other seven arguments may be null, and the numeric
    * ones are boxed types so they can be passed as null.
    */
   public ReviewSpecificEntry(
            final String businessId,
            final String descriptionText,
            final String snippet,
            final Float rating,
            final Integer positive,
            final Integer negative,
            final Vote userVote,
            final List<Tag> tag,
            final Status status) {
        // The checks run before init, so a missing required field throws IllegalArgumentException
        // before any native object is created.
        if (businessId == null) {
            throw new java.lang.IllegalArgumentException("Required field \"businessId\" cannot be null");
        }
        if (tag == null) {
            throw new java.lang.IllegalArgumentException("Required field \"tag\" cannot be null");
        }
        // The native object is built from the same values that are cached below; setting each flag
        // true keeps the getters from asking native code for values already held.
        nativeObject = init(
                businessId,
                descriptionText,
                snippet,
                rating,
                positive,
                negative,
                userVote,
                tag,
                status);

        this.businessId = businessId;
        businessId__is_initialized = true;
        this.descriptionText = descriptionText;
        descriptionText__is_initialized = true;
        this.snippet = snippet;
        snippet__is_initialized = true;
        this.rating = rating;
        rating__is_initialized = true;
        this.positive = positive;
        positive__is_initialized = true;
        this.negative = negative;
        negative__is_initialized = true;
        this.userVote = userVote;
        userVote__is_initialized = true;
        this.tag = tag;
        tag__is_initialized = true;
        this.status = status;
        status__is_initialized = true;
    }

    /** @exclude */
    public static String getNativeName() {
        // Returns the fully qualified name of the native type this class binds to.
        return "yandex::maps::mapkit::reviews::ReviewSpecificEntry";
    }

    /**
     * Every field below follows one pattern: a flag, kept apart from the value, records whether
     * the value has been loaded, so a field whose stored value is null is fetched once and not
     * again on each call.
     */
    private boolean businessId__is_initialized = false;
    private String businessId;
        /**
         * synchronized on the instance so two threads cannot both see the flag unset and fetch the
         * same field; two concurrent first calls make one native call, and the second caller gets
         * the cached string.
         */
        public synchronized String getBusinessId() {
            if (!businessId__is_initialized) {
                businessId = getBusinessId__Native();
                businessId__is_initialized = true;
            }
            return businessId;
        }

    private native String getBusinessId__Native();

    private boolean descriptionText__is_initialized = false;
    private String descriptionText;
        public synchronized String getDescriptionText() {
            if (!descriptionText__is_initialized) {
                descriptionText = getDescriptionText__Native();
                descriptionText__is_initialized = true;
            }
            return descriptionText;
        }

    private native String getDescriptionText__Native();

    private boolean snippet__is_initialized = false;
    private String snippet;
        public synchronized String getSnippet() {
            if (!snippet__is_initialized) {
                snippet = getSnippet__Native();
                snippet__is_initialized = true;
            }
            return snippet;
        }

    private native String getSnippet__Native();

    private boolean rating__is_initialized = false;
    private Float rating;
        public synchronized Float getRating() {
            if (!rating__is_initialized) {
                rating = getRating__Native();
                rating__is_initialized = true;
            }
            return rating;
        }

    private native Float getRating__Native();

    private boolean positive__is_initialized = false;
    private Integer positive;
        public synchronized Integer getPositive() {
            if (!positive__is_initialized) {
                positive = getPositive__Native();
                positive__is_initialized = true;
            }
            return positive;
        }

    private native Integer getPositive__Native();

    private boolean negative__is_initialized = false;
    private Integer negative;
        public synchronized Integer getNegative() {
            if (!negative__is_initialized) {
                negative = getNegative__Native();
                negative__is_initialized = true;
            }
            return negative;
        }

    private native Integer getNegative__Native();

    private boolean userVote__is_initialized = false;
    private Vote userVote;
        public synchronized Vote getUserVote() {
            if (!userVote__is_initialized) {
                userVote = getUserVote__Native();
                userVote__is_initialized = true;
            }
            return userVote;
        }

    private native Vote getUserVote__Native();

    private boolean tag__is_initialized = false;
    private List<Tag> tag;
        /**
         * Returns the list held in the field itself, whether it came from the constructor argument
         * or from native code.
         */
        public synchronized List<Tag> getTag() {
            if (!tag__is_initialized) {
                tag = getTag__Native();
                tag__is_initialized = true;
            }
            return tag;
        }

    private native List<Tag> getTag__Native();

    private boolean status__is_initialized = false;
    private Status status;
        public synchronized Status getStatus() {
            if (!status__is_initialized) {
                status = getStatus__Native();
                status__is_initialized = true;
            }
            return status;
        }

    private native Status getStatus__Native();

    /** @exclude */
    @Override
    public void serialize(final Archive archive) {
        // In read mode archive.add(null) yields the stored buffer and loadNative rebuilds the
        // native object from it; in write mode the bytes from saveNative are added to the archive.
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
            String businessId,
            String descriptionText,
            String snippet,
            Float rating,
            Integer positive,
            Integer negative,
            Vote userVote,
            List<Tag> tag,
            Status status);
}
