/*
 * Builds a list row for one comic in code. A 60dp thumbnail sits in a padded frame on the left,
 * and to its right a column holds the bold title, an optional new marker and the created date
 * aligned right. setComic fills the row. The marker follows the shared ShowsNewIndicators switch
 * and the comic's read state on every call, while the text and thumbnail are rebuilt only when a
 * different comic object is bound. Thumbnails load through ImageStore, with at most one pending
 * task per view.
 */
package com.cytetec.ragecomics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldania.imagestore.ImageStore;

import java.text.DateFormat;

public class RageComicView extends LinearLayout {
    protected TextView mCreatedView;
    protected RageComic mComic;
    protected ImageView mImageView;
    protected ImageStore.Task mTask;
    protected TextView mTitleView;
    protected TextView mNewView;
    /**
     * One switch read by every row; RageComicsApplication sets it from preferences at startup.
     */
    public static boolean ShowsNewIndicators;

    public RageComicView(Context context) {
        super(context);
        initializeView(context);
    }

    public RageComicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    protected void initializeView(Context context) {
        LinearLayout.LayoutParams parent_layout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        setGravity(Gravity.LEFT);
        setOrientation(HORIZONTAL);

        // The dp sizes below are converted to pixels with this ratio: at density 2.0 the padding
        // is 10px, the image is 120px and the text column is at least 140px tall.
        float dpRatio = getContext().getResources().getDisplayMetrics().density;

        LinearLayout imageLayout = new LinearLayout(context);
        int pad_and_margin = (int)(5 * dpRatio);
        imageLayout.setPadding(pad_and_margin, pad_and_margin, pad_and_margin, pad_and_margin);
        imageLayout.setOrientation(HORIZONTAL);
        addView(imageLayout);

        mImageView = new ImageView(context);
        int size = (int)(60 * dpRatio);
        mImageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setBackgroundResource(R.drawable.image_border);
        imageLayout.addView(mImageView);

        LinearLayout mainLayout = new LinearLayout(context);
        // The minimum height is the thumbnail plus its padding on both sides, so the text column
        // is never shorter than the framed image.
        mainLayout.setMinimumHeight(size + 2 * pad_and_margin);
        mainLayout.setLayoutParams(parent_layout);
        mainLayout.setOrientation(VERTICAL);
        addView(mainLayout);

        LinearLayout topLayout = new LinearLayout(context);
        topLayout.setOrientation(HORIZONTAL);
        // Weight 1 gives the title row the spare vertical space, which pushes the date to the
        // bottom of the column.
        LinearLayout.LayoutParams top_layout_params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        topLayout.setLayoutParams(top_layout_params);
        mainLayout.addView(topLayout);

        mTitleView = new TextView(context);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        // Weight 1 lets the title fill the width that the marker does not use.
        LinearLayout.LayoutParams title_view_params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
        mTitleView.setLayoutParams(title_view_params);
        topLayout.addView(mTitleView);

        mNewView = new TextView(context);
        mNewView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mNewView.setTypeface(Typeface.DEFAULT);
        mNewView.setText(R.string.new_singular);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Passing true resolves references, so data holds the final color value that is set below.
        theme.resolveAttribute(R.attr.newViewColor, typedValue, true);
        mNewView.setTextColor(typedValue.data);
        LinearLayout.LayoutParams new_view_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mNewView.setLayoutParams(new_view_params);
        topLayout.addView(mNewView);

        mCreatedView = new TextView(context);
        mCreatedView.setLayoutParams(parent_layout);
        mCreatedView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mCreatedView.setTypeface(Typeface.DEFAULT_BOLD);
        mCreatedView.setPadding(0, 0, pad_and_margin, pad_and_margin);
        mCreatedView.setGravity(Gravity.RIGHT);
        mainLayout.addView(mCreatedView);
    }

    public RageComic getComic() {
        return mComic;
    }

    public void setComic(RageComic comic) {
        // The marker is updated on every call, outside the change check below, so rebinding the
        // same comic after it is marked read hides the marker. comic must not be null, since its
        // fields are read below.
        if (ShowsNewIndicators && !ReadManager.isComicRead(getContext(), comic)) {
            mNewView.setVisibility(VISIBLE);
        } else {
            mNewView.setVisibility(GONE);
        }

        // This compares references: rebinding the same object skips resetting the text and
        // restarting the image load, while an equal but distinct object is reloaded.
        if (mComic != comic) {
            mComic = comic;
            mTitleView.setText(comic.getTitle());
            mCreatedView.setText(DateFormat.getInstance().format(comic.getCreated()));

            // A recycled row may still be loading the previous comic's thumbnail, and cancelling
            // that task keeps the old bitmap from landing on this comic.
            if (mTask != null) {
                mTask.cancel();
            }
            mTask = null;

            // The old image is cleared at once, so the row stays blank instead of showing the
            // previous thumbnail while the new one loads or when there is none.
            mImageView.setImageBitmap(null);
            if (comic.getThumbnail() != null) {
                mTask = ImageStore.getInstance().getFromUrl(comic.getThumbnail(), new ImageStore.Runnable() {
                    @Override
                    public void run(Bitmap bm) {
                        mImageView.setImageBitmap(bm);
                    }
                });
            }
        }
    }
}
