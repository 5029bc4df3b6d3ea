// Stand-in for Fusion, the host program, which can't be had here: the host side of
// shared/fusion-link.md (discovery, one channel, heartbeats, camera and input slots, the
// to_guest ring) and a reader of all the game sends back. It holds none of the mod's logic.
package standin;

import fusion.kit.FusionGuest;
import fusion.protocol.FusionProtocol.BufferState;
import fusion.protocol.FusionProtocol.BulkHeader;
import fusion.protocol.FusionProtocol.BulkMsgHeader;
import fusion.protocol.FusionProtocol.Camera;
import fusion.protocol.FusionProtocol.CameraSlot;
import fusion.protocol.FusionProtocol.Channel;
import fusion.protocol.FusionProtocol.ChannelHeader;
import fusion.protocol.FusionProtocol.Discovery;
import fusion.protocol.FusionProtocol.DiscoveryEntry;
import fusion.protocol.FusionProtocol.DiscoveryHeader;
import fusion.protocol.FusionProtocol.DiscoveryState;
import fusion.protocol.FusionProtocol.InputFlags;
import fusion.protocol.FusionProtocol.InputSlot;
import fusion.protocol.FusionProtocol.InputState;
import fusion.protocol.FusionProtocol.LayerBuffer;
import fusion.protocol.FusionProtocol.LayerDesc;
import fusion.protocol.FusionProtocol.LayersSlot;
import fusion.protocol.FusionProtocol.MsgFlags;
import fusion.protocol.FusionProtocol.MsgHeader;
import fusion.protocol.FusionProtocol.PeerState;
import fusion.protocol.FusionProtocol.Pose;
import fusion.protocol.FusionProtocol.PoseSlot;
import fusion.protocol.FusionProtocol.Quat;
import fusion.protocol.FusionProtocol.Ring;
import fusion.protocol.FusionProtocol.RingHeader;
import fusion.protocol.FusionProtocol.RingSlot;
import fusion.protocol.FusionProtocol.Transform;
import fusion.protocol.FusionProtocol.Vec3;
import fusion.protocol.FusionProtocol.View;
import fusion.protocol.FusionProtocol.ViewSlot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static fusion.protocol.FusionProtocol.*;

public final class FusionHost implements AutoCloseable {
	/** A message from the game, or a record from its bulk stream. */
	public record Msg(int kind, ByteBuffer payload) {}

	/** A READY layer buffer the host took: its frame id and its first pixel's bytes. */
	public record Frame(int layer, int buffer, long frameId, byte[] firstPixel) {}

	private static final VarHandle INT = ValueLayout.JAVA_INT.varHandle();
	private static final VarHandle LONG = ValueLayout.JAVA_LONG.varHandle();
	private static final AtomicInteger CHANNELS = new AtomicInteger();
	private static final long ENTRY = Discovery.OFFSET_ENTRIES;

	public final String channelName;
	public final FusionGuest.Mapping discovery, channel;
	private final MemorySegment d, c;
	private final Thread heart;
	private volatile boolean running = true;
	private FusionGuest.Mapping bulk, pixels;
	private String pixelsName = "";
	private long requestId, cameraId, inputId, layersSeq;

