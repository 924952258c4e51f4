/*
 * Turns overlay action models into Runnables for the scheduler, building them recursively.
 * Parallel and sequence groups hold child tasks built once up front, a sleep becomes a timed wait,
 * and an open-link action dispatches its URI on the UI thread. Any other overlay action is sent to
 * a target view. Cancellation travels as CancellationException, which an interrupt during a sleep
 * or a blocking wait is turned into, as is a cancel reported by a target; group loops end when it
 * reaches them. Only children of a group wait for their target to report done or cancel.
 */
package com.elretor.zombie.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.analytics.UrlDestination;
import com.elretor.zombie.content.overlays.IOverlayView;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.BaseOverlayAction;
import com.elretor.zombie.foliomodel.OnEventOverlayBinding;
import com.elretor.zombie.foliomodel.OpenLinkAction;
import com.elretor.zombie.foliomodel.OverlayAction;
import com.elretor.zombie.foliomodel.OverlayActionGroup;
import com.elretor.zombie.foliomodel.SleepOverlayAction;
import com.elretor.zombie.foliomodel.parser.OverlayType;
import com.elretor.zombie.folioview.controller.NavigationController;
import com.elretor.zombie.folioview.model.FolioViewModel;
import com.elretor.zombie.utils.ExternalIntentHandler;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.UriUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * A factory and implementation class for creating runnable tasks from {@link com.elretor.zombie.foliomodel.BaseOverlayAction}
 * instances, and the runnable implementations of the tasks themselves.
 */
public class OverlayActionTasks {

