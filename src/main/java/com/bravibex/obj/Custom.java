/*
 * Plain mutable holder for one custom ad's text, link, type and image data.
 */
package com.bravibex.obj;

import android.graphics.drawable.Drawable;

public class Custom {
	public String description;
	public String link;
	public int type;
	public String imageLink;
	public String imageLink480x75;
	public Drawable image;
}
