/*
 * Fills SignIn's injected fields for the Dagger object graph but never constructs a SignIn, which
 * needs a username, password and token passed to its constructor. attach looks up the
 * AuthenticationProvider, LibraryModel and Operation members bindings. injectMembers sets both
 * fields, then runs the Operation injection. SignIn.postConstruct passes _libraryModel to
 * setOwner, so injection has to happen before it.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of SignIn objects.
 */
public final class SignIn$$InjectAdapter 
extends Binding<SignIn> 
implements MembersInjector<SignIn> {
	private Binding<AuthenticationProvider> _authenticationProvider;
	private Binding<LibraryModel> _libraryModel;

	private Binding<Operation> supertype;

	public SignIn$$InjectAdapter() {
		// The provide key is null, so only the "members/" key is registered: the graph can inject
		// an existing SignIn but cannot create one.
		super(null, "members/com.elretor.zombie.library.operation.SignIn", 
				false, SignIn.class);
	}

	@Override
	public void attach(Linker linker) {
		_authenticationProvider = 
				(Binding<AuthenticationProvider>) linker
				.requestBinding("com.elretor.zombie.auth.AuthenticationProvider", SignIn.class);
		_libraryModel = 
				(Binding<LibraryModel>) linker
				.requestBinding("com.elretor.zombie.library.model.LibraryModel", SignIn.class);
		supertype = 
				(Binding<Operation>) linker
				.requestBinding("members/com.elretor.zombie.library.operation.Operation", SignIn.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_authenticationProvider);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(SignIn signInInstance) {
		signInInstance._authenticationProvider = _authenticationProvider.get();
		signInInstance._libraryModel = _libraryModel.get();
		// The Operation members binding fills the fields declared in Operation, once SignIn's own
		// two are set.
		supertype.injectMembers(signInInstance);
	}
}
