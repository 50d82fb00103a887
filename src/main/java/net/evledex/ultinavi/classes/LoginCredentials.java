package net.evledex.ultinavi.classes;

/** The web service account; a null email means that no one is logged in. */
public class LoginCredentials {
    public String email;
    public String password;
}
