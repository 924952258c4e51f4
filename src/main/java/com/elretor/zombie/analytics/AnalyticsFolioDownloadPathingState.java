package com.elretor.zombie.analytics;

/**
 * Used when tracking download pathing state.  These are used to update Folio Download Pathing variables.
 */

public enum AnalyticsFolioDownloadPathingState {
    /**
     * The display strings are the exact values sent to analytics, and fromString parses them back.
     */
    USER_STARTED("user started"),
    PAUSED_BY_ERROR("paused by error"),
    PAUSED_BY_USER("user paused"),
    PAUSED_BY_DOWNLOAD("paused by another download"),
    FAILED("terminated"),
    CANCELLED("cancelled"),
    COMPLETED("completed"),
    /**
     * The error strings match AnalyticsFolioDownloadErrorType's, so an error string parses to
     * these constants.
     */
    NETWORK_ERROR("Network Error"),
    DISK_ERROR("Disk Space Error"),
    VIEWER_ERROR("Viewer Error"),
    FULFILLMENT_ERROR("Fulfillment Service Error");

    String _downloadStatus;

    AnalyticsFolioDownloadPathingState(String downloadStatus) { _downloadStatus = downloadStatus; }

    @Override
    public String toString() { return _downloadStatus; }

    /**
     * Convert a download pathing state in String form (its toString value, ignoring case) to the Enum.
     * E.g., the string value "user paused" is converted to PAUSED_BY_USER.
     * @param s     String object to convert
     * @return      AnalyticsFolioDownloadPathingState enum
     * @throws IllegalArgumentException if the String matches no state
     */
    public static AnalyticsFolioDownloadPathingState fromString(String s) {
        // A null or unknown string throws rather than returning null, so callers must handle
        // IllegalArgumentException.
        if (s != null) {
            for (AnalyticsFolioDownloadPathingState pathingState : AnalyticsFolioDownloadPathingState.values()) {
                if (s.equalsIgnoreCase(pathingState.toString())) {
                    return pathingState;
                }
            }
        }
        throw new IllegalArgumentException("Unknown Pathing State");
    }
}
