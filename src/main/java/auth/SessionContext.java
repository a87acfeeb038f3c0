package auth;

/**
 * The user a connection acts as; the access checks of AuthManager take it.
 */
public class SessionContext {

    String userName;

    SessionContext(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
