/*
 * Lets Dagger fill the dependencies of an ArticleParse built elsewhere with its own constructor
 * arguments; this binding only injects members and does not construct instances. attach resolves
 * five field bindings plus the members binding of the Operation superclass. injectMembers assigns
 * the five fields and then passes the same object to that superclass binding, so inherited fields
 * are filled too. Every dependency is a members-injection need, so getDependencies adds nothing to
 * getBindings.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.foliomodel.parser.FolioXmlReader;
import com.elretor.zombie.logging.LoggingService;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.elretor.zombie.library.operation.ArticleParse}.
 *
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse> {
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> operationBinding;

  public ArticleParse$$InjectAdapter() {
    // A null provide key means the graph cannot hand out an ArticleParse itself. NOT_SINGLETON is
    // set because each operation is its own instance.
    super(null, "members/com.elretor.zombie.library.operation.ArticleParse", NOT_SINGLETON, ArticleParse.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.elretor.zombie.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.elretor.zombie.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.zombie.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.zombie.persistence.PersistenceManager", ArticleParse.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elretor.zombie.logging.LoggingService", ArticleParse.class);
    // The members/ prefix makes this resolve to Operation's field injector rather than to a
    // provider of Operation objects.
    operationBinding = (Binding<Operation>) linker.requestBinding("members/com.elretor.zombie.library.operation.Operation", ArticleParse.class, false, true);
  }

  /**
   * Used internally gather all dependencies of the given class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings go into injectMembersBindings, because none of them is needed to call a
    // constructor.
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(operationBinding);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * optionally including fields from super class(es) and optionally invoking
   * {@code @Inject} annotated methods in the given instance.
   */
  @Override
  public void injectMembers(ArticleParse object) {
    // Fields are assigned directly, so they must stay visible within this package.
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._loggingService = _loggingService.get();
    // Runs after this class's own fields are set and fills the fields that Operation declares for
    // injection.
    operationBinding.injectMembers(object);
  }
}
