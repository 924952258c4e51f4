package com.elretor.zombie.library.operation;

import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.library.model.LibraryModel;

import javax.inject.Inject;

public class SignIn extends Operation<Void> {

	/** injected authentication provider for use in calling the authenticate method. */
	@Inject	AuthenticationProvider _authenticationProvider;
	/** injected libraryModel, set as the owner of this operation. */
	@Inject LibraryModel _libraryModel;

	private String _username;
	private String _password;
	private String _token;

	/**
	 * The credentials are held until doWork passes them to the provider.
	 */
	protected SignIn(String username, String password, String token) {
		super(true);
		_username = username;
		_password = password;
		_token = token;

		_isCancelable = true;
	}

	/**
	 * Associates this operation with the library model instance.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();
		// Runs after super.postConstruct(), so _libraryModel must already be injected when this is
		// called.
		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.authenticate(_username, _password, _token);
	}
}
