/*
 * Robolectric tests that start the app the way the device launcher would and check the login page.
 * They cover the title bar and its menu button, and the offline button, which shows only once a
 * login is stored. They also check that the fields are filled from that stored login, and that the
 * sign-in check marks empty fields without opening a dialog. launch() is the shared entry point
 * and is also called from OnlineJobsTest. Native graphics mode lets the first test draw the
 * laid-out window into a real PNG.
 */
package com.vallenor.infoactivatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2: the login screen and its field check. Also the app's start (README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {

	/** Starts the manifest's launcher activity, as the device's launcher would. */
	static Activity launch() throws Exception {
		// The launch intent comes from the package manager, so the test follows whatever launcher
		// the manifest declares. asSubclass throws ClassCastException if that class is not an
		// Activity. setup() runs create, start and resume, so the views are laid out and measured
		// when it returns.
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	@Test
	public void launcherShowsLoginPageWithTitleBarAndNoOfflineButton() throws Exception {
		Activity activity = launch();
		// The launcher must be the login page, running inside the app's own KIAMApplication.
		assertTrue(activity instanceof LoginActivity);
		assertTrue(activity.getApplication() instanceof KIAMApplication);
		TextView title = (TextView) activity.findViewById(R.id.title_text);
		// The custom title bar's text must match the activity title.
		assertEquals(activity.getTitle().toString(), title.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_menu_button).getVisibility());
		// With no login stored yet, the offline button is hidden and the server field is empty.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_offline_button).getVisibility());
		assertEquals("", ((EditText) activity.findViewById(R.id.server)).getText().toString());

		// The screenshot the README names.
		View decor = activity.getWindow().getDecorView();
		// Width and height are nonzero only because setup() laid the window out; createBitmap
		// rejects a zero size.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// The result of mkdirs is ignored because the folder may already exist from an earlier
		// run.
		new File("target/screenshots").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screenshots/login.png");
		// PNG is lossless, so the quality argument of 100 has no effect.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void storedLoginFillsFieldsAndShowsOfflineButton() throws Exception {
		// A bare activity only supplies a Context, so the preferences are written before the
		// launcher activity starts and reads them.
		Activity prefsOwner = Robolectric.buildActivity(Activity.class).get();
		Util.setLoginPreferences(prefsOwner, "127.0.0.1:8080/sites/capture", "CORP\\anna", "secret", false);
		Activity activity = launch();
		assertEquals("127.0.0.1:8080/sites/capture", ((EditText) activity.findViewById(R.id.server)).getText().toString());
		assertEquals("CORP\\anna", ((EditText) activity.findViewById(R.id.user)).getText().toString());
		assertEquals("secret", ((EditText) activity.findViewById(R.id.password)).getText().toString());
		// A stored login is what makes the offline button appear.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_offline_button).getVisibility());
	}

	@Test
	public void signInWithEmptyFieldMarksFirstEmptyFieldAndSendsNothing() throws Exception {
		Activity activity = launch();
		EditText server = (EditText) activity.findViewById(R.id.server);
		EditText user = (EditText) activity.findViewById(R.id.user);
		EditText password = (EditText) activity.findViewById(R.id.password);
		server.setText("127.0.0.1:1/site");
		password.setText("secret");
		// The user field is left empty while the server and password are filled.
		activity.findViewById(R.id.sign_in_button).performClick();
		// Only the empty field gets the required-field error and the focus. No alert dialog means
		// no sign-in was started.
		assertEquals(activity.getString(R.string.error_field_required), user.getError().toString());
		assertTrue(user.hasFocus());
		assertNull(server.getError());
		assertNull(password.getError());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// All empty: the server field, the first on the page, takes the focus.
		server.setText("");
		password.setText("");
		activity.findViewById(R.id.sign_in_button).performClick();
		assertNotNull(server.getError());
		assertNotNull(password.getError());
		assertTrue(server.hasFocus());
		// With every field marked, still nothing is sent and no dialog opens.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
