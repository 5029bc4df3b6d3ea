// Stand-in for the game's server: an overworld, a nether and the players.
package net.minecraft.server;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
	private final ServerLevel overworld = new ServerLevel("minecraft:overworld");
	/**
	 * Two levels only; the game's server also holds the end.
	 */
	private final List<ServerLevel> levels = List.of(overworld, new ServerLevel("minecraft:the_nether"));
	private final PlayerList players = new PlayerList();

	public Iterable<ServerLevel> getAllLevels() { return levels; }
	public ServerLevel overworld() { return overworld; }
	public PlayerList getPlayerList() { return players; }
}
