/*
 * Checks under Robolectric that the created login screen holds the login and password fields and a
 * visible register button, and that clicking it starts RegisterActivity.
 */
package ru.weltarel.wolfy.tv.microimpuls.impuls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.RegisterActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityLaunchTest {
    @Test
    public void loginScreenShowsFieldsAndRegisterOpensRegistration() {
        // Only create() runs, without start or resume; the test relies on that being enough for
        // the views to be found and the click handler to work.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();

        assertNotNull(activity.findViewById(R.id.editTextLogin));
        assertNotNull(activity.findViewById(R.id.editTextPassword));
        View register = activity.findViewById(R.id.buttonRegister);
        assertEquals(View.VISIBLE, register.getVisibility());

        register.performClick();
        // getNextStartedActivity pops the intent the click recorded rather than launching it, so
        // only its target class name is compared.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }
}
