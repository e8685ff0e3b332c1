/*
 * Robolectric tests for logging in and changing the password, through AppTestHelper. login waits
 * for the intent that starts MainActivity, and the profile is then read from the
 * "PaperFreeContracts" preferences. changePassword resets toasts, opens the change screen from the
 * menu, fills the three fields and submits. Local checks answer at once, while server answers need
 * waitForToast. The changed-password test sets the admin password back, since the other tests log
 * in with it.
 */
package com.selravia.skillbytes.transcribeonthego;

import android.content.Context;
import android.content.SharedPreferences;


import com.selravia.skillbytes.transcribeonthego.activities.LoginActivity;
import com.selravia.skillbytes.transcribeonthego.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.selravia.skillbytes.transcribeonthego.AppTestHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginStoresProfileAndStartsMain() {
        MainActivity main = login(MEMBER, "member123");
        SharedPreferences prefs = main.getSharedPreferences("PaperFreeContracts", Context.MODE_PRIVATE);
        assertEquals(MEMBER, prefs.getString("email", null));
        // The member's profile names the admin who added them, a 30-second transcription allowance
        // and the favourite template IDs as a comma list.
        assertEquals(ADMIN, prefs.getString("addedBy", null));
        assertEquals("30", prefs.getString("medTransRemSeconds", null));
        assertEquals("3,12", prefs.getString("favTempIds", null));
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() {
        LoginActivity login = submitLogin(ADMIN, "");
        // The toast is read without waiting, because the empty password is refused before any
        // request.
        assertEquals("Email and password are required!", ShadowToast.getTextOfLatestToast());
        login = submitLogin(ADMIN, "wrong");
        // The wrong password needs the server's answer, so the toast is waited for.
        waitForToast("Login failed, please check your email and password!");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        changePassword(login(ADMIN, "admin123"), "admin123", "changed1", "changed1");
        waitForToast("Successfully changed your password!");
        // The new password logs in; it is then set back for the other tests, the user leaving
        // the screen before the answer comes, and the old one logs in again.
        MainActivity main = login(ADMIN, "changed1");
        changePassword(main, "changed1", "admin123", "admin123");
        ShadowDialog.getLatestDialog().cancel();
        main.getOnBackPressedDispatcher().onBackPressed();
        // waitForAnswers lets the reset request finish while its callback stays queued. idle then
        // runs that callback after the screen has gone, which must not crash.
        waitForAnswers();
        shadowOf(getMainLooper()).idle();
        // Logging in with the old password proves that the reset reached the server.
        login(ADMIN, "admin123");
    }

    @Test
    public void repeatThatDoesNotMatchAndServerErrorAreRefused() throws Exception {
        final MainActivity main = login(ADMIN, "admin123");
        changePassword(main, "admin123", "changed1", "changed2");
        // The mismatch is caught locally, so the toast is already there.
        assertEquals("Password doesn't match!", ShadowToast.getTextOfLatestToast());
        type(main, R.id.newPasswordAgain, "changed1");
        // Only the changePassword request gets a 500 and other requests go on as usual. The
        // failure toast must then show.
        whileServerAnswers("changePassword", 500, () -> {
            click(main, R.id.btn_changePassword);
            waitForToast("Couldn't change your password, please try again!");
        });
    }

    private static void changePassword(MainActivity main, String current, String password, String again) {
        // Clearing old toasts keeps an earlier one from satisfying the next wait.
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.action_change_password);
        fragment(main, "ChangePasswordFragment");
        type(main, R.id.currentPassword, current);
        type(main, R.id.newPassword, password);
        type(main, R.id.newPasswordAgain, again);
        click(main, R.id.btn_changePassword);
    }
}
