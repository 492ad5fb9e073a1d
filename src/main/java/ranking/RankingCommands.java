/*
 * Has no members of its own; it only inherits from NetworkManager.
 */
package ranking;

import app.io.NetworkManager;

public final class RankingCommands extends NetworkManager {
}
