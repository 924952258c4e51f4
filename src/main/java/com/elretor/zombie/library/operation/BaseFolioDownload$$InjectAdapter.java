/*
 * Dagger 1 binding that fills the injectable instance fields of a BaseFolioDownload. The linker
 * first calls attach, which looks up one binding per field by its fully qualified type name, plus
 * a members binding for the Operation supertype. getDependencies then reports all of them as
 * members-injection dependencies. injectMembers copies each binding's instance into the matching
 * field and finally lets the supertype binding inject its own members. attach must run before
 * injectMembers, because until then every binding field is null.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.distribution.DistributionService;
import com.elretor.zombie.foliomodel.parser.FolioXmlReader;
import com.elretor.zombie.image.BitmapFactory;
import com.elretor.zombie.library.preview.FolioPreviewProvider;
import com.elretor.zombie.logging.LoggingService;
import com.elretor.zombie.utils.AlertUtils;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.NotificationHelper;
import com.elretor.zombie.utils.PreferencesService;
import com.elretor.zombie.utils.StorageUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code BaseFolioDownload} which uses property injection.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload>
		implements MembersInjector<BaseFolioDownload> {
	/**
	 * One resolved binding per injectable field of BaseFolioDownload; each stays null until attach
	 * runs.
	 */
	private Binding<PersistenceUtils> _persistenceUtils;
	private Binding<OperationFactory> _operationFactory;
	private Binding<DownloadManager> _downloadManager;
	private Binding<DistributionService> _distributionService;
	private Binding<NotificationHelper> _notificationHelper;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<TrackerService> _trackerService;
	private Binding<BackgroundExecutor> _executor;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<AlertUtils> _alertUtils;
	private Binding<FileUtils> _fileUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<StreamFactory> _streamFactory;
	private Binding<FolioXmlReader> _folioXmlReader;
	private Binding<StorageUtils> _storageUtils;
	private Binding<LoggingService> _loggingService;
	private Binding<PreferencesService> _preferencesService;
	private Binding<FolioPreviewProvider> _folioPreviewProvider;
	/**
	 * Injects the members declared on the Operation supertype rather than providing an instance,
	 * hence the "members/" key used for it in attach.
	 */
	private Binding<Operation> operationBinding;

	public BaseFolioDownload$$InjectAdapter() {
		// A null provide key means this binding can only inject into an existing object and never
		// construct one; the "members/" key names it as such, and instances are not shared because
		// of NOT_SINGLETON.
		super(null, "members/com.elretor.zombie.library.operation.BaseFolioDownload", NOT_SINGLETON, BaseFolioDownload.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each key is the fully qualified class name of the field type, and
		// BaseFolioDownload.class is passed as the requester so that a missing binding can be
		// traced to this class.
		_persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.elretor.zombie.library.operation.PersistenceUtils", BaseFolioDownload.class);
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.zombie.library.operation.OperationFactory", BaseFolioDownload.class);
		_downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.elretor.zombie.library.operation.DownloadManager", BaseFolioDownload.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding("com.elretor.zombie.distribution.DistributionService", BaseFolioDownload.class);
		_notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.elretor.zombie.utils.NotificationHelper", BaseFolioDownload.class);
		_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elretor.zombie.image.BitmapFactory", BaseFolioDownload.class);
		_trackerService = (Binding<TrackerService>) linker.requestBinding("com.elretor.zombie.analytics.TrackerService", BaseFolioDownload.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.zombie.utils.NetworkUtils", BaseFolioDownload.class);
		_alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.elretor.zombie.utils.AlertUtils", BaseFolioDownload.class);
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.zombie.utils.FileUtils", BaseFolioDownload.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", BaseFolioDownload.class);
		_streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.elretor.zombie.utils.factories.StreamFactory", BaseFolioDownload.class);
		_folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.elretor.zombie.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elretor.zombie.utils.StorageUtils", BaseFolioDownload.class);
		_loggingService = (Binding<LoggingService>) linker.requestBinding("com.elretor.zombie.logging.LoggingService", BaseFolioDownload.class);
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.zombie.utils.PreferencesService", BaseFolioDownload.class);
		_folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.elretor.zombie.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
		// The extra two flags ask the linker for the supertype's members binding without requiring
		// it to declare any injectable members of its own.
		operationBinding = (Binding<Operation>) linker.requestBinding("members/com.elretor.zombie.library.operation.Operation", BaseFolioDownload.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every dependency goes into injectMembersBindings and none into getBindings, since this
		// binding only injects fields and never provides a value.
		injectMembersBindings.add(_persistenceUtils);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_downloadManager);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_notificationHelper);
		injectMembersBindings.add(_bitmapFactory);
		injectMembersBindings.add(_trackerService);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_alertUtils);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_streamFactory);
		injectMembersBindings.add(_folioXmlReader);
		injectMembersBindings.add(_storageUtils);
		injectMembersBindings.add(_loggingService);
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_folioPreviewProvider);
		injectMembersBindings.add(operationBinding);
	}

	@Override
	public void injectMembers(BaseFolioDownload object) {
		// Each get() returns whatever instance the target binding supplies, under that binding's
		// own scope.
		object._persistenceUtils = _persistenceUtils.get();
		object._operationFactory = _operationFactory.get();
		object._downloadManager = _downloadManager.get();
		object._distributionService = _distributionService.get();
		object._notificationHelper = _notificationHelper.get();
		object._bitmapFactory = _bitmapFactory.get();
		object._trackerService = _trackerService.get();
		object._executor = _executor.get();
		object._networkUtils = _networkUtils.get();
		object._alertUtils = _alertUtils.get();
		object._fileUtils = _fileUtils.get();
		object._settingsService = _settingsService.get();
		object._streamFactory = _streamFactory.get();
		object._folioXmlReader = _folioXmlReader.get();
		object._storageUtils = _storageUtils.get();
		object._loggingService = _loggingService.get();
		object._preferencesService = _preferencesService.get();
		object._folioPreviewProvider = _folioPreviewProvider.get();
		// The supertype's members are injected last, after all of this class's fields have been
		// assigned.
		operationBinding.injectMembers(object);
	}

}
