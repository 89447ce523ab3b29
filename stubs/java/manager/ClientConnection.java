// Stand-in for Play services GoogleApiManager client connection (compile-only).
package manager;

public class ClientConnection {
    public void onConnectionFailed(connection.ConnectionStatus result, Exception e) {}
}
