/*
 * Plain value holder for one file of a region, kept entirely in Java fields with no native handle.
 * serialize passes all seven fields through the archive in a fixed order and assigns each field
 * the value archive.add returns, so the same method serves both reading and writing.
 */
package com.yandex.mapkit.offline_cache;

import com.yandex.runtime.bindings.Archive;
import com.yandex.runtime.bindings.Serializable;

public class RegionFile implements Serializable {
    private String cacheType;
    private String version;
    private String downloadUrl;
    /**
     * The three long fields start at 0, and the no-arg constructor leaves the four strings null
     * until serialize fills them.
     */
    private long downloadSize = 0;
    private long downloaded = 0;
    private long unused_ = 0;
    private String downloadId;

    public RegionFile() {
    }

    /**
     * The four string arguments are required and checked before any field is set; the long
     * arguments are not checked, so negative values are stored as given.
     */
    public RegionFile(String cacheType, String version, String downloadUrl, long downloadSize, long downloaded, long unused_, String downloadId) {
        if (cacheType == null) {
            throw new IllegalArgumentException("Required field \"cacheType\" cannot be null");
        }
        if (version == null) {
            throw new IllegalArgumentException("Required field \"version\" cannot be null");
        }
        if (downloadUrl == null) {
            throw new IllegalArgumentException("Required field \"downloadUrl\" cannot be null");
        }
        if (downloadId == null) {
            throw new IllegalArgumentException("Required field \"downloadId\" cannot be null");
        }
        this.cacheType = cacheType;
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.downloadSize = downloadSize;
        this.downloaded = downloaded;
        this.unused_ = unused_;
        this.downloadId = downloadId;
    }

    @Override
    public void serialize(Archive archive) {
        // The sequence of add calls defines the stored layout, so reordering or inserting a field
        // would make data written earlier read back into the wrong fields.
        this.cacheType = archive.add(this.cacheType, false);
        this.version = archive.add(this.version, false);
        this.downloadUrl = archive.add(this.downloadUrl, false);
        this.downloadSize = archive.add(this.downloadSize);
        this.downloaded = archive.add(this.downloaded);
        this.unused_ = archive.add(this.unused_);
        this.downloadId = archive.add(this.downloadId, false);
    }

    /**
     * Getters return the stored references and values directly, with no copying or lazy loading.
     */
    public String getCacheType() {
        return this.cacheType;
    }

    public java.lang.String getVersion() {
        return this.version;
    }

    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    public long getDownloadSize() {
        return this.downloadSize;
    }

    public long getDownloaded() {
        return this.downloaded;
    }

    public long getUnused_() {
        return this.unused_;
    }

    public String getDownloadId() {
        return this.downloadId;
    }
}
