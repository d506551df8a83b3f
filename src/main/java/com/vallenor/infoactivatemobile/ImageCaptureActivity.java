/*
 * Runs the camera screen that photographs a document and hands the picture to the editing screen.
 * onResume opens a back camera and sets its orientation, and on the first pass it also sets zoom
 * and the saved flash mode; onPause releases the camera, so camera is null between the two. The
 * surface callback and initPreview pick preview and picture sizes and start the preview. The
 * capture button calls takePicture. photoCallback then saves the JPEG, runs corner detection into
 * ImageEditingActivity's static fields, stores the flash mode and starts the editor. Touching the
 * preview sets a focus area.
 */
package com.vallenor.infoactivatemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenor.documentimaging.sdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageCaptureActivity extends KIAMActivity
{
	private static final String TAG = "ImageCaptureActivity";
	
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private ProgressBar progressBar;
		
	/**
	 * Null while the activity is paused; the handlers below either test it or run inside a catch.
	 */
	private Camera camera = null;
	/**
	 * Degrees from setCameraOrientation that are passed to document detection; the value is set
	 * only when a back camera is found in the loop.
	 */
	private int rotationDegrees = 0;

	/**
	 * Stays true until the first camera setup in onResume gets past the flash check, so
	 * orientation, zoom and saved flash are applied once per instance.
	 */
	private boolean firstTimeThrough = true;
	
	private static boolean isEmulator = false;

	private AlertDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		KIAMApplication app = (KIAMApplication)getApplication();
		String title = (String) getTitle();
		if (app != null && app.currentActiveJob != null && app.currentActiveJob.job != null && app.currentActiveJob.job.Name != null)
			title += " : " + app.currentActiveJob.job.Name;
		// A title longer than 30 characters is cut to its first 27 characters plus "...", which
		// gives exactly 30; a 35-character title loses its last 8.
		if (title.length() > 30)
			title = title.substring(0, 27) + "...";
		setCustomTitle(title);
		
		setContentView(R.layout.activity_image_capture);

		surfaceView = (SurfaceView) findViewById(R.id.preview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		ImageCaptureSurfaceOnTouchListener surfaceViewOnTouchListener = new ImageCaptureSurfaceOnTouchListener();
		surfaceView.setOnTouchListener(surfaceViewOnTouchListener );
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.INVISIBLE);

		// Put this page on the Back navigation stack.
		KIAMApplication.backButtonStack.push(ImageCaptureActivity.class);
		
		final ImageButton captureButton = (ImageButton) findViewById(R.id.captureButton);
		captureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The bar stays visible after the shot; onResume is what hides it again.
				progressBar.setVisibility(View.VISIBLE);
				try
				{
					// A null camera makes these calls throw, and the catch turns that into a log
					// line and a toast. Only the JPEG callback is given, so photoCallback receives
					// the JPEG data.
					camera.autoFocus(autoFocusCallback);
					camera.takePicture(null,null,null, photoCallback);
				}
				catch (Throwable e)
				{
					String message = "ERROR taking picture : " + e.getMessage();
					Log.e(TAG, message);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
			}
		});

		final ImageButton captureGalleryButton = (ImageButton) findViewById(R.id.captureGalleryButton);
		captureGalleryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(ImageCaptureActivity.this, GalleryActivity.class);
				startActivity(i);
				finish();
			}
		});

		final ImageButton captureFlashButton = (ImageButton) findViewById(R.id.captureFlashButton);
		captureFlashButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageButton flashButton = (ImageButton) v;
				try
				{
					if (camera != null)
					{
						Camera.Parameters p = camera.getParameters();
						// Each tap steps the mode from off to on, then to auto, then back to off;
						// any other mode, such as torch, goes to off. A null mode throws here, and
						// the catch hides the flash button.
						if (p.getFlashMode().equalsIgnoreCase("off"))
							setFlashMode(flashButton, "on");
						else if (p.getFlashMode().equalsIgnoreCase("on"))
							setFlashMode(flashButton, "auto");
						else
							setFlashMode(flashButton, "off");
					}
				}
				catch (Throwable e)
				{
					String message = "ERROR: flash: " + e.getMessage();
					Log.e(TAG, message);
					Toast.makeText(v.getContext(), message, Toast.LENGTH_LONG).show();
					flashButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	
	@Override
	public void onResume()
	{
		super.onResume();

		progressBar.setVisibility(View.INVISIBLE);

		try
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			// The first back-facing camera found is opened, and its display rotation is stored for
			// ProcessPhoto.
			for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++)
			{
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					camera = Camera.open(i);
					rotationDegrees = setCameraOrientation(this, i, camera);			
				}
			}
			// With no id, Camera.open returns null when there is no back camera, which leaves
			// camera null and skips the setup below.
			if (camera == null)
				camera = Camera.open();
		}
		catch (Throwable e)
		{
			Log.e(TAG, "onResume ERROR: " + e);
		}

		if (camera != null)
		{
			try
			{
				ImageButton flashButton = (ImageButton)findViewById(R.id.captureFlashButton);
				Camera.Parameters p = camera.getParameters();

				if (firstTimeThrough)
				{
					// This runs after setCameraOrientation, so on the first pass the display
					// orientation ends up as 90 for portrait or 0 for landscape, whatever that
					// method computed.
					if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
					{
						p.set("orientation", "portrait");
						camera.setDisplayOrientation(90);
					}
					else
					{
						p.set("orientation", "landscape");
						camera.setDisplayOrientation(0);
					}

					// The zoom reset is committed to the camera at once, separately from the flash
					// probe that follows.
					if (p.isZoomSupported())
					{
				    	p.setZoom(0);
				    	camera.setParameters(p);
					}

					if (cameraHasFlash(p))
					{
						// Same key that photoCallback writes the flash mode under.
						String[] keys = new String[]{KIAMApplication.Prefs.Flash};
				    	ArrayList<Pair<String, String>> prefs = Util.getPreferences(this, keys);
						// The stored mode is used only when exactly one pair comes back, its key
						// is Flash and its value is not null.
						if (prefs != null && prefs.size() == keys.length)
						{
							Pair<String, String> pref = prefs.get(0);
							if (pref.first.contentEquals(keys[0]))
							{
								if (pref.second != null)
									setFlashMode(flashButton, pref.second.trim()); // sometimes we get spaces in this string.
							}
						}
					}
					else
					{
						flashButton.setVisibility(View.INVISIBLE);
					}
					
					firstTimeThrough = false;
				}
				else if (p.getFlashMode() != null)
				{
					setFlashMode(flashButton, p.getFlashMode());
				}

				// Before layout the view reports 0 by 0, so getBestPreviewSize finds nothing and
				// only the preview is started; surfaceChanged repeats this with the real size.
				initPreview(surfaceView.getWidth(), surfaceView.getHeight());
			}
			catch (Throwable e)
			{
				String message = "ERROR: focus: " + e.getMessage();
				Log.e(TAG, message);
				Context context = getApplicationContext();
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onPause()
	{
		if (camera != null)
		{
			// Releasing and nulling the camera here is what lets the open loop in onResume run
			// again on the next resume.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			// Runs on each size or format change. initPreview already starts the preview, and the
			// preview is started a second time below.
			if (camera != null)
			{
				initPreview(width, height);
				try 
				{
            	    Log.w(TAG, "Starting Preview");
                	camera.setPreviewDisplay(surfaceHolder);
                	camera.startPreview();
				} 
				catch (IOException e)
				{
            	    Log.e(TAG, "Error:"+e);
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}
	};

	/**
	 * Autofocus is requested before each shot, but its result is not used.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
	{
		@Override
		public void onAutoFocus(boolean success, Camera camera)
		{
		}
	};

	/**
	 * For a 1080 by 1920 view, a 1920 by 1080 preview size fits exactly, and the largest fitting
	 * area wins. Returns null when no size fits.
	 */
	private static Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters)
	{
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes())
		{
			// Keep the largest size that fits within the view with width and height swapped.

			if ((size.width <= height) && (size.height <= width))
			{
				if (result == null)
					result = size;
				else
				{
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea)
						result = size;
				}
			}
		}
		return (result);
	}

	/**
	 * Writes FLASH_MODE_ON as a probe. A camera that reports a flash mode but rejects ON throws,
	 * and that counts as no flash. On success the original mode is written back. Uses the camera
	 * field, so it needs an open camera.
	 */
	protected boolean cameraHasFlash(Camera.Parameters p)
	{
		boolean hasFlash = false;
		String originalFlash = p.getFlashMode();
		if (originalFlash != null)
		{
			hasFlash = true;
			try
			{
				p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				camera.setParameters(p);
			}
			catch (Throwable e)
			{
				hasFlash = false;
			}
			if (hasFlash)
			{
				p.setFlashMode(originalFlash);
				camera.setParameters(p);
			}
		}
		return hasFlash;
	}
	
	/**
	 * Any mode other than on or auto, including an unknown string, is replaced with off. When the
	 * camera is null nothing changes, not even the icon.
	 */
	protected void setFlashMode(ImageButton b, String mode)
	{
		if (null != camera)
		{
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(mode);

			if (mode.equalsIgnoreCase("on"))
				b.setImageResource(R.drawable.flash_onbf);
			else if (mode.equalsIgnoreCase("auto"))
				b.setImageResource(R.drawable.flash_autobf);
			else
			{
				p.setFlashMode("off");
				b.setImageResource(R.drawable.flash_offbf);
			}
	
			// After toggling flash, reset focus mode, where the camera has it.
			if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(p);
		}
	}

	/**
	 * Picks the largest-area picture size but skips aspect ratios from 1.76 to 1.78. For example,
	 * 1920 by 1080 (1.7778) is rejected, while 4000 by 3000 (1.333) can win. Returns null when
	 * every size is rejected.
	 */
	private static Camera.Size getLargestPictureSize(Camera.Parameters parameters)
	{
		Camera.Size result = null;
		List<Camera.Size> cameraSizes = parameters.getSupportedPictureSizes();
		for (Camera.Size size : cameraSizes)
		{
			double aspect = (double)size.width / (double)size.height;

			if ((aspect >= 1.76) && (aspect <= 1.78))
				Log.i(TAG, "GetLargestPictureSize : Bad aspect ratio " + aspect + " size (" + size.width +"," + size.height +") rejected.");
			else
			{
				if (result == null)
					result = size;
				else
				{
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea)
						result = size;
				}
			}
		}
		return (result);
	}

	private void initPreview(int width, int height)
	{
		// Needs both an open camera and a surface; otherwise nothing is set up here.
		if ((camera != null) && (surfaceHolder.getSurface() != null))
		{
			try
			{
				camera.setPreviewDisplay(surfaceHolder);

				Camera.Parameters parameters = camera.getParameters();

				// The picture size is only applied when a fitting preview size also exists.

				Camera.Size size = getBestPreviewSize(width, height, parameters);
				Camera.Size pictureSize = getLargestPictureSize(parameters);
				
				if (parameters.isZoomSupported())
				{
					// This zoom reset reaches the camera only inside the size check below, because
					// setParameters is called only there.
					parameters.setZoom(0);
				}
				
				if ((null != size) && (null != pictureSize))
				{
					parameters.setPreviewSize(size.width, size.height);
					parameters.setPictureSize(pictureSize.width, pictureSize.height);
					parameters.setPictureFormat(ImageFormat.JPEG);
					camera.setParameters(parameters);
				}

				 
				camera.startPreview();
			}
			catch (Throwable t)
			{
				Log.e("ImageCaptureActivity-surfaceCallback", "Exception in setPreviewDisplay()", t);
				Toast.makeText(this, "Error setting up display.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Null data means no JPEG was produced, and an error dialog is shown instead of moving on.
	 */
	Camera.PictureCallback photoCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			if (data != null)
			{
				// The bytes are written to a file first, because ProcessPhoto works from a path.
				String filename = Util.outputToFile(".jpg",ImageCaptureActivity.this,data);
				ProcessPhoto(filename, rotationDegrees,getApplicationContext());
				Camera.Parameters p = camera.getParameters();				
				ArrayList<Pair<String,String>> preferences = new ArrayList<Pair<String,String>>();
				String flash = p.getFlashMode();
				// Saved under the same Flash key that onResume reads on its first pass, so the
				// next session starts with this mode.
				preferences.add(new Pair<String, String>(KIAMApplication.Prefs.Flash, flash));
				Util.setPreferences(ImageCaptureActivity.this, preferences);

				// automatically start the next screen.
				ImageEditingActivity.theFileName = filename;
				// Capture always opens the editor on perspective correction, using the corners
				// that ProcessPhoto just stored.
				ImageEditingActivity.screenToStart = ImageEditingActivity.ImageEditingScreen.PerspectiveCorrection;
				Intent i = new Intent(ImageCaptureActivity.this, ImageEditingActivity.class);
				startActivity(i);
				finish();
			}
			else
			{
				try
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(ImageCaptureActivity.this);
					final View dialogView = getLayoutInflater().inflate(R.layout.progress_dialog, null);
					TextView textView = (TextView) dialogView.findViewById(R.id.progressTextView);
					textView.setText(R.string.sending_document);
					Button cancelButton = (Button) dialogView.findViewById(R.id.progressCancel);
					cancelButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// progressDialog is a field so that this listener, created before the
							// dialog exists, can reach it.
							progressDialog.dismiss(); // dismiss the dialog, but not the activity.
						}
					});
					builder.setView(dialogView);
					progressDialog = builder.create();
					Util.setProgressDialogMessage(
						ImageCaptureActivity.this,
						progressDialog,
						R.string.error_reading_file,
						false);
					progressDialog.show();
				}
				catch (Throwable e)
				{
					Log.e(TAG, "Null Camera Data Error: " + e.getMessage());
				}
			}
		}
	};

	/*
	 *      Determine the corners of the document in the photo
	 *      and the base dimensions of the file.
	 */
	public static void ProcessPhoto(String filename, int rotationDegrees, Context context)
	{
		// A null filename skips detection, and basecorners and theFileDimensions keep whatever
		// they held.
		if (null != filename)
		{
			if (!isEmulator)
			{
				// Cleared first, so a failed detection leaves no stale corners.
				ImageEditingActivity.basecorners = null;
		        try
		        {
		            sdk documentSdk = new sdk();
		            // The SDK fills ten ints: x,y pairs for four corners in indices 0 to 7, then
		            // the file dimensions at 8 and 9. For example, corner 2 reads indices 4 and 5.
		            int[] docCoordinates = new int[10];
		            documentSdk.DocumentSelection(filename, docCoordinates, rotationDegrees);
		            ImageEditingActivity.basecorners = new PointF[4];
		            for (int i = 0; i < 4; i++)
		                ImageEditingActivity.basecorners[i] = new PointF(docCoordinates[i * 2], docCoordinates[(i * 2) + 1]);

	        		// Get the base dimensions of the file.
	                ImageEditingActivity.theFileDimensions = new PointF(docCoordinates[8], docCoordinates[9]);
		        }
		        catch (OutOfMemoryError e)
		        {
		        	String message = "ERROR: Out of memory exception : " + e.getMessage(); 
		        	Log.i(TAG, message);
			        Toast.makeText(context, "Out Of Memory", Toast.LENGTH_LONG).show();
		        }
		        catch (Throwable e)
		        {
		        	Log.e(TAG, "Error : " + e.getMessage());
		        }
			}
		}
	}

	public static int setCameraOrientation(Activity activity, int cameraId, android.hardware.Camera camera)
	{
		 android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		 android.hardware.Camera.getCameraInfo(cameraId, info);
		 android.hardware.Camera.Parameters params = camera.getParameters();
		 
	     int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

	     int angle = 0;
	     switch (rotation)
	     {
	         case Surface.ROTATION_0: angle = 0; break;
	         case Surface.ROTATION_90: angle = 90; break;
	         case Surface.ROTATION_180: angle = 180; break;
	         case Surface.ROTATION_270: angle = 270; break;
	     }

	     int result;
	     // Front camera: a sensor at 270 with the display at ROTATION_90 gives (270 + 90) % 360 =
	     // 0, and the mirror step gives (360 - 0) % 360 = 0.
	     if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
	     {
	         result = (info.orientation + angle) % 360;
	         result = (360 - result) % 360;  // compensate the mirror
	     }
	     else
	     {
	         // Back camera: adding 360 before the modulo keeps the result in 0 to 359. A sensor at
	         // 90 with the display at ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
	         result = (info.orientation - angle + 360) % 360;
	     }
	     camera.setDisplayOrientation(result);
	     // setRotation sets the rotation applied to captured JPEGs, so saved pictures match the
	     // display angle.
	     params.setRotation(result);
	     camera.setParameters(params);
	     return result;
	}

	/**
	 * Draws one horizontal line inset by a tenth of the canvas on each side; on a 1000 by 600
	 * canvas it runs from (100,60) to (900,60).
	 */
	public static class DrawingView extends View {
		
		private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		public DrawingView(Context context, AttributeSet attrs)
	    {
		  super(context, attrs);
		  
		  //set up the paint color
		  linePaint.setColor(0xFF28F228);
		  //describe how to draw
		  linePaint.setStyle(Paint.Style.STROKE);
		  //set the default line width
		  linePaint.setStrokeWidth(3);
		}
		
		 public void onDraw(Canvas c)
		 {
		 	int width = c.getWidth();
		 	int height = c.getHeight();
		 	int deltaX = width/10;
		 	int deltaY = height/10;
		  	c.drawLine(deltaX, deltaY,width-deltaX, deltaY, linePaint);
		}
	}

	private class ImageCaptureSurfaceOnTouchListener implements View.OnTouchListener
	{
		@Override
	    public boolean onTouch(View v, MotionEvent event)
	    {
	        // Only ACTION_DOWN returns true and so claims the gesture; other actions return false.
	        boolean result = false;
	        int action = event.getAction();
	        switch (action & MotionEvent.ACTION_MASK)
	        {
	            case MotionEvent.ACTION_DOWN:
	                	result = true;
	                	// Maps the touch onto the camera's -1000 to 1000 area space. A touch at
	                	// 3/4 of the width gives 0.75 * 2000 - 1000 = 500, so the box spans 450 to
	                	// 550.
	                	int focusX=(int)(((event.getX()/v.getWidth())*2000)-1000);// to be [-1000,1000]
	                	int focusY=(int)(((event.getY()/v.getHeight())*2000)-1000); // to be [-1000,1000]
	                	
	            		Rect rect = new Rect();
	                	// Near an edge the 100-unit box is pinned to the border, which keeps it
	                	// within the ±1000 bounds; focusX 980 gives 900 to 1000.
	                	if (focusX <= -950)
	                	{
	                		rect.left = -1000;
	                		rect.right = -900;
	                	}
	            		else if (focusX >= 950)
	            		{
	                		rect.left = 900;
	                		rect.right = 1000;
	            		}
	            		else
	            		{
	            			rect.left = focusX - 50;
	            			rect.right = focusX + 50;
	            		}

	                	if (focusY <= -950)
	                	{
	                		rect.top = -1000;
	                		rect.bottom = -900;
	                	}
	            		else if (focusY >= 950)
	            		{
	                		rect.top = 900;
	                		rect.bottom = 1000;
	            		}
	            		else
	            		{
	            			rect.top = focusY - 50;
	            			rect.bottom = focusY + 50;
	            		}

	        			// A weight of 1000 is the top of the weight range that Camera.Area
	        			// accepts.
	        			android.hardware.Camera.Area focusArea = new android.hardware.Camera.Area(rect, 1000);
	        			List<android.hardware.Camera.Area> areaList = new ArrayList<android.hardware.Camera.Area>();
	        			areaList.add(focusArea);
	        			// Without a camera, or on one that rejects focus areas, the touch does nothing.
	        			try
	        			{
		            		Camera.Parameters p = camera.getParameters();
		            		p.setFocusAreas(areaList);
		            	
		            		camera.setParameters(p);
	        			}
	        			catch (Throwable e)
	        			{
	        				Log.e(TAG, "Focus Error: " + e.getMessage());
	        			}
	                break;
	        }
	        return result;
	    }
	}
}
