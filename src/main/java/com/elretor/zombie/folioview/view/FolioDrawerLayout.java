package com.elretor.zombie.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Root of the folio screen: the folio view as content and the table of contents as a drawer.
 */
public class FolioDrawerLayout extends DrawerLayout {

    public FolioDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A drawer listener that also hears when a closed drawer starts to open, by a drag or by
     * openDrawer.
     */
    public static abstract class DpsDrawerListener extends DrawerLayout.SimpleDrawerListener {
        private float _lastOffset = 0f;

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Fires only on the step from fully closed (offset 0) to open. Sliding back to 0 arms
            // it again, so 0, 0.1 and 0.3 fire once.
            if (_lastOffset == 0f && slideOffset > 0f) {
                // The gravity comes from the drawer view's layout params.
                onDrawerOpening(((DrawerLayout.LayoutParams) drawerView.getLayoutParams()).gravity);
            }
            _lastOffset = slideOffset;
        }

        /**
         * A closed drawer with this gravity starts to open.
         */
        public void onDrawerOpening(int drawerGravity) {
        }
    }
}
