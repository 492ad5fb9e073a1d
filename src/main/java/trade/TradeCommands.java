/*
 * Has no members of its own; it only inherits from NetworkManager.
 */
package trade;

import app.io.NetworkManager;

public final class TradeCommands extends NetworkManager {
}
