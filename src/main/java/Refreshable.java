/**
 * Interface for objects that can clear their progress.
 */
public interface Refreshable {

    /**
     * ProgressScreen drops its current image and cancel action here.
     */
    void clearProgress();

}
