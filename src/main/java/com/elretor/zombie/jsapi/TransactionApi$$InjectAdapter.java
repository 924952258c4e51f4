/*
 * Wires TransactionApi for Dagger: attach looks up bindings for the five injected services and for
 * the members of JsApiService, getDependencies reports them to the graph, and get builds an
 * instance with the no-argument constructor and then calls injectMembers. attach must run before
 * get or injectMembers, because until then every binding field is null. injectMembers fills
 * TransactionApi's own fields first and then passes the object to the JsApiService members
 * binding.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.OperationFactory;
import com.elretor.zombie.library.operation.OperationManager;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public  final class TransactionApi$$InjectAdapter extends Binding<TransactionApi> implements MembersInjector<TransactionApi>, Provider<TransactionApi> {

  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationManager> _operationManager;
  private Binding<BackgroundExecutor> _executor;

  private Binding<JsApiService> supertype;

  public TransactionApi$$InjectAdapter() {
    // The first key serves provider lookups and the second serves members-only injection; true
    // marks the binding as a singleton, matching @Singleton on TransactionApi.
    super("com.elretor.zombie.jsapi.TransactionApi", "members/com.elretor.zombie.jsapi.TransactionApi", true, TransactionApi.class);
  }

  /**
   * Notifies this binding where its dependencies are. This binding may query its dependencies during
   * {@link #attach} and {@link #get}.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
        _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.zombie.library.operation.OperationFactory", TransactionApi.class);
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.elretor.zombie.auth.AuthenticationProvider", TransactionApi.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", TransactionApi.class);
        _operationManager = (Binding<OperationManager>) linker.requestBinding("com.elretor.zombie.library.operation.OperationManager", TransactionApi.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", TransactionApi.class);

        // The members key asks only for JsApiService's injectable fields, not for a way to
        // construct it, because the instance is created here.
        supertype = (Binding<JsApiService>) linker.requestBinding("members/com.elretor.zombie.jsapi.JsApiService", TransactionApi.class, false, true);
  }

  /**
   * Adds all of the binding's dependencies to {@code injectMembersBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_libraryOperationFactory);
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_executor);

        // The superclass members binding is listed too, so the graph links JsApiService's fields
        // together with these.
        injectMembersBindings.add(supertype);
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override public TransactionApi get() {
    TransactionApi result = new TransactionApi();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(TransactionApi object) {
        object._libraryOperationFactory = _libraryOperationFactory.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        object._operationManager = _operationManager.get();
        object._executor = _executor.get();

    // JsApiService's own @Inject fields are filled here, so an instance returned by get is fully
    // injected.
    supertype.injectMembers(object);
  }

}
