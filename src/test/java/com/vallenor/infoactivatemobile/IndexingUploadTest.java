/*
 * Runs the indexing page end to end against a local SiteServer loaded from stubs/site-data.xml.
 * The image list's index button reads the job's content types and columns from the site and opens
 * IndexingActivity; Finish sends the pages as one PDF with the typed values and checks it in. Each
 * test gets a fresh server on free ports and an HttpHelper aimed at it in startSite, and stopSite
 * shuts both down. The helpers reuse IndexingRulesTest's prepareJob, await and row; uploaded waits
 * for the hand-off to JobListActivity and checks the single stored item.
 */
package com.vallenor.infoactivatemobile;

import static com.vallenor.infoactivatemobile.IndexingRulesTest.await;
import static com.vallenor.infoactivatemobile.IndexingRulesTest.dialogText;
import static com.vallenor.infoactivatemobile.IndexingRulesTest.prepareJob;
import static com.vallenor.infoactivatemobile.IndexingRulesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.vallenor.stubs.site.SiteData;
import com.vallenor.stubs.site.SiteServer;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16, 17 and 18 against the site stand-in (stubs/site-data.xml), started on free ports. */
@RunWith(RobolectricTestRunner.class)
public class IndexingUploadTest {
	/**
	 * Content type IDs that must match those in the site data; the Invoices library offers both.
	 */
	static final String INVOICE = "0x010100A1B2C3D4E5F6478899AABBCCDDEEFF01", RECEIPT = "0x010100C1B2C3D4E5F6478899AABBCCDDEEFF03";
	SiteServer site;
	/**
	 * Kept so the offline test can pause the page it opened.
	 */
	ActivityController<IndexingActivity> page;

	@Before
	public void startSite() throws Exception {
		// Both ports 0, so the server takes free ports.
		site = SiteServer.start(new File("stubs/site-data.xml"), 0, 0);
		// Behind the licence check, as the sign-in leaves the app: the user's HttpHelper.
		new HttpHelper("alice", "Capture-2024", site.siteUrl(false).substring("http://".length()), "VALLENOR", false);
		HttpHelper.clearHttpClient();
	}

	@After
	public void stopSite() {
		site.stop();
		HttpHelper.clearHttpClient();
	}

	/** A job as the job list reads it from the site's KodakJobs list. */
	static JobDescription job(String id, String name, String library, String contentType, String mobileSettings) {
		JobDescription j = new JobDescription();
		j.ID = id;
		j.Name = name;
		// The library digit fills the ID: library "1" gives
		// {a1b2c3d4-0001-4000-8000-000000000001}.
		j.Library = "{a1b2c3d4-000" + library + "-4000-8000-00000000000" + library + "}";
		j.ContentType = contentType;
		j.ScannerSettings = "<ScannerSettings><MobileSettings><Enabled>true</Enabled>" + mobileSettings + "</MobileSettings></ScannerSettings>";
		// A flag is off only when its tag says false; with no tag it stays on.
		j.IndexEnabled = !mobileSettings.contains("<EnableIndexing>false");
		j.ContentTypeEnabled = !mobileSettings.contains("<EnableContentTypeSelection>false");
		return j;
	}

	static JobDescription invoices() {
		return job("1", "Invoices", "1", INVOICE, "");
	}

	/** The image list's index button, then the page it opens. */
	IndexingActivity indexButton(JobDescription job, boolean offline) throws Exception {
		// prepareJob always runs online, and the offline flag is set only once the list has
		// started the form, so the column fetch still reaches the site.
		prepareJob(job, false);
		ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		list.findViewById(R.id.imageListIndexButton).performClick();
		// The index button fetches the columns in the background and starts the form when done.
		await(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(IndexingActivity.class.getName(), next.getComponent().getClassName());
		((KIAMApplication) list.getApplication()).workingOffline = offline;
		page = Robolectric.buildActivity(IndexingActivity.class, next).setup();
		return page.get();
	}

	/**
	 * Child 1 is a row's main input; a URL row's description is child 2.
	 */
	static EditText edit(IndexingActivity a, int row, int child, String typed) {
		EditText e = (EditText) row(a, row).getChildAt(child);
		e.setText(typed);
		return e;
	}

	/**
	 * Clicking a row opens a PopupMenu; the item is chosen by calling its listener directly.
	 */
	static void pick(ViewGroup row, int item) {
		row.performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(item));
	}

