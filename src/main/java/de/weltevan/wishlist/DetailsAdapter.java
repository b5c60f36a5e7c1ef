/*
 * Renders a list of Detail entries as rows. A null entry becomes a plain list_item row; any other
 * entry becomes a detail_text row with the content on top and the type label below. Entries of raw
 * type "opacclient" show a fixed action text and label; Amazon links are replaced by a label; all
 * such rows, and any other http or https link, are drawn in the amazon color. Each detail row
 * keeps its layout's original text colors in its tag, so a recycled row can be reset before it is
 * recolored.
 */
package de.weltevan.wishlist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DetailsAdapter extends ArrayAdapter<Detail> {

	private List<Detail> objects;
	private Context mContext;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;

		// Null entries always inflate a new row; convertView is not used for them.
		if (objects.get(position) == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item, parent, false);
		} else {

			String t = objects.get(position).getType();

			// A recycled list_item row from a null entry has no detail views, so it is not reused.
			if (convertView == null || convertView.findViewById(R.id.detail_text_text) == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.detail_text, parent, false);
				// The layout's own text color, for rows that are not links.
				view.setTag(((TextView) view.findViewById(R.id.detail_text_text)).getTextColors());
			} else {
				view = convertView;
			}
			String c = objects.get(position).getContent();

			TextView tv = ((TextView) view.findViewById(R.id.detail_text_text));
			// The reset comes first; without it a recycled link row would keep the link color on
			// plain text.
			tv.setTextColor((ColorStateList) view.getTag());
			if (objects.get(position).getRawType().equals("opacclient")) {
				c = mContext.getString(R.string.opacclient_action);
				t = mContext.getString(R.string.opacclient);
				tv.setTextColor(mContext.getResources().getColor(R.color.amazon));
			} else {
				if (c.startsWith("http://www.amazon.") || c.startsWith("https://www.amazon.")
						|| c.startsWith("http://amazon.")
						|| c.startsWith("https://amazon.")) {
					c = mContext.getString(R.string.amazon);
					tv.setTextColor(mContext.getResources().getColor(R.color.amazon));
				} else if (c.startsWith("http://") || c.startsWith("https://")) {
					tv.setTextColor(mContext.getResources().getColor(R.color.amazon));
				}
			}
			((TextView) view.findViewById(R.id.detail_text_text)).setText(c);

			((TextView) view.findViewById(R.id.detail_text_desc)).setText(t);
		}

		return view;
	}

	public DetailsAdapter(Context context, List<Detail> objects) {
		super(context, R.layout.list_item, objects);

		// The same list backs the base adapter, and getView reads entries from it directly.
		this.objects = objects;
		mContext = context;
	}

}
