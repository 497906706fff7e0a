/*
 * Places a draggable floating button and its companion menu on a given RelativeLayout, keeps the
 * button's position per orientation in shared preferences, and passes menu button taps on to the
 * stream activity. startStatusBar inflates and positions both views only when the manager is
 * active, an activity is set, setMenuHidden(false) has been called and a parent layout is known.
 * removeStatusBar detaches and drops them. The touch listener moves the button and the menu
 * together and clamps them to the screen. A tap toggles the menu and starts HideTimer, whose
 * finish calls hideStatusBar. statusBarShown guards the touch, click, hide and remove paths, while
 * the active flag, once cleared, stops start, save, setMenuHidden and clearActivity.
 */
package app.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.login.SettingsActivity;
import com.taldalio.util.Log;

import java.util.Objects;

import app.session.NuboParams;
import app.network.GeneralUtils;

/**
 * Implements view manager for menu bar (status bar) functionality.
 * Provides interface for 2 views:
 * fabView - a button (variable name fab) that is always visible (can be moved by dragging)
 * detailsView - a menu (visibility set to INVISIBLE or VISIBLE depending on fab is dragged or tapped)
 * <p>
 * fabView and detailsView are inflated from movingfloatingbar.xml and movingfloatingbardetails.xml
 *
 */
public class MenuBarManager {
    //---------------------------------------------------------------
    // Constants
    //---------------------------------------------------------------
    static final String TAG = "nubo.MenuBarManager";

    //---------------------------------------------------------------
    // Members
    //---------------------------------------------------------------
    NuboParams settings = null;
    RelativeLayout parentView = null;     // the general parent view of menu
    RelativeLayout.LayoutParams fabParams = null;         // the layout parameters of fabView
    RelativeLayout.LayoutParams detailsParams = null;     // the layout parameters of detailsView

    public View fabView = null;            // the layout holding the fab button
    public View detailsView = null;          // the layout holding menuLayout
    public FloatingActionButton fab;        // the floating button
    /**
     * Zero until the first start, which sets a 56 dp estimate (168 px at density 3). After the
     * fab's first layout it holds the measured width, which alignDetailsToFab uses to centre the
     * menu.
     */
    private int fabWidth = 0;                    // the width of the FAB

    public int screenWidth = 0;                   // width of screen (depends on orientation)
    public int screenHeight = 0;                  // height of screen (depends on orientation)
    private boolean menuHidden = true;            // startStatusBar only adds the menu while this flag is false
    LinearLayout menuLayout;        // layout of menu
    public NuboClientActivity activity = null;    // the stream activity
    private boolean isTablet = false;         // whether we are running on tablet
    private int rotation = 0;                 // stream rotation: Surface.ROTATION_0=0, Surface.ROTATION_90=1, Surface.ROTATION_180=2, Surface.ROTATION_270=3
    /**
     * Built by each startStatusBar while active, started by a tap that shows the menu, and
     * cancelled and dropped by removeStatusBar.
     */
    CountDownTimer hideTimer;
    /**
     * System-wide display density, used to turn the dp sizes below into pixels, e.g. 64 dp is 128
     * px at density 2.0.
     */
    float density;
    Context context = null;
    public static MenuBarManager instance;

    /**
     * Set by the constructor and cleared for good when hideNuboApp or hideMenu is set. While
     * false, startStatusBar, saveFabPosition, setMenuHidden and clearActivity do nothing.
     */
    boolean active = false;

    //---------------------------------------------------------------
    // Constructor / Destructor
    //---------------------------------------------------------------
    public MenuBarManager() {
        active = true;
        this.settings = NuboParams.getInstance();
        // Resources.getSystem() gives the system display metrics, not those of the activity.
        this.density = Resources.getSystem().getDisplayMetrics().density;

        // The application context is what startStatusBar and saveFabPosition use to read the
        // isTablet flag and the current orientation.
        this.context = ClientApp.getAppContext();

    }