	/**
	 * Row 0's label shows the name of the current content type.
	 */
	static String header(IndexingActivity a) {
		return ((TextView) ((ViewGroup) row(a, 0).getChildAt(1)).getChildAt(0)).getText().toString();
	}

	@Test
	public void indexButtonReadsColumnsFromSiteThenOpensForm() throws Exception {
		JobDescription job = invoices();
		site.site().list("Invoices").contentType(INVOICE).field("Departments").choices.add("R&D");
		IndexingActivity form = indexButton(job, false);
		// Only two content types are kept, although the library also has a Folder type.
		assertEquals(2, job.ContentTypes.size()); // the library's Folder type is left out
		// Column 8 lists the site's choices plus the added R&D, so the choices are read when the
		// button is clicked.
		assertEquals(Arrays.asList("Sales", "Finance", "Legal", "R&D"), job.getContentType(INVOICE).columns.get(8).valuesAllowed);
		assertEquals("Receipt", job.ContentTypes.get(1).Name);
		StringBuilder names = new StringBuilder();
		for (JobDescription.SharepointColumn c : job.getContentType(INVOICE).columns)
			names.append(c.DisplayName).append(c.Required ? "*," : ",");
		assertEquals("Title,Invoice number*,Remarks,Quantity,Amount,Paid,Invoice date,Status,Departments,Supplier site,", names.toString());
		assertEquals("Invoice number*", ((TextView) row(form, 2).getChildAt(0)).getText().toString());

		// Read less than 25 minutes ago: straight to the form, no request.
		int requests = site.log().size();
		assertTrue(indexButton(job, false) instanceof IndexingActivity);
		assertEquals(requests, site.log().size());

		// A content type the site no longer has: its columns can't be read, so the fetch fails.
		JobDescription.SharepointContentType gone = job.new SharepointContentType();
		gone.ID = "0x0101FF";
		job.ContentTypes.add(gone);
		// getContentTypesColumns returns false when any content type is missing on the site.
		assertFalse(job.getContentTypesColumns());

		// Older: read again; the site is gone, so the connection error shows.
		site.stop();
		// 26 minutes is past the 25-minute limit, so the columns are read again; with the server
		// stopped, this gives error_connection and no form.
		job.jobLastRead = new Date(System.currentTimeMillis() - 26 * 60 * 1000L);
		prepareJob(job, false);
		ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		list.findViewById(R.id.imageListIndexButton).performClick();
		await(() -> list.getString(R.string.error_connection).equals(dialogText()));
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	/** Back on the column dialog aborts the fetch, the second time too, and no form opens. */
	@Test
	public void columnFetchCancelledByBackOpensNoForm() throws Exception {
		prepareJob(invoices(), false);
		ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		// Held requests get no answer, so the column dialog stays up to be cancelled.
		site.hold(true);
		// Two passes, so a second cancel must abort too.
		for (int cancel = 0; cancel < 2; cancel++) {
			int requests = site.log().size();
			list.findViewById(R.id.imageListIndexButton).performClick();
			await(() -> site.log().size() > requests);
			ShadowAlertDialog.getLatestAlertDialog().cancel(); // the back key
			shadowOf(Looper.getMainLooper()).idle();
			// The static abortingRequest flag is how the fetch learns it was cancelled.
			assertTrue(JobDescription.abortingRequest);
		}
		// Released, the aborted fetch ends on the connection error, and no form opens.
		site.hold(false);
		await(() -> list.getString(R.string.error_connection).equals(dialogText()));
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void formChecksWhatIsTypedAndKeepsIt() throws Exception {
		IndexingActivity a = indexButton(invoices(), false);
		assertEquals("Invoice", header(a));
		// Invoice number allows 12 characters, so the 15 typed are cut to 12.
		EditText number = edit(a, 2, 1, "INV-2024-000123");
		assertEquals("INV-2024-000", number.getText().toString());
		assertTrue(Color.luminance(number.getCurrentTextColor()) < 0.3f); // dark on the light page
		assertEquals("At most 12 characters are allowed", ShadowToast.getTextOfLatestToast());
		// The line break in Remarks is kept, as the saved values show.
		edit(a, 3, 1, "Paid in\ncash");
		// Quantity runs from 1 to 500, so 900 is clamped to "500.0".
		assertEquals("500.0", edit(a, 4, 1, "900").getText().toString());
		assertEquals("The value must be between 1.0 and 500.0", ShadowToast.getTextOfLatestToast());
		// Amount keeps two decimals: 12.345 gives 12.34.
		assertEquals("12.34", edit(a, 5, 1, "12.345").getText().toString());
		((Switch) row(a, 6).getChildAt(1)).performClick();
		((ViewGroup) row(a, 7).getChildAt(1)).getChildAt(0).performClick(); // date only: no time
		await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 is the fifth month, saved as 05.
		date.updateDate(2024, 4, 17);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // dialog buttons answer through the looper
		// Status shows its default, Open, before anything is picked.
		assertEquals("Open", ((TextView) ((ViewGroup) row(a, 8).getChildAt(1)).getChildAt(0)).getText().toString());
		pick(row(a, 8), 1);
		row(a, 9).performClick();
		AlertDialog multi = ShadowAlertDialog.getLatestAlertDialog();
		// Items 0 and 2 are saved as Sales;#Legal.
		shadowOf(multi).clickOnItem(0);
		shadowOf(multi).clickOnItem(2);
		multi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		edit(a, 10, 2, "Supplier");
		edit(a, 10, 1, "http://supplier.example/x");

		// Copies the form into columnData by column ID: the switch as 1, the date at noon UTC, the
		// link and description joined by a comma, and null for the untouched Title.
		a.readMetadataValues();
		JobDescription job = a.currentActiveJob.job;
		StringBuilder saved = new StringBuilder();
		for (JobDescription.SharepointColumn c : job.getContentType(INVOICE).columns)
			saved.append(c.Name).append('=').append(a.currentActiveJob.columnData.get(c.ID)).append(',');
		assertEquals("Title=null,InvoiceNumber=INV-2024-000,Remarks=Paid in\ncash,Quantity=500.0,Amount=12.34,Paid=1,"
				+ "InvoiceDate=2024-05-17T12:00:00Z,Status=Approved,Departments=Sales;#Legal,"
				+ "SupplierSite=http://supplier.example/x, Supplier,", saved.toString());

		// The second page lists the job's images.
		IndexingViewPager pager = a.mViewPager;
		// A swipe to the left, along the top: support-v4 r7's ViewPager measures the move's
		// slant from y 0, as IndexingViewPager never lets it see the touch down.
		float y = 2, w = pager.getWidth();
		// Seven events 20 ms apart: down at i 0, moves, up at i 6, with x stepping from 0.9 to
		// 0.12 of the width at y 2, a leftward swipe.
		for (int i = 0; i <= 6; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, i == 0 ? 0 : i == 6 ? 1 : 2, w * (0.9f - i * 0.13f), y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		// The second page's list shows the two images from prepareJob.
		assertEquals(2, ((ListView) IndexingActivity.views[1]).getAdapter().getCount());

		// A link without a description is drawn again into the link field alone.
		edit(a, 10, 2, "");
		a.readMetadataValues();
		// forceRedraw makes drawInputView rebuild the rows from columnData.
		a.forceRedraw = true;
		a.drawInputView();
		// The link alone goes back into the link field, and the description stays empty.
		assertEquals("http://supplier.example/x", ((EditText) row(a, 10).getChildAt(1)).getText().toString());
		assertEquals("", ((EditText) row(a, 10).getChildAt(2)).getText().toString());
	}

	@Test
	public void headerSwitchesContentTypeUnlessJobForbidsIt() throws Exception {
		IndexingActivity a = indexButton(invoices(), false);
		// Row 5 is Amount, a column both content types have.
		edit(a, 5, 1, "80"); // Amount, a column of both types
		pick(row(a, 0), 1);
		assertEquals("Receipt", header(a));
		// Six children are three rows with their dividers: the header and Receipt's two columns.
		assertEquals(6, ((ViewGroup) IndexingActivity.views[0].findViewById(R.id.indexingListView)).getChildCount());
		// The typed Amount carries over to Receipt's form, now at row 2.
		assertEquals("80", ((EditText) row(a, 2).getChildAt(1)).getText().toString());
		a.findViewById(R.id.indexFinishButton).performClick(); // the document gets the chosen type
		SiteData.Item item = uploaded(a);
		assertEquals(RECEIPT + " 80", item.fields.get("ContentTypeId") + " " + item.fields.get("Amount"));

		// A job that forbids switching: the header is grey and fixed. Its date-and-time column
		// stores the picked local time as UTC.
		TimeZone zone = TimeZone.getDefault();
		// A +02:00 zone shows the conversion: a local 09:05 is stored as 07:05 UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			IndexingActivity c = indexButton(job("2", "Contracts and agreements", "2",
					"0x010100B1B2C3D4E5F6478899AABBCCDDEEFF02", "<EnableContentTypeSelection>false</EnableContentTypeSelection>"), false);
			assertEquals("Contract", header(c));
			assertEquals(0x88111111, ((TextView) ((ViewGroup) row(c, 0).getChildAt(1)).getChildAt(0)).getCurrentTextColor());
			// No click listener on the header, so the content type can't be switched.
			assertFalse(row(c, 0).hasOnClickListeners());
			TextView time = (TextView) ((ViewGroup) row(c, 3).getChildAt(1)).getChildAt(0);
			time.performClick();
			await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
			TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateTime(9, 5);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("09:05", time.getText().toString());
			c.readMetadataValues();
			JobDescription.SharepointColumn expires = c.currentActiveJob.job.getContentType(c.currentContentTypeID).columns.get(2);
			// 09:05 at +02:00 is saved as T07:05:00Z.
			assertTrue(c.currentActiveJob.columnData.get(expires.ID).endsWith("T07:05:00Z"));
			c.forceRedraw = true; // drawn again from the saved values: local time still
			c.drawInputView();
			// Redrawn from the saved UTC value, the field shows local time again.
			assertEquals("09:05", ((TextView) ((ViewGroup) row(c, 3).getChildAt(1)).getChildAt(0)).getText().toString());
		} finally {
			// The default zone is restored so other tests run in the normal zone.
			TimeZone.setDefault(zone);
		}
	}

