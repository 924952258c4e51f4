/*
 * Lets Dagger's runtime linker create and fill FolioArchive objects. attach resolves one binding
 * for each injected field, plus the field-injection binding of the Operation superclass, and
 * getDependencies reports all of them to the linker. get builds a FolioArchive through its
 * no-argument constructor and passes it to injectMembers, which copies each binding's value into
 * the matching field and then lets the Operation binding fill the inherited fields. attach has to
 * run before get or injectMembers, because every binding field stays null until it does.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.content.MediaPlaybackManager;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation which uses Dagger
 * Injection to create new instances of the {@link com.elretor.zombie.library.operation.FolioArchive} class.
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive>
    implements MembersInjector<FolioArchive>, Provider<FolioArchive>
{

  public FolioArchive$$InjectAdapter()
  {
    // The first key is used to provide instances and the "members/" key to inject fields into an
    // existing object; the false flag marks the binding as not a singleton, so each get call
    // returns a new FolioArchive.
    super("com.elretor.zombie.library.operation.FolioArchive", "members/com.elretor.zombie.library.operation.FolioArchive", false, FolioArchive.class);
  }

  private Binding<FileUtils> _fileUtils;

  private Binding<SettingsService> _settingsService;

  private Binding<AuthenticationProvider> _authenticationProvider;

  private Binding<LibraryModel> _libraryModel;

  private Binding<BackgroundExecutor> _executor;

  private Binding<DownloadManager> _downloadManager;

  private Binding<MediaPlaybackManager> _mediaPlaybackManager;

  private Binding<Operation> supertype;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker)
  {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.zombie.utils.FileUtils", FolioArchive.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.elretor.zombie.auth.AuthenticationProvider", FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.elretor.zombie.library.operation.DownloadManager", FolioArchive.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elretor.zombie.content.MediaPlaybackManager", FolioArchive.class);
    // The "members/" key asks only for field injection into Operation, not for a way to construct
    // one, since the object itself is created by this adapter.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elretor.zombie.library.operation.Operation", FolioArchive.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Every dependency goes into the members set and none into getBindings, because FolioArchive
    // is built with a no-argument constructor and receives everything through fields.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FolioArchive get()
  {
    FolioArchive result = new FolioArchive();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioArchive object)
  {
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    // Inherited Operation fields are filled last, after this class's own seven fields.
    supertype.injectMembers(object);
  }

}
