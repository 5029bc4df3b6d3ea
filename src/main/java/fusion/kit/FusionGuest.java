/*
 * Links this process, as a guest, to a Fusion host over Windows named shared memory. connect opens
 * the discovery mapping, checks its magic, protocol version and layout hash, claims a WAITING
 * entry for the game id with a compare-and-set, then opens and checks the named channel and marks
 * the guest RUNNING. From then on the channel segment is the shared state: heartbeats both ways,
 * seqlocked slots the host writes (camera, input) and the guest writes (pose, view, layers), layer
 * buffer states moved by compare-and-set, and two chunked message rings. close marks the guest
 * EXITING and unmaps, so no other method may be called after it.
 */
package fusion.kit;

import fusion.protocol.FusionProtocol.BufferState;
import fusion.protocol.FusionProtocol.Camera;
import fusion.protocol.FusionProtocol.CameraSlot;
import fusion.protocol.FusionProtocol.Channel;
import fusion.protocol.FusionProtocol.ChannelHeader;
import fusion.protocol.FusionProtocol.Discovery;
import fusion.protocol.FusionProtocol.DiscoveryEntry;
import fusion.protocol.FusionProtocol.DiscoveryHeader;
import fusion.protocol.FusionProtocol.DiscoveryState;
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

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import static fusion.protocol.FusionProtocol.CHANNEL_MAGIC;
import static fusion.protocol.FusionProtocol.DISCOVERY_MAGIC;
import static fusion.protocol.FusionProtocol.LAYER_BUFFERS;
import static fusion.protocol.FusionProtocol.LAYOUT_HASH;
import static fusion.protocol.FusionProtocol.MAX_GUESTS;
import static fusion.protocol.FusionProtocol.MAX_LAYERS;
import static fusion.protocol.FusionProtocol.MSG_PAYLOAD;
import static fusion.protocol.FusionProtocol.NAME_LEN;
import static fusion.protocol.FusionProtocol.PROTOCOL_VERSION;

/**
 * The guest side of a Fusion link: finds and claims a channel through the discovery mapping,
 * then talks over it (heartbeats, seqlocked slots, layer buffers and the two message rings).
 */
public final class FusionGuest implements AutoCloseable {

	/**
	 * The Local\ prefix puts the mapping in the current session's namespace, so the host must
	 * create it under this exact name in the same session.
	 */
	public static final String DISCOVERY_NAME = "Local\\Fusion_Discovery";

	/**
	 * These two handles take a segment and a byte offset and use native order; they supply the
	 * acquire, release, volatile and compare-and-set accesses that both processes rely on, and
	 * BulkWriter uses them too.
	 */
	static final VarHandle INT = ValueLayout.JAVA_INT.varHandle();
	static final VarHandle LONG = ValueLayout.JAVA_LONG.varHandle();

	/** A failure Fusion must hear about, always with a message. */
	public static final class FusionException extends Exception {
		public FusionException(String message) { super(message); }
	}

	/** One whole message; the payload is little-endian and its limit is the message's length. */
	public record Message(int kind, ByteBuffer payload) {}

	/**
	 * Carries the fields that writeLayers copies into one layer descriptor; putName cuts nameBase
	 * to NAME_LEN - 1 UTF-8 bytes.
	 */
	public record Layer(int kind, int width, int height, int colorFormat, int depthFormat,
			int bufferCount, int sortOrder, int generation, int flags, String nameBase) {}

	/**
	 * readCamera fills this only after a consistent read; seq is the slot sequence it was read at,
	 * so comparing it with cameraSeq shows whether the camera has changed since.
	 */
	public static final class CameraView {
		public long seq, cameraId;
		public int width, height;
	}

	/**
	 * readControls fills this only after a consistent read.
	 */
	public static final class Controls {
		public int flags;
		public float yaw, pitch;
	}

	/** One Windows named file mapping, mapped whole. */
	public static final class Mapping implements AutoCloseable {
		/**
		 * These are bound once, in the static initializer, to kernel32 functions; if the library
		 * or any symbol can't be found, initialization throws and the class can't be used.
		 */
		private static final MethodHandle CREATE, OPEN, MAP, UNMAP, CLOSE;
		private static final int PAGE_READWRITE = 0x04, FILE_MAP_ALL_ACCESS = 0xF001F;

