/*
 * Lists the job files saved in the application's files directory as buttons titled from their file
 * names, and lets the user open, move or delete each one. onCreate reads the file names into
 * jobFiles, and onResume sizes the buttons from the screen height before drawView rebuilds one row
 * per name. Deleting or moving a job reads the list again and redraws. A tap opens the job, but
 * when app.jobExists returns false for its name, a dialog first offers to move it to another job
 * from a popup menu. Opening matches the saved job against the application's job list, makes it
 * current and starts ImageListActivity.
 */
package com.vallenor.infoactivatemobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class SavedJobsActivity extends KIAMActivity
{
	private final static String TAG = "SavedJobsActivity";
	/**
	 * Filled by getSavedJobs and read by drawView, so getSavedJobs must run before any redraw;
	 * onCreate does this before onResume draws.
	 */
	private String[] jobFiles = null;
	private int buttonSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saved_jobs);
		KIAMApplication.backButtonStack.push(SavedJobsActivity.class);
		
		getSavedJobs();
	}
	
	@Override
	public void onResume()
	{
	   super.onResume();

	   Display display = getWindowManager().getDefaultDisplay();		    
	   Point size = new Point();		    
	   display.getSize(size);
	   // One ninth of the screen height, with a floor of 128 px: a 1920 px tall screen gives 213,
	   // and an 800 px screen gives 88, which is raised to 128.
	   buttonSize = size.y/9;
	   if(buttonSize<128){
		   buttonSize = 128;
	   }

		drawView();
	}

	private void getSavedJobs()
	{
		KIAMApplication app = (KIAMApplication)getApplication();
		File dir = app.getFilesDir();
		
		FilenameFilter filter = new JobFileFilter(); 
		jobFiles = dir.list(filter);
		// Only a toast is shown, and the empty array still reaches drawView, which then shows no
		// rows.
		if(jobFiles.length == 0)
		{
			Toast.makeText(getApplicationContext(), "No pending jobs.", Toast.LENGTH_LONG).show();
		}
	}
	
	private void drawView()
	{
		KIAMApplication app = (KIAMApplication)getApplication();
		LinearLayout ll = (LinearLayout)findViewById(R.id.savedJobsScrollViewLL);
		// Clears the old rows so that a redraw after a delete or move does not duplicate them.
		ll.removeAllViews();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);

		for(int i=0; i<jobFiles.length; i++)
		{
			String filename = jobFiles[i];	
			RelativeLayout subLL = new RelativeLayout(this);
			subLL.setPadding(5, 5, 5, 5);
			
			Button jobButton = new Button(this);
			jobButton.setLayoutParams(params);
			
			String title = filename.substring(0,filename.lastIndexOf("."));
			boolean jobExists = true;
            if(title.length() >= 14)
            {
	            // The last 14 characters are read as a YYYYMMDDhhmmss stamp and turned into
	            // "YYYY-MM-DD hh:mm:ss" by fixed offsets.
	            String d = title.substring(title.length()-14);
	            d = d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8) + " " +
	            	d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14);
	            
	            // strip the date string from the job name if there is a name before it
	            if(title.length() > 14)
	            {
	            	// Drops the 14-character stamp and the one separator character before it, so a
	            	// 20-character stem "Claims" plus separator plus stamp leaves "Claims".
	            	title = title.substring(0, title.length()-15);
	            	// When working offline the check is skipped, so the button is never red.
	            	if(app.workingOffline)
	            	{
	            		jobExists = true;
	            	}
	            	else
	            		jobExists = app.jobExists(title);
	            	if(!jobExists)
	            		jobButton.setTextColor(Color.RED);
	            	
	            	// Names longer than 18 characters are cut to 16 plus "...", so a 19-character
	            	// name shows 16 characters and the ellipsis.
	            	if(title.length() > 18)
	            		title = title.substring(0, 16) + "..."; 
	    			title += "\n" + d;
	            }
	            else
	            	title = d;
            }
			jobButton.setText(title);
			jobButton.setHeight(buttonSize);
			jobButton.setBackgroundColor(Color.WHITE);
			
			// The same listener serves the job button and the "more" image button; redden is true
			// when the job was not found.
			SavedJobListOnClickListener jlocl = new SavedJobListOnClickListener(filename, !jobExists);
			jobButton.setOnClickListener(jlocl);
			// A long press on the job button asks to delete the saved job.
			final SavedJobListDeleteJobOnClickListener djocl = new SavedJobListDeleteJobOnClickListener();
			djocl.context = this;
			djocl.filename = filename;
			jobButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					djocl.onClick(v);
					// Returning true consumes the long press.
					return true;
				}
			});
			subLL.addView(jobButton);
            ImageButton ib2 = new ImageButton(this);
            ib2.setBackgroundResource(R.drawable.ic_more);
            ib2.setOnClickListener(jlocl);
            RelativeLayout.LayoutParams ibparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            ibparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ibparams.addRule(RelativeLayout.CENTER_VERTICAL);
            ib2.setLayoutParams(ibparams);
            subLL.addView(ib2);
			// Inserting at index i keeps the rows in the order returned by the file listing.
			ll.addView(subLL, i);
		}
	}
	
	public class SavedJobListOnClickListener implements View.OnClickListener
	{
		private String fileName;
		private boolean isRed = false;
		/**
		 * Holds the tapped view so the dialog's OK callback can anchor the move popup to it.
		 */
		private View tmpView = null;
		
		public SavedJobListOnClickListener(String filename, boolean redden)
		{
			fileName = filename;
			isRed = redden;
		}
		@Override
		public void onClick(View v) {
			tmpView = v;
			if(isRed) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(SavedJobsActivity.this);
				dialog.setMessage(R.string.job_out_of_sync); 
				dialog.setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MoveToNewJob(fileName, tmpView);
					}
				});
				dialog.setNegativeButton(R.string.Cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancel still opens the job unchanged, so the user can dismiss the
						// warning and continue.
						OnClick(fileName);
					}
				});
				dialog.setCancelable(true);
				dialog.create().show();
			}
			else
				OnClick(fileName);
		}		
	}

	protected void OnClick(String filename)
	{
		KIAMApplication app = (KIAMApplication)getApplication();
		// Cleared first; if the file cannot be read, the job ID stays null while
		// currentJobFileName still names the file.
		app.setCurrentJobID(null);
		app.currentJobFileName = filename;
		
		ActiveJob j = ActiveJob.readFromFile(filename, getApplicationContext());
		if(j != null && j.job != null)
		{
			// get the job from the application's list of jobs
			Iterator<JobDescription> iter = app.getJobs().iterator();
			boolean found = false;
			// Stops at the first description whose ID matches; with no match, j keeps the
			// description read from the file.
			while(iter.hasNext() && !found)
			{
				JobDescription tj = iter.next();
				if(tj.ID.contentEquals(j.job.ID))
				{
					j.job = tj; // set the reference
					found = true;
				}
			}
			
	        // start the activity
			app.currentActiveJob = j;
			app.setCurrentJobID(j.job.ID);
			ImageListActivity.saveJob = false;
			Intent i = new Intent(this, ImageListActivity.class);
			startActivity(i);	
			// finish removes this list, so returning from ImageListActivity does not come back to
			// it.
			finish();
		}
		else
		{
			String message = getString(R.string.error_reading_file);
			Log.e(TAG, "Job Reading Error.");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void deleteJob(String filename)
	{
		ActiveJob j = ActiveJob.readFromFile(filename, getApplicationContext());
		// The list is read again and redrawn even when the file could not be read.
		if(j != null)
			j.deleteFiles(this);
		getSavedJobs();
		drawView();
	}
	
	protected void MoveToNewJob(String filename, View v)
	{
		try {
			Vector<MenuItem> items = new Vector<MenuItem>();
		    PopupMenu popup = new PopupMenu(v.getContext(), v);
		    //Populating Menu With List
            Menu m = popup.getMenu();
            // one menu item per job, the item id is the index in the job list
        	Vector<JobDescription> jobs = ((KIAMApplication)getApplication()).getJobs();
            for(int i=0; i<jobs.size(); i++)
            {
        		// Each item's id and order are the job's index in the application's vector, which
        		// onMenuItemClick uses to pick the same job, so the list must not change while the
        		// popup is open.
        		MenuItem item = m.add(0, i, i, jobs.get(i).Name);
        		items.add(item);
            }
            // Items from the menu resource are added after the job entries in the same menu.
            popup.getMenuInflater().inflate(R.menu.activity_indexing_contenttype, m);
            
            MoveJobPopupMenuOnMenuItemClickListener mjomicl = new MoveJobPopupMenuOnMenuItemClickListener(filename);
            popup.setOnMenuItemClickListener(mjomicl);
            popup.show();
		}
		catch(Throwable e)
		{
			// Any failure is only logged, and no popup is shown.
			Log.e(TAG, "Single Choice OnClick Error:" + e.getMessage());
		}
	}
	
	public class MoveJobPopupMenuOnMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
	{
		private String filename = null;
		public MoveJobPopupMenuOnMenuItemClickListener(String file)
		{
			filename = file;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if(filename != null)
			{
				Vector<JobDescription> jobs = ((KIAMApplication)getApplication()).getJobs();
				ActiveJob job = ActiveJob.readFromFile(filename, getApplicationContext());
				if(job != null)
				{
					// update
					job.fileName = null;
					job.job = jobs.get(item.getItemId());
					
			        //Removing any metadata whose column is not in the new job.
					try
					{
				        int length = job.columnData.size();
				        int i = 0;
				        // Removing keys while iterating a key set breaks the iterator, so each
				        // removal restarts the pass. The loop ends when a full pass visits length
				        // keys without a removal. Example with keys a, b, c and b not in the new
				        // job: the first pass visits a (i=1), removes b (i=0, length=2); the
				        // second visits a and c (i=2), which equals length.
				        while(i < length)
				        {
					        Iterator<String> ind = job.columnData.keySet().iterator();
					        while(ind.hasNext())
					        {
					        	i += 1;
					        	String key = ind.next();
					        	if(job.job.getColumn(key) == null)
					        	{
					        		job.columnData.remove(key);
					        		i=0;
					        		length -= 1;
					        		break;
					        	}
					        }
				        }
					}
					catch (Throwable e) {
						Log.e(TAG, "MD Remove Error:"+e.getMessage());
					}


					// save & delete old
					job.writeToFile(getApplicationContext());
					ActiveJob.deleteContextFile(filename, getApplicationContext());
					
					// refresh the job list on the screen
					getSavedJobs();
					drawView();
				}
			}
			return true;
		}
	}
	
	public class SavedJobListDeleteJobOnClickListener implements View.OnClickListener
	{
		/**
		 * Set by drawView right after construction; the dialog is built on this context.
		 */
		public Context context;
		public String filename;
	
		@Override
		public void onClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(R.string.delete_job); 
			dialog.setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteJob(filename);
				}
			});
			dialog.setNegativeButton(R.string.Cancel, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.setCancelable(true);
			dialog.create().show();
		}			
	}
	
	public static class JobFileFilter implements FilenameFilter {
		  @Override
		  public boolean accept(File dir, String filename) { 
		    // Matches any name ending in "job" in any case, with or without a dot before it.
		    return filename.toLowerCase(Locale.US).endsWith("job");
		  }
	}
}
