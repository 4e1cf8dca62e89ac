/*
 * Base class for pages shown inside a NavigationActivity. On activity creation it builds an
 * ActionBarConfig through the overridable configureActionBar, fetches the activity's navigator,
 * and registers itself as the current page. It unregisters again on detach. Page transitions read
 * a static TransitionType that is shared by all pages. The animation listener resets that value to
 * Back and refreshes the action bar once the entering animation ends. Subclasses override the
 * no-op hooks (search, handleNavigation, visibility callbacks) to add their own behaviour.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.navigation.PageId;

public class PageFragment extends AppFragment
{
	public enum TransitionType
	{
		PopToHome,
		PushFromHome,
		PushFromCurrent,
		Back,
		None
	}

	/**
	 * Static, so the value set for one navigation applies to both the exiting and the entering
	 * page; null makes onCreateAnimation fall back to the default fragment animation.
	 */
	public static TransitionType transition;

	private NavigationController navigator;
	private PageId pageId;

	private ActionBarConfig toolbarBuilder;

	// Implementation

	private Animation createBackAnimation(int transit, boolean enter)
	{
		Animation animation;

		// Back animates only close transactions: the returning page slides in from the left and
		// the leaving one slides out to the right. Other transactions get a zero-length animation.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
		{
			if (enter)
			{
				animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
				animation.setAnimationListener(new AnimationEndListener());
			}
			else
			{
				animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
			}
		}
		else
		{
			// The listener is attached even without visible motion, so the transition reset and
			// the action bar refresh still run.
			animation = new NoOpAnimation();
			animation.setAnimationListener(new AnimationEndListener());
		}

		return animation;
	}

	private Animation createPopAnimation(int transit, boolean enter)
	{
		Animation animation;

		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
		{
			if (enter)
			{
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
				animation.setAnimationListener(new AnimationEndListener());
			}
			else
			{
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
			}
		}
		else
		{
			animation = new NoOpAnimation();
			animation.setAnimationListener(new AnimationEndListener());
		}

		return animation;
	}

	private Animation createPushAnimation(int transit, boolean enter)
	{
		Animation animation;

		// Unlike back and pop, a push with a non-open transaction gets a zero-length animation
		// with no listener, so no end callback runs for it.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
		{
			if (enter)
			{
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
				animation.setAnimationListener(new AnimationEndListener());
			}
			else
			{
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
			}
		}
		else
		{
			animation = new NoOpAnimation();
		}

		return animation;
	}

	public void setPageId(PageId pageId)
	{
		this.pageId = pageId;
	}

	public void clearFocus()
	{
		View view = getView();
		if (view != null)
		{
			View child = view.findFocus();
			if (child != null)
			{
				child.clearFocus();

				FrameLayout host = getContentHost();
				if (host != null)
					host.requestFocus();
			}
		}
	}

	public ActionBarConfig getToolbarBuilder()
	{
		return toolbarBuilder;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The config is built before the navigator lookup, so getToolbarBuilder is already set
		// when the current page is registered.
		toolbarBuilder = new ActionBarConfig();
		configureActionBar(toolbarBuilder);

		FragmentActivity activity = getActivity();
		// Pages can only live in a NavigationActivity; any other host fails fast with an
		// exception.
		if (activity instanceof NavigationActivity)
			navigator = ((NavigationActivity) activity).getNavigator();
		else
			throw new IllegalStateException("Application Page must be a child fragment of a Navigation Activity");

		if (navigator != null)
			navigator.setCurrentPage(this);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		// Returning null lets the fragment framework apply its own or no animation.
		if (transition == null)
			return null;

		Animation animation;

		switch (transition)
		{
			case PushFromHome:
			case PushFromCurrent:
				animation = createPushAnimation(transit, enter);
				break;

			case PopToHome:
				animation = createPopAnimation(transit, enter);
				break;

			case Back:
				animation = createBackAnimation(transit, enter);
				break;

			default:
				animation = new NoOpAnimation();
				animation.setAnimationListener(new AnimationEndListener());
				break;
		}

		return animation;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		// Clears the current page through the same navigator that setCurrentPage used, passing
		// this page.
		if (navigator != null)
			navigator.clearCurrentPage(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refreshActionBar(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Focus is dropped and handed to the content host before state is saved, so the saved
		// state does not record a focused child view.
		clearFocus();
		super.onSaveInstanceState(outState);
	}

	public void onVisibilityChanged(boolean isVisible)
	{
		// By default we don't need to do anything here.
	}

	public boolean search(String terms)
	{
		return false;
	}

	public void onPageHidden()
	{

	}

	public void onPageShown()
	{

	}

	// Implementation

	protected MainActivity getMainActivity()
	{
		FragmentActivity activity = getActivity();
		return (activity instanceof MainActivity) ? (MainActivity) getActivity() : null;
	}

	protected NavigationActivity getNavigationActivity()
	{
		FragmentActivity activity = getActivity();
		return (activity instanceof NavigationActivity) ? (NavigationActivity) getActivity() : null;
	}

	protected NavigationController getNavigator()
	{
		return navigator;
	}

	public PageId getPageId()
	{
		return pageId;
	}

	protected void reload()
	{
		refreshActionBar(true);
	}

	public void handleNavigation(NavigationRequest request)
	{
		// By default navigation continues at once; subclasses can override this to run work before
		// continuing.
		request.continueNavigation();
	}

	protected void refreshActionBar(boolean keepTitle)
	{
		// A fresh config is built on every refresh, so configureActionBar can reflect the page's
		// current state; the activity then redraws, keeping its title when keepTitle is true.
		toolbarBuilder = new ActionBarConfig();
		configureActionBar(toolbarBuilder);

		NavigationActivity activity = getNavigationActivity();
		if (activity != null)
			activity.updateActionBar(keepTitle);
	}

	protected void configureActionBar(ActionBarConfig builder)
	{
		// By default we don't need to set anything
		// here, so the method is empty.
	}

	// Nested Types

	private class AnimationEndListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// After any listened animation ends, the next transition defaults to Back until
			// navigation code sets another value.
			transition = TransitionType.Back;
			refreshActionBar(false);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	}

	private static class NoOpAnimation extends Animation
	{
		public NoOpAnimation()
		{
			// A zero duration means the animation ends at once, so its end callback fires without
			// visible motion.
			setDuration(0);
		}
	}
}
