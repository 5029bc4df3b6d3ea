package dev.pelvivex.link;

import dev.pelvivex.PelviVex;
import dev.pelvivex.world.SkyCollision;

import fusion.kit.BulkWriter;
import fusion.kit.FusionGuest;
import fusion.protocol.FusionProtocol.Action;
import fusion.protocol.FusionProtocol.ActionResult;
import fusion.protocol.FusionProtocol.CollisionChunk;
import fusion.protocol.FusionProtocol.Damage;
import fusion.protocol.FusionProtocol.Died;
import fusion.protocol.FusionProtocol.InputFlags;
import fusion.protocol.FusionProtocol.EntityList;
import fusion.protocol.FusionProtocol.LayerFlags;
import fusion.protocol.FusionProtocol.LayerKind;
import fusion.protocol.FusionProtocol.MeshAttach;
import fusion.protocol.FusionProtocol.MeshClear;
import fusion.protocol.FusionProtocol.MeshFlags;
import fusion.protocol.FusionProtocol.MeshLights;
import fusion.protocol.FusionProtocol.MeshPart;
import fusion.protocol.FusionProtocol.MeshTexture;
import fusion.protocol.FusionProtocol.RawInput;
import fusion.protocol.FusionProtocol.RawInputKind;
import fusion.protocol.FusionProtocol.Spawn;
import fusion.protocol.FusionProtocol.Teleport;
import fusion.protocol.FusionProtocol.ViewFlags;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import static fusion.protocol.FusionProtocol.LAYER_BUFFERS;

/**
 * Link between the game and the Fusion host: a connection thread, the
 * messages Fusion sends (spawns, actions, input, teleports, collision),
 * per-frame state going back, and render uploads on the bulk stream.
 */
public final class SkyLink {
	/** Fusion guest ID, overridable with {@code -Dfusion.gameId}. */
	public static final String GAME_ID =
			System.getProperty("fusion.gameId", "minecraft");

	private static final long HOST_TIMEOUT_MS = 10_000;

	// ---- connection lifecycle ----------------------------------

	private static final class Link {
		final FusionGuest guest;
		final int generation;
		final BulkWriter bulk;
		FusionGuest.Mapping overlay; // composite hand+HUD surface (layer 0)
		int overlayW, overlayH;

		Link(FusionGuest g, int gen, BulkWriter bulk) {
			this.guest = g;
			this.generation = gen;
			this.bulk = bulk;
		}
	}

	private static volatile Link link;
	private static volatile int generation;
	private static volatile int hostPid;
	private static Thread thread;

	// Mappings a compositor frame may still reference. Closed only
	// after RETIRE_MS.
	private static final long RETIRE_MS = 5_000;
	private record Retired(AutoCloseable thing, long closeAt) {}
	private static final List<Retired> RETIRED = new ArrayList<>();


	private SkyLink() {}

	public static synchronized void start() {
		if (thread != null) return;
		thread = new Thread(SkyLink::run, "Fusion link");
		thread.setDaemon(true);
		thread.start();
		SkyCollision.startConsumer();
	}

	/** Starts the link thread if it isn't running yet. */
	public static void poll() {
		// The check here is unlocked, but start() checks again under its lock.
		if (thread == null) start();
	}

	/** True while linked to Fusion. */
	public static boolean active() { return link != null; }
	public static int generation() { return generation; }
	public static int hostPid() { return hostPid; }

	/** True while Fusion's controls drive the look direction. */
	private static volatile boolean lookDriven;
	public static boolean lookDriven() { return lookDriven; }

	// ---- the link thread ---------------------------------------

	private static final long BULK_BYTES = 64L * 1024 * 1024;

	/** Number of unsupported messages seen; only the first few are logged. */
	private static long unsupportedSeen;

	private static void run() {
		long nextTry = 0;
		for (;;) {
			try {
				Link l = link;
				long now = System.currentTimeMillis();
				if (l == null) {
					if (now >= nextTry) {
						// Connection attempts are made at most once a second.
						nextTry = now + 1000;
						tryConnect();
					}
				} else {
					l.guest.beat();
					if (l.guest.hostGone(HOST_TIMEOUT_MS)) disconnect(l, "Fusion went away");
					else {
						drain(l);
					}
				}
				closeRetired(now);
				Thread.sleep(2); // ~500 Hz
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				PelviVex.LOG.error("Fusion: link thread error", t);
				try { Thread.sleep(500); } catch (InterruptedException e) { return; }
			}
		}
	}

