package com.vallenor.stubs.imaging;

/*
 * Stand-in for the device camera. Robolectric's ShadowCamera gives the camera itself (cameras
 * registered with ShadowCamera.addCameraInfo, parameters, preview, auto focus) but ignores the
 * four-argument takePicture. This shadow takes the picture: the JPEG bytes a run hands in with
 * setPicture reach the jpeg callback on the main looper, as a camera delivers them after
 * takePicture returns. With no picture set the callback gets null, as when a camera fails.
 */

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
	private static byte[] picture = null;

	@RealObject
	private Camera camera;

	/** The JPEG the camera gives for the pictures taken from now on (static: set null when done). */
	public static void setPicture(byte[] jpeg) {
		picture = jpeg;
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
		final byte[] data = picture == null ? null : picture.clone();
		// A camera stops its preview to take the picture.
		stopPreview();
		// Raw and postview are ignored here, whereas Android's Camera calls a given raw callback,
		// with null data when no raw buffer is available.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(data, camera);
				}
			}
		});
	}
}