		static {
			Linker linker = Linker.nativeLinker();
			// Arena.global keeps the library lookup valid for the life of the process.
			SymbolLookup k32 = SymbolLookup.libraryLookup("kernel32", Arena.global());
			ValueLayout a = ValueLayout.ADDRESS, i = ValueLayout.JAVA_INT;
			// The descriptors follow the Win32 signatures: CreateFileMappingW(file, security,
			// protect, sizeHigh, sizeLow, name) and MapViewOfFile(mapping, access, offsetHigh,
			// offsetLow, byte count).
			CREATE = linker.downcallHandle(k32.find("CreateFileMappingW").orElseThrow(),
					FunctionDescriptor.of(a, a, a, i, i, i, a));
			OPEN = linker.downcallHandle(k32.find("OpenFileMappingW").orElseThrow(),
					FunctionDescriptor.of(a, i, i, a));
			MAP = linker.downcallHandle(k32.find("MapViewOfFile").orElseThrow(),
					FunctionDescriptor.of(a, a, i, i, i, ValueLayout.JAVA_LONG));
			UNMAP = linker.downcallHandle(k32.find("UnmapViewOfFile").orElseThrow(),
					FunctionDescriptor.of(i, a));
			CLOSE = linker.downcallHandle(k32.find("CloseHandle").orElseThrow(),
					FunctionDescriptor.of(i, a));
		}

		/**
		 * The mapping handle, closed by close after the view is unmapped.
		 */
		private final MemorySegment handle;
		public final MemorySegment segment;

		private Mapping(MemorySegment handle, MemorySegment view, long size) {
			this.handle = handle;
			// The view comes back as a zero-length address, and reinterpret gives it the caller's
			// size; the caller must pass no more than the mapping really holds.
			this.segment = view.reinterpret(size);
		}

		/** Makes the named mapping (or opens it, if it exists already). */
		public static Mapping create(String name, long size) throws FusionException {
			try (Arena arena = Arena.ofConfined()) {
				// A file handle of -1 makes a mapping backed by the paging file; the size is split
				// into 32-bit halves, so 0x1_0000_0010 bytes goes in as high 1, low 16.
				MemorySegment h = (MemorySegment) CREATE.invokeExact(MemorySegment.ofAddress(-1L),
						MemorySegment.NULL, PAGE_READWRITE, (int) (size >>> 32), (int) size, wide(arena, name));
				// Only a NULL handle counts as failure; a name that already exists yields a handle
				// to that mapping, which is why create also opens.
				if (h.equals(MemorySegment.NULL)) throw new FusionException("can't make mapping " + name);
				return map(h, name, size);
			} catch (FusionException e) {
				throw e;
			} catch (Throwable t) {
				// Any Throwable from invokeExact is wrapped, so callers only ever handle
				// FusionException.
				throw new FusionException("can't make mapping " + name + ": " + t);
			}
		}

		/** Opens a mapping someone else made; null when there is none by that name. */
		public static Mapping open(String name, long size) throws FusionException {
			try (Arena arena = Arena.ofConfined()) {
				// A NULL handle means there is no mapping by that name (or it can't be opened),
				// which open reports as null rather than throwing.
				MemorySegment h = (MemorySegment) OPEN.invokeExact(FILE_MAP_ALL_ACCESS, 0, wide(arena, name));
				return h.equals(MemorySegment.NULL) ? null : map(h, name, size);
			} catch (FusionException e) {
				throw e;
			} catch (Throwable t) {
				throw new FusionException("can't open mapping " + name + ": " + t);
			}
		}

		private static Mapping map(MemorySegment h, String name, long size) throws Throwable {
			// Maps the whole requested size from offset 0; if that fails, the handle is closed
			// here because no Mapping will own it.
			MemorySegment view = (MemorySegment) MAP.invokeExact(h, FILE_MAP_ALL_ACCESS, 0, 0, size);
			if (view.equals(MemorySegment.NULL)) {
				// invokeExact needs the int result to be received with its exact type, even though
				// nothing reads it.
				int ignored = (int) CLOSE.invokeExact(h);
				throw new FusionException("can't map " + name);
			}
			return new Mapping(h, view, size);
		}

