// Stand-in for datatransport CCT BatchedLogRequest (compile-only).
package request;

public class BatchedRequest {
}
