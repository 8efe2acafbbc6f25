public interface ResultListener {
    void onResult(GameCanvas sender, int code);
}
