/*
 * Dagger members-injection binding that fills the six @Inject fields of DpsAbstractWebView. attach
 * asks the Linker for a binding per dependency key. getDependencies reports those bindings as
 * member dependencies. injectMembers takes an instance from each binding and assigns it to the
 * matching field. attach must run before the other two methods, since until then every binding
 * field is null.
 */
package com.elretor.zombie.webview;

import com.elretor.zombie.folioview.gesture.FolioViewGestureDetector;
import com.elretor.zombie.folioview.gesture.FolioViewGestureListener;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.NetworkUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;
import com.elretor.zombie.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsAbstractWebView$$InjectAdapter
  extends Binding<DpsAbstractWebView>
  implements MembersInjector<DpsAbstractWebView>
{
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<FolioViewGestureDetector> _centralGestureDetector;
  private Binding<FolioViewGestureListener> _centralGestureListener;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<WebViewUtils> _webViewUtils;
  
  public DpsAbstractWebView$$InjectAdapter()
  {
    // A null provide key plus a members key means this binding can only inject fields into an
    // existing view, never construct one; false marks it as not a singleton.
    super(null, "members/com.elretor.zombie.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
  }
  
  public void attach(Linker paramLinker)
  {
    // Each key is the fully qualified type name, and the class literal names the requester in case
    // the linker cannot resolve a key.
    this._signalFactory = ((Binding)paramLinker.requestBinding("com.elretor.zombie.signal.SignalFactory", DpsAbstractWebView.class));
    this._centralGestureDetector = ((Binding)paramLinker.requestBinding("com.elretor.zombie.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class));
    this._centralGestureListener = ((Binding)paramLinker.requestBinding("com.elretor.zombie.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class));
    this._backgroundExecutor = ((Binding)paramLinker.requestBinding("com.elretor.zombie.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class));
    this._networkUtils = ((Binding)paramLinker.requestBinding("com.elretor.zombie.utils.NetworkUtils", DpsAbstractWebView.class));
    this._webViewUtils = ((Binding)paramLinker.requestBinding("com.elretor.zombie.web.WebViewUtils", DpsAbstractWebView.class));
  }
  
  public void getDependencies(Set<Binding<?>> paramSet1, Set<Binding<?>> paramSet2)
  {
    // Every dependency goes into the second set, the one for injected members; the first set stays
    // empty because no constructor injection happens here.
    paramSet2.add(this._signalFactory);
    paramSet2.add(this._centralGestureDetector);
    paramSet2.add(this._centralGestureListener);
    paramSet2.add(this._backgroundExecutor);
    paramSet2.add(this._networkUtils);
    paramSet2.add(this._webViewUtils);
  }
  
  public void injectMembers(DpsAbstractWebView paramDpsAbstractWebView)
  {
    // A new @Inject field in the view needs a matching line here and in attach and
    // getDependencies, or it stays null.
    paramDpsAbstractWebView._signalFactory = ((SignalFactory)this._signalFactory.get());
    paramDpsAbstractWebView._centralGestureDetector = ((FolioViewGestureDetector)this._centralGestureDetector.get());
    paramDpsAbstractWebView._centralGestureListener = ((FolioViewGestureListener)this._centralGestureListener.get());
    paramDpsAbstractWebView._backgroundExecutor = ((BackgroundExecutor)this._backgroundExecutor.get());
    paramDpsAbstractWebView._networkUtils = ((NetworkUtils)this._networkUtils.get());
    paramDpsAbstractWebView._webViewUtils = ((WebViewUtils)this._webViewUtils.get());
  }
}
