/*
 * Base activity giving subclasses a custom title bar, a shared menu and stack-driven back
 * navigation. Its setContentView requests the custom title feature, fills in the title, hides the
 * home button and wires the title's menu button to a popup built by CreateOptionsMenu, the same
 * method that fills the options menu. Each menu item gets a listener that holds the activity it
 * starts from or finishes. onBackPressed pops classes from KIAMApplication.backButtonStack and
 * falls back to the job list or the home screen when the stack runs out.
 */
package com.vallenor.infoactivatemobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.EmptyStackException;

public class KIAMActivity extends Activity {
	private static final String TAG = "KIAMActivity";
    /**
     * Holds the most recently built About dialog; it is static so the dialog's cancel button
     * listener can reach it, and each new About dialog replaces it.
     */
    static AlertDialog dialog = null;
    private String customTitle = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    @Override
    public void setContentView(int layoutResID) {
    	// Must run before super.setContentView, since Android rejects feature requests once
    	// content is set; on a false return the window lacks the custom title and no title bar
    	// setup follows.
    	boolean titled = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.setContentView(layoutResID);
        if (titled) {
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        	if (customTitle != null)
        		setTitle(customTitle);
        	else
        		setTitle(getTitle());
        	setHomeButton();
        	setMenu(this, (ImageButton) findViewById(R.id.title_menu_button));
        }
    }
    
    public void setCustomTitle(String title)
    {
    	customTitle = title;
    }
    
