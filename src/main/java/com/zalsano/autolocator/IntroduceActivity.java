package com.zalsano.autolocator;

import android.os.Bundle;
import android.view.View;

import com.zalsano.autolocator.utils.Utils;

/**
 * Introduction on the first launch: the tutorial pages with a start button that goes on as the
 * splash would, to MainTabActivity when a locator is bound and to ConnectAutoLocatorActivity
 * otherwise.
 */
public class IntroduceActivity extends ToturialActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View start = findViewById(R.id.btn_introduce_start);
		start.setVisibility(View.VISIBLE);
		start.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() != R.id.btn_introduce_start)
		{
			super.onClick(view);
			return;
		}
		AutoApp app = (AutoApp) getApplication();
		if (app.isBinded())
			Utils.entry(this, MainTabActivity.class);
		else
			Utils.entry(this, ConnectAutoLocatorActivity.class);
		finish();
	}
}
