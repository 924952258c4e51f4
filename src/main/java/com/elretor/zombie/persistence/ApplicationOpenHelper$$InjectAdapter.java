/*
 * Dagger binding that builds ApplicationOpenHelper. attach resolves the Context, UpgradeHelper and
 * supertype-members bindings; getDependencies reports Context as a construction dependency and the
 * other two as member-injection ones. get constructs with the Context, then injects members. The
 * binding fields start null, so attach must run before get or injectMembers.
 */
package com.elretor.zombie.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper>
		implements Provider<ApplicationOpenHelper>, MembersInjector<ApplicationOpenHelper> {
	private Binding<Context> contextBinding;
	private Binding<UpgradeHelper> upgradeHelperBinding;
	private Binding<OrmLiteSqliteOpenHelper> supertypeBinding;

	public ApplicationOpenHelper$$InjectAdapter() {
		// The true flag marks the binding as a singleton, matching @Singleton on the class. The
		// keys must match the strings other adapters pass to requestBinding.
		super("com.elretor.zombie.persistence.ApplicationOpenHelper", "members/com.elretor.zombie.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
	}

	@Override
	public void attach(Linker linker) {
		contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
		upgradeHelperBinding = (Binding<UpgradeHelper>) linker.requestBinding("com.elretor.zombie.persistence.UpgradeHelper", ApplicationOpenHelper.class);
		// false means the supertype need not declare @Inject members; true marks it as library
		// code for the linker.
		supertypeBinding = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(contextBinding);
		injectMembersBindings.add(upgradeHelperBinding);
		injectMembersBindings.add(supertypeBinding);
	}

	@Override
	public ApplicationOpenHelper get() {
		ApplicationOpenHelper result = new ApplicationOpenHelper(contextBinding.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ApplicationOpenHelper object) {
		object._upgradeHelper = upgradeHelperBinding.get();
		// Delegates to the supertype binding so inherited @Inject members are filled as well as
		// the helper's own field.
		supertypeBinding.injectMembers(object);
	}

}
