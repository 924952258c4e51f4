/*
 * Lays out one row of CoverView children side by side. onMeasure splits the width equally among
 * the columns after subtracting the gaps and equal left and right padding. It measures every cover
 * at that width and uses the tallest cover plus the vertical spacing as the row height. onLayout
 * then places the covers from the left, aligned to the bottom above that spacing. The column count
 * is fixed when the group is built, so a different count needs a new group.
 */
package com.elretor.zombie.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.zombie.R;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.library.preview.FolioPreviewProvider;
import com.elretor.zombie.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

public class CoverGroup extends ViewGroup {
    private List<CoverView> _coverViews;
    private int _numColumns;
    private FolioPreviewProvider _previewProvider;
    private final int _verticalSpacing;
    private final int _horizontalSpacing;
    private final int _paddingRight;
    private final int _paddingLeft;
    private Dimension _coverDimension = new Dimension(0, 0);
    private int _coverWidth = 0;

    public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing,
                      PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator, FolioPreviewProvider previewProvider){
        super(context);
        _numColumns = numColumns;
        _coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = previewProvider;
        _horizontalSpacing = horizontalSpacing;
        _verticalSpacing = verticalSpacing;
        // The padding on each side equals the horizontal gap; with 3 columns that makes 4 gaps
        // across the row.
        _paddingLeft = horizontalSpacing ;
        _paddingRight = horizontalSpacing ;

        for(int i=0; i < numColumns; i++){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One CoverView is inflated per column, and every one shares the same priority
            // generator.
            CoverView child = (CoverView) inflater.inflate(R.layout.cover_view,null);
            child.setLoadPriorityGenerator(priorityGenerator);
            _coverViews.add(child);
            addView(child);
        }
    }

    public CoverView getCoverView(int index){
        return _coverViews.get(index);
    }

    public int getNumColumns(){
        return _numColumns;
    }

    public int getCoverWidth(){
        return _coverWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int xCoord = _paddingLeft;

        for(int i=0; i < _numColumns; i++){
            CoverView coverView = getCoverView(i);
            // Covers are bottom-aligned: a cover shorter than the tallest is pushed down so that
            // every cover ends _verticalSpacing above the group's bottom edge.
            coverView.layout(xCoord, getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing, coverView.getMeasuredWidth() + xCoord, getMeasuredHeight() - _verticalSpacing);

            // The position advances by the shared cover width, not by each child's own measured
            // width.
            xCoord += (_coverWidth + _horizontalSpacing);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = (int)MeasureSpec.getSize(widthMeasureSpec);
        // For example, 1000 px wide with 3 columns and 20 px spacing gives (1000 - 40 - 20 - 20) /
        // 3 = 306 px; integer division drops the remainder.
        _coverWidth = ((totalWidth - (_horizontalSpacing * (_numColumns - 1)) - _paddingLeft - _paddingRight) / _numColumns);

        if(_coverDimension.width != _coverWidth){
            _previewProvider.setPortraitWidthToCache(_coverWidth);
        }

        int height = 0;

        for(int i=0; i < _numColumns; i++){
            CoverView coverView = getCoverView(i);
            coverView.setCoverWidth(_coverWidth);
            // forceLayout makes the following measure call do a full pass even when the spec
            // matches the last one, so the cover width set just above takes effect.
            coverView.forceLayout();
            // The width is exact and the height is unspecified, so each cover picks its own height
            // for that width.
            coverView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            if(coverView.getMeasuredHeight() > height){
                height = coverView.getMeasuredHeight();
            }
        }

        // The height adds one vertical spacing below the tallest cover, matching the gap that
        // onLayout leaves.
        setMeasuredDimension(totalWidth, height + _verticalSpacing);
    }
}
