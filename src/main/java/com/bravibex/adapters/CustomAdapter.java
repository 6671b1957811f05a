/*
 * Custom ads are looked up by the ration's nid on a worker thread through the layout's manager,
 * and the result is posted back to the UI thread. A missing ad rolls over to the next ration.
 * Otherwise a horizontal row is built from the image, plus a text for the icon type, coloured from
 * the layout's extra settings. The row gets a click handler and is handed to showAd with a size
 * chosen by the ad's type.
 */
package com.bravibex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravibex.BraviBex;
import com.bravibex.BraviBexLayout;
import com.bravibex.obj.Custom;
import com.bravibex.obj.Extra;
import com.bravibex.obj.Ration;
import com.bravibex.util.BraviBexUtil;

/**
 * The mediation server's own ads (ration type 9): a banner image, or an icon with its text. A tap
 * opens the ad's link through the app's intent listener and reports the click.
 */
public class CustomAdapter extends BraviBexAdapter {

    public CustomAdapter(BraviBexLayout layout, Ration ration) {
        super(layout, ration);
    }

    @Override
    public String adapterName() {
        return "Custom";
    }

    @Override
    public void handle() {
        final BraviBexLayout layout = getLayout();
        // With no layout there is nothing to show the ad in, so handle returns without fetching
        // and without rolling over.
        if (layout == null) {
            return;
        }

        // The ad is fetched off the UI thread and shown back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; a null result means the server had no custom ad for
                // this nid.
                final Custom custom = layout.braviBexManager.getCustom(ration.getNid());
                // Views may only be built and changed on the UI thread, so both outcomes are
                // posted there.
                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (custom == null) {
                            rollover();
                        } else {
                            showCustom(custom);
                        }
                    }
                });
            }
        }).start();
    }

    private void showCustom(final Custom custom) {
        Activity activity = getActivity();
        final BraviBexLayout layout = getLayout();
        // The activity or layout can be gone by the time the fetch returns; then the ad is dropped
        // without a rollover.
        if (activity == null || layout == null) {
            return;
        }

        LinearLayout view = new LinearLayout(activity);
        view.setGravity(Gravity.CENTER_VERTICAL);
        Extra extra = layout.extra;
        // Color.argb takes alpha first; the extra's components are 0-255, so 255,0,0,0 gives
        // opaque black.
        view.setBackgroundColor(Color.argb(extra.bgAlpha, extra.bgRed, extra.bgGreen, extra.bgBlue));

        ImageView imageView = new ImageView(activity);
        imageView.setImageDrawable(custom.image);
        // Keeps the image's aspect ratio when the view scales it to fit the slot.
        imageView.setAdjustViewBounds(true);
        view.addView(imageView);

        if (custom.type == BraviBexUtil.CUSTOM_TYPE_ICON) {
            TextView textView = new TextView(activity);
            textView.setText(custom.description);
            textView.setTextColor(Color.argb(extra.fgAlpha, extra.fgRed, extra.fgGreen, extra.fgBlue));
            // 5 dp of side padding between icon and text, so 10 px on a density 2.0 screen.
            int padding = (int) BraviBexUtil.convertToScreenPixels(5, BraviBexUtil.getDensity(activity));
            textView.setPadding(padding, 0, padding, 0);
            view.addView(textView);
        } else if (custom.type != BraviBexUtil.CUSTOM_TYPE_BANNER) {
            log("Unknown custom ad type " + custom.type);
            rollover();
            return;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null link opens nothing, but the click is still reported below.
                if (custom.link != null) {
                    BraviBex.onOpenIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(custom.link)));
                }
                // The layout captured in showCustom is used, and report skips a ration without a
                // nid.
                layout.report(BraviBexUtil.urlClick, ration);
            }
        });

        showAd(view, custom.type == BraviBexUtil.CUSTOM_TYPE_ICON ? getAdSize() : getNonAutoAdSize());
    }
}
