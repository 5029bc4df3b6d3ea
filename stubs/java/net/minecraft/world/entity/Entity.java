// Stand-in for the game's entities: an id, a type, a level, a position and a facing.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerLevel;

public class Entity {
	private static final AtomicInteger IDS = new AtomicInteger();

	private final int id = IDS.incrementAndGet();
	private final EntityType<?> type;
	protected final ServerLevel level;
	private double x, y, z;
	private float yRot, xRot, yHeadRot;

	public Entity(EntityType<?> type, ServerLevel level) {
		this.type = type;
		this.level = level;
	}

	public int getId() { return id; }
	public EntityType<?> getType() { return type; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }
	public float getYRot() { return yRot; }
	public float getYHeadRot() { return yHeadRot; }

	public void snapTo(double x, double y, double z, float yRot, float xRot) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.yRot = yRot;
		this.xRot = xRot;
	}

	public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

	/** Removes the entity from its level. */
	public void discard() { level.remove(this); }
}
