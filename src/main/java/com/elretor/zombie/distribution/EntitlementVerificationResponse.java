package com.elretor.zombie.distribution;

import com.elretor.zombie.model.vo.FolioDescriptor;

/**
 * The distribution server's answer to a download entitlement check: the folio's current download data and the nonce
 * that acknowledges the completed download.
 */
public class EntitlementVerificationResponse
{
    /**
     * Both fields are non-null whenever DistributionXmlParser returns this object.
     */
    public FolioDescriptor folioDescriptor = null;
    public String downloadCompleteNonce = null;
}
