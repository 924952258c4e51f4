/*
 * Feeds a list view with rows of folio covers. Each adapter position is one row of _numColumns
 * folios, so positions are mapped onto slices of the flat folio list. When the library view
 * model's changed signal fires, the adapter takes the model's displayable folios and swaps them in
 * on the UI thread. Filtering only asks the view model to recompute its displayable folios, and
 * the new list then arrives through that same signal.
 */
package com.elretor.zombie.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.elretor.zombie.library.model.LibraryViewModel;
import com.elretor.zombie.library.preview.FolioPreviewProvider;
import com.elretor.zombie.library.preview.PreviewLoadPriority;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.signal.Signal;

import java.util.List;

public class CoverAdapter extends BaseAdapter implements Filterable {
    private List<Folio> _folioList = null;

    /**
     * One generator tagged IN_VIEW is shared by every CoverGroup this adapter creates, and through
     * them by each CoverView.
     */
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private final Signal.Handler<Void> _changeHandler;

    private final Activity _activity;
    private CoverFilter _coverFilter = null;
    /**
     * This starts at 1 and cannot drop below 1, because setNumColumns ignores zero and negative
     * values; getCount and getItem divide and multiply by it.
     */
    private int _numColumns = 1;
    private int _verticalSpacing, _horizontalSpacing;

    FolioPreviewProvider _previewProvider;
    private LibraryViewModel _libraryViewModel;

    public CoverAdapter(Activity activity, final LibraryViewModel libraryViewModel,
                        FolioPreviewProvider previewProvider, List<Folio> folioList){

        _previewProvider = previewProvider;
        _activity = activity;
        _folioList = folioList;
        _libraryViewModel = libraryViewModel;

        _changeHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void aVoid) {
                setFolioList(libraryViewModel.getDisplayableFolios());
            }
        };
        _libraryViewModel.getChangedSignal().add(_changeHandler);
        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }

    public void setNumColumns(int numColumns){
        // An unchanged count skips notifyDataSetChanged, so repeated measure passes that pick the
        // same count cause no refresh.
        if(numColumns > 0 && _numColumns != numColumns){
            _numColumns = numColumns;
            notifyDataSetChanged();
        }
    }

    /**
     * This does not notify, so the new spacing reaches only CoverGroups created afterwards; a
     * reused group keeps the spacing it was built with.
     */
    public void setSpacing(int horzSpacing, int vertSpacing){
        _verticalSpacing = vertSpacing;
        _horizontalSpacing = horzSpacing;
    }

    @Override
    public int getCount() {
        // Rounds up so a partial last row still counts: 7 folios in 3 columns give ceil(7 / 3.0) =
        // 3 rows.
        return (int)(_folioList == null ? 0 : Math.ceil((double)_folioList.size() / _numColumns));
    }

    @Override
    public int getViewTypeCount(){
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // The result is the row's slice; with 7 folios in 3 columns, position 2 gives start 6 and
        // end min(9, 7) = 7, a one-element sublist.
        int startIndex = position * _numColumns;
        int endIndex = Math.min(startIndex + _numColumns, _folioList.size());

        return _folioList == null ? null : _folioList.subList(startIndex,endIndex);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CoverGroup coverGroup;

        // A recycled view is reused only if it is a CoverGroup with the current column count, so
        // after a column change every row gets a fresh group.
        if(!(convertView instanceof CoverGroup) || ((CoverGroup) convertView).getNumColumns() != _numColumns){
            coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
        }
        else{
            coverGroup = (CoverGroup) convertView;
        }

        for(int i=0; i < _numColumns; i++){
            int index = (position * _numColumns) + i;
            CoverView coverView = coverGroup.getCoverView(i);

            // Slots past the end of the list in the last row get a null folio, which blanks them;
            // for 7 folios in 3 columns, slots 7 and 8 of row 2 are blanked.
            if(index < _folioList.size()){
                coverView.setFolio(_folioList == null ? null : _folioList.get(index));
            }
            else{
                coverView.setFolio(null);
            }
        }

        return coverGroup;
    }

    private void setFolioList(final List<Folio> folios) {
        // Posting to the UI thread keeps the list swap and notifyDataSetChanged on the thread that
        // draws the list, whichever thread dispatched the signal.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null list is ignored, and a list equal to the current one causes no refresh.
                if (folios != null && !folios.equals(_folioList)) {
                    _folioList = folios;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public Filter getFilter() {
        if(_coverFilter == null){
            _coverFilter = new CoverFilter();
        }
        return _coverFilter;
    }

    private class CoverFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Android runs performFiltering on a worker thread. The constraint is ignored here,
            // and the updated folios come back through the view model's changed signal, so the
            // method returns null results and publishResults has nothing to apply.
            _libraryViewModel.updateDisplayableFolios();
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        }
    }
}
