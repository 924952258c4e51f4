/*
 * Dagger binding that fills AuthenticationFragment's six package-private dependency fields.
 * attach() must run first to resolve one binding per field from the linker. getDependencies() then
 * reports those bindings as member dependencies, and injectMembers() copies each binding's
 * instance into the matching field. get() builds a new fragment and injects it, and
 * injectMembers() can also be applied to a fragment that Android created itself.
 */
package com.elretor.zombie.auth;

import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment>
                                                         implements MembersInjector<AuthenticationFragment>,
                                                                    Provider<AuthenticationFragment>
{
    /**
     * Resolved bindings, null until attach() runs; each one supplies the fragment field with the
     * same name.
     */
    private Binding<LibraryModel> _libraryModel;
    private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
    private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    
    /** Registers the binding for AuthenticationFragment */
    public AuthenticationFragment$$InjectAdapter()
    {
        // The false flag makes this binding unscoped, so every get() builds a separate fragment.
        super("com.elretor.zombie.auth.AuthenticationFragment",
              "members/com.elretor.zombie.auth.AuthenticationFragment",   
              false,
              AuthenticationFragment.class);
    }
    
    // Requests the bindings for the fields of AuthenticationFragment that are
    // annotated with @Inject
    @Override
    public void attach(Linker linker)
    {
        // Each key is the fully qualified class name of the field's type, and
        // AuthenticationFragment.class identifies who requested it.
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", AuthenticationFragment.class);
        _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.elretor.zombie.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
        _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.elretor.zombie.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.zombie.utils.NetworkUtils", AuthenticationFragment.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.zombie.configuration.SettingsService", AuthenticationFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.elretor.zombie.utils.ExternalIntentHandler", AuthenticationFragment.class);
    }

    /** Dagger uses this to get all of the dependencies of this object */    
    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> memberBindings)
    {
        // All six go into memberBindings because they are field injections; the constructor takes
        // no arguments, so nothing is added to bindings.
        memberBindings.add(_libraryModel);
        memberBindings.add(_authenticationHandlerFactory);
        memberBindings.add(_authProgressDialogFactory);
        memberBindings.add(_networkUtils);
        memberBindings.add(_settingsService);
        memberBindings.add(_externalIntentHandler);
    }
    
    /** Builds the object and injects its members. */       
    @Override
    public AuthenticationFragment get()
    {
        // The no-argument constructor leaves every injected field null until injectMembers runs on
        // the next line.
        AuthenticationFragment object = new AuthenticationFragment();
        injectMembers(object);
        return object;
    }
    
    // Takes the dependency objects that Dagger has for us and sets the
    // corresponding fields in AuthenticationFragment.
    @Override
    public void injectMembers(AuthenticationFragment fragment)
    {
        // Each binding's get() supplies the instance; these bindings are only set once attach()
        // has run.
        fragment._libraryModel = _libraryModel.get();
        fragment._authenticationHandlerFactory = _authenticationHandlerFactory.get();
        fragment._authProgressDialogFactory = _authProgressDialogFactory.get();
        fragment._networkUtils = _networkUtils.get();
        fragment._settingsService = _settingsService.get();
        fragment._externalIntentHandler = _externalIntentHandler.get();
    }    
}
