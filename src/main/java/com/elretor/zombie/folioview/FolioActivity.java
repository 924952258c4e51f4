package com.elretor.zombie.folioview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.folioview.controller.FolioBackStackManager;
import com.elretor.zombie.folioview.controller.FolioViewController;
import com.elretor.zombie.folioview.controller.HudViewController;
import com.elretor.zombie.folioview.controller.ViewControllerFactory;
import com.elretor.zombie.folioview.gesture.FolioViewGestureDetector;
import com.elretor.zombie.folioview.gesture.FolioViewGestureListener;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.folioview.view.FolioDrawerLayout;
import com.elretor.zombie.foliomodel.parser.FolioReaderException;
import com.elretor.zombie.foliomodel.parser.FolioXmlReader;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.FolioParse;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.library.operation.OperationFactory;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.FolioFactory;
import com.elretor.zombie.model.vo.ArticleDescriptor;
import com.elretor.zombie.model.vo.ArticleInstallationDescriptor;
import com.elretor.zombie.model.vo.FolioDescriptor;
import com.elretor.zombie.utils.DeviceUtils;
import com.elretor.zombie.utils.DpsActivity;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * The reading screen. Opens the folio named by the "folioId" extra (or the library folio kept in
 * the "folio_dir" folder, else a folio made for that folder), builds the folio controller with its
 * drawer, HUD and back stack, starts parsing the article manifests around the reading position, and
 * feeds the folio view's touches to the central gesture detector. The back stack and the parse outlive a rotation of the same folio.
 */
public class FolioActivity extends DpsActivity {

    @Inject LibraryModel _libraryModel;
    @Inject FolioViewModel _folioViewModel;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _backgroundExecutor;
    @Inject DeviceUtils _deviceUtils;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject FolioViewGestureListener _gestureListener;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject FolioFactory _folioFactory;

    private Folio _folio = null;
    private HudViewController _hud = null;
    private FolioViewController _folioViewController = null;
    private FolioBackStackManager _backStack = null;
    private FolioParse _folioParse = null;
    private Uri _folioDir = null;

    public FolioActivity() {
        // Injected in the constructor so every field is set before onCreate reads it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null on a fresh start. Otherwise it is the array from onRetainNonConfigurationInstance:
        // folio, back stack, parse and folder, in that order.
        Object[] retained = (Object[]) getLastNonConfigurationInstance();
        // The folder is kept only when no folio id is given, so only folder folios are matched
        // against the retained array by folder.
        if (getIntent().getStringExtra("folioId") == null) {
            _folioDir = getIntent().getParcelableExtra("folio_dir");
        }
        // Each lookup makes a folder folio anew. Reusing the retained one keeps a rotation on the
        // same object, so the back stack and the parse carry over. A different folder falls back
        // to the lookup.
        _folio = retained != null && _folioDir != null && _folioDir.equals(retained[3]) ? (Folio) retained[0] : findFolio(getIntent());
        // With no folio the activity ends at once. The lifecycle methods below check _folio or
        // _hud, which stay null.
        if (_folio == null) {
            finish();
            return;
        }

        // The table of contents reads the current folio while the view is inflated.
        _folioViewModel.setCurrentFolio(_folio);
        _folioViewModel.setCurrentOrientation(_deviceUtils.getCurrentOrientation());
        _deviceUtils.setRequestedOrientation(this, _folioViewModel.getOrientationToRequest(), true);

        // The HUD requests the action bar, which has to happen before the content is set.
        _hud = _controllerFactory.createHudViewController(this, _folio);
        _folioViewController = _controllerFactory.createFolioController(_folio, this);
        // The folio controller's view is the whole content. onBackPressed casts it to
        // FolioDrawerLayout.
        setContentView(_folioViewController.getView());

        // Identity, not equality: the back stack and the parse carry over only for the very folio
        // object they were made for.
        if (retained != null && retained[0] == _folio) {
            _backStack = (FolioBackStackManager) retained[1];
            _folioParse = (FolioParse) retained[2];
        } else {
            _backStack = _controllerFactory.createBackStackManager(_folio);
            // Parsing starts at the article in focus, the reading position.
            _folioParse = _operationFactory.createFolioParse(_folio, _folio.getScrollPosition().getFocusIndex());
            try {
                // The parse was just created, so a second start is only logged.
                _folioParse.start(_backgroundExecutor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Folio parse started twice: %s", e.getMessage());
            }
        }

        findViewById(R.id.folio).setOnTouchListener(_touchListener);
        _hud.showHud();
    }

    /**
     * Resolves the folio to open; null when there is none.
     */
    private Folio findFolio(Intent intent) {
        String folioId = intent.getStringExtra("folioId");
        // An id wins. The folder extra is then not looked at, even if the id yields no folio.
        if (folioId != null) {
            return _libraryModel.getFolios().get(folioId);
        }
        Uri folioDir = intent.getParcelableExtra("folio_dir");
        if (folioDir != null) {
            File dir = new File(folioDir.getPath());
            for (Folio folio : _libraryModel.getFolios().values()) {
                // A folder that is a library folio's root opens that folio rather than a new one.
                if (dir.equals(folio.getRoot())) {
                    return folio;
                }
            }
            Folio folio = createFolderFolio(dir);
            if (folio != null) {
                return folio;
            }
        }
        DpsLog.e(DpsLogCategory.FOLIO_VIEW, "No folio to open for %s", intent);
        return null;
    }

    /**
     * A folder no library folio has is one article's root: its folio is made from the article's
     * Folio.xml, installed as the folder is, and kept out of the library and its database. Null when
     * the Folio.xml can't be read.
     */
    private Folio createFolderFolio(File dir) {
        ArticleDescriptor manifest;
        try {
            // A missing or unreadable Folio.xml yields null, so findFolio logs and the activity
            // finishes.
            manifest = _folioXmlReader.readArticleFolioXml(new FileInputStream(new File(dir, "Folio.xml")), dir, false);
        } catch (FileNotFoundException | FolioReaderException e) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Unable to read the article in %s", dir);
            return null;
        }
        ArticleInstallationDescriptor article = new ArticleInstallationDescriptor();
        article.id = manifest.id;
        // The folder's article is the folio's only article, at index 0.
        article.index = 0;
        article.root = dir;
        article.orientations = manifest.orientations;
        // Marked installed since its files already sit in the folder.
        article.isInstalled = true;
        FolioDescriptor descriptor = new FolioDescriptor();
        // The absolute path serves as the id, one per folder.
        descriptor.id = dir.getAbsolutePath();
        descriptor.targetDimensions = manifest.targetDimensions;
        descriptor.formatVersion = manifest.formatVersion;
        descriptor.targetViewerVersion = manifest.targetViewerVersion;
        descriptor.articleDescriptors.add(article);
        Folio folio = _folioFactory.createFolio(descriptor);
        // A failed unpersist is only logged; the folio is still opened.
        try {
            // once unpersisted, the folio and its parts are never written
            folio.unpersist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to keep %s out of the database", folio);
        }
        return folio;
    }

