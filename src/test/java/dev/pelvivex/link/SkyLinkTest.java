package dev.pelvivex.link;

import static dev.pelvivex.LinkFixture.SERVER;
import static dev.pelvivex.LinkFixture.await;
import static dev.pelvivex.LinkFixture.link;
import static dev.pelvivex.LinkFixture.quit;
import static dev.pelvivex.LinkFixture.reply;
import static dev.pelvivex.LinkFixture.tick;
import static org.junit.jupiter.api.Assertions.*;

import dev.pelvivex.LinkFixture;

import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.FusionHost;

class SkyLinkTest {
	@AfterAll
	static void fusionQuits() throws Exception { quit(); }

	/**
	 * Little-endian buffers, matching the byte order of message payloads.
	 */
	private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

	/**
	 * Collects each input event in arrival order as {kind, code, value, x, y}.
	 */
	private static List<int[]> drainInput() {
		List<int[]> out = new ArrayList<>();
		SkyLink.drainInput((kind, code, value, x, y) -> out.add(new int[] {kind, code, value, x, y}));
		return out;
	}

	/** The ok of the reply to {@code request}, after the next tick. */
	private static int okAfterTick(long request) throws Exception {
		// A request only takes effect on a server tick, so this first waits for the link thread to
		// queue it; the 519 reply then echoes the request id in its first long and carries the ok
		// flag at byte 8.
		await(() -> !FusionSpawns.PENDING.isEmpty() || !FusionSpawns.ACTIONS.isEmpty());
		tick();
		ByteBuffer r = reply(519).payload();
		assertEquals(request, r.getLong(0));
		return r.getInt(8);
	}

	/**
	 * Makes a throwaway pig and adds one to its id, relying on the next entity made getting that
	 * id.
	 */
	private static int nextEntityId() {
		return new Entity(EntityType.PIG, SERVER.overworld()).getId() + 1;
	}

	@Test
	void linkComesUpByItselfGoesDownWhenFusionQuitsAndReturnsWithTheNextGeneration() throws Exception {
		link();
		int generation = SkyLink.generation();
		drainInput();
		quit();
		await(() -> !SkyLink.active());
		// Losing the link queues an input event that comes out first as {6, 0, 0, 0, 0}.
		assertArrayEquals(new int[] {6, 0, 0, 0, 0}, drainInput().getFirst());
		link();
		// Relinking bumps the generation by exactly one.
		assertEquals(generation + 1, SkyLink.generation());
	}

	@Test
	void spawnAppearsOnTheNextTickWithItsYawAndIsAnsweredOk() throws Exception {
		FusionHost host = link();
		int id = nextEntityId();
		long request = host.spawn("minecraft:zombie", 1, 64, 2, (float) (Math.PI / 2));
		await(() -> !FusionSpawns.PENDING.isEmpty());
		// The request is pending, yet the entity is absent: spawns happen only on a tick.
		assertNull(SERVER.overworld().getEntity(id));
		assertEquals(1, okAfterTick(request));
		Entity zombie = SERVER.overworld().getEntity(id);
		assertEquals(EntityType.ZOMBIE, zombie.getType());
		assertEquals(64, zombie.getY());
		// The π/2 radian yaw shows as 90 degrees on both the body and the head.
		assertEquals(90, zombie.getYRot(), 1e-3);
		assertEquals(90, zombie.getYHeadRot(), 1e-3);
	}

	@Test
	void removeDiscardsTheEntityAndIsAnsweredOk() throws Exception {
		FusionHost host = link();
		Entity pig = EntityType.PIG.create(SERVER.overworld(), EntitySpawnReason.COMMAND);
		SERVER.overworld().addFreshEntity(pig);
		assertEquals(1, okAfterTick(host.act(pig.getId(), "remove")));
		assertNull(SERVER.overworld().getEntity(pig.getId()));
	}

	@Test
	void fusionSpawnsRefusesWhatItMayNotDo() throws Exception {
		FusionHost host = link();
		Entity pig = EntityType.PIG.create(SERVER.overworld(), EntitySpawnReason.COMMAND);
		SERVER.overworld().addFreshEntity(pig);
		// Each refusal (unknown type, bad id, player type, removing the player, unknown action,
		// missing entity) is answered with ok 0 and changes nothing, as the last two asserts
		// confirm.
		assertEquals(0, okAfterTick(host.spawn("minecraft:unicorn", 0, 64, 0, 0)));
		assertEquals(0, okAfterTick(host.spawn("not a type", 0, 64, 0, 0)));
		assertEquals(0, okAfterTick(host.spawn("minecraft:player", 0, 64, 0, 0)));
		assertEquals(0, okAfterTick(host.act(LinkFixture.PLAYER.getId(), "remove")));
		assertEquals(0, okAfterTick(host.act(pig.getId(), "kill")));
		assertEquals(0, okAfterTick(host.act(999_999, "remove")));
		assertSame(pig, SERVER.overworld().getEntity(pig.getId()));
		assertSame(LinkFixture.PLAYER, SERVER.overworld().getEntity(LinkFixture.PLAYER.getId()));
	}

