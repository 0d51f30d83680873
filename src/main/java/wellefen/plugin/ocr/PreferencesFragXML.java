/*
 * Shows a settings screen built from an XML resource, and reacts to changes made on it. The
 * activity only hosts the nested fragment. The fragment registers itself as a shared-preference
 * listener when its preferences are created and unregisters in onDestroy. Every change notifies
 * the backup service. A change to "hide_icon" enables or disables the launcher component. On large
 * landscape screens that are not Chrome OS, the list gets side padding.
 */
package wellefen.plugin.ocr;

import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public final class PreferencesFragXML extends AppCompatActivity
{

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Display the fragment as the main content.
	if (savedInstanceState == null)
	    getSupportFragmentManager().beginTransaction()
		.replace(android.R.id.content, new SettingsFragment())
		.commit();
    }

    // added to use back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// The home id is the action-bar up arrow; finishing returns to the previous screen, and other
	// items fall through to the default handling.
	switch (item.getItemId()) {
	case android.R.id.home:
	    finish();
	    return true;
	}
	return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	SharedPreferences prefs;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState,
					String rootKey) {
	    // Load the preferences from an XML resource
	    setPreferencesFromResource(R.xml.preferences, rootKey);

	    // Kept in a field so that onDestroy unregisters from the same instance, and so the
	    // hide_icon branch can read the new value.
	    prefs = getPreferenceManager().getSharedPreferences();
	    prefs.registerOnSharedPreferenceChangeListener(this);
	    Preference preference = getPreferenceManager().findPreference("version_info");
	    if (preference != null)
		preference.setSummary(OcrCaptureActivity.getVersion());
	}

	@Override
	public void onDestroy() {
	    prefs.unregisterOnSharedPreferenceChangeListener(this);
	    super.onDestroy();
	}

	/**
	 * Called when preferences are changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String keyChange) {
	    Context ctx = getContext();
	    // getContext is null once the fragment is detached; the change is then dropped, including
	    // the backup notification.
	    if (ctx == null) {
		return;
	    }
	    BackupManager mgr = new BackupManager(ctx);
	    // Called for every key, not only hide_icon, so any setting change can reach backup.
	    mgr.dataChanged();
	    if (keyChange.equals("hide_icon")) {
		boolean hide = prefs.getBoolean("hide_icon", false);
		PackageManager pm = ctx.getPackageManager();
		ComponentName cn = new ComponentName(ctx, OcrCaptureActivityLauncher.class);
		// hide true disables the launcher component, false enables it again.
		int state = (hide) ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
	    }
	}

	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = super.onCreateView(inflater, container, savedInstanceState);
	    // Chrome OS gets no side padding even when the tablet-landscape flag is set.
	    if (!DeviceKind.isChromeOs()) {
		Resources res = getResources();
		if (res.getBoolean(R.bool.is_tablet_landscape)) {
		    DisplayMetrics metrics = res.getDisplayMetrics();
		    // indent settings on large landscape for easier view
		    int padding = (int)(0.20 * metrics.widthPixels);
		    // Example: a 2560-pixel-wide screen gets (int)(0.20 × 2560) = 512 pixels on each side,
		    // leaving 60% of the width for the list.
		    view.setPadding(padding, 0, padding, 0);
		}
	    }
	    return view;
	}
    }
}
