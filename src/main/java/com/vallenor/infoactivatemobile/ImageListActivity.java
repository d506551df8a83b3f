package com.vallenor.infoactivatemobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Shows each image of the current job as a row with an edit button, plus toolbar buttons for
 * indexing or upload, camera, delete and gallery.
 */
public class ImageListActivity extends KIAMActivity {

	private static final String TAG = "ImageListActivity";

	// maps each row position in the list to its file name, so the edit button can find the file for its row
	private static final Hashtable<Integer, String> fieldPositions = new Hashtable<Integer, String>();
	// indicates if this job should be saved in onCreate
	public static boolean saveJob = true;

	private AlertDialog progressDialog;
	protected boolean abortingRequest = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_list);

		KIAMApplication app = (KIAMApplication) getApplication();
		// onResume reads currentActiveJob without a null check; calling finish() inside onCreate
		// keeps onResume from running, so this branch must end in finish().
		if (app.currentActiveJob == null) {
			// jump straight back to job list
			Intent i = new Intent(this, JobListActivity.class);
			startActivity(i);
			finish();
		}
		else {
			if (saveJob) {
				// write to file
				app.currentJobFileName = app.currentActiveJob.writeToFile(getApplicationContext());
			}
			// A false value skips the save for one creation only; resetting here makes every later
			// creation save again.
			saveJob = true;

			// push this onto the stack
			KIAMApplication.backButtonStack.push(ImageListActivity.class);

			ImageButton ib = (ImageButton) findViewById(R.id.imageListIndexButton);
			if (!app.workingOffline) {
				if (!app.currentActiveJob.job.IndexEnabled) {
					// indexing is disabled for this job, so show the upload image
					ib.setImageResource(R.drawable.uploadbf);
				}
				ib.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startIndexingActivity();
					}
				});
			}
			else {
				// button is useless in offline mode
				ib.setVisibility(View.INVISIBLE);
			}
			
			ImageButton ib1 = (ImageButton) findViewById(R.id.imageListCameraButton);
			ib1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ImageListActivity.this, ImageCaptureActivity.class);
					startActivity(i);
					finish();
				}
			});
			
			ImageButton ib2 = (ImageButton) findViewById(R.id.imageListDeleteButton);
			ib2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(ImageListActivity.this);
					dialog.setMessage(R.string.delete_job);
					dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							KIAMApplication app = ((KIAMApplication) getApplication());
							// delete the content
							app.currentActiveJob.deleteFiles(ImageListActivity.this);
							// nuke the job
							app.currentActiveJob = null;
							// back to job list
							onBackPressed();			
						}
					});
					dialog.setNegativeButton(R.string.Cancel, null);
					dialog.setCancelable(true);
					dialog.create().show();
				}
			});
			
			// The index button's listener is already attached, so the variable is reused for the
			// gallery button.
			ib = (ImageButton) findViewById(R.id.imageListGalleryButton);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ImageListActivity.this, GalleryActivity.class);
					startActivity(i);
					finish();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.imageListLinearLayout);
		// start over
		ll.removeAllViews();
		// The map is static and keyed by child index, so it must be cleared together with the rows
		// or stale keys would point at another job's files.
		fieldPositions.clear();

		KIAMApplication app = ((KIAMApplication) getApplication());

		// we display a listing of the filenames in the current job
		Iterator<String> i = app.currentActiveJob.imageFileNames.iterator();
		// skip empty entries
		while (i.hasNext()) {
			String filename = i.next();
			
			if (filename != null) {
				// remember which file is at this row position
				int count = ll.getChildCount();
				fieldPositions.put(count, filename);
				
				// add a row layout for the image and its edit button
				RelativeLayout subll = new RelativeLayout(ll.getContext());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				subll.setLayoutParams(params);
				subll.setPadding(20, 5, 20, 5);
				ll.addView(subll);

				// add the image
				ImageView iv = new ImageView(ll.getContext());
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				iv.setLayoutParams(params);
				
				Util.LoadBitmapParams bitmapparams = new Util.LoadBitmapParams(filename, 4);
				Bitmap bm = Util.loadBitmapFromFile(bitmapparams);
				// A row is still added when loading fails, so row indexes keep matching the map
				// keys.
				if (bm != null) {
					iv.setImageBitmap(bm);
				}
				else {
					String errorReading = getString(R.string.error_reading_file);
					Log.i(TAG, errorReading);
					Toast.makeText(this, R.string.error_reading_file, Toast.LENGTH_SHORT).show();
				}
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iv.setAdjustViewBounds(true);
				
				// These 300 pixel limits only take effect because adjustViewBounds is true.
				iv.setMaxHeight(300);
				iv.setMaxWidth(300);
				
				// show the image
				subll.addView(iv);
				
				// add the edit button				
				ImageButton c = new ImageButton(subll.getContext());
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				c.setLayoutParams(params);
				c.setBackgroundResource(R.drawable.editwf);
				c.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row index is read from the view tree on each click, which only works
						// while row indexes equal the keys written in onResume.
						LinearLayout myLL = (LinearLayout) v.getParent().getParent();		
						int pos = myLL.indexOfChild((View) v.getParent());
						String filename = fieldPositions.get(pos);
						ImageEditingActivity.theFileName = filename;
						ImageEditingActivity.screenToStart = ImageEditingActivity.ImageEditingScreen.Edit;
						ImageEditingActivity.showDeleteButton = true;
						Intent i = new Intent(ImageListActivity.this, ImageEditingActivity.class);
						startActivity(i);
						finish();
					}
				});
				subll.addView(c);
			}
		}
	}
	
	void startIndexingActivity() {
		KIAMApplication app = ((KIAMApplication) getApplication());
		
		// Clears any abort left by an earlier request so the new one is not stopped at once.
		abortingRequest = false;
		JobDescription.abortingRequest = false;
		boolean jobError = false;
		// refresh the contents
		JobDescription job = app.getCurrentJob();
		// A refreshed job whose ID differs from the active job's is treated as an error, and the
		// active job is left unchanged.
		if ((app.currentActiveJob.job == null) ||(!app.currentActiveJob.job.ID.equalsIgnoreCase(job.ID))) {
			// something isn't kosher
			jobError = true;
		} else {
			// set it back up
			app.currentActiveJob.job = job;
		}

		Date d = new Date();

		// the columns are re-read after 25 minutes
		if ( (job.ContentTypes.size() == 0 || d.getTime() - job.jobLastRead.getTime() > 25 * 60 * 1000L) && job.IndexEnabled) {
			// a trigger is needed if there are no columns, or if it has been way too long
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			// use a custom progress bar that is locked in its state to avoid cancelling
            View dialogView = getLayoutInflater().inflate(R.layout.progress_dialog, null);

			// set the state
            TextView tv = (TextView) dialogView.findViewById(R.id.progressTextView);
            tv.setText(R.string.getting_columns);
            
            Button b = (Button) dialogView.findViewById(R.id.progressCancel);
			// use this to set up the button listener
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// we are told to cancel, see if the actual task cancels
	            	abortingRequest  = true;
	            	JobDescription.abortingRequest = true;
	            	HttpHelper.abortUrlRequest();
	            	progressDialog.dismiss();
				}
            });
            // set the view
            builder.setView(dialogView);

			progressDialog = builder.create();
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	// Skipped once the cancel button has already aborted this request.
	            	if (!abortingRequest) {
    	            	abortingRequest = true;
    	            	JobDescription.abortingRequest = true;
    	            	HttpHelper.abortUrlRequest();
	            	}
	            }
	        });
			progressDialog.show();

			// On a job error no task runs; the dialog stays open showing the error text.
			if (!jobError) {	
				GetColumnsAsyncTask gcat = new GetColumnsAsyncTask();
				gcat.execute();
			}
			else {
				Util.setProgressDialogMessage(this, progressDialog, R.string.sharepoint_errors, false);	
			}
		}
		else {
			// just load the index view
			Intent i = new Intent(this, IndexingActivity.class);
			startActivity(i);
			finish();
		}
	}
	/**
	 * Clears the job's content types, then fetches types and columns; jobLastRead is set only when
	 * both succeed, so a failure leaves the list empty and forces another fetch next time.
	 */
	private class GetColumnsAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params)
	    {
			Boolean status = false;
			KIAMApplication app = ((KIAMApplication) getApplication());
			JobDescription job = app.getCurrentJob();
			job.ContentTypes.clear();
			if (job.getContentTypes()) {
				if (job.getContentTypesColumns()) {
					// success!
					status = true;
					job.jobLastRead = new Date();
				}
			}
	        return status;
	    }

	    @Override
	    public void onPostExecute(Boolean status)
	    {
	    	// Errors while updating the dialog or starting the next activity are logged, not
	    	// thrown.
	    	try {
	    		if (status) {
	    			progressDialog.dismiss();
					// go to indexer, passing in new job
					Intent i = new Intent(ImageListActivity.this, IndexingActivity.class);
					startActivity(i);
					finish();
	    		}
	    		else {
	    			Util.setProgressDialogMessage(ImageListActivity.this, progressDialog, R.string.error_connection, false);
	    		}
	    	} catch (Throwable t) {
	    		String message = t.getMessage();
	    		Log.e(TAG, "ColumnsFinisher: " + message);
	    	}
	    }
	}
}
