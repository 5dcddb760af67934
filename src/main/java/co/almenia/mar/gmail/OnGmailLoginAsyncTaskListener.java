/*
 * Callbacks for an asynchronous login task: a raw response object or message text.
 */
package co.almenia.mar.gmail;

interface OnGmailLoginAsyncTaskListener {

    void onGmailLoginAsyncTaskListenerUserData(Object response);

    void onGmailLoginAsyncTaskListenerShowMesage(String message);
}