	@Test
	void inputComesOutAsTheGameReadsIt() throws Exception {
		FusionHost host = link();
		drainInput();
		host.input(4, 0, 0, 10, 20); // kind 4 carries its position
		host.input(1, 65, 1, 10, 20); // the others carry their value
		List<int[]> got = new ArrayList<>();
		// addAll is true only if something arrived, so the wait keeps draining until both events
		// are in.
		await(() -> got.addAll(drainInput()) && got.size() == 2);
		// The expected arrays show how SkyLink lays out a kind-4 event differently from the
		// others.
		assertArrayEquals(new int[] {4, 0, 10, 20, 0}, got.get(0));
		assertArrayEquals(new int[] {1, 65, 1, 0, 0}, got.get(1));
	}

	@Test
	void teleportShowsInTheSkyStateAndIsAcknowledgedOnce() throws Exception {
		FusionHost host = link();
		SkyLink.SkyState sky = new SkyLink.SkyState();
		SkyLink.readSkyState(sky);
		int before = sky.teleportSeq;
		long request = host.teleport(5, 70, -3, (float) (Math.PI / 2));
		// One teleport raises teleportSeq by exactly one.
		await(() -> SkyLink.readSkyState(sky) && sky.teleportSeq == before + 1);
		assertEquals(5, sky.x);
		assertEquals(-3, sky.z);
		assertEquals(90, sky.yaw, 1e-3);
		SkyLink.McState mc = new SkyLink.McState();
		mc.teleportAck = sky.teleportSeq;
		SkyLink.writeMcState(mc);
		// The ack is written twice; since the next 519 after the teleport's carries 4242 from
		// sendResult, the teleport was answered only once.
		SkyLink.writeMcState(mc);
		SkyLink.sendResult(4242, false);
		assertEquals(request, reply(519).payload().getLong(0));
		assertEquals(4242, reply(519).payload().getLong(0));
	}

	@Test
	void skyStateGivesTheCameraViewportAndFusionsLook() throws Exception {
		FusionHost host = link();
		SkyLink.SkyState sky = new SkyLink.SkyState();
		SkyLink.readSkyState(sky);
		// The look is not Fusion's until Fusion has sent one.
		assertFalse(SkyLink.lookDriven());
		host.camera(800, 600);
		host.look((float) (Math.PI / 2), 0.25f);
		assertTrue(SkyLink.readSkyState(sky));
		assertEquals(800, sky.viewportW);
		assertEquals(600, sky.viewportH);
		assertEquals(SkyLink.skyStateSeq(), sky.seq);
		assertNotEquals(0, sky.seq);
		assertEquals(90, sky.yaw, 1e-3);
		// Pitch is negated and turned into degrees: 0.25 rad becomes about -14.324.
		assertEquals(-Math.toDegrees(0.25), sky.pitch, 1e-3);
		assertTrue(SkyLink.lookDriven());
		quit(); // the look stays with this Fusion only
	}

	@Test
	void mcStateWritesThePoseAndTheViewWithItsFlagsRemapped() throws Exception {
		FusionHost host = link();
		SkyLink.McState mc = new SkyLink.McState();
		// Flags 0x01 | 0x04 | 0x20 (37) go in, and the view shows 11, so SkyLink remaps them; the
		// 90 degree yaw reaches the pose as 1.5708 radians.
		mc.flags = 0x01 | 0x04 | 0x20;
		mc.x = 1; mc.y = 64; mc.z = 2; mc.yaw = 90;
		mc.eyeX = 1; mc.eyeY = 65.5; mc.eyeZ = 2; mc.fov = 70; mc.cameraMode = 1; mc.cameraDistance = 4;
		SkyLink.writeMcState(mc);
		String state = host.state();
		assertTrue(state.contains("entity 0 at 1.0 64.0 2.0 yaw 1.57079"), state);
		assertTrue(state.contains("eye 1.0 65.5 2.0 fov 70.0 mode 1 distance 4.0 flags 11"), state);
	}

