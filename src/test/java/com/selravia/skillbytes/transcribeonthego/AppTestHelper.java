package com.selravia.skillbytes.transcribeonthego;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.activities.LoginActivity;
import com.selravia.skillbytes.transcribeonthego.activities.MainActivity;
import com.selravia.skillbytes.transcribeonthego.api.APIClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would, waiting on the main looper for the stand-in's answers. */
public final class AppTestHelper {
    public static final String ADMIN = "admin@example.com", MEMBER = "member@example.com";

    private AppTestHelper() {
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }

    /** Waits until the server has answered every request, leaving the app's callbacks queued. */
    public static void waitForAnswers() throws Exception {
        Field field = APIClient.class.getDeclaredField("client");
        field.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) field.get(null)).dispatcher();
        long end = System.currentTimeMillis() + 10000;
        while (dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Runs the steps while this request is answered with the HTTP status, not by the stand-in. */
    public static void whileServerAnswers(final String request, final int code, Runnable steps) throws Exception {
        Field field = APIClient.class.getDeclaredField("retrofit");
        field.setAccessible(true);
        Retrofit retrofit = APIClient.getClient();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain ->
                request.equals(chain.request().url().queryParameter("rquest"))
                        ? new okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(code).message("Server Error").body(ResponseBody.create(null, "")).build()
                        : chain.proceed(chain.request())).build();
        field.set(null, retrofit.newBuilder().client(client).build());
        try {
            steps.run();
        } finally {
            field.set(null, retrofit);
        }
    }

    /** Waits until a toast with this text shows. */
    public static void waitForToast(final String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Launches LoginActivity and sends the login form. */
    public static LoginActivity submitLogin(String email, String password) {
        ShadowToast.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        return login;
    }

    /** Logs in and opens MainActivity from the intent that the login starts, the microphone allowed. */
    public static MainActivity login(String email, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final LoginActivity login = submitLogin(email, password);
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** The fragment under this tag, once its view is there. */
    public static Fragment fragment(final FragmentActivity activity, final String tag) {
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Logs in as the member, opens the search screen from the menu, checks that an empty keyword is
     * refused, then searches for the keyword and returns the list of results.
     */
    public static RecyclerView searchAsMember(int menuItem, String tag, String keyword) {
        MainActivity main = login(MEMBER, "member123");
        shadowOf(main).clickMenuItem(menuItem);
        fragment(main, tag);
        click(main, R.id.btn_search);
        assertEquals("Please enter a keyword!", ShadowToast.getTextOfLatestToast());
        type(main, R.id.et_keyword, keyword);
        click(main, R.id.btn_search);
        return list(main, tag);
    }

    /** The list of the screen under this tag, once the stand-in's answer fills it. */
    public static RecyclerView list(FragmentActivity activity, String tag) {
        final RecyclerView list = fragment(activity, tag).getView().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** The row view at this position, laid out. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    public static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("PaperFreeContracts", Context.MODE_PRIVATE);
    }

    /** The HTML that the WebView was last given, once it is there. */
    public static String webViewHtml(final Activity activity) {
        waitFor(() -> activity.findViewById(R.id.webview) != null
                && shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    /** The contrast of the toolbar's title against the toolbar; text reads from 4.5 up. */
    public static double titleContrast(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(toolbar.getTitle().toString())) {
                return ColorUtils.calculateContrast(((TextView) child).getCurrentTextColor(),
                        ((ColorDrawable) toolbar.getBackground()).getColor());
            }
        }
        throw new AssertionError("the toolbar shows no title");
    }

    /** Chooses Edit, then Variables Only, on the document on screen and waits for the form's fields. */
    public static LinearLayout variablesOnly(Activity activity, final int count) {
        webViewHtml(activity);
        click(activity, R.id.btn_edit);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        final LinearLayout fields = fragment((FragmentActivity) activity, "FillContractFragment").getView().findViewById(R.id.ll_fields);
        waitFor(() -> fields.getChildCount() == count);
        return fields;
    }

    /**
     * The public Downloads folder, placed in the external storage as on a device. Robolectric gives
     * each test new folders, so FileProvider's cached roots are cleared.
     */
    public static File downloads() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return downloads;
    }
}