    @Override
    public void setTitle(CharSequence text) {
    	super.setTitle(text);
    	// Null before the custom title layout is installed, e.g. when setTitle runs before
    	// setContentView; the text then only goes to the base class.
    	TextView title = (TextView) findViewById(R.id.title_text);
    	if (title != null) {
    		title.setTextAppearance(this, R.style.windowTitleStyle);
    		// The style is applied first so the explicit size wins; a 25-character title drops to
    		// size 20, while a 19-character one keeps the style's size.
    		if(text.length()>19){
    			title.setTextSize(20);
    		}
    		title.setText(text);
    	}
    }
   
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	return CreateOptionsMenu(this, menu);
    }

    public static void setMenu(final Activity activity, ImageButton v)
    {
    	KIAMOnMenuClickListener komcl = new KIAMOnMenuClickListener(activity);
    	v.setOnClickListener(komcl);
    }
    
    public static class KIAMOnMenuClickListener implements View.OnClickListener
    {
    	// The associated activity
    	Activity _activity = null;

    	public KIAMOnMenuClickListener(Activity activity)
    	{
    		super();
    		_activity = activity;
    	}

    	@Override
    	public void onClick(View v) {        
    		PopupMenu popup = new PopupMenu(v.getContext(), v);
    		Menu m = popup.getMenu();
    		CreateOptionsMenu(_activity, m);
			popup.show();  		   		    		    	
    	}   
    }

    /**
     * Exact class checks mean a subclass of LoginActivity or JobListActivity is treated like any
     * other activity. Returning true lets the options menu be displayed.
     */
    public static boolean CreateOptionsMenu(final Activity activity, final Menu menu)
    {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.activity_main_menu, menu);

		// Hook the logout menu item using an OnMenuItemClickListener
		MenuItem item = menu.findItem(R.id.menuRemoveCredentials);
		LogoutOnMenuItemClickListener lomicl = new LogoutOnMenuItemClickListener(activity);
		item.setOnMenuItemClickListener(lomicl);
		// On the login screen this item clears the form instead, so its label changes to match.
		if (activity.getClass() == LoginActivity.class)
		{
			item.setTitle(activity.getText(R.string.login_clear_fields));
		}

		// Hook the about menu item using an OnMenuItemClickListener
		item = menu.findItem(R.id.menuAbout);
		AboutOnMenuItemClickListener aomicl = new AboutOnMenuItemClickListener(activity);
		item.setOnMenuItemClickListener(aomicl);

		// Hook the home menu item using an OnMenuItemClickListener
		item = menu.findItem(R.id.menu_home);
	// remove menu item for jobs and login pages
		if ((activity.getClass() != JobListActivity.class) &&
				(activity.getClass() != LoginActivity.class)){ 
			HomeOnMenuItemClickListener homicl = new HomeOnMenuItemClickListener(activity);
			item.setOnMenuItemClickListener(homicl);
		}
		else {
			// The home item only opens JobListActivity, so on the job list and login screens it is
			// removed rather than left without a listener.
			menu.removeItem(item.getItemId());
		}
		return true;  

    }
    /*
     * A Menu item click listener for logging out.
     * Basically, user should be taken to the login form and the
     * credentials should be cleared.
     */
	public static class LogoutOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		// The associated activity
		Activity _activity = null;

		public LogoutOnMenuItemClickListener(Activity activity)
		{
			super();
			_activity = activity;
		}

		@Override
		public boolean onMenuItemClick(final MenuItem item) {
			// Away from the login screen, logout opens LoginActivity and finishes this one; on the
			// login screen the stored preferences and the visible fields are cleared in place.
			if (_activity.getClass() != LoginActivity.class)
			{
				Intent i = new Intent(_activity.getApplicationContext(),
						LoginActivity.class);
				_activity.startActivity(i);            	
				_activity.finish();
			}
			else
			{
				clearLoginPreferences(_activity);
				((LoginActivity)_activity).clearFields();
			}
			return true;
		}
	}
	
	public static void clearLoginPreferences(final Activity activity)
	{
		Util.setLoginPreferences(activity, "", "", "",false);		
	}

	public static class AboutOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		// The associated activity
		Activity _activity = null;
		public AboutOnMenuItemClickListener(Activity activity)
		{
			super();
			_activity = activity;
		}

		@Override
		public boolean onMenuItemClick(final MenuItem item) {

			PackageInfo pinfo = null;
			try {
				pinfo =_activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				// A failed version lookup is only logged; pinfo stays null and the version view
				// keeps its layout text.
				Log.e(TAG,"Error ... Could not find package name");
			}		

			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			View v = _activity.getLayoutInflater().inflate(R.layout.about_dialog, null);

			TextView tv = (TextView)v.findViewById(R.id.aboutTextView2);
			if (pinfo != null)
				tv.setText(pinfo.versionName);
			TextView tv1 = (TextView)v.findViewById(R.id.aboutHelpLink);
			tv1.setMovementMethod(LinkMovementMethod.getInstance());
			tv1.setClickable(true);
			Button b = (Button)v.findViewById(R.id.aboutCancel);
			b.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the static field, which is assigned below before show(), so it holds
					// this dialog by the time the button can be clicked.
					dialog.cancel();
				}
			}); 

			builder.setView(v);

			dialog = builder.create();
			dialog.show();
			return true;	
		}
	}

	public static class HomeOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

		// The associated activity
		Activity _activity = null;
		public HomeOnMenuItemClickListener(Activity activity)
		{
			super();
			_activity = activity;
		}

		@Override
		public boolean onMenuItemClick(final MenuItem item) {

			Intent i = new Intent(_activity.getApplicationContext(),
					JobListActivity.class);
			_activity.startActivity(i);
			_activity.finish();
			return true;
		}
	}


	protected void setHomeButton()
	{
		ImageButton ib = (ImageButton) findViewById(R.id.title_home_button);
		// INVISIBLE keeps the button's space, so the title layout does not shift.
		ib.setVisibility(View.INVISIBLE);
	}

	/*
	 *  Override on back pressed to use our own stack
	 */
	@Override
	public void onBackPressed() {
		try
		{
			// If the top entry is this activity's own class it is discarded and the next one used.
			// A pop on an empty stack, including the second pop, throws and lands in the catch
			// block.
			Class<?> c = KIAMApplication.backButtonStack.pop();
			if (c == this.getClass())
				c = KIAMApplication.backButtonStack.pop();
			Intent i = new Intent(getApplicationContext(), c);
			startActivity(i);
			finish();
		}
		catch (EmptyStackException e)
		{
			// With no history, other screens return to the job list, while the job list and login
			// screens open the home screen and finish.
			if ((getClass() != JobListActivity.class )&&
					(getClass() != LoginActivity.class )){
				Intent i = new Intent(getApplicationContext(),
						JobListActivity.class);
				startActivity(i);
				finish();
			}
			else{
				//close app
				{
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
			}

		}
	}
}