	/** The library's one document, once the upload has ended on the job list. */
	SiteData.Item uploaded(Activity form) throws Exception {
		// The upload counts as ended when the form starts JobListActivity.
		await(() -> shadowOf(form).peekNextStartedActivity() != null);
		assertEquals(JobListActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		SiteData.SpList library = site.site().list("Invoices");
		assertEquals(1, library.items.size());
		SiteData.Item item = library.items.values().iterator().next();
		assertTrue(item.checkedIn);
		// The stored name is 14 digits then _0.pdf in the library folder.
		assertTrue(item.fileRef.matches("/sites/capture/Invoices/\\d{14}_0\\.pdf"));
		try (PDDocument pdf = Loader.loadPDF(item.content)) {
			// Two pages, one for each image prepareJob wrote.
			assertEquals(2, pdf.getNumberOfPages());
		}
		// After a successful upload the first image file is deleted.
		assertFalse(new File(((KIAMApplication) form.getApplication()).currentActiveJob.imageFileNames.get(0)).exists());
		return item;
	}

	@Test
	public void finishUploadsOnePdfWithTheTypedValues() throws Exception {
		IndexingActivity a = indexButton(invoices(), false);
		String jobFile = a.currentActiveJob.fileName;
		edit(a, 2, 1, "INV-7");
		edit(a, 4, 1, "3");
		edit(a, 10, 2, "Supplier");
		edit(a, 10, 1, "http://supplier.example/x");
		int dialogs = ShadowDialog.getShownDialogs().size();
		a.findViewById(R.id.indexFinishButton).performClick();
		// The second tap must not send again: only one new dialog is shown.
		a.findViewById(R.id.indexFinishButton).performClick(); // a double tap sends once
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(a.getString(R.string.sending_document), dialogText());
		SiteData.Item item = uploaded(a);
		// Only the content type, job name, processing status, filled or defaulted columns and the
		// check-in comment are sent; Paid is 0 for the untouched switch.
		assertEquals("{ContentTypeId=" + INVOICE + ", KodakJobName=Invoices, KodakCAMProcessingStatus=ReadyToProcess, "
				+ "InvoiceNumber=INV-7, Quantity=3, Paid=0, Status=Open, SupplierSite=http://supplier.example/x, Supplier, _CheckinComment="
				+ "From Kodak Info Activate Solution Mobile App}", item.fields.toString());
		// The job's file is deleted after the upload.
		assertFalse(new File(jobFile).exists());
	}

	@Test
	public void siteErrorShowsItsTextAndDeletesTheUploadedItem() throws Exception {
		IndexingActivity a = indexButton(invoices(), false);
		// The column goes from the site after the app read it.
		SiteData.ContentType invoice = site.site().list("Invoices").contentType(INVOICE);
		// Remarks is removed from the site after the app read it, so the column update fails.
		invoice.fields.remove(invoice.field("Remarks"));
		edit(a, 2, 1, "INV-8");
		edit(a, 3, 1, "Urgent");
		a.findViewById(R.id.indexFinishButton).performClick();
		await(() -> dialogText().startsWith("One or more field types are not installed properly"));
		// The PDF was already stored by a PUT before the update failed.
		assertTrue(site.log().contains("PUT " + new java.net.URI(a.theFileUrl).getPath()));
		// The stored item is deleted only after the error text shows.
		await(() -> site.site().list("Invoices").items.isEmpty()); // deleted after the text shows
		// The images stay on the device, and the form stays open.
		assertTrue(new File(a.currentActiveJob.imageFileNames.get(0)).exists());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void jobWithoutIndexingUploadsAtOnce() throws Exception {
		Activity a = indexButton(job("3", "Receipts", "1", RECEIPT, "<EnableIndexing>false</EnableIndexing>"), false);
		// With indexing off there is no pager, and the upload starts at once.
		assertNull(a.findViewById(R.id.indexingPager));
		SiteData.Item item = uploaded(a);
		assertEquals(RECEIPT, item.fields.get("ContentTypeId"));
		assertEquals("Receipts", item.fields.get("KodakJobName"));
	}

	@Test
	public void offlineHidesFinishButtonAndKeepsValues() throws Exception {
		IndexingActivity a = indexButton(invoices(), true);
		// Offline, the Finish button is hidden.
		assertEquals(android.view.View.INVISIBLE, a.findViewById(R.id.indexFinishButton).getVisibility());
		edit(a, 2, 1, "INV-9");
		String jobFile = a.currentActiveJob.fileName;
		// Pausing the page saves the job file, so the typed value can be read back from it.
		page.pause(); // the page is left
		assertTrue(ActiveJob.readFromFile(jobFile, a).columnData.containsValue("INV-9"));
	}
}
