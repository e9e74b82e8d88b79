/*
 * Passes the stream metadata requester to RequestHandlerBase unchanged and adds no behavior of its
 * own.
 */
package unnamed;

public final class ProxyRequestHandler extends RequestHandlerBase {
   
    public ProxyRequestHandler(StreamMetadataRequester streamMetadataRequester) {
    super(streamMetadataRequester);
  }

}
