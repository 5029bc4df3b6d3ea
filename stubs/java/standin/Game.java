// Stand-in for the game with NeoForge, which can't be had here: a server with an overworld, a
// nether and one player, the mod constructed as NeoForge would, and a server tick event 20
// times a second. It holds none of the mod's logic.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class Game {
	public static final String MOD_CLASS = "dev.pelvivex.PelviVex";

	private Game() {}

	/** A player joins the overworld. */
	public static ServerPlayer join(MinecraftServer server) {
		ServerPlayer player = new ServerPlayer(server.overworld());
		server.overworld().addFreshEntity(player);
		server.getPlayerList().getPlayers().add(player);
		return player;
	}

	/** Constructs the mod class if its {@code @Mod} id is the one the mod's neoforge.mods.toml declares. */
	public static Object loadMod(String className) throws Exception {
		String toml;
		try (var in = Game.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
			if (in == null) throw new IllegalStateException("no META-INF/neoforge.mods.toml");
			toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher id = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
		Class<?> mod = Class.forName(className);
		Mod annotation = mod.getAnnotation(Mod.class);
		if (!id.find() || annotation == null || !annotation.value().equals(id.group(1)))
			throw new IllegalStateException(className + " is not the mod that neoforge.mods.toml declares");
		return mod.getConstructor().newInstance();
	}

	public static void main(String[] args) throws Exception {
		MinecraftServer server = new MinecraftServer();
		System.out.println("Game stand-in: player " + join(server).getId() + " is in the overworld");
		loadMod(MOD_CLASS);
		for (;;) {
			NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
			Thread.sleep(50);
		}
	}
}
