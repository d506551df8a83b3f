/*
 * Robolectric tests that drive sign-in, the job list and working offline against a local
 * SiteServer built from stubs/site-data.xml, a new one per test. The app is watched from outside:
 * the server's request log, the progress dialog's text, the intent each page starts and the stored
 * login. Background work is polled with IndexingRulesTest.await. signIn types a login and taps
 * sign in, signedIn sets up the state a successful sign-in leaves, and storedLoginAndSavedJobs
 * sets up the state an earlier session leaves. After each test the server stops and HttpHelper's
 * shared client and certificate flag are reset.
 */
package com.vallenor.infoactivatemobile;

import static com.vallenor.infoactivatemobile.IndexingRulesTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenor.stubs.site.SiteData;
import com.vallenor.stubs.site.SiteServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3, 4, 5 and 8 against the site stand-in (stubs/site-data.xml), started on free ports. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
	/**
	 * This is the login the site data accepts, so sign-in gets past the site and reaches the
	 * licence check. signedIn passes the user's domain and name parts separately.
	 */
	static final String USER = "VALLENOR\\alice", PASSWORD = "Capture-2024";
	SiteServer site;

	@Before
	public void startSite() throws Exception {
		// A fresh server per test keeps one test's held requests, log entries and edited site data
		// out of the next.
		site = SiteServer.start(new File("stubs/site-data.xml"), 0, 0);
	}

	@After
	public void stopSite() {
		site.stop();
		// HttpHelper keeps its client and certificate choice in static state, so both are reset
		// here. Otherwise the next test could reuse a client tied to this stopped server, or a
		// certificate that was accepted.
		HttpHelper.clearHttpClient();
		HttpHelper.setIgnoreCertificates(false);
	}

	/**
	 * The progress dialog reports each step and the final outcome through this label, so tests
	 * compare it with string resources.
	 */
	static String text(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.progressTextView)).getText().toString();
	}

	LoginActivity signIn(String server, String password) {
		// Returns right after the tap. Sign-in goes on in the background, so callers wait on the
		// dialog or the log.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.server)).setText(server);
		((EditText) login.findViewById(R.id.user)).setText(USER);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
		return login;
	}

	/** As a sign-in leaves the app for the job list: the user's HttpHelper, the list not yet read. */
	void signedIn(String siteUrl) {
		// Stripping the scheme leaves the host, port and path form that the server field takes.
		// User and domain are passed separately, as the two halves of USER.
		new HttpHelper("alice", PASSWORD, siteUrl.substring("http://".length()), "VALLENOR", false);
		HttpHelper.clearHttpClient();
		// A last-read time at the epoch makes the job list treat its jobs as stale and read them
		// from the site.
		JobListActivity.jobsLastRead = new Date(0);
	}

	/** As an earlier sign-in and job list leave it: the stored login and the saved job list. */
	void storedLoginAndSavedJobs() throws Exception {
		Activity owner = Robolectric.buildActivity(Activity.class).get();
		// The stored login points at this test's server, so tapping sign in with untouched fields
		// uses it.
		Util.setLoginPreferences(owner, site.siteUrl(false), USER, PASSWORD, false);
		KIAMApplication app = (KIAMApplication) owner.getApplication();
		JobDescription job = new JobDescription();
		job.ID = "7";
		job.Name = "Saved invoices job";
		// Enabled mobile settings keep the job in the list.
		job.ScannerSettings = "<ScannerSettings><MobileSettings><Enabled>true</Enabled></MobileSettings></ScannerSettings>";
		Vector<JobDescription> jobs = new Vector<JobDescription>();
		jobs.add(job);
		app.setJobs(jobs);
		JobListActivity.WriteJobsToFile(app);
		// Emptying the in-memory list after writing means any job shown later must have come from
		// the file.
		app.setJobs(new Vector<JobDescription>());
	}

	/** Taps the offline button and opens the job list it starts. */
	static JobListActivity workOffline(LoginActivity login) {
		login.findViewById(R.id.login_offline_button).performClick();
		// getNextStartedActivity hands the intent over once. Building the job list from it passes
		// along whatever the login page put in it.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(JobListActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(JobListActivity.class, next).setup().get();
	}

	static List<String> buttons(Activity list) {
		// Every child is taken to be a Button, and the names come back in layout order.
		LinearLayout layout = (LinearLayout) list.findViewById(R.id.jobScrollViewLayout);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++)
			names.add(((Button) layout.getChildAt(i)).getText().toString());
		return names;
	}

	@Test
	public void signInReadsConfigAsksLicenceAndShowsRefusal() throws Exception {
		LoginActivity login = signIn(site.siteUrl(false), PASSWORD);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String refused = login.getString(R.string.invalid_license);
		// The requests and the licence call run off the main thread, so the test polls until the
		// refusal text appears.
		await(() -> text(dialog).equals(refused));
		// Sign-in first reads the site's configuration list and then asks the licence service. The
		// log is the failure message, so a mismatch prints every request.
		assertTrue(site.log().toString(), site.log().contains("POST /sites/capture/_vti_bin/Lists.asmx"));
		assertTrue(site.log().toString(), site.log().contains("POST /KIALicenseService"));
		// A refused licence leaves the dialog up and the login page open, starts no page and
		// stores no login, so the stored server entry is still null.
		assertTrue(dialog.isShowing());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(Util.getStoredLoginPreferences(login)[0]);
	}

	@Test
	public void signInWithProxySettingAsksLicenceOfTheSitesProxy() throws Exception {
		// Sets the configuration item at index 2 to True, which this test's name calls the proxy
		// setting. With it on, the licence is asked through a path on the site itself.
		site.site().list("KodakConfigurationProperties").items.get(2).fields.put("KodakConfigValue", "True");
		LoginActivity login = signIn(site.siteUrl(false), PASSWORD);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String refused = login.getString(R.string.invalid_license);
		await(() -> text(dialog).equals(refused));
		assertTrue(site.log().toString(), site.log().contains("POST /sites/capture/_vti_bin/KiaLicProxy/KiaLicProxy.svc"));
		// The separate licence service is then never called.
		assertFalse(site.log().contains("POST /KIALicenseService"));
	}

	@Test
	public void signInWithWrongPasswordShowsConnectionErrorAfterThreeTries() throws Exception {
		LoginActivity login = signIn(site.siteUrl(false), "wrong");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String error = login.getString(R.string.error_connection);
		// Each try: the request, its NTLM Type-1 and its refused Type-3.
		await(() -> site.log().size() == 9 && text(dialog).equals(error));
		// After the error shows, waiting and draining the main looper prove that no fourth try
		// follows: the count stays at nine.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, site.log().size());
		assertEquals(error, text(dialog));
		assertNull(shadowOf(login).getNextStartedActivity());
		// A failed sign-in stores nothing.
		assertNull(Util.getStoredLoginPreferences(login)[0]);
	}

	@Test
	public void cancelledSignInLeavesTheNextSignInAndWorkOfflineFree() throws Exception {
		storedLoginAndSavedJobs();
		// While the site holds, the first request is logged but not answered, so the sign-in is
		// still running when Cancel is tapped.
		site.hold(true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// No fields are typed, because the stored login fills them.
		login.findViewById(R.id.sign_in_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		await(() -> site.log().size() == 1);
		dialog.findViewById(R.id.progressCancel).performClick();
		// Cancel closes the dialog at once, while the request is still held.
		assertFalse(dialog.isShowing());
		// Back, then the app started again: the cancelled sign-in must not hold up the next one,
		// nor working offline.
		login.onBackPressed();
		// Releasing the site before the new launch lets the second sign-in get its answers.
		site.hold(false);
		LoginActivity again = (LoginActivity) LoginActivityTest.launch();
		again.findViewById(R.id.sign_in_button).performClick();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		String refused = again.getString(R.string.invalid_license);
		await(() -> text(second).equals(refused));
		// The count is taken after the second sign-in, so any request made by working offline
		// would show up as a difference.
		int requests = site.log().size();
		JobListActivity list = workOffline(again);
		await(() -> buttons(list).size() == 1);
		assertEquals(requests, site.log().size());
	}

	@Test
	public void untrustedCertificateAsksFirstCancelStopsAcceptSignsIn() throws Exception {
		// siteUrl(true) gives an HTTPS address whose certificate the app does not trust, so the
		// app asks before sending.
		LoginActivity login = signIn(site.siteUrl(true), PASSWORD);
		// The latest dialog is the certificate prompt once it has the accept view. The test waits
		// for it because the check runs in the background.
		await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ignoreCertificateAccept) != null);
		AlertDialog certificate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(certificate.isShowing());
		certificate.findViewById(R.id.ignoreCertificateCancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(certificate.isShowing());
		// Cancel stops the sign-in before any request reaches the site.
		assertTrue(site.log().isEmpty());

		login.findViewById(R.id.sign_in_button).performClick();
		// The cancelled prompt may still be the latest dialog, so the test waits for a different
		// one.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != certificate
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ignoreCertificateAccept) != null);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ignoreCertificateAccept).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		String refused = login.getString(R.string.invalid_license);
		// Accepting opens the progress dialog, whose label may not exist yet; hence the null check
		// before reading it.
		await(() -> progress.findViewById(R.id.progressTextView) != null && text(progress).equals(refused));
		assertTrue(site.log().toString(), site.log().contains("POST /sites/capture/_vti_bin/Lists.asmx"));
		assertTrue(site.log().contains("POST /KIALicenseService"));
	}

	@Test
	public void jobListShowsWritableMobileJobsAndSavesThem() throws Exception {
		// A job with no scanner settings, added to the site's job list, must not get a button.
		site.site().list("KodakJobs").add(new SiteData.Item()).fields.put("Title", "Loose sheets"); // no scanner settings
		signedIn(site.siteUrl(false));
		// No intent is needed, because signedIn has already set the user and a stale read time.
		JobListActivity list = Robolectric.buildActivity(JobListActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.getting_jobs), text(dialog));
		// The dialog closes once the jobs are read and their buttons built. A button shows at most
		// 13 characters of the name and then "...", so "Contracts and agreements" becomes
		// "Contracts and...".
		await(() -> !dialog.isShowing());
		// Not mobile-enabled: "Desk scanner batches"; library not writable (WriteSecurity 4): "Archive".
		assertEquals(List.of("Invoices", "Contracts and...", "Receipts"), buttons(list));
		LinearLayout layout = (LinearLayout) list.findViewById(R.id.jobScrollViewLayout);
		// Button backgrounds depend on position: the first uses custom_button_1 and the third uses
		// custom_button_3.
		assertEquals(R.drawable.custom_button_1, shadowOf(layout.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.custom_button_3, shadowOf(layout.getChildAt(2).getBackground()).getCreatedFromResId());
		// The flags of each job's MobileSettings; a missing one is on.
		Vector<JobDescription> jobs = ((KIAMApplication) list.getApplication()).getJobs();
		assertTrue(jobs.get(0).EditEnabled && jobs.get(0).IndexEnabled && jobs.get(0).ContentTypeEnabled);
		assertTrue(jobs.get(1).EditEnabled && jobs.get(1).IndexEnabled && !jobs.get(1).ContentTypeEnabled);
		assertTrue(!jobs.get(2).EditEnabled && !jobs.get(2).IndexEnabled && jobs.get(2).ContentTypeEnabled);
		// Library keeps the library's ID from the site as a braced GUID string.
		assertEquals("{a1b2c3d4-0002-4000-8000-000000000002}", jobs.get(1).Library);

		// Saved encrypted for working offline.
		String saved;
		// Util.getDecryptedInputStream reads back the file that the job list wrote encrypted.
		try (InputStream in = Util.getDecryptedInputStream(JobListActivity.JOBS_FILE, list)) {
			saved = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The file keeps the site's row attributes, including the ows_ prefix and the full name
		// rather than the cut button text.
		assertTrue(saved, saved.contains("ows_LinkTitle=\"Contracts and agreements\""));
		// The unwritable library's job is left out of the saved list too.
		assertFalse(saved.contains("Archive"));
		// Decoding the raw bytes as ISO-8859-1 maps each byte to one character, so a plain job
		// name would be found if the file were not encrypted.
		assertFalse(new String(Files.readAllBytes(list.getFileStreamPath(JobListActivity.JOBS_FILE).toPath()),
				StandardCharsets.ISO_8859_1).contains("Receipts"));

		// Reused, with no request, while fresh.
		int requests = site.log().size();
		// jobsLastRead is now recent, so a second job list shows the three jobs without asking the
		// site.
		assertEquals(3, buttons(Robolectric.buildActivity(JobListActivity.class).setup().get()).size());
		assertEquals(requests, site.log().size());
	}

	@Test
	public void jobListCancelKeepsNothing() throws Exception {
		signedIn(site.siteUrl(false));
		// Holding keeps the job request open, so Cancel lands while it runs.
		site.hold(true);
		JobListActivity list = Robolectric.buildActivity(JobListActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		await(() -> site.log().size() == 1);
		dialog.findViewById(R.id.progressCancel).performClick();
		assertFalse(dialog.isShowing());
		// The read time is still set after Cancel. The test waits for it before checking that
		// nothing was kept.
		await(() -> JobListActivity.jobsLastRead.getTime() > 0);
		assertTrue(buttons(list).isEmpty());
		assertTrue(((KIAMApplication) list.getApplication()).getJobs().isEmpty());
		// After the cancel there are no job buttons, no jobs in the application and no saved file.
		assertFalse(list.getFileStreamPath(JobListActivity.JOBS_FILE).exists());
	}

	@Test
	public void jobListShowsConnectionErrorWhenSiteIsDown() throws Exception {
		signedIn(site.siteUrl(false));
		// Stopping the site before the job list starts makes its request fail to connect.
		site.stop();
		JobListActivity list = Robolectric.buildActivity(JobListActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String error = list.getString(R.string.error_connection);
		await(() -> text(dialog).equals(error));
		// The error stays in the dialog and no buttons are built.
		assertTrue(dialog.isShowing());
		assertTrue(buttons(list).isEmpty());
	}

	@Test
	public void workOfflineListsSavedJobsWithNoRequest() throws Exception {
		storedLoginAndSavedJobs();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Offline, the saved job is read from the encrypted file, and its name is cut as on any
		// job button.
		JobListActivity list = workOffline(login);
		await(() -> buttons(list).size() == 1);
		assertEquals("Saved invoice...", buttons(list).get(0));
		// Working offline finishes the login page, shows no progress dialog and sends no request.
		assertTrue(login.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(site.log().isEmpty());
	}
}
