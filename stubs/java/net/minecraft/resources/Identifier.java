// Stand-in for the game's Identifier (namespace:path); only what the mod calls.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
	/** Parses {@code namespace:path} ({@code minecraft} when no namespace is given); null if malformed. */
	public static Identifier tryParse(String s) {
		int colon = s.indexOf(':');
		String ns = colon < 0 ? "minecraft" : s.substring(0, colon);
		String path = s.substring(colon + 1);
		return ns.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_./-]+") ? new Identifier(ns, path) : null;
	}

	@Override
	public String toString() { return namespace + ":" + path; }
}
