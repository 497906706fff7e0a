/*
 * Lists facts about the app, the device and the session as title and value rows. onCreate builds
 * the items list in a fixed order and leaves rows out by resource flag, session state or failed
 * lookup, then hands the list to InfoAdapter for the ListView. A row whose link holds "http" opens
 * the browser on tap, and a long press on any row copies its value to the clipboard.
 */
package com.taldalio.login;

import app.network.GeneralUtils;
import app.session.NuboParams;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taldalio.api.ClientApp;
import com.taldalio.media.GstControl;
import com.taldalio.util.Log;
import com.taldalio.util.NuboActivity;

import java.util.ArrayList;
import java.util.List;

public class AboutDevice extends NuboActivity {
	public ListView deviceList;
	/**
	 * Filled once in onCreate and shared by reference with InfoAdapter and the long-click
	 * listener, so a list position indexes the same item in both.
	 */
	public List<InfoItem> items = new ArrayList<InfoItem>();

	public class InfoItem
	{
		public String title;
		public String value;
		/**
		 * Left null for plain rows; only the privacy row sets it.
		 */
		public String link = null;
	}
	
	public class InfoAdapter extends BaseAdapter {
		public List<InfoItem> items;
		public LayoutInflater inflater;
		

		public InfoAdapter(Activity activity, List<InfoItem> items) {
			inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			this.items = items;

		}
		
		@Override
		public int getCount() {
			return items.size();
			
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position,final View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not used, so each row
			// starts from the layout's defaults.
			View row = inflater.inflate(R.layout.about_device_item, null);
			TextView title = row.findViewById(R.id.nameTV);
			TextView value = row.findViewById(R.id.valueTV);
			Button button = row.findViewById(R.id.aboutItemBtn);
			final InfoItem item = (InfoItem) getItem(position);
			title.setText(items.get(position).title);
			title.setVisibility(View.VISIBLE);
			value.setText(items.get(position).value);
			value.setVisibility(View.VISIBLE);
			// The value keeps the title's text color unless the row is a link, which switches it
			// to the incoming_call_box color.
			int color = title.getCurrentTextColor();
			button.setVisibility(View.GONE);
			if(item.link != null && 
					item.link.toLowerCase().contains("http")){
				value.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Uri uriUrl = Uri.parse(item.link);
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
						startActivity(launchBrowser);
					}
				});
				color = getResources().getColor(R.color.incoming_call_box);				
			}else {
				value.setOnClickListener(null);
			}
			value.setTextColor(color);
			return row;
		}
		
	}

    public boolean isPrivateFlavor = false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
        NuboParams params = NuboParams.getInstance();
        // Only the exact flavor string "privateFone" turns the flag on; it then skips the
        // background set on vkLayout.
        if(params.nuboClientFlavor.equals("privateFone")){
            isPrivateFlavor=true;
        }
		setContentView(R.layout.about_device_layout);
		// On extra large screens the orientation is left to the system.
		if(ClientApp.isXlarge){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
        if(!isPrivateFlavor) {
            GeneralUtils.setViewBackground(findViewById(R.id.vkLayout));
        }
		InfoItem item = new InfoItem();
		item.title = getResources().getString(R.string.version);
		// With versionName 2.1 and versionCode 21 the value reads "2.1 (21)".
		item.value = ClientApp.versionName + " (" + ClientApp.versionCode + ")";
		items.add(item);

		// Resource flags decide whether the app id, IP address and management URL rows appear; a
		// true flag hides the row.
		if (! getResources().getBoolean(R.bool.nuboSettingsHideAppID)) {
			item = new InfoItem();
			item.title = getResources().getString(R.string.appID);
			item.value = ClientApp.packageName;
			items.add(item);
		}
		
		item = new InfoItem();
		item.title = getResources().getString(R.string.imei);
		item.value = NuboParams.getInstance().getDeviceId();
		items.add(item);
		
		item = new InfoItem();
		item.title = getResources().getString(R.string.android_versiom);
		item.value = Build.VERSION.RELEASE;
		items.add(item);
		
		item = new InfoItem();
		item.title = getResources().getString(R.string.native_arch);
		// If the native architecture lookup throws, the error is logged and this row is left out
		// rather than shown empty.
		try {
			item.value = GstControl.getNativeArch();
			items.add(item);
		} catch (Exception e) {
			Log.e("nubo.AboutDevice", "Unable to get native architecture",e);
		}
		
		item = new InfoItem();
		item.title = getResources().getString(R.string.model);
		item.value = Build.MODEL;
		items.add(item);
		
		if (! getResources().getBoolean(R.bool.nuboSettingsHideIP)) {
			item = new InfoItem();
			item.title = getResources().getString(R.string.ip_address);
			item.value = GeneralUtils.getIpAddress(true);
			items.add(item);
		}
		
		String vaId = NuboParams.getInstance().getVaId();
		// The user name row needs a non-empty VA id and is also dropped when hideNuboApp is set.
		if (vaId != null && !vaId.isEmpty() && !NuboParams.getInstance().hideNuboApp) {
			item = new InfoItem();
			item.title = getResources().getString(R.string.userName);
			item.value = vaId;
			items.add(item);
		}
		
		if (! getResources().getBoolean(R.bool.nuboSettingsHideManagementURL)) {
			item = new InfoItem();
			item.title = getResources().getString(R.string.managment_server);
			item.value = NuboParams.getInstance().getMgmtUrl();
			items.add(item);
		}
		
		item = new InfoItem();
		item.title = getResources().getString(R.string.privacy_and_terms);
		item.value = getResources().getString(R.string.view_privacy);
		item.link = "https://vendor.example/privacy-terms";
		items.add(item);
		InfoAdapter menuadapter = new InfoAdapter(this, items);
			 
		deviceList = findViewById(R.id.aboutLV);
		deviceList.setAdapter(menuadapter);
        // Returning true consumes the long press so it is not also taken as a click; position maps
        // straight into items because the adapter's ids and positions are list indexes.
        deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ClipData clip = ClipData.newPlainText("text", items.get(position).value);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);
                return true;
            }
        });


	}

	/* (non-Javadoc)
	 * @see com.taldalio.util.NuboActivity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
