/*
 * Lets the user browse folders under external storage and opens a folder as a folio when it
 * contains a Folio.xml file. The text field holds a path relative to the storage root. Each change
 * to it calls setBaseDirectory, which rebuilds the sorted list of subfolders and refreshes the
 * adapter. Tapping a row either hands the folder to FolioOpenController or writes the folder's
 * relative path into the field, and that write drives the rebuild. The back button writes the
 * parent path into the field the same way. The whole screen is built in code.
 */
package com.elretor.zombie.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.analytics.TrackerService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.FolioOpenController;
import com.elretor.zombie.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity extends DpsActivity
{
	/**
	 * Static, so the last browsed path is shared by every instance and survives until the process
	 * ends.
	 */
	private static String _baseDirectory = "/";
	
	@Inject FolioOpenController _folioOpenController;
	@Inject TrackerService _trackerService;
	
	public SdcardBrowserActivity()
	{
		// Members are injected as soon as the object is built, so both @Inject fields are set
		// before onCreate runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//keep the keyboard hidden when the activity opens
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The adapter must exist before setBaseDirectory, because that method calls
		// notifyDataSetChanged on it.
		_adapter = new FolioListAdapter();
		setBaseDirectory(_baseDirectory);
		
		_listView = new FolioListView(this);
		ViewGroup.LayoutParams p1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_listView.setLayoutParams(p1);

		// Building the layout creates _edit, so the caret move below has to come after this line.
		_view = new FolioListLayout(this);
		_listView.setAdapter(_adapter);
		_view.addView(_listView);
		setContentView(_view);
		
		//move the caret to the end of the base directory edit
		_edit.setSelection(_edit.getText().length());
	}
	
	/** 
	* Allows setting the base path, relative to the external storage, whose folders are listed.
	*/
	public void setBaseDirectory(final String baseDirectory)
	{
		_baseDirectory = baseDirectory;
		buildDirectoryList();
		_adapter.notifyDataSetChanged();
	}
	
	private List<File> _folioDirectories = null;
	private Object _dataHandle = new Object();
	
	/** Collects the sorted subdirectories of the base directory for display.*/
	private void buildDirectoryList()
	{
		synchronized (_dataHandle)
		{			
			// The path is built by plain concatenation; for a storage root R and base "/Books" it
			// is R + "//Books", and File collapses the doubled slash.
			final File baseDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory);
			// If the path is missing, is not a directory, or cannot be listed, _folioDirectories
			// keeps its previous contents, so the list still shows the last folder that could be
			// read.
			if (baseDirectory.exists())
			{
				if(baseDirectory.isDirectory())
				{
					final File[] allFiles = baseDirectory.listFiles();
					if (allFiles != null)
					{
						//filter our list so we are only displaying a single, top level, of folders
						_folioDirectories = new ArrayList<File>();
						for (final File curFile : allFiles)
						{
							if (curFile != null && curFile.isDirectory())
								_folioDirectories.add(curFile);
						}
						// Uses File's natural ordering, which compares path names.
						Collections.sort(_folioDirectories);
					}
				}
				else
					DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", baseDirectory);
			}
			else
				DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", baseDirectory);
		}
	}
	
	/** The callback that drives our clicking behavior in the lists*/
	public void onFileSelected(final File selectedFile)
	{
		// listFiles returns null when the selection cannot be listed; that case is treated as not
		// a folio.
		final File[] filesAtPath = selectedFile.listFiles();
		boolean appearsToBeAFolio = false;
		if(filesAtPath != null)
		{
			for(final File curFile : filesAtPath)
			{
				// The name is matched case-insensitively, so "folio.XML" also counts.
				if(curFile != null && "Folio.xml".compareToIgnoreCase(curFile.getName()) == 0)
				{
					appearsToBeAFolio = true;
					break;
				}
			}
		}
		if(appearsToBeAFolio)
			_folioOpenController.openFolio(selectedFile);
		else
			_edit.setText(selectedFile.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
	}
	
	///////////////////////////////////////////////////////////////////
	///// ACTIVITY VIEW DEFINITIONS 
	
	private FolioListView _listView = null;
	private FolioListAdapter _adapter = null;
	private FolioListLayout _view = null;
	private EditText _edit = null;
	private Button _backButton = null;
	
	/**
	 * The Layout that holds the base directory bar and the directory list; 
	 */
	public class FolioListLayout extends LinearLayout
	{
		public FolioListLayout(Context context)
		{
			super(context);
			init();
		}
		
		private void init()
		{
			this.setOrientation(VERTICAL);
			this.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			final LinearLayout baseContainer = new LinearLayout(this.getContext());
			baseContainer.setOrientation(HORIZONTAL);
			baseContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			baseContainer.setPadding(0, 20, 0, 20);
			
			
			_edit = new EditText(this.getContext());
			_edit.setBackgroundColor(Color.LTGRAY);
			// The text is set before the watcher is attached, so this first value does not trigger
			// a rebuild.
			_edit.setText(_baseDirectory);
			_edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			_edit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					//NOT RELEVANT
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
					//NOT RELEVANT
				}
				
				@Override
				public void afterTextChanged(Editable s)
				{
					if(s != null)
					{
						// Every keystroke rebuilds the list; a half-typed path that does not exist
						// only logs an error and leaves the old list showing.
						setBaseDirectory(s.toString());
						// Keeps the caret at the end after each edit, so typing continues to
						// append to the path.
						_edit.setSelection(_edit.getText().length());
					}
				}
			});
			_backButton = new Button(this.getContext());
			_backButton.setText("BACK");
			_backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			_backButton.setPadding(0, 20, 0, 20);
			_backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					if(_baseDirectory != null)
					{
						// Example: "/a/b" has its last slash at 2, so it becomes "/a". A path with
						// no slash past index 0, such as "/a" or "a", becomes "/".
						final int lastSlashLocation = _baseDirectory.lastIndexOf('/');
						if(lastSlashLocation > 0)
						{
							String newBase;
							// This branch handles a trailing slash: for "/a/b/", step1 is "/a/b",
							// the new ending is 2, and the result is "/a".
							if(lastSlashLocation >= _baseDirectory.length() - 1)
							{
								final String step1 = _baseDirectory.substring(0, lastSlashLocation);
								final int newEnding = step1.lastIndexOf('/') ;
								newBase = newEnding >= 0 ? step1.substring(0, newEnding) : "/";
							}
							else
								newBase = _baseDirectory.substring(0, lastSlashLocation);
							// Writing the text fires the watcher, which rebuilds the list for the
							// new base.
							_edit.setText(newBase);
						}
						else
							_edit.setText("/");
					}
				}
			});
			
			baseContainer.addView(_backButton);
			baseContainer.addView(_edit);
			this.addView(baseContainer);
		}		
	}
	
	/** 
	 * The ListView that allows users to traverse the directory! 
	 */
	public class FolioListView extends ListView
	{
		public FolioListView(Context context)
		{
			super(context);
			init();
		}
		
		private void init()
		{
			//the definition of the click behavior on items in the list
			setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Clicks are mapped to folders by position, with a bounds check so a stale
					// position after a rebuild is ignored.
					if(_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
					{
						onFileSelected(_folioDirectories.get(position));
					}
				}
			});
		}
	}
	
	/** 
	* The underlying data provider of the directory/folio listings 
	*/
	public class FolioListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return _folioDirectories == null ? 0 : _folioDirectories.size();
		}

		@Override
		public File getItem(int position)
		{
			// Returns null for any position outside the current list rather than throwing.
			return _folioDirectories == null || position < 0 || position >= _folioDirectories.size() ? null : _folioDirectories.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0; the click listener relies on the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view = null;
			if(_folioDirectories != null && position >= 0 && position < _folioDirectories.size())
			{
				// A fresh TextView is built for each row; convertView is not reused.
				view = new TextView(parent.getContext());
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				final File curFolioDir = getItem(position);
				if(curFolioDir != null)
				{
					view.setText(curFolioDir.getName());
					//folders that contain a Folio.xml are highlighted
					final File validatorFile = new File(curFolioDir.getAbsoluteFile() + "/Folio.xml");
					if(validatorFile != null && validatorFile.isFile())
						view.setBackgroundColor(Color.GREEN);
				}
							
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				view.setPadding(0, 20, 0, 20);
			}
			return view;
		}
		
		
	}

}
