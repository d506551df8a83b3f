/*
 * FragmentActivity counterpart of KIAMActivity: setContentView installs the same custom title bar,
 * hides the home button and opens a popup filled by KIAMActivity.CreateOptionsMenu, which
 * onCreateOptionsMenu also uses. Unlike KIAMActivity it has no custom title override or long-title
 * shrinking, and back navigation always falls back to the job list.
 */
package com.vallenor.infoactivatemobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.EmptyStackException;

/*
 * Wraps a derived fragment activity in a window with
 * a custom title bar.
 */
public class KIAMFragmentActivity extends FragmentActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    }
    @Override
    public void setContentView(int layoutResID) {
    // Requested before super.setContentView as Android requires; the title bar is only filled when
    // the request succeeds.
    boolean titled = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    super.setContentView(layoutResID);
    if (titled) {
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
    TextView title = (TextView) findViewById(R.id.title_text);
    title.setTextAppearance(this, R.style.windowTitleStyle);
    title.setText(getTitle());
    ImageButton ib = (ImageButton) findViewById(R.id.title_home_button);
    ib.setVisibility(View.INVISIBLE);
    ImageButton imb = (ImageButton) findViewById(R.id.title_menu_button);
    imb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            Menu m = popup.getMenu();
            KIAMActivity.CreateOptionsMenu(KIAMFragmentActivity.this, m);
            popup.show();              
        }   
        });
    }
    }
    /*
     *  Override on back pressed to use our own stack
     */
    @Override
    public void onBackPressed() {
    try
    {
    // A top entry equal to this class is skipped by a second pop; an empty stack at either pop
    // sends the user to JobListActivity instead.
    Class<?> c = KIAMApplication.backButtonStack.pop();
    if (c == this.getClass())
    c = KIAMApplication.backButtonStack.pop();
    Intent i = new Intent(getApplicationContext(), c);
    startActivity(i);
    finish();
    }
    catch (EmptyStackException e)
    {
    Intent i = new Intent(getApplicationContext(),
    JobListActivity.class);
    startActivity(i);
    finish();
    }
    }
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return KIAMActivity.CreateOptionsMenu(this, menu);
    }
}
