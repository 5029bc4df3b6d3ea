package dev.pelvivex.world;

import static dev.pelvivex.LinkFixture.await;
import static dev.pelvivex.LinkFixture.link;
import static dev.pelvivex.LinkFixture.quit;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.FusionHost;

class SkyCollisionTest {
	@AfterAll
	static void fusionQuits() throws Exception { quit(); }

	@Test
	void collisionChunksReachSkyCollisionNewestFirst() throws Exception {
		FusionHost host = link();
		host.collide(1, 2, 3, 16, new float[] {0, 0, 0, 1, 0, 0, 0, 0, 1});
		host.collide(1, 2, 3, 16, new float[] {0, 0, 0, 1, 0, 0, 0, 0, 1, 5, 5, 5, 6, 5, 5, 5, 5, 6});
		SkyCollision.Chunk chunk = await(() -> {
			SkyCollision.Chunk c = SkyCollision.CHUNKS.get(List.of(1, 2, 3));
			// A chunk of 9 floats is the first message's, so the wait ends only once the second
			// chunk has replaced it.
			return c != null && c.triangles().length == 18 ? c : null;
		});
		assertEquals(16, chunk.size());
		assertArrayEquals(new float[] {5, 5, 5, 6, 5, 5, 5, 5, 6}, java.util.Arrays.copyOfRange(chunk.triangles(), 9, 18));
		quit();
		link();
		await(() -> SkyCollision.CHUNKS.isEmpty());
	}
}
