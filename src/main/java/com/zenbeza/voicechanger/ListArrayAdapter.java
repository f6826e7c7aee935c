/*
 * Builds each row of an action list in code rather than from a layout file, with an icon on the
 * left and a label to its right, sized as fractions of MainActivity.heightInPixels. A row is built
 * only when the list offers no view to recycle. The ViewHolder stored in the row's tag lets both
 * new and recycled rows be refilled with the current item's name and drawable without searching
 * for child views.
 */
package com.zenbeza.voicechanger;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.util.TypedValue;

import com.zenbeza.voicechanger.MoreListActivity.Item;

import java.util.List;

public class ListArrayAdapter extends ArrayAdapter<Item> {
	private final List<Item> list;
	private final Activity context;

	public ListArrayAdapter(Activity context, List<Item> list) {
		super(context, R.layout.listrowlayout, list);
		this.context = context;
		this.list = list;
	}

	static class ViewHolder {
		protected ImageView image;
		protected TextView name;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rowView = null;
		
		// A recycled convertView is cast to RelativeLayout and expected to carry a ViewHolder tag,
		// which holds for rows built by this branch.
		if (convertView == null) {
			rowView = new RelativeLayout(context);
			
			// With a 1920 px screen height: row 240, image 120, margin 16, text 240*8/30 = 64 px.
			int rowHeight = MainActivity.heightInPixels / 8;
			
			int imageSize = rowHeight / 2;
			int imageMargin = rowHeight / 15;
						
			int textSize = rowHeight * 8 / 30;
			
			// Image view
			ImageView imageView = new ImageView(context);
			imageView.setId(201);
			// This image is replaced on every call by the item's own drawable, so it shows only
			// until the holder fills the row.
			imageView.setImageResource(R.drawable.save);
			
			// Text view
			TextView textView = new TextView(context);
			textView.setId(202);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			textView.setTextColor(context.getResources().getColor(R.color.grey));
			textView.setTypeface(MainActivity.tf);
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			
			RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					rowHeight
					);
			rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
					imageSize,
					imageSize
					);
			imageParams.setMargins(imageMargin, imageMargin , imageMargin, imageMargin);
			imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT
					);
			textParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// The ids 201 and 202 need only be unique within this row for RIGHT_OF to find the
			// sibling image.
			textParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
			
			imageView.setLayoutParams(imageParams);
			textView.setLayoutParams(textParams);
			
			rowView.addView(imageView);
			rowView.addView(textView);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.image = imageView;
			viewHolder.name = textView;
			rowView.setTag(viewHolder);
			
		}
		else
		{
			rowView = (RelativeLayout) convertView;
		}
		// New and recycled rows both pass through here, so every call resets the text and image
		// for the current position.
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.name.setText(list.get(position).getName());
		holder.image.setImageDrawable(list.get(position).getImage());
		return rowView;
	}
}
