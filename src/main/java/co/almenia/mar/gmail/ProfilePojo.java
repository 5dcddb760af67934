package co.almenia.mar.gmail;

import java.io.Serializable;

/**
 * The Google account a sign-in returned: display name, email, account id and the token sent to the
 * server.
 */
public class ProfilePojo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String email;
    private String id;
    private String token;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
