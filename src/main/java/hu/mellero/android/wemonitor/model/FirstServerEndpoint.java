/*
 * Supplies a host that already ends in its login path, plus that path in quotes for spotting
 * failed logins.
 */
package hu.mellero.android.wemonitor.model;

public class FirstServerEndpoint extends ServerEndpoint {

    @Override
    public String getLoginPath() {
        return "\"/Monitor/Account/MobileLogin\"";
    }

    @Override
    public String getHost() {
        return "node1.monitoring.example/Monitor/Account/MobileLogin";
    }
}
