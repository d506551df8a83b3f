/*
 * Exercises the indexing rules with Robolectric. It covers JobDescription.validateColumn's
 * cutting, clamping and range messages for text, number, currency and URL columns, the order in
 * which IndexingActivity's Finish button stops on bad input, and how UpdateColumnsCallBack answers
 * the site's update and check-in replies. The static helpers are shared with IndexingUploadTest:
 * prepareJob sets the application state the form expects, await pumps the main looper until
 * background work lands, and dialogText and row read the latest dialog and form rows. deadSite
 * points HttpHelper at a closed port, so any request fails.
 */
package com.vallenor.infoactivatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenor.infoactivatemobile.JobDescription.SharepointColumn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Rules jobs 17 and 18 rest on: field validation, OkToSend, the update and check-in answers. */
@RunWith(RobolectricTestRunner.class)
public class IndexingRulesTest {

	/**
	 * Robolectric gives each test a new application, but static fields such as backButtonStack
	 * outlive it, which prepareJob handles.
	 */
	static KIAMApplication app() {
		return (KIAMApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Name, ID and DisplayName are all type + "Col", so columnData is keyed by names such as
	 * "NumberCol"; min and max are strings, null meaning no bound.
	 */
	static SharepointColumn col(String type, String min, String max, int decimals) {
		SharepointColumn c = new SharepointColumn();
		c.Name = c.ID = c.DisplayName = type + "Col";
		c.setType(type);
		c.Min = min;
		c.Max = max;
		c.Decimals = decimals;
		return c;
	}

	/**
	 * Returns the value to keep and a message or null; for an empty value the tests expect null
	 * itself.
	 */
	static Pair<String, String> check(SharepointColumn c, String value, boolean isFinal) {
		return JobDescription.validateColumn(c, value, isFinal, app());
	}

	/** The state the login and the image list leave: the jobs, the chosen one, its images. */
	static ActiveJob prepareJob(JobDescription job, boolean offline) throws Exception {
		// The job list holds only this job, and it is also the current one, as after login.
		app().setJobs(new Vector<JobDescription>(Arrays.asList(job)));
		app().setCurrentJobID(job.ID);
		app().workingOffline = offline;
		app().currentActiveJob = new ActiveJob(job);
		// Two real 60 by 80 JPEG pages, so an upload yields a two-page PDF, as IndexingUploadTest
		// asserts.
		for (int i = 0; i < 2; i++) {
			File image = new File(app().getFilesDir(), "page" + i + ".jpg");
			ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", image);
			app().currentActiveJob.imageFileNames.add(image.getAbsolutePath());
		}
		// The stack is static, so pushes from an earlier test would otherwise steer this test's
		// Back.
		KIAMApplication.backButtonStack.clear();
		return app().currentActiveJob;
	}

	/** Idles the main looper until the condition holds (background tasks post to it). */
	static void await(BooleanSupplier condition) throws Exception {
		// Gives up after 20 seconds so a hung background task fails the test instead of blocking
		// it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// The sleep lets background threads progress; idling then runs whatever they posted to
			// the main thread.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog has shown yet; otherwise the text of its progressTextView,
		// where the progress and error messages appear.
		return d == null ? null : ((TextView) d.findViewById(R.id.progressTextView)).getText().toString();
	}

	/** A form row: rows and dividers alternate in the form's layout. */
	static ViewGroup row(IndexingActivity a, int position) {
		// Dividers sit between rows, so row n is child 2n: row 0 is the content-type header and
		// row 1 the first column.
		return (ViewGroup) ((ViewGroup) IndexingActivity.views[0].findViewById(R.id.indexingListView)).getChildAt(position * 2);
	}

	/** A site address where nothing listens. */
	static void deadSite() throws Exception {
		// Port 0 takes a free port; closing the socket leaves an address where connections are
		// refused.
		ServerSocket s = new ServerSocket(0);
		s.close();
		// The upload tests also build an HttpHelper this way before any request, then call
		// clearHttpClient; here the address is the closed port.
		new HttpHelper("anna", "pw", "127.0.0.1:" + s.getLocalPort() + "/sites/capture", "CORP", false);
		HttpHelper.clearHttpClient();
	}

	/** A job with one content type: a required text column and a number column (10 to 500). */
	static IndexingActivity formWithRequiredTextAndNumber() throws Exception {
		deadSite();
		JobDescription job = new JobDescription();
		job.ID = "3";
		job.Name = "Claims";
		job.Library = "{LIB}";
		job.ContentType = "0x0101007";
		job.ScannerSettings = "<MobileSettings><Enabled>true</Enabled></MobileSettings>";
		JobDescription.SharepointContentType ct = job.new SharepointContentType();
		ct.ID = job.ContentType;
		ct.Name = "Claim";
		// Row 1 is the required text column (at most 20 characters) and row 2 the number column
		// (10 to 500).
		SharepointColumn text = col("Text", null, "20", -1);
		text.Required = true;
		ct.columns.add(text);
		ct.columns.add(col("Number", "10", "500", -1));
		job.ContentTypes.add(ct);
		// Online, so Finish goes on to send once the checks pass.
		prepareJob(job, false);
		return Robolectric.buildActivity(IndexingActivity.class).setup().get();
	}

	static void answer(IndexingActivity a, boolean onUpdate, String xml) {
		// onUpdate picks which reply is read: true for the column update, false for the check-in.
		IndexingActivity.UpdateColumnsCallBack cb = a.new UpdateColumnsCallBack();
		cb.onUpdate = onUpdate;
		cb.ItemId = "4";
		cb.FileUrl = "http://127.0.0.1:1/sites/capture/Claims/a.pdf";
		// The fragments get an r root element so they parse as one document.
		cb.callback(new ByteArrayInputStream(("<r>" + xml + "</r>").getBytes()));
		shadowOf(Looper.getMainLooper()).idle(); // the dialog's text is posted
	}

	@Test
	public void validateColumnCutsClampsAndChecks() {
		SharepointColumn text = col("Text", null, "5", -1);
		// Too long: cut to the first 5 characters, with the length message.
		assertEquals(Pair.create("abcde", "At most 5 characters are allowed"), check(text, "abcdefg", false));
		// On the final check the line break is dropped, so "ab\ncd" becomes "abcd" with no
		// message.
		assertEquals(Pair.create("abcd", null), check(text, "ab\ncd", true));
		assertNull(check(text, "", true));

		SharepointColumn number = col("Number", "10", "500", -1);
		String range = "The value must be between 10.0 and 500.0";
		// While typing, a value under the minimum is kept as typed, since more digits may bring it
		// into range.
		assertEquals(Pair.create("5", null), check(number, "5", false)); // 50 may still come
		// On the final check it is clamped to the minimum and written as a double, "10.0", with
		// the range message.
		assertEquals(Pair.create("10.0", range), check(number, "5", true));
		// Above the maximum is clamped even while typing, because more digits can only raise it.
		assertEquals(Pair.create("500.0", range), check(number, "600", false));
		SharepointColumn negative = col("Number", "-500", "-10", -1);
		// Negative range: -5 lies above the maximum -10, yet is kept while typing, since -50 is in
		// range.
		assertEquals(Pair.create("-5", null), check(negative, "-5", false)); // -50 may still come
		assertEquals(Pair.create("-10.0", "The value must be between -500.0 and -10.0"), check(negative, "-5", true));
		assertEquals(Pair.create("3.14", null), check(col("Number", null, null, 2), "3.14159", false));
		assertEquals(Pair.create("7", null), check(col("Number", null, null, 0), "7", true));

		// 19.999 gives 19.99, not 20.00, so extra decimals are cut, not rounded.
		assertEquals(Pair.create("19.99", null), check(col("Currency", null, null, 2), "19.999", false));
		assertEquals(Pair.create("12.34", null), check(col("Currency", null, null, 2), "12.34", true));
		// A currency column with 0 decimals keeps five places: 2.1234567 gives 2.12345.
		assertEquals(Pair.create("2.12345", null), check(col("Currency", null, null, 0), "2.1234567", false));

		SharepointColumn url = col("URL", null, null, -1);
		// A URL value is the link, a comma and a space, then the description.
		assertEquals(Pair.create("http://example.org/a, Docs", null), check(url, "http://example.org/a, Docs", true));
		// While typing, a description without a link is kept.
		assertEquals(Pair.create(", Docs", null), check(url, ", Docs", false));
		// On the final check a value with no link gives a null value.
		assertNull(check(url, ", Docs", true).first);
		assertNull(check(url, "see the supplier's site", true).first);
	}

	@Test
	public void okToSendStopsOnMissingRequiredFieldThenOnInvalidValue() throws Exception {
		IndexingActivity a = formWithRequiredTextAndNumber();
		// Row 2 is the number column; child 1 is its input field.
		EditText number = (EditText) row(a, 2).getChildAt(1);
		number.setText("5");
		a.findViewById(R.id.indexFinishButton).performClick();
		// The form stops first on the missing required text, even though the number is also out of
		// range.
		await(() -> a.getString(R.string.missing_required_fields).equals(dialogText()));

		((EditText) row(a, 1).getChildAt(1)).setText("Smith");
		a.findViewById(R.id.indexFinishButton).performClick();
		await(() -> a.getString(R.string.invalid_index_value).equals(dialogText()));
		// The bad field's background is set to a fixed colour.
		assertEquals(0x5fff0000, ((ColorDrawable) number.getBackground()).getColor());
		// The typed value is still saved under the column's ID, though it failed the check.
		assertEquals("5", app().currentActiveJob.columnData.get("NumberCol"));
	}

	@Test
	public void updateAndCheckInAnswers() throws Exception {
		IndexingActivity a = formWithRequiredTextAndNumber();
		ActiveJob job = app().currentActiveJob;
		// Finish aborts on the empty required column; the callbacks below are then answered by
		// hand.
		a.findViewById(R.id.indexFinishButton).performClick(); // a required column is on the form
		await(() -> a.getString(R.string.missing_required_fields).equals(dialogText()));

		// A nonzero ErrorCode shows the site's ErrorText in the dialog.
		answer(a, true, "<ErrorCode>0x81020014</ErrorCode><ErrorText>Column Amount is unknown</ErrorText>");
		assertEquals("Column Amount is unknown", dialogText());
		// A zero code is no error, and the dialog keeps its earlier text.
		answer(a, true, "<ErrorCode>0x00000000</ErrorCode>"); // no error (the abort keeps check-in off)
		assertEquals("Column Amount is unknown", dialogText());
		job.job.CheckInRequired = true;
		// With CheckInRequired, a false check-in result shows checkin_error.
		answer(a, false, "<CheckInFileResult>false</CheckInFileResult>");
		assertEquals(a.getString(R.string.checkin_error), dialogText());

		// Without CheckInRequired a failed check-in is no error: the upload is finished.
		job.job.CheckInRequired = false;
		answer(a, false, "<CheckInFileResult>false</CheckInFileResult>");
		// A finished upload opens the job list, deletes the images and job file, and finishes the
		// form.
		assertEquals(JobListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new File(job.imageFileNames.get(0)).exists());
		assertFalse(new File(job.fileName).exists());
		assertTrue(a.isFinishing());
	}
}
