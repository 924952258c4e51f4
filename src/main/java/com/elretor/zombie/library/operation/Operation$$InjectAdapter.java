/*
 * Lets Dagger both create Operation instances and inject the three fields Operation declares.
 * attach resolves bindings for OperationManager, SignalFactory and BackgroundExecutor, and
 * getDependencies reports them as members-injection dependencies. get() builds an Operation with
 * its no-argument constructor and then fills those fields through injectMembers. Subclass bindings
 * reach this one through its members key and call injectMembers to set the inherited fields.
 * attach must have run before get or injectMembers.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<Operation>} that constructs {@link Operation} instances and injects their members.
 */
@SuppressWarnings("all")
public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation>, Provider<Operation> {

    private Binding<OperationManager> _operationManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;

    public Operation$$InjectAdapter() {
        // Registers both a provide key for the generic type and a members key, so the binding can
        // supply new instances as well as inject existing ones; false means not a singleton.
        super("com.elretor.zombie.library.operation.Operation<T>", "members/com.elretor.zombie.library.operation.Operation", false, Operation.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationManager = (Binding<OperationManager>) linker.requestBinding("com.elretor.zombie.library.operation.OperationManager", Operation.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.zombie.signal.SignalFactory", Operation.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", Operation.class);

    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
    }

    @Override
    public Operation get() {
        Operation result = new Operation();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Operation object) {
        object._operationManager = _operationManager.get();
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
    }
}
