/*
 * Lets the Dagger 1 object graph build DialogApi. attach looks up the bindings it needs and
 * getDependencies reports them to the graph. get constructs the object with the handler, then
 * fills in the members it inherits from JsApiService. attach must run before get or injectMembers,
 * because both read the bindings it stores.
 */
package com.elretor.zombie.jsapi;

import com.elretor.zombie.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DialogApi$$InjectAdapter extends Binding<DialogApi>
		implements MembersInjector<DialogApi>, Provider<DialogApi> {
	private Binding<ExternalIntentHandler> externalIntentHandler;
	private Binding<JsApiService> supertype;

	public DialogApi$$InjectAdapter() {
		// Registers both the provider key and the members key for DialogApi, and marks the binding
		// as a singleton.
		super("com.elretor.zombie.jsapi.DialogApi", "members/com.elretor.zombie.jsapi.DialogApi", true, DialogApi.class);
	}

	@Override
	public void attach(Linker linker) {
		externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
				"com.elretor.zombie.utils.ExternalIntentHandler", DialogApi.class);
		supertype = (Binding<JsApiService>) linker.requestBinding("members/com.elretor.zombie.jsapi.JsApiService",
				DialogApi.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(externalIntentHandler);
		injectMembersBindings.add(supertype);
	}

	@Override
	public DialogApi get() {
		DialogApi result = new DialogApi(externalIntentHandler.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DialogApi object) {
		supertype.injectMembers(object);
	}

}
