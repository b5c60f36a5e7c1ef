/*
 * Shows where an item was recorded: the item is loaded by the "item" extra, and if its latitude is
 * non-zero a map is centred there at zoom 16 with one marker, a text label and a button that hands
 * the point to an external map app. A latitude of exactly 0.0 gets the nomap layout instead.
 */
package de.weltevan.wishlist;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class DetailsTabMapInnerActivity extends MapActivity {

	private Item item;
	ItemDataSource data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int id = getIntent().getExtras().getInt("item");
        ItemDataSource data = new ItemDataSource(getApplicationContext());
        data.open();
        item = data.getItem(id);
        data.close();
        // A missing item leaves the activity without any content view.
        if(item != null) {
			if(item.getGps_lat() != 0.0) {
			    setContentView(R.layout.details_map);
				
				MapView mapView = (MapView) findViewById(R.id.mapview);
				
				mapView.setBuiltInZoomControls(false);
				
				// GeoPoint takes integer microdegrees, so a latitude of 52.52 becomes 52520000.
				GeoPoint position = new GeoPoint((int)(item.getGps_lat() * 1e6), (int)(item.getGps_lon() * 1e6));
				MapController mC = mapView.getController();
				mC.setCenter(position);
				mC.setZoom(16);
				
				List<Overlay> mapOverlays = mapView.getOverlays();
				Drawable drawable = this.getResources().getDrawable(R.drawable.mapmarker);
				MapLocationOverlay itemizedoverlay = new MapLocationOverlay(drawable, this);
				OverlayItem overlayitem = new OverlayItem(position, item.getLocationstring(), item.getDateTime());
				
				itemizedoverlay.addOverlay(overlayitem);
				mapOverlays.add(itemizedoverlay);
				
				TextView tv = (TextView) findViewById(R.id.locationtext);
				// Without a location name the label shows the raw coordinates, such as "52.52,
				// 13.405".
				if(item.getLocationstring() == null) {
					tv.setText(item.getGps_lat() + ", " + item.getGps_lon());
				} else {
					tv.setText(item.getLocationstring());
				}
				
				Button btnGmaps = (Button) findViewById(R.id.btnGmaps);
			
		        if(btnGmaps != null) {
					btnGmaps.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// For example geo:52.52,13.405?z=16, which opens the point at the same
							// zoom level as the map.
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"+item.getGps_lat()+","+item.getGps_lon()+"?z=16"));
							startActivity(i);
						}
					});
		        }
	        } else {
    	        setContentView(R.layout.nomap);
	        }
        }
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