	private static String lastError = "";

	private static void tryConnect() {
		FusionGuest g;
		try { g = FusionGuest.connect(GAME_ID); }
		catch (FusionGuest.FusionException e) {
			// Repeats of the same failure are logged once. lastError is cleared on success, so a
			// failure after a later drop logs again.
			if (!e.getMessage().equals(lastError)) { // do not spam
				lastError = e.getMessage();
				PelviVex.LOG.warn("Fusion: {}", e.getMessage());
			}
			return;
		}
		// If nothing was found, the next attempt comes a second later.
		if (g == null) return;

		int gen = generation + 1;
		BulkWriter bulk;
		try {
			// The name carries the pid and the new generation, so it never matches a stream from
			// an earlier link that is still mapped while waiting in RETIRED.
			bulk = BulkWriter.create("Local\\Fusion_" + GAME_ID + "_"
					+ FusionGuest.pid() + "_bulk" + gen, BULK_BYTES);
		} catch (FusionGuest.FusionException e) {
			PelviVex.LOG.error("Fusion: can't make the bulk stream: {}", e.getMessage());
			// The generation is not bumped, so the next attempt reuses the same number.
			g.close();
			return;
		}
		bulk.announce(g);
		INPUT.clear();
		teleportSeq = 0;
		ackedTeleportSeq = 0;
		SkyCollision.offerClear(gen);
		hostPid = g.hostPid();
		// The generation and the reset state are written before the volatile link, so a thread
		// that sees the new link also sees them.
		generation = gen;
		link = new Link(g, gen, bulk);

		lastError = "";
		PelviVex.LOG.info("Fusion: linked as `{}` on {} (Fusion pid {})",
				GAME_ID, g.channelName(), hostPid);
	}

	private static void disconnect(Link l, String why) {
		// The link is cleared first so other threads stop using it. Its mappings are queued and
		// only closed by closeRetired once RETIRE_MS has passed.
		link = null;
		lookDriven = false;
		INPUT.clear();
		// Queued after the clear, so this is the only event left for the consumer.
		INPUT.add(new int[]{RawInputKind.RELEASE_ALL, 0, 0, 0, 0}); // the link went down
		long at = System.currentTimeMillis() + RETIRE_MS;
		synchronized (RETIRED) {
			RETIRED.add(new Retired(l.bulk, at));
			if (l.overlay != null) RETIRED.add(new Retired(l.overlay, at));
			RETIRED.add(new Retired(l.guest, at));
		}
		PelviVex.LOG.info("Fusion: link down ({})", why);
	}

	/** Keep whatever a compositor frame may still reference mapped for
	 *  RETIRE_MS before closing it. */
	private static void retire(AutoCloseable thing) {
		synchronized (RETIRED) {
			RETIRED.add(new Retired(thing, System.currentTimeMillis() + RETIRE_MS));
		}
	}

	private static void closeRetired(long now) {
		synchronized (RETIRED) {
			RETIRED.removeIf(r -> {
				if (r.closeAt > now) return false;
				// Close errors are swallowed so one failing entry still gets removed and does not
				// block the others.
				try { r.thing.close(); } catch (Exception ignored) {}
				return true;
			});
		}
	}