    //---------------------------------------------------------------
    // Public Methods
    //---------------------------------------------------------------
    /**
     * Start the menu bar
     * @param rotation              - the stream rotation: Surface.ROTATION_0=0, Surface.ROTATION_90=1, Surface.ROTATION_180=2, Surface.ROTATION_270=3
     * @param parentView            - the main relative layout (of stream activity)
     */
    public void startStatusBar(int rotation, RelativeLayout parentView) {

        if (!active) {
            return;
        }

        if(activity == null) {
            Log.e(TAG, "startStatusBar. mNuboClientActivity not initialized. aborting...");
            return;
        }

        // Either hide flag clears active permanently. Every later call then returns at the first
        // check, and nothing in the shown code sets active back to true.
        if (NuboParams.getInstance().hideNuboApp == true) {
            Log.i(TAG, "startStatusBar. hideNuboApp == true. aborting...");
            active = false;
            return;
        }

        if (NuboParams.getInstance().hideMenu == true) {
            Log.i(TAG, "startStatusBar. hideMenu == true. aborting...");
            active = false;
            return;
        }

        // Moving to a different parent removes the views and nulls them, so the code below
        // inflates and places a fresh pair in the new parent.
        if (this.parentView != null && parentView != null &&
                parentView != this.parentView) {
            Log.d(TAG, "re-add menu to new parent view");
            removeStatusBar();
        }
        if (parentView != null) {

            // Same parent with both views present: only the z-order is raised, and nothing is
            // re-measured or saved.
            if (this.parentView == parentView && this.fabView != null && this.detailsView != null) {

                Log.d(TAG, "no need to re-create status bar. just move it to top");
                this.fabView.bringToFront();
                this.detailsView.bringToFront();
                return;
            }
            this.parentView = parentView;
            Log.d(TAG, "add status bar to new parent view");
        }
        // A null argument reuses the stored parent. menuHidden starts true, so nothing is added
        // until setMenuHidden(false) has been called.
        if (menuHidden || this.parentView == null) {
            return;
        }

        // Keeps a second call on the same stored parent from adding the views twice.
        if (statusBarShown) {
            return;
        }
        this.rotation = rotation;
        this.isTablet = this.context.getResources().getBoolean(R.bool.isTablet);
        // An out-of-range value is logged and the local falls back to 0 (ROTATION_0) for the
        // start-position choice below.
        if(rotation < 0 || rotation > 3) {
            Log.e(TAG, "startStatusBar. Illegal rotation: " + rotation);
            rotation = 0;
        }
        // Fresh parameters on each start, so margins left from an earlier placement never leak
        // into this one.
        fabParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        detailsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Views survive only while shown, because removeStatusBar nulls them, so after a removal
        // they are inflated anew here.
        if (fabView == null) {
            fabView = inflater.inflate(R.layout.movingfloatingbar, null);
        }
        if (detailsView == null) {
            detailsView = inflater.inflate(R.layout.movingfloatingbardetails, null);
        }

        menuLayout = detailsView.findViewById(R.id.menuLL);
        menuLayout.setRotation(0);

        fab = fabView.findViewById(R.id.fab);
        fab.setOnTouchListener(fabTouchListener);
        fab.setRotation(0);

        homeButton = detailsView.findViewById(R.id.button_home);
        homeButton.setOnClickListener(buttonClickListener);

        recentAppsButton = detailsView.findViewById(R.id.recent_apps_btn);
        recentAppsButton.setOnClickListener(buttonClickListener);
        // A long press on recent apps is handled by the activity's own listener; a short press
        // goes through buttonClickListener.
        recentAppsButton.setOnLongClickListener(activity.recentAppsLongClickListener);

        aboutButton = detailsView.findViewById(R.id.about_btn);
        aboutButton.setVisibility(View.VISIBLE);
        aboutButton.setOnClickListener(buttonClickListener);

        // Width and height are swapped from the ClientApp values by orientation: in landscape
        // screenWidth takes ClientApp.screenHeight. If ClientApp holds 1080 and 1920, landscape
        // gives a width of 1920 and a height of 1080.
        screenWidth = ClientApp.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ClientApp.screenWidth : ClientApp.screenHeight;
        screenHeight = ClientApp.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ClientApp.screenHeight : ClientApp.screenWidth;
        if (fabWidth == 0) {
            fabWidth = (int) (56 * density);
        }

        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        int startX = -1;
        int startY = -1;

        // read the saved position; the cached value is kept when there are no preferences
        if (isPortrait) {
            // A saved value replaces the cached one in settings with the stored int, or -1 when
            // the key is absent. Without preferences the cached value stands.
            if (settings.prefs != null) {
                settings.portraitFabX = settings.prefs.getInt("portraitFabX", -1);
            }
            startX = settings.portraitFabX;
            if (settings.prefs != null) {
                settings.portraitFabY = settings.prefs.getInt("portraitFabY", -1);
            }
            startY = settings.portraitFabY;
        } else {
            if (settings.prefs != null) {
                settings.landscapeFabX = settings.prefs.getInt("landscapeFabX", -1);
            }
            startX = settings.landscapeFabX;
            if (settings.prefs != null) {
                settings.landscapeFabY = settings.prefs.getInt("landscapeFabY", -1);
            }
            startY = settings.landscapeFabY;
        }

        // define start position
        if (startX == -1) {
            // No saved X. Portrait centres the fab: width 1080 and fabWidth 168 give 540 - 84 =
            // 456. Landscape puts it at the right edge (tablet ROTATION_0, phone ROTATION_270) or
            // at the left edge (tablet ROTATION_180, phone ROTATION_90). Any other rotation leaves
            // startX at -1.
            if (isPortrait) {
                startX = screenWidth / 2 - fabWidth / 2;
            } else if (isTablet) {
                if (rotation == Surface.ROTATION_0) {
                    startX = screenWidth;
                } else if (rotation == Surface.ROTATION_180) {
                    startX = 0;
                }
            } else {
                if (rotation == Surface.ROTATION_270) {
                    startX = screenWidth;
                } else if (rotation == Surface.ROTATION_90) {
                    startX = 0;
                }
            }
        }

        // No saved Y. Portrait puts the fab 56 dp above the bottom: height 1920 at density 3 gives
        // 1752. Landscape puts it one fab width above the vertical centre.
        if (startY == -1) {
            startY = isPortrait ? screenHeight - (int) (56 * density) : screenHeight / 2 - fabWidth;
        }

        fabParams.leftMargin = detailsParams.leftMargin = startX;
        fabParams.topMargin = detailsParams.topMargin = startY;

        // A fab in the top eighth (below 240 px for height 1920) is flipped, and the menu opens
        // below it by 60 dp on a tablet or 45 dp on a phone. Otherwise the menu sits 56 dp above
        // it. At density 3, a phone fab at top 100 puts the menu at 235.
        if (fabParams.topMargin < screenHeight / 8) {
            fab.setRotation(180);
            detailsParams.topMargin = Math.abs(fabParams.topMargin) + (isTablet ? (int) (60 * density) : (int) (45 * density));
        } else {
            fab.setRotation(0);
            detailsParams.topMargin = (isTablet ? Math.abs(fabParams.topMargin) : Math.abs(fabParams.topMargin)) - (int) (56 * density);
        }

        // The menu starts 25 dp (tablet) or 33 dp (phone) left of the fab, never past the left
        // edge.
        detailsParams.leftMargin = Math.max((isTablet ? Math.abs(fabParams.leftMargin) - (int) (25 * density) : Math.abs(fabParams.leftMargin) - (int) (33 * density)), 0);

        this.parentView.addView(fabView, fabParams);
        // The menu is added after the fab, so it draws above the fab where they overlap.
        this.parentView.addView(detailsView, detailsParams);

        // Once the fab is laid out, its real width replaces the 56 dp estimate. The listener
        // removes itself so this runs only once per start.
        ViewTreeObserver vto = fab.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (fab != null) {
                        fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        fabWidth = fab.getWidth();
                    }
                }
            });
        } else {
            Log.e(TAG, "Tree observer for mFab is not alive");
        }

        // Set only after both views are in the parent. The touch, click, hide and remove paths all
        // check this flag.
        statusBarShown = true;

        if (active) {
            // The timer is only created here. It runs only after a tap shows the menu, and its
            // 1-second ticks do nothing.
            hideTimer = new HideTimer(this, 5000, 1000);
        }
        // Stores the computed start position, so the next start reads it back instead of
        // recomputing the defaults.
        saveFabPosition();
    }

    /**
     * Writes the fab's current margins under the portrait or landscape keys, chosen by the
     * orientation at the moment of saving. It does nothing until a start has built fabParams, or
     * after removeStatusBar has nulled them. Each value goes through its own synchronous commit.
     */
    public void saveFabPosition() {

        if (!active) {
            return;
        }

        if (fabParams != null) {

            boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            if (isPortrait) {
                SharedPreferences prefs = NuboParams.getInstance().prefs;
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("portraitFabX", fabParams.leftMargin);
                        editor.commit();
                    }
                }
                prefs = NuboParams.getInstance().prefs;
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("portraitFabY", fabParams.topMargin);
                        editor.commit();
                    }
                }
            } else {
                SharedPreferences prefs = NuboParams.getInstance().prefs;
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("landscapeFabX", fabParams.leftMargin);
                        editor.commit();
                    }
                }
                prefs = NuboParams.getInstance().prefs;
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("landscapeFabY", fabParams.topMargin);
                        editor.commit();
                    }
                }
            }
        }
    }

    /**
     * Remove the menu bar
     */
    public void removeStatusBar() {

        // Also makes a second call, or a call before any start, return without touching views or
        // the timer.
        if (!statusBarShown) {
            return;
        }

        if (parentView != null) {
            if (detailsView != null)
                parentView.removeView(detailsView);
            if (fabView != null)
                parentView.removeView(fabView);
        }
        // Nulling the views forces re-inflation on the next start, and nulling fabParams turns
        // saveFabPosition into a no-op until then.
        fabView = null;
        detailsView = null;
        fabParams = null;
        detailsParams = null;

        statusBarShown = false;

        // The timer is cancelled only while active, so after active is cleared any existing timer
        // is left running.
        if (active && hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    /**
     * Reached from HideTimer's finish, from a tap on a visible menu, and from each menu button. It
     * relies on menuLayout and the buttons that startStatusBar has looked up.
     */
    public void hideStatusBar() {

        if (!statusBarShown) {
            return;
        }
        menuLayout.setVisibility(View.INVISIBLE);
        homeButton.setVisibility(View.GONE);
        recentAppsButton.setVisibility(View.GONE);
    }

    /**
     * Set the flag that keeps the menu hidden
     * @param isMenuHidden - stored flag; startStatusBar only adds the menu while it is false
     */
    public void setMenuHidden(boolean isMenuHidden) {

        if (!active) {
            return;
        }
        // Only stored here: false lets the next startStatusBar add the menu, and true does not
        // remove views that are already shown.
        menuHidden = isMenuHidden;
    }

    /**
     * True from the end of startStatusBar until removeStatusBar.
     */
    protected boolean statusBarShown = false;

    // Status bar touch listener- when the button is pressed or dragged

    View.OnTouchListener fabTouchListener = new View.OnTouchListener() {

        // Margins and raw screen coordinates captured at ACTION_DOWN, which serve as the base for
        // every move offset of the same gesture.
        private int startLeftMargin;
        private int startTopMargin;
        private float downX;
        private float downY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (statusBarShown == false) {
                return false;
            }

            // Actions other than down, up and move, such as cancel, are not consumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    startLeftMargin = fabParams.leftMargin;
                    startTopMargin = fabParams.topMargin;
                    downX = event.getRawX();
                    downY = event.getRawY();

                    return true;
                case MotionEvent.ACTION_UP:

                    // A tap is judged by how far the margins moved since DOWN, after clamping, not
                    // by the finger. Under 10 px on both axes is a tap: 4 px right and 7 px down
                    // toggles the menu, while 12 px right counts as a drag and is only saved.
                    float dx = fabParams.leftMargin - startLeftMargin;
                    float dy = fabParams.topMargin - startTopMargin;

                    // tapped on button
                    if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {

                        // change visibility
                        if (menuLayout.getVisibility() == View.VISIBLE) {
                            hideStatusBar();
                        } else {
                            // if statusBarShown, we want it to become visible and start hide timer
                            if (statusBarShown) {
                                // Showing needs statusBarShown, which the check at the top of
                                // onTouch already ensured.
                                menuLayout.setVisibility(View.VISIBLE);

                                String hidePackageName = NuboParams.getInstance().hideNuboAppPackageName;
                                Log.e(TAG, "showStatusBar. hidePackageName: '" + hidePackageName + "'");

                                // Home and recent apps are shown only when no package name to hide
                                // is set (null or empty). Otherwise both stay gone.
                                if (TextUtils.isEmpty(hidePackageName)) {
                                    homeButton.setVisibility(View.VISIBLE);
                                    recentAppsButton.setVisibility(View.VISIBLE);
                                } else {
                                    Log.e(TAG, "showStatusBar. hide home button");
                                    homeButton.setVisibility(View.GONE);
                                    recentAppsButton.setVisibility(View.GONE);
                                }

                                ViewTreeObserver vto = menuLayout.getViewTreeObserver();
                                if (vto.isAlive()) {
                                    // After the menu is laid out, the listener sets edgeOffset to
                                    // half the menu width and realigns the menu under the fab.
                                    vto.addOnGlobalLayoutListener(new StatusBarLayoutListener(MenuBarManager.this));

                                }
                            }

                            if (active) {

                                // Starts the 5-second countdown, after which HideTimer hides the
                                // menu again. A tap that hides the menu does not stop it.
                                hideTimer.start();
                            }
                        }
                    }
                    // finished dragging
                    saveFabPosition();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The new margin is the start margin plus the finger's raw travel: start 300
                    // with the finger going from 500 to 620 gives 420. The menu shares these
                    // values until its top and left are recomputed below.
                    fabParams.leftMargin = detailsParams.leftMargin = startLeftMargin + (int) (event.getRawX() - downX);
                    fabParams.topMargin = detailsParams.topMargin = startTopMargin + (int) (event.getRawY() - downY);

                    // The fab's left margin is clamped to the range from 0 to screenWidth - 64 dp:
                    // width 1080 at density 3 allows at most 888.
                    if (fabParams.leftMargin <= 0) {
                        fabParams.leftMargin = 0;
                    } else {
                        int leftEdge = screenWidth - (int) (64 * density);
                        if (fabParams.leftMargin >= leftEdge) {
                            fabParams.leftMargin = leftEdge;
                        }
                    }

                    // The top is clamped at 0 and at a bottom limit of 80 dp (tablet at 90 or
                    // 270), 131 dp (tablet otherwise) or 64 dp (phone). A phone with height 1920
                    // at density 3 allows at most 1728.
                    if (fabParams.topMargin > 0) {
                        if (isTablet) {
                            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                                int yEdge = screenHeight - (int) (80 * density);
                                if (fabParams.topMargin >= yEdge) {
                                    fabParams.topMargin = screenHeight - (int) (80 * density);
                                }
                            } else {
                                int yEdge = screenHeight - (int) (131 * density);
                                if (fabParams.topMargin >= yEdge) {
                                    fabParams.topMargin = screenHeight - (int) (131 * density);
                                }
                            }
                        } else {
                            int yEdge = screenHeight - (int) (64 * density);
                            if (fabParams.topMargin >= yEdge) {
                                fabParams.topMargin = screenHeight - (int) (64 * density);
                            }
                        }
                    } else {
                        fabParams.topMargin = 0;
                    }


                    // if fab is in the top eighth of the layout, flip
                    if (fabParams.topMargin < screenHeight / 8) {
                        // Same flip rule and menu offsets as in startStatusBar, applied on every
                        // move so the menu follows the fab.
                        fab.setRotation(180);
                        detailsParams.topMargin = isTablet ? Math.abs(fabParams.topMargin) + (int) (60 * density) : Math.abs(fabParams.topMargin) + (int) (45 * density);
                    } else {
                        fab.setRotation(0);
                        detailsParams.topMargin = isTablet ? Math.abs(fabParams.topMargin) - (int) (56 * density) : Math.abs(fabParams.topMargin) - (int) (56 * density);
                    }

                    // The fab's layout is updated first, and alignDetailsToFab then applies the
                    // menu's parameters.
                    parentView.updateViewLayout(fabView, fabParams);
                    alignDetailsToFab(MenuBarManager.this);
                    return true;
            }
            return false;
        }
    };

    /**
     * Zero means unset: the first alignDetailsToFab fills in 25 dp (tablet) or 33 dp (phone), and
     * StatusBarLayoutListener later replaces it with half the measured menu width.
     */
    int edgeOffset = 0; // offset to align menu item to fab


    /**
     * aligns the menuLayout to the fab button
     *
     * @param manager the manager whose menu is aligned
     */
    public static void alignDetailsToFab(MenuBarManager manager) {
        // Requires a started status bar, because fabParams, detailsParams and parentView are
        // dereferenced without checks.
        if (manager.edgeOffset == 0) {
            manager.edgeOffset = (int) ((manager.isTablet ? 25 : 33) * manager.density);
        }
        // Subtracting half the menu width and adding half the fab width lines the two centres up.
        // Fab left 400, fabWidth 168 and edgeOffset 300 give 400 - 300 + 84 = 184, floored at 0.
        manager.detailsParams.leftMargin = Math.max(Math.abs(manager.fabParams.leftMargin) - manager.edgeOffset + (manager.fabWidth / 2), 0);
        // Caps the menu so it stays within the screen: width 1080 and edgeOffset 300 allow at most
        // 480. The cap is skipped when it is not positive.
        int potentialRightMargin = manager.screenWidth - (manager.edgeOffset * 2);
        if (manager.detailsParams.leftMargin > potentialRightMargin && potentialRightMargin > 0) {
            manager.detailsParams.leftMargin = potentialRightMargin;
        }
        manager.parentView.updateViewLayout(manager.detailsView, manager.detailsParams);
    }


    // On click listener for the menu buttons: home, recent apps, about

    private ImageButton homeButton;
    private ImageButton recentAppsButton;
    private ImageButton aboutButton;

    private View.OnClickListener buttonClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {

                    // Clicks that arrive after removal are ignored.
                    if (!statusBarShown) {
                        return;
                    }

                    // Each button hides the menu before acting, and does nothing while no activity
                    // is set.
                    switch (v.getId()) {
                        // home - show home screen
                        case R.id.button_home: {
                            if (activity != null) {

                                hideStatusBar();
                                activity.showHomeScreen();
                            }
                        }
                        break;
                        // recent apps - show the applications in memory
                        case R.id.recent_apps_btn: {
                            if (activity != null) {
                                hideStatusBar();
                                activity.showRecentApps();
                            }
                        }
                        break;
                        // about - open the settings screen
                        case R.id.about_btn: {
                            if (activity != null) {
                                hideStatusBar();
                                Objects.requireNonNull(activity);
                                // Opens the settings screen on top of the stream activity.
                                GeneralUtils.startActivityByName(activity, SettingsActivity.class, null, false);
                            }
                        }
                        break;

                    }
                }
            };


    /**
     * Clears the stored activity whichever instance is passed in. Afterwards startStatusBar aborts
     * at its activity check and the menu buttons do nothing.
     */
    public void clearActivity(NuboClientActivity act) {
        if (!active) {
            return;
        }
        activity = null;
    }
}