		private static MemorySegment wide(Arena arena, String s) {
			// The wide Win32 functions take NUL-terminated UTF-16LE; the confined arena frees the
			// string once create or open returns.
			return arena.allocateFrom(s + "\0", StandardCharsets.UTF_16LE);
		}

		@Override
		public void close() {
			try {
				// UNMAP is given the view's address and CLOSE the handle, in that order; any
				// Throwable is rethrown unchecked because close declares no checked exception.
				int a = (int) UNMAP.invokeExact(segment);
				int b = (int) CLOSE.invokeExact(handle);
			} catch (Throwable t) { throw new RuntimeException(t); }
		}
	}

	private final Mapping mapping;
	private final MemorySegment ch;
	private final String channelName;
	/**
	 * beats counts this guest's own heartbeats; lastHostBeat and lastHostBeatAt hold the last host
	 * heartbeat value seen and the monotonic millisecond time at which it last changed.
	 */
	private long beats, lastHostBeat, lastHostBeatAt;

	private FusionGuest(Mapping mapping, String channelName) {
		this.mapping = mapping;
		this.ch = mapping.segment;
		this.channelName = channelName;
		// Starting from the host heartbeat already present measures the host timeout from connect,
		// not from whenever the host last beat.
		lastHostBeat = (long) LONG.getAcquire(ch, ChannelHeader.OFFSET_HOST_HEARTBEAT);
		lastHostBeatAt = millis();
	}

	/** Finds a WAITING discovery entry for {@code gameId} and links to its channel; null if none. */
	public static FusionGuest connect(String gameId) throws FusionException {
		Mapping discovery = Mapping.open(DISCOVERY_NAME, Discovery.BYTE_SIZE);
		// No discovery mapping means no host is running, and this returns null instead of
		// throwing, so the caller can simply try again later.
		if (discovery == null) return null;
		String channel = null;
		try {
			MemorySegment d = discovery.segment;
			check("discovery", d, DiscoveryHeader.OFFSET_MAGIC, DISCOVERY_MAGIC,
					DiscoveryHeader.OFFSET_PROTOCOL_VERSION, DiscoveryHeader.OFFSET_LAYOUT_HASH);
			// The entry count comes from the host's memory and is clamped to MAX_GUESTS, so a
			// larger value can't index past the entry table.
			int count = Math.min((int) INT.getAcquire(d, DiscoveryHeader.OFFSET_ENTRY_COUNT), MAX_GUESTS);
			int pid = (int) pid();
			for (int i = 0; i < count && channel == null; i++) {
				long e = Discovery.OFFSET_ENTRIES + i * DiscoveryEntry.BYTE_SIZE;
				int expected = (int) INT.getAcquire(d, e + DiscoveryEntry.OFFSET_EXPECTED_PID);
				// An entry matches when it is WAITING, names this game id, and expects either any
				// process (0) or this one; the compare-and-set from WAITING to CLAIMED lets only
				// one of several scanning guests win, and a loser moves on to the next entry.
				if ((int) INT.getAcquire(d, e + DiscoveryEntry.OFFSET_STATE) == DiscoveryState.WAITING
						&& gameId.equals(name(d, e + DiscoveryEntry.OFFSET_GAME_ID))
						&& (expected == 0 || expected == pid)
						&& INT.compareAndSet(d, e + DiscoveryEntry.OFFSET_STATE,
								DiscoveryState.WAITING, DiscoveryState.CLAIMED)) {
					// Records which process claimed the entry, after the claim itself.
					INT.setRelease(d, e + DiscoveryEntry.OFFSET_GUEST_PID, pid);
					channel = name(d, e + DiscoveryEntry.OFFSET_CHANNEL_NAME);
				}
			}
		} finally {
			// The discovery view is closed on every path, including a failed check; only the
			// channel name is carried out of it.
			discovery.close();
		}
		if (channel == null) return null;

		Mapping m = Mapping.open(channel, Channel.BYTE_SIZE);
		// The entry is already claimed at this point, so a missing channel is an error rather than
		// a null.
		if (m == null) throw new FusionException("channel " + channel + " is gone");
		try {
			check("channel " + channel, m.segment, ChannelHeader.OFFSET_MAGIC, CHANNEL_MAGIC,
					ChannelHeader.OFFSET_PROTOCOL_VERSION, ChannelHeader.OFFSET_LAYOUT_HASH);
		} catch (FusionException e) {
			// The channel mapping is closed before rethrowing, so a version or layout mismatch
			// leaves no handle open.
			m.close();
			throw e;
		}
		FusionGuest g = new FusionGuest(m, channel);
		// The pid, then RUNNING, then the first heartbeat are each stored with release, in that
		// order.
		INT.setRelease(m.segment, ChannelHeader.OFFSET_GUEST_PID, (int) pid());
		INT.setRelease(m.segment, ChannelHeader.OFFSET_GUEST_STATE, PeerState.RUNNING);
		g.beat();
		return g;
	}

