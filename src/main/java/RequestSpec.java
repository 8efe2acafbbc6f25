/**
 * Holds a request kind, argument and host, and turns them into one ParamBuilder per operation tag.
 * Each builder gets the pair "2"="300", an array under "6" holding the operation and the argument,
 * the host under "20", and the current session key.
 */
public final class RequestSpec {
    public String kind;
    private String argument;
    public String host;
    
    public RequestSpec(String kind, String arg, String host) throws Exception {
        this.kind = kind;
        this.argument = arg;
        this.host = host;
    }

    public final ParamBuilder[] buildRequests(String[] operations) {
        int count = operations.length;
        ParamBuilder[] result = new ParamBuilder[count];
        String[] op = new String[2];
        op[1] = argument;
        String sessionKey = AppContext.sessionKey;
        for (int i = 0; i < count; i++) {
            ParamBuilder params = new ParamBuilder();
            params.addPair("2", "300");
            op[0] = operations[i];
            params.addArray("6", op);
            params.addPair("20", host);
            params.addKey(sessionKey);
            result[i] = params;
        }
        return result;
    }
}
