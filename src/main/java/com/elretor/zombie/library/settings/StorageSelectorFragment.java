/*
 * Shows a dialog that lists storage locations and saves the one the user taps as the selected
 * location in StorageUtils. Fields are injected in the constructor, so they are set before
 * onCreate registers a handler on the storage-changed signal. That handler and onActivityCreated
 * both call refreshUi. It loads the locations on the background executor, then swaps the adapter's
 * list on the UI thread. The adapter compares each row's volume id with the stored one to decide
 * which radio buttons are checked.
 */
package com.elretor.zombie.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.R;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.FileUtils;
import com.elretor.zombie.utils.PreferencesService;
import com.elretor.zombie.utils.StorageLocation;
import com.elretor.zombie.utils.StorageUtils;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements OnItemClickListener {

	@Inject BackgroundExecutor _executor;
	@Inject StorageUtils _storageUtils;
	@Inject FileUtils _fileUtils;
	@Inject PreferencesService _preferencesService;	
	
	private List<StorageLocation> _locations;
	
	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void value) {
			refreshUi();
		}
	};
	
	public StorageSelectorFragment() {
		super();
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Each storage change calls refreshUi, so the list reloads while the dialog is open.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs once the activity exists, which refreshUi needs for runOnUiThread; until the
		// first load lands, getCount reports 0 and the list is empty.
		refreshUi();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListView list = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.popup_storage_selector, null);
		
		list.setAdapter(_storageAdapter);
		list.setOnItemClickListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.storage_selector_title);
		builder.setView(list);
		
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only writable rows reach here, since isEnabled disables the rest. The internal entry
		// clears both the volume id and the capacity to null; any other entry stores its volume id
		// and its total bytes.
		StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);		
        if(location.isInternal()){
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        } else {
            _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
        }
		
		dismiss();
	}
	
	BaseAdapter _storageAdapter = new BaseAdapter() {
					
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			View view;
			
			// A recycled row already holds its ViewHolder in its tag, so the three findViewById
			// lookups run only when a row is first inflated.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				view = inflater.inflate(R.layout.item_storage_selector, parent, false);
				
				holder = new ViewHolder();
				holder.titleView = (TextView) view.findViewById(R.id.storage_selector_title);
				holder.sizeView = (TextView) view.findViewById(R.id.storage_selector_size);
				holder.radioButton = (RadioButton) view.findViewById(R.id.storage_selector_radio_button);
				
				view.setTag(holder);		
			}  else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			StorageLocation location = (StorageLocation) getItem(position);
			
			if (location.isInternal()) {
				holder.titleView.setText(R.string.storage_auto_select_title);
			}  else {
				// getReadableFileSize returns a pair; its first and second fill the two
				// placeholders of the title string, in that order.
				holder.titleView.setText(String.format(getResources().getString(R.string.storage_external_volume_title),
						                               _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
						                               _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
			}
			
			if (location.canWrite()) {
				holder.sizeView.setText(String.format(getResources().getString(R.string.storage_free_size),
						                              _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
						                              _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
				
				// Alpha is set on both branches because a recycled view may still carry the 0.4
				// dimming of a non-writable row.
				view.setAlpha(1F);
			} else {
				holder.sizeView.setText(getResources().getString(R.string.storage_not_writable));
				
				view.setAlpha(0.4F);
			}
			
			// Objects.equal treats two nulls as equal, so after the internal entry is chosen
			// (stored id null), any row whose volume id is null shows as checked. Both branches
			// set the button because recycled views keep their old checked state.
			if(Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
				holder.radioButton.setChecked(true);
			} else {
				holder.radioButton.setChecked(false);
			}
						
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {		
			
			return _locations.get(position);
		}
		
		@Override
		public int getCount() {
			// _locations is null before the first load finishes, so this returns 0 rows instead of
			// throwing.
			return (_locations == null) ? 0 : _locations.size();
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows that cannot be written are disabled, so they never trigger onItemClick.
			final StorageLocation location = (StorageLocation) getItem(position);			
			return location.canWrite();
		}
		
	};
	
	/**
	 * Overlapping calls each post their own result, so the list shown is whichever post runs last
	 * on the UI thread.
	 */
	private void refreshUi() {
		_executor.execute(new Runnable() {
			
			@Override
			public void run() {

				// Loaded on the executor thread and handed to the UI thread, which assigns it
				// and calls notifyDataSetChanged together.
				final List<StorageLocation> locations = _storageUtils.getLocations();
				
				// After a detach getActivity may be null, so the UI post is skipped and the new
				// list waits for the next reload.
				if (isAdded()) {				
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_locations = locations;
							_storageAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the lookups.
	 */
	class ViewHolder {
		TextView titleView;
		TextView sizeView;
		RadioButton radioButton;
	}
}