	/**
	 * Reads magic, version and hash first, then reports the first mismatch in that order; for
	 * example a wrong version gives "channel X: protocol version 2, this guest speaks 3".
	 */
	private static void check(String what, MemorySegment s, long magicAt, int magic,
			long versionAt, long hashAt) throws FusionException {
		int m = s.get(ValueLayout.JAVA_INT, magicAt);
		int v = s.get(ValueLayout.JAVA_INT, versionAt);
		long h = s.get(ValueLayout.JAVA_LONG, hashAt);
		if (m != magic) throw new FusionException(what + ": bad magic 0x" + Integer.toHexString(m));
		if (v != PROTOCOL_VERSION)
			throw new FusionException(what + ": protocol version " + v + ", this guest speaks " + PROTOCOL_VERSION);
		if (h != LAYOUT_HASH)
			throw new FusionException(what + ": layout hash " + h + ", this guest has " + LAYOUT_HASH);
	}

	/** NUL-terminated UTF-8 from a 64-byte field. */
	static String name(MemorySegment s, long at) {
		// Reads exactly NAME_LEN bytes and stops at the first NUL; a field without a NUL is
		// decoded whole.
		byte[] b = s.asSlice(at, NAME_LEN).toArray(ValueLayout.JAVA_BYTE);
		int n = 0;
		while (n < b.length && b[n] != 0) n++;
		return new String(b, 0, n, StandardCharsets.UTF_8);
	}

	static void putName(MemorySegment s, long at, String name) {
		byte[] b = name.getBytes(StandardCharsets.UTF_8);
		// The whole field is zeroed first and at most NAME_LEN - 1 bytes are copied, so a NUL
		// always ends the name; a long name is cut at a byte count, which can split a multi-byte
		// UTF-8 character.
		MemorySegment field = s.asSlice(at, NAME_LEN).fill((byte) 0);
		MemorySegment.copy(b, 0, field, ValueLayout.JAVA_BYTE, 0, Math.min(b.length, NAME_LEN - 1));
	}

	/**
	 * Derived from nanoTime, so it is monotonic and only differences between readings mean
	 * anything.
	 */
	private static long millis() { return System.nanoTime() / 1_000_000; }

	public static long pid() { return ProcessHandle.current().pid(); }
	public int hostPid() { return (int) INT.getAcquire(ch, ChannelHeader.OFFSET_HOST_PID); }
	public String channelName() { return channelName; }

	// ---- heartbeats ----

	public void beat() { LONG.setRelease(ch, ChannelHeader.OFFSET_GUEST_HEARTBEAT, ++beats); }

	/** True when Fusion said it is exiting, or its heartbeat stood still for over timeoutMs. */
	public boolean hostGone(long timeoutMs) {
		// An EXITING host counts as gone at once, without waiting out the timeout.
		if ((int) INT.getAcquire(ch, ChannelHeader.OFFSET_HOST_STATE) == PeerState.EXITING) return true;
		// The host heartbeat is a counter, not a clock, so the guest timestamps each change
		// itself; if it changed at 1000 ms and the timeout is 3000, the call reports gone from
		// 4001 ms on.
		long hb = (long) LONG.getAcquire(ch, ChannelHeader.OFFSET_HOST_HEARTBEAT), now = millis();
		if (hb != lastHostBeat) {
			lastHostBeat = hb;
			lastHostBeatAt = now;
		}
		return now - lastHostBeatAt > timeoutMs;
	}

