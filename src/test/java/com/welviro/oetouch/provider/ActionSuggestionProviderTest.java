package com.welviro.oetouch.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;

import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.RestConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActionSuggestionProviderTest {
    private static final String SUGGESTIONS = "content://com.welviro.oetouch.provider.suggestedActions/";
    private ContentResolver resolver;

    @Before
    public void withCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Robolectric.setupContentProvider(ActionSuggestionProvider.class, "com.welviro.oetouch.provider.suggestedActions");
        NovoSdk.init(app, new RestConfiguration(0));
        NovoUser.logOut();
        resolver = app.getContentResolver();
    }

    @Test
    public void searchDialogGetsTheActionsForItsPath() {
        assertEquals(List.of("com.welviro.oetouch.actions.scan_barcode", "com.welviro.oetouch.actions.advanced_search"),
            actions("orders/search_suggest_query/123", "suggest_intent_action"));
        // No signed-in salesperson: a customer session, so no comment row.
        assertEquals(List.of("com.welviro.actions.scan_barcode"), actions("products/search_suggest_query/abc", "suggest_intent_action"));

        NovoUser employee = new NovoUser();
        employee.setUserId("u1");
        employee.setUserType(NovoUser.UserType.Employee);
        NovoUser.logOut();
        NovoSdk.getSessionManager().cacheObject(employee);
        assertEquals(List.of("com.welviro.actions.scan_barcode", "com.welviro.actions.add_as_cmt"),
            actions("products/search_suggest_query/abc", "suggest_intent_action"));
        assertEquals("abc", actions("products/search_suggest_query/abc", "suggest_intent_data").get(1));
        assertEquals(1, actions("products/search_suggest_query", "suggest_intent_action").size());
    }

    private List<String> actions(String path, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.parse(SUGGESTIONS + path), null, null, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }
}
