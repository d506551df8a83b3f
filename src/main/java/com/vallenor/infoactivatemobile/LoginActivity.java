/*
 * Runs the login screen: it loads the stored server, user, password and offline flag into the
 * form, checks the fields, then shows a progress dialog and starts SignInAsyncTask. Online, that
 * task posts a query for the configuration list. LoginCallBackHandler pulls the license settings
 * out of the reply, and LoginCallBack then posts a license request. LoginLicenseCheckHandler
 * checks that reply, and SignedInFinisher saves the login and opens JobListActivity. The UI
 * thread, the background tasks and the dialog listeners coordinate only through the shared
 * abortingLogin and currentError fields. In offline mode the network is skipped and the job list
 * opens directly.
 */
package com.vallenor.infoactivatemobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LoginActivity extends KIAMActivity
{

	// UI references.
	private EditText mServerView;
	private EditText mUserView;
	private EditText mPasswordView;

	private String mServer = null;
	private String mUser = null;
	private String mPassword = null;

	private AlertDialog progressDialog;
	private AlertDialog ignoreCertificateDialog;

	/**
	 * SignInAsyncTask sleeps while this stays Waiting; the callbacks release that wait by setting
	 * NoError, InvalidLicense or Connection, and only Connection leads to a retry.
	 */
	protected ErrorType currentError = ErrorType.Waiting;
	/**
	 * Shared by the UI thread, background tasks and dialog listeners; once true, the callbacks
	 * stop acting and the wait loop exits. SignInAsyncTask also sets it after each attempt to end
	 * its retry loop.
	 */
	private boolean abortingLogin = false;
	/**
	 * Set just before the certificate dialog is dismissed by Accept, so its dismiss listener does
	 * not treat that dismissal as a cancel.
	 */
	private boolean dismissingFromAcceptCertificate = false;

	private enum ErrorType
	{
		NoError,
		Waiting,
		BadPassword,
		NoLicenseServer,
		InvalidLicense,
		Connection,
		OtherException
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Clear the Back Button Stack.
		KIAMApplication.backButtonStack.clear();

		// Get stored information and set controls.
		getStoredLoginInfo();

		// Set up the Server form.
		mServerView = (EditText)findViewById(R.id.server);
		// mServer, mUser and mPassword were filled by getStoredLoginInfo above; a null value shows
		// as an empty field.
		mServerView.setText(mServer);

		// Set up the Username form.
		mUserView = (EditText)findViewById(R.id.user);
		mUserView.setText(mUser);

		// Set up the Password form.
		mPasswordView = (EditText)findViewById(R.id.password);
		mPasswordView.setText(mPassword);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Fires on the keyboard's custom login action or on IME_NULL (an Enter key);
				// returning true consumes the event.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		Button mSignInButton = (Button)findViewById(R.id.sign_in_button);
		mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		// Hide the offline button if no server has been stored.
		Button offlineButton = (Button)findViewById(R.id.login_offline_button);
		offlineButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						((KIAMApplication)getApplication()).workingOffline = true;
						// Offline mode skips every request and goes straight to the job list,
						// finishing this activity so Back does not return here.
						currentError = ErrorType.NoError;
						Intent i = new Intent(LoginActivity.this, JobListActivity.class);
						startActivity(i);
						finish();
					}
				});

		if (mServer == null || mServer.isEmpty())
			offlineButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Empties only the three visible fields; the m* fields and the stored preferences keep their
	 * values.
	 */
	public void clearFields()
	{
		mUserView.setText("");
		mPasswordView.setText("");
		mServerView.setText("");
	}

	/**
	 * Fields are checked in password, username, server order, so when several are empty the server
	 * field, checked last, gets the focus. The sign-in starts only when all three are filled.
	 */
	public void attemptLogin()
	{
		// Reset errors.
		mUserView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		mServer = mServerView.getText().toString().trim();
		mUser = mUserView.getText().toString().trim();
		mPassword = mPasswordView.getText().toString().trim();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword))
		{
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid username.
		if (TextUtils.isEmpty(mUser))
		{
			mUserView.setError(getString(R.string.error_field_required));
			focusView = mUserView;
			cancel = true;
		}

		// Check for a valid server.
		if (TextUtils.isEmpty(mServer))
		{
			mServerView.setError(getString(R.string.error_field_required));
			focusView = mServerView;
			cancel = true;
		}

		if (cancel)
		{
			// There was an error; don't attempt login. Focus the first form field with an error.
			focusView.requestFocus();
		}
		else
		{
			// Show a progress spinner, and kick off a background task to perform the user login attempt.
			doInBackground();
		}
	}

	/**
	 * Expects at least four entries (server, user, password, offline flag), any of which may be
	 * null. The offline flag becomes true only for the text "true" in any case, and false when it
	 * is missing.
	 */
	private void getStoredLoginInfo()
	{
		// Get the stored preferences for this app.
		String[] preferences = Util.getStoredLoginPreferences(this);

		mServer = preferences[0];
		if (mServer != null)
			mServer = mServer.trim();
		mUser = preferences[1];
		if (mUser != null)
			mUser = mUser.trim();
		mPassword = preferences[2];
		if (mPassword != null)
			mPassword = mPassword.trim();

		String offlineString = preferences[3];
		if (offlineString != null)
			((KIAMApplication)getApplication()).workingOffline = offlineString.trim().equalsIgnoreCase("true");
		else
			((KIAMApplication)getApplication()).workingOffline = false;
	}

	/**
	 * Called only after a successful license check. Server, user and offline flag are always
	 * saved; the password is kept only when the remember-password checkbox exists and is checked,
	 * otherwise an empty string overwrites it.
	 */
	private void setStoredLoginInfo()
	{
		CheckBox rememberPasswordCheckBox = (CheckBox)findViewById(R.id.rememberPasswordCheckBox);
		if (rememberPasswordCheckBox != null && rememberPasswordCheckBox.isChecked())
		{
			Util.setLoginPreferences(this, mServer, mUser, mPassword, ((KIAMApplication)getApplication()).workingOffline);
		}
		else
			Util.setLoginPreferences(this, mServer, mUser, "", ((KIAMApplication)getApplication()).workingOffline);
	}

	private SignInAsyncTask siat = null;

	/**
	 * Runs on the UI thread: it builds and shows the progress dialog, then starts a fresh
	 * SignInAsyncTask. The result arrives later through callbacks, and the returned flag is never
	 * changed from false.
	 */
	protected Boolean doInBackground(Void... params)
	{
		boolean authenticated = false;
		// Reset for each attempt so that an earlier cancel or a finished attempt does not stop the
		// new one.
		abortingLogin = false;
		currentError = ErrorType.Waiting;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.progress_dialog, null);
		Button b = (Button)v.findViewById(R.id.progressCancel);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Setting the flag first makes the dismiss listener below skip its own abort, so
				// the request is aborted once, on a pool thread.
				abortingLogin = true;
				AbortLoginAsyncTask alat = new AbortLoginAsyncTask();
				alat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				progressDialog.dismiss();
			}
		});
		builder.setView(v);
		progressDialog = builder.create();
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Any dismissal not started by Cancel, including dismiss() calls from the login
				// callbacks, sets abortingLogin and aborts the pending request.
				if (!abortingLogin)
				{
					abortingLogin = true;
					// Cancel the URL request.
					HttpHelper.abortUrlRequest();
				}
			}
		});
		progressDialog.show();

		// Cancel any previous sign-in task before starting a new one.
		if (siat == null)
			siat = new SignInAsyncTask();
		else
		{
			// cancel(true) interrupts the old task's thread, so its Thread.sleep wait ends in its
			// catch block. execute() uses the serial executor, so the new task runs only after the
			// old one returns.
			siat.cancel(true);
			siat = null;
			siat = new SignInAsyncTask();
		}
		siat.execute();

		return authenticated;
	}

	/**
	 * In offline mode it calls finishedParsing directly, without a response. Otherwise it posts
	 * the configuration query and waits for the callback, retrying only on a Connection error.
	 */
	private class SignInAsyncTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				HttpHelper.clearHttpClient();
				// Get the configuration properties using the HttpHelper, then proceed with the callback and parser.
				HttpHelper h = getHttpHelper();
				JobListActivity.jobsLastRead = new Date(0);
				LoginCallBack lcb = new LoginCallBack();
				// Skip the server request if the user is working offline.
				if (((KIAMApplication)getApplication()).workingOffline)
					lcb.finishedParsing();
				else
				{
					int currentTry = 0;
					// Each pass sets abortingLogin after its wait, which ends the loop; only a
					// Connection error clears the flag again and counts a try, so at most three
					// queries are posted.
					while (!abortingLogin && currentTry < 3)
					{
						// Get the configuration properties list from SharePoint.
						String listName = "KodakConfigurationProperties";
						// These fill %1%..%3% in the envelope: the list name, items with ID
						// greater than 0, and a limit of 500 rows.
						String[] pieces = {listName, "0",  Integer.valueOf(500).toString()};
						String query = HttpHelper.substituteEnvelopeParameters(
								"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><listName>%1%</listName><query><Query><Where><Gt><FieldRef Name=\"ID\"/><Value Type=\"Number\">%2%</Value></Gt></Where><OrderBy><FieldRef Name=\"ID\" Ascending=\"True\"/></OrderBy></Query></query><rowLimit><RowLimit>%3%</RowLimit></rowLimit></GetListItems></soap:Body></soap:Envelope>",
								pieces);
						lcb.listName = listName;
						// The returned exception is kept so that, after the wait, an unverified
						// server certificate can be detected.
						Exception e = h.PostUrlInCurrentThread("/_vti_bin/Lists.asmx", query, "http://schemas.microsoft.com/sharepoint/soap/GetListItems", lcb);
						// Wait until we get a result back, or the sign-in is cancelled.
						while (currentError == ErrorType.Waiting && !abortingLogin)
							Thread.sleep(150);
						// Marks this attempt as finished; the Connection branch below clears it
						// again for a retry.
						abortingLogin = true;
						// The class must match exactly, so subclasses of
						// SSLPeerUnverifiedException do not open the certificate dialog.
						if (e != null && e.getClass() == SSLPeerUnverifiedException.class)
							runOnUiThread(new IgnoreCertificateRunnable());
						else
							if (currentError == ErrorType.Connection)
							{
								currentTry++;
								abortingLogin = false;
							}
					}
					// Cleared so the next attempt and its callbacks are not blocked by this
					// attempt's stop flag.
					abortingLogin = false;
				}
			}
			catch (Throwable errorException)
			{
				// Any failure, including the interruption caused by cancel(true), is only logged
				// here.
				Log.e("GetJobsAsyncTask", "Get Jobs Error: " + errorException
						.getMessage());
			}

			return null;
		}
	}

	/**
	 * Runs on the UI thread. Cancelling the progress dialog fires its dismiss listener;
	 * abortingLogin is already set by then, so no second abort happens. The user is then asked
	 * about the certificate.
	 */
	private class IgnoreCertificateRunnable implements Runnable
	{
		@Override
		public void run()
		{
			progressDialog.cancel();
			showIgnoreCertificateDialog();
		}
	}

	/**
	 * Runs the abort on a pool thread so the Cancel click handler returns at once.
	 */
	private class AbortLoginAsyncTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				// Abort the pending URL request.
				HttpHelper.abortUrlRequest();
			}
			catch (Throwable errorException)
			{
				// Just log these for now.
				Log.e("AbortLoginAsyncTask", "Get Jobs Error: " + errorException
						.getMessage());
			}

			return null;
		}
	}

	/**
	 * Cancel turns certificate ignoring off and aborts the request. Accept clears the client,
	 * turns ignoring on and starts a new attempt through attemptLogin. Any other dismissal is
	 * treated like Cancel by the listener.
	 */
	private void showIgnoreCertificateDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.ignore_certificate_dialog, null);

		Button b = (Button)v.findViewById(R.id.ignoreCertificateCancel);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				abortingLogin = true;
				HttpHelper.setIgnoreCertificates(false);
				HttpHelper.abortUrlRequest();
				ignoreCertificateDialog.dismiss();
			}
		});

		b = (Button)v.findViewById(R.id.ignoreCertificateAccept);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Clear the client so that it inherits the new certificate setting.
				HttpHelper.clearHttpClient();
				HttpHelper.setIgnoreCertificates(true);
				// Must be set before dismiss() so the listener skips the cancel path for this one
				// dismissal.
				dismissingFromAcceptCertificate = true;
				ignoreCertificateDialog.dismiss();
				attemptLogin();
			}
		});

		builder.setView(v);
		ignoreCertificateDialog = builder.create();
		ignoreCertificateDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Cancel sets abortingLogin before dismissing, so its own dismissal skips this
				// block.
				if (!abortingLogin)
				{
					if (!dismissingFromAcceptCertificate)
					{
						abortingLogin = true;
						HttpHelper.setIgnoreCertificates(false);
						// Cancel the URL request.
						HttpHelper.abortUrlRequest();
					}
					ignoreCertificateDialog.dismiss();
					dismissingFromAcceptCertificate = false;
				}
			}
		});
		ignoreCertificateDialog.show();
	}

	/**
	 * Builds a helper for mServer that keeps the whole path after the scheme.
	 */
	private HttpHelper getHttpHelper()
	{
		return getHttpHelper(mServer, false);
	}

	/*
	 * If serverUrl is in the form http://localhost/xyz/Site/Site/, then strip off the leading "http://" or "https://" if
	 * needed.  If extractServerNameFromUrl is true, also take the serverUrl string only up to, but not including,
	 * the first "/" that follows the server name.
	 */
	private HttpHelper getHttpHelper(String serverUrl, boolean extractServerNameFromUrl)
	{
		// Get the username and domain, zero-length domain if none.
		boolean useHttps = false;
		String username;
		String domain = "";
		int pos = mUser.indexOf("\\");
		if (pos > 0)
		{
			domain = mUser.substring(0, mUser.indexOf("\\"));
			username = mUser.substring(mUser.indexOf("\\") + 1);
		}
		else
			username = mUser;
		// Use SSL communication if the URL asks for https.
		String serverUrlLocal = serverUrl;
		pos = serverUrlLocal.indexOf("//");
		if (pos > 0)
		{
			if (serverUrlLocal.toLowerCase(Locale.US).indexOf("https:") == 0)
				useHttps = true;
			// If extractServerNameFromUrl is true, also strip out the server name portion only.
			if (extractServerNameFromUrl)
			{
				// Searching from pos + 3 skips both slashes and the first host character.
				int pos2 = serverUrlLocal.indexOf("/", pos + 3);
				if (pos2 > 0)
					serverUrlLocal = serverUrlLocal.substring(pos + 2, pos2);
				else
					serverUrlLocal = serverUrlLocal.substring(pos + 2);
			}
			else
				serverUrlLocal = serverUrlLocal.substring(pos + 2);
		}
    	// Create an HttpHelper with the settings for the user, server, password, and domain.
		return new HttpHelper(username, mPassword, serverUrlLocal, domain, useHttps);
	}

	/**
	 * Ends a license check on the UI thread: on success it saves the login and opens the job list,
	 * otherwise it shows the invalid-license message in the progress dialog. It does nothing once
	 * abortingLogin is set.
	 */
	public class SignedInFinisher implements Runnable
	{
		boolean loggedIn = false;

		public SignedInFinisher(boolean signedIn)
		{
			loggedIn = signedIn;
		}
		@Override
		public void run()
		{
			if (!abortingLogin)
			{
				if (loggedIn)
				{
					currentError = ErrorType.NoError;
					setStoredLoginInfo();
					// Dismissing fires the progress dialog's listener, which sets abortingLogin
					// and aborts any pending request.
					progressDialog.dismiss();
					Intent i = new Intent(LoginActivity.this, JobListActivity.class);
					startActivity(i);
					finish();
				}
				else
				{
					currentError= ErrorType.InvalidLicense;
					Util.setProgressDialogMessage(LoginActivity.this, progressDialog, R.string.invalid_license, false);
				}
			}
		}
	}

	/**
	 * Login is granted only when the parsed reply both reports a license and carries the expected
	 * seed.
	 */
	public class LoginLicenseCheckCallBack extends HttpHelper.SAXParserHttpCallBack
	{
		public LoginLicenseCheckCallBack(String seed)
		{
			_dh = new LoginLicenseCheckHandler(seed);
		}

		@Override
		public void finishedParsing()
		{
			if (!abortingLogin)
			{
				getHttpHelper(mServer, false);
				runOnUiThread(new SignedInFinisher(((LoginLicenseCheckHandler)_dh).hasLicense && ((LoginLicenseCheckHandler)_dh).hasValidSeed));
			}
		}
	}

	/**
	 * Only the latest start tag decides whether text is read, and only inside gotLicense or
	 * userData elements. Once set, hasLicense and hasValidSeed are not reset by later elements.
	 */
	public class LoginLicenseCheckHandler extends HttpHelper.SAXParserHandler
	{
		public boolean hasLicense = false;
		public boolean hasValidSeed = false;

		private boolean inGotLicense = false;
		private boolean inUserData = false;

		public String seed = null;

		public LoginLicenseCheckHandler(String inseed)
		{
			seed = inseed;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			inGotLicense = false;
			inUserData = false;
			if (localName.equalsIgnoreCase("gotLicense"))
				inGotLicense = true;
			else
				if (localName.equalsIgnoreCase("userData"))
					inUserData = true;
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			if (inGotLicense || inUserData)
			{
				String value = new String(ch, start, length);
				if (inGotLicense)
					hasLicense = value.equalsIgnoreCase("true");
				else
					if (inUserData)
					{
						String decrypted = Util.CAMDecrypt(value);
						// decrypted should have seed appended to the end: $clid!$seed
						int Pos1 = decrypted.lastIndexOf("!");
						// The seed is the text after the last "!"; if there is no "!" or only one
						// at position 0, hasValidSeed stays false.
						if (Pos1 > 0)
						{
							// Strip the "!" off the beginning of $seed.
							String newSeed = decrypted.substring(Pos1 + 1);
							if (newSeed.contentEquals(seed))
								hasValidSeed = true;
						}
					}
			}
		}
	}

	// Callback that runs once the configuration list request is done.
	public class LoginCallBack extends HttpHelper.SAXParserHttpCallBack
	{
		public LoginCallBack()
		{
			_dh = new LoginCallBackHandler();
		}

		@Override
		public void finishedParsing()
		{
			if (!abortingLogin)
			{
				LoginCallBackHandler lcbh = ((LoginCallBackHandler)_dh);
				// A license check runs when the configuration named a license service site or
				// enabled the external service; the proxy flag takes precedence.
				if (lcbh.licenseServerUrl != null || lcbh.useLicenseServerProxy)
				{
					try
					{
						// Get the seed.
						LoginLicenseCheckCallBack llccb = new LoginLicenseCheckCallBack(mUser);
						String seed = Util.CAMEncrypt(mUser);
						// Get the SOAP envelope text for the request, filling in $clid and $seed.
						String data = HttpHelper.substituteEnvelopeParameters(
								"<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><RequestMobileLicense xmlns=\"http://tempuri.org/\"><clid>%1%</clid><key>%2%</key></RequestMobileLicense></s:Body></s:Envelope>",
								new String[] {mUser, seed});
						// With the proxy, the request goes to a path on the configured server;
						// otherwise only the host of the license site URL is kept and
						// /KIALicenseService is posted there.
						if (lcbh.useLicenseServerProxy)
							getHttpHelper().PostUrlInCurrentThread(
								"/_vti_bin/KiaLicProxy/KiaLicProxy.svc",
								data,
								"http://tempuri.org/IKIALicenseSvc/RequestMobileLicense",
								llccb);
						else
							// Using $clid, post the request to the license server to see if the user can log in.
							getHttpHelper(lcbh.licenseServerUrl, true).PostUrlInCurrentThread(
									"/KIALicenseService",
									data,
									"http://tempuri.org/IKIALicenseSvc/RequestMobileLicense",
									llccb);
					}
					catch(Throwable e)
					{
						// A failure to build or send the license request is reported as
						// Connection, which the wait loop in SignInAsyncTask treats as retryable.
						currentError = ErrorType.Connection;
						Util.setProgressDialogMessage(LoginActivity.this, progressDialog, R.string.error_connection, false);
					}
				}
				else
					if (((KIAMApplication)getApplication()).workingOffline)
					{
						// Reached in offline mode straight from SignInAsyncTask; nothing was
						// parsed, so both license settings are still at their defaults.
						currentError= ErrorType.NoError;
						progressDialog.dismiss();
						Intent i = new Intent(LoginActivity.this, JobListActivity.class);
						startActivity(i);
						finish();
					}
					else
					{
						// An online reply without any license setting is reported the same way as
						// a connection failure.
						currentError = ErrorType.Connection;
						Util.setProgressDialogMessage(LoginActivity.this, progressDialog, R.string.error_connection, false);
					}
			}
		}

		@Override
		public void onCancelled()
		{
			progressDialog.dismiss();
		}
	}

	/**
	 * Reads configuration rows by their key attribute. LicServiceSite gives the license URL, and
	 * UseExternalSvc gives the proxy flag, true only for "true" in any case. Later duplicate rows
	 * overwrite earlier ones.
	 */
	public class LoginCallBackHandler extends HttpHelper.SAXParserHandler
	{
		public String licenseServerUrl = null;
		public boolean useLicenseServerProxy = false;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (localName.equalsIgnoreCase("row"))
			{
				String Key = attributes.getValue("ows_KodakConfigKey");
				if (Key != null)
				{
					if (Key.equalsIgnoreCase("LicServiceSite"))
					{
						licenseServerUrl = attributes.getValue("ows_KodakConfigValue");
					}
					else
						if (Key.equalsIgnoreCase("UseExternalSvc"))
						{
							useLicenseServerProxy = "true".equalsIgnoreCase(attributes.getValue("ows_KodakConfigValue"));
						}
				}
			}
			else
				if (localName.equalsIgnoreCase("data"))
				{
					// A non-empty ListItemCollectionPositionNext means rows remain beyond the
					// requested page; this handler only ever sets hasMorePages to true.
					String posNext = attributes.getValue("ListItemCollectionPositionNext"); 
					if (posNext != null && !posNext.isEmpty())
						hasMorePages = true;
				}
		}
	}
}
