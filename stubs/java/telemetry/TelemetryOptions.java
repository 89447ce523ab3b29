// Stand-in for Play services TelemetryLoggingOptions (compile-only).
package telemetry;

public class TelemetryOptions {
}
