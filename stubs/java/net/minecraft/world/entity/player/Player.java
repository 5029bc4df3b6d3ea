// Stand-in for the game's players.
package net.minecraft.world.entity.player;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Concrete here; the game's Player is abstract.
 */
public class Player extends Entity {
	public Player(EntityType<?> type, ServerLevel level) { super(type, level); }
}
