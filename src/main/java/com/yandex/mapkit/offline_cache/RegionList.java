/*
 * Holds a list of regions and an etag string, using the same lazy native-backed scheme as
 * RegionData. The public constructor rejects nulls, creates the native object and caches both
 * values. Objects made otherwise fetch each value from the native handle on first getter call.
 * serialize moves only the native object through the archive.
 */
package com.yandex.mapkit.offline_cache;

import com.yandex.runtime.NativeObject;
import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

import java.nio.ByteBuffer;
import java.util.List;

public class RegionList implements Serializable {
    /**
     * Each flag tells its getter whether the Java field already holds the value or must be fetched
     * from the native handle.
     */
    private boolean regions__is_initialized = false;
    private boolean etag__is_initialized = false;
    /**
     * @exclude
     */
    private NativeObject nativeObject = null;

    private native NativeObject init(List<RegionData> regions, String etag);

    public RegionList() {
    }

    /**
     * @exclude
     */
    private RegionList(NativeObject nativeObject) {
        this.nativeObject = nativeObject;
    }

    /**
     * Both arguments are required; a null throws before init, so no native object is created, and
     * after init both values are cached so getters skip native calls.
     */
    public RegionList(List<RegionData> regions, String etag) {
        if (regions == null) { throw new IllegalArgumentException("Required field \"regions\" cannot be null"); }
        if (etag == null) { throw new IllegalArgumentException("Required field \"etag\" cannot be null"); }
        nativeObject = init(regions, etag);
        this.regions = regions;
        this.regions__is_initialized = true;
        this.etag = etag;
        this.etag__is_initialized = true;
    }

    public static String getNativeName() {
        return "yandex::maps::mapkit::offline_cache::RegionList";
    }

    /**
     * @exclude
     */
    private static native NativeObject loadNative(ByteBuffer source);

    /**
     * @exclude
     */
    private native ByteBuffer saveNative();

    /**
     * Reading replaces nativeObject with a handle loaded from the archived bytes; writing adds the
     * bytes produced by saveNative. The Java fields are not archived themselves.
     */
    @Override
    public void serialize(Archive archive) {
        if (archive.isReader()) {
            nativeObject = loadNative(archive.add(null));
        } else {
            ByteBuffer.allocateDirect(10);
            archive.add(saveNative());
        }
    }

    private native java.util.List<com.yandex.mapkit.offline_cache.RegionData> getRegions__Native();
    private java.util.List<com.yandex.mapkit.offline_cache.RegionData> regions;
    /**
     * On first call the list comes from the native side and is cached; later calls return the same
     * cached instance under the object's lock.
     */
    public synchronized java.util.List<com.yandex.mapkit.offline_cache.RegionData> getRegions() {
        if (!this.regions__is_initialized) {
            this.regions = getRegions__Native();
            this.regions__is_initialized = true;
        }
        return this.regions;
    }

    private native java.lang.String getEtag__Native();
    private String etag;
    /**
     * Same lazy, synchronized pattern as getRegions, caching the etag string after its first
     * fetch.
     */
    public synchronized String getEtag() {
        if (!this.etag__is_initialized) {
            this.etag = getEtag__Native();
            this.etag__is_initialized = true;
        }
        return this.etag;
    }
}
