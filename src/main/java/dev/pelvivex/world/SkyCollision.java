package dev.pelvivex.world;

import dev.pelvivex.PelviVex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Collision geometry from Fusion. Chunks and clears are queued by the link thread and taken in
 * order by one consumer thread, which keeps the newest chunk for each chunk position.
 */
public final class SkyCollision {
	/** A chunk's coordinates and size, then 9 floats (three corners) a triangle. */
	public record Chunk(int x, int y, int z, float size, float[] triangles) {}

	private record Clear(int generation) {}

	private static final LinkedBlockingQueue<Object> QUEUE = new LinkedBlockingQueue<>();
	/** The newest chunk for each chunk position (x, y, z), for the current link's generation. */
	static final Map<List<Integer>, Chunk> CHUNKS = new ConcurrentHashMap<>();
	private static Thread consumer;

	private SkyCollision() {}

	public static void offer(Chunk chunk) { QUEUE.add(chunk); }

	/** Drops what is kept, for the link of {@code generation}. */
	public static void offerClear(int generation) { QUEUE.add(new Clear(generation)); }

	public static synchronized void startConsumer() {
		if (consumer != null) return;
		consumer = new Thread(SkyCollision::consume, "Fusion collision");
		consumer.setDaemon(true);
		consumer.start();
	}

	private static void consume() {
		for (;;) {
			Object next;
			try { next = QUEUE.take(); }
			catch (InterruptedException e) { return; }
			if (next instanceof Clear) {
				CHUNKS.clear();
			} else if (next instanceof Chunk c) {
				CHUNKS.put(List.of(c.x(), c.y(), c.z()), c);
				PelviVex.LOG.info("Fusion: collision chunk {} {} {} (size {}): {} triangles",
						c.x(), c.y(), c.z(), c.size(), c.triangles().length / 9);
			}
		}
	}
}
