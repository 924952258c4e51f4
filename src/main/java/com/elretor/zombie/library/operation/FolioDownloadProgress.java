/*
 * Holds a snapshot of folio download progress, adding a download stage and a requested-byte count
 * to DownloadProgress. Values are changed through cloneForUpdate, which returns a new object
 * instead of modifying this one.
 */
package com.elretor.zombie.library.operation;

public class FolioDownloadProgress extends DownloadProgress {
	public static enum State { QUOTA_PENDING, QUOTA, ENTITLEMENT, METADATA, DOWNLOADING, NONCE, COMPLETED };

	private State _state = State.QUOTA_PENDING;
	private long _totalRequestedBytes = 0;

	public FolioDownloadProgress(long totalBytes) {
		super(totalBytes);
	}

	public State getState() { return _state; }
	public long getTotalRequestedBytes() { return _totalRequestedBytes; }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((_state == null) ? 0 : _state.hashCode());
		// Folds the 64-bit count into an int by XORing its high and low halves.
		result = prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		FolioDownloadProgress other = (FolioDownloadProgress) obj;
		if (_state != other._state) return false;
		if (_totalRequestedBytes != other._totalRequestedBytes) return false;
		return true;
	}

	/**
	 * Each non-null argument replaces a value and each null keeps this object's value; for
	 * example, passing totalRequestedBytes 2048 and a null state gives a copy with 2048 requested
	 * bytes and the current state.
	 */
	public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes, Long bytesDownloaded, Long bytesPending, Long bytesFailed, State state) {
		FolioDownloadProgress ret = new FolioDownloadProgress((totalBytes != null)?totalBytes:getTotalBytes());
		super.override(ret, totalBytes, bytesDownloaded, bytesPending, bytesFailed);
		override(ret, totalRequestedBytes, state);

		return ret;
	}

	protected void override(FolioDownloadProgress ret, Long totalRequestBytes, State state) {
		ret._totalRequestedBytes = (totalRequestBytes != null)?totalRequestBytes:_totalRequestedBytes;
		ret._state = (state != null)?state:_state;
	}
}
