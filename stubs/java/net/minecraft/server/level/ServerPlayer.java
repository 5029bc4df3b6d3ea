// Stand-in for the game's connected players.
package net.minecraft.server.level;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
	/**
	 * Level only; the game's constructor also takes server and profile.
	 */
	public ServerPlayer(ServerLevel level) { super(EntityType.PLAYER, level); }

	public ServerLevel level() { return level; }
}
