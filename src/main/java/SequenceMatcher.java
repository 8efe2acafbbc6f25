/**
 * Tracks progress through a fixed key sequence, and matchNext returns true when a key completes
 * it. A wrong key restarts the match but still counts if it equals sequence[0]. For example, {1,2}
 * fed 1,1,2 completes on the third key.
 */
public final class SequenceMatcher {

  private int position = 0;
  private int[] sequence = null;

  public SequenceMatcher(int[] sequence) {
    this.sequence = sequence;
  }

  public final void
  reset() {
    position = 0;
  }

  public final boolean
  matchNext(int nextKey) {
    boolean completed = false;
    if (position < sequence.length && nextKey == sequence[position]) {
      ++position;
      if (position >= sequence.length) { // Done with sequence list
        completed = true;
        reset();
      }
    }
    else {
      reset();
      if (nextKey == sequence[0]) { ++position; }
    }
    return completed;
  }
}
