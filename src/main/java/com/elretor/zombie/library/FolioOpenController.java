package com.elretor.zombie.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.folioview.FolioActivity;
import com.elretor.zombie.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class encapsulates the logic for whether or not
 * a given folio should be auto-opened. It also provides
 * simple helper method for opening folios.
 */
@Singleton
public class FolioOpenController {
  /**
   * Filled by member injection after construction, so it is null inside the constructor.
   */
  @Inject
  SettingsService _settingsService;
  
  /**
   * A null value means not read yet; after the first call it caches the setting for the
   * singleton's lifetime.
   */
  private Boolean _autoOpenConfig = null;

  @Inject
  public FolioOpenController() {
  }
  
  /**
   * Encapsulates the logic of when we should open a folio upon
   * completion of a download.
   * 
   * returns - true, if the folio is viewable and the AutoOpenFolioAfterDownload
   * configuration item is true. Returns false otherwise.
   */
  public boolean canAutoOpenFolio(Folio folio) {
    if(_autoOpenConfig == null) {
      _autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
      
      // A missing setting is treated as false, so auto-open stays off unless it is set explicitly.
      if(_autoOpenConfig == null) {
        _autoOpenConfig = false;
      }
    }
    
    // The setting is checked first, so folio.isViewable() is only called when auto-open is on.
    return _autoOpenConfig && folio.isViewable(); 
  }

  /**
   * Open folio using FolioActivity.
   * 
   * @param folio
   */
  public void openFolio(Folio folio) {
    // Folios can only open from a foreground activity; with none the request is logged and
    // dropped.
    Activity currentActivity = MainApplication.getCurrentActivity();
    
    if(currentActivity != null) {
      Intent intent = new Intent(currentActivity, FolioActivity.class);
      intent.putExtra("folioId", folio.getId());
      // REORDER_TO_FRONT brings an already running FolioActivity to the front instead of stacking
      // another one.
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      currentActivity.startActivity(intent);
    } else {
      DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
    }
  }
  
  /**
   * Open an AFT that doesn't have a Folio model associated with it.
   * 
   * @param folioDirectory
   */
  public void openFolio(File folioDirectory) {
    Activity currentActivity = MainApplication.getCurrentActivity();

    if (currentActivity != null) {
      Intent intent = new Intent(currentActivity, FolioActivity.class);
      // This extra carries the directory as a file Uri, where the other overload sends only a
      // folio id.
      intent.putExtra("folio_dir", Uri.fromFile(folioDirectory));
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      currentActivity.startActivity(intent);
    } else {
      DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
    }
  }
}
