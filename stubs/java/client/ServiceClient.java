// Stand-in for Play services Api.Client (compile-only).
package client;

import java.util.Set;

public class ServiceClient {
    public boolean requiresSignIn() { return false; }

    public void requestService(common.AccountAccessor accessor, Set scopes) {}

    public Set defaultScopes() { return null; }

    /**
     * This stub's disconnect does nothing, unlike Play services, which disconnects the client.
     */
    public void disconnect(String reason) {}
}
