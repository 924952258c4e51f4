/*
 * Registers a purchase receipt with the entitlement service, then records the folio's new
 * entitlement and saves the folio. postConstruct makes the folio the owner of the operation.
 */
package com.elretor.zombie.library.operation;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.entitlement.EntitlementService;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.vo.FolioDescriptor;
import com.elretor.zombie.purchasing.Product;
import com.elretor.zombie.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * An {@link Operation} that registers a receipt with the entitlement service once a purchase is
 * complete and updates the local database.
 */
public class RegisterReceipt extends Operation<Void> {

    @Inject
    EntitlementService _entitlementService;

    private Receipt _receipt;
    private Folio _folio;

    protected RegisterReceipt(Folio folio, Receipt r) {
        super(true);
        this._folio = folio;
        this._receipt = r;
    }

    /**
     * Runs after injection; the base setup comes first and the folio then becomes the owner.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_folio);
    }

    /**
     * Subscription receipts are registered without a folio ID, and others with one. The descriptor
     * records "subscription" or "receipt" to match. A failure to save is only logged, so it does
     * not fail the operation.
     */
    @Override
    protected void doWork() throws Throwable {
        if(_receipt.type == Product.Type.SUBSCRIPTION) {
            _entitlementService.registerSubscriptionReceipt(_receipt);
        } else {
            _entitlementService.registerReceipt(_folio.getId(), _receipt);
        }
        FolioDescriptor desc = new FolioDescriptor();
        desc.id = _folio.getId();
        desc.entitlementType = _receipt.type== Product.Type.SUBSCRIPTION? "subscription": "receipt";
        _folio.updateWith(_key, desc);
        try {
            _folio.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }

}
