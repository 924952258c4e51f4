/*
 * Holds four byte counters for one download: total, downloaded, validated and extracted. The total
 * is set at construction and the downloaded count through setBytesDownloaded. Validated and
 * extracted change only through override, which writes values into a given instance. equals and
 * hashCode use all four counters, so two progress objects are equal exactly when every counter
 * matches.
 */
package com.elretor.zombie.library.operation;

/**
 * Utility class allowing to store the download progress.
 *
 */
public class DownloadProgress
{

    // *****************************************************************************************************************
    // * Constructors
    // *****************************************************************************************************************

    public DownloadProgress(final long totalBytes) {
        // The other three counters start at zero.
        this._totalBytes = totalBytes;
    }


    // *****************************************************************************************************************
    // * Update progress
    // *****************************************************************************************************************

    protected void setBytesDownloaded(final long bytesDownloaded) {
        // The value is stored as given, without a check against the total.
        this._bytesDownloaded = bytesDownloaded;
    }


    // *****************************************************************************************************************
    // * access
    // *****************************************************************************************************************

    public long getTotalBytes() {
        return this._totalBytes;
    }


    public long getBytesDownloaded() {
        return this._bytesDownloaded;
    }


    public long getBytesValidated() {

        return this._bytesValidated;
    }


    public long getBytesExtracted() {
        return this._bytesExtracted;
    }


    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 hash. Each long is folded to an int by XORing its high and
        // low halves; for example, 2^32 + 5 folds to 4, because 1 XOR 5 is 4.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (this._bytesDownloaded ^ (this._bytesDownloaded >>> 32));
        result = prime * result + (int) (this._bytesExtracted ^ (this._bytesExtracted >>> 32));
        result = prime * result + (int) (this._bytesValidated ^ (this._bytesValidated >>> 32));
        result = prime * result + (int) (this._totalBytes ^ (this._totalBytes >>> 32));
        return result;
    }


    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a plain
        // DownloadProgress.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DownloadProgress downloadProgress = (DownloadProgress) obj;
        // All four counters must match; the order of the checks does not change the result.
        if (this._bytesDownloaded != downloadProgress._bytesDownloaded) {
            return false;
        }
        if (this._bytesExtracted != downloadProgress._bytesExtracted) {
            return false;
        }
        if (this._bytesValidated != downloadProgress._bytesValidated) {
            return false;
        }
        if (this._totalBytes != downloadProgress._totalBytes) {
            return false;
        }
        return true;
    }


    // Copies this progress into dp, replacing each value that is given
    protected void override(DownloadProgress dp, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
        // A null argument keeps this instance's value and a non-null one replaces it, and all four
        // fields of dp are written. Example: override(dp, null, 500L, null, null) copies the
        // total, validated and extracted counts from this and sets dp's downloaded count to 500.
        dp._totalBytes = totalBytes != null ? totalBytes : this._totalBytes;
        dp._bytesDownloaded = bytesDownloaded != null ? bytesDownloaded : this._bytesDownloaded;
        dp._bytesValidated = bytesValidated != null ? bytesValidated : this._bytesValidated;
        dp._bytesExtracted = bytesExtracted != null ? bytesExtracted : this._bytesExtracted;
    }


    // *****************************************************************************************************************
    // * Data members
    // *****************************************************************************************************************

    private long _totalBytes = 0L;
    private long _bytesDownloaded = 0L;
    private long _bytesValidated = 0L;
    private long _bytesExtracted = 0L;

}
