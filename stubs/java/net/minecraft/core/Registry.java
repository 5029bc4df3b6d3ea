// Stand-in for the game's registries: values looked up by Identifier.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
	private final Map<Identifier, T> values = new LinkedHashMap<>();

	public <V extends T> V register(String id, V value) {
		values.put(Identifier.tryParse(id), value);
		return value;
	}

	public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(values.get(id)); }
}
