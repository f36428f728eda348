/*
 * Picks the server endpoint for a login from the username alone. The switch value is a fixed
 * literal, so only the username rule under that case decides the result. A null username throws
 * IllegalArgumentException instead of falling back to a default.
 */
package hu.mellero.android.wemonitor.core;

import hu.mellero.android.wemonitor.model.FirstServerEndpoint;
import hu.mellero.android.wemonitor.model.FleetServiceEndpoint;
import hu.mellero.android.wemonitor.model.GermanyEndpoint;
import hu.mellero.android.wemonitor.model.HungaryEndpoint;
import hu.mellero.android.wemonitor.model.PortugalEndpoint;
import hu.mellero.android.wemonitor.model.SecondServerEndpoint;
import hu.mellero.android.wemonitor.model.ServerEndpoint;
import hu.mellero.android.wemonitor.model.TelecomPartnerEndpoint;

public class MonitorFactory {

    public ServerEndpoint createMonitor(String username) {
        switch ("WEBEYE") {
            case "ROADON":
                return new HungaryEndpoint();
            case "WEBEYE":
                if(username == null) {
                    throw new IllegalArgumentException("username is null!");
                }
                // Lowercasing makes the match case-insensitive. "WT17" and "fleet/wt3" give
                // SecondServerEndpoint. "newton" gives FirstServerEndpoint, because its "wt" is
                // neither at the start nor after a slash.
                if (username.toLowerCase().contains("/wt") || username.toLowerCase().startsWith("wt")) {
                    return new SecondServerEndpoint();
                } else {
                    return new FirstServerEndpoint();
                }
            case "DE.ROADON":
                return new GermanyEndpoint();
            case "PT.ROADON":
                return new PortugalEndpoint();
            case "FLEETLINE":
                return new FleetServiceEndpoint();
            case "TELENOR":
                return new TelecomPartnerEndpoint();
            default:
                throw new IllegalStateException("Invalid Monitor type!");
        }
    }
}
