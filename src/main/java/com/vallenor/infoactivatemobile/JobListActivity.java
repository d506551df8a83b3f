/*
 * Shows the user's scanning jobs as a column of colored buttons and keeps that list current. On
 * resume it reuses the in-memory list, or reads the encrypted jobs file, when the list is recent,
 * the app is offline or a fetch is already showing; otherwise it runs GetJobsAsyncTask behind a
 * cancellable progress dialog. That task posts a GetListItems request parsed by JobListHandler
 * into retrievingJobs, then posts GetList for each job and drops jobs whose library is not
 * writable, saves the list and redraws through GotJobsFinisher. Each post is paired with its parse
 * callback through a one-permit semaphore: the worker holds the permit and blocks until
 * finishedParsing releases it.
 */
package com.vallenor.infoactivatemobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JobListActivity extends KIAMActivity {
	public static final String JOBS_FILE = "joblistings.xml";
	private static final String TAG = "JobListActivity"; //$NON-NLS-1$
	private AlertDialog progressDialog;
	private static final int[] COLORS = {
		R.drawable.custom_button_1,R.drawable.custom_button_2,R.drawable.custom_button_3,R.drawable.custom_button_4,R.drawable.custom_button_5,R.drawable.custom_button_6,R.drawable.custom_button_7
	};
	/**
	 * Time of the last server fetch; onResume compares against it to decide whether to fetch
	 * again.
	 */
	public static Date jobsLastRead = new Date();
	private boolean abortingRequest = false;
	private boolean dialogIsShowing = false;
	/**
	 * Jobs collected by the SAX handlers during a fetch or file read; the cancel paths clear it
	 * and a finished read hands it to the application.
	 */
	private final Vector<JobDescription> retrievingJobs = new Vector<JobDescription>();
	/**
	 * Counts of SOAP calls started and callbacks finished during one fetch; GetJobsAsyncTask
	 * resets both.
	 */
	protected static int _callsMade = 0;
	protected static int _callsCompleted = 0;
	/**
	 * Each semaphore has one fair permit; a worker holds the permit while a request is in flight
	 * and the parse callback releases it to wake the worker.
	 */
	protected static Semaphore jobSemaphore = new Semaphore(1,true);
	protected static Semaphore jobCheckSemaphore = new Semaphore(1,true);
	protected static Semaphore jobContentTypeSemaphore = new Semaphore(1,true);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KIAMApplication.backButtonStack.push(JobListActivity.class);
		setContentView(R.layout.activity_job_list);
	}
	
	@Override
    public void onResume() {
		super.onResume();
		KIAMApplication app = (KIAMApplication) getApplication();
		// update list from web if it's been more than 25 minutes since we got one
		Date d = new Date();
		// Operator precedence groups this as (recent and non-empty) or offline or dialog showing.
		// Example: a list read 10 minutes ago is 600000 ms old, under 1500000, so it is redrawn
		// without a fetch; a showing dialog means a fetch is already running.
		if (	((d.getTime() - jobsLastRead.getTime()) <=  1500000) && !app.getJobs().isEmpty()  ||
				app.workingOffline									||
				dialogIsShowing) {
			if (app.getJobs().isEmpty()) {
				// ReadJobsFromFile parses in the background, so the redraw below may show the old
				// list; JobParseTask redraws when it finishes.
				ReadJobsFromFile();
			}
			UpdateJobList();
		} else {
			// try and update list from web
			abortingRequest = false;
			JobDescription.abortingRequest = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View dialogView = getLayoutInflater().inflate(R.layout.progress_dialog, null);
	        TextView text = (TextView) dialogView.findViewById(R.id.progressTextView);
	        text.setText(R.string.getting_jobs);
	        Button b = (Button) dialogView.findViewById(R.id.progressCancel);
			b.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Cancelling stops the HTTP request, marks both the activity and
					// JobDescription as aborting so the worker's permission loop stops, and
					// empties the partial list.
					abortingRequest = true;
					JobDescription.abortingRequest = true;
					HttpHelper.abortUrlRequest();
					retrievingJobs.clear();
					progressDialog.dismiss();
					dialogIsShowing = false;
				}});
			builder.setView(dialogView);
			builder.setCancelable(true);
			progressDialog = builder.create();
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					// The guard keeps the abort from running again once it has already run.
					if (!abortingRequest) {
						abortingRequest = true;
						JobDescription.abortingRequest = true;
						HttpHelper.abortUrlRequest();
						retrievingJobs.clear();
						progressDialog.dismiss();
						dialogIsShowing = false;
					}
				}
			});
			dialogIsShowing = true;
			progressDialog.show();
			GetJobsAsyncTask gjat = new GetJobsAsyncTask();
			gjat.execute();
		}
    }
	
	@Override
	protected void setHomeButton() {
		// get any pending jobs and see if we need to change the home button image
		KIAMApplication app = (KIAMApplication) getApplication();
		// Returning to the job list abandons any job left open in IndexingActivity: its files are
		// deleted and its name cleared.
		if (IndexingActivity.currentActiveJobFileName != null) {
			// abandon the job in progress.
			// tear it down, then delete the file
			ActiveJob j = ActiveJob.readFromFile(IndexingActivity.currentActiveJobFileName, getApplicationContext());
			if (j != null) {
				j.deleteFiles(this);
			}
			IndexingActivity.currentActiveJobFileName = null;
		}
		File dir = app.getFilesDir();
		FilenameFilter filter = new SavedJobsActivity.JobFileFilter();
		String jobFiles[] = dir.list(filter);
		ImageButton ib = (ImageButton) findViewById(R.id.title_home_button);
		// With no saved job files the home button is hidden; otherwise it opens the saved jobs
		// screen and closes this one.
		if (jobFiles.length == 0) {
			ib.setVisibility(View.INVISIBLE);
		} else {
			ib.setImageResource(R.drawable.pendingjobsbutton);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(JobListActivity.this, SavedJobsActivity.class);
					startActivity(i);
					finish();
				}});
		}
	}

	public void UpdateJobList() {
		int color = 0;
		Vector<JobDescription> jobs = ((KIAMApplication)getApplication()).getJobs();
		LinearLayout layout = (LinearLayout)findViewById(R.id.jobScrollViewLayout);	
		layout.removeAllViews();
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// Each button is a sixth of the screen height less 100 pixels; for a 1920-pixel screen
		// that is (1920 - 100) / 6 = 303.
		int height = (size.y - 100)/6;
		Iterator<JobDescription> i = jobs.iterator();
		while (i.hasNext()) {
			JobDescription j = i.next();
			try {
				Button b = new Button(this);
				String name = j.Name;
				// Names longer than 16 characters are cut to 13 characters plus "...", so
				// "Quarterly Invoices" (18 characters) shows as "Quarterly Inv...".
				if (name.length() > 16) {
					name = name.substring(0, 13) + "..."; //$NON-NLS-1$
				}
				b.setText(name);
				JobListOnClickListener jlocl = new JobListOnClickListener(j.ID);
				b.setOnClickListener(jlocl);
				b.setBackgroundResource(COLORS[color]);
				b.setHeight(height);
				b.setTextAppearance(this, R.style.BFBTextStyle);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				params.setMargins(0, 5, 0, 5);
				layout.addView(b, params);
				// Colors cycle through the seven drawables, so the eighth job reuses the first
				// color.
				color++;
				if (color >= COLORS.length) {
					color = 0;
				}
			} catch (Throwable e) {
				// A button that fails is logged and skipped so the other jobs still appear.
				Log.e(TAG, "Job Update ERROR: " + e.getMessage()); //$NON-NLS-1$
			}
		}
		layout.bringToFront();
	}
	
	public void ReadJobsFromFile() {
		JobParseTask parseTask;
		InputStream file;
		try {
			// The jobs file is stored encrypted; a JobParseTask parses it with a JobListHandler,
			// which appends to retrievingJobs.
			file = Util.getDecryptedInputStream(JOBS_FILE,this.getApplicationContext());
			parseTask = new JobParseTask();
			parseTask.handler = new JobListHandler();
			parseTask.execute(file);
		} catch (Throwable e) {
			Log.e(TAG, "ReadJobsFromFile: Error:" + e.getMessage()); //$NON-NLS-1$
		}
	}
	
	public static void WriteJobsToFile(KIAMApplication app) {
		try {
			OutputStream file = Util.getEncryptedOutputStream(JOBS_FILE, app.getApplicationContext());
			// The jobs are wrapped in one kia:jobs root element in UTF-8, and each job writes its
			// own XML between the opening and closing tags.
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><kia:jobs xmlns:kia=\"http://schemas.infoactivate.vallenor.com/v0.1/\" >"; //$NON-NLS-1$
			file.write(xml.getBytes(Charset.forName("UTF-8"))); //$NON-NLS-1$
			Iterator<JobDescription> i = app.getJobs().iterator();
			while (i.hasNext()) {
				JobDescription job = i.next();
				job.writeToOutputStream(file);
			}
			xml = "</kia:jobs>"; //$NON-NLS-1$
			file.write(xml.getBytes(Charset.forName("UTF-8"))); //$NON-NLS-1$
			file.flush();
			file.close();
		} catch (Throwable e) {
			// Failures are only logged; callers are not told.
			Log.e(TAG, "WriteJobsToFile:" + e.getMessage()); //$NON-NLS-1$
		}
	}
	
	protected void OnClick(String id) {
		KIAMApplication app = (KIAMApplication) getApplication();
		// Selecting a job makes it the current one, starts a fresh ActiveJob with no saved file
		// name, opens image capture and finishes this list.
		app.setCurrentJobID(id);
		app.currentJobFileName = null;
		app.currentActiveJob = new ActiveJob(app.getCurrentJob());
		Intent i = new Intent(this,ImageCaptureActivity.class);
		startActivity(i);
		finish();
	}
	
	public class JobListOnClickListener implements View.OnClickListener {
		private String ID;
		public JobListOnClickListener(String id) {
			ID = id;
		}
		@Override
		public void onClick(View v) {
			OnClick(ID);
		}
	}
	
	public class GotJobsFinisher implements Runnable {
		/**
		 * Set by the worker when the list request fails; run then runs on the UI thread.
		 */
		boolean errorGettingJobs = false;

		@Override
		public void run() {		
			// The time is stamped even after an error, so a non-empty list is not fetched again
			// for 25 minutes.
			JobListActivity.jobsLastRead = new Date();
			UpdateJobList();
			if (!errorGettingJobs) {
				dialogIsShowing = false;
				progressDialog.dismiss();
			} else {
				// On error the dialog stays open and shows the connection error instead of
				// closing.
				Util.setProgressDialogMessage(JobListActivity.this, progressDialog,R.string.error_connection,false);
			}
		}
	}
	
	protected boolean checkJobAndGetContent(JobDescription job) {
		boolean permitted = false;
		try {
			// The permit is taken before posting; the second acquire below blocks until
			// JobListListCallBack.finishedParsing releases it, and the release after it frees the
			// permit for the next job.
			jobCheckSemaphore.acquire();
			HttpHelper h = new HttpHelper();
			String parameters[] = new String[1];
			parameters[0] = job.Library;
			String envelope = HttpHelper.substituteEnvelopeParameters(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>" + //$NON-NLS-1$
							"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + //$NON-NLS-1$
							"<soap:Body>" + //$NON-NLS-1$
							"<GetList xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">" + //$NON-NLS-1$
							"<listName>%1%</listName>" + //$NON-NLS-1$
							"</GetList>" + //$NON-NLS-1$
							"</soap:Body>" + //$NON-NLS-1$
							"</soap:Envelope>", //$NON-NLS-1$
					parameters);

			JobListListCallBack jlc = new JobListListCallBack(job);
			JobListActivity._callsMade++;
			h.PostUrlInCurrentThread("/_vti_bin/Lists.asmx", envelope, "http://schemas.microsoft.com/sharepoint/soap/GetList", jlc); //$NON-NLS-1$ //$NON-NLS-2$
			jobCheckSemaphore.acquire();
			jobCheckSemaphore.release();
			permitted = jlc.permitted;
		} catch (Exception e) {
			// If anything throws, permitted stays false and the caller drops the job.
			Log.e(TAG, "Check Job: " + e.getMessage()); //$NON-NLS-1$
		}
		return permitted;
	}
	
	private class JobParseTask extends AsyncTask<InputStream, Void, Void> {
		public DefaultHandler handler;
		private InputStream file = null;

		@Override
		protected Void doInBackground(InputStream... params) {
			try {
				this.file = params[0];
				SAXParserFactory saxFactory = SAXParserFactory.newInstance();
				// Namespace awareness makes SAX report local names, which the handlers compare
				// against.
				saxFactory.setNamespaceAware(true);
				SAXParser saxParser = saxFactory.newSAXParser();
				saxParser.parse(this.file, handler);
			} catch (Exception e) {
				String message = "JobParseTask::doInBackground: " + e.getMessage(); //$NON-NLS-1$
				Log.e(TAG, message);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (this.file != null) {
				try {
					this.file.close();
				} catch (IOException e) {
					Log.e(TAG,"Error Closing JobList: " + e.getMessage()); //$NON-NLS-1$
				}
				this.file = null;
			}
			KIAMApplication app = (KIAMApplication) getApplication();
			// The jobs gathered by the parse become the application's list and are drawn.
			app.setJobs(retrievingJobs);				
			UpdateJobList();
		}
	}
	
	public class JobListHandler extends JobDescriptionSAXHandler {

		@Override
		public void InsertJob(JobDescription j) {
				// Adds the handler's currentJob, which is the job just passed in.
				retrievingJobs.add(currentJob);
		}
	}

	public class JobListCallBack extends HttpHelper.SAXParserHttpCallBack {
		public JobListCallBack() {
			_dh = new JobListHandler();
		}

		@Override
		public void finishedParsing() {
			try {
				// Releasing wakes GetJobsAsyncTask, which waits on jobSemaphore after posting the
				// list request.
				jobSemaphore.release();
			} catch (Throwable e) {
				Log.e(TAG,"JobListCallBack:" + e.getMessage()); //$NON-NLS-1$
			}
		}
	}
	
	private class GetJobsAsyncTask extends AsyncTask <Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				KIAMApplication app = (KIAMApplication) getApplication();
				retrievingJobs.clear();
				_callsMade = 0;
				_callsCompleted = 0;
				// Get all jobs from the Sharepoint server
				GotJobsFinisher gjf = new GotJobsFinisher();
				HttpHelper h = new HttpHelper();
				// tryAcquire takes the single permit without blocking, so the later acquire waits
				// until JobListCallBack releases it after parsing.
				jobSemaphore.tryAcquire();
				JobListCallBack jlc = new JobListCallBack();
				jlc.listName = "KodakJobs"; //$NON-NLS-1$
				_callsMade++;
				String params[] = new String[3];
				params[0] = "KodakJobs"; //$NON-NLS-1$
				params[1] = "0"; //$NON-NLS-1$
				// The query asks for items with ID above 0, ordered by ascending ID, at most 500
				// rows.
				params[2] = Integer.valueOf(500).toString();
				String envelope = HttpHelper.substituteEnvelopeParameters(
						"<?xml version=\"1.0\" encoding=\"utf-8\"?>" + //$NON-NLS-1$
								"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + //$NON-NLS-1$
									"<soap:Body><GetListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><listName>%1%</listName><query><Query><Where><Gt><FieldRef Name=\"ID\"/><Value Type=\"Number\">%2%</Value></Gt></Where><OrderBy><FieldRef Name=\"ID\" Ascending=\"True\"/></OrderBy></Query></query><rowLimit><RowLimit>%3%</RowLimit></rowLimit></GetListItems></soap:Body>" + //$NON-NLS-1$
								"</soap:Envelope>", params); //$NON-NLS-1$
				
				// A null result is taken as success; any other result marks the finisher as failed
				// and skips the permission checks.
				if (h.PostUrlInCurrentThread("/_vti_bin/Lists.asmx", envelope, "http://schemas.microsoft.com/sharepoint/soap/GetListItems", jlc) == null) { //$NON-NLS-1$ //$NON-NLS-2$
					// get content types and columns, but only if we can write to that library
					jobSemaphore.acquire();
					int i = 0;
					// The index only advances when a job is kept, because remove shifts later jobs
					// down: with A, B, C and B denied, i stays 1 after removing B and C is checked
					// next. Setting abortingRequest stops the loop.
					while (!abortingRequest && i < retrievingJobs.size()) {
						JobDescription j = retrievingJobs.elementAt(i);
						boolean permitted = checkJobAndGetContent(j);
						if (!permitted) {
							retrievingJobs.remove(i); // write permission to library denied
						} else {
							i++;
						}
					}
					// An aborted fetch neither replaces the application's jobs nor rewrites the
					// file.
					if (!abortingRequest) {
						app.setJobs(retrievingJobs);
						JobListActivity.WriteJobsToFile(app);
					}
				} else {
					gjf.errorGettingJobs = true;
				} 
				// Reached both on success and on request failure; an exception skips it, leaving
				// the progress dialog up until it is cancelled.
				runOnUiThread(gjf);
			} catch (Throwable e) {
				Log.e(TAG,"Get Jobs Error: " + e.getMessage()); //$NON-NLS-1$
			}
			return null;
		}
	}	
	
	/**
	 * Handles the SharePoint GetList response for a job's library, records
	 * whether the library may be written to and releases jobCheckSemaphore
	 * when parsing is done.
	 */
	public class JobListListCallBack extends HttpHelper.SAXParserHttpCallBack {
		public JobDescription job = null;
		public boolean permitted = false;
		public JobListListCallBack(JobDescription j) {
			this.job = j;
			_dh = new JobListListHandler();
		}

		@Override
		public void finishedParsing() {
			// The result is copied before the release, so checkJobAndGetContent only reads it
			// after parsing has finished.
			this.permitted = ((JobListListHandler)this._dh).permitted;
			JobListActivity._callsCompleted++;
			jobCheckSemaphore.release();
		}
	}

	public class JobListListHandler extends HttpHelper.SAXParserHandler {
		public boolean permitted = false;
		public JobListListHandler() {
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Permission Set on this list allows us to write to it
			if (localName.equalsIgnoreCase("list")) { //$NON-NLS-1$
				String permission = attributes.getValue("WriteSecurity"); //$NON-NLS-1$
				// WriteSecurity 1 or 2 counts as writable; any other value leaves permitted false,
				// and the job is removed from the list.
				if (permission.equalsIgnoreCase("1") || //$NON-NLS-1$
					permission.equalsIgnoreCase("2")) { //$NON-NLS-1$
					permitted = true;
				}
			}
		}
	}
}
