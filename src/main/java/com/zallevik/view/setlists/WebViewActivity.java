/*
 * Opens one file, taken from the intent's extras under the key file, in a WebView and shows the
 * file's name as the action bar title. The URL's ending picks the path. An .mp3 is streamed with a
 * MediaPlayer while a bundled placeholder page is shown. A listed document ending goes through the
 * Google Docs viewer, and anything else is loaded directly. The player is stopped in onPause, and
 * the up arrow finishes the activity.
 */
package com.zallevik.view.setlists;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.zallevik.R;
import com.zallevik.model.File;
import com.zallevik.service.analytics.AnalyticsService;

import java.io.IOException;

@Deprecated
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private File file;
    private MediaPlayer player;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview);

		// Expects the extras to exist and to hold a File under the key file; otherwise this line
		// or the getUrl calls below throw.
		file = (File) getIntent().getExtras().get("file");

        webView = findViewById(R.id.fileWebView);
        // Overview mode with a wide viewport scales pages to fit the screen width, and JavaScript
        // and plugins are enabled for every page loaded here.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // The .mp3 check runs first, so it takes precedence over the document list. All endings
        // are matched case-sensitively, so a URL ending in .PDF falls through to a direct load.
        if (urlIsMp3()) {
            playMp3();
            webView.loadUrl("file:///android_asset/html/audioIcon.html");
        } else if (urlContainsDocument()) {
            webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(file.getUrl()));
        } else {
            webView.loadUrl(file.getUrl());
        }

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(file.getName());
    }

    /**
     * The stream at the file URL is prepared off the UI thread and plays once ready. An
     * IOException is caught and sent to analytics.
     */
    private void playMp3() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            player.setDataSource(file.getUrl());
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (IOException e) {
            AnalyticsService.exception(e);
            e.printStackTrace();
        }
    }

    private boolean urlIsMp3() {
        return file.getUrl().endsWith(".mp3");
    }

    /**
     * Plain suffix matching on the full URL string, so a URL with a query string or fragment after
     * the extension matches nothing here and is loaded directly.
     */
    private boolean urlContainsDocument() {
        return file.getUrl().endsWith(".doc") ||
        file.getUrl().endsWith(".pdf") ||
        file.getUrl().endsWith(".oxps") ||
        file.getUrl().endsWith(".docx") ||
        file.getUrl().endsWith(".pages") ||
        file.getUrl().endsWith(".pub") ||
        file.getUrl().endsWith(".epub") ||
        file.getUrl().endsWith(".indd") ||
        file.getUrl().endsWith(".eml") ||
        file.getUrl().endsWith(".pez") ||
        file.getUrl().endsWith(".p65") ||
        file.getUrl().endsWith(".btw") ||
        file.getUrl().endsWith(".edoc") ||
        file.getUrl().endsWith(".lic") ||
        file.getUrl().endsWith(".asc") ||
        file.getUrl().endsWith(".eddx") ||
        file.getUrl().endsWith(".keynote") ||
        file.getUrl().endsWith(".smm") ||
        file.getUrl().endsWith(".idml") ||
        file.getUrl().endsWith(".prnx") ||
        file.getUrl().endsWith(".bibtex") ||
        file.getUrl().endsWith(".shs") ||
        file.getUrl().endsWith(".wpostx") ||
        file.getUrl().endsWith(".prnx") ||
        file.getUrl().endsWith(".prn") ||
        file.getUrl().endsWith(".xdw") ||
        file.getUrl().endsWith(".wlmp") ||
        file.getUrl().endsWith(".gp5") ||
        file.getUrl().endsWith(".imscc") ||
        file.getUrl().endsWith(".note") ||
        file.getUrl().endsWith(".abw") ||
        file.getUrl().endsWith(".xps") ||
        file.getUrl().endsWith(".iwa") ||
        file.getUrl().endsWith(".rep") ||
        file.getUrl().endsWith(".tns") ||
        file.getUrl().endsWith(".mht") ||
        file.getUrl().endsWith(".xsn") ||
        file.getUrl().endsWith(".pmx") ||
        file.getUrl().endsWith(".enw") ||
        file.getUrl().endsWith(".nbib") ||
        file.getUrl().endsWith(".mpp") ||
        file.getUrl().endsWith(".odt") ||
        file.getUrl().endsWith(".pwi") ||
        file.getUrl().endsWith(".ods") ||
        file.getUrl().endsWith(".lwp") ||
        file.getUrl().endsWith(".dotx") ||
        file.getUrl().endsWith(".snp") ||
        file.getUrl().endsWith(".djvu") ||
        file.getUrl().endsWith(".fdf") ||
        file.getUrl().endsWith(".jnt") ||
        file.getUrl().endsWith(".btd") ||
        file.getUrl().endsWith(".prproj") ||
        file.getUrl().endsWith(".fmx") ||
        file.getUrl().endsWith(".aww") ||
        file.getUrl().endsWith(".vsd") ||
        file.getUrl().endsWith(".enex") ||
        file.getUrl().endsWith(".wbk") ||
        file.getUrl().endsWith(".wri") ||
        file.getUrl().endsWith(".xmind") ||
        file.getUrl().endsWith(".tmd") ||
        file.getUrl().endsWith(".vcard") ||
        file.getUrl().endsWith(".et") ||
        file.getUrl().endsWith(".aup") ||
        file.getUrl().endsWith(".opx") ||
        file.getUrl().endsWith(".pptm") ||
        file.getUrl().endsWith(".hnc") ||
        file.getUrl().endsWith(".pm5") ||
        file.getUrl().endsWith(".ink") ||
        file.getUrl().endsWith(".vce") ||
        file.getUrl().endsWith(".ppt") ||
        file.getUrl().endsWith(".xbrl") ||
        file.getUrl().endsWith(".sam") ||
        file.getUrl().endsWith(".mmap") ||
        file.getUrl().endsWith(".slf") ||
        file.getUrl().endsWith(".spd") ||
        file.getUrl().endsWith(".vcxproj")||
        file.getUrl().endsWith(".dot") ||
        file.getUrl().endsWith(".vsp") ||
        file.getUrl().endsWith(".ppsx")||
        file.getUrl().endsWith(".ftil") ||
        file.getUrl().endsWith(".gp3") ||
        file.getUrl().endsWith(".pdf") ||
        file.getUrl().endsWith(".pptx");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is created only for .mp3 files, so it is null for every other kind of file.
        // reset stops playback and also a preparation still under way, in any state.
        if (player != null) {
            player.reset();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }


    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the action bar's home (up) item is handled here: it closes this screen. Every other
		// item goes to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
