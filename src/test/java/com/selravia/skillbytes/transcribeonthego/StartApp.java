package com.selravia.skillbytes.transcribeonthego;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, against the stand-in server, and prints what the screen
 * shows: the login screen, or with -Demail=... -Dpassword=... the main screen after logging in.
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity screen;
        if (System.getProperty("email") != null) {
            final Activity main = AppTestHelper.login(System.getProperty("email"), System.getProperty("password"));
            AppTestHelper.waitFor(() -> ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter() != null);
            screen = main;
        } else {
            screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        }
        shadowOf(getMainLooper()).idle();
        System.out.println("=== " + screen.getClass().getSimpleName() + " shows:");
        print(screen.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
