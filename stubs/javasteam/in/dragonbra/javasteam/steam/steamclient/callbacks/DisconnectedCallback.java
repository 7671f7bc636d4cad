/*
 * Stand-in for JavaSteam's DisconnectedCallback (see README): queued when there is no Steam folder
 * to connect to, and on disconnect.
 */
package in.dragonbra.javasteam.steam.steamclient.callbacks;

public class DisconnectedCallback {
}
