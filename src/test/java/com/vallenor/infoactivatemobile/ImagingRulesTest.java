/*
 * Checks, under Robolectric with native graphics, the rules the imaging screens depend on. These
 * are how Back walks the image editor's screens and which image files survive it, how
 * ImageDrawView orders four corner points, and that an ActiveJob written to its file reads back
 * whole, twice over. Each test gets the application and a job afresh from setUp, and reuses the
 * editor-opening, page-file and next-activity helpers of ImagingJobsTest.
 */
package com.vallenor.infoactivatemobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.vallenor.infoactivatemobile.ImagingJobsTest.next;
import static com.vallenor.infoactivatemobile.ImagingJobsTest.openEditor;
import static com.vallenor.infoactivatemobile.ImagingJobsTest.pageFile;

import android.graphics.PointF;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Rules the imaging jobs rest on: the editor's back screens, corner order, the job file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagingRulesTest {
	/**
	 * The Robolectric application, cast to the app's class so its shared state (backButtonStack,
	 * currentActiveJob) can be set and read.
	 */
	KIAMApplication app;
	/**
	 * The job chosen by ImagingJobsTest.pickJob; the round-trip test adds a content type here and
	 * expects to read it back from the current active job's file.
	 */
	JobDescription job;

	@Before
	public void setUp() {
		app = (KIAMApplication) RuntimeEnvironment.getApplication();
		job = ImagingJobsTest.pickJob(app);
	}

	/**
	 * The Edit screen is told apart by its left-rotate button being visible; the tests treat a
	 * hidden button as being on another screen.
	 */
	boolean onEdit(ImageEditingActivity editor) {
		return editor.findViewById(R.id.imageEditLeftRotateButton).getVisibility() == View.VISIBLE;
	}

	/** Opened on Edit: the window button, then Back twice returns to Edit, then leaves keeping the image. */
	@Test
	public void backFromEditorOpenedOnEdit() throws Exception {
		String image = pageFile();
		// The editor's final Back is checked through next() to land on the class pushed here, so
		// this sets where the editor returns.
		KIAMApplication.backButtonStack.push(ImageListActivity.class);
		ImageEditingActivity editor = openEditor(image, ImageEditingActivity.ImageEditingScreen.Edit);
		// The window button leaves Edit for the correction screen, which hides the Edit controls.
		editor.findViewById(R.id.imagePerspectiveCorrectionWindowButton).performClick();
		assertFalse(onEdit(editor));
		// The first Back only returns to Edit, because the editor was opened there; it must not
		// finish the activity.
		editor.onBackPressed();
		assertTrue(onEdit(editor));
		assertFalse(editor.isFinishing());
		// The second Back leaves the editor, and an image opened for editing is kept on disk.
		editor.onBackPressed();
		next(editor, ImageListActivity.class);
		assertTrue(new File(image).exists());
	}

	/** Opened on a fresh capture: Next, Back undoes the correction, Back leaves and deletes the capture. */
	@Test
	public void backFromFreshCapture() throws Exception {
		String image = pageFile();
		// The page goes through ProcessPhoto first, so the editor opens on it as a fresh capture.
		ImageCaptureActivity.ProcessPhoto(image, 0, app);
		KIAMApplication.backButtonStack.push(ImageCaptureActivity.class);
		ImageEditingActivity editor = openEditor(image, ImageEditingActivity.ImageEditingScreen.PerspectiveCorrection);
		// Accept applies the correction and moves to Edit; theFileName then names the corrected
		// file, a path other than the capture's.
		editor.findViewById(R.id.acceptButton).performClick();
		String corrected = ImageEditingActivity.theFileName;
		assertTrue(onEdit(editor));
		// Back on Edit undoes the correction: the corrected file is deleted and theFileName points
		// at the capture again.
		editor.onBackPressed();
		assertFalse(onEdit(editor));
		assertFalse(new File(corrected).exists());
		assertEquals(image, ImageEditingActivity.theFileName);
		// The second Back leaves toward ImageCaptureActivity and deletes the capture, unlike the
		// Edit-opened case where the image stays.
		editor.onBackPressed();
		next(editor, ImageCaptureActivity.class);
		assertFalse(new File(image).exists());
	}

	/** Nearest the origin first, then each nearest remaining corner: the outline of tall and wide pages. */
	@Test
	public void sortedCornerPoints() {
		ImageDrawView view = new ImageDrawView(app, null);
		PointF tl = new PointF(10, 12), tr = new PointF(200, 5), br = new PointF(210, 300), bl = new PointF(5, 290);
		// The corners are given out of order, so the result depends only on sortedCornerPoints.
		view.corners = new PointF[] { br, tl, bl, tr };
		// Tall page: from tl (10,12), tr is about 190 away and bl about 278, so tr comes next;
		// from tr, br (about 295) beats bl (about 345), leaving bl last.
		assertArrayEquals(new PointF[] { tl, tr, br, bl }, view.sortedCornerPoints());
		// The same PointF objects come back, not copies, which is why moving them below changes
		// the next result.
		assertTrue(view.sortedCornerPoints()[0] == tl);
		// Wide page: from tl, bl (about 98) is now nearer than tr (about 390); from bl, br (about
		// 405) just beats tr (about 409), so the outline runs tl, bl, br, tr.
		tr.set(400, 5);
		br.set(410, 100);
		bl.set(5, 110);
		assertArrayEquals(new PointF[] { tl, bl, br, tr }, view.sortedCornerPoints());
	}

	/** Job, column defaults, metadata and images survive a write and read, and a second save of the read job. */
	@Test
	public void activeJobFileRoundTrip() throws Exception {
		JobDescription.SharepointContentType type = job.new SharepointContentType();
		// The values carry &, quotes and angle brackets, so the round trip shows they come back
		// unchanged.
		type.Name = "Invoice & \"receipt\"";
		type.ID = "0x0101009";
		JobDescription.SharepointColumn column = new JobDescription.SharepointColumn();
		column.Name = "Amount&Tax";
		column.DisplayName = "Amount <EUR>";
		column.ID = "{c1}";
		column.setType("Currency");
		column.Default = "Open";
		column.valuesAllowed.add("R&D");
		type.columns.add(column);
		job.ContentTypes.add(type);
		ActiveJob active = app.currentActiveJob;
		active.columnData.put("{c1}", "12.50 & more");
		active.imageFileNames.addAll(Arrays.asList("/a/1.jpg", "/a/2.jpg"));
		String file = active.writeToFile(app);
		// The second pass reads a file written by a job that was itself read, so a re-save must
		// lose nothing.
		for (int save = 0; save < 2; save++) {
			ActiveJob read = ActiveJob.readFromFile(file, app);
			assertEquals(file, read.fileName);
			assertEquals("Invoices", read.job.Name);
			assertEquals("7", read.job.ID);
			assertEquals("12.50 & more", read.columnData.get("{c1}"));
			JobDescription.SharepointColumn readColumn = read.job.ContentTypes.get(0).columns.get(0);
			assertEquals("Invoice & \"receipt\"", read.job.ContentTypes.get(0).Name);
			assertEquals(Arrays.asList("Amount&Tax", "Amount <EUR>", "Open", "R&D"),
					Arrays.asList(readColumn.Name, readColumn.DisplayName, readColumn.Default, readColumn.valuesAllowed.get(0)));
			// Exactly one allowed value: reading the file must not duplicate list entries.
			assertEquals(1, readColumn.valuesAllowed.size());
			assertEquals(Arrays.asList("/a/1.jpg", "/a/2.jpg"), read.imageFileNames);
			// A read job saves back to the same path, so the next pass reads the rewritten file.
			assertEquals(file, read.writeToFile(app));
		}
	}
}
