/*
 * Builds one list row per wish item, showing its title, its date and place, and either its photo
 * thumbnail or an icon chosen by item kind. Rows are reused through convertView, except for null
 * entries, which always get a fresh, unfilled row.
 */
package de.weltevan.wishlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class WishlistAdapter extends ArrayAdapter<Item> {
	List<Item> objects;

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View view;
		// A null entry gets a blank row from the layout, and no data is bound to it.
		if (objects.get(position) == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.list_item, viewGroup, false);
		} else {
			
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = layoutInflater.inflate(R.layout.list_item, viewGroup, false);
			} else {
				view = convertView;
			}
			Item item = objects.get(position);
			TextView tvname = (TextView) view.findViewById(R.id.listitem_name);
			tvname.setText(item.getTitle());
			TextView tvdesc = (TextView) view.findViewById(R.id.listitem_desc);

			// The place string is added only when it has at least two characters, so "" shows the
			// date alone.
			if(item.getLocationstring()!=null && item.getLocationstring().length()>=2){
				tvdesc.setText(item.getDateTime() + ", " + item.getLocationstring());
			} else {
				tvdesc.setText(item.getDateTime());
			}

			ImageView iview = (ImageView) view.findViewById(R.id.listitem_image);

			// Checks run in order and later matches win: unknown, then text, then barcode, then
			// book for "ISBN:" or web for "QR_CODE:http".
			if (item.getPhoto() == null) {

				Drawable icon = view.getResources().getDrawable(R.drawable.ic_default_unknown);
				if (item.getText() != null) {
					icon = view.getResources().getDrawable(R.drawable.ic_default_text);
				}
				if (item.getBarcode() != null) {
					icon = view.getResources().getDrawable(R.drawable.ic_default_barcode);
					if(item.getBarcode().startsWith("ISBN:")){
						icon = view.getResources().getDrawable(R.drawable.ic_default_book);
					}
					if(item.getBarcode().startsWith("QR_CODE:http")){
						icon = view.getResources().getDrawable(R.drawable.ic_default_web);
					}
				}
				iview.setImageDrawable(icon);
			} else {
				// Loads the thumbnail written by WishlistActivity.mkthumb rather than the full
				// image.
				iview.setImageURI(Uri.fromFile(new File(item.getPhoto()+ ".thumb.png")));
			}
		}
		return view;
	}

	/**
	 * Keeps the list so getView can read items by position.
	 */
	public WishlistAdapter(Context context, List<Item> objects) {
		super(context, R.layout.list_item, objects);
		this.objects = objects; 
	}
}
