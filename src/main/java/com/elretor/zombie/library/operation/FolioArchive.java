package com.elretor.zombie.library.operation;

import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.exceptions.OperationException;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.persistence.Persistable;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Persisted through ORMLite so an archive still pending at shutdown is reloaded on the next
 * launch; only the folio foreign key is stored.
 */
@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable
{

	@Inject static PersistenceManager _persistenceManager;

	@Inject LibraryModel _libraryModel;

	@Inject AuthenticationProvider  _authenticationProvider;
	@Inject DownloadManager         _downloadManager;
	@Inject MediaPlaybackManager    _mediaPlaybackManager;
	@Inject BackgroundExecutor      _executor;
	@Inject FileUtils _fileUtils;
	@Inject SettingsService _settingsService;

	/**
	 * False after a database load, where _folio holds only its id; _getFolio() then fetches the
	 * full row once.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	@DatabaseField(columnName = "folioId", foreign = true) private Folio _folio;

	/**
	 * Created lazily and shared by all instances; the null check is not synchronized, so two
	 * threads may each create a DAO.
	 */
	private static Dao<FolioArchive, String>  _dao       = null;

	private final Object _persistenceLock = new Object();
	private final AtomicBoolean _unpersisted  = new AtomicBoolean(false);

	public static Dao<FolioArchive, String> getDao() throws SQLException
	{
		// Needs the static _persistenceManager already injected, otherwise this throws a
		// NullPointerException.
		if(_dao == null) {
			_dao = _persistenceManager.createDao(FolioArchive.class);
		}
		return _dao;
	}

	protected FolioArchive()
	{
		super(true);
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();

		// A paused archive restored from the database is resumed as soon as injection finishes.
		if(getState().equals(OperationState.PAUSED)) { resume(); }
	}

	/**
	 * Set the folio for this FolioArchive and make it the owner of this operation.
	 * @param folio the folio for this FolioArchive
	 */
	public void setFolio(Folio folio)
	{
		_folio = folio;

		// Marks the folio as loaded so _getFolio() does not replace it with a database copy.
		_haveLoadedFolio.set(true);

		setOwner(folio);
	}

	/**
	 * Persist the FolioArchive synchronously to the database
	 * @throws SQLException
	 */
	public void persist() throws SQLException
	{
		// We don't want to have this persisted after it gets unpersisted.
		if ( ! _unpersisted.get()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
			synchronized (_persistenceLock) {
				getDao().createOrUpdate(this);
			}
		}
	}

	public void unpersist() throws SQLException
	{
		// getAndSet makes the delete run at most once and blocks any later persist(), even if the
		// delete throws.
		if ( ! _unpersisted.getAndSet(true)) {
			synchronized (_persistenceLock) {
				getDao().delete(this);
			}
		}
	}

	/**
	 * Get the held folio for this FolioArchive. Will load folio if not loaded yet.
	 * @return folio associated with this FolioArchive
	 */
	protected Folio _getFolio()
	{
		synchronized (_haveLoadedFolio) {
			// Sets the flag before loading, so a failed query is not retried; _folio then keeps
			// only its id.
			if(!_haveLoadedFolio.getAndSet(true)) {
				try {
					setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}
		return _folio;
	}

	@Override
	protected void doWork() throws Throwable
	{
		// Stored first so an interrupted archive survives a restart and can be resumed.
		persist();

		_downloadManager.informOfArchive(_folio);

		_mediaPlaybackManager.informOfArchive(_folio);

		// Uses _folio directly, so setFolio() or _getFolio() must have populated it before work
		// starts.
		_folio.reset(_key);

		/*
		 * If we're using the Adobe viewer and the user is not authenticated, we remove the folio
		 * from the library and unpersist it.
		 */

		if (_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated()) {

			List<Folio> folios = new ArrayList<Folio>();

			folios.add(_folio);

			_libraryModel.removeFolios(_key, folios);

			// The folio row is removed before the library model is saved without it.
			_folio.unpersist();

			_libraryModel.persist();
		}
	}

	@Override
	protected void triggerCompletion(boolean success) throws OperationException
	{
		super.triggerCompletion(success);

		// The record is kept only after a non-terminal failure, so that archive can be retried;
		// success, cancellation and terminal failure all delete it.
		if (success || getState() != OperationState.FAILED || isFailureTerminal()) {
			try {
				unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}
}
