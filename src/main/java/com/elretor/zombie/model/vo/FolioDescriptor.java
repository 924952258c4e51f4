/*
 * Holds a folio's metadata together with the descriptors of its articles and sections, as public
 * fields. Scalar fields start null to mean unset, while the two lists start empty, so the
 * descriptor can be filled piece by piece. It is Serializable, so every non-null field value,
 * including list elements, must be serializable too.
 */
package com.elretor.zombie.model.vo;

import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.foliomodel.TargetDimension;
import com.elretor.zombie.model.DistributionState;
import com.elretor.zombie.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class mirrors the folio descriptor in the folio format.
 */

public class FolioDescriptor implements Serializable
{
	/**
	 * A primitive that defaults to false, unlike the nullable fields around it.
	 */
	public boolean updateOnly = false; 
	public String id = null;
	public Version formatVersion = null;
	public Version targetViewerVersion = null;
	public SupportedOrientations orientation = null;
	public Boolean isRightBinding = null;
	public TargetDimension targetDimensions = null;
	public Date date = null;
	public Date lastUpdated = null;
	public File root = null;
	/**
	 * Both lists start empty rather than null, so callers can add to them without a null check.
	 */
	public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
	public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
	public String magazineTitle = null;
	public String folioNumber = null;
	public String description = null;
	public String storeDescription = null;
	public String issueTitle = null;
	public String subpath = null;
	public String filter = null;
	public Date coverDate = null;
	public String productId = null;
	public Boolean isFree = null;
	public Integer serverVersion = null;
	public Boolean hasSections = null;
    public Long downloadSize = null;
    public DistributionState distributionState = null;
    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;
    public String issueId = null;
    public String price = null;
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;
    public String entitlementType = null;
    public String subscriberId = null;
    public String subscriberType = null;
}
