// Stand-in for the game's server-side levels: the entities in one dimension, by id.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

public class ServerLevel {
	private final String name;
	private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

	public ServerLevel(String name) { this.name = name; }

	public Entity getEntity(int id) { return entities.get(id); }

	public boolean addFreshEntity(Entity e) {
		if (entities.putIfAbsent(e.getId(), e) != null) return false;
		// Prints each addition to standard output, which the game's level does not do.
		System.out.println("[" + name + "] added " + e.getType().getDescriptionId() + " " + e.getId()
				+ " at " + e.getX() + " " + e.getY() + " " + e.getZ() + " yaw " + e.getYRot());
		return true;
	}

	/** Called by Entity.discard. */
	public void remove(Entity e) {
		if (entities.remove(e.getId(), e))
			System.out.println("[" + name + "] discarded " + e.getType().getDescriptionId() + " " + e.getId());
	}
}
