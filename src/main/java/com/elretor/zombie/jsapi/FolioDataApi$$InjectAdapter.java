/*
 * Lets the Dagger 1 object graph build the FolioDataApi singleton. attach resolves bindings for
 * the view model, the view utilities and the inherited JsApiService members, and getDependencies
 * reports them. get passes the first two to the constructor, then injects the rest. attach has to
 * run first, because get and injectMembers read the fields it fills.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi>
		implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
	private Binding<FolioViewModel> folioViewModel;
	private Binding<FolioViewUtils> folioViewUtils;
	private Binding<JsApiService> supertype;

	public FolioDataApi$$InjectAdapter() {
		super("com.elretor.zombie.jsapi.FolioDataApi", "members/com.elretor.zombie.jsapi.FolioDataApi", true,
				FolioDataApi.class);
	}

	@Override
	public void attach(Linker linker) {
		folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
				"com.elretor.zombie.folioview.model.FolioViewModel", FolioDataApi.class);
		folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
				"com.elretor.zombie.folioview.controller.FolioViewUtils", FolioDataApi.class);
		supertype = (Binding<JsApiService>) linker.requestBinding("members/com.elretor.zombie.jsapi.JsApiService",
				FolioDataApi.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(folioViewModel);
		getBindings.add(folioViewUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public FolioDataApi get() {
		// Constructor arguments come first, and members declared in JsApiService are injected only
		// afterwards, so the constructor cannot rely on them.
		FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(FolioDataApi object) {
		supertype.injectMembers(object);
	}

}
