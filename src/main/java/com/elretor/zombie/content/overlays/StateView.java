/*
 * A view group for one state of a multi-state overlay, holding that state's child overlay views.
 * The children are built once, lazily, by the first of the onInView, onNear, onFar or onOutside
 * lifecycle calls. The lifecycle calls, focus changes and visibility changes are then forwarded to
 * every child. Two ContentReadyHandlers keep the children hidden behind a shared blocker and drive
 * this state's ready state until they are ready. Measurement and layout scale each child's
 * unscaled bounds by the current scaling factor.
 */
package com.elretor.zombie.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elretor.zombie.analytics.overlays.ITrackableOverlay;
import com.elretor.zombie.analytics.overlays.OverlayTracker;
import com.elretor.zombie.content.ContentReadyHandler;
import com.elretor.zombie.content.IContent;
import com.elretor.zombie.content.IPlayableContent;
import com.elretor.zombie.content.IScalableContent;
import com.elretor.zombie.content.LoadPriority;
import com.elretor.zombie.content.delegates.ContentLifecycleDelegate;
import com.elretor.zombie.content.delegates.IContentLifecycle;
import com.elretor.zombie.content.overlays.binding.OverlayBindingActionService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.foliomodel.MultiStateOverlay;
import com.elretor.zombie.foliomodel.Overlay;
import com.elretor.zombie.folioview.controller.FolioViewUtils;
import com.elretor.zombie.folioview.controller.WindowLocation;
import com.elretor.zombie.model.Article;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StateView extends ViewGroup implements IContent, IScalableContent
{
	/**
	 * Both factors are kept so that addView can give any child added later the current scale.
	 */
	private float _anchorScalingFactor = 1.0f;
	private float _scalingFactor = 1.0f;
	/**
	 * Stays null until setScalingFactor or setViewportWhenScaled runs, and addView passes it on
	 * even while null.
	 */
	private Rect _childViewport = null;

	/**
	 * Set before the build starts, so only the first caller ever builds the children.
	 */
	private boolean _isLoaded = false;

	private ContentReadyHandler _partialReadyHandler = null;
	private ContentReadyHandler _fullReadyHandler = null;

	private final Article _article;
	private final MultiStateOverlay.State _overlay;
	private final Orientation _orientation;
	private final OverlayTracker _parentTracker;  //Tracker of this state view's parent MultiStateOverlay.
	private final ContentLifecycleDelegate _lifecycleDelegate;
	/**
	 * Filled only by initializeChildOverlays. The list object itself also serves as the
	 * visibility-blocker token shared by all the children.
	 */
	private final List<IContent> _children;

	OverlayFactory _overlayFactory;
	FolioViewUtils _folioViewUtils;
	ThreadUtils _threadUtils;

	public String getName()
	{
		return _overlay.id;
	}

	/**
	 * Synchronized, so concurrent lifecycle calls cannot both pass the _isLoaded check.
	 */
	private synchronized void initializeChildOverlays(IOverlayDataStore dataStore)
	{
		if (!_isLoaded)
		{
			_isLoaded = true;
			// PORTRAIT takes the portrait children; any other orientation takes the landscape
			// children.
			List<Overlay> childOverlays = (_orientation == Orientation.PORTRAIT)
					? _overlay.portraitChildren : _overlay.landscapeChildren;
			if (childOverlays != null)
			{
				for (Overlay childOverlay : childOverlays)
				{
					IOverlayView content = _overlayFactory.contentForOverlay(getContext(), _article, childOverlay, dataStore, _orientation);
					// A null result from the factory is skipped, so that overlay gets no child.
					if (content != null)
					{
						_children.add(content);
						View childView = content.getView();

						Rect rect = _folioViewUtils.getCurrentOverlayBounds(childOverlay, _orientation);
						// The params hold unscaled bounds; onMeasure and onLayout multiply them by
						// the scaling factor.
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rect.width(), rect.height());
						params.leftMargin = rect.left;
						params.topMargin = rect.top;
						// This goes through the overridden addView below, so the child is scaled
						// before it is attached.
						addView(childView, params);

						if (childView instanceof ITrackableOverlay)
						{
							OverlayTracker childTracker = ((ITrackableOverlay) childView).getTracker();
							// Parents the child's tracker to the tracker of the enclosing
							// multi-state overlay.
							childTracker.setParent(_parentTracker);
						}
						// The state may have been focused before the first lifecycle call built its children.
						if (_lifecycleDelegate.isFocused())
							content.getLifecycleDelegate().onFocus();
					}
				}
			}

			// With no children, nothing needs to load, so the state is fully ready at once.
			if (_children.isEmpty())
			{
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			}
			else
			{
				for (IContent child : _children)
				{
					// Every child is blocked by the same _children token, and only the FULL
					// handler's onShowContent removes it.
					child.getLifecycleDelegate().addVisibilityBlocker(_children);
				}

				// When the PARTIAL handler shows its content, this state is marked FULL; when it
				// hides its content, this state drops back to NONE.
				_partialReadyHandler = new ContentReadyHandler(this, _children,
				                                               new ContentReadyHandler.ContentReadyListener()
				                                               {
					                                               @Override
					                                               public void onShowContent(Object token)
					                                               {
																		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
					                                               }

					                                               @Override
					                                               public void onHideContent(Object token)
					                                               {
						                                               _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
					                                               }
				                                               },
				                                               IContentLifecycle.ReadyState.PARTIAL,
															   _threadUtils);
				// The FULL handler only toggles the shared blocker on the children. It does not
				// change this state's ready state.
				_fullReadyHandler = new ContentReadyHandler(this, _children,
				                                            new ContentReadyHandler.ContentReadyListener()
				                                            {
					                                            @Override
					                                            public void onShowContent(Object token)
					                                            {
						                                            for (IContent child : _children)
						                                            {
							                                            child.getLifecycleDelegate().removeVisibilityBlocker(_children);
						                                            }
					                                            }

					                                            @Override
					                                            public void onHideContent(Object token)
					                                            {
						                                            for (IContent child : _children)
						                                            {
							                                            child.getLifecycleDelegate().addVisibilityBlocker(_children);
						                                            }
					                                            }
				                                            },
				                                            IContentLifecycle.ReadyState.FULL,
															_threadUtils);
			}
		}
	}

	/**
	 * The dataStore is captured by the lifecycle delegate so that the deferred child build can use
	 * it.
	 */
	StateView(Context context, Article article, MultiStateOverlay.State overlay, IOverlayDataStore dataStore, Orientation orientation,
	          OverlayFactory overlayFactory, FolioViewUtils folioViewUtils, ThreadUtils threadUtils, OverlayTracker parentTracker,
			  SignalFactory signalFactory)
	{
		super(context);
		_article = article;
		_overlay = overlay;
		_orientation = orientation;
		_overlayFactory = overlayFactory;
		_folioViewUtils = folioViewUtils;
		_threadUtils = threadUtils;
		_parentTracker = parentTracker;
		_children = new ArrayList<IContent>();
		_lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory)
		{
			@Override
			public void onInView()
			{
				super.onInView();
				DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _article.getId(), _overlay.id);

				// Only onInView, onNear, onFar and onOutside trigger the build. Before that,
				// onExitFar and the focus calls find no children to reach.
				initializeChildOverlays(dataStore);
				for (IContent child : _children)
				{
					child.getLifecycleDelegate().onInView();
				}
			}

			@Override
			public void onNear(int pixelsToViewport, WindowLocation location)
			{
				super.onNear(pixelsToViewport, location);
				DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", pixelsToViewport, _article.getId(), _overlay.id);

				initializeChildOverlays(dataStore);
				for (IContent child : _children)
				{
					child.getLifecycleDelegate().onNear(pixelsToViewport, location);
				}
			}

			@Override
			public void onFar(int pixelsToViewport, WindowLocation location)
			{
				super.onFar(pixelsToViewport, location);
				DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", pixelsToViewport, _article.getId(), _overlay.id);

				initializeChildOverlays(dataStore);
				for (IContent child : _children)
				{
					child.getLifecycleDelegate().onFar(pixelsToViewport, location);
				}
			}

			@Override
			public void onOutside()
			{
				super.onOutside();
				DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _article.getId(), _overlay.id);

				initializeChildOverlays(dataStore);
				for (IContent child : _children)
				{
					child.getLifecycleDelegate().onOutside();
				}
			}

			@Override
			public void onExitFar()
			{
				super.onExitFar();
				DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _article.getId(), _overlay.id);

				for (IContent child : _children)
				{
					child.getLifecycleDelegate().onExitFar();
				}
			}

			@Override
			public void onFocus()
			{
				super.onFocus();
				DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article.getId(), _overlay.id);

				for (IContent child : _children)
				{
					child.getLifecycleDelegate().onFocus();
				}
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _article.getId(), _overlay.id);

				for (IContent child : _children)
				{
					child.getLifecycleDelegate().onUnfocus();
				}
			}

			@Override
			protected void setContentVisibility(Object visibilitySource, int visibility)
			{
				switch (visibility)
				{
					case View.VISIBLE:
					{
						for (IContent child : _children)
						{
							child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
						}
						break;
					}
					case View.INVISIBLE:
					{
						for (IContent child : _children)
						{
							child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
						}
						break;
					}

					// GONE is rejected, along with any other value; only VISIBLE and INVISIBLE are
					// accepted.
					case View.GONE:
					default:
					{
						throw new IllegalStateException("Unhandled visibility type: " + visibility);
					}
				}

				// The children's blockers are updated before this view's own visibility changes.
				super.setContentVisibility(visibilitySource, visibility);
			}
		};

	}

	void registerChildrenForBinding(OverlayBindingActionService overlayBindingActionService)
	{
		for (IContent child : _children)
		{
			// Every child comes from contentForOverlay, which returns IOverlayView, so this cast
			// holds for each one.
			IOverlayView overlayView = (IOverlayView)child;
			overlayBindingActionService.registerOverlay(overlayView.getArticle(), overlayView.getData(), overlayView.getView());
		}
	}

	void unregisterChildrenForBinding(OverlayBindingActionService overlayBindingActionService)
	{
		for (IContent child : _children)
		{
			IOverlayView overlayView = (IOverlayView)child;
			overlayBindingActionService.unregisterOverlay(overlayView.getArticle(), overlayView.getData());
		}
	}

	void onStateTransitionBegin(ActiveStateChange transitionType)
	{
		switch (transitionType)
		{
			// Focusing the delegate also forwards onFocus to every child already built.
			case BECOME_ACTIVE:
			{
				// Focus the state (and its children) as soon as the transition to active begins.
				_lifecycleDelegate.onFocus();
				break;
			}

			// Pauses only the children that are playable; the others are left as they are.
			case BECOME_INACTIVE:
			{
				Collection<IContent> children = _children;

				for (IContent child : children)
				{
					if (child instanceof IPlayableContent)
					{
						IPlayableContent playableContent = (IPlayableContent) child;
						playableContent.getPlayDelegate().pause();
					}
				}

				break;
			}

			// Unfocus is forwarded to the children through the delegate.
			case NONE:
			{
				_lifecycleDelegate.onUnfocus();
				break;
			}
		}
	}

	@Override
	public ContentLifecycleDelegate getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		// Returns true when at least one child reported a change, and false for no children.
		boolean changed = false;

		for (IContent content : _children)
		{
			// The child call sits first in the expression, so the short-circuit never skips a
			// child once changed is true.
			changed = (((IOverlayView)content).setLayerType(layerType) || changed);
		}

		return changed;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
	{
		// Sums the children's estimates for the given state; with no children it is 0.
		int totalSize = 0;

		for (IContent content : _children)
		{
			totalSize += content.getMemoryEstimate(lifecycleState);
		}

		return totalSize;
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect visualViewport, boolean isForcedRescaling)
	{
		// Unless forced, an unchanged factor does nothing. For example, a repeat call with 1.5
		// while already at 1.5 neither updates the viewport nor requests a layout.
		if (isForcedRescaling || scalingFactor != _scalingFactor)
		{
			_anchorScalingFactor = anchorScalingFactor;
			_childViewport = visualViewport;
			_scalingFactor = scalingFactor;

			int count = getChildCount();
			for (int i=0; i<count; ++i)
			{
				View child = getChildAt(i);
				// Only children that implement IScalableContent receive the new scale.
				if (child instanceof IScalableContent)
				{
					((IScalableContent)child).setScalingFactor(anchorScalingFactor, scalingFactor, visualViewport, isForcedRescaling);
				}
			}

			requestLayout();
		}
	}

	/**
	 * Restores full opacity, for example after a cross-fade has animated this view's alpha down to
	 * 0.
	 */
	void resetToInitialState()
	{
		setAlpha(1.0f);
	}

	@Override
	public void setViewportWhenScaled(Rect visualViewport, boolean isForcedRescaling)
	{
		// Unlike setScalingFactor, this always updates the viewport and relayouts, even when
		// nothing is forced.
		_childViewport = visualViewport;

		int count = getChildCount();
		for (int i=0; i<count; ++i)
		{
			View child = getChildAt(i);
			if (child instanceof IScalableContent)
				((IScalableContent)child).setViewportWhenScaled(_childViewport, isForcedRescaling);
		}

		requestLayout();
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		// The child gets the current scale before it is attached, with forcing on, so it rescales
		// even if its own factor already matches.
		if (child instanceof IScalableContent)
		{
			((IScalableContent)child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
		}

		super.addView(child, index, params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		for (IContent child : _children)
		{
			View childView = child.getView();
			ViewGroup.LayoutParams params = childView.getLayoutParams();

			// Assign the width and height here, since these are needed for onMeasure.
			// The left and top params are assigned as margin params in onLayout.
			int childWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.round(params.width * _scalingFactor), View.MeasureSpec.EXACTLY);
			int childHeightSpec = View.MeasureSpec.makeMeasureSpec(Math.round(params.height * _scalingFactor), View.MeasureSpec.EXACTLY);

			childView.measure(childWidthSpec, childHeightSpec);
		}

		// The state's own size is its parent overlay's bounds, scaled the same way.
		Rect rect = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
		setMeasuredDimension(Math.round(rect.width() * _scalingFactor),
		                     Math.round(rect.height() * _scalingFactor));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		for (IContent child : _children)
		{
			View childView = child.getView();
			// Children that are GONE are not placed.
			if (childView.getVisibility() == View.GONE)
				continue;

			ViewGroup.LayoutParams params = childView.getLayoutParams();
			// Children without RelativeLayout params have no margins to position them by, so they
			// are skipped.
			if (!(params instanceof RelativeLayout.LayoutParams))
				continue;

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;

			// The positions come from the scaled margins and ignore the l, t, r and b arguments.
			// For example, leftMargin 10 and width 200 at factor 1.5 give left 15 and right 315.
			int left = Math.round(layoutParams.leftMargin * _scalingFactor);
			int top = Math.round(layoutParams.topMargin * _scalingFactor);
			int right = Math.round((layoutParams.leftMargin + layoutParams.width) * _scalingFactor);
			int bottom = Math.round((layoutParams.topMargin + layoutParams.height) * _scalingFactor);
			childView.layout(left, top, right, bottom);
		}
	}

	/**
	 * The transition kinds that onStateTransitionBegin handles.
	 */
	enum ActiveStateChange
	{
		BECOME_ACTIVE,
		BECOME_INACTIVE,
		NONE,
	}
}
