/*
 * Shows help text, rendered from an HTML string resource, with a banner ad below it. The ad view
 * is looked up in onCreateView, and the pause, resume and destroy callbacks forward to it, so they
 * rely on onCreateView having run first.
 */
package cx.ath.hmhr.mobvideo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

public class HelpFragment extends Fragment {
    private AdView adView = null;


    public HelpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saveInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        setupTextView(rootView);
        initAd(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        // The ad is paused before the superclass call and resumed after it, mirroring the
        // fragment's own lifecycle order.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }


    private void setupTextView(View rootView) {
        TextView view = (TextView)rootView.findViewById(R.id.helpTextView);

        String helpHtml = getString(R.string.helpHtml);

        //noinspection deprecation
        Spanned htmlText = Html.fromHtml(helpHtml);

        view.setText(htmlText);
    }

    private void initAd(View rootView) {
        adView = (AdView) rootView.findViewById(R.id.adView);
        AdManager.initAd(adView);
    }
}
