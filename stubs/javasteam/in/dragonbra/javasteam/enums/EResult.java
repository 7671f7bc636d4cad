/*
 * Stand-in for JavaSteam's EResult (see README): the results the launcher and the stand-in use.
 */
package in.dragonbra.javasteam.enums;

public enum EResult {
    OK,
    InvalidPassword,
    AccessDenied,
    Expired,
    Revoked,
}
