package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.oetouch.ui.navigation.NavigationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The page host: BasicModalActivity shows the page named in its intent with the page's action bar,
 * and Back asks the page before it leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class PageHostTest {

    public static class TestPage extends PageFragment {
        static boolean stay;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
            return inflatePage(inflater, container, R.layout.simple_list, R.id.content_host);
        }

        @Override
        protected void configureActionBar(ActionBarConfig config) {
            config.setTitle("Test page");
        }

        @Override
        public void handleNavigation(NavigationRequest request) {
            if (stay) {
                request.cancelNavigation();
            } else {
                request.continueNavigation();
            }
        }
    }

    private BasicModalActivity start() {
        Intent intent = CommunicationIntents.buildBasicModalIntent(
                org.robolectric.RuntimeEnvironment.getApplication(), TestPage.class);
        ActivityController<BasicModalActivity> controller =
                Robolectric.buildActivity(BasicModalActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @Test
    public void showsThePageAndBackAsksIt() {
        TestPage.stay = true;
        BasicModalActivity activity = start();
        PageFragment page = activity.getNavigator().getCurrentPage();
        assertTrue(page instanceof TestPage);
        assertSame(page.getContentHost(), page.getView());
        assertEquals("Test page", activity.getSupportActionBar().getTitle().toString());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        TestPage.stay = false;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
