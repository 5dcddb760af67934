package co.almenia.mar.baseclass.listeners;

/**
 * Callback given the hour and minute that were picked.
 */
public interface OnTimePickedListener {
    void onTimeSet(int hour, int minute);
}
