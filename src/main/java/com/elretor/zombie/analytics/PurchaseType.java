/*
 * Maps each analytics purchase type to two spellings: the reported name from toString and the
 * notation the folio model uses. Lookups go from either spelling back to a constant.
 */
package com.elretor.zombie.analytics;

import com.elretor.zombie.model.Folio;

/**
 * Used for analytics purchase type.
 *
 */
public enum PurchaseType {

	/**
	 * UNKNOWN has null for both spellings, so neither lookup can match it. It serves only as the
	 * fallback of getPurchaseType.
	 */
	SINGLE("single", "receipt"), SUBSCRIPTION("subscription", "subscription"), FREE("free", "free"), EXTERNAL("external", "integrator"), PROMOTION("promotion", "promotion"), OTHER("other", "other"), UNKNOWN(null, null);

	String _purchaseType;
	String _viewerPurchaseTypeNotation;

	private PurchaseType(String purchaseType, String viewerPurchaseTypeNotation) {
		_purchaseType = purchaseType;
		_viewerPurchaseTypeNotation = viewerPurchaseTypeNotation;
	}

	public String toString() {
		return _purchaseType;
	}

	/**
	 * Folio uses same purchase type but with a different naming. This method
	 * returns that name
	 */
	public String getViewerPurchaseTypeNotation() {
		return _viewerPurchaseTypeNotation;
	}

	public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
		// A free folio reports FREE whatever its entitlement says; otherwise an entitlement of
		// "receipt", for example, gives SINGLE.
		return folio.isFree() ? FREE : getPurchaseType(folio.getEntitlementType());
	}

	/**
	 * Folio uses same purchase type but with a different naming
	 */
	public static PurchaseType getPurchaseType(String viewerNotation) {
		for (PurchaseType purchaseType : PurchaseType.values()) {
			// UNKNOWN is skipped because calling equals on its null notation would throw.
			if (purchaseType != PurchaseType.UNKNOWN && purchaseType.getViewerPurchaseTypeNotation().equals(viewerNotation)) {
				return purchaseType;
			}
		}
		return PurchaseType.UNKNOWN;
	}

	public static PurchaseType fromString(String purchaseType) {
		if (purchaseType != null) {
			purchaseType = purchaseType.trim();
			for (PurchaseType tempPurchaseType : PurchaseType.values()) {
				if (purchaseType.equalsIgnoreCase(tempPurchaseType.toString())) {
					return tempPurchaseType;
				}
			}
		}
		// Matching ignores case and surrounding whitespace, so " Free " gives FREE; null or
		// unmatched input returns null rather than UNKNOWN.
		return null;
	}
}
