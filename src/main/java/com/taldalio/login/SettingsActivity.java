/*
 * Shows the app settings screen: SettingsActivity hosts SettingsFragment, which loads
 * root_preferences and wires up its entries. The fragment reads the shared NuboParams for the
 * login token and the management URL. It relabels each density choice with the resolution it gives
 * on the real display, using densityDivisor. When a login token exists, logout is shown, and
 * density or frame rate changes wait for a confirmation dialog; on OK it stores the new value and
 * logs the user out through AboutDeviceCallback. Other entries send logs, edit the management URL
 * and open AboutDevice.
 */
package com.taldalio.login;

import app.login.AboutDeviceCallback;
import app.session.MgmtUrls;
import app.session.NuboParams;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.taldalio.api.ClientApp;
import com.taldalio.api.Track;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("SettingsActivity", "onCreate..");

        // Passing null drops any saved state, so the system restores no fragment. The fragment
        // added below is the one whose settingsActivity is set, and onCreatePreferences reads that
        // field to get the display.
        super.onCreate(null);
        setContentView(R.layout.settings_activity);
        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.settingsActivity = this;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, settingsFragment)
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow; its press arrives as android.R.id.home in onOptionsItemSelected
            // and is handled as back.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This activity extends AppCompatActivity rather than NuboActivity, so it calls NuboActivity's
     * static start and stop hooks itself.
     */
    @Override
    public void onStart() {
        super.onStart();
        NuboActivity.activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        NuboActivity.activityStop(this);
    }

    /**
     * The divisor of density entry i, which labels it with a resulting resolution and gives the
     * session its display size. Entry 0 uses full size, entry 1 uses diff1, and later entries use
     * diff2. For example, 1080x2340 gives 720x1560 and 540x1170, while 1600x2560 gives 800x1280
     * and 533x853 (truncated).
     */
    public static float densityDivisor(int i, Point realSize) {
        float diff1 = 1.5f;
        float diff2 = 2;

        // Both sides must exceed 1200 pixels. 1080x2340 keeps 1.5 and 2, and 1200x1920 also keeps
        // them because 1200 is not above the limit.
        if (realSize.x > 1200 && realSize.y > 1200){
            diff1 = 2;
            diff2 = 3;
        }
        if (i == 0) {
            return 1;
        } else if (i == 1) {
            return diff1;
        }
        return diff2;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        /**
         * Set by SettingsActivity before the fragment is committed; onCreatePreferences uses it to
         * reach the window manager's display.
         */
        public SettingsActivity settingsActivity;
        /**
         * Builds the logout URL from the current loginToken, starts AboutDeviceCallback with it,
         * and shows the logout_sent toast at once, before any reply. The Handler is created on the
         * calling thread, which needs a Looper; both callers run from click listeners on the UI
         * thread.
         */
        public static void logoutUser(SettingsFragment fragment) {
            Log.e("SettingsActivity", "logout_user");
            String url = MgmtUrls.logoutUserUrl(NuboParams.getInstance().loginToken);
            Handler handler = new Handler();
            AboutDeviceCallback callback = new AboutDeviceCallback(fragment, true, url, null, handler);
            callback.start();
            Toast.makeText(fragment.getContext(), fragment.getResources().getString(R.string.logout_sent), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            final NuboParams params = NuboParams.getInstance();

            // Send logs only records a clientLogs session event with the extra true flag and shows
            // a toast.
            Preference sendLog = findPreference("send_logs");
            sendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.e("SettingsActivity", "Send logs");
                    Toast.makeText(getContext(), getResources().getString(R.string.logs_desc), Toast.LENGTH_SHORT).show();
                    Track.getInstance().trackSession("clientLogs", 1, "User send logs", true);
                    return true;
                }
            });
            // Logout is offered only when loginToken is non-empty. The same flag decides whether
            // display changes need confirmation.
            String loginToken = params.loginToken;
            boolean logout = false;
            if (loginToken != null && !loginToken.isEmpty()) {
                logout = true;
            }
            Preference logoutPreference = findPreference("logout");
            if (logout) {
                logoutPreference.setVisible(true);
                logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        logoutUser(SettingsFragment.this);
                        return true;
                    }
                });
            } else {
                logoutPreference.setVisible(false);
            }

            final boolean confirmChanges = logout;

            final ListPreference density = findPreference("density");

            Display display = settingsActivity.getWindowManager().getDefaultDisplay();
            Point realSize = new Point();
            display.getRealSize(realSize);

            // Labels keep the resource order, so entry i is paired with densityDivisor(i); the
            // entry values stay as the resource defines them. Example: on 1080x2340, entry 1
            // becomes its name followed by (720 x 1560) and the pixels word.
            String[] densityStringArray = getContext().getResources().getStringArray(R.array.density_entries);
            String[] densityFilteredStringArray = new String[densityStringArray.length];


            for (int i = 0; i < densityStringArray.length; i++) {
                int xSize,ySize;
                float divisor = densityDivisor(i, realSize);
                xSize = (int)(realSize.x / divisor);
                ySize= (int)(realSize.y / divisor);
                densityFilteredStringArray[i] = String.format("%s (%d x %d %s)",
                        densityStringArray[i], xSize, ySize, getResources().getString(R.string.pixels));
            }
            density.setEntries(densityFilteredStringArray);

            density.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Log.i("SettingsActivity", "density. onPreferenceChange.  newValue: " + newValue);
                    final String newDensity = (String) newValue;
                    // With no login token, the change is accepted and stored directly.
                    if (!confirmChanges)
                        return true;
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setCancelable(true);
                    alertDialog.setTitle(getString(R.string.density_confirm));
                    alertDialog.setMessage(getString(R.string.density_confirm_desc));

                    alertDialog.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // setValue stores the choice without passing through this
                                    // listener again.
                                    density.setValue(newDensity);
                                    dialog.dismiss();
                                    logoutUser(SettingsFragment.this);
                                }
                            });
                    alertDialog.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                    // Returning false rejects the change for now. Only the OK button stores it and
                    // then logs out; Cancel, or dismissing the dialog, keeps the old value.
                    return false;
                }
            });

            final ListPreference frameRate = findPreference("frame_rate");
            frameRate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Log.i("SettingsActivity", "frame_rate. onPreferenceChange.  newValue: " + newValue);
                    final String newFrameRate = (String) newValue;
                    // Same confirm-then-logout flow as density, applied to frame_rate.
                    if (!confirmChanges)
                        return true;
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setCancelable(true);
                    alertDialog.setTitle(getString(R.string.frame_rate_confirm));
                    alertDialog.setMessage(getString(R.string.frame_rate_confirm_desc));

                    alertDialog.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    frameRate.setValue(newFrameRate);
                                    dialog.dismiss();
                                    logoutUser(SettingsFragment.this);
                                }
                            });
                    alertDialog.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                    return false;
                }
            });


            EditTextPreference mgmtUrl = findPreference("management_url");
            String mgmtUrlVal=params.getMgmtUrl();
            // Shows the URL held in NuboParams instead of whatever text the preference last
            // stored.
            mgmtUrl.setText(mgmtUrlVal);
            mgmtUrl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Pushes the new URL into NuboParams at once; returning true also lets the
                    // preference store it.
                    params.setMgmtUrl((String) newValue);
                    return true;
                }
            });

            // A resource flag can hide the entry, but its value and listener are still set above.
            if (getResources().getBoolean(R.bool.nuboSettingsHideManagementURL)) {
                mgmtUrl.setVisible(false);
            }

            Preference about = findPreference("about");
            // The summary is the app name followed by ClientApp.versionName.
            about.setSummary(getResources().getString(R.string.app_name) + " " +ClientApp.versionName);
            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.e("SettingsActivity", "about");
                    Intent intent = new Intent();
                    intent.setClass(getContext(), AboutDevice.class);
                    getContext().startActivity(intent);
                    return true;
                }
            });

        }
    }
}