	/** Offers one WAITING discovery entry for {@code gameId}, with its channel, and starts beating. */
	public FusionHost(String gameId) throws FusionGuest.FusionException {
		int pid = (int) ProcessHandle.current().pid();
		channelName = "Local\\Fusion_" + gameId + "_" + pid + "_" + CHANNELS.incrementAndGet();
		channel = FusionGuest.Mapping.create(channelName, Channel.BYTE_SIZE);
		c = channel.segment.fill((byte) 0);
		c.set(ValueLayout.JAVA_INT, ChannelHeader.OFFSET_MAGIC, CHANNEL_MAGIC);
		c.set(ValueLayout.JAVA_INT, ChannelHeader.OFFSET_PROTOCOL_VERSION, PROTOCOL_VERSION);
		c.set(ValueLayout.JAVA_LONG, ChannelHeader.OFFSET_LAYOUT_HASH, LAYOUT_HASH);
		c.set(ValueLayout.JAVA_LONG, ChannelHeader.OFFSET_TOTAL_SIZE, Channel.BYTE_SIZE);
		c.set(ValueLayout.JAVA_INT, ChannelHeader.OFFSET_HOST_PID, pid);
		c.set(ValueLayout.JAVA_INT, ChannelHeader.OFFSET_HOST_STATE, PeerState.RUNNING);
		name(c, ChannelHeader.OFFSET_GAME_ID, gameId);
		c.set(ValueLayout.JAVA_INT, Channel.OFFSET_TO_GUEST + RingHeader.OFFSET_CAPACITY, RING_CAPACITY);
		c.set(ValueLayout.JAVA_INT, Channel.OFFSET_TO_HOST + RingHeader.OFFSET_CAPACITY, RING_CAPACITY);

		discovery = FusionGuest.Mapping.create(FusionGuest.DISCOVERY_NAME, Discovery.BYTE_SIZE);
		d = discovery.segment.fill((byte) 0);
		d.set(ValueLayout.JAVA_INT, DiscoveryHeader.OFFSET_PROTOCOL_VERSION, PROTOCOL_VERSION);
		d.set(ValueLayout.JAVA_LONG, DiscoveryHeader.OFFSET_LAYOUT_HASH, LAYOUT_HASH);
		d.set(ValueLayout.JAVA_INT, DiscoveryHeader.OFFSET_HOST_PID, pid);
		d.set(ValueLayout.JAVA_INT, DiscoveryHeader.OFFSET_ENTRY_COUNT, 1);
		name(d, ENTRY + DiscoveryEntry.OFFSET_GAME_ID, gameId);
		name(d, ENTRY + DiscoveryEntry.OFFSET_CHANNEL_NAME, channelName);
		d.set(ValueLayout.JAVA_INT, ENTRY + DiscoveryEntry.OFFSET_STATE, DiscoveryState.WAITING);
		INT.setRelease(d, DiscoveryHeader.OFFSET_MAGIC, DISCOVERY_MAGIC);

		heart = new Thread(this::beat, "Fusion heartbeat");
		heart.setDaemon(true);
		heart.start();
	}

	private void beat() {
		for (long n = 1; running; n++) {
			LONG.setRelease(c, ChannelHeader.OFFSET_HOST_HEARTBEAT, n);
			LONG.setRelease(d, DiscoveryHeader.OFFSET_HOST_HEARTBEAT, n);
			try { Thread.sleep(100); } catch (InterruptedException e) { return; }
		}
	}

	private static void name(MemorySegment s, long at, String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		MemorySegment.copy(b, 0, s, ValueLayout.JAVA_BYTE, at, Math.min(b.length, NAME_LEN - 1));
	}

	private static String name(MemorySegment s, long at) {
		String t = new String(s.asSlice(at, NAME_LEN).toArray(ValueLayout.JAVA_BYTE), StandardCharsets.UTF_8);
		return t.substring(0, t.indexOf('\0') < 0 ? t.length() : t.indexOf('\0'));
	}

	private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

	/** The pid of the guest that claimed the entry, or 0. */
	public int guestPid() {
		return (int) INT.getAcquire(d, ENTRY + DiscoveryEntry.OFFSET_STATE) == DiscoveryState.CLAIMED
				? (int) INT.getAcquire(d, ENTRY + DiscoveryEntry.OFFSET_GUEST_PID) : 0;
	}

	// ---- the rings ----

	private long slot(long ring, int index) {
		return ring + Ring.OFFSET_SLOTS + Integer.remainderUnsigned(index, RING_CAPACITY) * RingSlot.BYTE_SIZE;
	}

