package com.elretor.zombie.analytics;

/**
 * Used when tracking Download Errors.  The exact error Strings used by Analytics are defined here
 * and returned by toString().
 */
public enum AnalyticsFolioDownloadErrorType {
    /**
     * The display strings are the exact values sent to analytics; changing them changes the
     * reported data.
     */
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Service Error");

    String _errorType;

    private AnalyticsFolioDownloadErrorType(String errorType) { _errorType = errorType; }

    @Override
    public String toString() { return _errorType; }
}
