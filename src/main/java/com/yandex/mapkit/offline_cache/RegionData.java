/*
 * Holds one offline-cache region either as Java field values or as a handle to a native object.
 * The ten-argument constructor rejects null reference arguments, builds the native counterpart
 * through init, and fills every field with its flag set. The other two constructors leave all
 * flags false, so each getter fetches its value from the native handle on first call and caches
 * it. serialize moves only the native object through an Archive, loading a new handle when reading
 * and saving the current one when writing.
 */
package com.yandex.mapkit.offline_cache;

import com.yandex.mapkit.LocalizedValue;
import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

import java.nio.ByteBuffer;
import java.util.List;

public class RegionData implements Serializable {
    /**
     * One flag per field: true means the Java field already holds the value, false means the
     * getter must still fetch it from the native handle.
     */
    private boolean id__is_initialized = false;
    private boolean name__is_initialized = false;
    private boolean country__is_initialized = false;
    private boolean cities__is_initialized = false;
    private boolean center__is_initialized = false;
    private boolean size__is_initialized = false;
    private boolean files__is_initialized = false;
    private boolean releaseTime__is_initialized = false;
    private boolean state__is_initialized = false;
    private boolean outdated__is_initialized = false;
    /**
     * @exclude
     */
    private NativeObject nativeObject = null;

    /**
     * Builds the native counterpart from the same ten values the public constructor also stores in
     * the Java fields.
     */
    private native NativeObject init(int id, String name, String country, List<String> cities, Point center, LocalizedValue size, List<RegionFile> files, long releaseTime, RegionState state, boolean outdated);

    /**
     * Leaves nativeObject null and every flag false, so field values can only come from a later
     * serialize read followed by the lazy getters.
     */
    public RegionData() {
    }

    /**
     * @exclude
     */
    private RegionData(NativeObject nativeObject) {
        // Wraps an existing handle; with every flag still false, each getter pulls its value from
        // this handle on first use.
        this.nativeObject = nativeObject;
    }

    /**
     * Only reference arguments are checked, since id, releaseTime and outdated are primitives; any
     * null throws IllegalArgumentException before init runs, so rejected input never creates a
     * native object.
     */
    public RegionData(int id, String name, String country, List<String> cities, Point center, LocalizedValue size, List<RegionFile> files, long releaseTime, RegionState state, boolean outdated) {
        if (name == null) { throw new IllegalArgumentException("Required field \"name\" cannot be null"); }
        if (country == null) { throw new IllegalArgumentException("Required field \"country\" cannot be null"); }
        if (cities == null) { throw new IllegalArgumentException("Required field \"cities\" cannot be null"); }
        if (center == null) { throw new IllegalArgumentException("Required field \"center\" cannot be null"); }
        if (size == null) { throw new IllegalArgumentException("Required field \"size\" cannot be null"); }
        if (files == null) { throw new IllegalArgumentException("Required field \"files\" cannot be null"); }
        if (state == null) { throw new IllegalArgumentException("Required field \"state\" cannot be null"); }
        // The native object is created first, then every field and its flag are set, so getters on
        // an object built here never call into native code.
        nativeObject = init(id, name, country, cities, center, size, files, releaseTime, state, outdated);
        this.id = id;
        this.id__is_initialized = true;
        this.name = name;
        this.name__is_initialized = true;
        this.country = country;
        this.country__is_initialized = true;
        this.cities = cities;
        this.cities__is_initialized = true;
        this.center = center;
        this.center__is_initialized = true;
        this.size = size;
        this.size__is_initialized = true;
        this.files = files;
        this.files__is_initialized = true;
        this.releaseTime = releaseTime;
        this.releaseTime__is_initialized = true;
        this.state = state;
        this.state__is_initialized = true;
        this.outdated = outdated;
        this.outdated__is_initialized = true;
    }

    /**
     * Returns the fully qualified native type name this class is bound to.
     */
    public static String getNativeName() {
        return "yandex::maps::mapkit::offline_cache::RegionData";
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
     * Reading: archive.add(null) supplies the stored bytes and loadNative turns them into a new
     * handle that replaces nativeObject. Writing: the bytes from saveNative are added. Java fields
     * are never written to the archive directly.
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

    private native int getId__Native();
    private int id;
    /**
     * First call copies the native value into the field and sets the flag; later calls return the
     * cached field. Synchronization keeps the check, fetch and flag update together, so two
     * threads cannot both fetch. Every getter below follows this pattern.
     */
    public synchronized int getId() {
        if (!this.id__is_initialized) {
            this.id = getId__Native();
            this.id__is_initialized = true;
        }
        return this.id;
    }

    private native java.lang.String getName__Native();
    private String name;
    public synchronized String getName() {
        if (!this.name__is_initialized) {
            this.name = getName__Native();
            this.name__is_initialized = true;
        }
        return this.name;
    }

    private native java.lang.String getCountry__Native();
    private String country;
    public synchronized String getCountry() {
        if (!this.country__is_initialized) {
            this.country = getCountry__Native();
            this.country__is_initialized = true;
        }
        return this.country;
    }

    private native java.util.List<String> getCities__Native();
    private java.util.List<String> cities;
    /**
     * Returns the cached list instance itself each time; when built by the public constructor this
     * is the very list the caller passed in.
     */
    public synchronized java.util.List<String> getCities() {
        if (!this.cities__is_initialized) {
            this.cities = getCities__Native();
            this.cities__is_initialized = true;
        }
        return this.cities;
    }

    private native com.yandex.mapkit.geometry.Point getCenter__Native();
    private com.yandex.mapkit.geometry.Point center;
    public synchronized com.yandex.mapkit.geometry.Point getCenter() {
        if (!this.center__is_initialized) {
            this.center = getCenter__Native();
            this.center__is_initialized = true;
        }
        return this.center;
    }

    private native com.yandex.mapkit.LocalizedValue getSize__Native();
    private com.yandex.mapkit.LocalizedValue size;
    public synchronized com.yandex.mapkit.LocalizedValue getSize() {
        if (!this.size__is_initialized) {
            this.size = getSize__Native();
            this.size__is_initialized = true;
        }
        return this.size;
    }

    private native java.util.List<RegionFile> getFiles__Native();
    private java.util.List<RegionFile> files;
    /**
     * Same lazy pattern; the returned list is the one cached on first call, so repeated calls
     * return the same instance.
     */
    public synchronized java.util.List<RegionFile> getFiles() {
        if (!this.files__is_initialized) {
            this.files = getFiles__Native();
            this.files__is_initialized = true;
        }
        return this.files;
    }

    private native long getReleaseTime__Native();
    private long releaseTime;
    public synchronized long getReleaseTime() {
        if (!this.releaseTime__is_initialized) {
            this.releaseTime = getReleaseTime__Native();
            this.releaseTime__is_initialized = true;
        }
        return this.releaseTime;
    }

    private native RegionState getState__Native();
    private RegionState state;
    public synchronized RegionState getState() {
        if (!this.state__is_initialized) {
            this.state = getState__Native();
            this.state__is_initialized = true;
        }
        return this.state;
    }

    private native boolean getOutdated__Native();
    private boolean outdated;
    /**
     * Last of the lazy getters; a primitive false here may be either a fetched value or a
     * constructor argument, since the flag, not the value, decides whether to fetch.
     */
    public synchronized boolean getOutdated() {
        if (!this.outdated__is_initialized) {
            this.outdated = getOutdated__Native();
            this.outdated__is_initialized = true;
        }
        return this.outdated;
    }
}
