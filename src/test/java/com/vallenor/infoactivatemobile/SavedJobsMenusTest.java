/*
 * Robolectric tests for the title-bar and options menus, back navigation, the job list's pending
 * jobs button, the saved-jobs page and crash reports. Saved jobs are files that ActiveJob writes
 * into the app's files folder. job() builds a JobDescription as the job list would, save() writes
 * one with column values, and start() builds each page straight to resumed. Back navigation runs
 * on the static KIAMApplication.backButtonStack, and an unfinished upload is tracked in the static
 * IndexingActivity.currentActiveJobFileName, so setUp clears both before every test.
 */
package com.vallenor.infoactivatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import com.vallenor.stubs.site.SiteServer;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7, 9, 19 and 20: menus, back, pending jobs button, saved jobs, crash reports. */
@RunWith(RobolectricTestRunner.class)
public class SavedJobsMenusTest {
	private KIAMApplication app;

	@Before
	public void setUp() {
		KIAMApplication.backButtonStack.clear();
		IndexingActivity.currentActiveJobFileName = null;
		// The test application is the app's own KIAMApplication, so it can be cast.
		app = (KIAMApplication) RuntimeEnvironment.getApplication();
	}

	/** A job as the job list leaves it: one content type with text columns of these IDs. */
	static JobDescription job(String id, String name, String... columns) {
		JobDescription j = new JobDescription();
		j.ID = id;
		j.Name = name;
		// The content type created below gets this same value as its ID, so
		// getContentType(ContentType) finds it.
		j.ContentType = "0x0101";
		j.ScannerSettings = "<ScannerSettings><MobileSettings><Enabled>true</Enabled></MobileSettings></ScannerSettings>";
		// SharepointContentType is an inner class, so creating it needs the job instance.
		JobDescription.SharepointContentType ct = j.new SharepointContentType();
		ct.ID = j.ContentType;
		ct.Name = "Document";
		for (String c : columns) {
			JobDescription.SharepointColumn col = new JobDescription.SharepointColumn();
			// ID, Name and DisplayName share one string, so that string also serves as the
			// columnData key.
			col.ID = col.Name = col.DisplayName = c;
			col.setType("Text");
			ct.columns.add(col);
		}
		j.ContentTypes.add(ct);
		return j;
	}

	/** Saves a job with these column values as the image list would; returns its file name. */
	String save(JobDescription j, String... values) {
		ActiveJob a = new ActiveJob(j);
		// values alternates keys and values: save(j, "c1", "x") stores c1=x. An odd count runs
		// past the end of the array.
		for (int i = 0; i < values.length; i += 2)
			a.columnData.put(values[i], values[i + 1]);
		// writeToFile returns a path; only the file name is kept, because tests look it up again
		// in getFilesDir().
		return new File(a.writeToFile(app)).getName();
	}

	void setJobs(JobDescription... jobs) {
		app.setJobs(new Vector<JobDescription>(Arrays.asList(jobs)));
	}

	static <T extends Activity> T start(Class<T> c) {
		// setup() takes the page through create, start and resume, so its views are built when it
		// returns.
		return Robolectric.buildActivity(c).setup().get();
	}