    /**
     * Cases are tested in order, so an action matching an earlier type never reaches the general
     * OverlayAction case. Returns null for a null action, an unsupported type, or a group whose
     * type is neither PARALLEL nor SEQUENCE. isChild marks tasks built inside a group.
     */
    private static Runnable internalCreateTaskForAction(BaseOverlayAction action, IOverlayView sender,
                                                        final String overlayId, OnEventOverlayBinding.Type event,
                                                        OverlayBindingActionService service, boolean isChild) {
        Runnable result = null;
        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                // A parallel group with one child is replaced by that child's task, built with the
                // caller's isChild, which avoids a pool thread and a latch.
                if (group.actions != null && group.actions.size() == 1) {
                    return internalCreateTaskForAction(group.actions.get(0), sender, overlayId, event, service, isChild);
                }
                result = new ParallelActionTask(group, sender, overlayId, event, service);
            } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                result = new SequenceActionTask(group, sender, overlayId, event, service);
            }
        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction sleep = (SleepOverlayAction) action;
            // A loopCount of 0 or less counts as one pass. For example, timeInMs 500 with
            // loopCount 3 gives a single 1500 ms sleep, and with loopCount 0 a 500 ms one.
            int loop = sleep.loopCount > 0 ? sleep.loopCount : 1;
            result = new SleepActionTask(sleep.timeInMs * loop);
        } else if (action instanceof OpenLinkAction) {
            result = new OpenLinkActionTask((OpenLinkAction) action, overlayId);
        } else if (action instanceof OverlayAction) {
            result = new SimpleActionTask((OverlayAction) action, sender, event, service, isChild);
        }

        // Unsupported actions are only logged; the group constructors skip the null and keep their
        // other children.
        if (result == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s",
                    action != null ? action.getClass().getName() : "null");
        }
        return result;
    }

    /**
     * Builds with isChild false, so a top-level simple action does not wait for its target to
     * finish.
     */
    public static Runnable createTaskForAction(BaseOverlayAction action, IOverlayView sender, String overlayId,
                                               OnEventOverlayBinding.Type event, OverlayBindingActionService service) {
        return internalCreateTaskForAction(action, sender, overlayId, event, service, false);
    }


    /*===========================================
    UTILITY CLASSES AND METHODS
    -------------------------------------------*/

    public static class ParallelActionTask implements Runnable {

        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<>();

        @Inject
        BackgroundExecutor _backgroundExecutor;

        ParallelActionTask(OverlayActionGroup group, IOverlayView sender, String overlayId,
                                  OnEventOverlayBinding.Type event, OverlayBindingActionService service) {
            // Injection comes first so _backgroundExecutor is set before any pass runs. The
            // children are built once here and reused on every pass.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            this._group = group;
            for (BaseOverlayAction action : _group.actions) {
                Runnable task = OverlayActionTasks.internalCreateTaskForAction(action, sender, overlayId, event, service, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            // The loop exits only through a CancellationException thrown from runActions: this
            // thread is interrupted while it waits for a pass, or a child was cancelled.
            if (!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats until cancelled, 0 runs no pass, and 2 runs two
                    // passes, each waiting for every child.
                    if (_group.loopCount < 0) {
                        for (;;) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; i--) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // cancellation ends the loop
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        /**
         * The children run on other threads, so this thread's interrupt does not reach them. The
         * pass ends when all of them have ended.
         */
        private void runActions() throws CancellationException {
            // One count per child. With three children, await returns once all three have counted
            // down, whether they ended normally, by cancel or by another exception.
            final CountDownLatch passLatch = new CountDownLatch(_tasks.size());
            // A one-element array lets the child runnables set the flag. The latch's countDown and
            // await order those writes before the read below.
            final boolean[] childCanceled = { false };
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (CancellationException e) {
                            // The child ended by cancel, such as an interrupted sleep or a
                            // target's cancel; the other children still finish this pass.
                            childCanceled[0] = true;
                        } finally {
                            passLatch.countDown();
                        }
                    }
                });
            }
            try {
                passLatch.await();
            } catch (InterruptedException e) {
                // Thrown at once, without waiting for the children, which keep running on their
                // own threads.
                throw new CancellationException();
            }
            // A cancelled child ends the whole group after this pass, so later passes do not
            // start.
            if (childCanceled[0]) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Runs its children one after another on the calling thread, so a blocking child holds back
     * the ones after it.
     */
    private static class SequenceActionTask implements Runnable {

        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<>();

        SequenceActionTask(OverlayActionGroup group, IOverlayView sender, String overlayId,
                                  OnEventOverlayBinding.Type event, OverlayBindingActionService service) {
            this._group = group;
            for (BaseOverlayAction action : _group.actions) {
                Runnable task = OverlayActionTasks.internalCreateTaskForAction(action, sender, overlayId, event, service, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            // Loops as ParallelActionTask does: a negative loopCount repeats until cancelled and 0
            // never runs. A CancellationException from any child skips the rest of the pass and
            // all later passes.
            if (!_tasks.isEmpty()) {
                try {
                    if (_group.loopCount < 0) {
                        for (;;) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; i--) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // cancellation ends the loop
                }
            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            // Note: Calling run instead of start because this is already secondary thread, no point in double wrapping
            for (Runnable task : _tasks) {
                task.run();
            }
        }
    }

    public static class OpenLinkActionTask implements Runnable {

        @Inject
        NavigationController _navigationController;

        @Inject
        TrackerService _trackerService;

        @Inject
        ExternalIntentHandler _externalIntentHandler;

        @Inject
        FileUtils _fileUtils;

        @Inject
        FolioViewModel _folioViewModel;

        @Inject
        ThreadUtils _threadUtils;

        private final Uri _uri;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;

        private final String _overlayId;

        OpenLinkActionTask(OpenLinkAction action, String overlayId) {
            // Injection must come first, since the URI rewrite below uses _fileUtils and
            // _folioViewModel.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            if (action.uri != null && action.uri.getScheme() == null) {
                File htmlResources = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(), "HTMLResources");
                _uri = Uri.parse(action.uri.getPath().replaceFirst("HTMLResources", "file://" + htmlResources.getAbsolutePath()));
            } else {
                _uri = action.uri;
            }
            this._openInApp = action.openInApp;
            this._requestConfirmation = action.requestConfirmation;
            this._overlayId = overlayId;
        }

        @Override
        public void run() {
            // run only posts this work to the UI thread and returns, so a sequence moves on
            // without waiting for the link to open. The dialog is built and shown on that thread.
            Runnable uiTask = new Runnable() {
                @Override
                public void run() {
                    String scheme = _uri != null ? _uri.getScheme() : null;
                    // Reached when the URI is null or still has no scheme after the rewrite.
                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    } else if (scheme.equalsIgnoreCase("navto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId,
                                OverlayType.HYPERLINK);
                        _navigationController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId,
                                OverlayType.HYPERLINK);
                        _navigationController.handleGoToUri(_uri);
                    } else {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId,
                                OverlayType.HYPERLINK);
                        // HTTP links are also counted as URL clicks before any dialog, so a click
                        // is tracked even if the reader then declines.
                        if (UriUtils.isHttpUri(_uri)) {
                            _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER,
                                    _overlayId, OverlayType.HYPERLINK);
                        }
                        // Confirmation is asked only for links leaving the app. With openInApp
                        // set, the link opens at once even if confirmation was requested.
                        if (!_openInApp && _requestConfirmation) {
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            if (currentActivity != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setTitle(R.string.message_folio_external_link_title);
                                builder.setMessage(R.string.message_folio_external_link_message);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openUri();
                                    }
                                });
                                // With no listener, declining just closes the dialog and the link
                                // is not opened.
                                builder.setNegativeButton(R.string.no, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                // Without a current activity the link is neither confirmed nor
                                // opened.
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        } else {
                            openUri();
                        }
                    }
                }
            };
            _threadUtils.runOnUiThread(uiTask);
        }

        private void openUri() {
            _navigationController.handleUri(_uri, _openInApp);
        }
    }

    private static class SleepActionTask implements Runnable {

        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            this._timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                // An interrupt, such as one from the scheduler's cancel(true), becomes
                // CancellationException so enclosing groups stop. The thread's interrupt flag
                // stays cleared.
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }
    }

    private static class SimpleActionTask implements Runnable {

        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final OverlayBindingActionService _bindingService;
        private final boolean _forGroup;
        private final OnEventOverlayBinding.Type _event;

        SimpleActionTask(OverlayAction action, IOverlayView sender, OnEventOverlayBinding.Type event,
                                OverlayBindingActionService service, boolean forGroup) {
            this._bindingService = service;
            this._action = action;
            this._sender = sender;
            this._forGroup = forGroup;
            _event = event;
        }

        @Override
        public void run() {
            // With no target, the action is skipped without error.
            final IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            ActionTaskDelegate delegateTask;
            // Inside a group, the task blocks until the target calls done or cancel, so the
            // group's next step waits for the action. At top level it returns at once.
            if (_forGroup) {
                delegateTask = new BlockingDelegate();
            } else {
                delegateTask = new NonBlockingDelegate();
            }

            target.executeAction(_action, delegateTask, _event);
            delegateTask.await();

            // A cancel reported by the target becomes CancellationException, which stops any
            // enclosing group.
            if (delegateTask.isCanceled()) {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            IOverlayActionTarget target = null;
            // With an article and a named target, the overlay is looked up by that id. A found
            // view that is not an action target leaves the result null, and the sender is not used
            // as a fallback.
            if (_sender.getArticle() != null && _action.target != null) {
                final View overlay = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (overlay instanceof IOverlayActionTarget) {
                    target = (IOverlayActionTarget) overlay;
                }
            } else if (_sender instanceof IOverlayActionTarget) {
                target = (IOverlayActionTarget) _sender;
            }

            return target;
        }
    }

    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {

        public void await();
        public boolean isCanceled();
    }

    /**
     * Used at top level, where done and cancel are ignored and isCanceled is always false, so a
     * target's cancel has no effect.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {
        @Override
        public void done() {
            //noop
        }

        @Override
        public void await() {
            //noop
        }

        @Override
        public void cancel() {
            //noop
        }

        @Override
        public boolean isCanceled() {
            //noop
            return false;
        }
    }

    private static final class BlockingDelegate implements ActionTaskDelegate {

        private volatile boolean _canceled = false;
        private final CountDownLatch _doneLatch = new CountDownLatch(1);

        @Override
        public void done() {
            // Releases the waiter in await; calling it again, or after cancel, changes nothing.
            _doneLatch.countDown();
        }

        @Override
        public void await() {
            // Blocks the action task's thread, and an interrupt while waiting becomes
            // CancellationException.
            try {
                _doneLatch.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            // The flag is set before the latch opens, so a waiter this call releases reads true
            // from isCanceled.
            synchronized (this) {
                _canceled = true;
                _doneLatch.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }

}
