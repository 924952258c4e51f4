/*
 * Builds SectionUpdate objects and fills their injected fields for the Dagger object graph. attach
 * looks up a FolioFactory binding and the members binding of BaseSectionDownload. getDependencies
 * reports both bindings to the linker. get and injectMembers then set _folioFactory and hand the
 * superclass fields to that superclass binding. attach must run first, since both binding fields
 * stay null until it does.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides SectionUpdate objects and injects their members.
 */
public final class SectionUpdate$$InjectAdapter 
extends Binding<SectionUpdate> 
implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
	private Binding<FolioFactory> _folioFactory;

	private Binding<BaseSectionDownload> supertype;

	public SectionUpdate$$InjectAdapter() {
		// The first key lets the graph construct a SectionUpdate, the "members/" key lets it
		// inject an existing one, and false marks the binding as not a singleton.
		super("com.elretor.zombie.library.operation.SectionUpdate", "members/com.elretor.zombie.library.operation.SectionUpdate", false, SectionUpdate.class);
	}

	@Override
	public void attach(Linker linker) {
		_folioFactory = 
				(Binding<FolioFactory>) linker
				.requestBinding("com.elretor.zombie.model.FolioFactory", SectionUpdate.class);
		supertype = 
				(Binding<BaseSectionDownload>) linker
				.requestBinding("members/com.elretor.zombie.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_folioFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public SectionUpdate get() {
		SectionUpdate newSectionUpdate = new SectionUpdate();
		injectMembers(newSectionUpdate);
		return newSectionUpdate;
	}

	@Override
	public void injectMembers(SectionUpdate sectionUpdateInstance) {
		sectionUpdateInstance._folioFactory = _folioFactory.get();
		// The superclass binding fills the fields declared in BaseSectionDownload, which this
		// adapter does not set itself.
		supertype.injectMembers(sectionUpdateInstance);
	}
}
