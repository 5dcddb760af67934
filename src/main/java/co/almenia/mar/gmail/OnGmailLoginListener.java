/*
 * Public callbacks for a login flow: a parsed ProfilePojo or an Exception.
 */
package co.almenia.mar.gmail;

public interface OnGmailLoginListener {

    void onGmailLoginListenerUserData(ProfilePojo profilePojo);
    void onGmailLoginListenerException(Exception e);

}
