package com.vallenor.documentimaging;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Thin Java wrapper over the kmdi native library. The public methods only check argument length
 * and forward to the private natives.
 */
public class sdk {
	private static final String TAG = "sdk";

	static {
		try {
			// A load failure is only logged, so the class still loads. Every native method below
			// then throws UnsatisfiedLinkError when called.
			System.loadLibrary("kmdi");
		} catch (Throwable ex) {
			Log.e(TAG, "ERROR: " + ex.getMessage());
		}
	}

	/**
	 * Locate document's corners in the captured image.
	 * 
	 * @param initialBitmap
	 *            the captured image.
	 * @param pointsData
	 *            points (x1, y1, x2, y2, ...)
	 * @param mode
	 *            not used.
	 */
	public void DocumentSelection(Bitmap initialBitmap, int[] pointsData,
			int mode) {
		// Fewer than 8 ints (four x,y pairs) leaves pointsData untouched. A null array throws
		// here.
		if (pointsData.length < 8) {
			return;
		}
		// mode is ignored. A null result from the native locator leaves pointsData as it was.
		int[] corners = DocumentLocate(initialBitmap);
		if (corners != null) {
			// Copy no more values than both arrays hold
			for (int i = 0; i < corners.length && i < pointsData.length; i++) {
				pointsData[i] = corners[i];
			}
		}
	}

	/**
	 * Locate document's corners in an image file.
	 * 
	 * @param fileName
	 *            the captured image file.
	 * @param pointsData
	 *            points (x1, y1, x2, y2, ...)
	 * @param rotation
	 *            rotation passed to the native locator.
	 */
	public void DocumentSelection(final String fileName, int[] pointsData,
			int rotation) {
		if (pointsData.length < 8) {
			return;
		}
		// Same contract as the Bitmap overload, except that rotation is handed to the native
		// locator.
		int[] corners = DocumentLocateFile(fileName, rotation);
		if (corners != null) {
			// Copy no more values than both arrays hold
			for (int i = 0; i < corners.length && i < pointsData.length; i++) {
				pointsData[i] = corners[i];
			}
		}
	}

	/**
	 * Not implemented; leaves size unchanged.
	 * 
	 * @param pointsData
	 *            points (x1, y1, x2, y2, ...)
	 * @param size
	 *            (width, height)
	 */
	public void DocumentSizeEstimation(int[] pointsData, int[] size) {
	}


	// Not implemented; always returns 0
	public int DocumentCorrection(int[] fromData, int[] toData, int width,
			int height, int[] pointsData) {
		return 0;
	}

	
	/**
	 * Perspective fix.
	 * 
	 * @param initialBitmap
	 *            the original image.
	 * @param pointsData
	 *            (x1, y1, x2, y2, ...)
	 * @return the resulting image.
	 */
	public Bitmap DocumentCorrection(Bitmap initialBitmap, int[] pointsData) {
		// The native result is returned as is, with no null check.
		return DocumentPerspectiveFix(initialBitmap, pointsData);
	}

	/**
	 * Perspective fix.
	 * 
	 * @param fromFile
	 *            the original image.
	 * @param toFile
	 *            the resulting image.
	 * @param pointsData
	 *            (x1, y1, x2, y2, ...)
	 */
	public void DocumentCorrection(final String fromFile, final String toFile,
			int[] pointsData) {
		DocumentPerspectiveFixFile(fromFile, toFile, pointsData);
	}

	
	/**
	 * Rotate image.
	 * 
	 * @param fromFile
	 *            the original image.
	 * @param toFile
	 *            the resulting image.
	 * @param angle
	 *            rotation passed to the native library.
	 */
	public void DocumentRotate(final String fromFile, final String toFile,
			int angle) {
		DocumentRotateFile(fromFile, toFile, angle);
	}

	
	/**
	 * Start a PDF document.
	 * 
	 * @return the value returned by the native library.
	 */
	public int StartPDFDocument() {
		// The native status code is passed through unchanged; this wrapper does not check it.
		return OpenPDFDocument();
	}

	/**
	 * Add an image to the PDF document.
	 * 
	 * @param imageFileName
	 *            the image to be added.
	 */
	public void AddImageToPDFDocument(final String imageFileName) {
		AddPageToPDFDocument(imageFileName);
	}
	
	
	public void SavePDFDocument(final String pdfFileName) {
		SaveAndClosePDFDocument(pdfFileName);
	}

	
	public void ConvertToJpg(String oldImage, String newImage) {
		convertIMGtoJPG(oldImage, newImage);
	}


	private native int[] DocumentLocate(Bitmap initialBitmap);

	private native int[] DocumentLocateFile(final String fromFile, int angle);

	private native void DocumentPerspectiveFixFile(final String fromFile,
			final String toFile, int[] pointsData);

	private native void DocumentRotateFile(final String fromFile,
			final String toFile, int angle);

	private native Bitmap DocumentPerspectiveFix(Bitmap initialBitmap,
			int[] pointsData);

	private native int OpenPDFDocument();

	private native void AddPageToPDFDocument(final String imageFileName);

	private native void SaveAndClosePDFDocument(final String pdfFileName);
	
	private native void convertIMGtoJPG(String oldImage, String newImage);

}
