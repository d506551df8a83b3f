/*
 * Collects helpers shared across the app: unique file names in the app's files folder, one AES
 * cipher used both for encrypted app-private files and for the strings passed through CAMEncrypt
 * and CAMDecrypt, XML entity escaping, SharedPreferences access, progress dialog updates posted to
 * the UI thread, subsampled bitmap loading, and building one PDF. The PDF methods share the static
 * pdfDocument, so they must be called as openPDF, then addToPDF per image, then closePDF, one PDF
 * at a time.
 */
package com.vallenor.infoactivatemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.vallenor.documentimaging.sdk;

/**
 * Shared helpers: file names, the app's cipher for job files and licence data, XML escaping,
 * preferences, progress dialog text, bitmap loading and PDF building.
 */
public class Util {
	private static final String TAG = "Util";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	// The PDF being built between openPDF and closePDF.
	private static sdk pdfDocument = null;

	/**
	 * The local time as yyyyMMddHHmmss.
	 */
	public static String getDateFormattedString() {
		// One-second resolution, so names made within the same second rely on the counter in
		// getNewFileName.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/**
	 * An absolute path in the app's files folder that no file has yet, ending in ext.
	 */
	public static String getNewFileName(String ext, Context context) {
		String stamp = getDateFormattedString();
		// The counter starts at 0 and stops at the first free name: if stamp_0.jpg and stamp_1.jpg
		// exist, stamp_2.jpg is returned. The file is only checked for, not created.
		for (int n = 0; ; n++) {
			File f = new File(context.getFilesDir(), stamp + "_" + n + ext);
			if (!f.exists())
				return f.getAbsolutePath();
		}
	}

	/**
	 * A new file name for the PDF that is uploaded.
	 */
	public static String getNewFileName(Context context) {
		return getNewFileName(".pdf", context);
	}

	/**
	 * Writes the bytes to a new file and returns its path, or null if writing fails.
	 */
	public static String outputToFile(String ext, Context context, byte[] data) {
		String fileName = getNewFileName(ext, context);
		try {
			FileOutputStream out = new FileOutputStream(fileName);
			out.write(data);
			out.close();
			return fileName;
		} catch (Throwable e) {
			Log.e(TAG, "outputToFile: " + e.getMessage());
			return null;
		}
	}

	private static Cipher getCipher(int mode) throws Exception {
		// Key and IV both come from one SHA-256 digest of a fixed class name: the first 16 bytes
		// are the AES-128 key, the last 16 the IV. Every call builds the same cipher, so renaming
		// or moving BuildConfig's package would leave existing encrypted files and stored strings
		// unreadable.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(BuildConfig.class.getName().getBytes(UTF8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(digest, 16, 16));
		return cipher;
	}

	/**
	 * An app-private file of that name, written through the app's cipher.
	 */
	public static OutputStream getEncryptedOutputStream(String name, Context context) throws Exception {
		// MODE_PRIVATE replaces any file of that name. The caller must close the stream so the
		// final padded block is written; otherwise the file cannot be decrypted.
		return new CipherOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE), getCipher(Cipher.ENCRYPT_MODE));
	}

	/**
	 * The app-private file of that name, read through the app's cipher; null if it cannot be
	 * opened.
	 */
	public static InputStream getDecryptedInputStream(String name, Context context) {
		try {
			// Only failures to open are caught here; a wrong or truncated file shows up only while
			// the stream is read.
			return new CipherInputStream(context.openFileInput(name), getCipher(Cipher.DECRYPT_MODE));
		} catch (Exception e) {
			Log.e(TAG, "getDecryptedInputStream: " + e.getMessage());
			return null;
		}
	}

	public static String CAMEncrypt(String text) {
		try {
			// An empty result only means failure: even empty text encrypts to one padded 16-byte
			// block, 24 Base64 characters. NO_WRAP keeps the result on one line, which
			// CAMDecrypt's DEFAULT decoding accepts.
			return Base64.encodeToString(getCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(TAG, "CAMEncrypt: " + e.getMessage());
			return "";
		}
	}

	public static String CAMDecrypt(String text) {
		try {
			// Bad Base64 or bad padding gives "", the same result as decrypting an encrypted empty
			// string.
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT)), UTF8);
		} catch (Exception e) {
			Log.e(TAG, "CAMDecrypt: " + e.getMessage());
			return "";
		}
	}

	public static String convertToAmpersandSafety(String s) {
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again: "a<b & c" gives "a&lt;b &amp; c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static String unconvertFromAmpersandSafety(String s) {
		// "&amp;" is replaced last so escaped text is not decoded twice: "&amp;lt;" becomes
		// "&lt;", not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	public static String printStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Replaces {0}, {1}... by the values.
	 */
	public static String stringMultiReplace(String s, String[] values) {
		// Placeholders count from {0}, unlike HttpHelper.substituteEnvelopeParameters, which
		// starts at %1%.
		for (int i = 0; i < values.length; i++)
			s = s.replace("{" + i + "}", values[i]);
		return s;
	}

	public static void setProgressDialogMessage(Activity activity, AlertDialog dialog, int resId, boolean showProgress) {
		setProgressDialogMessage(activity, dialog, activity.getString(resId), showProgress);
	}

	/**
	 * Puts the text into the dialog's progressTextView on the UI thread, and shows or hides its
	 * progress bar. Posted even from the UI thread, so that a show() that follows in the same
	 * step has made the dialog's views first.
	 */
	public static void setProgressDialogMessage(Activity activity, final AlertDialog dialog, final String message, final boolean showProgress) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The views are looked up when the runnable runs; if the dialog does not have
				// them, that part is skipped.
				TextView text = (TextView) dialog.findViewById(R.id.progressTextView);
				if (text != null)
					text.setText(message);
				View progress = dialog.findViewById(R.id.progressProgressBar);
				if (progress != null)
					progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
			}
		});
	}

	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(KIAMApplication.Prefs.File, Context.MODE_PRIVATE);
	}

	/**
	 * @return server, user, password and the offline flag ("true" or "false").
	 */
	public static String[] getStoredLoginPreferences(Context context) {
		SharedPreferences sp = getSharedPreferences(context);
		// Callers read the result by index: 0 server, 1 user, 2 password, 3 the offline flag kept
		// under FirstTimeKey. Missing keys give null, except the flag, which defaults to "false".
		return new String[] { sp.getString(KIAMApplication.Prefs.ServerKey, null), sp.getString(KIAMApplication.Prefs.UserKey, null),
				sp.getString(KIAMApplication.Prefs.PasswordKey, null), sp.getString(KIAMApplication.Prefs.FirstTimeKey, "false") };
	}

	public static void setLoginPreferences(Activity activity, String server, String user, String password, boolean offline) {
		// commit() writes before returning, so a read straight afterwards sees the new values. The
		// password is stored as given.
		getSharedPreferences(activity).edit()
			.putString(KIAMApplication.Prefs.ServerKey, server)
			.putString(KIAMApplication.Prefs.UserKey, user)
			.putString(KIAMApplication.Prefs.PasswordKey, password)
			.putString(KIAMApplication.Prefs.FirstTimeKey, String.valueOf(offline))
			.commit();
	}

	public static ArrayList<Pair<String, String>> getPreferences(Context context, String[] keys) {
		SharedPreferences sp = getSharedPreferences(context);
		ArrayList<Pair<String, String>> prefs = new ArrayList<Pair<String, String>>();
		for (String key : keys)
			prefs.add(new Pair<String, String>(key, sp.getString(key, null)));
		return prefs;
	}

	public static void setPreferences(Context context, ArrayList<Pair<String, String>> prefs) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		for (Pair<String, String> pref : prefs)
			editor.putString(pref.first, pref.second);
		editor.commit();
	}

	public static class LoadBitmapParams {
		public String path;
		/**
		 * Passed to BitmapFactory as inSampleSize: 4 decodes a quarter of the width and height.
		 */
		public int scale = 1;
		// When set, scale becomes the smallest power of two that fits the image in it.
		public Point screenSize = null;

		public LoadBitmapParams(String path) {
			this.path = path;
		}

		public LoadBitmapParams(String path, int scale) {
			this.path = path;
			this.scale = scale;
		}
	}

	/**
	 * Decodes the file subsampled by params.scale, or fitted to params.screenSize, and writes the
	 * factor used back into params.scale. Null if the file cannot be decoded.
	 */
	public static Bitmap loadBitmapFromFile(LoadBitmapParams params) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (params.screenSize != null) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(params.path, options);
			params.scale = 1;
			// Example: a 3000x4000 image on a 1080x1920 screen gives 1 (3000 > 1080), then 2 (1500
			// > 1080), then 4 (750 and 1000 fit), so scale ends at 4.
			while (options.outWidth / params.scale > params.screenSize.x || options.outHeight / params.scale > params.screenSize.y)
				params.scale *= 2;
			options.inJustDecodeBounds = false;
		}
		options.inSampleSize = params.scale;
		return BitmapFactory.decodeFile(params.path, options);
	}

	public static Bitmap loadBitmapFromFile(String path, Context context) {
		LoadBitmapParams params = new LoadBitmapParams(path);
		// Uses the display's current pixel size, so the factor depends on the orientation at the
		// time of the call.
		params.screenSize = new Point(context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
		return loadBitmapFromFile(params);
	}

	public static void openPDF(String pdf) {
		// Replaces any document already in progress.
		pdfDocument = new sdk();
		pdfDocument.StartPDFDocument();
	}

	public static void addToPDF(String image) {
		// Must follow openPDF; pdfDocument is null before it and after closePDF.
		pdfDocument.AddImageToPDFDocument(image);
	}

	public static void closePDF(String pdf) {
		// The document is saved to the path given here, then cleared so the next PDF starts from
		// openPDF.
		pdfDocument.SavePDFDocument(pdf);
		pdfDocument = null;
	}
}