	/** The saved-jobs row whose text starts with this name. */
	static Button row(Activity a, String name) {
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.savedJobsScrollViewLL);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Each row is a group whose first child is the job's button.
			Button b = (Button) ((ViewGroup) rows.getChildAt(i)).getChildAt(0);
			// This is a prefix match. Adding "\n" to the name makes it match only that whole name
			// on the row's first line.
			if (b.getText().toString().startsWith(name))
				return b;
		}
		return null;
	}

	static void clickDialogButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static Menu titleBarMenu(Activity a) {
		a.findViewById(R.id.title_menu_button).performClick();
		// The title-bar button opens a PopupMenu, which is read back through ShadowPopupMenu.
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	@Test
	public void pendingJobsButtonOpensSavedJobsAndAbandonsUnfinishedUpload() {
		app.workingOffline = true;
		JobDescription a = job("1", "Invoices", "c1");
		setJobs(a);
		String abandoned = save(job("2", "Upload", "c1"));
		// Marks a saved job as an upload left unfinished.
		IndexingActivity.currentActiveJobFileName = abandoned;
		// Starting the job list deletes that file and clears the name. With no saved job left, the
		// pending jobs button stays hidden.
		assertEquals(View.INVISIBLE, start(JobListActivity.class).findViewById(R.id.title_home_button).getVisibility());
		assertFalse(new File(app.getFilesDir(), abandoned).exists());
		assertNull(IndexingActivity.currentActiveJobFileName);

		save(a);
		// Now one saved job exists, so the button shows; a tap opens the saved jobs and finishes
		// the list.
		JobListActivity list = start(JobListActivity.class);
		View pending = list.findViewById(R.id.title_home_button);
		assertEquals(View.VISIBLE, pending.getVisibility());
		pending.performClick();
		assertEquals(SavedJobsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}

	@Test
	public void savedJobsOnlineOpenAndRedOnesMoveOrOpenAsTheyAre() throws Exception {
		SiteServer site = SiteServer.start(new File("stubs/site-data.xml"), 0, 0);
		try {
			// signed in as the login leaves the app; the job list reads the site's jobs
			new HttpHelper("alice", "Capture-2024", site.siteUrl(false).substring("http://".length()), "VALLENOR", false);
			HttpHelper.clearHttpClient();
			JobListActivity.jobsLastRead = new Date(0);
			start(JobListActivity.class);
			// Polls for up to 400 × 50 ms, which is 20 s, until the three jobs are read. It idles
			// the main looper each time so the result is applied there.
			for (int i = 0; i < 400 && app.getJobs().size() < 3; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			JobDescription invoices = app.getJobs().get(0), contracts = app.getJobs().get(1);
			// the columns of Contracts read as its index button would
			assertTrue(contracts.getContentTypes() && contracts.getContentTypesColumns());
			// Looks up the Title column's ID as the site gives it; this is a key both jobs share.
			String title = null;
			for (JobDescription.SharepointColumn c : contracts.getContentType(contracts.ContentType).columns)
				if (c.Name.equals("Title"))
					title = c.ID;
			String fa = save(invoices);
			// Job 77 is not among the site's jobs, so its row is red. It holds {f1}=u, Title=v and
			// {f2}=w, and Contracts has no {f1} or {f2} column.
			String fb = save(job("77", "Gone", title, "{f1}", "{f2}"), "{f1}", "u", title, "v", "{f2}", "w");
			SavedJobsActivity s = start(SavedJobsActivity.class);
			// A job still in the list shows in its normal color and the unknown one in red. "\n"
			// ends the name, so only the whole name matches.
			assertTrue(row(s, "Invoices\n").getCurrentTextColor() != Color.RED);
			assertEquals(Color.RED, row(s, "Gone\n").getCurrentTextColor());

			// a tap opens the job in the image list, which does not write it again
			new File(app.getFilesDir(), fa).setLastModified(1000);
			row(s, "Invoices").performClick();
			Intent open = shadowOf(s).getNextStartedActivity();
			assertEquals(ImageListActivity.class.getName(), open.getComponent().getClassName());
			// Opening uses the very JobDescription in the app's list, not one read from the file.
			assertTrue(app.currentActiveJob.job == invoices);
			// Building the image list from that intent runs its start-up, which must leave the
			// file untouched.
			Robolectric.buildActivity(ImageListActivity.class, open).setup();
			assertEquals(1000, new File(app.getFilesDir(), fa).lastModified());

			// red: Cancel opens it as it is
			s = start(SavedJobsActivity.class);
			row(s, "Gone").performClick();
			// Tapping a red row asks first, with the job_out_of_sync message.
			assertEquals(s.getString(R.string.job_out_of_sync), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// Cancel opens the red job unchanged, under its own name.
			clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
			assertEquals(ImageListActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
			assertEquals("Gone", app.currentActiveJob.job.Name);

			// red: OK offers the jobs; the chosen one gets it without the columns it lacks
			s = start(SavedJobsActivity.class);
			row(s, "Gone").performClick();
			// OK shows a popup listing the current jobs.
			clickDialogButton(AlertDialog.BUTTON_POSITIVE);
			Menu jobs = ShadowPopupMenu.getLatestPopupMenu().getMenu();
			assertEquals(contracts.Name, jobs.getItem(1).getTitle().toString());
			// Choosing identifier 1 moves the saved job to Contracts: the old file is deleted and
			// its row goes away.
			jobs.performIdentifierAction(1, 0);
			assertFalse(new File(app.getFilesDir(), fb).exists());
			assertNull(row(s, "Gone"));
			// Row text is the name cut to 16 characters plus "...", a newline, then the time as
			// yyyy-MM-dd HH:mm:ss. "Contracts and ag...\n" is 20 characters, so substring(20) is
			// the time. Removing '-', ' ' and ':' then gives the 14-digit stamp used in the file
			// name.
			String moved = row(s, "Contracts and ag...\n").getText().toString().substring(20).replaceAll("[- :]", "");
			// The moved job's file name is the job name, an underscore, the stamp and .job.
			ActiveJob m = ActiveJob.readFromFile(contracts.Name + "_" + moved + ".job", app);
			assertEquals(contracts.ID, m.job.ID);
			// Only Title=v survives; the values for {f1} and {f2}, which Contracts has no columns
			// for, are dropped.
			assertEquals("{" + title + "=v}", m.columnData.toString());
		} finally {
			// The server and the shared client are cleaned up in finally, so a failed assertion
			// does not leave them behind.
			site.stop();
			HttpHelper.clearHttpClient();
		}
	}

	/** The row title: name and time split from the file name, long names cut; JobFileFilter; offline no red. */
	@Test
	public void rowTitlesSplitNameAndTimeFromJobFilesOnly() throws Exception {
		app.workingOffline = true;
		// The files are three .job names, one name with an upper-case extension, a job list file
		// and an image. Only the four job files become rows.
		for (String n : new String[] { "Invoices_20240102030405.job", "20231130235959.job", "Short.JOB",
				"A_very_long_job_name_20240102030405.job", "joblistings.xml", "20240102030405_0.jpg" })
			new File(app.getFilesDir(), n).createNewFile();
		SavedJobsActivity s = start(SavedJobsActivity.class);
		assertEquals(4, ((ViewGroup) s.findViewById(R.id.savedJobsScrollViewLL)).getChildCount());
		// A name_stamp.job file shows the name, a newline and the stamp as yyyy-MM-dd HH:mm:ss;
		// the stamp splits off at the last underscore.
		assertNotNull(row(s, "Invoices\n2024-01-02 03:04:05"));
		// A file that is only a stamp shows the time alone.
		assertNotNull(row(s, "2023-11-30 23:59:59"));
		// A name with no stamp and an upper-case extension still gets a row.
		assertNotNull(row(s, "Short"));
		// A_very_long_job_name is cut to its first 16 characters plus "...".
		Button cut = row(s, "A_very_long_job_...\n2024-01-02 03:04:05");
		// Offline, no row is red, although none of these files matches a job in the list.
		assertTrue(cut.getCurrentTextColor() != Color.RED);
	}

	@Test
	public void longPressDeletesSavedJobThenNoPendingJobs() {
		JobDescription a = job("1", "Invoices", "c1");
		setJobs(a);
		String fa = save(a);
		SavedJobsActivity s = start(SavedJobsActivity.class);
		// A long press asks with the delete_job message, and OK deletes both the file and the row.
		row(s, "Invoices").performLongClick();
		assertEquals(s.getString(R.string.delete_job), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(app.getFilesDir(), fa).exists());
		assertEquals(0, ((ViewGroup) s.findViewById(R.id.savedJobsScrollViewLL)).getChildCount());
		// With no rows left, a toast says there are no pending jobs.
		assertEquals("No pending jobs.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void titleBarMenuAboutHomeAndLogOut() {
		Activity s = start(SavedJobsActivity.class);
		Menu m = titleBarMenu(s);
		// The menu has three items: about, home and remove credentials.
		assertEquals(3, m.size());
		m.performIdentifierAction(R.id.menuAbout, 0);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.aboutTextView2)).getText().toString());
		assertEquals(s.getString(R.string.about_help_link), ((TextView) about.findViewById(R.id.aboutHelpLink)).getText().toString());
		// The about dialog's own cancel view closes it.
		about.findViewById(R.id.aboutCancel).performClick();
		assertFalse(about.isShowing());

		// Home opens the job list.
		titleBarMenu(s).performIdentifierAction(R.id.menu_home, 0);
		assertEquals(JobListActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// A new page is built, since home has started another.
		s = start(SavedJobsActivity.class);
		// Remove credentials returns to the login page and finishes this one.
		titleBarMenu(s).performIdentifierAction(R.id.menuRemoveCredentials, 0);
		assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	@Test
	public void optionsMenuOnLoginClearsLoginAndHasNoHome() {
		// A stored login gives the login page something to clear.
		Util.setLoginPreferences(start(Activity.class), "127.0.0.1:1/site", "anna", "secret", false);
		app.workingOffline = true;
		setJobs(job("1", "Invoices", "c1"));
		Activity list = start(JobListActivity.class);
		// The job list's options menu has no home item.
		assertNull(optionsMenu(list).findItem(R.id.menu_home));

		LoginActivity login = start(LoginActivity.class);
		Menu m = optionsMenu(login);
		assertNull(m.findItem(R.id.menu_home));
		// On the login page, the remove-credentials item is titled login_clear_fields.
		assertEquals(login.getString(R.string.login_clear_fields), m.findItem(R.id.menuRemoveCredentials).getTitle().toString());
		m.performIdentifierAction(R.id.menuRemoveCredentials, 0);
		assertEquals("", ((EditText) login.findViewById(R.id.server)).getText().toString());
		// The item empties the fields and stores the server as an empty string rather than leaving
		// it unset.
		assertEquals("", Util.getStoredLoginPreferences(login)[0]);
	}

	static Menu optionsMenu(Activity a) {
		// A PopupMenu supplies a real Menu, which onCreateOptionsMenu fills as it would an options
		// menu.
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		return m;
	}

	@Test
	public void backFollowsTheAppStackThenLeavesForHome() {
		app.workingOffline = true;
		setJobs(job("1", "Invoices", "c1"));
		// The job list page is started first, so back from the saved jobs has a page to return to.
		start(JobListActivity.class);
		Activity s = start(SavedJobsActivity.class);
		// Back starts the previous page taken from the stack.
		s.onBackPressed();
		assertEquals(JobListActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		JobListActivity list = start(JobListActivity.class);
		list.onBackPressed();
		// With nothing below it, back from the job list starts the home screen and finishes the
		// list.
		assertTrue(shadowOf(list).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(list.isFinishing());

		// a fragment page (KIAMFragmentActivity) goes back the same way and has the same menu
		KIAMApplication.backButtonStack.push(ImageListActivity.class);
		app.currentActiveJob = new ActiveJob(app.getJobs().get(0));
		Activity indexing = start(IndexingActivity.class);
		// The indexing page has the same three menu items as the other pages.
		assertEquals(3, titleBarMenu(indexing).size());
		indexing.onBackPressed();
		// Back goes to the page the stack holds.
		assertEquals(ImageListActivity.class.getName(), shadowOf(indexing).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reportedCrashIsFiledAsJsonInPictures() throws Exception {
		File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES); // the app's own
		// handleSilentException files a report without ending the app.
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("saved-jobs boom"));
		// ACRA sends on its own thread: wait for the file, at most 10 s
		String report = null;
		for (int i = 0; i < 100 && report == null; i++) {
			Thread.sleep(100);
			// Only report files with this prefix and suffix are read.
			File[] logs = pictures.listFiles((d, n) -> n.startsWith("Kodak_Log_") && n.endsWith(".txt"));
			for (int j = 0; logs != null && j < logs.length; j++) {
				String text = new String(Files.readAllBytes(logs[j].toPath()), "UTF-8");
				// Other reports may be present; only the one carrying this message counts.
				if (text.contains("saved-jobs boom"))
					report = text;
			}
		}
		// The report is a JSON object whose STACK_TRACE field holds the thrown exception.
		assertTrue(new JSONObject(report).getString("STACK_TRACE").contains("saved-jobs boom"));
	}
}
