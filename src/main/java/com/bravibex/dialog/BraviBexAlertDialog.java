/*
 * Builds a dialog from a JSON description: a translated title and message, plus one button for
 * each labelled entry in "buttons". Touching outside the dialog does not close it. Every button
 * click dismisses the dialog after acting on the button's "type": "url" hands a VIEW intent to
 * BraviBex.onOpenIntent, and "remind" passes the whole dialog JSON to DialogUtil.addPendingDialog,
 * which queues it again for "period" seconds later. getId reads "id" from that same stored JSON.
 */
package com.bravibex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravibex.BraviBex;
import com.bravibex.util.BraviBexUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BraviBexAlertDialog extends Dialog {
	
	/**
	 * The raw JSON is kept so a remind button can queue the exact same dialog again and getId can
	 * read its id.
	 */
	protected JSONObject mObject;
		
	public BraviBexAlertDialog(final Context context, final JSONObject object) {
		super(context);
		
		mObject = object;
		
		setCanceledOnTouchOutside(false);
				
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		float factor = metrics.density;
		
		Map<String, Object> map = BraviBexUtil.JSONObjectToMap(object);
		
		String title = BraviBexUtil.getTranslatableStringForKey(map, "title");
		this.setTitle(title);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = new TextView(context);
						
		String message = BraviBexUtil.getTranslatableStringForKey(map, "message");
		
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		tv.setTypeface(Typeface.DEFAULT);
		tv.setText(message);
		
		// The message is 70% of the screen width in pixels, truncated to an int; for example 0.7 ×
		// 1080 = 756 px.
		tv.setWidth((int)(metrics.widthPixels * 0.7));
		
		// The padding is 5 dp converted to pixels, so at density 2.0 each side gets 10 px.
		int padding = (int)(5 * factor);
		tv.setPadding(padding, padding, padding, padding);
		
		layout.addView(tv);
		
		Object buttonArray = BraviBexUtil.getObjectForKey(map, "buttons");
		// Anything other than a list under "buttons" gives a dialog with no buttons, and the cast
		// assumes that each element is a map.
		if (buttonArray instanceof List) {
			List<Map<String, Object>> buttonList = (List<Map<String, Object>>) buttonArray;
			
			for(final Map<String, Object> button : buttonList) {
				String label = BraviBexUtil.getTranslatableStringForKey(button, "label");	
				// A button without a label is skipped entirely rather than shown blank.
				if (label == null) {
					continue;
				}
				
				Button b = new Button(context);
				b.setText(label);
				
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Object type = BraviBexUtil.getObjectForKey(button, "type");
						if (type != null) {
							if ("url".equals(type)) {
								Object url = BraviBexUtil.getObjectForKey(button, "url");
								if (url != null && url instanceof String) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)url));
									BraviBex.onOpenIntent(intent);
								}
							} else if ("remind".equals(type)) {
								Object period = BraviBexUtil.getObjectForKey(button, "period");
								if (period != null && period instanceof Number) {
									int periodSeconds = ((Number)period).intValue();
									
									DialogUtil.addPendingDialog(getContext(), mObject, periodSeconds);
								}
							}
						}
						
						// Dismiss runs on every click, including unknown types and a url or period
						// that is missing or has the wrong type.
						dismiss();
					}
				});
				
				layout.addView(b);
			}
		}
		
		setContentView(layout);
	}
	
	public String getId() {
		// Returns null when "id" is missing, because the JSONException is swallowed.
		String id = null;
		try {
			id = mObject.getString("id");
		} catch (JSONException e) {
		}
		
		return id;
	}
}
