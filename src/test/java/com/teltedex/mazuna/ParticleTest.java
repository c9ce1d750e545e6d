/*
 * Checks the 2D particle pool and 3D particles on a bare engine made by Host.engine, with one fire
 * texture loaded before each test. A 2D particle lives as a Square in Scene.spriteNodes; updates
 * move it, and one that leaves the screen is hidden and moved into a cache that the next add takes
 * from. Particle3D moves a mesh against a floor Paths box and either bounces it or removes it. The
 * last test covers Square placement, rotation, colour and duplication.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParticleTest {
	private Texture tex;

	@Before
	public void fresh() {
		Host.engine();
		tex = new Texture(MyGLSurfaceView.context, "hud/fire.png", 0, 0, 0);
	}

	@Test
	public void particlesRiseFallLeaveTheScreenIntoTheCacheAndAreReused() {
		Particle.add(0, tex, 640, 360);
		assertEquals(1, Particle.count());
		Square s = Scene.spriteNodes.get(0);
		float y = s.y2d;
		// A single update is expected to lower y2d, so particles rise on screen.
		Particle.update(1);
		assertTrue(s.y2d < y);
		// Up to 200 updates until it leaves the screen, after which it is expected in the cache
		// and hidden.
		for (int i = 0; i < 200 && Particle.count() > 0; i++) Particle.update(1);
		assertEquals(0, Particle.count());
		assertEquals(1, Particle.countCache());
		assertEquals(0, s.visible);
		// The next add is expected to reuse the cached Square rather than make a new node.
		Particle.add(0, tex, 100, 100);
		assertSame(s, Scene.spriteNodes.get(0));
		assertEquals(0, Particle.countCache());
		// The expected red is 0.5 rather than the 1 passed in, with green 0.
		Particle.setLastColor(1, 0, 0, 0.5f);
		assertEquals(0.5f, s.color_diffuse[0], 0);
		assertEquals(0.0f, s.color_diffuse[1], 0);
	}

	@Test
	public void theLiveCountIsCappedAndClearingKeepsTheCache() {
		for (int i = 0; i < 140; i++) Particle.add(0, tex, 640, 360);
		assertEquals(140, Particle.count());
		// An update trims the 140 live particles to 125.
		Particle.update(0);
		assertEquals(125, Particle.count());
		// After 40 more adds the test expects 151, not 125 + 40 = 165.
		for (int i = 0; i < 40; i++) Particle.add(0, tex, 640, 360);
		assertEquals(151, Particle.count());
		Particle.clear();
		assertEquals(0, Particle.count());
		assertTrue(Scene.spriteNodes.isEmpty());
		// Added far below the screen, the particle goes to the cache after one update; destroyAll
		// then empties the cache as well.
		Particle.add(0, tex, 640, 10000);
		Particle.update(1);
		assertEquals(1, Particle.countCache());
		Particle.destroyAll();
		assertEquals(0, Particle.countCache());
		assertTrue(Scene.spriteNodes.isEmpty());
	}

	@Test
	public void particles3dFallBounceOnceAndSettleOrVanish() {
		Mesh rock = Scene.addMesh("rock", "");
		rock.y = 1;
		new Paths(0, 0, 0, 0, 0, 100, 10, 100);
		new Particle3D(rock, 0, 0, 0, 0, 0.1f, true, true);
		// The first update, even with 10, is expected to leave the rock at y 1; the next drops it
		// by 0.2.
		Particle3D.update(10);
		assertEquals(1.0f, rock.y, 0);
		Particle3D.update(1);
		assertEquals(1 - 0.2f, rock.y, 1e-4f);
		for (int i = 0; i < 20 && rock.y > 0; i++) Particle3D.update(1);
		assertEquals(0.0f, rock.y, 0);
		// After reaching the floor at 0 one more update lifts it again: the single bounce.
		Particle3D.update(1);
		assertTrue(rock.y > 0);

		Mesh dust = Scene.addMesh("dust", "");
		dust.y = 0.01f;
		// With both flags false, dust near the floor is expected to be removed from the scene
		// within two updates.
		new Particle3D(dust, 0, 0, 0, 0, 0.1f, false, false);
		Particle3D.update(1);
		Particle3D.update(1);
		assertNull(Scene.findMesh("dust"));
		// Clearing is expected to remove the rock's mesh as well.
		Particle3D.clear();
		assertNull(Scene.findMesh("rock"));
	}

	@Test
	public void squaresPlaceRotateAndDuplicate() {
		Square s = Scene.addSprite("hud/fire.png", 1, 0, 0);
		s.setScale(2, 2);
		s.setPosition2D(10, 100);
		assertEquals((Host.H - 100) / 2.0f, s.y, 0);
		s.rotate(0, 350, 0);
		// Rotations add: 350 + 20 = 370, expected back as 10.
		s.rotate(0, 20, 0);
		assertEquals(10.0f, s.ry, 1e-4f);
		s.setRotation(0, 90, 0);
		s.setPosition(0, 0, 0);
		s.moveZ(2);
		assertEquals(-2.0f, s.x, 1e-4f);
		s.setPosition(0, 0, 0);
		s.pointAt(1, 0, 1, 0);
		assertEquals(45.0f, s.ry, 1e-4f);
		s.setColorDiffuse(0xFFFF8000);
		assertEquals(128 / 255f, s.color_diffuse[1], 1e-4f);
		s.setPosition(0, 0, 0);
		s.setRotation(0, 45, 0);
		s.moveX(1);
		// Moving 1 along x with a heading of 45 gives -0.7071 on x and 0.7071 on z, both sin 45.
		assertEquals(-0.7071f, s.x, 1e-4f);
		assertEquals(0.7071f, s.z, 1e-4f);
		// A path built separately with the same text is expected to get the same texture object.
		Square same = Scene.addSprite(new StringBuilder("hud/").append("fire.png").toString(), 1, 0, 0);
		assertSame(s.texture[0], same.texture[0]);
		Scene.remove(same);
		// With same removed, the duplicate makes the second sprite node; it shares the texture and
		// is not persistent.
		Square d = s.duplicate();
		assertEquals(2, Scene.spriteNodes.size());
		assertSame(s.texture[0], d.texture[0]);
		assertEquals(0, d.persist);
	}
}
