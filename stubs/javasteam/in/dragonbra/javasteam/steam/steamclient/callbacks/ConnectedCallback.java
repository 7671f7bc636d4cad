/*
 * Stand-in for JavaSteam's ConnectedCallback (see README): queued when the Steam folder is there.
 */
package in.dragonbra.javasteam.steam.steamclient.callbacks;

public class ConnectedCallback {
}
