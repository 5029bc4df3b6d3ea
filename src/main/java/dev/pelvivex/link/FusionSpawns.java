package dev.pelvivex.link;

import dev.pelvivex.PelviVex;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Applies things the Fusion member asked for, on the server tick:
 * spawning entities and removing entities. Requests are queued here
 * and the world is only mutated when the queues are drained.
 */
public final class FusionSpawns {
    record Request(long id, double x, double y, double z, float yaw, String kind) {}
    record Action(long id, int entity, String action) {} // action: "remove"

    /**
     * Concurrent queues let other threads enqueue while serverTick drains them.
     */
    static final ConcurrentLinkedQueue<Request> PENDING = new ConcurrentLinkedQueue<>();
    static final ConcurrentLinkedQueue<Action> ACTIONS = new ConcurrentLinkedQueue<>();

    private FusionSpawns() {}

    /**
     * Drain the queues, replying with the outcome through {@code SkyLink.sendResult}.
     */
    public static void serverTick(MinecraftServer server) {
        Request r;
        // Spawns are drained before removals, and every queued item gets exactly one reply, true
        // or false.
        while ((r = PENDING.poll()) != null) {
            SkyLink.sendResult(r.id(), spawn(server, r));
        }
        Action a;
        while ((a = ACTIONS.poll()) != null) {
            SkyLink.sendResult(a.id(), act(server, a));
        }
    }

    private static boolean act(MinecraftServer server, Action a) {
        // The first level holding the entity id decides the reply, so a player or an action other
        // than "remove" returns false without checking the remaining levels.
        for (ServerLevel level : server.getAllLevels()) {
            var e = level.getEntity(a.entity());
            if (e == null) {
                continue;
            }
            // Never remove a player.
            if (a.action().equals("remove") && !(e instanceof Player)) {
                e.discard();
                PelviVex.LOG.info("Fusion: removed {} ({})", e.getType().getDescriptionId(), a.entity());
                return true;
            }
            PelviVex.LOG.info("Fusion: can't `{}` entity {}", a.action(), a.entity());
            return false;
        }
        return false; // entity not found in any level
    }

    private static boolean spawn(MinecraftServer server, Request r) {
        // Trimmed and lowercased with Locale.ROOT so input like " Zombie" still parses whatever
        // the default locale is; a malformed identifier gives null and a false reply.
        var id = Identifier.tryParse(r.kind().trim().toLowerCase(Locale.ROOT));
        EntityType<?> type = id == null
                ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        // Unregistered or non-summonable types are refused.
        if (type == null || !type.canSummon()) {
            PelviVex.LOG.info("Fusion: can't spawn `{}`", r.kind());
            return false;
        }

        // Spawn into the first player's level, or the overworld if nobody is online.
        ServerLevel level = server.getPlayerList().getPlayers().isEmpty()
                ? server.overworld()
                : server.getPlayerList().getPlayers().get(0).level();

        Entity e = type.create(level, EntitySpawnReason.COMMAND);
        if (e == null) {
            return false;
        }
        e.snapTo(r.x(), r.y(), r.z(), r.yaw(), 0.0f);
        // snapTo sets body yaw with zero pitch; the head is turned separately to face the same
        // way.
        e.setYHeadRot(r.yaw());
        boolean ok = level.addFreshEntity(e);
        PelviVex.LOG.info("Fusion: spawned {} at {} {} {}: {}", r.kind(), r.x(), r.y(), r.z(), ok);
        return ok;
    }
}
