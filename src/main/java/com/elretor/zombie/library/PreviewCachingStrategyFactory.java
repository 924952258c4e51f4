/*
 * Singleton that builds a PreviewCachingStrategy for a given cover grid and shares its injected
 * FolioPreviewProvider with each strategy it creates.
 */
package com.elretor.zombie.library;

import com.elretor.zombie.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreviewCachingStrategyFactory {
  @Inject
  FolioPreviewProvider _folioPreviewProvider;
  
  public PreviewCachingStrategy create(CoverGridView coverGridView) {
    return new PreviewCachingStrategy(coverGridView, _folioPreviewProvider);
  }
  
  @Inject
  public PreviewCachingStrategyFactory() {
    
  }
}