	// ---- seqlocked slots ----

	/** Reads a slot's seq before its value: 0 if a write is under way or nothing was written. */
	private long seqBegin(long slot) {
		// Seqlock read side: an odd seq means a writer is mid-update, and it is returned as 0 just
		// like a never-written slot, which seqEnd always rejects.
		long s = (long) LONG.getAcquire(ch, slot);
		return (s & 1) != 0 ? 0 : s;
	}

	/** True if the seq still matches after the value was read. */
	private boolean seqEnd(long slot, long seq) {
		// getAcquire only orders the loads that follow it; this fence keeps the value loads ahead
		// of the second seq load.
		VarHandle.loadLoadFence();
		// A nonzero seq that is unchanged proves no write overlapped the reads; otherwise the
		// caller discards the values and tries again later.
		return seq != 0 && (long) LONG.getAcquire(ch, slot) == seq;
	}

	/**
	 * Seqlock write side: the plain read is enough because the guest is the only writer of these
	 * slots, and the volatile odd value is stored before any field; for example seq 4 becomes 5
	 * during the write and the caller releases 6. The callers are synchronized, so two threads
	 * never interleave on a slot.
	 */
	private long writeBegin(long slot) {
		long s = (long) LONG.get(ch, slot);
		LONG.setVolatile(ch, slot, s + 1);
		return s + 2;
	}

	/**
	 * Makes one attempt without retrying; false means the host was writing or has not written yet.
	 */
	public boolean readCamera(CameraView out) {
		long slot = Channel.OFFSET_CAMERA, v = slot + CameraSlot.OFFSET_VALUE;
		long seq = seqBegin(slot);
		long id = ch.get(ValueLayout.JAVA_LONG, v + Camera.OFFSET_CAMERA_ID);
		int w = ch.get(ValueLayout.JAVA_INT, v + Camera.OFFSET_WIDTH);
		int h = ch.get(ValueLayout.JAVA_INT, v + Camera.OFFSET_HEIGHT);
		if (!seqEnd(slot, seq)) return false;
		out.seq = seq;
		out.cameraId = id;
		out.width = w;
		out.height = h;
		return true;
	}

	/**
	 * Lets a caller detect a camera change without reading the value; the result can be odd while
	 * the host is writing.
	 */
	public long cameraSeq() { return (long) LONG.getAcquire(ch, Channel.OFFSET_CAMERA + CameraSlot.OFFSET_SEQ); }

	/**
	 * Same seqlock read as readCamera, over the input slot.
	 */
	public boolean readControls(Controls out) {
		long slot = Channel.OFFSET_INPUT, v = slot + InputSlot.OFFSET_VALUE;
		long seq = seqBegin(slot);
		int flags = ch.get(ValueLayout.JAVA_INT, v + InputState.OFFSET_FLAGS);
		float yaw = ch.get(ValueLayout.JAVA_FLOAT, v + InputState.OFFSET_YAW);
		float pitch = ch.get(ValueLayout.JAVA_FLOAT, v + InputState.OFFSET_PITCH);
		if (!seqEnd(slot, seq)) return false;
		out.flags = flags;
		out.yaw = yaw;
		out.pitch = pitch;
		return true;
	}