    /**
     * The activity is brought to the front for any folio; another folio than the one shown
     * rebuilds it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent for the folio on screen changes nothing. A folder no library folio has is
        // made anew by findFolio, so it never matches and always rebuilds.
        if (_folio == null || findFolio(intent) != _folio) {
            if (_folioParse != null) {
                // recreate() goes the configuration-change way, where onDestroy skips the cancel,
                // so the old parse is cancelled here.
                _folioParse.cancel();
            }
            // With no folder retained, the new instance can't reuse the old folio by folder and
            // looks up the new intent instead.
            _folioDir = null;
            // The recreated instance reads its extras from this intent.
            setIntent(intent);
            recreate();
        }
    }

    /**
     * Touches no child consumed go to the central detector in screen coordinates, the ones web
     * views forward in.
     */
    private final View.OnTouchListener _touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A copy is moved, so the original event stays as the view received it.
            MotionEvent screenEvent = MotionEvent.obtain(event);
            // Adds the view's screen offset. A touch at local x 20 in a view whose left edge is at
            // screen x 100 becomes x 120.
            screenEvent.offsetLocation(event.getRawX() - event.getX(), event.getRawY() - event.getY());
            _gestureDetector.onTouchEvent(screenEvent);
            // A cancel also reaches the listener directly, besides going through the detector.
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                _gestureListener.onCancel();
            }
            // The copy from obtain() is returned here; the original belongs to the framework.
            screenEvent.recycle();
            // Consuming every event, ACTION_DOWN included, keeps the rest of each gesture coming
            // to this listener.
            return true;
        }
    };

    /**
     * A single tap nothing else took shows or hides the HUD.
     */
    public void toggleHud() {
        if (_hud.hudIsVisible()) {
            _hud.hideHud();
        } else {
            _hud.showHud();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes an open table of contents first, then returns through the saved reading
     * positions, then leaves the folio.
     */
    @Override
    public void onBackPressed() {
        FolioDrawerLayout drawer = (FolioDrawerLayout) _folioViewController.getView();
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else if (_backStack.canGoToPreviousReadingPosition()) {
            _backStack.goBackToLastSavedLocation();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Indexes read back in onCreate: 0 folio, 1 back stack, 2 parse, 3 folder (null for a
        // folio opened by id). Nothing is kept when no folio opened.
        return _folio == null ? null : new Object[] { _folio, _backStack, _folioParse, _folioDir };
    }

    /**
     * The activity in front receives the gestures.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (_folio != null) {
            // An activity that found no folio never becomes the gesture target.
            _gestureListener.setActivity(this);
        }
    }

    @Override
    protected void onPause() {
        // Null when onCreate ended without a folio.
        if (_hud != null) {
            _hud.stopHudTimer();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (_folio != null) {
            _hud.stopHudTimer();
            _folioViewController.onDestroy();
            // Across a configuration change the parse passes to the next instance through the
            // retained array. It is cancelled only when the activity goes for good.
            if (!isChangingConfigurations()) {
                _folioParse.cancel();
            }
        }
        super.onDestroy();
    }
}
