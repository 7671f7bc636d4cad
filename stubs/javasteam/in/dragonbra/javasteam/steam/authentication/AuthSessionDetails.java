/*
 * Stand-in for JavaSteam's AuthSessionDetails (see README): what a sign-in session starts from.
 */
package in.dragonbra.javasteam.steam.authentication;

public class AuthSessionDetails {
    public String username;
    public String password;
    public String deviceFriendlyName;
    public boolean persistentSession;
    public IAuthenticator authenticator;
}
