/*
 * Lets the user enter metadata for the active job's columns, then uploads the job's images as one
 * PDF to a document library through SOAP calls made on a background thread. onCreate builds two
 * paged views, one of metadata rows and one of image names, or sends at once when the job has
 * indexing turned off. The finish button calls SendDocAndData, whose AsyncTask runs a chain:
 * validate the fields, fetch the list's root folder, build and post the PDF, look up the item ID,
 * write the column values, then check the file in. Several steps block on a semaphore until their
 * response callback releases it, and abortingRequest stops the chain between steps. The last
 * callback hands off to the UI thread to delete the job's files and open the job list.
 */
package com.vallenor.infoactivatemobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenor.infoactivatemobile.HttpHelper.HttpHelperCallback;
import com.vallenor.infoactivatemobile.IndexingListAdapter.ListItem;
import com.vallenor.infoactivatemobile.JobDescription.SharepointColumn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IndexingActivity extends KIAMFragmentActivity
{

	private static final String TAG = "IndexingActivity";
	protected String theFileUrl = null;

	public static String theDocFilePath = null;
	private AlertDialog progressDialog;
	/**
	 * Static so the static IndexingSectionFragment can hand these views to the pager; index 0
	 * holds the metadata rows and index 1 the image list.
	 */
	public static final View[] views = new View[2];
	public static final Vector<Pair<String, String>> columns = new Vector<Pair<String, String>>();
	/**
	 * Holds one ListItem per row: item 0 is the content-type header added with a null column, and
	 * the rest pair a column with the text entered for it.
	 */
	private IndexingListAdapter indexingListAdapter = null;
	/**
	 * Set by UploadFinisher to the file name of the job just uploaded, before clearAll drops the
	 * job.
	 */
	public static String currentActiveJobFileName = null;
	private static boolean _debugHTTP = false;
	private static boolean _containsRequiredFields = false;// this value is set false in OKToSend() and read in UpdateColumnsHandler
	/**
	 * Gates two waits in turn on the background thread: first the file post reply in
	 * UploadDocument, then the GetURLSegments reply in GetUrlSegments.
	 */
	protected final Semaphore fileSentSemaphore = new Semaphore(1,false);
	/**
	 * Gates the GetList reply: SendDocAndDataForReal reads rootUrl only after
	 * GetListCallBack.finishedParsing releases this.
	 */
	protected final Semaphore listRootSemaphore = new Semaphore(1,false);
	protected ActiveJob currentActiveJob = null;
	public boolean forceRedraw = false;
	/**
	 * Blocks a second submit while one is running; set in SendDocAndData and cleared only in
	 * onPostExecute.
	 */
	protected boolean sendingDocument = false;
	/**
	 * Set by the cancel button, by any dismissal of the progress dialog, or by an error reply;
	 * UploadDocument, GetUrlSegments, UpdateColumns and CheckInDocument check it first and do
	 * nothing when it is set.
	 */
	protected boolean abortingRequest = false;
	/**
	 * ID of the content type whose columns are shown and sent; where it is null, job.ContentType
	 * is used instead.
	 */
	public String currentContentTypeID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (indexingListAdapter == null)
			indexingListAdapter = new IndexingListAdapter(this);
		KIAMApplication app = (KIAMApplication)getApplication();  
		currentActiveJob = app.currentActiveJob;
		// Without an active job the method returns before any layout is set.
		if (currentActiveJob == null || currentActiveJob.job == null) return;
		// With indexing off there is no form: the document is sent at once, and only when the app
		// is online.
		if (!currentActiveJob.job.IndexEnabled)
		{
			if ( ! app.workingOffline ){
				SendDocAndData();
			}
		}
		else
		{
			try
			{
				currentContentTypeID = app.currentActiveJob.job.ContentType;
				JobDescription.SharepointContentType ct = currentActiveJob.job.getContentType(currentContentTypeID);
				if (ct == null || ct.columns.size() < 1)
				{
					currentActiveJob.job.jobLastRead.setTime(0);
				}

				setContentView(R.layout.activity_indexing);
				KIAMApplication.backButtonStack.push(IndexingActivity.class);

				// Create the adapter that will return a fragment for each of the two sections
				// of the page.
				mSectionsPagerAdapter = new SectionsPagerAdapter(
						getSupportFragmentManager());

				// Set up the ViewPager with the sections adapter.
				mViewPager = (IndexingViewPager) findViewById(R.id.indexingPager);
				mViewPager.setAdapter(mSectionsPagerAdapter);
				// Takes each semaphore's single permit up front, so a later acquire in the send
				// chain can only succeed after the matching response callback releases it.
				fileSentSemaphore.acquire();
				listRootSemaphore.acquire();
				createViews();
			}
			catch (Throwable e)
			{
				Log.e(TAG, "OnCreate ERROR : " + e.getMessage());
			}
		}
	}
	
    private void createViews() 
    {
    	// IndexingSectionFragment reads this static array: section 1 shows views[0] and section 2
    	// shows views[1].
    	views[0] = createIndexingView();
    	views[1] = createImagingView();
    	mViewPager.setViews(views);
	}

	private View createIndexingView() {
		LayoutInflater inflater = (LayoutInflater) this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_indexing_fields, null);
        ImageButton fb = (ImageButton)view.findViewById(R.id.indexFinishButton);
        // Offline the finish button is hidden, so nothing on this page can start a send; INVISIBLE
        // keeps its space in the layout.
        if ((((KIAMApplication)getApplication())).workingOffline){
        	fb.setVisibility(View.INVISIBLE);
        }
        else{
		    fb.setOnClickListener(new View.OnClickListener() {    	    	
		    	@Override
		    	public void onClick(View v) {
		    		SendDocAndData();
		    	} 
		    });
        }
        indexingListAdapter.setFragmentManager(getFragmentManager());
        if (currentActiveJob != null && currentActiveJob.job != null && !currentActiveJob.job.ContentTypeEnabled)
        {
        	//this allows the metadata items that can't be modified to display
        	//without being highlighted in red
        	indexingListAdapter.NullColumnShouldBeGrayed = true;
        }
        return view;
	}

	private View createImagingView() {
		KIAMApplication app = (KIAMApplication)getApplication();
		LayoutInflater inflater = (LayoutInflater) this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_indexing_imaging, null);
        IndexingImageListAdapter iila = new IndexingImageListAdapter();
    	// Lists the same image file names that UploadDocument later merges into the PDF.
    	iila.setListItems(app.currentActiveJob.imageFileNames);
        ListView lv = (ListView)view.findViewById(R.id.indexingImageListView);
        lv.setAdapter(iila);
		return view;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		// Both menu hooks delegate to the shared KIAMActivity helper so this activity shows the
		// common options menu.
		return KIAMActivity.CreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return KIAMActivity.CreateOptionsMenu(this, menu);
	}
	
    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        // views[0] stays null until createViews runs, so a resume before the indexing layout
        // exists skips drawing.
        if (views != null && views[0] != null)
        {
        	try
        	{
                drawInputView();
        	}
        	catch (Throwable e)
        	{
        		Log.e(TAG, "Drawing error: " + e.getMessage());
        	}
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Copies the typed values into the job and writes the job to its file, so entries survive
    	// the activity being paused or killed.
    	readMetadataValues();
    	KIAMApplication app = (KIAMApplication)getApplication();
    	if (app != null && app.currentActiveJob != null)
    		app.currentActiveJob.writeToFile(this);
    }

	public void drawInputView() {
		KIAMApplication app = (KIAMApplication) getApplication();
		ActiveJob activeJob = app.currentActiveJob;
		if (activeJob == null)
		{
			String message = "Error: Invalid job";
			Log.i(TAG, message);
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			//Go back through the saved jobs list instead of relying on the back stack.
			Intent intent = new Intent(this, SavedJobsActivity.class);
			startActivity(intent);
			finish();
		}
		
		// Rows are rebuilt only when forced or while the adapter is still empty; otherwise the
		// existing rows and their text are kept.
		if ( !forceRedraw
			 && (indexingListAdapter.getCount() != 0) )
			return;

		{
			JobDescription job = activeJob.job;
			// With no content types nothing is drawn, but forceRedraw is still cleared below.
			if ( !job.ContentTypes.isEmpty() )
			{
				LinearLayout ll = (LinearLayout) views[0].findViewById(R.id.indexingListView);
				ll.removeAllViewsInLayout();			
				JobDescription.SharepointContentType ct = job.getContentType(currentContentTypeID);
				indexingListAdapter.clearItems();
	    		// Row 0 is a header with a null column and the content type's name; column rows
	    		// follow in ct.columns order, prefilled from columnData by column ID.
	    		indexingListAdapter.addItem(null, ct.Name); //adds a display item
	    		for (Iterator<SharepointColumn> i = ct.columns.iterator(); i.hasNext(); )
	    		{
	    			SharepointColumn col = i.next();
	    			String value = null;
	    			if (activeJob.columnData.containsKey(col.ID))
	    				value = activeJob.columnData.get(col.ID);
	    			indexingListAdapter.addItem(col, value);
	    		}

	    		//add a View for each one of the above items
	    		for (int j = 0; j < indexingListAdapter.getCount(); j++)
	    		{
	    			// Rows and dividers interleave: row j goes to child index j*2 and its divider
	    			// to j*2+1, so a header plus two columns gives row0, div, row1, div, row2,
	    			// div.
	    			View v = indexingListAdapter.getView(j, null, ll);
	    			ll.addView(v, j * 2);
	    			//add an empty linear layout here to hold the divider
	    			View divider = new LinearLayout(ll.getContext());
	    			//put 2 colors in to make it indented
		    		GradientDrawable gd = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] {0xff999999, 0xffffffff});
	    			divider.setBackgroundDrawable(gd);
	    			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    			// Height 1 turns the otherwise empty layout into a one-pixel line under each
	    			// row.
	    			llParams.height = 1;
	    			divider.setLayoutParams(llParams);
	    			ll.addView(divider, j * 2 + 1);
	    		}
			}
		}
		forceRedraw = false;
	}

	protected boolean SendDocAndData()
	{
		//must do it in a new thread because network is not allowed on UI thread.
		if ( !sendingDocument )
		{	
			// Stays true until onPostExecute, so taps during a running chain open no second dialog
			// or task.
			sendingDocument = true;
			abortingRequest = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    LayoutInflater inflater = getLayoutInflater();

		    // Inflate and set the layout for the dialog
		    // Pass null as the parent view because its going in the dialog layout
		    View dialogView = inflater.inflate(R.layout.progress_dialog, null);
		    TextView tv = (TextView)dialogView.findViewById(R.id.progressTextView);
		    tv.setText(R.string.sending_document);
		    Button b = (Button)dialogView.findViewById(R.id.progressCancel);
		    b.setOnClickListener(new View.OnClickListener() {    	    	
		    	@Override
		    	public void onClick(View v) {
		    		// Setting the flag before aborting makes the next chain step stop, and makes
		    		// the dismiss listener below skip a second abort.
		    		abortingRequest = true;
		    		HttpHelper.abortUrlRequest(); // kills current outgoing http request.
		    		progressDialog.dismiss();
		    		// Non-indexing jobs have no form to return to, so cancelling also leaves the
		    		// activity.
		    		if ( !currentActiveJob.job.IndexEnabled ){ //if non indexing sharepoint just go back
	    				onBackPressed();
		    		}
		    	} 
		    });		    
		    builder.setView(dialogView);
		    progressDialog = builder.create();
		    // Any dismissal, not only the cancel button, aborts the running request and sets
		    // abortingRequest so later steps stop.
		    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					//make sure any ongoing http activity is cancelled.
					if ( !abortingRequest ){ //prevent redundant calls
						abortingRequest = true;
						HttpHelper.abortUrlRequest(); // kills current outgoing http request.
					}
				}
		    });
		    progressDialog.show();
		    SubmitAsyncTask sat = new SubmitAsyncTask();
		    sat.execute();
		}
		return true;
	}
	
	protected boolean SendDocAndDataForReal()
	{
		boolean sendOK = OkToSend();
		sendOK |= ! currentActiveJob.job.IndexEnabled;
		if (sendOK)
		{
			JobDescription job = ((KIAMApplication)getApplication()).currentActiveJob.job;
	    	// %1% takes job.Library, so GetList asks for the job's own library.
	    	String[] params = { job.Library };
	    	String envelope = HttpHelper.substituteEnvelopeParameters("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetList xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><listName>%1%</listName></GetList></soap:Body></soap:Envelope>", params);
			HttpHelper h = new HttpHelper();
			try 
			{
				GetListCallBack lcb = new GetListCallBack();
				h.PostUrlInCurrentThread("/_vti_bin/Lists.asmx", envelope, "http://schemas.microsoft.com/sharepoint/soap/GetList", lcb);
				// Waits until GetListCallBack has parsed the reply, so lcb.rootUrl holds the
				// RootFolder attribute before it becomes the upload folder.
				listRootSemaphore.acquire();
				UploadDocument(lcb.rootUrl);
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "Error (SendDocAndData): " + e.getMessage());
				// An exception here shows the connection-error text in the dialog, and
				// UploadDocument is skipped if it was not yet reached.
				Util.setProgressDialogMessage(this, progressDialog, R.string.error_connection, false);
			}
		}
		// False means validation failed; OkToSend has already put the reason in the dialog.
		return sendOK;
	}

	protected boolean OkToSend() 
	{
		// Non-indexing jobs pass unchecked; for indexing jobs ok starts false and becomes true
		// only once a content type is found, so a missing content type reports sharepoint_errors.
		boolean ok = !currentActiveJob.job.IndexEnabled;
		if ( ! ok )
		{
	        // Reset on every check and set again below when any column is Required; the check-in
	        // reply handler reads it.
	        _containsRequiredFields = false;
			int errorMsgResource = R.string.sharepoint_errors;
			readMetadataValues();
			if (currentActiveJob != null && currentActiveJob.job != null)
			{
				JobDescription.SharepointContentType contentType = null;
				if ( currentContentTypeID != null )
					contentType = currentActiveJob.job.getContentType(currentContentTypeID);
				else
					contentType = currentActiveJob.job.getContentType(currentActiveJob.job.ContentType);
				if (contentType != null)
				{
					ok = true;
					//contentType.columns is master list of columns for this content type
					for (SharepointColumn col : contentType.columns )
					{
						// Once a column fails, ok stays false and the remaining columns are
						// skipped, so only the first problem is reported and colored.
						if ( ok )
						{
							boolean notFound = true;
							//find this ID in the indexingListAdapater
							for (int i = 1; i < indexingListAdapter.getCount() && notFound && ok; i++) //start at 1 because the first is just a header
							{
								IndexingListAdapter.ListItem data = indexingListAdapter.getItemData(i);
								// Rows are matched to the column by ID; a column with no matching
								// row stays notFound.
								if (data != null && data.first != null && data.first.ID.contentEquals(col.ID))
								{
									notFound = false; //found
									if (data.second != null && !data.second.isEmpty())
									{
										// The entered text passes only if the validator returns it
										// unchanged: a null result or any different string marks
										// the row red and selects invalid_index_value.
										Pair<String,String> newValue = JobDescription.validateColumn(col, data.second, true, this);
										if (newValue == null || newValue.first == null || !newValue.first.contentEquals(data.second))
										{
											ok = false;
											colorIndexFieldRed(i);
											errorMsgResource = R.string.invalid_index_value;
										}
									}
									else if (col.Required) //required field is left empty
									{
										ok = false;
										errorMsgResource = R.string.missing_required_fields;
									}
								}
							}
							// A required column with no row fails as missing; this also records
							// that the job has required fields, which decides whether a "false"
							// check-in result counts as an error.
							if (col.Required)
							{
								_containsRequiredFields = true;
								if (notFound)
								{
									errorMsgResource = R.string.missing_required_fields;
									ok = false;
								}
							}
						}
					}
				}
			}
			// The dialog shows the last error resource chosen, sharepoint_errors if none was set.
			if ( ! ok )
				Util.setProgressDialogMessage(this, progressDialog, errorMsgResource, false);
		}
		return ok;
	}
	
	/**
	 * OkToSend runs on the AsyncTask's background thread, so the color change is posted to the UI
	 * thread.
	 */
	private void colorIndexFieldRed(int index) {
		ColorIndexRedRunnable c = new ColorIndexRedRunnable();
		c.index = index;
		this.runOnUiThread(c);
	}

	private class ColorIndexRedRunnable implements Runnable 
	{
		public int index;
		@Override
		public void run() {
			try
			{
				ListItem data = indexingListAdapter.getItemData(index);
				LinearLayout subll = data.linearLayout;
				if (subll != null)
				{						
					int count = subll.getChildCount();
					for (int i = 0; i < count; i++)
					{
						View v = subll.getChildAt(i);
						// Exact class comparison: only children whose class is EditText itself are
						// tinted, not subclasses or other views.
						if (v.getClass() == EditText.class)
						{
							EditText e = (EditText)v;
							e.setBackgroundColor(0x5fff0000);
						}
					}
				}
				else
					Log.d(TAG,"Color: Null layout!");
			}
			catch (Throwable e)
			{
				Log.e(TAG, "Color Index Error: " + e.getMessage());
			}						
		}
		    
	}

	protected void UploadDocument(String folder)
	{
		if ( !abortingRequest ){
			String newfilename = null;
			try 
			{
				// All of the job's images, in list order, go into one PDF named by getNewFileName;
				// closePDF runs before the file is posted.
				Iterator<String> i = ((KIAMApplication)getApplication()).currentActiveJob.imageFileNames.iterator();
				newfilename = Util.getNewFileName(this);
				Util.openPDF(newfilename);
				while (i.hasNext())
				{
					String imageFileName = i.next();
					Util.addToPDF(imageFileName);
				}
				Util.closePDF(newfilename);

				HttpHelper h = new HttpHelper();
				File f = new File(newfilename);
				Uri.Builder builder = new Uri.Builder();
				if ( ! HttpHelper.getHttps() )
					builder.scheme("http");
				else
					builder.scheme("https");
				
				String baseServer = h.getBaseServer();
				builder.encodedAuthority(baseServer);
				// Example: with https on, folder "Docs/Scans" and a PDF named scan.pdf, the URL
				// gets scheme https, the getBaseServer authority, then path segments Docs, Scans
				// and scan.pdf, each encoded by appendPath.
				String[] uriFolders = folder.split("/");
				for (String subFolder : uriFolders)
				{
					builder.appendPath( subFolder );
				}
				builder.appendPath(f.getName());
				theFileUrl = builder.build().toString();
				SendFileCallBack hhc = new SendFileCallBack();
				h.PostFileInCurrentThread(theFileUrl, newfilename, hhc);
				// Blocks until SendFileCallBack has read the reply and released the permit, so the
				// segment lookup starts only after the upload response.
				fileSentSemaphore.acquire();
				GetUrlSegments(theFileUrl);
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "Error uploading document: " + e.getMessage());
				Util.setProgressDialogMessage(this, progressDialog, R.string.error_connection, false);
			}
			// The local PDF is deleted whether the chain succeeded or failed, since failures
			// inside it are caught above.
			if (newfilename != null)
			{
				try 
				{
					File f = new File(newfilename);
					f.delete();
				} catch (Throwable e) 
				{
					Log.e(TAG, "ERROR Deleting PDF: " + e.getMessage());
				}
			}
		}
	}
	
	protected void GetUrlSegments(String fileUrl)
	{
		if ( !abortingRequest ){
			String[] params = { fileUrl };
			// Asks the server to map the uploaded file's URL to its list item ID.
			String envelope = HttpHelper.substituteEnvelopeParameters("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetURLSegments xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><strURL>%1%</strURL></GetURLSegments></soap:Body></soap:Envelope>", params);
			HttpHelper h = new HttpHelper();
			try 
			{
				GetUrlSegmentsCallBack lcb = new GetUrlSegmentsCallBack();
				h.PostUrlInCurrentThread("/_vti_bin/SiteData.asmx", envelope, "http://schemas.microsoft.com/sharepoint/soap/GetURLSegments", lcb);
				// Waits for GetUrlSegmentsCallBack to parse strItemID, so lcb.itemId is set before
				// UpdateColumns uses it.
				fileSentSemaphore.acquire();
				UpdateColumns(lcb.itemId, theFileUrl);
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "GetURLSegments ERROR: " + e.getMessage());
				Util.setProgressDialogMessage(this, progressDialog, R.string.error_connection, false);
			}
		}
	}

	protected void UpdateColumns(String itemId, String fileUrl)
	{
		if ( !abortingRequest ){
			// The template's placeholders %1% to %7% line up in order with parameters[0] to [6]:
			// library, item ID, file URL, content type, job name, a fixed status and the field
			// list.
			String[] parameters = new String[7];
			ActiveJob activeJob = ((KIAMApplication)getApplication()).currentActiveJob;
			JobDescription job = activeJob.job;
			parameters[0] = job.Library;
			parameters[1] = itemId;
			parameters[2] = fileUrl;
			parameters[3] = currentContentTypeID != null ? currentContentTypeID : job.ContentType; // the type chosen on the form
			parameters[4] = job.Name;
			parameters[5] = "ReadyToProcess";
			String fields = "";
			for (int i = 0; i < indexingListAdapter.getCount(); i++)
			{
				ListItem data = indexingListAdapter.getItemData(i);
				// Only rows with a column and non-empty text become fields, leaving out the header
				// and blank rows; a column named Title holding A&B adds a Title Field element
				// whose text is the convertToAmpersandSafety result.
				if (data != null && data.first != null && (data.second != null && !data.second.isEmpty()))
					fields = fields +
							"<Field Name=\"" +
							data.first.Name +
							"\" >" +
							Util.convertToAmpersandSafety(data.second) +
							"</Field>";
			}
			parameters[6] = fields;
			try 
			{
				String envelope = HttpHelper.substituteEnvelopeParameters("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><UpdateListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><listName>%1%</listName><updates><Batch OnError=\"Continue\" PreCalc=\"TRUE\" DateInUtc=\"TRUE\" xmlns=\"\"><Method ID=\"1\" Cmd=\"Update\"><Field Name=\"ID\">%2%</Field><Field Name=\"FileRef\">%3%</Field><Field Name=\"ContentTypeId\" >%4%</Field><Field Name=\"KodakJobName\" >%5%</Field><Field Name=\"KodakCAMProcessingStatus\" >%6%</Field>%7%</Method></Batch></updates></UpdateListItems></soap:Body></soap:Envelope>", parameters);
				// When _debugHTTP is set, the request envelope is also saved to a new .xml file.
				if (_debugHTTP)
				{
					String filename = Util.getNewFileName(".xml", this);
					FileOutputStream f = new FileOutputStream(filename);
					f.write(envelope.getBytes());f.close();
				}
				HttpHelper h = new HttpHelper();
				UpdateColumnsCallBack lcb = new UpdateColumnsCallBack();
				lcb.FileUrl = fileUrl;
				lcb.ItemId = itemId;
				// Nothing waits after this post; the chain continues in
				// UpdateColumnsCallBack.finishedParsing, which checks the file in or deletes it.
				h.PostUrlInCurrentThread("/_vti_bin/Lists.asmx", envelope, "http://schemas.microsoft.com/sharepoint/soap/UpdateListItems", lcb);
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "UpdateColumns ERROR: " + e.getMessage());
				Util.setProgressDialogMessage(this, progressDialog, R.string.error_connection, false);
			}
		}
	}

	protected void CheckInDocument(String itemId, String fileUrl) {
		if ( !abortingRequest ){
			// parameters[0] to [2] fill pageUrl, comment and CheckinType in that order.
			String[] parameters = new String[3];
			parameters[1] = "From Kodak Info Activate Solution Mobile App";
			parameters[2] = "2"; // check-in type
			parameters[0] = fileUrl;
			try 
			{
				String envelope = HttpHelper.substituteEnvelopeParameters("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><CheckInFile xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><pageUrl>%1%</pageUrl><comment>%2%</comment><CheckinType>%3%</CheckinType></CheckInFile></soap:Body></soap:Envelope>", parameters);
				HttpHelper h = new HttpHelper();
				UpdateColumnsCallBack lcb = new UpdateColumnsCallBack();
				// The same callback class handles both replies; onUpdate false makes
				// finishedParsing end the chain with UploadFinisher rather than checking in again.
				lcb.onUpdate = false; //tell the handler we're on CheckIn not Update
				lcb.FileUrl = fileUrl;
				lcb.ItemId = itemId;
				h.PostUrlInCurrentThread("/_vti_bin/Lists.asmx", envelope, "http://schemas.microsoft.com/sharepoint/soap/CheckInFile", lcb);
			} catch (Exception e) 
			{
				Log.e(TAG, "CheckInDocument ERROR: " + e.getMessage());
				Util.setProgressDialogMessage(this, progressDialog, R.string.error_connection, false);
			}
		}
	}
	
	/**
	 * Has no abortingRequest check, since the error path sets that flag just before calling it;
	 * the reply is discarded and a failure is only logged.
	 */
	protected void DeleteDocumentInSP(String itemId, String fileUrl)
	{
		String[] parameters = new String[3];
		ActiveJob activeJob = ((KIAMApplication)getApplication()).currentActiveJob;
		parameters[0] = activeJob.job.Library;
		parameters[1] = itemId;
		parameters[2] = Util.unconvertFromAmpersandSafety(fileUrl);
		try 
		{
			String envelope = HttpHelper.substituteEnvelopeParameters("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><UpdateListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><listName>%1%</listName><updates><Batch OnError=\"Continue\"><Method ID=\"1\" Cmd=\"Delete\"><Field Name=\"ID\">%2%</Field><Field Name=\"FileRef\">%3%</Field></Method></Batch></updates></UpdateListItems></soap:Body></soap:Envelope>", parameters);
			HttpHelper h = new HttpHelper();
			HttpHelper.HttpHelperCallback lcb = new HttpHelper.EmptyHttpHelperCallback();
			h.PostUrlInCurrentThread("/_vti_bin/Lists.asmx", envelope, "http://schemas.microsoft.com/sharepoint/soap/UpdateListItems", lcb);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "DeleteDocument ERROR: " + e.getMessage());
		}
	}

    private class SubmitAsyncTask extends AsyncTask<Void, Void, Void> {

    	@Override
		protected Void doInBackground(Void... arg0) {
    		try
    		{
	    		KIAMApplication app = (KIAMApplication)getApplication();  
	    		// Saves the form and writes the job file before any network step, so entries are
	    		// kept when sending fails or the app is offline.
	    		readMetadataValues();
				currentActiveJob = app.currentActiveJob;
				currentActiveJob.writeToFile(getApplicationContext());
				// Offline, submitting only saves the job.
				if ( ! app.workingOffline )
					SendDocAndDataForReal();
    		}
    		catch (Throwable e)
    		{
    			Log.e(TAG, "Submit Task Error:" + e.getMessage());
    		}
    	    return null;
    	}

    	// Only once the whole chain has ended may the finish button send again.
    	@Override
    	protected void onPostExecute(Void result) {
    		sendingDocument = false;
    	}
     }

	protected void clearAll()
	{
		currentActiveJob = null; //this tells onCreate or onResume to ignore indexing.
		if (views[0] != null)
		{
			LinearLayout ll = (LinearLayout) views[0].findViewById(R.id.indexingListView);
			ll.removeAllViewsInLayout();
		}
		indexingListAdapter.clearItems();
		KIAMApplication.backButtonStack.clear();
	}	

	protected void readMetadataValues() {
		KIAMApplication app = (KIAMApplication)getApplication();
		for (int i = 0; i < indexingListAdapter.getCount(); i++)
		{
			IndexingListAdapter.ListItem data = indexingListAdapter.getItemData(i);
			if (data != null && data.first != null && (data.second != null && !data.second.isEmpty()))
				app.currentActiveJob.columnData.put(data.first.ID, data.second);
		}
	}

	/**
	 * Reads the upload reply to the end, discarding its text, then releases fileSentSemaphore;
	 * getError always returns null here.
	 */
	public class SendFileCallBack implements HttpHelperCallback
	{
		public boolean inCurrentThread = false;
		@Override
		public void callback(InputStream result) 
		{
			HttpHelper.inputStreamToString(result);
    	    fileSentSemaphore.release();
		}

		@Override
		public void setInCurrentThread(boolean inThread) {
			inCurrentThread = inThread;
		}

		@Override
		public Exception getError() {
			return null;
		}

		@Override
		public void onCancelled() {
			
		}
		
	}

	/**
	 * Keeps the RootFolder attribute of each List element seen, the last one winning, and releases
	 * listRootSemaphore when parsing ends to wake SendDocAndDataForReal.
	 */
	public class GetListCallBack extends HttpHelper.SAXParserHttpCallBack 
	{
		public String rootUrl = null;
		public GetListCallBack()
		{
			_dh = new GetListHandler();
		}
		
		@Override
		public void finishedParsing()
		{
			listRootSemaphore.release();
		}

		public class GetListHandler extends HttpHelper.SAXParserHandler 
		{
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
			{
				if (localName.equalsIgnoreCase("List"))
				{
					rootUrl = attributes.getValue("RootFolder");
				}
			}
		}
	}
	
	/**
	 * Takes the item ID from the first text chunk after a strItemID start tag, clearing the flag
	 * there so later text is ignored; finishedParsing releases fileSentSemaphore for
	 * GetUrlSegments.
	 */
	public class GetUrlSegmentsCallBack extends HttpHelper.SAXParserHttpCallBack
	{
		public String itemId = null;
		
		public GetUrlSegmentsCallBack()
		{
			_dh = new GetUrlSegmentsHandler();
		}

		@Override
		public void finishedParsing()
		{
			fileSentSemaphore.release();
		}

		public class GetUrlSegmentsHandler extends HttpHelper.SAXParserHandler
		{
			boolean inStrItemID = false;
			
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
			{
				if (localName.equalsIgnoreCase("strItemID"))
				{
					inStrItemID = true;
				}
			}
			@Override
			public void characters(char[] ch, int start, int length) 
			{
				if (inStrItemID)
				{
					itemId = String.copyValueOf(ch, start, length);
					inStrItemID = false;
				}
			}
		}
	}

	public class UpdateColumnsCallBack extends HttpHelper.SAXParserHttpCallBack
	{
		public String ItemId;
		public String FileUrl;
		public String _errorCode = null;
		public boolean onUpdate = true;
		private FileOutputStream _f = null;
		
		public UpdateColumnsCallBack()
		{
			_dh = new UpdateColumnsHandler();
		}

		@Override
		public void finishedParsing() 
		{
			String message = "ErrorCode Received: " + _errorCode;
			Log.i(TAG, message);
			boolean isError = false;
			String errorString = ((UpdateColumnsHandler)_dh).errorString;
			if (errorString != null)
				Log.i(TAG, errorString);
			if ( _debugHTTP )
			{
				try { if (_f != null) _f.close(); } catch (Throwable e) { }
				_f = null;
			}
			// A missing code or 0x00000000 counts as success; 0xBAD00001, which the handler sets
			// for a failed check-in, is fatal only when the job requires check-in.
			if (_errorCode != null && !_errorCode.equalsIgnoreCase("0x00000000"))
			{
				isError = true;
				if (_errorCode.equalsIgnoreCase("0xBAD00001"))
					if ( !currentActiveJob.job.CheckInRequired ) //a failed check-in is not fatal unless check-in is required
						isError = false;
				if (isError)
				{
					//stop sending images
					abortingRequest = true;
					// Java groups this as (the 0x82000009 code with indexing on) or (no error
					// text); those cases show a fixed message for update or check-in, otherwise
					// the server's errorString is shown.
					if (_errorCode.equalsIgnoreCase("0x82000009") && currentActiveJob.job.IndexEnabled
							|| errorString == null)
					{
						if (onUpdate)
						{
							Util.setProgressDialogMessage(IndexingActivity.this, progressDialog, R.string.sharepoint_errors, false);
							Log.e(TAG, "Sharepoint Error");
						}
						else
						{
							Util.setProgressDialogMessage(IndexingActivity.this, progressDialog, R.string.checkin_error, false);
							Log.e(TAG,"CheckIn Error: Maybe Verify Alternate Access Mappings in Sharepoint?");
						}
					}
					else
					{
						Util.setProgressDialogMessage(IndexingActivity.this, progressDialog, errorString, false);
						Log.e(TAG, errorString);
					}
					// After any fatal error the uploaded item is removed from the library again.
					DeleteDocumentInSP(ItemId, FileUrl);
				}
			}
			// Example: required fields present, check-in reply "false", CheckInRequired off: the
			// code becomes 0xBAD00001, isError ends false and UploadFinisher runs.
			if ( !isError ) //if error from the line above, we've already deleted it
			{
				// A successful update leads to check-in; a successful check-in ends the chain on
				// the UI thread.
				if (onUpdate)
					CheckInDocument(ItemId, FileUrl);				
				else
				{
					//MUST be in UI thread else calling UI widgets will cause permission errors.
					IndexingActivity.this.runOnUiThread(new UploadFinisher());
				}
			}
		}

		public class UpdateColumnsHandler extends HttpHelper.SAXParserHandler
		{
			private boolean inerrorCode = false;
			private boolean inCheckInFileResult = false;
			private boolean inErrorString = false;
			public String errorString = null;
			
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
			{
				// Every start tag clears all three flags, so text is captured only between a
				// matching start tag and the next start tag.
				inerrorCode = false;
				inCheckInFileResult = false;
				inErrorString = false;
				// The debug dump writes element names and attribute name/value pairs back to back
				// into one .xml file, closed in finishedParsing.
				if ( _debugHTTP )
				{
					try {
						if (_f == null)
						{
							String filename = Util.getNewFileName(".xml", IndexingActivity.this);
							_f = new FileOutputStream(filename);
						}
						_f.write(localName.getBytes());
						for (int i = 0; i < attributes.getLength(); i++)
						{
							String key = attributes.getQName(i);
							_f.write(key.getBytes());
							String value = attributes.getValue(i);
							_f.write(value.getBytes());
						}
					} catch (Throwable e) {
						Log.e(TAG, "UpdateColumns: Error saving xml:" + e.getMessage());
					}
				}
				if (localName.equalsIgnoreCase("ErrorCode"))
				{
					inerrorCode = true;
				}
				else if (localName.equalsIgnoreCase("errorstring") || localName.equalsIgnoreCase("errortext"))
				{
					inErrorString = true;
				}
				else if (localName.equalsIgnoreCase("CheckInFileResult"))
				{
					inCheckInFileResult = true;
				}
			}
			@Override
			public void characters(char[] ch, int start, int length) 
			{
				if (inerrorCode)
				{
					_errorCode = String.copyValueOf(ch, start, length);
				}
				else if (inErrorString)
				{
					// Error text may arrive over several characters calls, so the chunks are
					// joined.
					if ( errorString == null )
						errorString = String.copyValueOf(ch, start, length);
					else
						errorString += String.copyValueOf(ch, start, length);
				}
				// This is for CheckIn
				else if (inCheckInFileResult)
				{
					String result = String.copyValueOf(ch, start, length);
					// A "false" check-in result becomes code 0xBAD00001 only when OkToSend found a
					// required column; otherwise it is ignored.
					if ( _containsRequiredFields && result.equalsIgnoreCase("false"))
					{
						_errorCode = "0xBAD00001";
						Log.w(TAG, "Error Checking in Document : " + theFileUrl);
						Log.i(TAG, "Possible causes are bad Alternate Access Mappings in Sharepoint or random sharepoint errors.");
					}
				}
			}
		}
	}
    /**
     * Runs on the UI thread after a successful check-in: reloads the job from its file, deletes
     * its files, records its file name, clears the form and back stack, closes the dialog and
     * opens the job list.
     */
    public class UploadFinisher implements Runnable
    {

		@Override
		public void run() {
			ActiveJob j = ActiveJob.readFromFile(currentActiveJob.fileName, getApplicationContext());
			j.deleteFiles(IndexingActivity.this);
			// Must be read before clearAll, which sets currentActiveJob to null.
			currentActiveJobFileName = currentActiveJob.fileName;
			clearAll();
			progressDialog.dismiss();
			clearAll();
			Intent intent = new Intent(IndexingActivity.this, JobListActivity.class);
			startActivity(intent);
			finish();
		}
		
	}


	/*
	 * Begin code for fragment controlled page view
	 */
    
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link IndexingViewPager} that will host the section contents.
     */
    IndexingViewPager mViewPager;
    
    
	   /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return an IndexingSectionFragment (defined as a static inner class
            // below) with the page number as its lone argument.
            Fragment fragment = new IndexingSectionFragment();
            Bundle args = new Bundle();
            // Section numbers are 1-based: page 0 gets 1 and page 1 gets 2, which
            // IndexingSectionFragment maps to views[0] and views[1].
            args.putInt(IndexingSectionFragment.ARG_SECTION_NUMBER, position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	// Both pages share one title.
        	return getString(R.string.title_activity_indexing);
        }
    }
    
    /**
     * A fragment that shows either the indexing view or the imaging view.
     */
    public static class IndexingSectionFragment extends Fragment 
    {
        public static final String ARG_SECTION_NUMBER = "section_number";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) 
        {
        	View result;
        	int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
        	// Any section other than 2 shows the metadata view; the fragment returns the shared
        	// static views built in createViews rather than inflating its own layout.
        	if ( sectionNumber != 2 ) //two pages for now
        		result = views[0];
        	else 
        		result = views[1];
        	
            return result;
        }
    }
	
	
}
