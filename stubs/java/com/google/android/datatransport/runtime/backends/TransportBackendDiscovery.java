// Stand-in for datatransport-runtime TransportBackendDiscovery (compile-only).
package com.google.android.datatransport.runtime.backends;

public class TransportBackendDiscovery {
}
