/*
 * Dashboard endpoint; WebViewFragment compares loaded URLs against the scheme prefix plus this
 * host.
 */
package hu.mellero.android.wemonitor.model;

public class TelecomPartnerEndpoint extends ServerEndpoint {
    @Override
    public String getLoginPath() {
        return "\"/Dashboard/Account/MobileLogin\"";
    }

    @Override
    public String getHost() {
        return "site-e.tracker.example/Dashboard/Account/MobileLogin";
    }
}