	private static void drain(Link l) {
		FusionGuest.Message m;
		while ((m = l.guest.recv()) != null) {
			ByteBuffer p = m.payload();
			switch (m.kind()) {
				case RawInput.KIND -> { // input
					int kind = p.getInt(0), code = p.getInt(4), value = p.getInt(8),
						x = p.getInt(12), y = p.getInt(16);
					// Only cursor events carry a position, in slots 2 and 3. Other kinds put their value
					// in slot 2.
					if (kind == RawInputKind.CURSOR)
						INPUT.add(new int[]{kind, code, x, y, 0}); // cursor at its position
					else INPUT.add(new int[]{kind, code, value, 0, 0});
				}

				case Spawn.KIND -> FusionSpawns.PENDING.add(new FusionSpawns.Request( // spawn request
					p.getLong(0), p.getFloat(8), p.getFloat(12), p.getFloat(16),
					180f - (float) Math.toDegrees(2 * Math.atan2(p.getFloat(24), p.getFloat(32))),
					text(p, 48)));

				case Action.KIND -> FusionSpawns.ACTIONS.add( // entity action
						new FusionSpawns.Action(p.getLong(0), (int) p.getLong(8), text(p, 16)));

				case Teleport.KIND -> { // teleport
					teleportX = p.getFloat(8); teleportY = p.getFloat(12); teleportZ = p.getFloat(16);
					teleportYaw = 180f - (float) Math.toDegrees((float) (2 * Math.atan2(p.getFloat(24), p.getFloat(32))));
					teleportRequest = p.getLong(0);
					// The seq is bumped last. Because it is volatile, a reader that sees the new
					// seq also sees the position and yaw written above it.
					teleportSeq++;
				}

				case CollisionChunk.KIND -> {
					// Caps the triangle count at what the payload holds: a 24-byte header, then 36
					// bytes (9 floats) per triangle. A 96-byte payload gives (96 - 24) / 36 = 2
					// triangles, even if the count field says more.
					int n = Math.min(p.getInt(20), (p.limit() - 24) / 36);
					float[] tris = new float[n * 9];
					for (int i = 0; i < tris.length; i++) tris[i] = p.getFloat(24 + i * 4);
					SkyCollision.offer(new SkyCollision.Chunk(
							p.getInt(0), p.getInt(4), p.getInt(8), p.getFloat(16), tris));
				}
				// The counter keeps rising, but only the first 10 messages are logged.
				default -> { if (unsupportedSeen++ < 10) PelviVex.LOG.info("Fusion: ignoring message kind 0x{}", Integer.toHexString(m.kind())); }
			}
		}
	}

	/** NUL-terminated UTF-8 string from the 64-byte field at {@code at}. */
	private static String text(ByteBuffer p, int at) {
		byte[] name = new byte[64];
		// Always reads all 64 bytes. Without a NUL, the whole field becomes the string.
		p.get(at, name);
		int len = 0;
		while (len < name.length && name[len] != 0) len++;
		return new String(name, 0, len, StandardCharsets.UTF_8);
	}

	// ---- QueryPerformanceCounter -------------------------------

	private static final MethodHandle QUERY_PERFORMANCE_COUNTER;
	private static final MethodHandle QUERY_PERFORMANCE_FREQUENCY;
	private static final MethodHandle GET_TICK_COUNT64;
	private static final MemorySegment QPC_OUT =
			Arena.global().allocate(ValueLayout.JAVA_LONG);

