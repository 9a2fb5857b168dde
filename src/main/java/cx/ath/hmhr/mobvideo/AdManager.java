/*
 * Builds an ad request that lists three device identifiers as test devices and loads it into the
 * given banner view; the help and main fragments both call this when they create their views.
 */
package cx.ath.hmhr.mobvideo;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdManager {
    public static void initAd(AdView adView) {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("9B8B849F43C044A60E13B6C4D43D9AB5");
        builder.addTestDevice("37BE05DDF6096A639E85070039CB768D");
        builder.addTestDevice("8990B8EAE5AF378F807953AB7D4B8AAB");
        AdRequest adRequest = builder.build();

        adView.loadAd(adRequest);
    }
}
