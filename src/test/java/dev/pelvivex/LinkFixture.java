package dev.pelvivex;

import static org.junit.jupiter.api.Assertions.fail;

import dev.pelvivex.link.SkyLink;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import standin.FusionHost;
import standin.Game;

/** The game stand-in's world with the mod loaded into it as NeoForge would, and a Fusion stand-in. */
public final class LinkFixture {
	public static final MinecraftServer SERVER = new MinecraftServer();
	public static final ServerPlayer PLAYER = Game.join(SERVER);
	private static FusionHost host;

	static {
		try { Game.loadMod(Game.MOD_CLASS); }
		catch (Exception e) { throw new ExceptionInInitializerError(e); }
	}

	private LinkFixture() {}

	/** A Fusion stand-in, with the mod linked to it by itself. */
	public static FusionHost link() throws Exception {
		if (host == null) {
			host = new FusionHost(SkyLink.GAME_ID);
			await(() -> host.guestPid() != 0 && SkyLink.active());
			reply(522); // the bulk stream, which the host opens
		}
		return host;
	}

	/** Fusion quits. */
	public static void quit() throws Exception {
		if (host != null) host.close();
		host = null;
	}

	public static void tick() { NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(SERVER)); }

	/** Waits up to 5 s for a value that is not null or false. */
	public static <T> T await(Supplier<T> value) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(2)) {
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v)) return v;
		}
		return fail("timed out");
	}

	/** The next message of {@code kind} from the game, skipping others. */
	public static FusionHost.Msg reply(int kind) throws Exception {
		return await(() -> {
			try {
				for (FusionHost.Msg m; (m = host.recv()) != null; ) if (m.kind() == kind) return m;
				return null;
			} catch (Exception e) { throw new RuntimeException(e); }
		});
	}
}
