/*
 * A cell of the library grid that binds one folio at a time and keeps its preview, action button
 * and download progress current. setFolio subscribes to the folio's change signal. refreshState
 * then attaches the progress and state handlers to the folio's current state-changing operation,
 * and requestPreview submits a preview request sized from the cover width. Those handlers may be
 * called on whatever thread dispatches the signal, so each one posts its work to the UI thread.
 * The shared fields _future, _bitmap, _operation and _shownPercent are then read and changed
 * there. unbind undoes every subscription and releases the bitmap, and it runs whenever the folio
 * changes or the view is detached.
 */
package com.elretor.zombie.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.library.operation.BaseFolioDownload;
import com.elretor.zombie.library.operation.FolioDownloadProgress;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.library.operation.OperationFactory;
import com.elretor.zombie.library.operation.OperationState;
import com.elretor.zombie.library.preview.FolioPreviewProvider;
import com.elretor.zombie.library.preview.PreviewDescriptor;
import com.elretor.zombie.library.preview.PreviewLoadPriority;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.purchasing.PurchasingActivity;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.AlertUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * One cover of the library grid: the folio's portrait preview, its title and number, an action
 * button (view, price/buy, download, pause/resume/cancel) and the download progress. Its height
 * follows from the width it is given, through the preview's aspect ratio.
 */
public class CoverView extends LinearLayout {

    /**
     * These injected fields are filled by the application graph in the constructor, before
     * anything else in the view touches them.
     */
    @Inject FolioPreviewProvider _previewProvider;
    @Inject OperationFactory _operationFactory;
    @Inject FolioOpenController _folioOpenController;
    @Inject AlertUtils _alertUtils;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;

    /**
     * This drawable is drawn over the children in dispatchDraw; when the attribute is absent it is
     * null and no overlay is drawn.
     */
    private final Drawable _selector;
    private ImageView _image;
    private CoverTextView _title;
    private CoverTextView _subtitle;
    private ProgressBar _progress;
    private Button _button;

