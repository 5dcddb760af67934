/*
 * Callback with no arguments, called to signal that some work has finished.
 */
package co.almenia.mar.baseclass.listeners;

public interface OnCompleteListener {
    void onCompleted();
}
