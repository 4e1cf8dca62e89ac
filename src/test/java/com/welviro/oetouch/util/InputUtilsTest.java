/*
 * Checks that InputUtils.configureInputs applies the all-caps preference to a text field when the
 * session user is an employee. The preference is read when a field is configured, not when text is
 * typed, so the field configured before the flag was set keeps lower case.
 */
package com.welviro.oetouch.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.widget.EditText;

import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.RestConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputUtilsTest {

    @Test
    public void theAllCapsSettingCapitalizesASalespersonsInputs() {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK is started and any earlier user is logged out, so the cached employee becomes
        // the only session user.
        NovoSdk.init(app, new RestConfiguration(0));
        NovoUser.logOut();
        NovoUser employee = new NovoUser();
        employee.setUserId("u1");
        employee.setUserType(NovoUser.UserType.Employee);
        NovoSdk.getSessionManager().cacheObject(employee);

        EditText plain = new EditText(app);
        InputUtils.configureInputs(app, plain);
        // commit writes the flag at once, before the second field is configured.
        app.getSharedPreferences("com.goinovo.oetouch.prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("all.caps.property", true).commit();
        EditText caps = new EditText(app);
        InputUtils.configureInputs(app, caps);
        plain.setText("po 12a");
        caps.setText("po 12a");
        assertEquals("po 12a", plain.getText().toString());
        assertEquals("PO 12A", caps.getText().toString());
    }
}