    /**
     * Until a generator is set, requestPreview submits nothing, and setting one does not by itself
     * trigger a request.
     */
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _priorityGenerator;
    private int _coverWidth = 0;
    private Folio _folio = null;
    private Operation<?> _operation = null;
    private FolioPreviewProvider.RequestFuture _future = null;
    /**
     * This holds one reference retained by the preview handler for this view alone; cancelPreview
     * releases it.
     */
    private RefCountedBitmap _bitmap = null;
    /**
     * It is written on the UI thread but may be read by _progressHandler on the dispatching
     * thread. It is -1 whenever no progress bar is shown.
     */
    private volatile int _shownPercent = -1;

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        _selector = a.getDrawable(R.styleable.CoverView_selector);
        a.recycle();
        // The callback routes the selector's invalidations to this view, and verifyDrawable
        // accepts them. Clearing will-not-draw, which a ViewGroup sets by default, lets the view
        // take part in drawing.
        if (_selector != null) {
            _selector.setCallback(this);
            setWillNotDraw(false);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _image = (ImageView) findViewById(R.id.cover_image);
        _title = (CoverTextView) findViewById(R.id.cover_title);
        _subtitle = (CoverTextView) findViewById(R.id.cover_subtitle);
        _progress = (ProgressBar) findViewById(R.id.cover_progress);
        _button = (Button) findViewById(R.id.cover_button);
        // The same listener serves the cover and its button; onClick tells them apart by comparing
        // v with _button.
        setOnClickListener(_clickListener);
        _button.setOnClickListener(_clickListener);
        // The slot stays invisible until setFolio binds a non-null folio.
        setVisibility(INVISIBLE);
    }

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator generator) {
        _priorityGenerator = generator;
    }

    /**
     * A changed width asks for the preview at the new size.
     */
    public void setCoverWidth(int width) {
        // An unchanged width keeps the current request or bitmap instead of cancelling and asking
        // again.
        if (width != _coverWidth) {
            _coverWidth = width;
            if (_folio != null) {
                requestPreview();
            }
        }
    }

    /**
     * Binds the view to a folio; null leaves an empty, invisible slot. Binding the folio already
     * shown refreshes its state, and asks again for a preview it has not got.
     */
    public void setFolio(Folio folio) {
        // The comparison is by identity, so a distinct but equal Folio object goes through a full
        // rebind.
        if (folio != null && folio == _folio) {
            refreshState();
            // Both are null when the last request finished without a bitmap, or when none was
            // submitted because width or generator was missing.
            if (_bitmap == null && _future == null) {
                requestPreview();
            }
            return;
        }
        // unbind runs while _folio still points at the old folio, so its change handler is removed
        // from the right signal.
        unbind();
        _folio = folio;
        if (folio == null) {
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);
        _title.setText(folio.getMagazineTitle());
        _subtitle.setText(folio.getFolioNumber());
        folio.getChangedSignal().add(_folioChangedHandler);
        refreshState();
        requestPreview();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The image slot takes the preview's height for this width, so covers keep their size
        // before the preview arrives.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A zero width leaves the image height as it was.
        if (_folio != null && width > 0) {
            _image.getLayoutParams().height = new PreviewDescriptor(_folio, Orientation.PORTRAIT, width).dimensions.height;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing _folio makes a later setFolio with the same folio take the full bind path,
        // which re-adds the change handler that unbind just removed.
        unbind();
        _folio = null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (_selector != null) {
            // The bounds are reset on every draw, so the overlay follows size changes without a
            // separate hook.
            _selector.setBounds(0, 0, getWidth(), getHeight());
            _selector.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (_selector != null) {
            // The selector copies the view's pressed, focused and other states, and invalidate
            // redraws the overlay with them.
            _selector.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == _selector || super.verifyDrawable(who);
    }

    /**
     * Drops everything held for the current folio: handlers, the pending preview request and the
     * bitmap reference.
     */
    private void unbind() {
        if (_folio != null) {
            _folio.getChangedSignal().remove(_folioChangedHandler);
        }
        // Passing null detaches the progress and state handlers from the operation being watched.
        hookOperation(null);
        cancelPreview();
    }

    private void cancelPreview() {
        if (_future != null) {
            // With the handler removed and _future cleared, any completion that still arrives is
            // dropped by the identity check in the done handler.
            _future.getDoneSignal().remove(_previewDoneHandler);
            _future.cancel(true);
            _future = null;
        }
        // The drawable is cleared before the reference is released, so the ImageView never shows a
        // bitmap this view no longer holds.
        _image.setImageDrawable(null);
        if (_bitmap != null) {
            _bitmap.release();
            _bitmap = null;
        }
    }

    private void requestPreview() {
        cancelPreview();
        // The image stays empty here; a later width change through setCoverWidth is what retries.
        if (_coverWidth <= 0 || _priorityGenerator == null) {
            return;
        }
        PreviewDescriptor descriptor = new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth);
        // Each request takes the next value from the generator as its load priority.
        _future = _previewProvider.getPreviewFuture(descriptor, _priorityGenerator.getNext());
        // The handler is attached before submit, so a request that completes at once is not
        // missed.
        _future.getDoneSignal().add(_previewDoneHandler);
        _previewProvider.submit(_future);
    }

    /**
     * Runs where the request completes, while the provider still holds the bitmap; the view takes
     * its own reference before handing it to the UI thread.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture future) {
            if (future.isCancelled()) {
                return;
            }
            RefCountedBitmap result = null;
            try {
                result = future.get();
            } catch (Exception e) {
                DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Preview for [%s] failed", future.getDescriptor());
            }
            final RefCountedBitmap bitmap = result;
            if (bitmap != null) {
                // The reference is taken here, before the hop to the UI thread; if the result
                // turns out stale it is released there.
                bitmap.retain();
            }
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A mismatch means the request was cancelled or replaced after it completed,
                    // so the bitmap is not shown.
                    if (future != _future) {
                        if (bitmap != null) {
                            bitmap.release();
                        }
                        return;
                    }
                    // Without a bitmap the next bind of this folio asks again.
                    _future = null;
                    if (bitmap != null) {
                        _bitmap = bitmap;
                        _image.setImageBitmap(bitmap.getBitmap());
                    }
                }
            });
        }
    };

    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshState();
        }
    };

    /**
     * Every change to the folio, whatever the property, leads to a full refreshState on the UI
     * thread.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes) {
            _threadUtils.runOnUiThread(_refreshRunnable);
        }
    };

    /**
     * Download progress of the folio's running operation, passed on only when the shown percentage
     * changes.
     */
    private final Signal.Handler<Operation<?>> _progressHandler = new Signal.Handler<Operation<?>>() {
        @Override
        public void onDispatch(Operation<?> operation) {
            // Progress that is not a download always refreshes. Download progress refreshes only
            // when the whole percentage moves; for example, 512 of 1024 bytes gives 50, and
            // nothing is posted while 50 is already shown.
            if (!(operation.getProgress() instanceof FolioDownloadProgress)
                    || percentOf((FolioDownloadProgress) operation.getProgress()) != _shownPercent) {
                _threadUtils.runOnUiThread(_refreshRunnable);
            }
        }
    };

    /**
     * Every state change refreshes, since it can change the button label or hide the progress bar.
     */
    private final Signal.Handler<Operation<?>> _stateHandler = new Signal.Handler<Operation<?>>() {
        @Override
        public void onDispatch(Operation<?> operation) {
            _threadUtils.runOnUiThread(_refreshRunnable);
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void hookOperation(Operation<?> operation) {
        // refreshState calls this on every refresh, so this check stops the handlers from being
        // added twice to the same operation.
        if (_operation == operation) {
            return;
        }
        if (_operation != null) {
            _operation.getProgressSignal().remove((Signal.Handler) _progressHandler);
            _operation.getStateChangeSignal().remove((Signal.Handler) _stateHandler);
        }
        _operation = operation;
        if (operation != null) {
            operation.getProgressSignal().add((Signal.Handler) _progressHandler);
            operation.getStateChangeSignal().add((Signal.Handler) _stateHandler);
        }
    }

    private static int percentOf(FolioDownloadProgress progress) {
        // The result is a truncated whole percentage: 300 of 1200 bytes gives 25, and 999 of 1000
        // gives 99. A total of zero gives 0 instead of dividing by zero.
        return progress.getTotalBytes() > 0 ? (int) (progress.getBytesDownloaded() * 100 / progress.getTotalBytes()) : 0;
    }

    /**
     * Shows the folio's current state: title colour, action label and download progress.
     */
    private void refreshState() {
        if (_folio == null) {
            return;
        }
        // The operation is looked up on every refresh, so when the folio moves to a new operation
        // the handlers move with it.
        Operation<?> operation = _folio.getCurrentStateChangingOperation();
        hookOperation(operation);

        // Viewable takes precedence over purchasable when choosing the title colour.
        if (_folio.isViewable()) {
            _title.setHighlightColor();
        } else if (_folio.canPurchase()) {
            _title.setDarkColor();
        } else {
            _title.setDefaultColor();
        }

        // The bar appears only for a download that already reports progress. The percentage is
        // recorded so _progressHandler can skip repeated values.
        if (operation instanceof BaseFolioDownload && operation.getProgress() != null) {
            _shownPercent = percentOf((FolioDownloadProgress) operation.getProgress());
            _progress.setProgress(_shownPercent);
            _progress.setVisibility(VISIBLE);
        } else {
            _shownPercent = -1;
            _progress.setVisibility(GONE);
        }

        String label = null;
        if (operation != null) {
            // A running operation decides the label before any folio state does. Paused or failed
            // maps to resume even when the operation is also pausable.
            if (operation.isPaused() || operation.getState() == OperationState.FAILED) {
                label = getResources().getString(R.string.cover_action_resume);
            } else if (operation.isPausable()) {
                label = getResources().getString(R.string.cover_action_pause);
            } else if (operation.isCancelable()) {
                label = getResources().getString(R.string.action_cancel);
            }
        } else if (_folio.isViewable()) {
            label = getResources().getString(R.string.cover_action_view);
        } else if (_folio.canPurchase()) {
            // A non-empty price is shown as the label itself; a null or empty price falls back to
            // the buy text.
            label = Strings.isNullOrEmpty(_folio.getPrice()) ? getResources().getString(R.string.cover_action_buy) : _folio.getPrice();
        } else if (_folio.canDownload()) {
            label = getResources().getString(R.string.cover_action_download);
        }
        _button.setText(label);
        // INVISIBLE rather than GONE keeps the button's space, so covers without an action keep
        // the same layout.
        _button.setVisibility(label == null ? INVISIBLE : VISIBLE);
    }

    /**
     * A tap on the cover opens a viewable folio; otherwise, and on the button, it does what the
     * button shows.
     */
    private final OnClickListener _clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The local copy lets the download runnable below keep this folio even if the view is
            // rebound before it runs.
            final Folio folio = _folio;
            if (folio == null) {
                return;
            }
            Operation<?> operation = folio.getCurrentStateChangingOperation();
            // A tap on the cover body opens a viewable folio even while an operation runs. The
            // button follows the same order refreshState uses for its label, so it does what it
            // shows.
            if (v != _button && folio.isViewable()) {
                _folioOpenController.openFolio(folio);
            } else if (operation != null) {
                if (operation.isPaused() || operation.getState() == OperationState.FAILED) {
                    operation.resume();
                } else if (operation.isPausable()) {
                    operation.pause();
                } else if (operation.isCancelable()) {
                    operation.cancel();
                }
            } else if (folio.isViewable()) {
                _folioOpenController.openFolio(folio);
            } else if (folio.canPurchase()) {
                // When the context is not a PurchasingActivity, no purchase is started.
                if (getContext() instanceof PurchasingActivity) {
                    start(_operationFactory.createFolioPurchase(folio, (PurchasingActivity) getContext()));
                }
            } else if (folio.canDownload()) {
                _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
                    @Override
                    public void run() {
                        // The check is repeated here because this runnable can run later, after
                        // the folio's state may have changed.
                        if (folio.isNewStateChangingOperationAllowed()) {
                            start(_operationFactory.createFolioDownload(folio));
                        }
                    }
                }, null);
            }
            // This refresh shows the result of the action at once; later changes arrive through
            // the signals.
            refreshState();
        }
    };

    private void start(Operation<?> operation) {
        // A second start of the same operation is logged instead of being thrown into the click
        // handler.
        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unexpected double start");
        }
    }
}
