/*
 * Robolectric tests that drive the imaging flow through its screens: camera capture, gallery
 * import, perspective correction, rotation and acceptance, deletion and the image list. Each test
 * starts from pickJob's state, with one offline job named "Invoices" selected and an empty active
 * job, and one back-facing camera at 90 degrees. page() draws a light quadrilateral on a dark
 * ground so corner detection and cropping have known answers. Helpers build the activity the
 * previous one started, render views to bitmaps and confirm dialogs, and tearDown resets the
 * static camera shadows that outlive a test.
 */
package com.vallenor.infoactivatemobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenor.stubs.imaging.ShadowDeviceCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10-15: capture, gallery, perspective correction, edit and accept, delete, image list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagingJobsTest {
	/** The page's corners on a 1200x1600 picture: top left, top right, bottom right, bottom left. */
	static final int[] PAGE = { 160, 200, 1000, 120, 1100, 1480, 100, 1400 };

	/**
	 * The application Robolectric creates for the test, cast so the job state can be set directly.
	 */
	KIAMApplication app;
	JobDescription job;

	/** App state as the job list leaves it after a job is picked, offline. */
	static JobDescription pickJob(KIAMApplication app) {
		JobDescription job = new JobDescription();
		// A single job, so the job list shows exactly one button, and its name appears in titles
		// and saved file names.
		job.ID = "7";
		job.Name = "Invoices";
		job.ScannerSettings = "<MobileSettings><Enabled>true</Enabled></MobileSettings>";
		app.setJobs(new Vector<JobDescription>(Arrays.asList(job)));
		app.setCurrentJobID(job.ID);
		app.currentActiveJob = new ActiveJob(job);
		app.workingOffline = true;
		// These statics persist between tests in one run, so they are reset to keep one test's
		// corners, delete flag or back stack from leaking into the next.
		KIAMApplication.backButtonStack.clear();
		ImageEditingActivity.basecorners = null;
		ImageEditingActivity.showDeleteButton = false;
		return job;
	}

	@Before
	public void setUp() {
		app = (KIAMApplication) RuntimeEnvironment.getApplication();
		job = pickJob(app);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// One back-facing camera with id 0, mounted at 90 degrees.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	@After
	public void tearDown() {
		// Camera infos and the picture are static, so clearing them leaves the next test with only
		// what its setUp adds; a null picture also gives the empty shot failedShotShowsReadError
		// relies on.
		ShadowCamera.clearCameraInfo();
		ShadowDeviceCamera.setPicture(null);
	}

	/** A light page quadrilateral on a dark ground, 1200x1600 (shown subsampled by 4), as JPEG or PNG. */
	static byte[] page(String format) throws Exception {
		return page(format, PAGE);
	}

	static byte[] page(String format, int[] corners) throws Exception {
		// RGB with no alpha, so the same image can be written as JPEG as well as PNG.
		BufferedImage img = new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// The ground has red 50 and the page red 240; the magnifier test tells them apart by red
		// above 150.
		g.setColor(new Color(50, 45, 40));
		g.fillRect(0, 0, 1200, 1600);
		g.setColor(new Color(240, 238, 230));
		// The polygon follows PAGE's order of x,y pairs, so the drawn page's corners are exactly
		// PAGE.
		g.fillPolygon(new int[] { corners[0], corners[2], corners[4], corners[6] }, new int[] { corners[1], corners[3], corners[5], corners[7] }, 4);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	static String pageFile() throws Exception {
		// Written with the production helper, so each call gets its own unique file in the app's
		// files folder.
		return Util.outputToFile(".jpg", RuntimeEnvironment.getApplication(), page("jpg"));
	}

	static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Checks which class was started, then builds that activity from the same intent so its
		// extras reach it; setup() takes it through create, start and resume.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(expected, i).setup().get();
	}

	static boolean shows(ImageView v, int drawable) {
		// Compares the resource id the drawable was created from, so the icon shown can be checked
		// without comparing pixels.
		return shadowOf(v.getDrawable()).getCreatedFromResId() == drawable;
	}

	static void touch(View v, int action, float x, float y) {
		// Sent through dispatchTouchEvent so the view's own touch listener handles it, as for a
		// real finger.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Job 10: the job button opens the camera; flash cycles and is kept; tap focuses; Capture opens the editor. */
	@Test
	public void captureFromJobList() throws Exception {
		JobListActivity list = Robolectric.buildActivity(JobListActivity.class).setup().get();
		Button jobButton = (Button) ((LinearLayout) list.findViewById(R.id.jobScrollViewLayout)).getChildAt(0);
		assertEquals("Invoices", jobButton.getText().toString());
		jobButton.performClick();
		ImageCaptureActivity capture = next(list, ImageCaptureActivity.class);
		assertEquals("Capture : Invoices", ((TextView) capture.findViewById(R.id.title_text)).getText().toString());
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview);
		// A surface change is what starts the preview, so it is sent by hand.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, preview.getWidth(), preview.getHeight());
		assertTrue(shadowOf(camera).isPreviewing());
		ImageButton flash = (ImageButton) capture.findViewById(R.id.captureFlashButton);
		assertTrue(shows(flash, R.drawable.flash_autobf)); // the camera starts on auto
		// The modes run off, on, auto and round again; five clicks check the wrap-around and leave
		// the flash on "on", which the second capture screen below expects.
		String[] modes = { "off", "on", "auto", "off", "on" };
		int[] icons = { R.drawable.flash_offbf, R.drawable.flash_onbf, R.drawable.flash_autobf, R.drawable.flash_offbf, R.drawable.flash_onbf };
		for (int i = 0; i < modes.length; i++) {
			flash.performClick();
			assertEquals(modes[i], camera.getParameters().getFlashMode());
			assertTrue(shows(flash, icons[i]));
		}
		// A tap a quarter across and halfway down; the expected focus area is a 100-unit square
		// centred on (-500, 0) in the camera's focus coordinates.
		touch(preview, MotionEvent.ACTION_DOWN, preview.getWidth() / 4f, preview.getHeight() / 2f);
		assertEquals(new android.graphics.Rect(-550, -50, -450, 50), camera.getParameters().getFocusAreas().get(0).rect);

		// The JPEG the next shot delivers, so the saved file and the detected corners can be
		// checked against PAGE.
		ShadowDeviceCamera.setPicture(page("jpg"));
		capture.findViewById(R.id.captureButton).performClick();
		// Runs the work the shot posts, so the file, its size and the corners are set before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(capture.isFinishing());
		assertTrue(new File(ImageEditingActivity.theFileName).exists());
		assertEquals(new PointF(1200, 1600), ImageEditingActivity.theFileDimensions);
		// The detected corners may come in any order, so each expected corner is searched for
		// among basecorners, within 3 pixels.
		for (int i = 0; i < 4; i++) {
			boolean found = false;
			for (PointF p : ImageEditingActivity.basecorners) {
				found |= Math.abs(p.x - PAGE[i * 2]) <= 3 && Math.abs(p.y - PAGE[i * 2 + 1]) <= 3;
			}
			assertTrue("corner " + i, found);
		}
		ImageEditingActivity editor = next(capture, ImageEditingActivity.class);
		assertEquals(editor.getString(R.string.title_activity_image_editing_pc), editor.getTitle().toString());

		// A new capture screen starts with the flash mode the last clicks left, here "on".
		ImageCaptureActivity again = Robolectric.buildActivity(ImageCaptureActivity.class).setup().get();
		assertEquals("on", ((Camera) ReflectionHelpers.getField(again, "camera")).getParameters().getFlashMode());
		assertTrue(shows((ImageView) again.findViewById(R.id.captureFlashButton), R.drawable.flash_onbf));
	}

	/** Job 10 on other cameras: only the first back one opens; a touch with none open is ignored; one without flash resumes. */
	@Test
	public void captureOnOtherCameras() {
		Camera.CameraInfo second = new Camera.CameraInfo();
		second.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A second back camera; only id 0, the first, may be opened.
		ShadowCamera.addCameraInfo(1, second);
		ActivityController<ImageCaptureActivity> capture = Robolectric.buildActivity(ImageCaptureActivity.class).setup();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
		Camera.Parameters noFlash = camera.getParameters();
		// Removing flash-mode makes the camera look as if it has no flash, so resume must cope
		// without it.
		noFlash.remove("flash-mode");
		camera.setParameters(noFlash);
		capture.pause();
		View preview = capture.get().findViewById(R.id.preview);
		// Sent while paused, with no camera open; the touch must not raise a toast.
		touch(preview, MotionEvent.ACTION_DOWN, preview.getWidth() / 2f, preview.getHeight() / 2f);
		capture.resume();
		assertNull(ShadowToast.getLatestToast());
	}

	/** Job 10: a shot the camera hands no data for shows the read error with no spinner; the page stays. */
	@Test
	public void failedShotShowsReadError() {
		ImageCaptureActivity capture = Robolectric.buildActivity(ImageCaptureActivity.class).setup().get();
		// No picture is set, so the shot hands no data.
		capture.findViewById(R.id.captureButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(capture.getString(R.string.error_reading_file), ((TextView) dialog.findViewById(R.id.progressTextView)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.progressProgressBar).getVisibility());
		assertFalse(capture.isFinishing());
	}

	/**
	 * The date taken is what the gallery sorts by, newest first.
	 */
	Uri addToGallery(String name, String mime, long taken, byte[] data) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, mime);
		values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
		Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
			out.write(data);
		}
		return uri;
	}

	/** Job 11: newest first; a PNG is converted, a JPEG copied; the editor opens on the new file. */
	@Test
	public void galleryCopiesOrConverts() throws Exception {
		byte[] jpeg = page("jpg");
		// Taken at 1000 and 2000, so the PNG is newer and must come first.
		addToGallery("older.jpg", "image/jpeg", 1000L, jpeg);
		addToGallery("newer.png", "image/png", 2000L, page("png"));
		String[] picks = new String[2];
		// Pick 0 is the PNG, which must be converted; pick 1 is the JPEG, which must be copied.
		for (int pick = 0; pick < 2; pick++) {
			GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
			GridView grid = (GridView) gallery.findViewById(R.id.galleryGridview);
			assertEquals(2, grid.getAdapter().getCount());
			// The pattern allows whatever the content resolver adds to the display name before the
			// extension.
			assertTrue(((GalleryActivity.ImageAdapter.ImageInfo) grid.getAdapter().getItem(0)).Path.matches(".*/newer[^/]*\\.png"));
			grid.performItemClick(null, pick, 0);
			assertTrue(gallery.isFinishing());
			picks[pick] = ImageEditingActivity.theFileName;
			assertTrue(picks[pick].endsWith(".jpg"));
			// The format is read from the file's content, not its name, so a converted PNG must
			// really be JPEG data.
			assertEquals("JPEG", ImageIO.getImageReaders(ImageIO.createImageInputStream(new File(picks[pick]))).next().getFormatName().toUpperCase());
			ImageEditingActivity editor = next(gallery, ImageEditingActivity.class);
			assertNotNull(((ImageView) editor.findViewById(R.id.imageView1)).getDrawable());
		}
		assertNotEquals(picks[0], picks[1]);
		// The JPEG pick must be copied byte for byte, with no re-encoding.
		assertArrayEquals(jpeg, Files.readAllBytes(new File(picks[1]).toPath()));
	}

	/** Jobs 11 and 12: Back from a fresh capture forgets its corners; a gallery pick then finds and straightens its own page. */
	@Test
	public void galleryPickAfterBackFromCaptureUsesItsOwnCorners() throws Exception {
		String shot = pageFile();
		// Runs the capture's processing on the shot, leaving its corners in the editor's static
		// state, as a real capture would.
		ImageCaptureActivity.ProcessPhoto(shot, 0, app);
		// Back from the editor then leads to the camera screen, as after a real capture.
		KIAMApplication.backButtonStack.push(ImageCaptureActivity.class);
		openEditor(shot, ImageEditingActivity.ImageEditingScreen.PerspectiveCorrection).onBackPressed();
		// Leaving a fresh capture with Back deletes its file.
		assertFalse(new File(shot).exists());

		// A 600x800 rectangle, so the corrected file must come out about 600x800; corners the
		// editor still held from the shot would give another size.
		int[] other = { 300, 400, 900, 400, 900, 1200, 300, 1200 };
		addToGallery("other.jpg", "image/jpeg", 1000L, page("jpg", other));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		((GridView) gallery.findViewById(R.id.galleryGridview)).performItemClick(null, 0, 0);
		ImageEditingActivity editor = next(gallery, ImageEditingActivity.class);
		editor.findViewById(R.id.imagePerspectiveCorrectionButton).performClick();
		// The corners must be this picture's page, within 3 pixels, not the ones the forgotten
		// capture had.
		PointF[] corners = ((ImageDrawView) editor.findViewById(R.id.imageView1)).corners;
		for (int i = 0; i < 4; i++) {
			assertEquals(other[i * 2], corners[i].x, 3);
			assertEquals(other[i * 2 + 1], corners[i].y, 3);
		}
		editor.findViewById(R.id.acceptButton).performClick();
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(ImageEditingActivity.theFileName, size);
		assertEquals(600, size.outWidth, 10);
		assertEquals(800, size.outHeight, 10);
	}

	static ImageEditingActivity openEditor(String file, ImageEditingActivity.ImageEditingScreen screen) {
		ImageEditingActivity.theFileName = file;
		ImageEditingActivity.screenToStart = screen;
		ImageEditingActivity editor = Robolectric.buildActivity(ImageEditingActivity.class).setup().get();
		// Drawing once makes the view run its drawing code and set up its matrices before the test
		// reads corner points.
		render(editor.findViewById(R.id.imageView1));
		return editor;
	}

	/** Job 12: corners drawn and dragged, hidden and found again; Next corrects into a new file; the window button undoes it. */
	@Test
	public void perspectiveCorrection() throws Exception {
		String original = pageFile();
		ImageCaptureActivity.ProcessPhoto(original, 0, app);
		ImageEditingActivity editor = openEditor(original, ImageEditingActivity.ImageEditingScreen.PerspectiveCorrection);
		ImageDrawView view = (ImageDrawView) editor.findViewById(R.id.imageView1);
		ImageButton corners = (ImageButton) editor.findViewById(R.id.imagePerspectiveCorrectionButton);
		// The screen opens with the corners shown, so the button shows the hide icon; each click
		// toggles both the corners and the icon.
		assertTrue(shows(corners, R.drawable.perspective_hidebf));
		corners.performClick();
		assertNull(view.corners);
		assertTrue(shows(corners, R.drawable.perspectivebf));
		corners.performClick();
		assertEquals(4, view.corners.length);
		assertTrue(shows(corners, R.drawable.perspective_hidebf));

		// the corner is drawn on the page's corner and follows the finger (the bitmap shown is subsampled)
		float sample = 1200f / ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
		assertEquals(4, sample, 0);
		float[] drawn = view.getConvertedCornerPoints(view.editingOnTouchListener.getMatrix());
		float[] page = { view.corners[0].x / sample, view.corners[0].y / sample };
		view.getImageMatrix().mapPoints(page);
		float x = drawn[0] / sample, y = drawn[1] / sample;
		assertEquals(page[0], x, 1);
		assertEquals(page[1], y, 1);
		PointF first = new PointF(view.corners[0].x, view.corners[0].y);
		// The finger lands 2 pixels off the corner, close enough to pick it up, and moves it by 18
		// more; the corner must end 20 pixels from where it started, within 1 pixel.
		touch(view, MotionEvent.ACTION_DOWN, x + 2, y + 2);
		touch(view, MotionEvent.ACTION_MOVE, x + 20, y + 20);
		touch(view, MotionEvent.ACTION_UP, x + 20, y + 20);
		float[] moved = view.getConvertedCornerPoints(view.editingOnTouchListener.getMatrix());
		assertEquals(x + 20, moved[0] / sample, 1);
		assertEquals(y + 20, moved[1] / sample, 1);
		// The corner is put back so the correction below crops the detected page.
		view.corners[0].set(first);

		editor.findViewById(R.id.acceptButton).performClick();
		String corrected = ImageEditingActivity.theFileName;
		assertNotEquals(original, corrected);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(corrected, size);
		// 1003 and 1364 are the lengths of PAGE's bottom edge, √(1000² + 80²), and right edge,
		// √(100² + 1360²).
		assertEquals(1003, size.outWidth, 10);
		assertEquals(1364, size.outHeight, 10);
		assertEquals(editor.getString(R.string.title_activity_image_editing), editor.getTitle().toString());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.imageEditLeftRotateButton).getVisibility());

		// The window button goes back to the original file and deletes the corrected one.
		editor.findViewById(R.id.imagePerspectiveCorrectionWindowButton).performClick();
		assertEquals(original, ImageEditingActivity.theFileName);
		assertFalse(new File(corrected).exists());
		assertEquals(editor.getString(R.string.title_activity_image_editing_pc), editor.getTitle().toString());
	}

	static Bitmap render(View view) {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	/** Job 12 on a turned image: the corner dragged and the magnifier, clamped at the left edge, follow the finger. */
	@Test
	public void perspectiveCorrectionOnTurnedImage() throws Exception {
		ImageEditingActivity editor = openEditor(pageFile(), ImageEditingActivity.ImageEditingScreen.Edit);
		// Turns the picture right, returns to perspective correction and shows the corners, so
		// dragging is checked on a turned image.
		for (int id : new int[] { R.id.imageEditRightRotateButton, R.id.imagePerspectiveCorrectionWindowButton, R.id.imagePerspectiveCorrectionButton })
			editor.findViewById(id).performClick();
		ImageDrawView view = (ImageDrawView) editor.findViewById(R.id.imageView1);
		Bitmap plain = render(view);
		float[] drawn = view.getConvertedCornerPoints(view.editingOnTouchListener.getMatrix());
		float x = drawn[4] / 4, y = drawn[5] / 4; // the page's bottom right, near the left edge once turned
		touch(view, MotionEvent.ACTION_DOWN, x + 2, y + 2);
		// Drags 20 pixels up and left, toward the left edge where the magnifier must be held
		// inside the view.
		touch(view, MotionEvent.ACTION_MOVE, x - 20, y - 20);
		float[] moved = view.getConvertedCornerPoints(view.editingOnTouchListener.getMatrix());
		assertEquals(x - 20, moved[4] / 4, 1);
		assertEquals(y - 20, moved[5] / 4, 1);
		// the circle shows what lies round the finger: light page or dark ground, point for point
		Bitmap magnified = render(view);
		// r and the centre reproduce where the magnifier is expected: above the finger by r plus a
		// tenth of the view height, each coordinate at least r/2, which keeps it inside the view
		// near the edge.
		int r = Math.min(view.getWidth() / 4, view.getHeight() / 8);
		float cx = Math.max(x - 20, r / 2), cy = Math.max(y - 20 - r - view.getHeight() / 10, r / 2);
		int same = 0, all = 0;
		for (int dx = -r; dx < r; dx++)
			for (int dy = -r; dy < r; dy++) {
				int px = (int) (x - 20 + dx), py = (int) (y - 20 + dy), mx = (int) (cx + dx), my = (int) (cy + dy);
				// Only points well inside the circle, 6 pixels within its rim, and on both bitmaps
				// are compared.
				if (dx * dx + dy * dy > (r - 6) * (r - 6) || px < 0 || py < 0 || mx < 0 || my < 0)
					continue;
				int p = plain.getPixel(px, py), m = magnified.getPixel(mx, my);
				// Pixels where green exceeds red by more than 60 are the drawn lines and circles,
				// not the picture, so they are left out.
				if (android.graphics.Color.green(p) - android.graphics.Color.red(p) > 60 || android.graphics.Color.green(m) - android.graphics.Color.red(m) > 60)
					continue; // the corner lines and circles
				all++;
				// A pixel counts as matching when both are light or both dark by red above 150,
				// which separates page (240) from ground (50).
				if ((android.graphics.Color.red(p) > 150) == (android.graphics.Color.red(m) > 150))
					same++;
			}
		// 90% agreement allows for blur and scaling along the page's edge.
		assertTrue(same + " of " + all, same > all * 0.9);
	}

	/** Job 13: rotate, then Accept turns the file, replaces the pre-correction entry and opens the image list. */
	@Test
	public void rotateAndAccept() throws Exception {
		// Two images in the job; only the second is edited, and the first must keep its place.
		String kept = pageFile(), edited = pageFile();
		app.currentActiveJob.imageFileNames.addAll(Arrays.asList(kept, edited));
		ImageEditingActivity editor = openEditor(edited, ImageEditingActivity.ImageEditingScreen.Edit);
		editor.findViewById(R.id.imagePerspectiveCorrectionWindowButton).performClick();
		editor.findViewById(R.id.imagePerspectiveCorrectionButton).performClick();
		// Accepting the correction writes a new file, which becomes theFileName.
		editor.findViewById(R.id.acceptButton).performClick();
		String corrected = ImageEditingActivity.theFileName;
		// Right, right, left is one net right turn, so the upright corrected page must come out
		// wider than tall.
		for (int id : new int[] { R.id.imageEditRightRotateButton, R.id.imageEditRightRotateButton, R.id.imageEditLeftRotateButton }) {
			editor.findViewById(id).performClick();
		}
		editor.findViewById(R.id.acceptButton).performClick();
		// The corrected file takes the edited entry's place, and the pre-correction file is
		// deleted.
		assertEquals(Arrays.asList(kept, corrected), app.currentActiveJob.imageFileNames);
		assertFalse(new File(edited).exists());
		Bitmap turned = BitmapFactory.decodeFile(corrected);
		assertTrue(turned.getWidth() > turned.getHeight());
		next(editor, ImageListActivity.class);
	}

	/** Job 14: delete from an editor opened on the image list; the last image takes the job with it. */
	@Test
	public void deleteImagesFromList() throws Exception {
		String a = pageFile(), b = pageFile();
		app.currentActiveJob.imageFileNames.addAll(Arrays.asList(a, b));
		ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		// The job file is written when the list opens; its path is kept to check it after the
		// deletions.
		String jobFile = app.currentJobFileName;
		for (String image : new String[] { a, b }) {
			// The first row is always the next image, since each pass deletes the one before.
			ViewGroup row = (ViewGroup) ((LinearLayout) list.findViewById(R.id.imageListLinearLayout)).getChildAt(0);
			row.getChildAt(1).performClick();
			ImageEditingActivity editor = next(list, ImageEditingActivity.class);
			assertEquals(View.VISIBLE, editor.findViewById(R.id.imageEditDeleteButton).getVisibility());
			// The loop walks the same array elements, so comparing references picks out the first
			// image.
			if (image == a) { // corrected first: the original goes too
				for (int id : new int[] { R.id.imagePerspectiveCorrectionWindowButton, R.id.imagePerspectiveCorrectionButton, R.id.acceptButton })
					editor.findViewById(id).performClick();
			}
			editor.findViewById(R.id.imageEditDeleteButton).performClick();
			confirm();
			// After correcting, the editor is left with up to five Backs, stopping as soon as it
			// finishes.
			for (int back = 0; image == a && back < 5 && !editor.isFinishing(); back++)
				editor.onBackPressed();
			assertFalse(new File(image).exists());
			assertFalse(app.currentActiveJob.imageFileNames.contains(image));
			if (image == a) {
				assertTrue(new File(jobFile).exists());
				// With one image left, the job file is rewritten with only that image.
				assertEquals(Arrays.asList(b), ActiveJob.readFromFile(jobFile, app).imageFileNames);
				list = next(editor, ImageListActivity.class);
			} else {
				// Deleting the last image also deletes the job file and goes back to the job list.
				assertFalse(new File(jobFile).exists());
				next(editor, JobListActivity.class);
			}
		}
	}

	/** Job 15: the job saved encrypted; a row per image; the buttons; index hidden offline, upload image without indexing. */
	@Test
	public void imageList() throws Exception {
		String image = pageFile();
		app.currentActiveJob.imageFileNames.add(image);
		ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		// Offline, the index button is hidden but keeps its place in the layout.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.imageListIndexButton).getVisibility());
		File saved = new File(app.currentJobFileName);
		// The file name is the job name, a 14-digit stamp as made by Util.getDateFormattedString,
		// and ".job".
		assertTrue(saved.getName().matches("Invoices_\\d{14}\\.job"));
		// Read as ISO-8859-1 every byte becomes one character, so the missing "activejob" shows
		// the file is not stored as plain text; readFromFile still reads it back.
		assertFalse(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").contains("activejob"));
		ActiveJob read = ActiveJob.readFromFile(saved.getPath(), app);
		assertEquals("Invoices", read.job.Name);
		assertEquals(Arrays.asList(image), read.imageFileNames);
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.imageListLinearLayout);
		assertEquals(1, rows.getChildCount());
		ViewGroup row = (ViewGroup) rows.getChildAt(0);
		ImageView thumbnail = (ImageView) row.getChildAt(0);
		assertNotNull(thumbnail.getDrawable());
		assertTrue(thumbnail.getWidth() > 0 && thumbnail.getHeight() > 0);
		assertTrue(row.getChildAt(1) instanceof ImageButton);
		list.findViewById(R.id.imageListCameraButton).performClick();
		assertEquals(ImageCaptureActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		list.findViewById(R.id.imageListGalleryButton).performClick();
		assertEquals(GalleryActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// Online with indexing off, the index button becomes an upload button.
		app.workingOffline = false;
		job.IndexEnabled = false;
		// The back stack is cleared so the second list opens as if fresh.
		KIAMApplication.backButtonStack.clear();
		list = Robolectric.buildActivity(ImageListActivity.class).setup().get();
		ImageButton index = (ImageButton) list.findViewById(R.id.imageListIndexButton);
		assertEquals(View.VISIBLE, index.getVisibility());
		assertTrue(shows(index, R.drawable.uploadbf));
		// Deleting the whole job drops the active job and removes its job file and images.
		list.findViewById(R.id.imageListDeleteButton).performClick();
		confirm();
		next(list, JobListActivity.class);
		assertNull(app.currentActiveJob);
		assertFalse(saved.exists());
		assertFalse(new File(image).exists());
	}
}
