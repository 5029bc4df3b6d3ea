package dev.pelvivex;

import dev.pelvivex.link.FusionSpawns;
import dev.pelvivex.link.SkyLink;

import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod: drains Fusion's requests on each server tick and starts the link to Fusion. */
@Mod("pelvivex")
public final class PelviVex {
	public static final Logger LOG = LoggerFactory.getLogger("pelvivex");

	public PelviVex() {
		NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> FusionSpawns.serverTick(e.getServer()));
		SkyLink.start();
	}
}
