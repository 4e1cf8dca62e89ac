package com.welviro.oetouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.provider.ProviderContract;
import com.welviro.oetouch.ui.BarcodeCaptureActivity;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.CachedTokenInfo;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.RestConfiguration;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Starts the program as the host does, behind the licence check: the stand-in server runs
 * in-process on an ephemeral port, the manifest's base-URL settings point at it, and a test seeds
 * what an earlier, accepted login left (the cached user, the licence check an hour ago, the chosen
 * ship-to) before Robolectric launches MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected StandInServer server;
    protected Application app;
    protected ActivityController<MainActivity> main;

    @Before
    public void startStandIn() throws Exception {
        resetStatics();
        server = StandInServer.start(0);
        app = RuntimeEnvironment.getApplication();
        android.os.Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString(RestConfiguration.PLATFORM_BASE_URL_KEY, server.baseUrl());
        metaData.putString("com.welviro.oetouch.YouTubeBaseURL", server.baseUrl());
    }

    @After
    public void stopStandIn() throws Exception {
        if (main != null) {
            main.pause().stop().destroy();
        }
        settle();
        server.stop();
        resetStatics();
    }

    /**
     * Leaves what an accepted login of this user left (the platform's answer to its sign-in as
     * the cached user, the licence checked an hour ago, the ship-to it chose), then starts
     * MainActivity and waits until the app's session is up.
     */
    protected MainActivity startAs(String username, String password, String shipToId) throws Exception {
        return startAs(username, password, shipToId, 1);
    }

    /** As startAs, with the licence checked hoursAgo. */
    protected MainActivity startAs(String username, String password, String shipToId, int hoursAgo) throws Exception {
        seedLogin(username, password, shipToId, hoursAgo);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> OETApplication.isInitialized(app));
        settle();
        return main.get();
    }

    /** The salesperson jsmith with the ship-to C1001 chosen. */
    protected MainActivity startAsSalesperson() throws Exception {
        return startAs("jsmith", "counter42", "C1001");
    }

    /** Seeds the login without starting anything; the licence was checked hoursAgo. */
    protected void seedLogin(String username, String password, String shipToId, int hoursAgo) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/login?domain=acme").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password="
                + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        NovoUser user;
        try (InputStream in = http.getInputStream()) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            user = mapper.readValue(in, NovoUser.class);
        }
        NovoSdk.getSessionManager().cacheObject(user);
        CachedTokenInfo token = new CachedTokenInfo();
        token.setAccountId("acct-acme");
        token.setSubscriberId(user.getSubscriberId());
        token.setCachedUserId(user.getUsername());
        token.setLicenseCheckDate(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo)));
        token.cache();
        if (shipToId != null) {
            ContentValues cv = new ContentValues();
            cv.put("sel_shipto", shipToId);
            cv.put("last_interaction", System.currentTimeMillis());
            app.getContentResolver().insert(ProviderContract.SessionSettingsContract.contentUri, cv);
        }
    }

    /** Taps the drawer row of that page, as a user does, and returns the page it opened. */
    protected <T extends Fragment> T openFromDrawer(PageId id) throws Exception {
        int rowId = main.get().getNavigator().getPageRegistry().findOptions(id).getViewId();
        NavigationView drawer = main.get().findViewById(R.id.nav_view);
        if (!drawer.getMenu().findItem(rowId).isVisible()) {
            fail("the drawer row of " + id + " is hidden");
        }
        drawer.getMenu().performIdentifierAction(rowId, 0);
        settle();
        return currentPage();
    }

    /** Opens a page as its drawer row does, and checks it is that page. */
    protected <T extends Fragment> T open(PageId id, Class<T> page) throws Exception {
        T opened = openFromDrawer(id);
        assertTrue(id + " opened " + opened, page.isInstance(opened));
        return opened;
    }

    /** Taps an item of the page's action bar menu, which must show it and handle it. */
    protected void clickMenu(int id) throws Exception {
        MainActivity activity = main.get();
        activity.invalidateOptionsMenu();
        settle();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        assertNotNull("menu item missing", item);
        assertTrue("menu item not handled", activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
        settle();
    }

    /** MainActivity's Back. */
    protected void back() throws Exception {
        main.get().onBackPressed();
        settle();
    }

    /** The page on top of MainActivity's page container. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T currentPage() {
        return (T) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Does the host's part for an activity the app started: launches it and returns it. */
    protected <A extends Activity> ActivityController<A> launchNext(Activity from, Class<A> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Does the host's part for a command the app sent to MainActivity (singleTop, on top): pauses
     * it, hands it the intent through onNewIntent and resumes it. Returns the intent.
     */
    protected Intent deliverToMain() {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
            fail("expected a command for MainActivity, got " + intent);
        }
        main.pause().newIntent(intent).resume();
        return intent;
    }

    /**
     * Does the host's part when an activity the app started finishes: pauses it, hands its result
     * to MainActivity, resumes MainActivity and destroys the finished one.
     */
    protected void returnToMain(ActivityController<? extends Activity> next) {
        Activity done = next.get();
        if (!done.isFinishing()) {
            fail(done.getClass().getSimpleName() + " did not finish");
        }
        next.pause();
        main.pause();
        if (shadowOf(done).getResultIntent() != null) {
            shadowOf(main.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                    shadowOf(done).getResultIntent());
        }
        main.resume();
        next.stop().destroy();
    }

    /** Waits until the app, after its background work, has started an activity from this one. */
    protected static void awaitStart(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
    }

    /** Waits for a message dialog other than previous to show (loading dialogs aside). */
    protected static AlertDialog nextMessage(Dialog previous) throws Exception {
        final Dialog[] shown = new Dialog[1];
        await(() -> (shown[0] = latestDialog()) != previous && shown[0] instanceof AlertDialog
                && !(shown[0] instanceof ProgressDialog) && shown[0].isShowing());
        return (AlertDialog) shown[0];
    }

    /** The camera's part: the scan the activity started comes back with the code. */
    protected static void scan(Activity from, String code) throws Exception {
        Intent scanner = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(from).receiveResult(scanner, Activity.RESULT_OK, new BarcodeResult(code).toIntent());
        settle();
    }

    /** The text of a message dialog. */
    protected static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /** What the stand-in keeps under the name (installations, analytics, accessRequests ...). */
    protected ArrayNode recorded(String name) {
        return ReflectionHelpers.callInstanceMethod(server, "list", ReflectionHelpers.ClassParameter.from(String.class, name));
    }

    /** The items the server keeps in the product group, each as "idxquantity ". */
    protected String groupItems(String groupId) throws Exception {
        StringBuilder items = new StringBuilder();
        for (ProductGroupItem item : new NovoRestCall<>(ObjectRequest.GET("/commerce/productgroups",
                ProductGroupItem.ProductGroupItemList.class).appendPathComponent(groupId).appendPathComponent("items"))
                .execute(app).result.getItems()) {
            items.append(item.getId()).append('x').append(item.getQuantity()).append(' ');
        }
        return items.toString();
    }

    /** Every visible text under the view, in order, one per line. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collectText(view, out);
        return out.toString();
    }

    /** Every visible text of a dialog, one per line. */
    protected static String dialogText(Dialog dialog) {
        return screenText(dialog.getWindow().getDecorView());
    }

    /** The text of every row of the list's adapter, laid out or not, in order. */
    public static String rowsText(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(screenText(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    /** Taps the row at the adapter position, as a user does. */
    protected static void tap(ListView list, int position) throws Exception {
        shadowOf(list).performItemClick(position);
        settle();
    }

    /** Taps the first row of the list that shows the text. */
    protected static void tapRow(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (screenText(list.getAdapter().getView(i, null, list)).contains(text)) {
                tap(list, i);
                return;
            }
        }
        fail("no row shows " + text + " in\n" + rowsText(list));
    }

    /** The visible view that shows the text or has it as its description, such as an action's item. */
    protected static View findText(View view, String text) {
        boolean shows = view instanceof TextView && text.contentEquals(((TextView) view).getText());
        if ((shows || text.contentEquals(String.valueOf(view.getContentDescription())))
                && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the view out on a tall screen, as a user scrolling through it sees it all, and returns it. */
    protected static <V extends View> V layOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
        return view;
    }

    private static void collectText(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                out.append('[').append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper, letting background calls finish, until the condition holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 750; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Lets background calls started by now finish, and their results reach the main looper. */
    protected static void settle() throws Exception {
        long start = System.currentTimeMillis();
        int quiet = 0;
        // At least half a second, then until the task pools have been idle for 100 ms (at most 10 s).
        while (System.currentTimeMillis() - start < 10000) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            quiet = busy(AsyncTask.THREAD_POOL_EXECUTOR) || busy(LOADER_POOL) ? 0 : quiet + 1;
            if (quiet >= 5 && System.currentTimeMillis() - start >= 500) {
                break;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The pool the support library's AsyncTaskLoader runs its loads on. */
    private static final Executor LOADER_POOL = ReflectionHelpers.getStaticField(
            ReflectionHelpers.loadClass(AppHarness.class.getClassLoader(), "android.support.v4.content.ModernAsyncTask"),
            "THREAD_POOL_EXECUTOR");

    private static boolean busy(Executor pool) {
        ThreadPoolExecutor threads = (ThreadPoolExecutor) pool;
        return threads.getActiveCount() > 0 || !threads.getQueue().isEmpty();
    }

    /** The app keeps its session in static fields: each test starts as a new process would. */
    private static void resetStatics() throws Exception {
        clear(com.welviro.sdk.SessionManager.class, "instance");
        clear(NovoUser.class, "currentUser");
        clear(com.welviro.sdk.ActivityAwareApplication.class, "loginScreenShown");
        clear(com.welviro.oetouch.managers.SessionManager.class, "session");
        clear(com.welviro.oetouch.managers.SessionManager.class, "listener");
        clear(com.welviro.oetouch.managers.SessionTimeout.class, "instance");
        clear(com.welviro.oetouch.managers.CartManager.class, "instance");
        clear(com.welviro.oetouch.managers.CartManager.class, "cartCount");
        clear(com.welviro.oetouch.ui.search.SearchController.class, "productsQuery");
        clear(com.welviro.oetouch.ui.search.SearchController.class, "ordersQuery");
        empty(IdRegistry.class, "ids");
        empty(android.support.v4.content.FileProvider.class, "sCache");
    }

    private static void empty(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof java.util.Map) {
            ((java.util.Map<?, ?>) value).clear();
        } else {
            ((java.util.Collection<?>) value).clear();
        }
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Class<?> t = field.getType();
        field.set(null, t == boolean.class ? false : t == int.class ? 0 : null);
    }
}
