package fusion.kit;

import static org.junit.jupiter.api.Assertions.*;

import fusion.protocol.FusionProtocol.BulkHeader;
import fusion.protocol.FusionProtocol.Channel;
import fusion.protocol.FusionProtocol.DiscoveryEntry;
import fusion.protocol.FusionProtocol.DiscoveryHeader;
import fusion.protocol.FusionProtocol.DiscoveryState;
import fusion.protocol.FusionProtocol.RingHeader;

import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import standin.FusionHost;

import static fusion.protocol.FusionProtocol.Discovery.OFFSET_ENTRIES;
import static fusion.protocol.FusionProtocol.RING_CAPACITY;

/** The kit against the Fusion stand-in, under a game id of its own. */
class FusionGuestTest {
	private static final String GAME = "kit";

	/**
	 * Absolute puts leave the position at 0, so ByteBuffer.equals compares all n bytes with a
	 * payload's remaining bytes.
	 */
	private static ByteBuffer bytes(int n) {
		ByteBuffer b = ByteBuffer.allocate(n);
		for (int i = 0; i < n; i++) b.put(i, (byte) (i * 7));
		return b;
	}

	@Test
	void messagesLongerThanASlotGoBothWaysWhole() throws Exception {
		try (FusionHost host = new FusionHost(GAME); FusionGuest guest = FusionGuest.connect(GAME)) {
			assertEquals(FusionGuest.pid(), host.guestPid());
			// With the 240 bytes a slot carries, as the full-ring test expects, 600 bytes take
			// three slots (240, 240, 120) and 481 take three (240, 240, 1).
			assertTrue(host.send(600, bytes(600)));
			FusionGuest.Message in = guest.recv();
			assertEquals(600, in.kind());
			assertEquals(bytes(600), in.payload());
			assertNull(guest.recv());
			assertTrue(guest.send(601, bytes(481)));
			FusionHost.Msg out = host.recv();
			assertEquals(601, out.kind());
			assertEquals(bytes(481), out.payload());
		}
	}

	@Test
	void aFullRingDropsTheMessage() throws Exception {
		try (FusionHost host = new FusionHost(GAME); FusionGuest guest = FusionGuest.connect(GAME)) {
			for (int i = 0; i < RING_CAPACITY - 1; i++) assertTrue(guest.send(1, bytes(8)));
			assertFalse(guest.send(2, bytes(241)), "needs two slots, one is left");
			assertTrue(guest.send(3, bytes(240)));
			// An empty message still needs one slot.
			assertFalse(guest.send(4, bytes(0)));
			// Both refused sends are counted on the to_host ring.
			assertEquals(2, host.channel.segment.get(ValueLayout.JAVA_INT,
					Channel.OFFSET_TO_HOST + RingHeader.OFFSET_DROPPED));
			// Reading one message frees its slot for the empty send.
			assertEquals(1, host.recv().kind());
			assertTrue(guest.send(5, bytes(0)));
		}
	}

	@Test
	void bulkRecordsWrapTheEndWholeAndAreDroppedWithoutRoom() throws Exception {
		try (FusionHost host = new FusionHost(GAME); FusionGuest guest = FusionGuest.connect(GAME);
				BulkWriter bulk = BulkWriter.create("Local\\Fusion_kit_test_bulk", BulkHeader.BYTE_SIZE + 64)) {
			bulk.announce(guest);
			assertEquals(522, host.recv().kind());
			// With an 8-byte record header, 57 bytes make 65, over the 64.
			assertFalse(bulk.send(1, 0, bytes(57)), "larger than the stream");
			// The null adds no bytes: 40 of payload, 48 with the header.
			assertTrue(bulk.send(2, 0, bytes(20), null, bytes(20)));
			// While the 48-byte record is unread only 16 bytes are free, and this one needs 28.
			assertFalse(bulk.send(3, 5, bytes(20)), "no room until Fusion reads");
			FusionHost.Msg first = host.nextBulk();
			assertEquals(2, first.kind());
			// The record's 8 + 40 bytes are already a multiple of 8, so the read position moves to
			// 48.
			assertEquals(40, first.payload().limit());
			assertTrue(bulk.send(4, 0, bytes(24))); // 8 + 24 bytes from 48: wraps at 64
			FusionHost.Msg wrapped = host.nextBulk();
			assertEquals(4, wrapped.kind());
			assertEquals(bytes(24), wrapped.payload());
			assertNull(host.nextBulk());
		}
	}

	@Test
	void aDiscoveryOfAnotherProtocolOrLayoutFails() throws Exception {
		try (FusionHost host = new FusionHost(GAME)) {
			var d = host.discovery.segment;
			d.set(ValueLayout.JAVA_INT, DiscoveryHeader.OFFSET_PROTOCOL_VERSION, 2);
			assertTrue(assertThrows(FusionGuest.FusionException.class, () -> FusionGuest.connect(GAME))
					.getMessage().contains("protocol version 2"));
			d.set(ValueLayout.JAVA_INT, DiscoveryHeader.OFFSET_PROTOCOL_VERSION, 1);
			d.set(ValueLayout.JAVA_LONG, DiscoveryHeader.OFFSET_LAYOUT_HASH, 5);
			assertTrue(assertThrows(FusionGuest.FusionException.class, () -> FusionGuest.connect(GAME))
					.getMessage().contains("layout hash 5"));
			// Neither refused connect claimed the entry.
			assertEquals(0, host.guestPid());
		}
	}

	@Test
	void entriesForAnotherGameOrPidAreNotClaimed() throws Exception {
		try (FusionHost host = new FusionHost("other")) {
			assertNull(FusionGuest.connect(GAME));
			host.discovery.segment.set(ValueLayout.JAVA_INT, OFFSET_ENTRIES + DiscoveryEntry.OFFSET_EXPECTED_PID,
					(int) FusionGuest.pid() + 1);
			assertNull(FusionGuest.connect("other"));
			assertEquals(DiscoveryState.WAITING, host.discovery.segment.get(ValueLayout.JAVA_INT,
					OFFSET_ENTRIES + DiscoveryEntry.OFFSET_STATE));
		}
	}
}
