/**
 * Abstract factory for creating screens.
 */
public abstract class ScreenFactory {
    public String prefix = "";

    /**
     * This builds the screen for an id; creation may throw any exception.
     */
    public abstract BaseScreen create(String id, RequestSpec specs) throws Exception;

}
