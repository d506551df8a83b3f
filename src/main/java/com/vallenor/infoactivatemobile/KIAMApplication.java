package com.vallenor.infoactivatemobile;

import android.app.Application;

import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY",
mode = ReportingInteractionMode.TOAST,
resToastText = R.string.crash_toast_text,
forceCloseDialogAfterToast = false)
public class KIAMApplication extends Application {

	// JobList static information
	private Vector<JobDescription> _jobs = new Vector<JobDescription>();
	private String _currentJobID = null;
	public boolean workingOffline=false;
	public String currentJobFileName=null; //to track associated activeJob
	public ActiveJob currentActiveJob=null;
	
	// The back button stack. Every activity that is launched from the
	// JobList or one of its derivers should push its class onto the stack.
	public static final Stack<Class<?>> backButtonStack = new Stack<Class<?>>();

	  @Override
	  public void onCreate() {
			// The following line triggers the initialization of ACRA
	          ACRA.init(this);
		        
			CrashReportFiler crf = new CrashReportFiler(this);
			ACRA.getErrorReporter().setReportSender(crf);
			
		    super.onCreate();
		    
	  }
	  
	  /**
	   * getJobs
	   * 
	   * accessor to job collection.
	   * Link resolution is not done here!
	   * @return Job vector.
	   */
	  public Vector<JobDescription> getJobs()
	  {
		  return _jobs;
	  }

	  /**
	   * setJobs - sets the job collection (shallow copy).
	   * Link resolution is not done here!
	   * @param j
	   */
	  public void setJobs(Vector<JobDescription> j)
	  {
		  // Later adds or removes on the caller's vector do not affect this collection, but the
		  // JobDescription objects are shared. A null argument throws NullPointerException.
		  _jobs = (Vector<JobDescription>)j.clone();
	  }

	  /**
	   * setCurrentJobID
	   * Sets the ID of the current job in the job collection. 
	   * @param id
	   */
	  public void setCurrentJobID(String id)
	  {
		  _currentJobID = id;
	  }

	  /**
	   * getCurrentJob
	   * 
	   * Gets the currently selected job description. Returns the last
	   * job if no match was found, or null if the collection is empty.
	   * 
	   * @return Job Description
	   */
	  public JobDescription getCurrentJob()
	  {
		  boolean found = false;
		  Iterator<JobDescription> i = _jobs.iterator();
		  JobDescription j = null;
		  while (!found && i.hasNext())
		  {
			  j = i.next();
			  // The == test lets a null ID match a null current ID, and equals handles the rest. A
			  // null element in the collection would throw.
			  if (j.ID == _currentJobID || (j.ID != null && j.ID.equals(_currentJobID)))
				  found = true;
		  }
		  return j;
	  }
	  
	  /**
	   * jobExists
	   * 
	   * Utility function to find a job name in the job collection
	   * regardless of case
	   * 
	   * @param jobName
	   * @return true if a job with that name exists
	   */
	  public boolean jobExists(String jobName)
	  {
		  boolean exists = false;
		  
		  // The loop stops at the first match, and an empty collection gives false. A null jobName
		  // or a job with a null Name throws NullPointerException.
		  for(int i=0; i<_jobs.size() && exists==false; i++)
		  {
			  if (_jobs.get(i).Name.compareToIgnoreCase(jobName) == 0)
				  exists = true;
			  else
				  exists = false;
		  }
		  
		  return exists;
	  }
	  
	  /**
	   * Prefs - A static class that encapsulates the preference keys
	   * used in this application.
	   */
	  public static class Prefs
	  {
		  public static final String FirstTimeKey = "[B@412c9b58";
		  public static final String ServerKey = "[B@41313b68";
		  public static final String UserKey = "[B@412fae28";
		  public static final String PasswordKey = "[B@4134c8a8";
		  public static final String File = "0";
		  public static final String Flash = "[B@4144c8a0";
		  
		  
	  }	  

}
