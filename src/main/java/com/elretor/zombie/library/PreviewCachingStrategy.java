/*
 * Keeps the preview provider's memory and disk caching windows centered on the visible part of a
 * cover grid. Scroll callbacks and grid layout changes both feed updateCachingWindows, which
 * collects the folios of a range of positions around the visible ones and hands them to the
 * provider. The memory window reaches 8 positions past each edge and is rebuilt whenever the first
 * visible position changes; the disk window reaches 500 positions and is rebuilt only after the
 * first position moves by 250 or more, or after a layout change clears both markers.
 */
package com.elretor.zombie.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.preview.FolioPreviewProvider;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;

import java.util.ArrayList;
import java.util.List;

public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener {
  private final CoverGridView _view;
  private final FolioPreviewProvider _previewProvider;
  
  /**
   * -1 means no window has been built yet, which forces the next update to rebuild it.
   */
  private int _lastMemoryUpdatePosition = -1;
  private int _lastDiskUpdatePosition = -1;
  
  public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider) {
    _previewProvider = previewProvider;
    _previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
    _view = view;
    // Only the layout listener is registered here; onScroll runs only once this object is also set
    // as the grid's scroll listener.
    _view.addOnLayoutChangeListener(this);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onScroll(AbsListView absListView, int firstPosition, int visiblePositions, int totalPositions) {
    updateCachingWindows(firstPosition, visiblePositions, totalPositions);
  }
  
  private void updateCachingWindows(int firstPosition, int visiblePositions, int totalPositions) {
    // An empty grid or no visible positions leaves both windows unchanged.
    if(visiblePositions > 0 && totalPositions > 0) {
      // Check to see if we should update the memory or disk caching windows
      
      if(_lastMemoryUpdatePosition != firstPosition) {
        int windowSize = 8;
        
        int lowerPosition = Math.max(0, firstPosition - windowSize);
        // Example: first 20, visible 5, total 30 gives lower 12 and upper min(29, 32) = 29.
        int upperPosition = Math.max(0, Math.min(totalPositions - 1, firstPosition + visiblePositions - 1 + windowSize));
        
        List<Folio> foliosToCacheInMemory = new ArrayList<Folio>(upperPosition - lowerPosition + 1);
        
        for(int currentPosition = lowerPosition; currentPosition <= upperPosition; currentPosition++) {
          // Each grid position holds a list of folios, so a window can add more folios than it has
          // positions; null entries are skipped.
          List<Folio> folios = (List<Folio>) _view.getItemAtPosition(currentPosition);
          
          if(folios != null) {
            foliosToCacheInMemory.addAll(folios);
          }
        }
        
        _previewProvider.setFoliosToCacheInMemory(foliosToCacheInMemory);
        
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", lowerPosition, upperPosition);
        
        _lastMemoryUpdatePosition = firstPosition;
      }
      
      // Example: after a disk update at position 100, scrolling to 349 keeps the old window and
      // scrolling to 350 rebuilds it.
      if(_lastDiskUpdatePosition == -1 || Math.abs(_lastDiskUpdatePosition - firstPosition) >= 250) {
        int windowSize = 500;
        
        int lowerPosition = Math.max(0, firstPosition - windowSize);
        int upperPosition = Math.max(0, Math.min(totalPositions - 1, firstPosition + visiblePositions - 1 + windowSize));
        
        List<Folio> foliosToCacheInMemory = new ArrayList<Folio>(upperPosition - lowerPosition + 1);
        
        for(int currentPosition = lowerPosition; currentPosition <= upperPosition; currentPosition++) {
          
          List<Folio> folios = (List<Folio>) _view.getItemAtPosition(currentPosition);
          if(folios != null) {
            foliosToCacheInMemory.addAll(folios);
          }
        }
       
        _previewProvider.setFoliosToCacheOnDisk(foliosToCacheInMemory);
        
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", lowerPosition, upperPosition);
        
        _lastDiskUpdatePosition = firstPosition;
      }
    }
  }
  
  private void invalidateCurrentCachingWindow() {
    _lastDiskUpdatePosition = -1;
    _lastMemoryUpdatePosition = -1;
  }
  
  @Override
  public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas)  {
    // Last minus first: with positions 10 to 15 showing this is 5, and with a single position
    // showing it is 0, which skips the update.
    int visiblePositions = (_view.getLastVisiblePosition() - _view.getFirstVisiblePosition());
    
    if(visiblePositions > 0) {
      // Clearing both markers forces both windows to rebuild, because the layout may have changed
      // which positions are visible even if the first one stayed the same.
      invalidateCurrentCachingWindow();
      updateCachingWindows(_view.getFirstVisiblePosition(), (_view.getLastVisiblePosition() - _view.getFirstVisiblePosition()), _view.getAdapter().getCount());
    }     
  }
}
