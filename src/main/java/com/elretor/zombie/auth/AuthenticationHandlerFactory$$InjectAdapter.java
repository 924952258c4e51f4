package com.elretor.zombie.auth;

import com.elretor.zombie.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injection code for AuthenticationHandlerFactory
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory>
                                                               implements MembersInjector<AuthenticationHandlerFactory>,
                                                                          Provider<AuthenticationHandlerFactory>
{

    /**
     * Binding for the factory's single injected field, resolved in attach.
     */
    private Binding<LibraryModel> _libraryModel;

    /** Registers the binding for AuthenticationHandlerFactory */
    public AuthenticationHandlerFactory$$InjectAdapter()
    {
        // true marks a singleton binding, matching the @Singleton annotation, so one factory and
        // its LibraryModel are shared.
        super("com.elretor.zombie.auth.AuthenticationHandlerFactory",
              "members/com.elretor.zombie.auth.AuthenticationHandlerFactory",
              true,
              AuthenticationHandlerFactory.class);
    }

    /** Requests the binding for the injected LibraryModel field */
    @Override
    public void attach(Linker linker)
    {
        // The key must match LibraryModel's fully qualified name exactly, or linking fails.
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.elretor.zombie.library.model.LibraryModel", AuthenticationHandlerFactory.class);
    }
    
    /** Dagger uses this to get all of the dependencies of this object. */
    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> memberBindings)
    {
        // LibraryModel is field-injected, not a constructor argument, so it goes in memberBindings
        // only.
        memberBindings.add(_libraryModel);
    }

    /** Builds the object and injects its members. */
    @Override
    public AuthenticationHandlerFactory get()
    {
        // The constructor takes no arguments, so the field is filled afterwards through
        // injectMembers.
        AuthenticationHandlerFactory factory = new AuthenticationHandlerFactory();
        injectMembers(factory);
        return factory;
    }

    /** Injects the dependency objects into the created AuthenticationHandlerFactory. */
    @Override
    public void injectMembers(AuthenticationHandlerFactory factory)
    {
        // Requires attach to have run first, or this throws NullPointerException.
        factory._libraryModel = _libraryModel.get();
    }
}
