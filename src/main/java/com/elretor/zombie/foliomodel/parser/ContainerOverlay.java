/*
 * Models a bindable container overlay that holds child overlays per orientation, named states and
 * events. The nested LayoutPolicy enum maps the strings "none" and "snap" to values, and
 * layoutPolicy starts as NONE. The child, state and event collections are final and created empty,
 * so callers fill them in place rather than replace them.
 */
package com.elretor.zombie.foliomodel.parser;

import com.elretor.zombie.foliomodel.BindableOverlay;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay
{
    enum LayoutPolicy
    {
        NONE("none"),
        SNAP("snap");
        
        private String _name;
        
        private LayoutPolicy(String name)
        {
            _name = name;
        }
        
        @Override
        public String toString()
        {
            return _name;
        }
        
        /**
         * Matches case-sensitively through contentEquals, so "Snap" or " snap" finds nothing; a
         * null value skips the loop and also ends in the IllegalArgumentException.
         */
        public static LayoutPolicy fromString(CharSequence value)
        {
            if (value != null)
            {
                for (final LayoutPolicy type : LayoutPolicy.values())
                {
                    if (type.toString().contentEquals(value))
                    {
                        return type;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }
    
    public LayoutPolicy         layoutPolicy = LayoutPolicy.NONE;
    public boolean              showScrollIndicators = true;
    public boolean              hiddenUntilTriggered = false;
    public boolean              circularViewEnabled = false;
    public int                  stateTransitionDuration = 500;
    public String               defaultState;
    
    public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
    public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();

    /**
     * LinkedHashMap keeps states in insertion order; each state name maps to a set of strings.
     */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
    
    public ContainerOverlay(String contentId)
    {
        super(contentId);
    }
}
