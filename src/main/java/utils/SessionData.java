package utils;

/**
 * The uid and session the web service hands out at login; every request body carries them.
 */
public class SessionData {

    private String uid;
    private String session;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Clears both, as after a logout.
     */
    public void reset() {
        uid = null;
        session = null;
    }
}
