/*
 * Dagger 1 static injection for BaseFolioDownload: attach resolves the PersistenceManager binding,
 * and inject then stores its instance in the class's static field, shared by every download.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for {@code BaseFolioDownload} which uses static field injection.
 */
public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
	private Binding<PersistenceManager> _persistenceManager;

	public BaseFolioDownload$$StaticInjection() {
	}

	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.zombie.persistence.PersistenceManager", BaseFolioDownload.class);
	}

	@Override
	public void inject() {
		// Assigns to the static field, so each later inject call replaces the shared instance.
		BaseFolioDownload._persistenceManager = _persistenceManager.get();
	}
}
