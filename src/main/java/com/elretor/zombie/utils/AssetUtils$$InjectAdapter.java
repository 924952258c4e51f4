/*
 * Dagger binding that builds AssetUtils through its Context constructor. attach() resolves the
 * Context binding, getDependencies() registers it as a constructor dependency, and get() passes
 * the resolved Context in. The true flag marks the binding as a singleton, in line with the
 * @Singleton class.
 */
package com.elretor.zombie.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection through the constructor of AssetUtils.
 *
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {

	private Binding<Context> context;


	public AssetUtils$$InjectAdapter() {
		super("com.elretor.zombie.utils.AssetUtils", "members/com.elretor.zombie.utils.AssetUtils", true, AssetUtils.class);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
	}


	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(context);
	}


	@Override
	public AssetUtils get() {
		AssetUtils result = new AssetUtils(context.get());
		return result;
	}

}
