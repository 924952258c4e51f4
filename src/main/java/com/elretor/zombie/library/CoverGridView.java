/*
 * Lays out library covers as a list whose rows are CoverGroups, picking the column count from the
 * measured width in density-independent units and from the device orientation. It can also show an
 * entitlement banner as a list header. Each constructor injects dependencies, reads the spacing
 * attributes, adds the banner and a spacer header, computes the dpi scale, and subscribes to the
 * library model so the banner flips when the sign-in state changes. setAdapter accepts only
 * CoverAdapter instances.
 */
package com.elretor.zombie.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.AssetUtils;
import com.elretor.zombie.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

// The purpose of this class is to properly size cover images depending on the orientation
// of the device. When in landscape mode we can afford to show a larger number of covers
// in a single row whereas when in portrait mode we must show less.
public class CoverGridView extends ListView {
    private int _verticalSpacing = 0;
    private int _horizontalSpacing = 0;
    private CoverAdapter _adapter;
    /**
     * This is xdpi divided by 160, so a pixel width divided by it gives dp; at 320 xdpi the
     * multiplier is 2.0.
     */
    private float _dpiMultiplier;
    private EntitlementBannerView _entitlementBanner;
    /**
     * Boxed so that an unset value can be null; canShowEntitlementBanner treats null like false,
     * and then signing in never hides the banner.
     */
    private Boolean _bannerAutoHide;
    private boolean _bannerAvailable = false;
    private Context _context;
    private AttributeSet _attrs;

    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject LibraryModel _libraryModel;
    @Inject AssetUtils _assetUtils;

    public CoverGridView(Context context, AttributeSet attrs){
        super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        // This runs after injection because processAttributes reads _settingsService and
        // _assetUtils.
        _context = context;
        _attrs = attrs;
        processAttributes();
        float dpi =  getResources().getDisplayMetrics().xdpi;
        _dpiMultiplier = dpi/160f;

        // _changeHandler is already set at this point, because field initializers run right after
        // the ListView super constructor and before this body.
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    public CoverGridView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;
        processAttributes();
        float dpi =  getResources().getDisplayMetrics().xdpi;
        _dpiMultiplier = dpi/160f;

        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    private void processAttributes(){
        _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
        _bannerAvailable = _assetUtils.evaluateBannerAvailability();

        TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);

        // Both spacing values default to 0 px when the attribute is absent.
        _horizontalSpacing = a.getDimensionPixelOffset(0, 0);
        _verticalSpacing = a.getDimensionPixelOffset(1, 0);

        // Headers are added only after the spacing is read, because the spacer header's height
        // uses _verticalSpacing.
        addHeaders();

        a.recycle();
    }

    @Override
    public void setAdapter(ListAdapter adapter){
        // Any other adapter type is ignored without reaching super.setAdapter. Spacing is handed
        // over before the list first asks for rows.
        if(adapter instanceof CoverAdapter){
            ((CoverAdapter)adapter).setSpacing(_horizontalSpacing,_verticalSpacing);
            super.setAdapter(adapter);
            _adapter = (CoverAdapter) adapter;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For example, a measured width of 1080 px with a multiplier of 2.0 gives 540 dp.
        float screenWidthDp = getMeasuredWidth() / _dpiMultiplier;

        if(_adapter != null) {
            // A width of 540 dp gives 3 columns in portrait and 4 in landscape. Any orientation
            // other than PORTRAIT uses the landscape table.
            if(_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT){
                if(screenWidthDp < 300) _adapter.setNumColumns(1);
                else if(screenWidthDp < 512) _adapter.setNumColumns(2);
                else if(screenWidthDp < 1024) _adapter.setNumColumns(3);
                else _adapter.setNumColumns(4);
            }
            else{
                if(screenWidthDp < 400) _adapter.setNumColumns(2);
                else if(screenWidthDp < 500) _adapter.setNumColumns(3);
                else if(screenWidthDp < 700) _adapter.setNumColumns(4);
                else if(screenWidthDp < 1024) _adapter.setNumColumns(5);
                else _adapter.setNumColumns(6);
            }
        }
    }

    private void addHeaders(){

        addEntitlementBanner();
        View spacer = new View(getContext());
        // The spacer adds a full-width gap of _verticalSpacing pixels above the first cover row.
        spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _verticalSpacing));
        addHeaderView(spacer);
    }

    private void addEntitlementBanner() {
        // The banner is inflated only when configured. It starts GONE and is made visible only if
        // canShowEntitlementBanner allows it at construction time.
        if(entitlementBannerConfigured()) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View entitlementBannerWrapper = inflater.inflate(R.layout.entitlementbanner, null);
            _entitlementBanner = (EntitlementBannerView)entitlementBannerWrapper.findViewById(R.id.entitlementBannerTextButton);
            _entitlementBanner.setVisibility(View.GONE);
            addHeaderView(entitlementBannerWrapper);
            if(canShowEntitlementBanner()){
                _entitlementBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

                @Override
                public void onDispatch(List<PropertyChange<LibraryModel>> events) {
                    for (PropertyChange<LibraryModel> change : events) {
                        // The handler reacts only to "isSignedIn" changes, and only when the
                        // wanted visibility differs from the current one. The flip is posted to
                        // run on the view's UI thread, and the runnable toggles based on
                        // visibility at the moment it runs.
                        if(change.getPropertyName().equals("isSignedIn") && (canShowEntitlementBanner() != isShowingEntitlementBanner())){
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if(isShowingEntitlementBanner()){
                                        _entitlementBanner.setVisibility(View.GONE);
                                    }
                                    else{
                                        _entitlementBanner.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                        }
                    }
                }
            };

    private boolean canShowEntitlementBanner() {
        // The banner is shown when it is configured and either the user is signed out or auto-hide
        // is unset or false; a signed-in user with auto-hide set to true does not see it.
        return entitlementBannerConfigured() && (!_libraryModel.isSignedIn() || _bannerAutoHide == null || !_bannerAutoHide);
    }

    private boolean entitlementBannerConfigured() {
        return _bannerAvailable && !(_settingsService.isAdobeContentViewer());
    }

    private boolean isShowingEntitlementBanner() {
        // The configured check comes first, so _entitlementBanner, which exists only when the
        // banner was configured, is not read in the other case.
        return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != GONE;
    }
}