	@Test
	void eventsAndEntityListsGoToFusion() throws Exception {
		link();
		SkyLink.pushEvent(1, 7, 2.5f, 0, 0, 0, 0, 3);
		SkyLink.pushEvent(2, -1, 0, 0, 0, 0, 0);
		// A 300-byte list with a marker in its last byte checks that the limit and every byte
		// arrive intact, however many ring slots the message takes.
		ByteBuffer list = le(300).putLong(9).putInt(0).putInt(1);
		list.put(299, (byte) 77).rewind();
		assertTrue(SkyLink.sendEntities(list));
		assertEquals("257 damage: target 7 source 0 amount 2.5 type 3", FusionHost.describe(reply(257)));
		// A killer of -1 reads back as 4294967295, the same 32 bits taken unsigned.
		assertEquals("260 died: entity 0 killer 4294967295", FusionHost.describe(reply(260)));
		ByteBuffer got = reply(770).payload();
		assertEquals(300, got.limit());
		assertEquals(77, got.get(299));
		assertEquals(9, got.getLong(0));
	}

	@Test
	void overlayDescribesItsLayerAndPublishesTheFrame() throws Exception {
		FusionHost host = link();
		byte[] pixels = new byte[4 * 2 * 4];
		pixels[0] = 1; pixels[1] = 2; pixels[2] = 3; pixels[3] = 4;
		SkyLink.publishOverlay(MemorySegment.ofArray(pixels), 4, 2, 7);
		assertTrue(host.layers().matches("layer 0: kind 3 4x2 generation \\d+ name Local\\\\Fusion_minecraft_\\d+_px\\d+"));
		FusionHost.Frame frame = host.takeFrame();
		assertEquals(7, frame.frameId());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, frame.firstPixel());
	}

	@Test
	void renderUploadsGoOutOnTheBulkStream() throws Exception {
		FusionHost host = link();
		ByteBuffer vertices = le(6 * 32);
		// Six vertices of 32 bytes each; an int at byte 28 of the fourth vertex marks the second
		// triangle translucent, so the mesh goes out in two parts.
		vertices.putInt(3 * 32 + 28, 2); // the second triangle is translucent
		assertTrue(SkyLink.writeRender(2, le(16).putInt(1).putInt(2).putInt(3).putInt(6).flip(), vertices));
		assertEquals("bulk 785 (144 bytes): mesh 0x2000000400800003 part 0/2, 3 vertices", nextBulk(host));
		FusionHost.Msg translucent = await(host::nextBulk);
		assertEquals(1, translucent.payload().getInt(28));
		assertEquals(1, translucent.payload().getInt(16));

		assertTrue(SkyLink.writeRender(1, le(8).putInt(16).putInt(8).flip(), le(16 * 8 * 4)));
		// 544 bytes is 16 × 8 × 4 = 512 pixel bytes plus 32, and the 4×5 region below is 80 plus
		// 32, giving 112.
		assertEquals("bulk 784 (544 bytes): texture 0 16x8 region 0 0 16x8", nextBulk(host));
		assertTrue(SkyLink.writeRender(7, le(16).putInt(2).putInt(3).putInt(4).putInt(5).flip(), le(4 * 5 * 4)));
		assertEquals("bulk 784 (112 bytes): texture 0 16x8 region 2 3 4x5", nextBulk(host));

		ByteBuffer light = le(8).put((byte) 1).put((byte) 2).put((byte) 3).put((byte) 15).putInt(0xFFAA00).flip();
		assertTrue(SkyLink.writeRender(8, le(16).putInt(0).putInt(0).putInt(0).putInt(1).flip(), light));
		FusionHost.Msg lights = await(host::nextBulk);
		assertEquals(786, lights.kind());
		assertEquals(1, lights.payload().getInt(8));
		assertEquals(1.5f, lights.payload().getFloat(16));
		assertEquals(9f, lights.payload().getFloat(32), 1e-5);

		// Kind 3 with an empty payload still produces bulk 787.
		assertTrue(SkyLink.writeRender(3, le(0), null));
		assertEquals(787, await(host::nextBulk).kind());
	}

	private static String nextBulk(FusionHost host) throws InterruptedException {
		return FusionHost.describeBulk(await(host::nextBulk));
	}

	@Test
	void clocksMoveForward() throws Exception {
		// Each clock is read before and after a 20 ms sleep and must have moved forward.
		long qpc = SkyLink.qpc(), ticks = SkyLink.tickCount();
		Thread.sleep(20);
		assertTrue(SkyLink.qpcFrequency() > 0);
		assertTrue(SkyLink.qpc() > qpc);
		assertTrue(SkyLink.tickCount() > ticks);
	}
}
