/*
 * Callback given a row position, named for asking that a message be resent.
 */
package co.almenia.mar.baseclass.listeners;

public interface OnRowClickedListener {
    void onMessageResend(int position);
}
