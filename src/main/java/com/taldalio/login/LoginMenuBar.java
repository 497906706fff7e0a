/*
 * Builds the login menu bar: inflates a bar with an open-menu button, then adds a floating bar
 * whose menu layout starts hidden and whose about button gets a settings listener. The home and
 * recent-apps buttons are hidden. The handler and hideMenuRunnable give a way to hide the menu
 * later.
 */
package com.taldalio.login;

import app.login.MenuBarToggleListener;
import app.login.MenuSettingsListener;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A lay-out that defines the login menu bar
 *
 * 
 */
public class LoginMenuBar extends RelativeLayout {

    public LinearLayout menuLayout;
	public LoginMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
        // Must be set before the floating bar is inflated below, which uses this.context.
        this.context = context;
		RelativeLayout.inflate(context, R.layout.login_open_bar, this);
		findViewById(R.id.open_menu_btn).setOnClickListener(new MenuBarToggleListener(LoginMenuBar.this));
		
		floatingBarView = RelativeLayout.inflate(this.context,
				R.layout.movingfloatingbardetails, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins here are in pixels, so the floating bar sits 10 px from the left.
		params.setMargins(10, 0, 0, 0);
		this.addView(floatingBarView, params);
        menuLayout = floatingBarView.findViewById(R.id.menuLL);
        // GONE takes no layout space.
        menuLayout.setVisibility(View.GONE);
        aboutButton = floatingBarView.findViewById(R.id.about_btn);
        aboutButton.setVisibility(View.VISIBLE);
        aboutButton.setOnClickListener(new MenuSettingsListener(LoginMenuBar.this));
        
        findViewById(R.id.button_home).setVisibility(View.GONE);
        findViewById(R.id.recent_apps_btn).setVisibility(View.GONE);
	}
	public ImageButton aboutButton;
	public Context context = null;
	public View floatingBarView = null;
	public Handler handler = new Handler();
	public Runnable hideMenuRunnable = new Runnable() {
		public void run() {
			// INVISIBLE, unlike the GONE used at construction, keeps the menu's space in the
			// layout.
			menuLayout.setVisibility(View.INVISIBLE);
		}
	};

	
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
