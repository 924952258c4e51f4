package com.elretor.zombie.foliomodel;

/**
 * Binds all overlays that match a specific attribute to an action.
 * Binding looks like:
 * <matchOverlays targets="{:id_expression:}" attr="{:attribute:}" value="{:value:}"><!-- on click -->
 * 	<play/>
 * </matchOverlays>
 */
public class MatchOverlayBinding implements IOverlayBinding {
	/**
	 * There are no defaults: every field, including target and the matched attribute and value,
	 * stays null until assigned.
	 */
	public String target;
	public String attributeToMatch;
	public String valueToMatch;
	/**
	 * Attribute to set when there is a match.
	 */
	public String attributeToSet;
	/**
	 * Value of attribute set when there is a match.
	 */
	public String valueToSetIfMatch;
	
	/**
	 * Value of attribute set when there is no match.
	 */
	public String valueToSetIfNoMatch;
}
