package fusion.kit;

import fusion.protocol.FusionProtocol.BulkHeader;
import fusion.protocol.FusionProtocol.BulkMsgHeader;
import fusion.protocol.FusionProtocol.BulkStream;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.LockSupport;

import static fusion.protocol.FusionProtocol.BULK_MAGIC;

/**
 * The game's side of a bulk stream: a mapping the game makes, announced to Fusion, holding
 * records (kind, length, bytes padded to 8) in a byte ring that Fusion reads.
 */
public final class BulkWriter implements AutoCloseable {
	private final FusionGuest.Mapping mapping;
	private final String name;
	private final MemorySegment header, data;
	private final long capacity;

	private BulkWriter(FusionGuest.Mapping mapping, String name, long capacity) {
		this.mapping = mapping;
		this.name = name;
		this.capacity = capacity;
		this.header = mapping.segment;
		this.data = mapping.segment.asSlice(BulkHeader.BYTE_SIZE, capacity);
	}

	/** Makes a stream of {@code bytes} in all, header included. */
	public static BulkWriter create(String name, long bytes) throws FusionGuest.FusionException {
		FusionGuest.Mapping m = FusionGuest.Mapping.create(name, bytes);
		MemorySegment h = m.segment;
		h.asSlice(0, BulkHeader.BYTE_SIZE).fill((byte) 0);
		h.set(ValueLayout.JAVA_LONG, BulkHeader.OFFSET_CAPACITY, bytes - BulkHeader.BYTE_SIZE);
		FusionGuest.INT.setRelease(h, BulkHeader.OFFSET_MAGIC, BULK_MAGIC);
		return new BulkWriter(m, name, bytes - BulkHeader.BYTE_SIZE);
	}

	/** Tells Fusion where the stream is (message 522). */
	public void announce(FusionGuest guest) {
		ByteBuffer b = ByteBuffer.allocate((int) BulkStream.BYTE_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		MemorySegment s = MemorySegment.ofBuffer(b);
		s.set(ValueLayout.JAVA_LONG_UNALIGNED, BulkStream.OFFSET_SIZE, mapping.segment.byteSize());
		FusionGuest.putName(s, BulkStream.OFFSET_NAME, name);
		guest.send(BulkStream.KIND, b);
	}

	/**
	 * Writes one record of the non-null parts' remaining bytes, waiting up to {@code waitMs} for
	 * room; false (and {@code dropped} bumped) if it never fits.
	 */
	public boolean send(int kind, long waitMs, ByteBuffer... parts) {
		long len = 0;
		for (ByteBuffer p : parts) if (p != null) len += p.remaining();
		long record = (BulkMsgHeader.BYTE_SIZE + len + 7) & ~7L;
		long w = (long) FusionGuest.LONG.get(header, BulkHeader.OFFSET_WRITE_POS);
		long deadline = System.nanoTime() + waitMs * 1_000_000;
		while (record > capacity
				|| capacity - (w - (long) FusionGuest.LONG.getAcquire(header, BulkHeader.OFFSET_READ_POS)) < record) {
			if (record > capacity || System.nanoTime() - deadline >= 0) {
				FusionGuest.LONG.getAndAdd(header, BulkHeader.OFFSET_DROPPED, 1L);
				return false;
			}
			LockSupport.parkNanos(100_000);
		}
		MemorySegment h = MemorySegment.ofArray(new byte[(int) BulkMsgHeader.BYTE_SIZE]);
		h.set(ValueLayout.JAVA_INT_UNALIGNED, BulkMsgHeader.OFFSET_KIND, kind);
		h.set(ValueLayout.JAVA_INT_UNALIGNED, BulkMsgHeader.OFFSET_LEN, (int) len);
		long at = put(w, h);
		for (ByteBuffer p : parts) if (p != null) at = put(at, MemorySegment.ofBuffer(p));
		FusionGuest.LONG.setRelease(header, BulkHeader.OFFSET_WRITE_POS, w + record);
		return true;
	}

	/** Copies {@code src} in at stream position {@code pos}, wrapping at the end; returns the next position. */
	private long put(long pos, MemorySegment src) {
		long off = pos % capacity, n = src.byteSize(), first = Math.min(n, capacity - off);
		MemorySegment.copy(src, 0, data, off, first);
		MemorySegment.copy(src, first, data, 0, n - first);
		return pos + n;
	}

	@Override
	public void close() {
		mapping.close();
	}
}
