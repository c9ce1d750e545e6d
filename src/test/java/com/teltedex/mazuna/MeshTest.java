/*
 * Checks Mesh and Light behaviour against a bare engine with no activity. Before each test
 * Host.engine restores the game classes' statics, gives the renderer a 1280x720 surface and loads
 * the stock shaders, so meshes, materials and lights start from the same state. Most tests build a
 * one-buffer mesh through SceneTest.box, change it through Mesh's transform, material, geometry or
 * morph calls, and read back fields such as bounds, uvs, vertices and normals. Two of them draw
 * through Scene with the camera at the origin facing the mesh and count draw calls; the last fills
 * and clears the light area tables.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeshTest {

	@Before
	public void fresh() {
		// Runs before every test, so a Light or mesh made in one test is gone in the next;
		// burnStaticLights relies on this to find no lights in
		// geometryEditsDuplicatesAndDeepCopies.
		Host.engine();
	}

	/**
	 * A plain unlit box on the stock "default" shader, shared by the tests that only need some
	 * geometry.
	 */
	private static Mesh box() {
		Material mt = new Material(0, 0, -1, 0);
		mt.setShader("default");
		return SceneTest.box("box", mt);
	}

	@Test
	public void transformsAndBoundsFollowScaleAndRotation() {
		Mesh m = box();
		m.setScale(2, 2, 2);
		m.setPosition2D(100, 100);
		assertEquals(50.0f, m.x, 0);
		// With a 720-high surface, a 2D y of 100 is expected at (720 - 100) / 2 = 310, and the 2D
		// x of 100 at 50.
		assertEquals((Host.H - 100) / 2.0f, m.y, 0);
		m.calcBounds();
		assertEquals(-2.0f, m.bounds[0], 0);
		assertEquals(2.0f, m.bounds[5], 0);
		m.setScale(1, 1, 1);
		// With the scale back to 1, a quarter turn about y is expected to keep the transformed
		// bounds at -1 and 1.
		m.setRotation(0, 90, 0);
		m.calcTransformedBounds();
		assertEquals(-1.0f, m.bounds[0], 1e-4f);
		assertEquals(1.0f, m.bounds[5], 1e-4f);
		m.setPosition(0, 0, 0);
		m.setRotation(0, 0, 0);
		// Heading from the origin to x 3, z 3 is expected as 45 degrees; the distance to (3, 0, 4)
		// is the 3-4-5 triangle, 5.
		m.pointAt(3, 0, 3, 0);
		assertEquals(45.0f, m.ry, 1e-4f);
		assertEquals(5.0f, m.distance(3, 0, 4), 1e-5f);
	}

	@Test
	public void quadFramesPickAnAtlasCell() {
		Mesh q = Mesh.makeQuad(new Material(0, 13, -1, 0), 10);
		assertEquals(0, q.visible);
		// The expected uvs are a quarter-wide cell spanning 0.25 to 0.5 on both axes, which fits
		// frame 5 in a grid 4 cells across: column 5 % 4 = 1, row 5 / 4 = 1.
		q.setQuadFrame(5, 4, false, false);
		float[] uv = q.mbuffers.get(0).uvs;
		assertEquals(0.25f, uv[0], 1e-6f);
		assertEquals(0.5f, uv[2], 1e-6f);
		assertEquals(0.25f, uv[1], 1e-6f);
		assertEquals(0.5f, uv[5], 1e-6f);
		// Flipping both ways swaps the u edges and the test expects each to move 1/512 inward: 0.5
		// - 1/512 and 0.25 + 1/512.
		q.setQuadFrame(5, 4, true, true);
		assertEquals(0.5f - 1 / 512f, uv[0], 1e-6f);
		assertEquals(0.25f + 1 / 512f, uv[2], 1e-6f);
	}

	@Test
	public void colourTextureAndMaterialOverrides() {
		Mesh m = box();
		// In 0xFF800000 the red byte is 0x80, so the overriding diffuse red is expected at
		// 128/255.
		m.overrideColorDiffuse(1, 0xFF800000);
		assertEquals(1, m.color_override);
		assertEquals(128 / 255f, m.color_diffuse[0], 1e-5f);
		// The top byte 0x80 is read as alpha and lands in slot 3 of the material's diffuse colour.
		m.setColorDiffuse(0x80FFFFFF);
		assertEquals(128 / 255f, m.getMaterial(0).color_diffuse[3], 1e-5f);
		m.setAlpha(0.25f);
		assertEquals(0.25f, m.getMaterial(0).color_diffuse[3], 0);
		Texture t = new Texture(RuntimeEnvironment.getApplication(), "hud/left.png", 0, 0, 0);
		m.overrideTexture(t, 1);
		assertSame(t, m.ovr_Texture);
		m.setTexture(t);
		assertSame(t, m.getMaterial(0).texture[0]);
		m.setMaterialType(13);
		assertEquals(1, m.getMaterial(0).isTransparent);
		// Setting the material type is expected to flag the material transparent while the mesh's
		// own hasTransparency stays 0 until setHasTransparency is called.
		assertEquals(0, m.hasTransparency);
		m.setHasTransparency();
		assertEquals(1, m.hasTransparency);
		m.swapShader("default", "default2D");
		assertEquals("default2D", m.getMaterial(0).shader.name);
	}

	@Test
	public void geometryEditsDuplicatesAndDeepCopies() {
		Mesh m = box();
		m.translateGeometry(1, 0, 0);
		assertEquals(0.0f, m.mbuffers.get(0).vertices[0], 0);
		// The first vertex x, -1, moves to 0 by the translation; an x that became 2 after it is
		// doubled to 4.
		m.scaleGeometry(2, 1, 1);
		assertEquals(4.0f, m.mbuffers.get(0).vertices[3], 0);
		// A duplicate is expected to share the buffer list, and the source counts one dependent.
		Mesh d = m.duplicate();
		assertSame(m.mbuffers, d.mbuffers);
		assertEquals(1, m.dependentMeshbuffers);
		// No Light exists here, so the test expects burnStaticLights to report false.
		assertFalse(m.burnStaticLights("default", "x"));
		Mesh c = box().deepCopy();
		assertNotSame(m.mbuffers, c.mbuffers);
		assertEquals(1, c.mbuffers.size());
		m.setWorldUVCoords(0, 0.5f, 1);
		assertEquals(2.0f, m.mbuffers.get(0).uvs[2], 1e-5f);
	}

	@Test
	public void bakingTheRotationTurnsTheNormalsAndADeepCopyOwnsItsBuffers() {
		Material mt = new Material(0, 0, -1, 0);
		mt.setShader("default");
		mt.flagLighting(1);
		Mesh m = SceneTest.box("lit", mt);
		// The copy gets its own buffer and material: turning it red leaves the original's green at
		// 1, and writing 7 into a copied vertex leaves the original at -1.
		Mesh copy = m.deepCopy();
		assertNotSame(m.mbuffers.get(0), copy.mbuffers.get(0));
		copy.setColorDiffuse(0xFFFF0000);
		assertEquals(1.0f, m.getMaterial(0).color_diffuse[1], 0);
		assertEquals(1.0f, copy.getMaterial(0).color_diffuse[0], 0);
		copy.mbuffers.get(0).vertices[0] = 7;
		assertEquals(-1.0f, m.mbuffers.get(0).vertices[0], 0);

		// Setting ry straight and then baking is expected to turn the first normal to point along
		// +x.
		m.ry = 90;
		m.fixRotationGeometry();
		float[] n = m.mbuffers.get(0).normals;
		assertEquals(1.0f, n[0], 1e-5f);
		assertEquals(0.0f, n[1], 1e-5f);
		assertEquals(0.0f, n[2], 1e-5f);
	}

	@Test
	public void aMultiplyMaterialIsDrawnInTheTransparentPass() {
		// Material type 100 with a texture, and the mesh flagged transparent, must still give
		// exactly one draw call.
		Material mt = new Material(0, 100, -1, 0);
		mt.setShader("default");
		mt.texture[0] = new Texture(RuntimeEnvironment.getApplication(), "hud/left.png", 0, 0, 0);
		Mesh m = SceneTest.box("shade", mt);
		m.z = -10;
		m.setHasTransparency();
		Scene.positionCamera(0, 0, 0);
		Scene.pointCamera(0, 0, -10);
		Scene.draw();
		assertEquals(1, Scene.drawCalls);
	}

	@Test
	public void aLitBufferWithoutNormalsStillDraws() {
		// Reloads the stock shaders with true so the lit "dirpntspt" shader is there; the engine
		// setup loaded them with false.
		Shader.loadStockShaders(true);
		Material mt = new Material(0, 0, -1, 0);
		mt.setShader("dirpntspt");
		mt.flagLighting(1);
		mt.texture[0] = new Texture(RuntimeEnvironment.getApplication(), "hud/left.png", 0, 0, 0);
		Mesh m = SceneTest.box("flat", mt);
		m.z = -10;
		// Normals are removed and the buffer finished before drawing, and the lit material must
		// still be drawn once.
		m.mbuffers.get(0).removeNormals();
		m.mbuffers.get(0).finish();
		Scene.positionCamera(0, 0, 0);
		Scene.pointCamera(0, 0, -10);
		Scene.draw();
		assertEquals(1, Scene.drawCalls);
	}

	@Test
	public void morphKeyframesAreCopiedAndBlended() {
		Mesh m = box();
		m.mobuffers = new ArrayList<MorphBuffer>();
		// Two morph buffers for frames 2 and 4, each with three vertices; frame 2 sits at 0,0,0
		// and frame 4 at 4,8,0.
		MorphBuffer a = m.addMorphBuffer(0, 2, 3);
		MorphBuffer b = m.addMorphBuffer(0, 4, 3);
		for (int v = 0; v < 3; v++) {
			a.addVertex(v, 0, 0, 0, 0, 1, 0);
			b.addVertex(v, 4, 8, 0, 0, 1, 0);
		}
		// Picking keyframe 4 copies its vertices, so vertex 0's y is expected to be 8.
		m.setMorphKeyframe(0, 4, false);
		assertEquals(8.0f, m.mbuffers.get(0).vertices[1], 0);
		Mesh other = box();
		other.mobuffers = new ArrayList<MorphBuffer>();
		// m keeps its own two morph buffers after its duplicate borrows other's empty list.
		m.duplicate().borrowMorphBuffersFrom(other);
		assertEquals(2, m.mobuffers.size());
		m.lerpfr0 = 2;
		m.lerpfr1 = 4;
		// Frame 3 lies halfway between frames 2 and 4, so x is expected at (0 + 4) / 2 = 2 and y
		// at (0 + 8) / 2 = 4.
		m.setMorphLerpFrame(0, 3, false);
		assertEquals(2.0f, m.mbuffers.get(0).vertices[0], 1e-5f);
		assertEquals(4.0f, m.mbuffers.get(0).vertices[4], 1e-5f);
		// With a start frame of 9 the test still expects x of 2.
		m.lerpfr0 = 9;
		m.setMorphLerpFrame(0, 3, false);
		assertEquals(2.0f, m.mbuffers.get(0).vertices[0], 1e-5f);
	}

	@Test
	public void limbsAndBakedLights() {
		Mesh body = box();
		Mesh limb = box();
		limb.setPosition(1, 2, 3);
		Mesh sword = box();
		// The attached sword is expected to take body as its parent, to be hidden, and to take the
		// limb's z of 3.
		sword.attachToLimb(body, limb);
		assertSame(body, sword.parent);
		assertEquals(0, sword.visible);
		assertEquals(3.0f, sword.z, 0);
		sword.detatchFromLimb();
		assertEquals(null, sword.parent);

		// Once this light exists, burnStaticLights is expected to succeed, switch the material to
		// "default2D" and leave a normal pointing mostly along +x.
		new Light(0, -1, 0, 0, 5, 0, 0, 0, 0xFFFF0000, 100);
		Material mt = new Material(0, 0, -1, 0);
		mt.setShader("default");
		mt.flagLighting(1);
		Mesh lit = SceneTest.box("lit", mt);
		assertTrue(lit.burnStaticLights("default", "default2D"));
		assertEquals("default2D", lit.getMaterial(0).shader.name);
		float[] n = lit.mbuffers.get(0).normals;
		assertTrue(n[0] > 0.5f);
		assertEquals(0.0f, n[1], 1e-6f);
	}

	@Test
	public void lightsPointTheirWayAndFillTheAreaTables() {
		// A light made with ry 90 is expected to face -x; rotating by zero leaves both direction
		// and ry unchanged.
		Light sun = new Light(2, -1, 0, 0, 0, 0, 90, 0, 0xFF00FF00, 1);
		assertEquals(-1.0f, sun.dx, 1e-5f);
		sun.rotate(0, 0, 0);
		assertEquals(-1.0f, sun.dx, 1e-5f);
		assertEquals(90.0f, sun.ry, 0);
		Light yaw = new Light(2, -1, 0, 0, 0, 0, 45, 0, 0xFF00FF00, 1);
		// Made at 45 and rotated by 45 more, the light is expected to face -x just as the one made
		// at 90 does.
		yaw.rotate(0, 45, 0);
		assertEquals(-1.0f, yaw.dx, 1e-5f);
		assertEquals(0.0f, yaw.dz, 1e-5f);
		Light lamp = new Light(0, 3, 1, 2, 3, 0, 0, 0, 0xFFFF0000, 7);
		// Filling the area tables is expected to set the lamp's point entry and range 7 in slot 3,
		// leave slot 2 empty, and set slot 5 for the directional light.
		Light.calcAreaLights();
		assertTrue(Light.areaDirectional[5]);
		assertTrue(Light.areaPoint[3]);
		assertFalse(Light.areaPoint[2]);
		assertEquals(7.0f, Light.areaPntRange[3], 0);
		lamp.setColor(0.5f, 0.5f, 0.5f);
		Light.setAmbient(0xFF808080);
		// Clearing is expected to empty both the light list and the point table.
		Light.clear();
		assertTrue(Light.lights.isEmpty());
		assertFalse(Light.areaPoint[3]);
	}
}
