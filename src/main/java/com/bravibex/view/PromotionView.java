/*
 * Shows one promotion as a horizontal row: a padded square image on the left and, to its right, a
 * column with a bold title above the body text. The child views are built once in the constructor.
 * setPromotion fills the texts and starts an ImageTask that downloads the icon on a background
 * thread, then sets it on the image view on the UI thread. The icon URL comes from the promotion's
 * format string, filled with the image size in pixels.
 */
package com.bravibex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravibex.obj.Promotion;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PromotionView extends LinearLayout
{
	protected ImageView mImageView;
	protected TextView mTitleView;
	protected TextView mTextView;
	
	public PromotionView(Context context)
	{
		super(context);
		
		initializeView(context);
	}
	
	protected void initializeView(Context context)
	{		
		// Full width and content height; these params are shared by the text column and, at first,
		// the body text view.
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Initialise ourselves
		setGravity(Gravity.LEFT);
		setOrientation(HORIZONTAL);
		
		float scale = getContext().getResources().getDisplayMetrics().density;
		
		// Initialise image
		LinearLayout imageLayout = new LinearLayout(context);
		// Converts 5 dp to pixels; for example, density 2.0 gives 10 px of padding on every side
		// of the image box.
		int padding = (int) (5 * scale);
		imageLayout.setPadding(padding, padding, padding, padding);
		imageLayout.setOrientation(HORIZONTAL);		
		this.addView(imageLayout);
		
		mImageView = new ImageView(context);		
		int imageSize = getImageSize();
		mImageView.setLayoutParams(new LayoutParams(imageSize, imageSize));
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);		
		
		imageLayout.addView(mImageView);
		
		// Initialise text
		LinearLayout textLayout = new LinearLayout(context);
		// Makes the text column at least as tall as the padded image box; at density 2.0 that is
		// 120 + 2 * 10 = 140 px.
		textLayout.setMinimumHeight((imageSize + 2 * padding));
		textLayout.setLayoutParams(params);
		textLayout.setOrientation(VERTICAL);
		this.addView(textLayout);
		
		mTitleView = new TextView(context);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		mTitleView.setTypeface(Typeface.DEFAULT_BOLD);		
		// Weight 1.0 lets the title and the body share any extra height in the column.
		LinearLayout.LayoutParams textParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		mTitleView.setLayoutParams(textParams);
		
		textLayout.addView(mTitleView);
		
		mTextView = new TextView(context);
		mTextView.setLayoutParams(params);
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		mTextView.setTypeface(Typeface.DEFAULT);
		mTextView.setPadding(0, 0, padding, padding);
		mTextView.setLayoutParams(textParams);		
		
		textLayout.addView(mTextView);
	}
		
	private Promotion mPromotion;
	protected ImageTask mTask;	
	
	public Promotion getPromotion()
	{
		return mPromotion;
	}
	
	public void setPromotion(Promotion promotion)
	{
		// This is a reference comparison, so passing the same object again skips the reset and the
		// re-download. An equal but distinct object reloads both. The promotion must not be null.
		if (mPromotion != promotion)
		{
			mPromotion = promotion;
			mTitleView.setText(promotion.getTitle());
			mTextView.setText(promotion.getText());

			// Cancelling with AsyncTask means the old task's onPostExecute is not run, so a slow
			// earlier download cannot overwrite the new icon.
			if (mTask != null)
			{
				mTask.cancel(true);
				mTask = null;
			}
			
			String format = promotion.getIconUrlFormat();
			
			// With no format, no download starts and the image view keeps whatever bitmap it
			// already showed.
			if (format != null)
			{
				String size = Integer.toString(getImageSize());
				// Both format arguments get the same size string, for example "90" at density 1.5.
				String url = String.format(format, size, size);
				
				mTask = new ImageTask();
				mTask.imageView = mImageView;
				mTask.execute(url);				
			}
		}
	}
	
	private int getImageSize()
	{
		// Image is 60 density independent pixels wide/high.
		float scale = getContext().getResources().getDisplayMetrics().density;
		// The cast truncates; at density 1.5 this gives 90 px, and at 1.33 it gives 79 px.
		return (int) (60 * scale);		
	}
	
	/**
	 * doInBackground runs on a worker thread; onPostExecute runs on the UI thread, where touching
	 * the view is allowed.
	 */
	private class ImageTask extends AsyncTask<String, Integer, Bitmap>
	{		
		public ImageView imageView;		
		
		
		@Override
		protected Bitmap doInBackground(String... params)
		{
			try
			{
				URL url = new URL(params[0]);
				// The finally block closes the stream even when decoding throws.
				InputStream stream = (InputStream) url.getContent();
				try
				{
					return BitmapFactory.decodeStream(stream);
				}
				finally
				{
					stream.close();
				}
			}
			
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			
			catch (IOException e)
			{
				e.printStackTrace();
			}			

			// A malformed URL, a network error or undecodable data yields null, and
			// setImageBitmap(null) then leaves the view empty.
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			imageView.setImageBitmap(result);
		}		
	}
}
