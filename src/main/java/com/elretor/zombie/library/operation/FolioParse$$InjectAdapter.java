/*
 * Injects the dependencies of a FolioParse operation for Dagger. attach must run first, because it
 * asks the linker for the bindings that getDependencies reports and injectMembers reads. Without
 * it both fields stay null. injectMembers fills the operation-factory field and then hands the
 * same object to the Operation members binding.
 */
package com.elretor.zombie.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger adapter for injecting FolioParse fields
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse>
        implements MembersInjector<FolioParse> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<Operation> supertype;

    public FolioParse$$InjectAdapter() {
        // A null first argument plus a "members/" key makes this binding inject fields only; it
        // never constructs FolioParse.
        super(null, "members/com.elretor.zombie.library.operation.FolioParse", false, FolioParse.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>)linker.requestBinding(
            "com.elretor.zombie.library.operation.OperationFactory", FolioParse.class);
        // The two extra flags let this request resolve even when Operation declares no injectable
        // members.
        supertype = (Binding<Operation>)linker.requestBinding(
            "members/com.elretor.zombie.library.operation.Operation", FolioParse.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FolioParse object) {
        object._operationFactory = _operationFactory.get();
        // Runs after the subclass field is set so inherited Operation fields are filled too.
        supertype.injectMembers(object);
    }
}
