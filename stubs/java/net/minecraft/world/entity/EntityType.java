// Stand-in for the game's entity types: a handful, registered by name.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.Registry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class EntityType<T extends Entity> {
	public static final Registry<EntityType<?>> REGISTRY = new Registry<>();

	/**
	 * Six types here, far fewer than the game registers.
	 */
	public static final EntityType<Entity> ZOMBIE = register("zombie", true, Entity::new);
	public static final EntityType<Entity> SKELETON = register("skeleton", true, Entity::new);
	public static final EntityType<Entity> CREEPER = register("creeper", true, Entity::new);
	public static final EntityType<Entity> PIG = register("pig", true, Entity::new);
	public static final EntityType<Entity> COW = register("cow", true, Entity::new);
	/**
	 * create gives a ServerPlayer here; the game's player type has a factory that gives null.
	 */
	public static final EntityType<ServerPlayer> PLAYER = register("player", false, (type, level) -> new ServerPlayer(level));

	private final String name;
	private final boolean summonable;
	private final BiFunction<EntityType<T>, ServerLevel, T> factory;

	private EntityType(String name, boolean summonable, BiFunction<EntityType<T>, ServerLevel, T> factory) {
		this.name = name;
		this.summonable = summonable;
		this.factory = factory;
	}

	private static <T extends Entity> EntityType<T> register(String name, boolean summonable,
			BiFunction<EntityType<T>, ServerLevel, T> factory) {
		return REGISTRY.register("minecraft:" + name, new EntityType<>(name, summonable, factory));
	}

	public boolean canSummon() { return summonable; }

	public T create(ServerLevel level, EntitySpawnReason reason) { return factory.apply(this, level); }

	public String getDescriptionId() { return "entity.minecraft." + name; }
}
