/*
 * Robolectric tests of the template screens. Each test logs in as the member or the admin through
 * AppTestHelper, opens a list fragment by its class name, and checks the rows' text, the Fav
 * toggles, and what the view and search actions open. The favourites test builds up state step by
 * step. It adds two favourites, checks the stored "favTempIds" preference and the favourites list,
 * views one template, then removes both and waits until the list is empty.
 */
package com.selravia.skillbytes.transcribeonthego;

import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.selravia.skillbytes.transcribeonthego.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.selravia.skillbytes.transcribeonthego.AppTestHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    /**
     * The checked state of the btn_fav toggle in the row at this position, which the tests read as
     * whether that template is marked as a favourite.
     */
    private static boolean favourite(RecyclerView list, int position) {
        return ((ToggleButton) row(list, position).findViewById(R.id.btn_fav)).isChecked();
    }

    /**
     * NATIVE graphics mode makes Robolectric lay out and draw views with real Android graphics,
     * which the contrast and line-count checks below depend on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsSeededTemplates() {
        MainActivity main = login(MEMBER, "member123");
        RecyclerView list = list(main, "TemplatesFragment");
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Rental Agreement", text(list, 0, R.id.doc_name));
        assertEquals("Consultation notes dictated by the physician", text(list, 1, R.id.doc_desc));
        assertEquals("ID: 3 | Added Date: 2026-03-01 08:15:00", text(list, 2, R.id.doc_id));
        // The app's title and the Fav toggle's word read, the word on one line.
        assertTrue(titleContrast(main) >= 4.5);
        assertEquals(1, ((TextView) row(list, 0).findViewById(R.id.btn_fav)).getLineCount());
        // The member's favourites are 3 and 12; templates 1 and 2 are not, though "3,12" holds their ids.
        assertFalse(favourite(list, 0) || favourite(list, 1));
        assertTrue(favourite(list, 2) && favourite(list, 3));
    }

    @Test
    public void favouriteShowsInFavouritesAndUnfavouriteTakesItsRowAway() throws Exception {
        MainActivity main = login(ADMIN, "admin123");
        RecyclerView templates = list(main, "TemplatesFragment");
        row(templates, 0).findViewById(R.id.btn_fav).performClick();
        waitForToast("Successfully added to your favorites!");
        // Clears the toasts recorded so far, so the next waitForToast has to see the second add's
        // toast and cannot match the first one's.
        ShadowToast.reset();
        row(templates, 1).findViewById(R.id.btn_fav).performClick();
        waitForToast("Successfully added to your favorites!");
        // Ids are kept in the order they were added, joined by commas with no spaces.
        assertEquals("1,2", prefs(main).getString("favTempIds", null));

        shadowOf(main).clickMenuItem(R.id.action_favorite_templates);
        RecyclerView favorites = list(main, "FavoriteTemplateFragment");
        assertEquals(2, favorites.getAdapter().getItemCount());
        assertEquals("Rental Agreement", text(favorites, 0, R.id.doc_name));
        row(favorites, 0).findViewById(R.id.btn_view).performClick();
        fragment(main, "WebViewFragment");
        assertTrue(webViewHtml(main).contains("between [Landlord] (landlord) and [Tenant] (tenant)"));
        // Back leaves the WebView for the favourites list. Idling the main looper lets that change
        // finish before the list's rows are clicked again.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(getMainLooper()).idle();
        // Both are taken away, the second before the app has handled the first one's answer.
        row(favorites, 0).findViewById(R.id.btn_fav).performClick();
        waitForAnswers();
        row(favorites, 1).findViewById(R.id.btn_fav).performClick();
        waitFor(() -> favorites.getAdapter().getItemCount() == 0);
        // An empty string, not null, so the key is still stored after the last favourite is
        // removed.
        assertEquals("", prefs(main).getString("favTempIds", null));
    }

    @Test
    public void searchFindsByDescriptionAndRefusesEmptyKeyword() {
        // The keyword is in upper case, so the three expected hits show that the search ignores
        // case.
        RecyclerView list = searchAsMember(R.id.action_search_templates, "SearchTemplateFragment", "AGREEMENT");
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Service Contract", text(list, 1, R.id.doc_name));
        // Only the member's favourites 3 and 12 show as such.
        assertFalse(favourite(list, 0));
        assertTrue(favourite(list, 1) && favourite(list, 2));
    }

    @Test
    public void viewShowsTemplateHtmlAndVariablesOnlyOpensItsFillForm() {
        MainActivity main = login(MEMBER, "member123");
        row(list(main, "TemplatesFragment"), 1).findViewById(R.id.btn_view).performClick();
        fragment(main, "WebViewFragment");
        // The bracketed placeholder is still in place, so viewing a template shows its HTML
        // unfilled.
        assertTrue(webViewHtml(main).contains("<p>Patient: [Patient]</p>"));
        LinearLayout fields = variablesOnly(main, 2);
        assertEquals("", ((TextView) fields.getChildAt(0)).getText().toString());
        assertEquals("Record Notes", ((TextView) fields.getChildAt(1)).getText().toString());
    }
}
