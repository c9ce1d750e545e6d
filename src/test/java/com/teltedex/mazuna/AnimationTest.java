/*
 * Robolectric tests of keyframe animation, morph poses and light flares against the engine's
 * static scene. Before each test, a fresh engine gets two meshes and four keyframes. Sequence 0
 * takes the arm from x 0, ry 0 at frame 0 to x 10, ry 90 at frame 10. Sequence 1 takes its y from
 * 5 at frame 0 to 9 at frame 4.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
	private Mesh root, arm;

	@Before
	public void fresh() {
		Host.engine();
		root = Scene.addMesh("body", "");
		arm = Scene.addMesh("arm", "");
		Animation.keyframes.add(new Keyframe(root, arm, 0, 0, 0, 0, 0, 0, 0, 0));
		Animation.keyframes.add(new Keyframe(root, arm, 0, 10, 10, 0, 0, 0, 90, 0));
		Animation.keyframes.add(new Keyframe(root, arm, 1, 0, 0, 5, 0, 0, 0, 0));
		Animation.keyframes.add(new Keyframe(root, arm, 1, 4, 0, 9, 0, 0, 0, 0));
	}

	@Test
	public void aSequencePlaysBetweenKeyframesAndStopsOrLoopsAtTheEnd() {
		root.playAnimation(0, 1, 0, 0);
		assertEquals(10, root.anim.maxfr);
		assertEquals(0.0f, arm.x, 0);
		// Frame 5 of 10 is halfway through sequence 0, so interpolation gives x 5 and ry 45.
		root.anim.update(5);
		assertEquals(5.0f, arm.x, 1e-4f);
		assertEquals(45.0f, arm.ry, 1e-4f);
		// Running past the last frame clamps the pose at frame 10, and with the third argument 0
		// the animation stops.
		root.anim.update(6);
		assertEquals(10.0f, arm.x, 1e-4f);
		assertEquals(0, root.anim.active);

		root.playAnimation(0, 1, 1, 0);
		root.anim.active = 1;
		// With the third argument 1 the sequence wraps instead: an update of 11 from frame 0 ends
		// back at frame 0, and 2 more frames give x 2.
		root.anim.update(11);
		assertEquals(0.0f, root.anim.frame, 0);
		root.anim.update(2);
		assertEquals(2.0f, arm.x, 1e-4f);
		root.stopAnimation();
		root.anim.update(2);
		assertEquals(2.0f, arm.x, 1e-4f);
	}

	@Test
	public void anUpdateThatPassesSeveralKeyframesLandsBetweenTheLastTwo() {
		// Sequence 2 has x 0 at frame 0 and x 10 at frames 1 to 3. Jumping two frames passes frame
		// 1 and lands between frames 2 and 3, where x is 10.
		for (int f = 0; f < 4; f++) Animation.keyframes.add(new Keyframe(root, arm, 2, f, f == 0 ? 0 : 10, 0, 0, 0, 0, 0));
		root.playAnimation(2, 1, 0, 0);
		root.anim.update(2);
		assertEquals(10.0f, arm.x, 1e-4f);
	}

	@Test
	public void atAnExactMorphKeyframeItsOwnPoseShows() {
		Material mt = new Material(0, 0, -1, 0);
		mt.setShader("default");
		Mesh m = SceneTest.box("blob", mt);
		m.mbuffers.get(0).normals = new float[9];
		m.mobuffers = new java.util.ArrayList<MorphBuffer>();
		for (int k = 0; k < 3; k++) {
			MorphBuffer mob = m.addMorphBuffer(0, k * 5, 3);
			// Morph keyframes sit at frames 0, 5 and 10, and only the middle one moves the
			// vertices to x 10. Landing exactly on frame 5 must show 10, not a blend with a
			// neighbour.
			for (int v = 0; v < 3; v++) mob.addVertex(v, k == 1 ? 10 : 0, 0, 0, 0, 1, 0);
		}
		m.playAnimation(0, 1, 0, 0);
		m.anim.update(5);
		assertEquals(10.0f, m.mbuffers.get(0).vertices[0], 1e-5f);
	}

	@Test
	public void blendSwitchAndPose() {
		root.playAnimation(0, 1, 0, 0);
		root.anim.update(5);
		// A last argument of 3 starts sequence 1 at frame -3 with maxfr 4, its last keyframe.
		// Switching to sequence 0 keeps that frame but takes maxfr 10.
		root.playAnimation(1, 1, 0, 3);
		assertEquals(1, root.anim.seq);
		assertEquals(-3.0f, root.anim.frame, 0);
		assertEquals(4, root.anim.maxfr);
		root.switchAnimation(0, 1, 0);
		assertEquals(-3.0f, root.anim.frame, 0);
		assertEquals(10, root.anim.maxfr);
		root.anim.seq = 1;
		root.anim.setPose(4);
		assertEquals(9.0f, arm.y, 0);
	}

	@Test
	public void aFlareTakesItsAreaLightAndFadesInAndOut() {
		new Light(0, 1, 0, 0, 0, 0, 0, 0, 0xFF800000, 10);
		Light.calcAreaLights();
		Mesh lamp = Scene.addMesh("lamp", "");
		lamp.area = 1;
		lamp.z = -5;
		new LightFlare(lamp, new Texture(RuntimeEnvironment.getApplication(), "hud/fire.png", 0, 0, 0), 2, 0, 0, 0, 1, 1, true, false, false);
		Square spr = Scene.spriteNodes.get(0);
		// at the screen centre, 5 of the 10 units the distance fade spans: half the colour
		float red = 2 * 128 / 255f * 0.5f;
		Scene.positionCamera(0, 0, 0);
		Scene.pointCamera(0, 0, -10);
		Scene.draw();
		Scene.inArea = 1;
		// Four updates inside the lamp's area reach a fifth of the full colour. Green stays 0
		// because the light has none.
		for (int i = 0; i < 4; i++) LightFlare.update(1);
		assertEquals(red * 0.2f, spr.color_diffuse[0], 1e-4f);
		assertEquals(0.0f, spr.color_diffuse[1], 0);
		Scene.inArea = 2;
		// Outside the area each update takes a tenth away, and at zero the sprite is hidden.
		LightFlare.update(1);
		assertEquals(red * 0.1f, spr.color_diffuse[0], 1e-4f);
		LightFlare.update(1);
		assertEquals(0, spr.visible);
		LightFlare.clear();
		assertTrue(LightFlare.lightflares.isEmpty());
		assertTrue(Scene.spriteNodes.isEmpty());
	}

	@Test
	public void aFlareWithNoAreaShowsFromAnyArea() {
		Mesh lamp = Scene.addMesh("lamp", "");
		lamp.z = -5;
		new LightFlare(lamp, new Texture(RuntimeEnvironment.getApplication(), "hud/fire.png", 0, 0, 0), 1, 0, 0, 0, 1, 1, true, false, false);
		Scene.positionCamera(0, 0, 0);
		Scene.pointCamera(0, 0, -5);
		Scene.draw();
		Scene.inArea = 0;
		LightFlare.update(1);
		assertEquals(1, Scene.spriteNodes.get(0).visible);
		assertTrue(Scene.spriteNodes.get(0).color_diffuse[0] > 0);
	}
}
