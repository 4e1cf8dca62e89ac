/*
 * Hosts one PageFragment whose class name arrives in the "root_page" extra. The name is read from
 * the launching intent on first creation and from saved state after recreation, then the class is
 * instantiated by reflection, given the intent extras as arguments and shown as the navigator's
 * root page. A missing name or any failure while creating or showing the page finishes the
 * activity with RESULT_CANCELED.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.StringUtils;

public class BasicModalActivity extends NavigationActivity
{

	private String rootPage;

	@Override
	protected void onSetupActivity(Bundle savedInstanceState)
	{
		super.onSetupActivity(savedInstanceState);

		this.setContentView(R.layout.activity_main);

		Toolbar toolbar=(Toolbar)this.findViewById(R.id.app_toolbar);
		this.setSupportActionBar(toolbar);
		this.getNavigator().setContainerId(R.id.content_frame);

		if(savedInstanceState==null)
			this.rootPage=this.getIntent().getStringExtra("root_page");
		else
			this.rootPage=savedInstanceState.getString("root_page");

		if (StringUtils.isNullOrEmpty(this.rootPage))
		{
			this.setResult(AppCompatActivity.RESULT_CANCELED);
			this.finish();
			return;
		}

		try
		{
			// Needs a public no-argument constructor and a PageFragment subclass; a failed cast is
			// caught below like any other Throwable.
			PageFragment initial=(PageFragment)Class.forName(this.rootPage).newInstance();

			Bundle extras=this.getIntent().getExtras();
			// The whole extras bundle is passed on, including the root_page entry itself.
			if(extras!=null && extras.size()>0)
				initial.setArguments(extras);

			this.getNavigator().showRootPage(initial);
		}
		catch(Throwable exc)
		{
			this.setResult(AppCompatActivity.RESULT_CANCELED);
			this.finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving the name lets the page class be restored after recreation without relying on the
		// intent.
		if(this.rootPage!=null)
			outState.putString("root_page", this.rootPage);
	}
}
