// Shared by the ad SDK stand-ins in stubs/java (not part of any SDK): the plain banner each of
// them delivers, a solid block in the network's colour with the network's name on it.
package standin;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class StandInBanner {

    /** Puts the banner in the ad view; width and height in dp, 0 or less to fill the view. */
    public static void show(FrameLayout adView, String network, int color, int textColor,
            int widthDp, int heightDp) {
        TextView ad = new TextView(adView.getContext());
        ad.setText(network);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(color);
        ad.setTextColor(textColor);
        adView.removeAllViews();
        int width = widthDp > 0 ? dp(adView, widthDp) : FrameLayout.LayoutParams.MATCH_PARENT;
        int height = heightDp > 0 ? dp(adView, heightDp) : FrameLayout.LayoutParams.MATCH_PARENT;
        adView.addView(ad, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    public static int dp(View view, int value) {
        return (int) (value * view.getResources().getDisplayMetrics().density + 0.5f);
    }
}
