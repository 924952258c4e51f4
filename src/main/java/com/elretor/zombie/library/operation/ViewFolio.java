package com.elretor.zombie.library.operation;

import com.elretor.zombie.library.FolioOpenController;
import com.elretor.zombie.model.Folio;

import javax.inject.Inject;

/**
 * Operation for viewing a Folio.
 * 
 * <p>
 * The Folio is set as the owner of this operation and is opened through the {@link FolioOpenController}.
 */
public class ViewFolio extends Operation<Void> {

	@Inject
	FolioOpenController _folioOpenController;

	Folio _folio;

	/**
	 * The folio becomes the owner in postConstruct, not here.
	 */
	protected ViewFolio(Folio folio) {
		super(false);

		_folio = folio;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {
		// All of the opening work is delegated to the controller.
		_folioOpenController.openFolio(_folio);
	}
}