	/** Pose of {@code entity}: at (x, y, z), turned {@code yaw} radians about +Y, no bones. */
	public synchronized void writePose(long poseId, long entity, double x, double y, double z, float yaw) {
		long slot = Channel.OFFSET_POSE, v = slot + PoseSlot.OFFSET_VALUE, root = v + Pose.OFFSET_ROOT;
		long next = writeBegin(slot);
		ch.set(ValueLayout.JAVA_LONG, v + Pose.OFFSET_POSE_ID, poseId);
		ch.set(ValueLayout.JAVA_LONG, v + Pose.OFFSET_ENTITY, entity);
		vec3(root + Transform.OFFSET_POSITION, x, y, z);
		long q = root + Transform.OFFSET_ROTATION;
		// A turn of yaw about +Y is the quaternion (0, sin(yaw/2), 0, cos(yaw/2)); yaw π/2 gives
		// (0, 0.7071, 0, 0.7071).
		vec3(q, 0, Math.sin(yaw / 2.0), 0);
		ch.set(ValueLayout.JAVA_FLOAT, q + Quat.OFFSET_W, (float) Math.cos(yaw / 2.0));
		// Unit scale and zero bones leave only the root transform in effect.
		vec3(root + Transform.OFFSET_SCALE, 1, 1, 1);
		ch.set(ValueLayout.JAVA_INT, v + Pose.OFFSET_BONE_COUNT, 0);
		// Releasing the even seq after every field lets a reader that sees it also see all the
		// fields.
		LONG.setRelease(ch, slot, next);
	}

	/**
	 * Same seqlock write as writePose, over the view slot.
	 */
	public synchronized void writeView(long viewId, double eyeX, double eyeY, double eyeZ, float fovY,
			int cameraMode, float cameraDistance, int flags) {
		long slot = Channel.OFFSET_VIEW, v = slot + ViewSlot.OFFSET_VALUE;
		long next = writeBegin(slot);
		ch.set(ValueLayout.JAVA_LONG, v + View.OFFSET_VIEW_ID, viewId);
		vec3(v + View.OFFSET_EYE, eyeX, eyeY, eyeZ);
		ch.set(ValueLayout.JAVA_FLOAT, v + View.OFFSET_FOV_Y_DEGREES, fovY);
		ch.set(ValueLayout.JAVA_INT, v + View.OFFSET_CAMERA_MODE, cameraMode);
		ch.set(ValueLayout.JAVA_FLOAT, v + View.OFFSET_CAMERA_DISTANCE, cameraDistance);
		ch.set(ValueLayout.JAVA_INT, v + View.OFFSET_FLAGS, flags);
		LONG.setRelease(ch, slot, next);
	}

	/**
	 * Doubles are narrowed to float, so large coordinates lose precision: at 10,000,000 the step
	 * between floats is 1.
	 */
	private void vec3(long at, double x, double y, double z) {
		ch.set(ValueLayout.JAVA_FLOAT, at + Vec3.OFFSET_X, (float) x);
		ch.set(ValueLayout.JAVA_FLOAT, at + Vec3.OFFSET_Y, (float) y);
		ch.set(ValueLayout.JAVA_FLOAT, at + Vec3.OFFSET_Z, (float) z);
	}

	/** Layer i gets the i-th record, active; the other descs are inactive. */
	public synchronized void writeLayers(Layer... layers) {
		long slot = Channel.OFFSET_LAYERS;
		long next = writeBegin(slot);
		// Every descriptor is cleared on each call, so a layer left out of the new list becomes
		// inactive; layers past MAX_LAYERS are ignored.
		for (int i = 0; i < MAX_LAYERS; i++) {
			long d = slot + LayersSlot.OFFSET_LAYERS + i * LayerDesc.BYTE_SIZE;
			ch.asSlice(d, LayerDesc.BYTE_SIZE).fill((byte) 0);
			if (i >= layers.length) continue;
			Layer l = layers[i];
			ch.set(ValueLayout.JAVA_INT, d + LayerDesc.OFFSET_ACTIVE, 1);
			ch.set(ValueLayout.JAVA_INT, d + LayerDesc.OFFSET_KIND, l.kind());
			ch.set(ValueLayout.JAVA_INT, d + LayerDesc.OFFSET_WIDTH, l.width());
			ch.set(ValueLayout.JAVA_INT, d + LayerDesc.OFFSET_HEIGHT, l.height());
			ch.set(ValueLayout.JAVA_INT, d + LayerDesc.OFFSET_COLOR_FORMAT, l.colorFormat());
			ch.set(ValueLayout.JAVA_INT, d + LayerDesc.OFFSET_DEPTH_FORMAT, l.depthFormat());
			ch.set(ValueLayout.JAVA_INT, d + LayerDesc.OFFSET_BUFFER_COUNT, l.bufferCount());
			ch.set(ValueLayout.JAVA_INT, d + LayerDesc.OFFSET_SORT_ORDER, l.sortOrder());
			ch.set(ValueLayout.JAVA_INT, d + LayerDesc.OFFSET_GENERATION, l.generation());
			ch.set(ValueLayout.JAVA_INT, d + LayerDesc.OFFSET_FLAGS, l.flags());
			putName(ch, d + LayerDesc.OFFSET_NAME_BASE, l.nameBase());
		}
		LONG.setRelease(ch, slot, next);
	}