	/** Writes one message to {@code to_guest}; false when the ring has no room. */
	public synchronized boolean send(int kind, ByteBuffer msg) {
		long ring = Channel.OFFSET_TO_GUEST;
		byte[] bytes = new byte[msg.remaining()];
		msg.duplicate().get(bytes);
		int parts = Math.max(1, (bytes.length + MSG_PAYLOAD - 1) / MSG_PAYLOAD);
		int w = (int) INT.get(c, ring + RingHeader.OFFSET_WRITE_INDEX);
		if (RING_CAPACITY - (w - (int) INT.getAcquire(c, ring + RingHeader.OFFSET_READ_INDEX)) < parts) {
			INT.getAndAdd(c, ring + RingHeader.OFFSET_DROPPED, 1);
			return false;
		}
		for (int i = 0; i < parts; i++) {
			long s = slot(ring, w + i);
			int len = Math.min(MSG_PAYLOAD, bytes.length - i * MSG_PAYLOAD);
			c.set(ValueLayout.JAVA_INT, s + MsgHeader.OFFSET_KIND, kind);
			c.set(ValueLayout.JAVA_INT, s + MsgHeader.OFFSET_FLAGS,
					(i == 0 ? MsgFlags.FIRST : 0) | (i == parts - 1 ? MsgFlags.LAST : 0));
			c.set(ValueLayout.JAVA_INT, s + MsgHeader.OFFSET_TOTAL_LEN, bytes.length);
			c.set(ValueLayout.JAVA_INT, s + MsgHeader.OFFSET_CHUNK_LEN, len);
			MemorySegment.copy(bytes, i * MSG_PAYLOAD, c, ValueLayout.JAVA_BYTE, s + RingSlot.OFFSET_PAYLOAD, len);
		}
		INT.setRelease(c, ring + RingHeader.OFFSET_WRITE_INDEX, w + parts);
		return true;
	}

	/** The next message on {@code to_host}, or null. A 522 also opens the bulk stream it names. */
	public synchronized Msg recv() throws FusionGuest.FusionException {
		long ring = Channel.OFFSET_TO_HOST;
		int r = (int) INT.get(c, ring + RingHeader.OFFSET_READ_INDEX);
		if (r == (int) INT.getAcquire(c, ring + RingHeader.OFFSET_WRITE_INDEX)) return null;
		long s = slot(ring, r);
		int kind = c.get(ValueLayout.JAVA_INT, s + MsgHeader.OFFSET_KIND);
		ByteBuffer p = le(c.get(ValueLayout.JAVA_INT, s + MsgHeader.OFFSET_TOTAL_LEN));
		for (int flags = 0; (flags & MsgFlags.LAST) == 0; r++) {
			s = slot(ring, r);
			flags = c.get(ValueLayout.JAVA_INT, s + MsgHeader.OFFSET_FLAGS);
			p.put(c.asSlice(s + RingSlot.OFFSET_PAYLOAD, c.get(ValueLayout.JAVA_INT, s + MsgHeader.OFFSET_CHUNK_LEN)).asByteBuffer());
		}
		INT.setRelease(c, ring + RingHeader.OFFSET_READ_INDEX, r);
		p.flip();
		if (kind == BulkStream.KIND) {
			if (bulk != null) bulk.close();
			bulk = FusionGuest.Mapping.open(name(MemorySegment.ofBuffer(p), BulkStream.OFFSET_NAME),
					p.getLong((int) BulkStream.OFFSET_SIZE));
		}
		return new Msg(kind, p);
	}

	/** The next record on the bulk stream, or null. */
	public synchronized Msg nextBulk() {
		if (bulk == null) return null;
		MemorySegment b = bulk.segment, data = b.asSlice(BulkHeader.BYTE_SIZE);
		long capacity = b.get(ValueLayout.JAVA_LONG, BulkHeader.OFFSET_CAPACITY);
		long r = (long) LONG.get(b, BulkHeader.OFFSET_READ_POS);
		if (r == (long) LONG.getAcquire(b, BulkHeader.OFFSET_WRITE_POS)) return null;
		ByteBuffer head = le((int) BulkMsgHeader.BYTE_SIZE);
		take(data, capacity, r, head);
		ByteBuffer p = le(head.getInt((int) BulkMsgHeader.OFFSET_LEN));
		take(data, capacity, r + BulkMsgHeader.BYTE_SIZE, p);
		LONG.setRelease(b, BulkHeader.OFFSET_READ_POS, r + ((BulkMsgHeader.BYTE_SIZE + p.capacity() + 7) & ~7L));
		return new Msg(head.getInt((int) BulkMsgHeader.OFFSET_KIND), p);
	}

	private static void take(MemorySegment data, long capacity, long pos, ByteBuffer out) {
		for (int i = 0; i < out.capacity(); i++) out.put(i, data.get(ValueLayout.JAVA_BYTE, (pos + i) % capacity));
	}

	// ---- commands ----

	private static void transform(ByteBuffer b, float x, float y, float z, float yaw) {
		b.putFloat(x).putFloat(y).putFloat(z);
		b.putFloat(0).putFloat((float) Math.sin(yaw / 2)).putFloat(0).putFloat((float) Math.cos(yaw / 2));
		b.putFloat(1).putFloat(1).putFloat(1);
	}

