// Stand-in for the ad network's interstitial ads, which are not rebuilt here: the ad service behind
// com.telleto.vivid.AdSupportedScreen. It has no ad to show: loading finds none, so no ad is ever
// ready or visible.
package standin.ads;

import com.telleto.vivid.AdSupportedScreen;

import java.util.logging.Logger;

public class InterstitialAdService implements AdSupportedScreen {
    private static final Logger logger = Logger.getLogger(InterstitialAdService.class.getName());

    @Override
    public boolean isAdReady() {
        return false;
    }

    @Override
    public void loadAd() {
        logger.info("No ad to load");
    }

    @Override
    public void showAd() {
        logger.info("No ad to show");
    }

    @Override
    public boolean isAdVisible() {
        return false;
    }

    /**
     * Does nothing, since no ad is ever shown.
     */
    @Override
    public void hideAd() {
    }
}
