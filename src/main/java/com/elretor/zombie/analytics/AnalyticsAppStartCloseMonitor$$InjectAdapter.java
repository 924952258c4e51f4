/*
 * Supplies AnalyticsAppStartCloseMonitor instances to the Dagger object graph. attach asks the
 * linker for the SharedPreferencesFactory binding, getDependencies reports it as a field
 * dependency, and get builds the monitor with its no-argument constructor and then fills that
 * field through injectMembers. attach must run before get or injectMembers, because both read the
 * binding it stores.
 */
package com.elretor.zombie.analytics;

import com.elretor.zombie.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link AnalyticsAppStartCloseMonitor}'s constructor
 * to set up dependency injection.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor>
        implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;


    public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
        // The true flag marks this binding as a singleton, which matches the @Singleton annotation
        // on the monitor.
        super(
            "com.elretor.zombie.analytics.AnalyticsAppStartCloseMonitor",
            "members/com.elretor.zombie.analytics.AnalyticsAppStartCloseMonitor",
            true,
            AnalyticsAppStartCloseMonitor.class);
    }


    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding(
            "com.elretor.zombie.utils.SharedPreferencesFactory",
            AnalyticsAppStartCloseMonitor.class);
    }


    @Override
    public void getDependencies(
            Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // The dependency goes into injectMembersBindings rather than getBindings because it is
        // filled into a field, not passed to the constructor.
        injectMembersBindings.add(_sharedPreferencesFactory);
    }


    @Override
    public AnalyticsAppStartCloseMonitor get() {
        AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
        injectMembers(result);
        return result;
    }


    @Override
    public void injectMembers(AnalyticsAppStartCloseMonitor object) {
        // The field has package visibility, so this adapter, which is in the same package, can
        // assign it directly.
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    }

}
