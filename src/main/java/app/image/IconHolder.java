package app.image;

import android.content.Context;
import android.widget.ImageView;

import app.session.NuboParams;

/**
 * 
 * @brief: This class is used in order to provide a container for the notification icon
 * to be displayed in Nubo.
 * 
 */

public class IconHolder {

	public ImageView icon;

	/**
	 * The context is not kept. Only the given ImageView is stored, and refresh does nothing.
	 */
	public IconHolder(Context context, ImageView icon) {
		if (NuboParams.getInstance().hideNuboApp) {
		} else {
		}
		this.icon = icon;
	}

	public void refresh() {
	}
}
