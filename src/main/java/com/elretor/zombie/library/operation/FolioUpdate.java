package com.elretor.zombie.library.operation;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.model.FolioPart;
import com.elretor.zombie.model.Section;
import com.elretor.zombie.persistence.ModelObjectCache;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;

/**
 * Brings an installed folio up to the server's version: after the shared pre-download steps (which merge the
 * new manifest into the folio), each section whose content changed runs a SectionUpdate, which downloads the
 * new parts beside the old ones; when a section is done the replaced parts and their files are removed.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {
	private static Dao<FolioUpdate, String> _dao = null;

	public static Dao<FolioUpdate, String> getDao() throws SQLException {
		// Created on first use and kept for the class.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(FolioUpdate.class);
		}
		return _dao;
	}

	FolioUpdate() {
	}

	@Override
	public void postConstruct() {
		// Only an instance loaded with an id is put in the DAO's object cache.
		if (getId() != null) {
			try {
				((ModelObjectCache) getDao().getObjectCache()).silentPut(FolioUpdate.class, getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
			}
		}
		super.postConstruct();
	}

	@Override
	public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
		return getDao();
	}

	/** A section changed on the server: new, of another version, or holding parts that can update. */
	@Override
	protected boolean shouldDownloadSection(Section section) {
		// Any difference between installed and server version counts, in either direction.
		return !section.isInstalled() || section.getInstalledVersion() != section.getCurrentServerVersion()
				|| section.canUpdate();
	}

	@Override
	protected void downloadSection(Section section) {
		Operation<?> op = _operationFactory.createSectionUpdate(section);
		watchOperation(section);
		try {
			op.start(_executor);
		} catch (DoubleStartException ex) {
			// The section is logged and skipped; the other sections go on.
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
		}
	}

	/** Once a section is updated its orphaned parts lose their files and rows; the new parts are kept. */
	@Override
	protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
		// Failed, cancelled or non-update section downloads leave the old parts and their files in
		// place.
		if (operation.getState() != OperationState.COMPLETED || !(operation instanceof SectionUpdate)) {
			return;
		}
		SectionUpdate.SectionBackupInfo info = ((SectionUpdate) operation).getSectionBackupInfo();
		try {
			for (FolioPart<?> part : info.getOrphanedParts()) {
				File root = part.getRoot();
				// A root shared with a new part is kept; only its row goes.
				if (root != null && !isRootOfAny(root, info)) {
					_fileUtils.recursiveDelete(root, null);
				}
				part.unpersist();
			}
			for (FolioPart<?> part : info.getNewParts()) {
				// New parts are stored after the orphans are removed, so their rows end up holding
				// the new content.
				part.persist();
			}
			((SectionUpdate) operation).getSection().persist();
		} catch (SQLException e) {
			// The first SQLException stops the loop, and the remaining orphans stay.
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to store the updated parts of [%s]", operation);
		}
	}

	/** An orphan may share its root with its replacement; that directory now holds the new content. */
	private static boolean isRootOfAny(File root, SectionUpdate.SectionBackupInfo info) {
		for (FolioPart<?> part : info.getNewParts()) {
			if (root.equals(part.getRoot())) {
				return true;
			}
		}
		return false;
	}

	// TrackerService has no update events.
	@Override
	protected void trackCancel() {
	}

	@Override
	protected void trackComplete() {
	}

	@Override
	protected void trackFailure(Throwable exception) {
	}

	@Override
	protected void trackPaused() {
	}

	@Override
	protected void trackPausedByAnotherDownload() {
	}

	@Override
	protected void trackRecoverableError(Throwable exception) {
	}

	@Override
	protected void trackStartResume() {
	}
}
