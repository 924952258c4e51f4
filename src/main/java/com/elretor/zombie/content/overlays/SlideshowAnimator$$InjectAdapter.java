/*
 * Dagger members-injection binding that fills the injected AnimatorSetFactory field of an existing
 * SlideshowAnimator. The linker calls attach first to resolve the factory binding, and
 * injectMembers depends on it, since the field is null until attach has run.
 */
package com.elretor.zombie.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

//Dagger members-injection adapter for SlideshowAnimator.
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {
	private Binding<AnimatorSetFactory> _animatorSetFactory;

	public SlideshowAnimator$$InjectAdapter() {
		super(null, "members/com.elretor.zombie.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
	}

	@Override
	public void attach(Linker linker) {
		_animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("com.elretor.zombie.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_animatorSetFactory);
	}

	@Override
	public void injectMembers(SlideshowAnimator object) {
		// Takes a value from the binding resolved in attach and writes it straight into the
		// package-visible field.
		object._animatorSetFactory = _animatorSetFactory.get();
	}
}
