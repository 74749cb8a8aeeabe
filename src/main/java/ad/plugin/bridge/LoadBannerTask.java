/*
 * Asks the host's plugin to load a banner. When the plugin has a native ad UUID, it is passed in
 * an O000oOoO object; otherwise null is passed, and nothing happens when there is no plugin.
 */
package ad.plugin.bridge;

import pelvarix.O000oOoO;
import pelvarix.du;
import pelvarix.f;

class LoadBannerTask implements Runnable {
    final BannerController host;

    LoadBannerTask(BannerController bannerController) {
        this.host = bannerController;
    }

    public void run() {
        f pluginAd = this.host.adHolder.plugin;
        if (pluginAd != null) {
            if (((du) pluginAd).getNativeAdUuid() != null) {
                O000oOoO nativeAdParams = new O000oOoO();
                nativeAdParams.O00000Oo(((du) this.host.adHolder.plugin).getNativeAdUuid());
                this.host.adHolder.plugin.O000000o("load_banner", nativeAdParams);
                // Returning here stops the null-parameter call below from also running.
                return;
            }
            this.host.adHolder.plugin.O000000o("load_banner", (Object) null);
        }
    }
}
