/*
 * Adds local install state to a folio descriptor, plus lists of article and section install
 * descriptors that start empty and are separate from the inherited descriptor lists.
 */
package com.elretor.zombie.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor extends FolioDescriptor
{
	public Boolean isInstalled = null;
	public Integer installedVersion = null;
	public String localStorageId = null;

	public List<ArticleInstallationDescriptor> articleInstallationDescriptors =
	        new ArrayList<ArticleInstallationDescriptor>();

	public List<SectionInstallationDescriptor> sectionInstallationDescriptors =
	    new ArrayList<SectionInstallationDescriptor>();
}
