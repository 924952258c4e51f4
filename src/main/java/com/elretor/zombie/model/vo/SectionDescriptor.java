package com.elretor.zombie.model.vo;

import java.io.Serializable;

/**
 * This class mirrors the section descriptor in the folio format.
 */

public class SectionDescriptor implements Serializable
{
	/**
	 * Only a name and a server version are held for a section; both stay null until set.
	 */
	public String name = null;
	public Integer serverVersion = null;
}
