// Stand-in for datatransport-cct CctBackendFactory (compile-only).
package com.google.android.datatransport.cct;

public class CctBackendFactory {
    public CctBackendFactory() {}
}
