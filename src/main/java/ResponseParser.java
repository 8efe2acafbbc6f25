/**
 * Splits a server response into records separated by '|'. Each record is a key, a '^', then fields
 * separated by '^', and each key and field array goes to the handler in order. Example:
 * "52^a^b|9^x" gives ("52", ["a","b"]) and then ("9", ["x"]). A record with no '^' throws and
 * stops parsing, while records already handled stay handled. split counts the pieces first and
 * then fills an exact array: "a^" gives ["a"], "a^^b" gives ["a","","b"], and "" gives an empty
 * array.
 */
public final class ResponseParser {

  private ResponseHandler handler;

  public
  ResponseParser(ResponseHandler handler) {
    this.handler = handler;
  }

  public final void
  parseResponse(String response) throws Exception {
    String[] fields = null;
    int nextPosition = 0;
    int delimiterPosition;
    int length = response.length();
    while (nextPosition < length) {
      if ((delimiterPosition = response.indexOf('^', nextPosition)) < 0) {
        throw new Exception("Invalid response from server: " + response);
      }
      String key = response.substring(nextPosition, delimiterPosition);
      nextPosition = delimiterPosition + 1;
      if ((delimiterPosition = response.indexOf('|', nextPosition)) < 0) {
        fields = split(response.substring(nextPosition, length), '^');
        nextPosition = length;
      }
      else {
        fields = split(response.substring(nextPosition, delimiterPosition), '^');
        nextPosition = delimiterPosition + 1;
      }
      handler.handleResponse(key, fields);
    }
  }

  public final static String[]
  split(String s, char delimiterChar) throws Exception {
    String[] fields = null;
    int count = 0;
    int start = 0;
    int end = 0;
    int length = s.length();
    // Count strings
    while (start < length) {
      ++count;
      if ((end = s.indexOf(delimiterChar, start)) < 0) {
        start = length;
      }
      else {
        start = end + 1;
      }
    }
    // Do parsing
    int current = 0;
    start = 0;
    fields = new String[count];
    while (start < length) {
      if ((end = s.indexOf(delimiterChar, start)) < 0) {
        fields[current] = s.substring(start, length);
        start = length;
      }
      else {
        fields[current] = s.substring(start, end);
        start = end + 1;
      }
      ++current;
    }
    return fields;
  }
}
