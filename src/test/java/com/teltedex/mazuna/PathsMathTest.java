/*
 * Checks the Math3D helpers, Node headings and the Paths collision volumes without a renderer.
 * Each test starts from Host.reset, which restores the game classes' statics, and most then clear
 * Paths so only the boxes, circles and steps they build are in Paths.pathNodes. Floor queries
 * return -99999 when nothing lies under the point and record the path they used in floorCollided.
 * resolve, resolveMesh, resolveNode and resolveCamera push a position out of blocks and back into
 * rooms, comparing against the position saved by storeOldXZ, and leave their results in statics
 * such as resx, resz and didCollide.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathsMathTest {

	@Before
	public void fresh() {
		Host.reset();
	}

	@Test
	public void math3dVectorsGridsAndAngles() {
		assertEquals(5.0f, Math3D.distance(0, 0, 0, 3, 4, 0), 1e-5f);
		assertEquals(5.0f, Math3D.distance(0, 0, 3, 4), 1e-5f);
		// Normalizing (0, 3, 4) divides by length 5, so z becomes 4 / 5 = 0.8.
		Math3D.normalize(0, 3, 4);
		assertEquals(0.8f, Math3D.normZ, 1e-5f);
		Math3D.crossProduct(1, 0, 0, 0, 1, 0);
		assertEquals(1.0f, Math3D.crossProduct[2], 1e-6f);
		assertEquals(5.0f, Math3D.snapToGrid(7, 5), 0);
		// Snapping rounds 7 to 5 on a grid of 5, while the floor version takes -3 down to -5.
		assertEquals(-5.0f, Math3D.snapToGridFloor(-3, 5), 0);
		assertEquals(-90.0f, Math3D.wrapAngle(270), 1e-4f);
		// Wrapping subtracts a full span: 5 against 3 gives 5 - 6 = -1, and 190 against 180 gives
		// 190 - 360 = -170.
		assertEquals(-1.0f, Math3D.wrapValue(5, 3), 0);
		assertEquals(-170.0f, Math3D.wrapValue(190, 180), 0);
		assertEquals(1.0f, Math3D.clamp(3, 0, 1), 0);
		assertEquals(90.0f, Math3D.getAngleFromPoint2D(0, 0, 0, 2, true), 1e-4f);
		// From (1, 1) at 90 degrees and distance 2, the second coordinate is expected at 1 + 2 =
		// 3.
		Math3D.getPointFromAngle2D(1, 1, 90, 2, true);
		assertEquals(3.0f, Math3D.pointFromAngle2D[1], 1e-5f);
		Math3D.moveZ(0, 0, 0, 0, 90, 2);
		assertEquals(-2.0f, Math3D.transX, 1e-5f);
		assertTrue(Math3D.nearlyEqual(1.0f, 1.0000001f, 1e-5f));
		int r = Math3D.randInt(2, 5);
		// The upper bound is expected to be excluded, so results run from 2 to 4.
		assertTrue(r >= 2 && r < 5);
	}

	@Test
	public void nodePointsAtATargetAndMovesAlongItsHeading() {
		Node n = new Node("n");
		n.pointAt(1, 0, 1, 0);
		assertEquals(45.0f, n.ry, 1e-4f);
		n.ry = 90;
		n.moveZ(2);
		assertEquals(-2.0f, n.x, 1e-5f);
		// Rotation adds and wraps: 90 + 300 = 390, expected as 30.
		n.rotate(0, 300, 0);
		assertEquals(30.0f, n.ry, 1e-4f);
		// a target 175 degrees round is turned to the short way
		Node h = new Node("h");
		float tx = (float) Math.sin(Math.toRadians(175)), tz = (float) Math.cos(Math.toRadians(175));
		assertEquals(175.0f, h.angleDistance(tx, tz), 1e-3f);
		// At 175 degrees the target is still short of the half turn, and the turn direction is
		// expected to be 1.
		assertEquals(1, h.shortestTurnTo(tx, tz));
	}

	@Test
	public void aPickRayMarchesToItsRangePastTheMeshOrigin() {
		Paths.clear();
		new Paths(0, 0, 0, 0, 0, 100, 10, 100);
		// the wall's origin is 10 away, its face 16
		Mesh wall = new Mesh("wall", "");
		wall.setPosition(0, 0, -10);
		wall.bounds = new float[]{-20, 20, -1, 1, -10, -6};
		Scene.camx = 0;
		Scene.camy = 0;
		Scene.camz = 0;
		Scene.camrx = 0;
		Scene.camry = 0;
		// The wall's face is 16 away, past its origin at 10; with steps of 0.5 and a range of 40
		// the pick is expected to hit.
		assertTrue(Math3D.cameraPick(wall, 0.5f, 40));
	}

	@Test
	public void floorsStepsAndRampsGiveTheSurfaceHeight() {
		Paths.clear();
		Scene.area_cnt = 0;
		// A step 2 high centred at y 0 is expected to set a floor with its top at 1.
		Paths.addStep(0, 0, 0, 10, 2, 10);
		assertEquals(1, Paths.gotFloor);
		assertEquals(1.0f, Paths.floory, 0);
		Paths.addStep(0, 0, 0, 2, 4, 2);
		assertEquals(2, Paths.pathNodes.get(0).type);
		assertEquals(2.0f, Paths.pathNodes.get(0).miny, 0);

		Paths.clear();
		Paths box = new Paths(1, 0, 0, 0, 0, 4, 2, 4);
		assertEquals(1.0f, Paths.getFloor(0, 0.9f, 0, 0, 0), 0);
		assertSame(box, Paths.floorCollided);
		// At x 9 the point is outside the 4-wide box, so no floor is found and floorCollided is
		// cleared.
		assertEquals(-99999.0f, Paths.getFloor(9, 0.9f, 0, 0, 0), 0);
		assertNull(Paths.floorCollided);
		Paths.clear();
		new Paths(1, 2, 0, 1, 0, 4, 2, 4);
		assertEquals(1.0f, Paths.getFloor(0, 1.5f, 0, 0, 0), 1e-5f);
		Paths.clear();
		new Paths(2, 0, 0, 0, 0, 2, 2, 2);
		assertEquals(1.0f, Paths.getStepFloor(0, 0, 0, 0, 0, 0), 0);
	}

	@Test
	public void theHighestRoomFloorUnderAPointWinsAndABlocksSideIsNoFloor() {
		// Both list orders must give the balcony's floor of 5, so the highest room floor under the
		// point wins whatever its place in pathNodes.
		for (int order = 0; order < 2; order++) {
			Paths.clear();
			Paths balcony = new Paths(0, 0, 0, 10, 0, 20, 20, 20);
			balcony.miny = 5;
			Paths hall = new Paths(0, 0, 0, 10, 0, 20, 20, 20);
			hall.miny = 0;
			if (order == 1) {
				Paths.pathNodes.remove(balcony);
				Paths.pathNodes.add(balcony);
			}
			assertEquals(5.0f, Paths.getFloor(0, 5.2f, 0, 0, 0), 0);
		}
		Paths.clear();
		new Paths(1, 0, 0, 1, 0, 4, 2, 4);
		// At y 0.5 the point is inside the block's height band, so its top is not taken as a floor
		// under it.
		assertEquals(-99999.0f, Paths.getFloor(0, 0.5f, 0, 0, 0), 0);
	}

	@Test
	public void topHitsLiftTheFeetAndLaterPathsStillResolve() {
		Paths.clear();
		Scene.area_cnt = 0;
		// A floor height is set beforehand, as a step addition would leave it, so resolveMesh
		// starts from it.
		Paths.floory = 1.3f;
		Paths.gotFloor = 1;
		new Paths(1, 0, 0, 1, 0, 4, 2, 4);
		Paths.addStep(0, 2.5f, 0, 1, 1, 1);
		Mesh m = new Mesh("m", "");
		Paths.storeOldXZ(0, 0);
		Paths.resolveMesh(m, 0.5f, 0, 1, -1);
		assertEquals(4.0f, m.y, 1e-5f);

		// the node and the camera are resolved at foot level, py below them
		Paths.pathNodes.remove(1);
		Node n = new Node("n");
		Paths.resolveNode(n, 0.5f, 0, 1, -1);
		assertEquals(3.0f, n.y, 1e-5f);
		Scene.camx = 0;
		Scene.camz = 0;
		Paths.resolveCamera(0.5f, 0, 1, -1);
		assertEquals(3.0f, Scene.camy, 1e-5f);
	}

	@Test
	public void aPushOutOfABlocksUndersideLeavesItsHitBandSoLaterPathsResolve() {
		Paths.clear();
		Scene.area_cnt = 0;
		new Paths(1, 0, 0, 2, 0, 4, 4, 4);
		new Paths(1, 0, 0.7f, 0.5f, 0, 1, 4, 4);
		Mesh m = new Mesh("m", "");
		m.y = 0.3f;
		Paths.storeOldXZ(0, 0);
		// Two overlapping blocks; the test expects the mesh pushed to x -0.3 and y -0.6.
		Paths.resolveMesh(m, 0.5f, 0, 0, -1);
		assertEquals(-0.3f, m.x, 1e-5f);
		assertEquals(-0.6f, m.y, 1e-5f);
	}

	@Test
	public void aCylinderMeasuresItsOwnRadius() {
		Paths.clear();
		Paths cylinder = new Paths(1, 3, 0, 0, 0, 2, 2, 2);
		new Paths(1, 0, 50, 0, 0, 10, 2, 10);
		Paths.getFloor(0, 0, 0, 0, 0);
		Paths.radius = 0.3f;
		Paths.pradius = 0.36f;
		// The point is about 1.7 from the centre, outside a 2-wide cylinder of radius 1 plus 0.36
		// padding; the 10-wide path nearby would have a radius of 5 and cover it.
		assertFalse(cylinder.resolve(1.2f, 0, 1.2f, 0, 0));
	}

	@Test
	public void pointTestsUseTheirOwnPadding() {
		Paths.clear();
		Paths p = new Paths(0, 0, 0, 0, 0, 10, 2, 10);
		assertEquals(1, Paths.enforcePaths);
		Paths.setRadius(1);
		// The 10-wide path reaches x 5; with radius 1 the instance test still counts 5.5 as
		// inside, while the overloads below each apply their own padding.
		assertTrue(p.pointInside(5.5f, 0));
		assertFalse(Paths.pointInsideAny(4.0f, 0));
		assertTrue(Paths.pointInsideAny(0, 4.9f, 0));
		assertFalse(Paths.pointInsideAny(1, 0, 0));
		assertTrue(Paths.pointInsideAnyWithRadius(0, 5.5f, 0, 1));
		assertEquals(1, Paths.getContainingPath(0, 0));
		assertSame(p, Paths.cpth);
		// Disabling the path removes it from pointInsideAny.
		p.enable(0);
		assertFalse(Paths.pointInsideAny(0, 0, 0));
	}

	@Test
	public void resolvePushesOutOfBoxesAndCirclesAndKeepsMeshesInsideTheirPath() {
		Paths.clear();
		Paths.setRadius(0.5f);
		Paths box = new Paths(1, 0, 0, 0, 0, 4, 4, 4);
		Paths.storeOldXZ(-3, 0);
		// Coming from x -3 into a box reaching -2, the point is pushed to -2 - 0.5 = -2.5 and the
		// collision side is -1; a point already outside is not resolved.
		assertTrue(box.resolve(-1.8f, 0, 0, 0, 0));
		assertEquals(-2.5f, Paths.resx, 1e-5f);
		assertEquals(-1, Paths.collideXDir);
		assertFalse(box.resolve(-3, 0, 0, 0, 0));

		Paths.clear();
		Paths circle = new Paths(1, 3, 0, 0, 0, 4, 4, 4);
		Paths.pth = circle;
		// The circle of radius 2 pushes x 1 out along +x to 2 + 0.5 = 2.5.
		assertTrue(circle.resolve(1, 0, 0, 0, 0));
		assertEquals(2.5f, Paths.resx, 1e-4f);
		assertEquals(0.0f, Paths.resz, 1e-4f);

		Paths.clear();
		Scene.area_cnt = 0;
		new Paths(0, 0, 0, 0, 0, 10, 2, 10);
		Paths.addStep(0, 0, 0, 20, 0, 20);
		Mesh m = new Mesh("m", "");
		m.x = 0;
		m.z = 0;
		// The first resolve sets the mesh on the floor at 1; the old position is stored after it,
		// so the next step can go back to x 0.
		Paths.resolveMesh(m, 0.5f, 0, 1, -1);
		Paths.storeOldXZ(0, 0);
		assertEquals(1.0f, m.y, 0);
		m.x = 6;
		// x 6 is past the room's edge at 5, so the mesh is expected back at x 0 with didCollide
		// set.
		Paths.resolveMesh(m, 0.5f, 0, 1, -1);
		assertEquals(0.0f, m.x, 1e-5f);
		assertEquals(1, Paths.didCollide);

		Scene.camx = 0;
		Scene.camz = 0;
		Paths.storeOldXZ(0, 0);
		Scene.camx = 7;
		// The camera at x 7 is likewise returned to x 0, and its y is expected at 2.
		Paths.resolveCamera(0.5f, 0, 2, -1);
		assertEquals(0.0f, Scene.camx, 1e-5f);
		assertEquals(2.0f, Scene.camy, 0);
	}
}