	private static ByteBuffer name(ByteBuffer b, String text) {
		byte[] t = Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), NAME_LEN);
		t[NAME_LEN - 1] = 0;
		return b.put(t);
	}

	/** Message 517; returns its request id. */
	public synchronized long spawn(String kind, float x, float y, float z, float yaw) {
		ByteBuffer b = le((int) Spawn.BYTE_SIZE).putLong(++requestId);
		transform(b, x, y, z, yaw);
		send(Spawn.KIND, name(b, kind).flip());
		return requestId;
	}

	/** Message 518; returns its request id. */
	public synchronized long act(long entity, String action) {
		ByteBuffer b = le((int) Action.BYTE_SIZE).putLong(++requestId).putLong(entity);
		send(Action.KIND, name(b, action).position((int) Action.BYTE_SIZE).flip());
		return requestId;
	}

	/** Message 520. */
	public void input(int kind, int code, int value, int x, int y) {
		send(RawInput.KIND, le((int) RawInput.BYTE_SIZE).putInt(kind).putInt(code).putInt(value)
				.putInt(x).putInt(y).putInt(0).flip());
	}

	/** Message 521; returns its request id. */
	public synchronized long teleport(float x, float y, float z, float yaw) {
		ByteBuffer b = le((int) Teleport.BYTE_SIZE).putLong(++requestId);
		transform(b, x, y, z, yaw);
		send(Teleport.KIND, b.flip());
		return requestId;
	}

	/** Message 769: a chunk with 9 floats a triangle. */
	public void collide(int cx, int cy, int cz, float size, float[] triangles) {
		ByteBuffer b = le((int) CollisionChunk.BYTE_SIZE + triangles.length * 4)
				.putInt(cx).putInt(cy).putInt(cz).putInt(1).putFloat(size).putInt(triangles.length / 9);
		for (float f : triangles) b.putFloat(f);
		send(CollisionChunk.KIND, b.flip());
	}

	/** Makes a slot's seq odd before its value is written; returns the even seq that ends the write. */
	private long writeBegin(long slot) {
		long seq = (long) LONG.get(c, slot);
		LONG.setVolatile(c, slot, seq + 1);
		return seq + 2;
	}

	/** Writes the camera slot with the next camera id; returns that id. */
	public synchronized long camera(int width, int height) {
		long slot = Channel.OFFSET_CAMERA, v = slot + CameraSlot.OFFSET_VALUE;
		long next = writeBegin(slot);
		c.set(ValueLayout.JAVA_LONG, v + Camera.OFFSET_CAMERA_ID, ++cameraId);
		c.set(ValueLayout.JAVA_INT, v + Camera.OFFSET_WIDTH, width);
		c.set(ValueLayout.JAVA_INT, v + Camera.OFFSET_HEIGHT, height);
		LONG.setRelease(c, slot, next);
		return cameraId;
	}

	/** Writes the input slot: possessed, looking at yaw and pitch (radians). */
	public synchronized void look(float yaw, float pitch) {
		long slot = Channel.OFFSET_INPUT, v = slot + InputSlot.OFFSET_VALUE;
		long next = writeBegin(slot);
		c.set(ValueLayout.JAVA_LONG, v + InputState.OFFSET_INPUT_ID, ++inputId);
		c.set(ValueLayout.JAVA_FLOAT, v + InputState.OFFSET_YAW, yaw);
		c.set(ValueLayout.JAVA_FLOAT, v + InputState.OFFSET_PITCH, pitch);
		c.set(ValueLayout.JAVA_INT, v + InputState.OFFSET_FLAGS, InputFlags.POSSESSED | InputFlags.LOOK);
		LONG.setRelease(c, slot, next);
	}

	/** Reads a slot's value as a copy, or null if it was never written or is being written. */
	private MemorySegment readSlot(long slot, long valueAt, long size) {
		long seq = (long) LONG.getAcquire(c, slot);
		MemorySegment copy = MemorySegment.ofArray(c.asSlice(valueAt, size).toArray(ValueLayout.JAVA_LONG));
		VarHandle.loadLoadFence();
		return seq == 0 || (seq & 1) != 0 || seq != (long) LONG.getAcquire(c, slot) ? null : copy;
	}

	/** The pose and view slots, as text. */
	public String state() {
		MemorySegment p = readSlot(Channel.OFFSET_POSE, Channel.OFFSET_POSE + PoseSlot.OFFSET_VALUE, Pose.BYTE_SIZE);
		MemorySegment v = readSlot(Channel.OFFSET_VIEW, Channel.OFFSET_VIEW + ViewSlot.OFFSET_VALUE, View.BYTE_SIZE);
		String pose = "pose: none", view = "view: none";
		if (p != null) {
			long pos = Pose.OFFSET_ROOT + Transform.OFFSET_POSITION, rot = Pose.OFFSET_ROOT + Transform.OFFSET_ROTATION;
			pose = "pose " + p.get(ValueLayout.JAVA_LONG, Pose.OFFSET_POSE_ID) + ": entity "
					+ p.get(ValueLayout.JAVA_LONG, Pose.OFFSET_ENTITY) + " at " + vec(p, pos) + " yaw "
					+ 2 * Math.atan2(p.get(ValueLayout.JAVA_FLOAT, rot + Quat.OFFSET_Y), p.get(ValueLayout.JAVA_FLOAT, rot + Quat.OFFSET_W));
		}
		if (v != null)
			view = "view " + v.get(ValueLayout.JAVA_LONG, View.OFFSET_VIEW_ID) + ": eye " + vec(v, View.OFFSET_EYE)
					+ " fov " + v.get(ValueLayout.JAVA_FLOAT, View.OFFSET_FOV_Y_DEGREES)
					+ " mode " + v.get(ValueLayout.JAVA_INT, View.OFFSET_CAMERA_MODE)
					+ " distance " + v.get(ValueLayout.JAVA_FLOAT, View.OFFSET_CAMERA_DISTANCE)
					+ " flags " + v.get(ValueLayout.JAVA_INT, View.OFFSET_FLAGS);
		return pose + "\n" + view;
	}

	private static String vec(MemorySegment s, long at) {
		return s.get(ValueLayout.JAVA_FLOAT, at + Vec3.OFFSET_X) + " " + s.get(ValueLayout.JAVA_FLOAT, at + Vec3.OFFSET_Y)
				+ " " + s.get(ValueLayout.JAVA_FLOAT, at + Vec3.OFFSET_Z);
	}

	/** The active layer descs, as text, when the layers slot changed since the last call; else null. */
	public synchronized String layers() {
		long seq = (long) LONG.getAcquire(c, Channel.OFFSET_LAYERS);
		MemorySegment l = readSlot(Channel.OFFSET_LAYERS, Channel.OFFSET_LAYERS + LayersSlot.OFFSET_LAYERS,
				MAX_LAYERS * LayerDesc.BYTE_SIZE);
		if (l == null || seq == layersSeq) return null;
		layersSeq = seq;
		List<String> out = new ArrayList<>();
		for (int i = 0; i < MAX_LAYERS; i++) {
			long at = i * LayerDesc.BYTE_SIZE;
			if (l.get(ValueLayout.JAVA_INT, at + LayerDesc.OFFSET_ACTIVE) == 0) continue;
			out.add("layer " + i + ": kind " + l.get(ValueLayout.JAVA_INT, at + LayerDesc.OFFSET_KIND) + " "
					+ l.get(ValueLayout.JAVA_INT, at + LayerDesc.OFFSET_WIDTH) + "x"
					+ l.get(ValueLayout.JAVA_INT, at + LayerDesc.OFFSET_HEIGHT) + " generation "
					+ l.get(ValueLayout.JAVA_INT, at + LayerDesc.OFFSET_GENERATION) + " name "
					+ name(l, at + LayerDesc.OFFSET_NAME_BASE));
		}
		return String.join("\n", out);
	}

	/** Takes a READY buffer of any layer, reads its first pixel and sets it FREE; null if none. */
	public synchronized Frame takeFrame() throws FusionGuest.FusionException {
		for (int i = 0; i < LAYER_BUFFER_SLOTS; i++) {
			long at = Channel.OFFSET_LAYER_BUFFERS + i * LayerBuffer.BYTE_SIZE;
			if (!INT.compareAndSet(c, at + LayerBuffer.OFFSET_STATE, BufferState.READY, BufferState.HOST)) continue;
			int layer = i / LAYER_BUFFERS, b = i % LAYER_BUFFERS;
			long desc = Channel.OFFSET_LAYERS + LayersSlot.OFFSET_LAYERS + layer * LayerDesc.BYTE_SIZE;
			String name = name(c, desc + LayerDesc.OFFSET_NAME_BASE);
			long bytes = 4L * c.get(ValueLayout.JAVA_INT, desc + LayerDesc.OFFSET_WIDTH)
					* c.get(ValueLayout.JAVA_INT, desc + LayerDesc.OFFSET_HEIGHT);
			if (!name.equals(pixelsName)) {
				if (pixels != null) pixels.close();
				pixels = FusionGuest.Mapping.open(name, bytes * LAYER_BUFFERS);
				pixelsName = name;
			}
			byte[] first = pixels == null ? new byte[0] : pixels.segment.asSlice(b * bytes, 4).toArray(ValueLayout.JAVA_BYTE);
			long frame = c.get(ValueLayout.JAVA_LONG, at + LayerBuffer.OFFSET_FRAME_ID);
			INT.setRelease(c, at + LayerBuffer.OFFSET_STATE, BufferState.FREE);
			return new Frame(layer, b, frame, first);
		}
		return null;
	}

	/** Says it is exiting, stops beating and closes its mappings. */
	@Override
	public synchronized void close() throws InterruptedException {
		INT.setRelease(c, ChannelHeader.OFFSET_HOST_STATE, PeerState.EXITING);
		running = false;
		heart.interrupt();
		heart.join();
		for (FusionGuest.Mapping m : new FusionGuest.Mapping[] {bulk, pixels, discovery, channel})
			if (m != null) m.close();
	}

	// ---- printing ----

	/** One line for a message from the game. */
	public static String describe(Msg m) {
		ByteBuffer p = m.payload();
		return switch (m.kind()) {
			case ActionResult.KIND -> "519 result: request " + p.getLong((int) ActionResult.OFFSET_REQUEST_ID)
					+ " ok " + p.getInt((int) ActionResult.OFFSET_OK);
			case Damage.KIND -> "257 damage: target " + p.getLong((int) Damage.OFFSET_TARGET) + " source "
					+ p.getLong((int) Damage.OFFSET_SOURCE) + " amount " + p.getFloat((int) Damage.OFFSET_AMOUNT)
					+ " type " + p.getInt((int) Damage.OFFSET_DAMAGE_TYPE);
			case Died.KIND -> "260 died: entity " + p.getLong((int) Died.OFFSET_ENTITY) + " killer "
					+ p.getLong((int) Died.OFFSET_KILLER);
			case EntityList.KIND -> "770 entities: list " + p.getLong((int) EntityList.OFFSET_LIST_ID) + " part "
					+ p.getInt((int) EntityList.OFFSET_PART) + "/" + p.getInt((int) EntityList.OFFSET_PART_COUNT)
					+ ", " + p.limit() + " bytes";
			case BulkStream.KIND -> "522 bulk stream: size " + p.getLong((int) BulkStream.OFFSET_SIZE) + " name "
					+ name(MemorySegment.ofBuffer(p), BulkStream.OFFSET_NAME);
			default -> m.kind() + ": " + p.limit() + " bytes";
		};
	}

	/** One line for a bulk record. */
	public static String describeBulk(Msg r) {
		ByteBuffer p = r.payload();
		String head = "bulk " + r.kind() + " (" + p.limit() + " bytes)";
		return switch (r.kind()) {
			case MeshPart.KIND -> head + ": mesh 0x" + Long.toHexString(p.getLong((int) MeshPart.OFFSET_MESH))
					+ " part " + p.getInt((int) MeshPart.OFFSET_PART) + "/" + p.getInt((int) MeshPart.OFFSET_PART_COUNT)
					+ ", " + (p.limit() - MeshPart.BYTE_SIZE) / MeshVertex.BYTE_SIZE + " vertices";
			case MeshTexture.KIND -> head + ": texture " + p.getInt((int) MeshTexture.OFFSET_TEXTURE) + " "
					+ p.getInt((int) MeshTexture.OFFSET_WIDTH) + "x" + p.getInt((int) MeshTexture.OFFSET_HEIGHT)
					+ " region " + p.getInt((int) MeshTexture.OFFSET_X) + " " + p.getInt((int) MeshTexture.OFFSET_Y)
					+ " " + p.getInt((int) MeshTexture.OFFSET_REGION_WIDTH) + "x"
					+ p.getInt((int) MeshTexture.OFFSET_REGION_HEIGHT);
			case MeshLights.KIND -> head + ": " + p.getInt((int) MeshLights.OFFSET_LIGHT_COUNT) + " lights";
			default -> head;
		};
	}

	private static float f(String s) { return Float.parseFloat(s); }
	private static int i(String s) { return Integer.parseInt(s); }

	/** Runs one typed command; returns what to print. Throws with the reason for a line it can't read. */
	public String command(String line) {
		String[] t = line.trim().split("\\s+");
		int n = t.length;
		switch (t[0]) {
			case "spawn" -> {
				if (n < 6) throw new IllegalArgumentException("spawn KIND X Y Z YAW");
				String kind = String.join(" ", Arrays.copyOfRange(t, 1, n - 4));
				return "spawn request " + spawn(kind, f(t[n - 4]), f(t[n - 3]), f(t[n - 2]), f(t[n - 1]));
			}
			case "act" -> {
				if (n < 3) throw new IllegalArgumentException("act ENTITY ACTION");
				return "action request " + act(Long.parseLong(t[1]), line.trim().split("\\s+", 3)[2]);
			}
			case "input" -> {
				if (n != 6) throw new IllegalArgumentException("input KIND CODE VALUE X Y");
				input(i(t[1]), i(t[2]), i(t[3]), i(t[4]), i(t[5]));
				return "input sent";
			}
			case "teleport" -> {
				if (n != 5) throw new IllegalArgumentException("teleport X Y Z YAW");
				return "teleport request " + teleport(f(t[1]), f(t[2]), f(t[3]), f(t[4]));
			}
			case "collide" -> {
				if (n < 5 || (n - 5) % 9 != 0) throw new IllegalArgumentException("collide CX CY CZ SIZE, then 9 floats a triangle");
				float[] tris = new float[n - 5];
				for (int k = 0; k < tris.length; k++) tris[k] = f(t[5 + k]);
				collide(i(t[1]), i(t[2]), i(t[3]), f(t[4]), tris);
				return "collision chunk sent, " + tris.length / 9 + " triangles";
			}
			case "camera" -> {
				if (n != 3) throw new IllegalArgumentException("camera WIDTH HEIGHT");
				return "camera " + camera(i(t[1]), i(t[2]));
			}
			case "look" -> {
				if (n != 3) throw new IllegalArgumentException("look YAW PITCH");
				look(f(t[1]), f(t[2]));
				return "looking";
			}
			case "state" -> { return state(); }
			default -> throw new IllegalArgumentException("unknown command " + t[0]);
		}
	}

	/** Prints what the game sends back, until closed. */
	private void watch() {
		int guest = 0;
		try {
			while (running) {
				if (guest == 0 && (guest = guestPid()) != 0) System.out.println("guest " + guest + " claimed the entry");
				Msg r;
				while ((r = recv()) != null) System.out.println(describe(r));
				while ((r = nextBulk()) != null) System.out.println(describeBulk(r));
				String layers = layers();
				if (layers != null) System.out.println(layers);
				Frame f;
				while ((f = takeFrame()) != null)
					System.out.println("layer " + f.layer() + " buffer " + f.buffer() + " READY: frame " + f.frameId()
							+ ", first pixel " + Arrays.toString(f.firstPixel()));
				Thread.sleep(10);
			}
		} catch (Exception e) {
			if (running) e.printStackTrace();
		}
	}

	/** {@code FusionHost [GAME_ID]}: offers a channel, then takes commands on stdin, one a line. */
	public static void main(String[] args) throws Exception {
		FusionHost host = new FusionHost(args.length > 0 ? args[0] : "minecraft");
		System.out.println("Fusion stand-in (pid " + ProcessHandle.current().pid() + "): waiting on "
				+ host.channelName);
		Thread watcher = new Thread(host::watch, "Fusion watcher");
		watcher.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			if (line.isBlank()) continue;
			try {
				System.out.println(host.command(line));
			} catch (RuntimeException e) {
				System.out.println("can't read `" + line + "`: " + e.getMessage());
			}
		}
		host.running = false;
		watcher.join();
		host.close();
		System.out.println("Fusion stand-in: quit");
	}
}
