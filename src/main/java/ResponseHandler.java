/**
 * Receives each tag and its field array parsed from a response.
 */
public interface ResponseHandler {

  public void handleResponse(String tag, String data[]) throws Exception, ProtocolException;

}
