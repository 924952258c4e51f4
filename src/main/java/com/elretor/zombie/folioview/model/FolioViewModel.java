package com.elretor.zombie.folioview.model;

import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.foliomodel.SupportedOrientations;
import com.elretor.zombie.foliomodel.VideoOverlay;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.ChangeSignalMessage;
import com.elretor.zombie.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The main runtime model for the Folio Reader.
 */
@Singleton
public class FolioViewModel {
    /**
     * Volatile fields are read without the object lock in getOrientationToRequest; setters still
     * synchronize.
     */
    private volatile Folio _currentFolio = null;
    private volatile float _currentFolioAnchorScale = 1.0f;
    private volatile Orientation _currentOrientation = null;

    /**
     * Cache keyed by Overlay identity or equality; cleared whenever the folio changes, so view
     * models never outlive their folio.
     */
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<>();
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;
    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;

    private OverlayBindingActionService _bindingService;

    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        _bindingService = bindingService;
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    /**
     * Sets the Folio that the UI should display
     * @param folio The Folio to set.  If it differs from the current Folio (null included),
     * a change signal is dispatched. Otherwise, no signal will be dispatched.
     */
    public synchronized void setCurrentFolio(Folio folio) {
        // Pass the new folio on to the binding service
        _bindingService.setCurrentFolio(folio);

        // Release old overlay resources
        synchronized (_currentOverlays) {
            // Runs only on an actual change, so setting the same folio again keeps cached view
            // models and listeners.
            if (_currentFolio != null && _currentFolio != folio) {
                // Drops every listener on the outgoing folio and its articles so they do not keep
                // firing for content no longer shown.
                _currentFolio.getScrollPositionChangedSignal().removeAll();

                for (final Article article : _currentFolio.getArticles()) {
                    article.getScrollPositionChangedSignal().removeAll();
                }

                _currentOverlays.clear();
            }
        }

        // Dispatch the folio change signal
        ChangeSignalMessage<Folio> changeMsg = null;
        if (_currentFolio != folio) {
            // The message is built before _currentFolio is overwritten so it can carry the old
            // value.
            changeMsg = new ChangeSignalMessage<Folio>(_currentFolio, folio, this);
        }

        _currentFolio = folio;
        // Every folio set, even the same one, resets the anchor scale to 1.0.
        _currentFolioAnchorScale = 1.0f;

        if (changeMsg != null) {
            // Dispatched last so listeners observe the new folio already in place.
            _currentFolioChangedSignal.dispatch(changeMsg);
        }
    }

    public synchronized Folio getCurrentFolio() {
        return _currentFolio;
    }

    public synchronized void setCurrentFolioAnchorScale(float scale) {
        _currentFolioAnchorScale = scale;
    }

    public synchronized float getCurrentFolioAnchorScale() {
        return _currentFolioAnchorScale;
    }

    public synchronized void setCurrentOrientation(Orientation orientation) {
        _currentOrientation = orientation;
    }

    public synchronized Orientation getCurrentOrientation() {
        return _currentOrientation;
    }

    /**
     * Returns a View Model for the given Overlay and article
     * @param overlay The overlay for which to return a View Model
     * @param article   The article containing the overlays
     * @return A View Model for the given Overlay and article if possible, otherwise null
     */
    public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        synchronized (_currentOverlays) {
            ContentViewModel<?> model = _currentOverlays.get(overlay);
            if (model == null) {
                // Only video overlays get a view model; any other overlay type returns null and is
                // not cached.
                if (overlay instanceof VideoOverlay) {
                    model = new VideoOverlayViewModel((VideoOverlay) overlay, article);
                    _currentOverlays.put(overlay, model);
                }
            }
            return model;
        }
    }

    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel model) {
        _fullscreenVideoOverlay = model;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    public SupportedOrientations getOrientationToRequest() {
        // Throws NullPointerException if no folio has been set yet.
        return _currentFolio.getSupportedOrientations();
    }

    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
        return _currentFolioChangedSignal;
    }
}