	static {
		Linker linker = Linker.nativeLinker();
		SymbolLookup k32 = SymbolLookup.libraryLookup("kernel32", Arena.global());
		QUERY_PERFORMANCE_COUNTER = linker.downcallHandle(
				k32.find("QueryPerformanceCounter").orElseThrow(),
				FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
		QUERY_PERFORMANCE_FREQUENCY = linker.downcallHandle(
				k32.find("QueryPerformanceFrequency").orElseThrow(),
				FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
		GET_TICK_COUNT64 = linker.downcallHandle(
				k32.find("GetTickCount64").orElseThrow(),
				FunctionDescriptor.of(ValueLayout.JAVA_LONG));
	}

	/**
	 * Synchronized because both counters share the single QPC_OUT cell.
	 */
	public static synchronized long qpc() {
		try {
			int ok = (int) QUERY_PERFORMANCE_COUNTER.invokeExact(QPC_OUT);
			return QPC_OUT.get(ValueLayout.JAVA_LONG, 0);
		} catch (Throwable t) { throw new RuntimeException(t); }
	}
	public static synchronized long qpcFrequency() {
		try {
			int ok = (int) QUERY_PERFORMANCE_FREQUENCY.invokeExact(QPC_OUT);
			return QPC_OUT.get(ValueLayout.JAVA_LONG, 0);
		} catch (Throwable t) { throw new RuntimeException(t); }
	}

	/** Milliseconds since system start (GetTickCount64). */
	public static long tickCount() {
		try { return (long) GET_TICK_COUNT64.invokeExact(); }
		catch (Throwable t) { throw new RuntimeException(t); }
	}

	/** Input events from Fusion as {kind, code, value/x, y, 0}. */
	private static final ConcurrentLinkedQueue<int[]> INPUT = new ConcurrentLinkedQueue<>();

	// Latest teleport request from Fusion; teleportSeq counts them.
	private static volatile int teleportSeq;
	private static volatile long teleportRequest;
	private static volatile double teleportX, teleportY, teleportZ;
	private static volatile float teleportYaw;

	/** Last teleport sequence acknowledged to Fusion. */
	private static int ackedTeleportSeq;

	// Scratch, reused every frame to avoid allocation.
	private static final FusionGuest.CameraView CAMERA = new FusionGuest.CameraView();
	private static final FusionGuest.Controls CONTROLS = new FusionGuest.Controls();
	private static long poseId, viewId, updateId, layerGeneration, lastCameraId;

	/**
	 * These fixed keys are tagged with bit 62, so they never collide with section keys, which use
	 * bit 61.
	 */
	private static final long AVATAR_MESH = 0x4000_0000_0000_0000L;
	private static final long SCENE_MESH = 0x4000_0000_0000_0001L;
	// Size of the last full atlas, so region updates can address it.
	private static int atlasW, atlasH;

	// ---- state, per tick + per frame ---------------------------

	public static final class SkyState {
		public int seq;
		public int flags;
		public int worldId;
		public int collisionEpoch;
		public double x, y, z;
		public float yaw, pitch;
		public int teleportSeq;
		public int viewportW, viewportH;
		public float gameHour;

		public boolean inGame() { return (flags & 1) != 0; }
		public boolean menuOpen() { return (flags & 2) != 0; }
		public boolean loading() { return (flags & 4) != 0; }
	}

	public static boolean readSkyState(SkyState out) {
		Link l = link;
		if (l == null) return false;
		out.flags = 1;
		out.worldId = 1;
		out.collisionEpoch = l.generation;
		out.teleportSeq = teleportSeq;
		out.x = teleportX; out.y = teleportY; out.z = teleportZ;
		out.gameHour = 12f;
		// CAMERA and CONTROLS are shared scratch, so reads of them are serialized on CAMERA.
		synchronized (CAMERA) {
			if (l.guest.readCamera(CAMERA)) {
				out.seq = (int) CAMERA.seq;
				out.viewportW = CAMERA.width;
				out.viewportH = CAMERA.height;
				lastCameraId = CAMERA.cameraId;
			}
			// Controls flag bit 1: Fusion is driving the look direction.
			if (l.guest.readControls(CONTROLS) && (CONTROLS.flags & InputFlags.LOOK) != 0) {
				// Radians to degrees, mirrored as 180 minus the angle. A yaw of pi/2 gives 90.
				// Pitch is negated.
				out.yaw = 180f - (float) Math.toDegrees(CONTROLS.yaw);
				out.pitch = -(float) Math.toDegrees(CONTROLS.pitch);
				lookDriven = true;
			} else {
				out.yaw = teleportYaw;
				lookDriven = false;
			}
		}
		return true;
	}

	public static final class WaterGrid {
		public int originX, originZ;
		public int worldId;
		public final int size = 16;
		public final float[] surface = new float[size * size];
	}

	public static WaterGrid readWaterGrid() { return null; }

	public static int skyStateSeq() {
		Link l = link;
		return l == null ? 0 : (int) l.guest.cameraSeq();
	}

	public static final class McState {
		public int flags;
		public double x, y, z;
		public float yaw, pitch;
		public float eyeHeight;
		public float sensitivity;
		public int teleportAck;
		public int guiScale;
		public long frameCounter;
		public float fov;
		public float bobPhase, bobAmount;
		public double eyeX, eyeY, eyeZ;
		public long tickQpc;
		public double prevX, prevY, prevZ;
		public double curX, curY, curZ;
		public float eyeHeightO, eyeHeightT;
		public float walkDistO, walkDist;
		public float bobO, bob;
		public float tickMs = 50f;
		public int cameraMode;
		public float cameraDistance;
	}

	public interface InputSink {
		void accept(int kind, int code, int value, int x, int y);
	}

	public static synchronized void writeMcState(McState st) {
		Link l = link;
		if (l == null) return;
		boolean inWorld = (st.flags & 1) != 0;
		if (inWorld)
			l.guest.writePose(++poseId, 0L, st.x, st.y, st.z, (float) Math.toRadians(180.0 - st.yaw));
		// McState flag bits remapped to the view's flag bits.
		int f = 0;
		// Bits 0x02 and 0x04 swap places. For example, flags 0x24 map to 2 | 8 = 10.
		f |= (st.flags & 0x01) != 0 ? ViewFlags.IN_WORLD : 0;
		f |= (st.flags & 0x04) != 0 ? ViewFlags.ON_GROUND : 0;
		f |= (st.flags & 0x02) != 0 ? ViewFlags.SCREEN_OPEN : 0;
		f |= (st.flags & 0x20) != 0 ? ViewFlags.DEAD : 0;
		f |= (st.flags & 0x08) != 0 ? ViewFlags.CROUCHING : 0;
		f |= (st.flags & 0x10) != 0 ? ViewFlags.SPRINTING : 0;
		f |= (st.flags & 0x40) != 0 ? ViewFlags.SWIMMING : 0;
		f |= (st.flags & 0x80) != 0 ? ViewFlags.FLYING : 0;
		l.guest.writeView(++viewId, st.eyeX, st.eyeY, st.eyeZ, st.fov, st.cameraMode, st.cameraDistance, f);
		// Acknowledge each teleport once, after the game reports it applied.
		int seq = teleportSeq;
		// Acknowledges only when a teleport has arrived since connecting (seq is reset to 0
		// there), the game echoes that seq, and it was not acked yet, so each teleport is acked
		// exactly once.
		if (seq != 0 && st.teleportAck == seq && ackedTeleportSeq != seq) {
			ackedTeleportSeq = seq;
			ByteBuffer b = le(16);
			// Uses the same 16-byte result layout as sendResult: request id, 1 for ok, then pad.
			b.putLong(teleportRequest).putInt(1).putInt(0).flip();
			l.guest.send(ActionResult.KIND, b);
		}
	}

	public static void drainInput(InputSink sink) {
		int[] e;
		while ((e = INPUT.poll()) != null) sink.accept(e[0], e[1], e[2], e[3], e[4]);
	}

	public record Actor(int formId, int flags, float x, float y, float z,
			float yaw, float width, float height, float healthFrac,
			int level, String name) {
		public boolean dead() { return (flags & 2) != 0; }
		public boolean hostile() { return (flags & 1) != 0; }
	}

	public static boolean readActors(List<Actor> out) {
		out.clear();
		// Always clears the list and fills nothing. It only reports whether the link is up.
		return link != null;
	}

	// ---- events ------------------------------------------------

	public static void pushEvent(int type, int formId, float value,
			float x, float y, float z, int flags) { pushEvent(type, formId, value, x, y, z, flags, 0); }

	public static void pushEvent(int type, int formId, float value,
			float x, float y, float z, int flags, int weapon) {
		Link l = link;
		if (l == null) return;

		if (type == 1) {
			// formId u64, 0 u64, value f32, weapon u32
			ByteBuffer m = le(24);
			// Unsigned widening, so a formId of -1 goes out as 0xFFFFFFFF rather than all ones.
			m.putLong(Integer.toUnsignedLong(formId)).putLong(0).putFloat(value).putInt(weapon).flip();
			l.guest.send(Damage.KIND, m);
		} else if (type == 2) {
			// 0 u64, formId u64
			ByteBuffer m = le(16);
			m.putLong(0).putLong(Integer.toUnsignedLong(formId)).flip();
			l.guest.send(Died.KIND, m);
		}
	}

	// ---- command results ---------------------------------------

	public static void sendResult(long requestId, boolean ok) {
		Link l = link;
		if (l == null) return;
		ByteBuffer b = le(16);
		b.putLong(requestId).putInt(ok ? 1 : 0).putInt(0).flip();
		l.guest.send(ActionResult.KIND, b);
	}

	/** Hands an entity list message to Fusion. Returns true if sent. */
	public static boolean sendEntities(ByteBuffer message) { Link l = link; return l != null && l.guest.send(EntityList.KIND, message); }

	public record WorldEntity(int kind, int id, float x, float y, float z,
			float yaw, float pitch, float scale, float[] ext, float[] uv, int tint) {}

	public static void writeWorldEntities(List<WorldEntity> entities, float[] selection) {
	}

	public static void publishOverlay(MemorySegment pixels, int width, int height,
			long frameId) {
		Link l = link;
		if (l == null || width <= 0 || height <= 0) return;
		// 4 bytes per pixel. For example, 1920x1080 is 8,294,400 bytes.
		long bytes = (long) width * height * 4;
		// Our own composite surface, rebuilt only when the size
		// actually changes - a resize is always a new generation, the old one
		// is retired but NOT closed, since a frame in flight may
		// still be reading it.
		if (l.overlay == null || l.overlayW != width || l.overlayH != height) {
			if (l.overlay != null) retire(l.overlay);
			long gen = ++layerGeneration;
			String name = "Local\\Fusion_" + GAME_ID + "_" + FusionGuest.pid() + "_px" + gen;
			// Three buffers of width*height*4 bytes each. acquireBuffer picks the index 0..2, and
			// that buffer starts at b * bytes.
			try { l.overlay = FusionGuest.Mapping.create(name, bytes * LAYER_BUFFERS); }
			catch (FusionGuest.FusionException e) {
				PelviVex.LOG.error("Fusion: can't make the overlay layer: {}", e.getMessage());
				l.overlay = null; return;
			}
			l.overlayW = width; l.overlayH = height;
			l.guest.resetBuffers(0);
			l.guest.writeLayers(new FusionGuest.Layer(LayerKind.GUI,
					width, height, 28, 0, LAYER_BUFFERS,
					10, (int) gen, LayerFlags.CPU | LayerFlags.BOTTOM_UP, name));
			PelviVex.LOG.info("Fusion: hand + HUD layer {}x{}", width, height);
		}

		int b = l.guest.acquireBuffer(0, LAYER_BUFFERS);
		if (b < 0) return;
		MemorySegment.copy(pixels, 0, l.overlay.segment, (long) b * bytes,
				Math.min(bytes, pixels.byteSize()));
		l.guest.publishBuffer(0, b,
				(int) layerGeneration, frameId, 0L, lastCameraId);
	}

	// ---- render deliveries -------------------------------------

	/** Sends one render upload on the bulk stream, waiting up to a second
	 *  for room. */
	public static boolean writeRender(int type, ByteBuffer header, ByteBuffer body) {
		synchronized (RENDER_LOCK) { return writeRender(type, header, body, 1000); }
	}

	/** Like writeRender, but never waits for room. */
	public static boolean tryWriteRender(int type, ByteBuffer header,
			ByteBuffer body) {
		synchronized (RENDER_LOCK) { return writeRender(type, header, body, 0); }
	}

	/** Held by uploads alone, so one waiting for room holds up no other call. */
	private static final Object RENDER_LOCK = new Object();

	private static boolean writeRender(int type,
			ByteBuffer header, ByteBuffer body, long waitMs) {
		Link l = link;
		if (l == null) return false;

		// Duplicates leave the caller's buffer position and byte order untouched. All header reads
		// are absolute from h0.
		ByteBuffer h = header.duplicate().order(ByteOrder.LITTLE_ENDIAN); int h0 = h.position();
		ByteBuffer data = body == null ? null : body.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		BulkWriter bulk = l.bulk;

		switch (type) {
		case 1 -> { // full atlas
			// h: w u32, h u32
			atlasW = h.getInt(h0); atlasH = h.getInt(h0 + 4);
			return bulk.send(MeshTexture.KIND, waitMs, texture(0, atlasW, atlasH, 0, 0, atlasW, atlasH), data);
		}
		case 2 -> { // section mesh
			// h: sx, sy, sz, vertex count
			int sx = h.getInt(h0), sy = h.getInt(h0 + 4), sz = h.getInt(h0 + 8), n = h.getInt(h0 + 12);
			// The section origin in blocks is the section coordinate times 16, so sx = 2 gives 32.
			return sendSection(bulk, sectionMesh(sx, sy, sz), sx * 16, sy * 16, sz * 16, data, n, waitMs);
		}
		case 3 -> {
			return bulk.send(MeshClear.KIND, waitMs, le(4).putInt(0).flip());
		}
		case 4 -> { // standalone texture
			// h: id u32, w u32, h u32
			int id = h.getInt(h0), w = h.getInt(h0 + 4), hh = h.getInt(h0 + 8);
			return bulk.send(MeshTexture.KIND, waitMs, texture(id, w, hh, 0, 0, w, hh), data);
		}
		case 5 -> { // avatar batches
			// h: batch count, then batches from +8
			return sendBatched(bulk, AVATAR_MESH, MeshAttach.POSE, 0, 0, 0,
					h, h0 + 8, h.getInt(h0), data, waitMs);
		}
		case 6 -> { // scene batches
			// h: origin 3xf64, batch count, then batches from +32
			double ox = h.getDouble(h0), oy = h.getDouble(h0 + 8), oz = h.getDouble(h0 + 16);
			// The origin is read as doubles, but part() sends it as floats.
			return sendBatched(bulk, SCENE_MESH, MeshAttach.WORLD, ox, oy, oz,
					h, h0 + 32, h.getInt(h0 + 24), data, waitMs);
		}
		case 7 -> { // atlas region
			// A region update that arrives before any full atlas is dropped but still reports
			// success.
			if (atlasW == 0) return true;
			// h: x u32, y u32, w u32, h u32
			int x = h.getInt(h0), y = h.getInt(h0 + 4), w = h.getInt(h0 + 8), hh = h.getInt(h0 + 12);
			return bulk.send(MeshTexture.KIND, waitMs, texture(0, atlasW, atlasH, x, y, w, hh), data);
		}
		case 8 -> { // section lights
			int sx = h.getInt(h0), sy = h.getInt(h0 + 4), sz = h.getInt(h0 + 8), n = h.getInt(h0 + 12);
			return sendLights(bulk, sectionMesh(sx, sy, sz), data, n, waitMs);
		}
		default -> { return true; } // unknown type: ignored, not an error
		}
	}

	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Texture header: id, full w/h, region x/y/w/h, pad. */
	private static ByteBuffer texture(int id, int w, int h, int x, int y, int rw, int rh) {
		return le(32).putInt(id).putInt(w).putInt(h).putInt(x).putInt(y)
				.putInt(rw).putInt(rh).putInt(0).flip();
	}

	/** Mesh key for one section: tag bit 61, then x in 22 bits, y in 12,
	 *  z in 22. */
	private static long sectionMesh(int sx, int sy, int sz) {
		// Each coordinate is masked to its field, so negatives wrap: sx = -1 becomes 0x3FFFFF in
		// bits 34..55. y sits in bits 22..33 and z in bits 0..21.
		return 0x2000_0000_0000_0000L
				| (long) (sx & ((1 << 22) - 1)) << 34
				| (long) (sy & ((1 << 12) - 1)) << 22
				| (long) (sz & ((1 << 22) - 1));
	}

	private static ByteBuffer part(long mesh, long update, int part, int count,
			int texture, boolean translucent, int attach, double ox, double oy, double oz) {
		return le(48).putLong(mesh).putLong(update).putInt(part).putInt(count)
				.putInt(texture).putInt(translucent ? MeshFlags.TRANSLUCENT : 0).putInt(attach)
				.putFloat((float) ox).putFloat((float) oy).putFloat((float) oz).flip();
	}

	// Reused output buffer for converted vertices; grows when needed.
	private static ByteBuffer scratch = ByteBuffer.allocate(1 << 20)
			.order(ByteOrder.LITTLE_ENDIAN);

	private static ByteBuffer scratch(int bytes) {
		// Grows to twice the highest power of two in the request. A request of 1,500,000 bytes
		// gives 2,097,152. The buffer never shrinks.
		if (scratch.capacity() < bytes)
			scratch = ByteBuffer.allocate(Integer.highestOneBit(bytes) << 1)
					.order(ByteOrder.LITTLE_ENDIAN);
		return scratch.clear();
	}

	/** Converts one 32-byte source vertex: position and uv are copied,
	 *  flag bits 4..6 pick an axis normal packed as signed bytes, with the
	 *  block light level as glow in the top byte. */
	private static void putVertex(ByteBuffer out, ByteBuffer src, int at) {
		out.putFloat(src.getFloat(at)).putFloat(src.getFloat(at + 4)).putFloat(src.getFloat(at + 8));
		out.putFloat(src.getFloat(at + 12)).putFloat(src.getFloat(at + 16));
		out.putInt(src.getInt(at + 20));
		int light = src.getInt(at + 24), flags = src.getInt(at + 28);
		// Picks ±127 (0x81 or 0x7F) in byte 1, 2 or 0 for the axis in flag bits 4..6. Any other
		// value gives a zero normal.
		int normal = switch ((flags >> 4) & 7) {
			case 1 -> 0x8100; case 2 -> 0x7F00; case 3 -> 0x810000;
			case 4 -> 0x7F0000; case 5 -> 0x81; case 6 -> 0x7F;
			default -> 0x0000;
		};
		// Block light 0..15 scaled to 0..255: 15 * 17 = 255.
		int glow = Math.min(255, (light & 15) * 17);
		out.putInt(normal | (glow << 24));
		out.putInt(flags & 1);
	}

	private static boolean sendSection(BulkWriter bulk, long mesh, double ox,
			double oy, double oz, ByteBuffer data, int n, long waitMs) {
		long update = ++updateId;
		// A section with no geometry still gets an empty part.
		if (n < 3 || data == null) return bulk.send(MeshPart.KIND, waitMs, part(mesh, update, 0, 0, 0, false, MeshAttach.WORLD, ox, oy, oz));
		int base = data.position();

		// Triangles whose first vertex has flag bit 1 go in a separate
		// translucent part.
		int tris = n / 3, nBlend = 0;
		// A triangle is 3 source vertices of 32 bytes each, 96 bytes in all. Its translucency flag
		// is at +28 of the first vertex.
		for (int t = 0; t < tris; t++) if ((data.getInt(base + t * 96 + 28) & 2) != 0) nBlend++;
		// Every part carries the total number of parts in this update, which is 1 or 2.
		int partCount = (tris - nBlend > 0 ? 1 : 0) + (nBlend > 0 ? 1 : 0);
		int part = 0;
		// The opaque pass runs first, then the translucent one, and part indices count up across
		// both.
		for (int pass = 0; pass < 2; pass++) {
			boolean translucent = pass == 1;
			int count = translucent ? nBlend : tris - nBlend;
			if (count == 0) continue;
			// Each output vertex is also 32 bytes, so a triangle takes 96 bytes.
			ByteBuffer out = scratch(count * 96);
			for (int t = 0; t < tris; t++) {
				int at = base + t * 96;
				if (((data.getInt(at + 28) & 2) != 0) != translucent) continue;
				for (int k = 0; k < 3; k++) putVertex(out, data, at + k * 32);
			}
			// If a send fails, the remaining parts are not sent and the call returns false.
			if (!bulk.send(MeshPart.KIND, waitMs, part(mesh, update, part++, partCount, 0, translucent, MeshAttach.WORLD, ox, oy, oz), out.flip())) return false;
		}
		return true;
	}

	/** Source lights are 8 bytes each (x, y, z, level bytes, color u32);
	 *  each goes out as a 28-byte record after a 16-byte header. */
	private static boolean sendLights(BulkWriter bulk, long mesh, ByteBuffer data, int n, long waitMs) {
		// A 16-byte header (mesh, n, pad) followed by n 28-byte records.
		ByteBuffer out = le(16 + n * 28);
		out.putLong(mesh).putInt(n).putInt(0);
		int base = data == null ? 0 : data.position();
		for (int i = 0; i < n && data != null; i++) {
			int at = base + i * 8;
			int x = data.get(at) & 255, y = data.get(at + 1) & 255, z = data.get(at + 2) & 255;
			int level = data.get(at + 3) & 255, color = data.getInt(at + 4);
			int kind = (color >>> 24) & 15;
			out.putFloat(x + .5f).putFloat(y + .5f).putFloat(z + .5f);
			out.putInt(color & 0xFFFFFF);
			// Radius and intensity come from the level. Level 15 gives 9.0 and 1.5.
			out.putFloat(level * .6f).putFloat(level / 15f * 1.5f);
			out.putInt(kind == 1 ? 1 : 0);
		}
		return bulk.send(MeshLights.KIND, waitMs, out.flip());
	}

	/** Batches are 16 bytes each: texture, first vertex, vertex count,
	 *  flags (bit 0: translucent). Batches under one triangle are skipped. */
	private static boolean sendBatched(BulkWriter bulk, long mesh, int attach,
			double ox, double oy, double oz, ByteBuffer h, int batchesAt,
			int batches, ByteBuffer data, long waitMs) {
		long update = ++updateId;
		int present = 0;
		for (int i = 0; i < batches; i++) {
			// A batch counts only with at least 3 vertices, which matches the skip below because
			// the count is rounded down to whole triangles (7 becomes 6).
			if (h.getInt(batchesAt + i * 16 + 8) >= 3) present++;
		}
		// With nothing to draw, one empty part replaces the mesh.
		if (present == 0 || data == null) {
			return bulk.send(MeshPart.KIND, waitMs, part(mesh, update, 0, 0, 0, false, attach, ox, oy, oz));
		}
		int base = data.position();
		int part = 0;
		for (int i = 0; i < batches; i++) {
			int at = batchesAt + i * 16;
			int texture = h.getInt(at), first = h.getInt(at + 4);
			int count = h.getInt(at + 8) / 3 * 3;
			int flags = h.getInt(at + 12);
			if (count < 3) continue;
			ByteBuffer out = scratch(count * 32);
			// first is a vertex index into data, and each vertex is 32 bytes.
			for (int v = 0; v < count; v++) putVertex(out, data, base + (first + v) * 32);
			if (!bulk.send(MeshPart.KIND, waitMs, part(mesh, update, part++, present, texture, (flags & 1) != 0, attach, ox, oy, oz), out.flip())) return false;
		}
		return true;
	}
}
