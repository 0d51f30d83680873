/*
 * Displays the credits text with clickable web links, and a toolbar up arrow except on
 * televisions. A gesture detector sees every touch on the text. A double tap replaces the credits
 * with the device info from OcrCaptureActivity.deviceInfo and sets its shared static
 * deviceInfoShown flag. The touch listener returns false, so LinkMovementMethod still receives
 * taps on links.
 */
package wellefen.plugin.ocr;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textview.MaterialTextView;

public final class ShowCredits extends AppCompatActivity {

    private static boolean forwardTouch(GestureDetector gestureDetector, View v, MotionEvent event) {
	gestureDetector.onTouchEvent(event);
	return false; // don't interfere with the movement method set for link functionality
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.showcredits);
	MaterialTextView links = findViewById(R.id.credit_text);

	// Make links clickable
	links.setAutoLinkMask(Linkify.WEB_URLS);
	links.setMovementMethod(LinkMovementMethod.getInstance());
	// Html.fromHtml turns the markup in the string resource into styled text before it is set.
	Spanned s = Html.fromHtml(getString(R.string.credits_text));
	links.setText(s);

	Toolbar toolbar = findViewById(R.id.my_toolbar);
	setSupportActionBar(toolbar);
	ActionBar ab = getSupportActionBar();
	if (ab != null) {
	    // On a television no up arrow is shown; elsewhere pressing it reaches the
	    // android.R.id.home case below.
	    ab.setDisplayHomeAsUpEnabled(!DeviceKind.isTelevision(this));
	}

	GestureDetector detector =
	    new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
		    @Override
			public boolean onDoubleTap(MotionEvent e) {
			links.setAutoLinkMask(0); // turn off link detection for the device info
			// The "\n" separator puts each device field on its own line.
			StringBuilder deviceInfo = OcrCaptureActivity.deviceInfo(ShowCredits.this, "\n");
			links.setText(deviceInfo);
			OcrCaptureActivity.deviceInfoShown = true;
			return true;
		    }
		});

	// Forward touches to the gesture detector without consuming them.
	links.setOnTouchListener((v, event) -> forwardTouch(detector, v, event));

    }

    // added to use back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
	    finish();
	    return true;
	}
	return super.onOptionsItemSelected(item);
    }
}
