/*
 * Has no members of its own; it only inherits from NetworkManager.
 */
package quest;

import app.io.NetworkManager;

public final class QuestCommands extends NetworkManager {
}
