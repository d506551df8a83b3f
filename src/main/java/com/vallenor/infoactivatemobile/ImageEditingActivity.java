/*
 * Lets the user straighten a document photo and then rotate it before the photo joins the current
 * job. Callers set the static fields (file name, corners, start screen, delete-button flag) before
 * launching. The perspective screen shows detected corners and, on accept, writes a corrected copy
 * while keeping the previous file as a backup; returning to that screen restores the backup. The
 * edit screen rotates the file on disk and records it in the job, and BackScreenStack decides
 * whether Back switches screens or leaves the activity.
 */
package com.vallenor.infoactivatemobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.vallenor.documentimaging.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ImageEditingActivity extends KIAMActivity {

	private final static String TAG = "ImageEditingActivity";
	/**
	 * the name of the file this activity is editing, including the full path for the file location
	 */
	public static String theFileName = null;
	/**
	 * backup copy for theFileName in case there is a need to undo changes to the edited file
	 */
	public String theBackupFileName = null;
	/**
	 * Detected corner points shared with the caller; null means no corners are shown, and accept
	 * then skips correction.
	 */
	public static PointF[] basecorners = null;
	public static float scale = 1;
	public static ImageEditingScreen screenToStart = ImageEditingScreen.PerspectiveCorrection;
	
	public static boolean showDeleteButton = false;

	
	private ImageDrawView preview = null;
	/**
	 * Accumulated clockwise rotation in degrees; the buttons keep it within 0 to 359, and it is
	 * applied to the file only on the final accept.
	 */
	private static int _rotate = 0;
	private ProgressBar progressBar;
	// the resolution of the document, needed as an input to the
	// perspective correction
	public static PointF theFileDimensions = null;
	
	/**
	 * Starts true, so the perspective screen is the default unless screenToStart asks for Edit.
	 */
	private boolean onPerspectiveCorrection = true; // flag to track where we are in the UI

	public enum ImageEditingScreen {
		None,
		PerspectiveCorrection,
		Edit
	}

	// used to keep track of which screens to return to so every screen implemented by this controller does not have
	// to be traversed
	private final BackScreenStack backScreens = new BackScreenStack();


	/**
	 * Records each screen as it is shown, so Back can step between the two screens; the first
	 * entry marks the screen the activity started on.
	 */
	private class BackScreenStack {
		private final Vector<ImageEditingScreen> _screens = new Vector<ImageEditingScreen>();

		public BackScreenStack() {
			clear();
		}

		public void addScreen(ImageEditingScreen s) {
			_screens.add(s);
		}

		/**
		 * Returns the screen Back should show, or None to leave. Worked cases: [PC, Edit] gives
		 * PC; [Edit, PC] gives Edit; [Edit, PC, Edit] gives PC, because the entry before last is
		 * PC; [PC, PC] gives None. A single entry also gives None. When there is more than one
		 * entry, the list is reset to the starting screen, and the set-up method that Back then
		 * calls adds the new screen again.
		 */
		public ImageEditingScreen popScreen() {
			ImageEditingScreen s = ImageEditingScreen.None;
			if (_screens.size() > 1) {
				if (_screens.get(0) == ImageEditingScreen.Edit) {
					if (_screens.get(_screens.size() - 2) == ImageEditingScreen.PerspectiveCorrection) {
						s = ImageEditingScreen.PerspectiveCorrection;
					}
					else {
						if (_screens.get(_screens.size() - 1) != ImageEditingScreen.Edit) {
							s = ImageEditingScreen.Edit;
						}
					}
					// Collapsing to the start screen keeps the history short, so one Back after
					// the switch reaches None and exits.
					_screens.clear();
					_screens.add(ImageEditingScreen.Edit);
				}
				else {
					if (_screens.get(0) == ImageEditingScreen.PerspectiveCorrection) {
						if (_screens.get(_screens.size() - 1) == ImageEditingScreen.Edit) {
							s = ImageEditingScreen.PerspectiveCorrection;
						}
						_screens.clear();
						_screens.add(ImageEditingScreen.PerspectiveCorrection);
					}
				}
			}
			return s;
		}

		public void clear() {
			_screens.clear();
		}
	}

	private Bitmap theDoc = null;

	/**
	 * Writes the first JPEG byte array to a fresh file name, replacing any file already at that
	 * path; an IOException is only logged, and the task always returns null.
	 */
	class SavePhotoTask extends AsyncTask<byte[],String,String> {
		@Override
		protected String doInBackground(byte[]... jpeg) {
			String filename = Util.getNewFileName(ImageEditingActivity.this);
			File photo=new File(filename);

			if (photo.exists()) {
				photo.delete();
			}

			try {
				FileOutputStream fos=new FileOutputStream(photo.getPath());

				try {
					fos.write(jpeg[0]);
				}
				finally {
					fos.close();
				}
			}
			catch (IOException e) {
				Log.e(TAG, "Exception in Saving Document", e);
			}

			return(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_editing);
		setTitle(getString(R.string.title_activity_image_editing_pc));
		theDoc = null;
		backScreens.clear();
		// onPerspectiveCorrection is still true from its initializer here, so only an Edit start
		// changes it.
		if (screenToStart == ImageEditingScreen.Edit) {
			onPerspectiveCorrection = false;
		}
		_rotate = 0;
		preview = (ImageDrawView)findViewById(R.id.imageView1);
		// basecorners is the static value set by the caller, so corners found earlier are drawn
		// straight away.
		preview.setCornerPoints(basecorners);
		progressBar = (ProgressBar)findViewById(R.id.progressBar2);
		progressBar.setVisibility(View.INVISIBLE);
		
		// onBackPressed checks this entry on the shared stack to find which activity sent the
		// image here.
		KIAMApplication.backButtonStack.push(ImageEditingActivity.class);
		
		ImageButton acceptButton = (ImageButton) findViewById(R.id.acceptButton);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				if (onPerspectiveCorrection) {
					// without a visible perspective correction there is nothing to correct, continue on to Edit
					if (basecorners != null && preview.corners != null) {
						// Packs the float corners into x,y int pairs for the SDK, truncating: a
						// corner at (12.7, 40.2) becomes 12, 40.
						int[] intCorners = new int[preview.corners.length * 2];
						for (int i=0; i < preview.corners.length; i++) {
							intCorners[i * 2] = (int)preview.corners[i].x;
							intCorners[(i * 2) + 1] = (int)preview.corners[i].y;
						}
						basecorners = null;
						preview.corners = null;
						preview.setDoDrawCorners(false);
						String outputFile = Util.getNewFileName(".jpg", ImageEditingActivity.this);
						sdk documentSdk = new sdk();
						documentSdk.DocumentCorrection(theFileName, outputFile, intCorners);
						// Corrected output replaces the bitmap; theDoc must be non-null here,
						// which onResume ensures once a file is set.
						theDoc.recycle();
						theDoc = Util.loadBitmapFromFile(outputFile, ImageEditingActivity.this);
						// Only one backup is kept: the older backup is deleted, the pre-correction
						// file becomes the backup, and the new output becomes current.
						// setForPerspectiveCorrection relies on this to undo.
						if (theBackupFileName != null) {
							File f = new File(theBackupFileName);
							f.delete();
						}
						theBackupFileName = theFileName;
						theFileName = outputFile;
						basecorners = null;
						preview.corners = null;
						preview.setDoDrawCorners(false);
						
						preview.setImageBitmap(theDoc);
						preview.setMatrix();
						preview.invalidate();
						preview.drawCorners();
					}
					// Runs whether or not a correction happened, so accept with no corners shown
					// just moves on to Edit.
					setForEdit();
					progressBar.setVisibility(View.INVISIBLE);
				}
				else {
					// done with screen, save file name and go on
					if (_rotate != 0) {
						sdk documentSdk = new sdk();
						documentSdk.DocumentRotate(theFileName, theFileName, _rotate);
						if (theDoc != null) {
							theDoc.recycle();
							theDoc = null;
						}
					}
					basecorners = null;
					// The flow is finishing into the image list, so the back history is cleared.
					KIAMApplication.backButtonStack.clear();
					if (theBackupFileName != null) {
						File f = new File(theBackupFileName);
						f.delete();
					}
					// add this file to the current active job, replacing the backup entry if present

					KIAMApplication app = (KIAMApplication)getApplication();

					// If the job lists the backup name, that entry is swapped for the current name
					// in place, keeping its position. If the current name is already listed,
					// nothing changes; otherwise the name is appended. Names are compared ignoring
					// case.
					if (theFileName != null && app.currentActiveJob != null) {
						boolean alreadyIn = false;
						for (int i=0; i < app.currentActiveJob.imageFileNames.size() && !alreadyIn; i++) {
							String name = app.currentActiveJob.imageFileNames.get(i);
							if (theBackupFileName != null && name.equalsIgnoreCase(theBackupFileName)) {
								app.currentActiveJob.imageFileNames.setElementAt(theFileName, i);
								alreadyIn = true;
							}
							else if (name.equalsIgnoreCase(theFileName)) {
								alreadyIn = true;
							}
						}
						if (!alreadyIn) {
							app.currentActiveJob.imageFileNames.add(theFileName);
						}
					}
					Intent i = new Intent(ImageEditingActivity.this, ImageListActivity.class);
					startActivity(i);
					ImageEditingActivity.this.finish();
				}
			}
		});

		// set up the rotation buttons
		ImageButton leftRotateButton = (ImageButton) findViewById(R.id.imageEditLeftRotateButton);
		leftRotateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (theDoc != null) {
					// Adding 270 is a quarter turn left modulo 360: 90 + 270 = 360, which wraps to
					// 0.
					_rotate += 270;
					if (_rotate >= 360) {
						_rotate -= 360;
					}
					preview.rotate(_rotate);
					preview.invalidate();
					preview.drawCorners();
				}
			}
		});

		ImageButton rightRotateButton = (ImageButton) findViewById(R.id.imageEditRightRotateButton);
		rightRotateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (theDoc != null) {
					// A quarter turn right: 270 + 90 = 360, which wraps to 0.
					_rotate += 90;
					if (_rotate >= 360) {
						_rotate -= 360;
					}
					preview.rotate(_rotate);
					preview.invalidate();
					preview.drawCorners();
				}
			}
		});

		// set up the perspective correction button

		ImageButton perspectiveCorrectionButton = (ImageButton) findViewById(R.id.imagePerspectiveCorrectionButton);
		perspectiveCorrectionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				if (theDoc != null) {
					ImageButton button = (ImageButton)v;
					// The button toggles: with no corners shown it asks the SDK for them, and
					// otherwise it hides them.
					if (basecorners == null || preview.corners == null) {
						// get the base set of corners
						sdk documentSdk = new sdk();
						// The SDK fills ten ints: four corner x,y pairs at indices 0 to 7, then
						// the document width and height at 8 and 9.
						int[] pointsData = new int[10];
						documentSdk.DocumentSelection(theFileName, pointsData, 0);
						// set the corner points
						basecorners = new PointF[4];
						for (int i=0; i < 4; i++) {
							basecorners[i] = new PointF(pointsData[i * 2], pointsData[(i * 2) + 1]);
						}
						theFileDimensions = new PointF(pointsData[8], pointsData[9]);
						if (basecorners == null) {
							button.setImageResource(R.drawable.perspectivebf);
						}
						else {
							button.setImageResource(R.drawable.perspective_hidebf);
						}
					}
					else {
						button.setImageResource(R.drawable.perspectivebf);
						// Clearing basecorners also makes the next accept skip correction.
						basecorners = null;
					}
					preview.setDoDrawCorners(true);
					preview.corners = basecorners;
					preview.invalidate();
				}
				progressBar.setVisibility(View.INVISIBLE);
			}
		});

		// set up the perspective correction window button
		ImageButton perspectiveCorrectionWindowButton = (ImageButton) findViewById(R.id.imagePerspectiveCorrectionWindowButton);
		perspectiveCorrectionWindowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setForPerspectiveCorrection();
			}
		});

		ImageButton deleteButton = (ImageButton) findViewById(R.id.imageEditDeleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ImageEditingActivity.this);
				dialog.setMessage(R.string.delete_image);
				dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						KIAMApplication app = (KIAMApplication)getApplication();
						// Both the current and backup names are removed; the backup may be null
						// when no correction was made.
						app.currentActiveJob.imageFileNames.remove(theFileName);
						// After a correction the job still lists the original, the backup; it goes
						// too, so Back can't restore it.
						app.currentActiveJob.imageFileNames.remove(theBackupFileName);
						try {
							File f = new File(theFileName);
							f.delete();
							if (theBackupFileName != null) {
								new File(theBackupFileName).delete();
							}
						}
						catch (Throwable t) {
							Log.e(TAG, "Deleting File Error: " + t.getMessage());
						}
						theFileName = null;
						theBackupFileName = null;
						// If other images remain, the job is saved and Back is run; with none
						// left, the whole job's files are deleted and the job list opens with a
						// fresh back history.
						if (app.currentActiveJob.imageFileNames.size() > 0) {
							app.currentActiveJob.writeToFile(ImageEditingActivity.this);
							ImageEditingActivity.this.onBackPressed();
						}
						else {
							showDeleteButton = false;
							app.currentActiveJob.deleteFiles(ImageEditingActivity.this);
							KIAMApplication.backButtonStack.clear();
							Intent i = new Intent(app.getApplicationContext(), JobListActivity.class);
							startActivity(i);
							ImageEditingActivity.this.finish();
						}
					}
				});
				dialog.setNegativeButton(R.string.Cancel, null);
				dialog.setCancelable(true);
				dialog.create().show();
			}
		});
		// The button stays on the screen's layout but hidden, unless the caller enabled deletion.
		if (!showDeleteButton) {
			deleteButton.setVisibility(View.INVISIBLE);
		}
		
		if (!onPerspectiveCorrection) {
			setForEdit();
		}
		else {
			setForPerspectiveCorrection();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Stays 1 when no file is set, so setCornerScale is not given an unset value.
		int rescale = 1;
		if (theFileName != null) {
			Util.LoadBitmapParams params = new Util.LoadBitmapParams(theFileName);
			params.screenSize = new Point();
			params.screenSize.x = getResources().getDisplayMetrics().widthPixels;
			params.screenSize.y = getResources().getDisplayMetrics().heightPixels;
			// The bitmap is loaded to fit the display size, and the loader reports the scale it
			// used in params.scale.
			theDoc = Util.loadBitmapFromFile(params);
			rescale = params.scale;
		}
		// onCreate already called one of these, so each resume adds another entry of the same
		// screen to backScreens; popScreen's cases allow for that repeat.
		if (onPerspectiveCorrection) {
			setForPerspectiveCorrection();
		}
		else {
			setForEdit();
		}
		if (theDoc != null) {
			preview.setImageBitmap(theDoc);
			preview.setCornerScale(rescale);
		}
	}

	@Override
	public void onBackPressed() {
		// None means no screen switch is left, so the activity itself goes back.
		ImageEditingScreen lastScreen = backScreens.popScreen();
		if (lastScreen == ImageEditingScreen.PerspectiveCorrection) {
			setForPerspectiveCorrection();
		}
		else if (lastScreen == ImageEditingScreen.Edit) {
			setForEdit();
		}
		else {
			showDeleteButton = false;
			if (theBackupFileName != null) {
				File f = new File(theBackupFileName);
				f.delete();
			}
			
			// if the image came straight from capture or the gallery, going back
			// deletes the image
			Class<?> topClass = KIAMApplication.backButtonStack.peek();
			if(topClass==this.getClass())
			{
				if(KIAMApplication.backButtonStack.size()>1) {
					KIAMApplication.backButtonStack.pop();
					topClass = KIAMApplication.backButtonStack.peek();
				}
			}
			// A photo that came from capture or the gallery has not been accepted into a job, so
			// its file is removed.
			if(topClass==ImageCaptureActivity.class || topClass == GalleryActivity.class)
			{
				if(theFileName!=null)
				{
					File f = new File(theFileName);
					f.delete();
				}
				basecorners = null;
			}
			super.onBackPressed();
		}
	}
	
	public static void setRotate(int rotate) {
		_rotate = rotate;
	}

	private void setForPerspectiveCorrection() {
		// Undoes a correction: the corrected file is deleted and the backup becomes current again.
		// This needs theDoc to be loaded.
		if (theBackupFileName != null) {
			theDoc.recycle();
			theDoc = Util.loadBitmapFromFile(theBackupFileName, ImageEditingActivity.this);
			if (theFileName != null) {
				File f = new File(theFileName);
				f.delete();
			}
			theFileName = theBackupFileName;
			theBackupFileName = null;
			basecorners = null;
			preview.setDoDrawCorners(false);
			preview.setImageBitmap(theDoc);
			preview.setMatrix();
			preview.invalidate();
			preview.drawCorners();
		}
		backScreens.addScreen(ImageEditingScreen.PerspectiveCorrection);
		ImageButton perspectiveCorrectionButton = (ImageButton) findViewById(R.id.imagePerspectiveCorrectionButton);
		// The icon shows whether corners are currently displayed.
		if (basecorners == null) {
			perspectiveCorrectionButton.setImageResource(R.drawable.perspectivebf);
		}
		else {
			perspectiveCorrectionButton.setImageResource(R.drawable.perspective_hidebf);
		}
		perspectiveCorrectionButton.setVisibility(View.VISIBLE);
		ImageButton leftRotateButton = (ImageButton) findViewById(R.id.imageEditLeftRotateButton);
		leftRotateButton.setVisibility(View.INVISIBLE);
		ImageButton rightRotateButton = (ImageButton) findViewById(R.id.imageEditRightRotateButton);
		rightRotateButton.setVisibility(View.INVISIBLE);
		ImageButton perspectiveCorrectionWindowButton = (ImageButton) findViewById(R.id.imagePerspectiveCorrectionWindowButton);
		perspectiveCorrectionWindowButton.setVisibility(View.INVISIBLE);
		ImageButton acceptButton = (ImageButton) findViewById(R.id.acceptButton);
		acceptButton.setImageResource(R.drawable.nextbf);
		// Perspective mode hides rotation and turns off zoom so corner editing stays in a fixed
		// view.
		onPerspectiveCorrection = true;
		ImageDrawView imageDrawView = (ImageDrawView) findViewById(R.id.imageView1);
		imageDrawView.AllowZoom = false;
		setTitle(getString(R.string.title_activity_image_editing_pc));
	}

	private void setForEdit() {
		// The edit screen shows the rotate buttons and the button that returns to perspective
		// correction, and it allows zoom.
		backScreens.addScreen(ImageEditingScreen.Edit);
		ImageButton perspectiveCorrectionButton = (ImageButton) findViewById(R.id.imagePerspectiveCorrectionButton);
		perspectiveCorrectionButton.setVisibility(View.INVISIBLE);
		ImageButton leftRotateButton = (ImageButton) findViewById(R.id.imageEditLeftRotateButton);
		leftRotateButton.setVisibility(View.VISIBLE);
		ImageButton rightRotateButton = (ImageButton) findViewById(R.id.imageEditRightRotateButton);
		rightRotateButton.setVisibility(View.VISIBLE);
		ImageButton perspectiveCorrectionWindowButton = (ImageButton) findViewById(R.id.imagePerspectiveCorrectionWindowButton);
		perspectiveCorrectionWindowButton.setVisibility(View.VISIBLE);
		ImageButton acceptButton = (ImageButton) findViewById(R.id.acceptButton);
		acceptButton.setImageResource(R.drawable.acceptbf);
		onPerspectiveCorrection = false;
		ImageDrawView imageDrawView = (ImageDrawView) findViewById(R.id.imageView1);
		imageDrawView.AllowZoom = true;
		setTitle(getString(R.string.title_activity_image_editing));
	}
}
