/*
 * Builds an editable form in which each row edits one column value, with a widget chosen from the
 * column's type: a text box, a switch, date and time labels, a choice menu, URL and description
 * boxes, or grayed read-only text. All rows live in one static list of ListItem objects, shared by
 * every adapter instance, the listeners and the picker fragments. getView turns an item into a
 * row, and each listener remembers its row position and writes edits back by replacing the item at
 * that position. The static focus fields let a rebuilt row take focus again. Date and time pickers
 * are shown through the manager passed to setFragmentManager, so it has to be set before a date or
 * time label is tapped.
 */
package com.vallenor.infoactivatemobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.vallenor.infoactivatemobile.JobDescription.COLUMN_TYPE;
import com.vallenor.infoactivatemobile.JobDescription.SharepointColumn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class IndexingListAdapter extends BaseAdapter {
	
	private final static String TAG = "IndexingListAdapter";
	private FragmentManager mFragmentManager = null;
	/**
	 * Joins several selected values of a multi-choice column into one stored string, for example
	 * "A;#B".
	 */
	private static final String stringSeparator = ";#";
	/**
	 * Pairs a column (null for the content type row) with its current value as a string, which may
	 * be null. Listeners mostly swap in a new ListItem instead of editing these fields, so the
	 * flag below is false again after any such replacement.
	 */
	public static class ListItem{
		public JobDescription.SharepointColumn first = null;
		public String second = null;
		/**
		 * Set by getView when a date-time value equals the column default, and cleared by the time
		 * picker.
		 */
		public boolean isDefault = false;
		/**
		 * The row view getView last bound to this item; the text watcher scans its children.
		 */
		public LinearLayout linearLayout = null;
		
		public ListItem(JobDescription.SharepointColumn f, String s, LinearLayout ll){
			first = f;
			second = s;
			linearLayout = ll;
		}
	}
	
	
	/**
	 * Static, so a second adapter shares and clears the same rows. A row position is the only key
	 * the listeners and pickers hold into this list.
	 */
	private static final ArrayList<ListItem> mListItems = new ArrayList<ListItem>();
	private IndexingActivity activity = null;
	
	/**
	 * Row whose widget asks for focus on its next getView. It starts at 0, so the first row is
	 * focused at first.
	 */
	public static int lastFocusedIndex = 0;
	/**
	 * System.nanoTime() of the last focus change of any row widget; it is 0 until the first
	 * change.
	 */
	public static long lastFocusedTime = 0;
	
	/**
	 * Clearing the shared list here drops the rows of any earlier adapter.
	 */
	public IndexingListAdapter(IndexingActivity act) {
		activity = act;
		mListItems.clear();
	}

	/**
	 * The row view stays null until getView binds one. A null or empty value may be replaced by
	 * the column default when the row is drawn.
	 */
	public void addItem(JobDescription.SharepointColumn col, String value) {
		mListItems.add(new ListItem(col,value, null));
		
	}

	public void clearItems() {
		mListItems.clear();
	}
	
	/**
	 * Unlike getItem, an out-of-range index throws here instead of returning null.
	 */
	public ListItem getItemData(int index) {
		return mListItems.get(index);
	}
	

	public void setFragmentManager(FragmentManager fragmentManager) {
		mFragmentManager = fragmentManager;
	}
	
	@Override
	public int getCount() {
		return mListItems.size();
		
	}

	@Override
	public Object getItem(int position) {
		if(position < mListItems.size()){
			return mListItems.get(position);
		}
		else
			return null;
	}

	/**
	 * The id is just the position, or 0 past the end, so ids follow positions rather than items.
	 */
	@Override
	public long getItemId(int position) {
		if(position >= mListItems.size()){
			return 0;
		}
		return position;
		
	}
	
	/**
	 * Decides how a row without a column is drawn: false gives a tappable choice row, true gives
	 * dimmed read-only text.
	 */
	public boolean NullColumnShouldBeGrayed = false;
	
	
	/**
	 * Builds one row as a vertical LinearLayout of a bold label plus an input widget picked by
	 * type. A recycled view is reused only if it is exactly a LinearLayout; its children and its
	 * click listener are removed, because choice rows put a click listener on the whole row. Any
	 * Throwable is logged and the partly built row is returned.
	 */
	@SuppressLint("SimpleDateFormat") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout ll = null;
		try{
			if(position < mListItems.size()){
				if(convertView != null && convertView.getClass() == LinearLayout.class){
					ll = (LinearLayout) convertView;
					ll.removeAllViews();
					ll.setOnClickListener(null);
				}
				else{
					ll = new LinearLayout(parent.getContext());
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setPadding(10, 20, 20, 20);
				}
				Context context = ll.getContext();
				ListItem data = mListItems.get(position);
				// Lets the text watcher later find this row's edit boxes.
				data.linearLayout = ll;
				
				JobDescription.SharepointColumn col = data.first;
				// A row whose column type is NONE keeps an empty layout with no label.
				if(col == null || col.type != COLUMN_TYPE.NONE){
					String value = data.second;
					// An empty value takes the column default and is written back, so the default
					// becomes the stored value even if the user never touches the row.
					if((value == null || value.isEmpty()) && col!= null  && col.Default != null && !col.Default.isEmpty()){
						value = col.Default;
						mListItems.set(position, new ListItem(col, value, ll));
					}
					
					// Zero, since the layout was just cleared or created. The label goes in at
					// index 0 and the widget at index 1.
					int count = ll.getChildCount();
					
					TextView text = new TextView(context);
					text.setTypeface(null, Typeface.BOLD);
					
					COLUMN_TYPE type = COLUMN_TYPE.NONE;
					if(col != null){
						type = col.type;
						String name = col.DisplayName;
						// Required columns get a trailing "*" and a red label.
						if(col.Required == true){
							name += "*";
							text.setTextColor(0xffff2222);
						}
						text.setText(name);
					}
					else{
						if(NullColumnShouldBeGrayed == false){
							type = COLUMN_TYPE.CHOICE;
						}
						else{
							type = COLUMN_TYPE.GRAYED;
						}
						text.setText(context.getText(R.string.ContentType));
					}
					ll.addView(text, count++);
					// A null column never reaches this branch, because its type was set to CHOICE
					// or GRAYED above, so col.type is safe to read here.
					if( type == COLUMN_TYPE.TEXT || type == COLUMN_TYPE.NOTE || ( type == COLUMN_TYPE.NUMBER  || type == COLUMN_TYPE.CURRENCY)){
					
						EditText edit = new EditText(context);
						edit.setGravity(Gravity.RIGHT);
						if(value != null && value.isEmpty() == false) {
							edit.setText(value);
							edit.setSelection(value.length());
						}
						if(col.type == COLUMN_TYPE.NOTE){
							edit.setSingleLine(false);
							edit.setLines(2);
						}
						if(col.type == COLUMN_TYPE.NUMBER || col.type == COLUMN_TYPE.CURRENCY){
							int inputType = InputType.TYPE_CLASS_NUMBER;
							// Decimal input is allowed when Decimals is non-zero or the column is
							// currency. A sign is allowed only when Min parses below zero, for
							// example "-5". A Min that is not numeric throws, and the outer catch
							// then leaves the row with only its label.
							if(col.Decimals != 0 || col.type == COLUMN_TYPE.CURRENCY){
								inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
							}
							if(col.Min != null && Double.parseDouble(col.Min) <  0){
								inputType |=  InputType.TYPE_NUMBER_FLAG_SIGNED;
							}
							edit.setInputType(inputType);
						}
						// Each text change is validated and stored at this position.
						IndexTextWatcher editWatcher = new IndexTextWatcher(edit,position);
						edit.addTextChangedListener(editWatcher);
						edit.setOnFocusChangeListener(new IndexOnFocusListener(position));
						
						// Gives focus back to the row that had it before the list was redrawn.
						if(position == lastFocusedIndex){
							edit.requestFocus();
						}
						else{
							edit.clearFocus();
						}
						ll.addView(edit,count);
					}
					else if(type == COLUMN_TYPE.BOOLEAN){
						
						// Booleans are stored as "1" or "0". The listener is attached before
						// setChecked, so a state change made here also writes "1" or "0" back to
						// the list.
						Switch s = new Switch(context);
						IndexFieldOnCheckedChangeListener c = new IndexFieldOnCheckedChangeListener(position);
						s.setOnCheckedChangeListener(c);
						String textOn = context.getString(R.string.boolean_true);
						s.setTextOn(textOn);
						String textOff = context.getString(R.string.boolean_false);
						s.setTextOff(textOff);
						
						if(value != null && value.isEmpty() == false) {
							s.setChecked(value.equalsIgnoreCase("1"));
						}
						else if(col.Default != null && col.Default.isEmpty() == false){
							s.setChecked(col.Default.equalsIgnoreCase("1"));
						}
						else{
							s.setChecked(false);
						}
						
						s.setOnFocusChangeListener(new IndexOnFocusListener(position));
						if(position == lastFocusedIndex){
							s.requestFocus();
						}
						ll.addView(s,count);
					}
					else if(type == COLUMN_TYPE.DATETIME){
						// The placeholders stay when there is no value. A Format of "DateOnly"
						// hides the time label.
						RelativeLayout rl = new RelativeLayout(context);
						TextView timeText = new TextView(rl.getContext());
						TextView dateText = new TextView(rl.getContext());
						timeText.setText("00:00");
						dateText.setText("0000-00-00");
						
						String initial = value;
						
						boolean dateOnly = false;
						if(col.Format != null && col.Format.isEmpty() == false
								&& col.Format.equalsIgnoreCase("DateOnly")){
							dateOnly = true;
						}
						
						
						if(initial != null && initial.isEmpty() == false){
							// "[today]" is read as local time and stored as UTC. At local 14:30 in
							// a UTC+2 zone, the labels show 14:30 and the list stores a time part
							// of 12:30:00Z.
							if(initial.equalsIgnoreCase("[today]")){
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
								Date d = new Date();
								String newDate = new SimpleDateFormat("yyyy-MM-dd").format(d);
								String newTime = new SimpleDateFormat("HH:mm:ss").format(d);
								//fill in local time zone
								initial = newDate +"T" + newTime+"Z";
								timeText.setText(newTime);
								dateText.setText(newDate);
								dateFormat.setTimeZone(TimeZone.getDefault());
								dateFormat.setLenient (true);
								Date date = dateFormat.parse(initial);
								//convert to utc
								dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
								// The row now holds the UTC form, so "[today]" is resolved only
								// once.
								initial = dateFormat.format(date);
								mListItems.set(position, new ListItem(data.first, initial, ll));
								
							}
							else{
								// A value equal to the column default is stored unchanged. Stored
								// values are UTC and are converted to local time only for display.
								boolean isDefault = col.Default != null && initial.contentEquals(col.Default);
								// Full date-time values are parsed as UTC and reformatted in the
								// local zone for the labels only, while the list keeps the UTC
								// string. A value that does not fit the pattern throws, and the
								// outer catch leaves the row with only its label.
								if(dateOnly == false){
									if(isDefault)
										mListItems.set(position, new ListItem(data.first, initial, ll));
									SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
									dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
									dateFormat.setLenient (true);
									Date date = dateFormat.parse(initial);
									//convert to local time
									dateFormat.setTimeZone(TimeZone.getDefault());
									initial = dateFormat.format(date);
								}
								if(isDefault)
									data.isDefault = true;
								
								
								// The date is the part before "T" and the time shows hours and
								// minutes, so a time part of 09:05:00Z shows as 09:05. Date-only
								// values are not converted, so their date is the stored one.
								String[] times = initial.split("T");
								if(times.length >= 2){
									String[] timetimes = times[1].split(":");
									timeText.setText(timetimes[0] + ":" + timetimes[1]);
									dateText.setText(times[0]);
									if(dateOnly == true && data.isDefault == true){
										
										// A default date-only value is stored with its time fixed
										// at noon, the same rule the date picker uses when there
										// is no time part.
										String t = times[0] + "T12:00:00Z";
										mListItems.set(position, new ListItem(col, t, ll));
									}
								}
							}
						}
						// The time label is centered and the date label is right-aligned. Tapping
						// either opens its picker dialog.
						if(dateOnly == false){
							RelativeLayout.LayoutParams rlTimeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							rlTimeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
							IndexFieldTimeOnClickListener tl = new IndexFieldTimeOnClickListener(position);
							timeText.setOnFocusChangeListener(new IndexOnFocusListener(position));
							if(position == lastFocusedIndex){
								timeText.requestFocus();
							}
							timeText.setOnClickListener(tl);
							timeText.setLayoutParams(rlTimeParams);
							rl.addView(timeText);
						}
						RelativeLayout.LayoutParams rlDateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlDateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						dateText.setOnFocusChangeListener(new IndexOnFocusListener(position));
						dateText.setLayoutParams(rlDateParams);
						IndexFieldDateOnClickListener dl = new IndexFieldDateOnClickListener(position);
						dateText.setOnClickListener(dl);
						if(position == lastFocusedIndex){
							dateText.requestFocus();
						}
						rl.addView(dateText);
						
						ll.addView(rl, count);
					}
					else if(type == COLUMN_TYPE.CHOICE || type == COLUMN_TYPE.MULTICHOICE){
						//presets, choices, etc
						RelativeLayout rl = new RelativeLayout(context);
						// The label shows the value, else the default when the column has allowed
						// values, else a placeholder. A content type row with no value has no
						// column, so it gets the placeholder.
						TextView t = new TextView(rl.getContext());
						t.setText(" ");
						if(value != null && value.isEmpty() == false) {
							t.setText(value);
						}
						else if(col != null && col.valuesAllowed.size() > 0) {
							if(col.Default != null && col.Default.isEmpty() == false){
								t.setText(col.Default);
							}
						}
						else{
							t.setText("<No Predefined Values>");
						}
						OnClickListener ocl;
						if(type ==  COLUMN_TYPE.CHOICE){
							ocl = new IndexFieldSingleChoiceOnClickListener(position, t);
						}
						else {
							ocl = new IndexFieldMultiChoiceOnClickListener(position, t);
						}
						t.setOnClickListener(ocl);
						
						// Tapping anywhere in the row opens the menu, not only the label text.
						ll.setOnClickListener(ocl);
						
						RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						t.setLayoutParams(rlParams);
						t.setOnFocusChangeListener(new IndexOnFocusListener(position));
						if(position == lastFocusedIndex){
							t.requestFocus();
						}
						rl.addView(t);
						
						ll.addView(rl, count);
					}
					else if(type == COLUMN_TYPE.URL){
						// The value is stored as "url, description" and split at the first ", ".
						// With no separator it is all URL; at the start it is description only; in
						// the middle, as in "a, b", it gives url "a" and description "b"; at the
						// very end, as in "a, ", it is URL only.
						EditText urledit = new EditText(context);
						EditText descedit = new EditText(context);
						
						
						descedit.setGravity(Gravity.RIGHT);
						descedit.setHint(R.string.index_url_description);
						urledit.setGravity(Gravity.RIGHT);
						urledit.setHint(R.string.index_url);
						
						if(value != null && value.isEmpty() == false) {
							int pos = value.indexOf(", ");
							if(pos < 0){
								urledit.setText(value);
								urledit.setSelection(value.length());
							}
							else if(pos == 0){
								String desc = value.substring(2);
								descedit.setText(desc);
								descedit.setSelection(desc.length());
							}
							else if(pos > 0 && pos < value.length() - 2){
								String[] s = value.split(", ");
								if(s.length > 1){
									urledit.setText(s[0]);
									urledit.setSelection(s[0].length());
									descedit.setText(s[1]);
									descedit.setSelection(s[1].length());
								}
							}
							else if(pos > 0){
								urledit.setText(value.substring(0,pos));
								urledit.setSelection(pos);
							}
						}
						
						// A single watcher serves both boxes and stays idle until addURLEdit has
						// given it the URL box.
						HyperLinkWatcher editWatcher = new HyperLinkWatcher(descedit, position);
						descedit.addTextChangedListener(editWatcher);
						descedit.setOnFocusChangeListener(new IndexOnFocusListener(position));
						descedit.clearFocus();
						ll.addView(descedit,count);
						
						editWatcher.addURLEdit(urledit);
						urledit.addTextChangedListener(editWatcher);
						urledit.setOnFocusChangeListener(new IndexOnFocusListener(position));
						urledit.clearFocus();
						// Inserted at the same index after the description, so the URL box sits
						// above the description box. URL rows never take focus back.
						ll.addView(urledit,count);
					}
					else if(type == COLUMN_TYPE.GRAYED){
						// Dimmed text with no click listener, so the value cannot be changed.
						RelativeLayout rl = new RelativeLayout(context);
						TextView t = new TextView(rl.getContext());
						t.setTextColor(0x88111111);
						t.setText(" ");
						if(value != null && value.isEmpty() == false) {
							t.setText(value);
						}
						
						RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						t.setLayoutParams(rlParams);
						t.setOnFocusChangeListener(new IndexOnFocusListener(position));
						rl.addView(t);
						
						ll.addView(rl, count);
						
					}
				}
			}
		}catch(Throwable e){
			// A failure while building leaves a row that is partly built or empty, not an
			// exception.
			Log.e(TAG, "GetView Error:" + e.getMessage());
		}
		return ll;
	}
	
	
	/**
	 * A Text listener to attach to an edit to make sure that the
	 * value is the right format for Sharepoint to accept.  
	 * The currently pending list item is changed and a 
	 * toast is shown to let the user know what we did and why.
	 */
	private class IndexTextWatcher implements TextWatcher{
		
		/**
		 * The box this watcher reads and may rewrite.
		 */
		private EditText textBox = null;
		private int listItemsIndex = 0;
		
		public IndexTextWatcher(EditText editText,int position){
			listItemsIndex = position;
			textBox = editText;
		}
		

		/**
		 * Runs the text through JobDescription.validateColumn, which gives a value and an optional
		 * message. On a non-null value, the message is shown as a toast, the trimmed value is
		 * stored if it differs from what is stored, and the box is rewritten if the value differs
		 * from the typed text. Rewriting calls this method again, and that pass stops once
		 * validation returns the text unchanged.
		 */
		@Override
		public void afterTextChanged(Editable editable) {
			try{
				ListItem data = IndexingListAdapter.mListItems.get(listItemsIndex);
				if(data != null){
					SharepointColumn column = data.first;
					String origvalue = textBox.getText().toString();
					Pair<String,String> newvalues = JobDescription.validateColumn(column,origvalue,false,textBox.getContext());
					if(newvalues != null &&  newvalues.first != null){
						String newvalue = newvalues.first;
						if(newvalues.second != null){
							Toast.makeText(textBox.getContext(), newvalues.second, Toast.LENGTH_LONG).show();
						}
						
						if(data.second == null || newvalues.first.contentEquals(data.second) == false)
							IndexingListAdapter.mListItems.set(listItemsIndex,new ListItem(data.first,newvalue.trim(), data.linearLayout));
						
						if(newvalue.contentEquals(origvalue) == false){
							textBox.setText(newvalue);
							textBox.setSelection(newvalue.length());
						}
					}
					else{
						// Either way this value is null, so a rejected entry stores null. Clearing
						// a non-empty box runs this watcher again with empty text.
						String newvalue = null;
						if(newvalues != null){
							newvalue = newvalues.first;
						}
						IndexingListAdapter.mListItems.set(listItemsIndex,new ListItem(data.first,newvalue, data.linearLayout));
						
						if(origvalue.isEmpty() == false){
							textBox.setText("");
						}
					}
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error:" + e.getMessage());
			}
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
		}
		/**
		 * Resets the background of each child that is exactly an EditText to transparent as soon
		 * as the user types in the row.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			try{
				ListItem data = IndexingListAdapter.mListItems.get(listItemsIndex);
				if(data != null && data.linearLayout != null){
					LinearLayout parent = data.linearLayout;
					int pc = parent.getChildCount();
					for(int i = 0; i < pc; i++){
						View vs = parent.getChildAt(i);
						if(vs.getClass() == EditText.class){
							EditText e = (EditText)vs;
							e.setBackgroundColor(0x00ffffff);
						}
					}
				}
				
			}catch(Throwable e){
				Log.e(TAG, "Focus Error: " + e.getMessage());
			}
		}
		
	}
	
	/**
	 * Joins the URL and description boxes into one "url, description" value, validates it and
	 * stores it at its row position. When validation changes the value, the result is split back
	 * into the two boxes by the same separator rules getView uses.
	 */
	private class HyperLinkWatcher implements TextWatcher{
		
		private EditText descriptionTextBox = null;
		private EditText urlTextBox = null;
		private int listItemsIndex = 0;
		
		public HyperLinkWatcher(EditText editText,int position){
			listItemsIndex = position;
			descriptionTextBox = editText;
		}
		
		public void addURLEdit(EditText urlEdit){
			urlTextBox = urlEdit;
		}

		@Override
		public void afterTextChanged(Editable editable) {
			try{
				ListItem data = IndexingListAdapter.mListItems.get(listItemsIndex);
				// Does nothing until both boxes are known, since addURLEdit runs after
				// construction.
				if(data != null && descriptionTextBox != null && urlTextBox != null){
					SharepointColumn column = data.first;
					String origvalue = urlTextBox.getText().toString();
					origvalue += ", ";
					origvalue += descriptionTextBox.getText().toString();
					
					// Two empty edits give no value.
					Pair<String,String> newvalues = origvalue.contentEquals(", ") ? null : JobDescription.validateColumn(column,origvalue,false,urlTextBox.getContext());
					// The pair is null when both boxes are empty, where the joined text is just ",
					// ".
					if(newvalues != null){
						String newvalue = newvalues.first;
						if(newvalues.second != null){
							Toast.makeText(urlTextBox.getContext(), newvalues.second, Toast.LENGTH_LONG).show();
						}
						if(data.second == null || newvalue.contentEquals(data.second) == false)
							IndexingListAdapter.mListItems.set(listItemsIndex,new ListItem(data.first,newvalue, data.linearLayout));
						
						if(newvalue.contentEquals(origvalue) == false){
							
							int pos = newvalue.indexOf(", ");
							if(pos == 0){
								String desc = newvalue.substring(2);
								urlTextBox.setText("");
								descriptionTextBox.setText(desc);
								descriptionTextBox.setSelection(desc.length());
							}
							else if(pos > 0 && pos < newvalue.length() - 2){
								String[] s = newvalue.split(", ");
								if(s.length > 1){
									urlTextBox.setText(s[0]);
									urlTextBox.setSelection(s[0].length());
									descriptionTextBox.setText(s[1]);
									descriptionTextBox.setSelection(s[1].length());
								}
							}
							else if(pos > 0){
								String url = newvalue.substring(0,pos);
								urlTextBox.setText(url);
								urlTextBox.setSelection(url.length());
								descriptionTextBox.setText("");
							}
						}
					}
					else{
						// Null is stored. Clearing the boxes runs this watcher again with ", ",
						// which stores null and then stops.
						IndexingListAdapter.mListItems.set(listItemsIndex,new ListItem(data.first,null, data.linearLayout));
						
						if(origvalue.contentEquals(", ") == false){
							urlTextBox.setText("");
							descriptionTextBox.setText("");
						}
					}
				}
			} catch (Throwable e) {
				Log.e(TAG, "Error:" + e.getMessage());
			}
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
	}
	
	// remembers which row last received focus so it can be refocused on redraw
	private class IndexOnFocusListener implements OnFocusChangeListener{
		/**
		 * Row position recorded as focused when this listener's widget gains focus.
		 */
		private int mIndex = 0;
	
		public IndexOnFocusListener(int index){
			mIndex = index;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			long t = System.nanoTime();
			// focus changes arriving within 2 seconds of the previous one are ignored,
			// so short-lived focus shuffles do not overwrite the remembered row
			if(hasFocus && ((t - lastFocusedTime) > 2e9) ){
				lastFocusedIndex = mIndex ;
			}
			
			// Updated on every change, including focus loss and ignored changes, so a steady burst
			// keeps extending the window. With changes at 0 s, 1.5 s and 3 s, the last one is also
			// ignored, because only 1.5 s have passed since the one before it.
			lastFocusedTime = t;
		}
		
	}
	
	/**
	 * Handles a pick from a single-choice menu. The menu item id is an index into the column's
	 * allowed values; the chosen value is shown on the label and stored at this row.
	 */
	public class IndexChoicePopupMenuOnMenuItemClickListener implements OnMenuItemClickListener{
		
		TextView _txt = null;
		int mIndex = -1;
		
		public IndexChoicePopupMenuOnMenuItemClickListener(TextView txt, int index){
			_txt = txt;
			mIndex = index;
		}
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if(mIndex > -1){
				ListItem data = IndexingListAdapter.mListItems.get(mIndex);
				if(data != null){
					SharepointColumn col = data.first;
					String value = col.valuesAllowed.get(item.getItemId());
					_txt.setText(value);
					IndexingListAdapter.mListItems.set(mIndex, new ListItem(data.first,value,data.linearLayout));
				}
			}
			return true;
		}
		
	}
	
	/**
	 * Opens a popup menu for a single-choice row. Position 0 and below is always treated as the
	 * content type row and lists the job's content types; other rows list their column's allowed
	 * values, using the list index as the menu item id.
	 */
	private class IndexFieldSingleChoiceOnClickListener implements OnClickListener{
		
		private int mIndex = -1;
		private TextView mText;
		
		public IndexFieldSingleChoiceOnClickListener(int index, TextView text){
			mIndex = index;
			mText = text;
		}
		
		@Override
		public void onClick(View v) {
			try{
				Vector<MenuItem> items = new Vector<MenuItem>();
				PopupMenu popup = new PopupMenu(v.getContext(), v);
		
				Menu m = popup.getMenu();
				if(mIndex <= 0){
					JobDescription job = ((KIAMApplication)activity.getApplication()).currentActiveJob.job; 

					for(int i = 0; i < job.ContentTypes.size(); i++){
						MenuItem item = m.add(0, i, i, job.ContentTypes.get(i).Name);
						items.add(item);
					}
					popup.getMenuInflater().inflate(R.menu.activity_indexing_contenttype, m);
					
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Called before the content type ID changes and drawInputView rebuilds
							// the form with forceRedraw set.
							activity.readMetadataValues();
							JobDescription job = ((KIAMApplication)activity.getApplication()).currentActiveJob.job; 
							activity.currentContentTypeID = job.ContentTypes.get(item.getItemId()).ID;
							activity.forceRedraw = true;
							activity.drawInputView();
							return true;
						}
					});
				}
				else{
					ListItem data = IndexingListAdapter.mListItems.get(mIndex);
					if(data != null){
							int i;
							SharepointColumn col = data.first;
							for(i = 0; i < col.valuesAllowed.size(); i++){
								MenuItem item = m.add(0, i, i, col.valuesAllowed.get(i));
								items.add(item);
							}
							// The value listener is attached only when there is at least one
							// allowed value and a label to update.
							if(i > 0 && mText != null){
								popup.getMenuInflater().inflate(R.menu.activity_indexing_contenttype, m);
								IndexChoicePopupMenuOnMenuItemClickListener icpmomicl = new IndexChoicePopupMenuOnMenuItemClickListener(mText, mIndex);
								popup.setOnMenuItemClickListener(icpmomicl);
							}
					}
				}
				popup.show();
			}catch(Throwable e){
				Log.e(TAG, "Single Choice OnClick Error:" + e.getMessage());
			}
		}
	}
	
	/**
	 * Opens a checkbox dialog for a multi-choice row. mItems and mChecks are rebuilt on each click
	 * and shared with the Accept handler.
	 */
	private class IndexFieldMultiChoiceOnClickListener implements OnClickListener{
		
		private int mIndex = -1;
		private View mView = null;
		private String[] mItems = null;
		private boolean[] mChecks = null;
		
		public IndexFieldMultiChoiceOnClickListener(int index, View view){
			mIndex = index;
			mView = view;
		}
		
		@Override
		public void onClick(View v) {
			
			if(mIndex > -1){
				ListItem data = IndexingListAdapter.mListItems.get(mIndex);
				if(data != null){
					
					SharepointColumn col = data.first;
					// Wrapping in separators makes the match cover whole entries. A stored "A;#B"
					// becomes ";#A;#B;#", which contains ";#A;#" but not ";#AB;#", so an allowed
					// "AB" stays unchecked.
					String value = stringSeparator + data.second + stringSeparator;
					
					mItems = new String[col.valuesAllowed.size()];
					mChecks = new boolean[col.valuesAllowed.size()];
					int j = 0;
					for (String i : col.valuesAllowed){
						mChecks[j] = value.contains(stringSeparator + i + stringSeparator);
						mItems[j] = i;
						j++;
					}
						
					AlertDialog.Builder builder = new AlertDialog.Builder(mView.getContext());
					builder.setMultiChoiceItems(mItems, mChecks, new DialogInterface.OnMultiChoiceClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							mChecks[which] = isChecked;
						} 
					});
					builder.setNegativeButton(R.string.Cancel, null);
					// Cancel leaves the stored value alone; only Accept writes it.
					builder.setPositiveButton(R.string.Accept, new IndexFieldMultiChoiceDialogPositiveOnClickListener((TextView)mView));
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
		
		private class IndexFieldMultiChoiceDialogPositiveOnClickListener implements DialogInterface.OnClickListener{
			
			private TextView text = null;
			
			IndexFieldMultiChoiceDialogPositiveOnClickListener(TextView t){
				text = t;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mIndex > -1){
					ListItem data = IndexingListAdapter.mListItems.get(mIndex);
					String value = new String();
					if(data != null){
						boolean moreThanOne = false;
						// Joins the checked entries in allowed-value order, separated by ";#".
						// With nothing checked, an empty string is stored, not null.
						for(int i = 0; i < mChecks.length; i++){
							if(mChecks[i] == true){
								if(moreThanOne){
									value += stringSeparator;
								}
								value += mItems[i];
								moreThanOne = true;
							}
						}
						
						IndexingListAdapter.mListItems.set(mIndex, new ListItem(data.first,value,data.linearLayout));
					}
					text.setText(value);
				}
			}
			
		}
		
	}
	
	
	
	private class IndexFieldOnCheckedChangeListener implements OnCheckedChangeListener{
		
		public int mIndex = -1;
		
		public IndexFieldOnCheckedChangeListener(int index){
			mIndex = index;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ListItem data = IndexingListAdapter.mListItems.get(mIndex);
			if(data != null){
				// Stores "1" or "0" and replaces the item only when the stored string changes.
				String s = isChecked ? "1" : "0";
				if(data.second == null || s.contentEquals(data.second) == false)
					IndexingListAdapter.mListItems.set(mIndex,new ListItem(data.first,s, data.linearLayout));
			}
		}
		
	}
	
	/**
	 * Date picker dialog for a date-time row. textView, mIndex and mListItems must be set before
	 * it is shown, as IndexFieldDateOnClickListener does. It opens on today's date rather than the
	 * stored one.
	 */
	public static class DatePickerFragment extends DialogFragment  implements DatePickerDialog.OnDateSetListener {
		
		public TextView textView;
		public int mIndex = -1;
		public ArrayList<ListItem> mListItems = null;
		
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String date = year + "-";
			
			// monthOfYear is zero-based, so values below 9 become one-digit months and need a
			// leading zero: 8 gives "09", while 9 gives "10".
			if(monthOfYear < 9){
				date += "0";
			}
			
			date+=(monthOfYear + 1)+"-";
			
			if(dayOfMonth < 10){
				date += "0";
			}
			
			date += dayOfMonth;

			if(mIndex > -1){
				ListItem data = mListItems.get(mIndex);
				if(data != null){
					// The stored time part is kept if there is one; otherwise noon is used. The
					// date itself goes in as picked, with no zone conversion, beside a time part
					// that is stored in UTC.
					String datetime = date + "T12:00:00Z";
					if(data.second != null && data.second.isEmpty() == false){
						String[] times = data.second.split("T");
						if(times.length >= 2){
							datetime = date + "T" + times[1];
						}
					}
					mListItems.set(mIndex, new ListItem(data.first,datetime, data.linearLayout));
				}
				textView.setText(date);
			}
			
		}
		
	}
	
	/**
	 * Time picker dialog for a date-time row, set up by IndexFieldTimeOnClickListener in the same
	 * way as the date picker. It opens on the current time.
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener  {
		
		public TextView textView;
		public int mIndex = -1;
		public ArrayList<ListItem> mListItems = null;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));

		}
		
		@SuppressLint("SimpleDateFormat") @Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	        String time = "";

			if(hourOfDay < 10){
				time += "0";
			}
			
			time += hourOfDay + ":";
			
			if(minute < 10){
				time += "0";
			}
			time += minute;
			
			
			// The label shows the picked local "HH:mm"; ":00Z" is added only for the stored form.
			if(mIndex > -1){
				
				textView.setText(time);
				
				time += ":00Z";
				ListItem data = mListItems.get(mIndex);
				if(data != null){
					Date d = new Date();
					String newDate = new SimpleDateFormat("yyyy-MM-dd").format(d);
					String datetime = newDate + "T" + time;
					// Becomes true when the stored value already has a date part to keep.
					boolean hadDate = false;
					try{
						if(data.second != null && data.second.isEmpty() == false){
							String[] times = data.second.split("T");
							if(times.length >= 2){
								datetime = times[0] + "T" + time;
								hadDate = true;
							}
						}
						
						// The local date and time are parsed in the default zone and formatted in
						// UTC, so the stored date can shift. Picking 01:00 in a UTC+2 zone stores
						// 23:00 on the previous day. If parsing fails, the local string is stored
						// unconverted.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						dateFormat.setTimeZone(TimeZone.getDefault());
						dateFormat.setLenient (true);
						Date date = dateFormat.parse(datetime);
						dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						datetime = dateFormat.format(date);
						data.isDefault = false;
						
					}catch(Throwable e){
						Log.e(TAG, "Date Parsing Exception: " + e.getMessage());
					}
					if(hadDate == false){
						// With no stored date, today's local date is shown. The date label is
						// found as the last child of the time label's parent, because getView adds
						// it after the time label.
						RelativeLayout rl = (RelativeLayout)textView.getParent();
						TextView dateView = (TextView)rl.getChildAt(rl.getChildCount()-1);
						dateView.setText(newDate);
					}
					
					
					mListItems.set(mIndex, new ListItem(data.first,datetime, data.linearLayout));
				}
			}
		}
		
		
	}
	
	/**
	 * Opens the time picker for the tapped label, handing it the row position and the shared list.
	 */
	public class IndexFieldTimeOnClickListener implements OnClickListener{
		
		public int mIndex = -1;
		
		public IndexFieldTimeOnClickListener(int index){
			mIndex = index;
		}
		

		@Override
		public void onClick(View v) {
			TimePickerFragment timePicker = new TimePickerFragment();
			timePicker.textView = (TextView)v;
			timePicker.mIndex = mIndex;
			timePicker.mListItems = IndexingListAdapter.mListItems;
			timePicker.show(mFragmentManager, "TimePicker");
		}
			
	}
	
	/**
	 * Opens the date picker for the tapped label, handing it the row position and the shared list.
	 */
	public class IndexFieldDateOnClickListener implements OnClickListener{
		
		public int mIndex = -1;
		
		public IndexFieldDateOnClickListener(int index){
			mIndex = index;
		}
		

		@Override
		public void onClick(View v) {
			DatePickerFragment datePicker = new DatePickerFragment();
			datePicker.textView = (TextView) v;
            datePicker.mIndex = mIndex;
            datePicker.mListItems = IndexingListAdapter.mListItems;
            datePicker.show(mFragmentManager, "DatePicker");
		}
		
	}
	
	/**
	 * Accepts digits, '-', ',' and '.', and reports a phone-class input type rather than a number
	 * type.
	 */
	public class DecimalKeyListener extends DigitsKeyListener {
	    private final char[] acceptedCharacters = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9','-',',','.'};
	    @Override
	    protected char[] getAcceptedChars() {
	        return acceptedCharacters;
	    }

	    @Override
	    public int getInputType() {
	        return InputType.TYPE_CLASS_PHONE;
	    }
	}

}
