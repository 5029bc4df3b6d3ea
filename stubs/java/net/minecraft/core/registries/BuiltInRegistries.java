// Stand-in for the game's built-in registries: entity types only.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
	public static final Registry<EntityType<?>> ENTITY_TYPE = EntityType.REGISTRY;

	private BuiltInRegistries() {}
}
