/**
 * Simple work interface.  An object that does things on behalf of
 * another object, sort of like a delegate.
 */
public interface ActionHandler {
    /**
     * Called with no arguments; ProgressScreen runs it when Cancel is chosen.
     */
    void perform();
}