	// ---- layer buffers ----

	private static long buffer(int layer, int b) {
		// Each layer's LAYER_BUFFERS buffers sit next to one another, one layer after another; the
		// index is computed in int and widened before it is scaled by the buffer size.
		return Channel.OFFSET_LAYER_BUFFERS + (long) (layer * LAYER_BUFFERS + b) * LayerBuffer.BYTE_SIZE;
	}

	/**
	 * Sets all LAYER_BUFFERS states to FREE, not just the ones a layer's count uses.
	 */
	public void resetBuffers(int layer) {
		for (int b = 0; b < LAYER_BUFFERS; b++)
			INT.setRelease(ch, buffer(layer, b) + LayerBuffer.OFFSET_STATE, BufferState.FREE);
	}

	/** The first of the layer's {@code count} buffers that was FREE, now WRITING; -1 if none. */
	public int acquireBuffer(int layer, int count) {
		// Only a FREE buffer moves to WRITING, so one the host still holds in any other state is
		// skipped; count must not exceed LAYER_BUFFERS.
		for (int b = 0; b < count; b++)
			if (INT.compareAndSet(ch, buffer(layer, b) + LayerBuffer.OFFSET_STATE, BufferState.FREE, BufferState.WRITING))
				return b;
		return -1;
	}

	/**
	 * Meant for a buffer taken with acquireBuffer: the fields are plain stores, and the release
	 * store of READY makes them visible to a host that reads the state with acquire.
	 */
	public void publishBuffer(int layer, int b, int generation, long frameId, long fenceValue, long cameraId) {
		long at = buffer(layer, b);
		ch.set(ValueLayout.JAVA_INT, at + LayerBuffer.OFFSET_GENERATION, generation);
		ch.set(ValueLayout.JAVA_LONG, at + LayerBuffer.OFFSET_FRAME_ID, frameId);
		ch.set(ValueLayout.JAVA_LONG, at + LayerBuffer.OFFSET_FENCE_VALUE, fenceValue);
		ch.set(ValueLayout.JAVA_LONG, at + LayerBuffer.OFFSET_CAMERA_ID, cameraId);
		INT.setRelease(ch, at + LayerBuffer.OFFSET_STATE, BufferState.READY);
	}

	// ---- message rings ----

	/** Sends one message to Fusion; false (and {@code dropped} bumped) when the ring has no room. */
	public synchronized boolean send(int kind, ByteBuffer data) {
		// Synchronized because the ring expects one producer, and threads of this guest would
		// otherwise race on the write index.
		return write(ch, Channel.OFFSET_TO_HOST, kind, data);
	}

	/** The next whole message from Fusion, or null. */
	public Message recv() {
		// Not synchronized, so only one thread may receive.
		return read(ch, Channel.OFFSET_TO_GUEST);
	}

	/**
	 * Ring indices are free-running counters; remainderUnsigned keeps the mapping right after they
	 * wrap past Integer.MAX_VALUE, so with capacity 8, index -1 (2^32 - 1 unsigned) lands on slot
	 * 7.
	 */
	private static long slot(MemorySegment s, long ring, int index) {
		int capacity = s.get(ValueLayout.JAVA_INT, ring + RingHeader.OFFSET_CAPACITY);
		return ring + Ring.OFFSET_SLOTS + Integer.remainderUnsigned(index, capacity) * RingSlot.BYTE_SIZE;
	}

