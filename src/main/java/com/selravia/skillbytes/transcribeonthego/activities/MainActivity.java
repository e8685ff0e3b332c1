/*
 * Sets up the signed-in screen. On first creation it asks for the microphone permission if it is
 * not yet granted and puts TemplatesFragment into fragment_placeholder. Each options menu item
 * then swaps that container through openScreen. Every swap is pushed on the back stack, so Back
 * returns to the previous screen. The first templates list is not pushed, so it is the bottom
 * screen that Back ends on.
 */
package com.selravia.skillbytes.transcribeonthego.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.selravia.skillbytes.transcribeonthego.R;
import com.selravia.skillbytes.transcribeonthego.fragments.ChangePasswordFragment;
import com.selravia.skillbytes.transcribeonthego.fragments.DownloadsFragment;
import com.selravia.skillbytes.transcribeonthego.fragments.FavoriteTemplateFragment;
import com.selravia.skillbytes.transcribeonthego.fragments.MyContractsFragment;
import com.selravia.skillbytes.transcribeonthego.fragments.SearchFragment;
import com.selravia.skillbytes.transcribeonthego.fragments.SearchTemplateFragment;
import com.selravia.skillbytes.transcribeonthego.fragments.TemplatesFragment;

/**
 * The signed-in screen: the toolbar as action bar, the options menu that opens each screen, and
 * fragment_placeholder, which starts with the templates list.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Recording needs the microphone.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: onCreate carries on at once and does not wait for the
            // user's answer, so the templates list is shown either way.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
        // After a recreation such as a rotation, the fragment manager restores whatever screen was
        // showing. Replacing it again here would throw the user back to the templates list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_placeholder, new TemplatesFragment(), "TemplatesFragment")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched here, such as ones the superclass handles, fall through to the
        // superclass call below.
        switch (item.getItemId()) {
            case R.id.action_change_password:
                return openScreen(new ChangePasswordFragment(), "ChangePasswordFragment");
            case R.id.action_favorite_templates:
                return openScreen(new FavoriteTemplateFragment(), "FavoriteTemplateFragment");
            case R.id.action_search_templates:
                return openScreen(new SearchTemplateFragment(), "SearchTemplateFragment");
            case R.id.action_my_contracts:
                return openScreen(new MyContractsFragment(), "MyContractsFragment");
            case R.id.action_search_contracts:
                return openScreen(new SearchFragment(), "SearchFragment");
            case R.id.action_downloads:
                return openScreen(new DownloadsFragment(), "DownloadsFragment");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces whatever fills fragment_placeholder, with a fade. The tag is used both as the
     * fragment tag and as the back-stack entry name, so opening the same screen twice pushes two
     * entries. It returns true so that onOptionsItemSelected reports the item as consumed.
     */
    private boolean openScreen(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.fragment_placeholder, fragment, tag)
                .addToBackStack(tag)
                .commit();
        return true;
    }
}
