package com.elretor.zombie.library.operation;

import com.elretor.zombie.model.Folio;

/**
 * Download Manager controls the folio downloads.
 *
 */

public interface DownloadManager {

    /**
     * Informs the manager that a folio was archived.
     *
     * @param folio the archived folio
     */
    void informOfArchive(Folio folio);

    /**
     * Monitor a given download.
     *
     * @param download download request
     */
    void monitor(final BaseFolioDownload<?> download);

    /**
     * Removes queued downloads apart from the one at the top of the queue.
     */
    void clearDownloadQueueExceptTop();

}