	static boolean write(MemorySegment s, long ring, int kind, ByteBuffer data) {
		int n = data.remaining();
		// One slot per MSG_PAYLOAD bytes, rounded up, with at least one, so an empty message still
		// takes a slot; 2 × MSG_PAYLOAD + 1 bytes need 3 slots, the last carrying 1 byte.
		int slots = Math.max(1, (n + MSG_PAYLOAD - 1) / MSG_PAYLOAD);
		int w = (int) INT.get(s, ring + RingHeader.OFFSET_WRITE_INDEX);
		// Acquiring the reader's index ensures the reader has finished copying out of the slots
		// before they are reused.
		int r = (int) INT.getAcquire(s, ring + RingHeader.OFFSET_READ_INDEX);
		// w - r counts used slots correctly even across int overflow; the message goes in whole or
		// is dropped whole and counted in dropped.
		if (s.get(ValueLayout.JAVA_INT, ring + RingHeader.OFFSET_CAPACITY) - (w - r) < slots) {
			INT.getAndAdd(s, ring + RingHeader.OFFSET_DROPPED, 1);
			return false;
		}
		MemorySegment src = MemorySegment.ofBuffer(data);
		for (int k = 0; k < slots; k++) {
			long at = slot(s, ring, w + k);
			int chunk = Math.min(MSG_PAYLOAD, n - k * MSG_PAYLOAD);
			s.set(ValueLayout.JAVA_INT, at + MsgHeader.OFFSET_KIND, kind);
			s.set(ValueLayout.JAVA_INT, at + MsgHeader.OFFSET_FLAGS,
					(k == 0 ? MsgFlags.FIRST : 0) | (k == slots - 1 ? MsgFlags.LAST : 0));
			s.set(ValueLayout.JAVA_INT, at + MsgHeader.OFFSET_TOTAL_LEN, n);
			s.set(ValueLayout.JAVA_INT, at + MsgHeader.OFFSET_CHUNK_LEN, chunk);
			MemorySegment.copy(src, (long) k * MSG_PAYLOAD, s, at + RingSlot.OFFSET_PAYLOAD, chunk);
		}
		// The write index moves only after every slot is filled, so a reader never sees part of a
		// message.
		INT.setRelease(s, ring + RingHeader.OFFSET_WRITE_INDEX, w + slots);
		return true;
	}

	static Message read(MemorySegment s, long ring) {
		int r = (int) INT.get(s, ring + RingHeader.OFFSET_READ_INDEX);
		int w = (int) INT.getAcquire(s, ring + RingHeader.OFFSET_WRITE_INDEX);
		// Equal indices mean the ring is empty.
		if (w == r) return null;
		long first = slot(s, ring, r);
		int kind = s.get(ValueLayout.JAVA_INT, first + MsgHeader.OFFSET_KIND);
		// The payload is sized from the first slot's total length.
		byte[] payload = new byte[s.get(ValueLayout.JAVA_INT, first + MsgHeader.OFFSET_TOTAL_LEN)];
		int got = 0, flags;
		do {
			long at = slot(s, ring, r++);
			int chunk = s.get(ValueLayout.JAVA_INT, at + MsgHeader.OFFSET_CHUNK_LEN);
			flags = s.get(ValueLayout.JAVA_INT, at + MsgHeader.OFFSET_FLAGS);
			MemorySegment.copy(s, ValueLayout.JAVA_BYTE, at + RingSlot.OFFSET_PAYLOAD, payload, got, chunk);
			got += chunk;
		} while ((flags & MsgFlags.LAST) == 0 && r != w);
		// Releasing the read index after the copy hands the slots back to the writer.
		INT.setRelease(s, ring + RingHeader.OFFSET_READ_INDEX, r);
		return new Message(kind, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
	}

	/** Tells Fusion this guest is exiting and closes the channel. */
	@Override
	public void close() {
		// EXITING is published before the unmap, so the host can see the guest left on purpose;
		// the segment must not be touched after this.
		INT.setRelease(ch, ChannelHeader.OFFSET_GUEST_STATE, PeerState.EXITING);
		mapping.close();
	}
}
