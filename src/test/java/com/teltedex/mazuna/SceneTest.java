/*
 * Exercises Scene as a static registry of meshes, nodes, sprites, animated instances, materials
 * and textures, along with area bounds, camera motion, mesh batching, projection, frustum and
 * distance culling, parent transforms, the skybox and loading screens. Each test starts from
 * Host.engine(). Fixtures are built with box, textured, big and placed, and most assertions read
 * Scene's public static fields after a call.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	private Context app;

	@Before
	public void fresh() {
		Host.engine();
		app = RuntimeEnvironment.getApplication();
	}

	/** A mesh with one buffer holding a unit cube's two corners as a triangle. */
	static Mesh box(String name, Material mt) {
		Mesh m = Scene.addMesh(name, name + ".dpx");
		MeshBuffer b = m.addMeshBuffer(0);
		b.material = mt;
		// Normals are flagged only when the material has lighting on; a null material gives 0.
		b.hasNormals = mt != null && mt.flag_lighting == 1 ? 1 : 0;
		b.initVertices(3);
		b.initTriangles(1);
		b.addVertex(-1, -1, -1, 0, 0, 1, 0, 0, 0, 0);
		b.addVertex(1, 1, 1, 0, 0, 1, 1, 1, 0, 0);
		b.addVertex(1, -1, 1, 0, 0, 1, 1, 0, 0, 0);
		b.addTriangle(0, 1, 2);
		b.finish();
		// Bounds are taken after finish, so each box spans -1 to 1 on every axis before its
		// position or scale is applied.
		m.calcBounds();
		return m;
	}

	static Material textured(String file) {
		Material mt = new Material(0, 0, -1, 0);
		mt.texture[0] = new Texture(RuntimeEnvironment.getApplication(), file, 0, 0, 0);
		// Registering the material lets the compaction, flush and lookup tests find it.
		Scene.materials.add(mt);
		return mt;
	}

	@Test
	public void meshesNodesAndSpritesAreAddedFoundWalkedAndRemoved() {
		Mesh a = box("rock", null);
		Mesh b = box("rock", null);
		Mesh keep = box("hud", null);
		keep.setPersistent(1);
		Node n = Scene.addNode("spawn");
		Scene.addNode("spawn").setPersistent(1);
		Square s = Scene.addSprite("hud/fire.png", 1, 0, 0);
		assertSame(a, Scene.findMesh("rock"));
		// A second argument of 1 restarts the search from the first match, and 0 continues past
		// the previous one, ending in null after the last "rock".
		assertSame(a, Scene.findNextMesh("rock", 1));
		assertSame(b, Scene.findNextMesh("rock", 0));
		assertNull(Scene.findNextMesh("rock", 0));
		// The filename is the name plus ".dpx", as box passed it to addMesh.
		assertSame(a, Scene.findNextMeshByFilename("rock.dpx", 1));
		assertSame(b, Scene.findNextMeshByFilename("rock.dpx", 0));
		assertSame(n, Scene.findNextNode("spawn", 1));
		assertEquals(1, Scene.spriteNodes.size());
		Scene.remove(s);
		assertTrue(Scene.spriteNodes.isEmpty());

		Mesh child = box("finger", null);
		child.parent = a;
		// Removing a mesh also removes its child, and mesh_cnt stays in step with meshNodes.
		Scene.remove(a);
		assertNull(Scene.findMesh("finger"));
		assertEquals(Scene.meshNodes.size(), Scene.mesh_cnt);
		// A flag of 0 spares persistent meshes and nodes; a flag of 1 removes them too.
		Scene.removeAll(0);
		assertEquals(1, Scene.meshNodes.size());
		assertSame(keep, Scene.meshNodes.get(0));
		assertEquals(1, Scene.nodes.size());
		Scene.removeAll(1);
		assertEquals(0, Scene.mesh_cnt);
		assertTrue(Scene.nodes.isEmpty());
	}

	@Test
	public void animatedInstancesShareOneNodePerParent() {
		Mesh body = box("body", null);
		box("arm", null).parent = body;
		box("leg", null).parent = body;
		Node n = Scene.addAnimatedInstance(body);
		// The two children give two instances, and the second one points at the same returned
		// node.
		assertEquals(2, Scene.animinsts.size());
		assertSame(n, Scene.animinsts.get(1).nd);
		Scene.AnimatedInstance.setAllPersistentForNode(n, 1);
		// Both instances were made persistent, so this pass keeps them.
		Scene.AnimatedInstance.removeAll(0);
		assertEquals(2, Scene.animinsts.size());
		Scene.removeAnimatedInstance(n);
		assertTrue(Scene.animinsts.isEmpty());
		assertFalse(Scene.nodes.contains(n));
	}

	@Test
	public void areaBoundsComeFromTheMeshesAndGetAreaSkipsAChildArea() {
		// Two areas, with no child links set before the bounds are computed.
		Scene.area_cnt = 2;
		java.util.Arrays.fill(Scene.areachild, -1);
		Mesh room = box("room", null);
		room.setScale(10, 10, 10);
		room.area = 0;
		Mesh closet = box("closet", null);
		closet.x = 5;
		closet.area = 1;
		// The room scaled by 10 spans -10 to 10 in x. The closet at x 5 spans 4 to 6, and because
		// it lies inside the room, area 0 records area 1 as its child.
		Scene.calcAreaBounds();
		assertEquals(-10.0f, Scene.areaBounds[0][0], 1e-4f);
		assertEquals(-12.0f, Scene.areaBounds[0][2], 1e-4f);
		assertEquals(4.0f, Scene.areaBounds[1][0], 1e-4f);
		assertEquals(1, Scene.areachild[0]);
		// A final argument of 1 also stores the result in Scene.inArea.
		assertEquals(0, Scene.getArea(-5, 0, 0, 1));
		assertEquals(0, Scene.inArea);
		// The point x 5 lies in both boxes, and the inner area 1 is returned.
		assertEquals(1, Scene.getArea(5, 0, 0, 0));
		assertEquals(-1, Scene.getArea(50, 0, 0, 1));
		assertEquals(-1, Scene.inArea);
		// After area 1's bounds are cleared, the same point falls back to the room.
		Scene.clearAreaBounds(1);
		assertEquals(0, Scene.getArea(5, 0, 0, 0));
	}

	@Test
	public void materialsAreCompactedFlushedAndFoundByTexture() {
		Material m1 = textured("hud/left.png");
		Material m2 = new Material(0, 0, -1, 0);
		// m2 shares m1's texture object, which makes the two materials duplicates for compaction.
		m2.texture[0] = m1.texture[0];
		Scene.materials.add(m2);
		Material spare = textured("hud/right.png");
		Mesh a = box("a", m1);
		Mesh b = box("b", m2);
		// The lookup matches the end of the texture filename, so "right.png" finds the material
		// for "hud/right.png".
		assertSame(spare, Scene.findMaterialWithTexture("right.png"));
		// Compaction repoints b's buffer at m1 and marks m2 with type -1.
		Scene.compactMaterials();
		assertSame(m1, b.mbuffers.get(0).material);
		assertEquals(-1, m2.type);
		// Only m1 is still used, so both the dropped m2 and the unused spare go.
		Scene.flushUnusedMaterials();
		assertEquals(1, Scene.materials.size());
		a.setPersistent(1);
		b.setPersistent(1);
		// A flag of 0 keeps materials on persistent meshes; a flag of 1 flushes them as well.
		Scene.flushMaterials(0);
		assertEquals(1, Scene.materials.size());
		Scene.flushMaterials(1);
		assertTrue(Scene.materials.isEmpty());
	}

	@Test
	public void texturesAreMarkedDirtyReloadedAndFlushed() {
		Material mt = textured("hud/left.png");
		box("a", mt);
		Texture unused = new Texture(app, "hud/right.png", 0, 0, 0);
		// Building a Texture puts it in the cache, so both files appear even though only one is in
		// use.
		assertEquals(2, Material.texCache.size());
		Scene.markAllTexturesDirty();
		assertEquals(1, Scene.gotDirtyTextures);
		// A dirty entry is not returned by the cache lookup until it is reloaded.
		assertEquals(-1, Material.getCachedTexture("hud/left.png"));
		Scene.reloadDirtyTextures();
		assertEquals(0, Scene.gotDirtyTextures);
		assertEquals(0, mt.texture[0].dirty);
		assertTrue(Material.getCachedTexture("hud/left.png") != -1);
		Material.cacheTexture(unused);
		Scene.flushTextures(1);
		assertEquals(1, Material.texCache.size());
		// The texture flushed as unused has its filename emptied, while the one used by mesh a
		// stays cached.
		assertEquals("", unused.filename);
		Scene.flushTextures(0);
		assertTrue(Material.texCache.isEmpty());
		// Even a missing file gives a nonzero result.
		assertTrue(Scene.loadTexture(app, "hud/none.png") != 0);
	}

	@Test
	public void theCameraMovesTurnsAndPointsAtTargets() {
		Scene.positionCamera(0, 0, 0);
		// A yaw of 90 looks down -x, so the look point sits 100 units out at x -100.
		Scene.rotateCamera(0, 90, 0);
		assertEquals(-100.0f, Scene.camlx, 1e-3f);
		// Moving along the view axis by 2 goes toward -x, and the sideways move that follows
		// shifts z instead.
		Scene.moveCameraZ(2, 1);
		assertEquals(-2.0f, Scene.camx, 1e-4f);
		Scene.moveCameraX(1, 1);
		assertEquals(1.0f, Scene.camz, 1e-4f);
		Scene.turnCamera(0, 30, 0);
		assertEquals(120.0f, Scene.camry, 1e-4f);
		Scene.positionCamera(0, 0, 0);
		// Pointing at (-5, 0, 0) from the origin gives the same yaw of 90 that rotateCamera set
		// directly.
		Scene.pointCamera(-5, 0, 0);
		assertEquals(90.0f, Scene.camry, 1e-4f);
		// Pure yaw angles add (30 + 40 = 70), and a single pitch or roll passes through without
		// leaking into the other axes.
		Scene.combineEulerAngles(0, 30, 0, 0, 40, 0);
		assertEquals(70.0f, Scene.cRY, 1e-3f);
		Scene.combineEulerAngles(30, 0, 0, 0, 0, 0);
		assertEquals(30.0f, Scene.cRX, 1e-3f);
		assertEquals(0.0f, Scene.cRZ, 1e-3f);
		Scene.combineEulerAngles(0, 0, 20, 0, 0, 0);
		assertEquals(20.0f, Scene.cRZ, 1e-3f);
		assertEquals(0.0f, Scene.cRY, 1e-3f);
	}

	@Test
	public void appendMeshBatchesBuffersWithTheSameTexture() {
		Material mt = textured("hud/left.png");
		Mesh target = Scene.addMesh("batch", "");
		Mesh other = box("crate", mt);
		other.x = 10;
		// Both crates share a material, so they merge into one buffer of 6 vertices and 2
		// triangles.
		Scene.appendMesh(target, box("crate", mt), false);
		Scene.appendMesh(target, other, false);
		Scene.finishAppendedMesh(target);
		assertEquals(1, target.meshbuffer_cnt);
		MeshBuffer b = target.mbuffers.get(0);
		assertEquals(6, b.vcnt);
		assertEquals(2, b.tcnt);
		// Positions are three floats each, so index 9 is the fourth vertex: other's first corner,
		// x -1, baked with its offset of 10 to give 9.
		assertEquals(9.0f, b.vertices[9], 1e-4f);
		Mesh plain = box("plain", textured("hud/right.png"));
		// A different texture cannot join that buffer and adds a second one.
		Scene.appendMesh(target, plain, false);
		assertEquals(2, target.meshbuffer_cnt);
	}

	@Test
	public void projectionAndFrustumFollowTheCamera() {
		Scene.positionCamera(0, 0, 0);
		Scene.pointCamera(0, 0, -10);
		// draw() builds the view and projection matrices that the projection and visibility checks
		// read.
		Scene.draw();
		Scene.getProjectedXY(0, 0, -10);
		// A point on the view axis lands at the screen centre, within half a pixel.
		assertEquals(Host.W / 2.0f, Scene.projectedX, 0.5f);
		assertEquals(Host.H / 2.0f, Scene.projectedY, 0.5f);
		Scene.getProjectedXY(0, 0, 10);
		// A point behind the camera reports -1.
		assertEquals(-1.0f, Scene.projectedX, 0);
		// as draw() sets it before each mesh: projection times view
		android.opengl.Matrix.multiplyMM(MyGLRenderer.mMVPMatrix, 0, MyGLRenderer.mProjectionMatrix, 0, MyGLRenderer.mViewMatrix, 0);
		assertTrue(Scene.objectVisible(0, 0, -10, 1));
		assertFalse(Scene.objectVisible(0, 0, 10, 1));
		// Straight ahead but 200 units away, this point is past the far plane and reported not
		// visible.
		assertFalse(Scene.objectVisible(0, 0, -200, 1));
	}

	/** Where m's model matrix, as draw builds it, puts the local point (x, y, z). */
	private static float[] placed(Mesh m, float x, float y, float z) {
		// getParentTransform fills Mesh.pmat with the ancestors' transform only, which is why the
		// mesh's own position is added to the point here.
		m.getParentTransform();
		float[] out = new float[4];
		android.opengl.Matrix.multiplyMV(out, 0, Mesh.pmat, 0, new float[]{m.x + x, m.y + y, m.z + z, 1}, 0);
		return out;
	}

	@Test
	public void eachAncestorPlacesItsChildrenOutermostFirst() {
		Mesh parent = box("parent", null);
		parent.setPosition(0, 0, -10);
		parent.ry = 90;
		Mesh child = box("child", null);
		child.setPosition(2, 0, 0);
		child.parent = parent;
		Mesh grandchild = box("grandchild", null);
		grandchild.setPosition(1, 0, 0);
		grandchild.parent = child;
		// Turning 90 about y sends +x to -z. The child's 2 and the grandchild's 1 become (0, 0,
		// -3), and the parent's -10 puts the point at -13.
		float[] p = placed(grandchild, 0, 0, 0);
		assertEquals(0.0f, p[0], 1e-4f);
		assertEquals(-13.0f, p[2], 1e-4f);
	}

	@Test
	public void aParentTurnedAboutTwoAxesPlacesItsChildWhereItDrawsThatPoint() {
		Mesh parent = box("parent", null);
		parent.setPosition(0, 0, -10);
		parent.setRotation(0, 90, 90);
		Mesh child = box("child", null);
		child.setPosition(1, 0, 0);
		child.parent = parent;
		// As in bakedRotationsUseDrawsOrder, the matrix is Rz·Ry: y turns (1, 0, 0) to (0, 0, -1),
		// z leaves it there, and the point ends at z -11.
		float[] p = placed(child, 0, 0, 0);
		assertEquals(0.0f, p[0], 1e-4f);
		assertEquals(0.0f, p[1], 1e-4f);
		assertEquals(-11.0f, p[2], 1e-4f);
	}

	@Test
	public void theCameraKeepsItsAnglesInDegreesAndRollsAboutItsOwnAxis() {
		Scene.rotateCamera(0, 90, 0);
		Scene.positionCamera(0, 0, 0);
		// Moving the camera carries its look point along, so the x of -100 holds and z follows to
		// 5.
		Scene.positionCamera(0, 0, 5);
		assertEquals(-100.0f, Scene.camlx, 1e-3f);
		assertEquals(5.0f, Scene.camlz, 1e-3f);
		Scene.positionCamera(0, 0, 0);
		Scene.pointCamera(10, 0, -10);
		assertEquals(0.0f, Scene.camrz, 0);
		Scene.draw();
		// With no roll, a point just above the aimed-at target still projects to the horizontal
		// centre.
		Scene.getProjectedXY(10, 1, -10);
		assertEquals(Host.W / 2.0f, Scene.projectedX, 0.5f);

		Scene.positionCamera(10, 0, 0);
		Scene.rotateCamera(0, 90, 30);
		Scene.draw();
		float[] eye = new float[4];
		// Under any roll the camera's own position maps to the eye-space origin.
		android.opengl.Matrix.multiplyMV(eye, 0, MyGLRenderer.mViewMatrix, 0, new float[]{10, 0, 0, 1}, 0);
		assertEquals(0.0f, eye[0], 1e-4f);
		assertEquals(0.0f, eye[1], 1e-4f);
		assertEquals(0.0f, eye[2], 1e-4f);
	}

	@Test
	public void meshesAreCulledByDistanceAndAtTheirOwnPlace() {
		Scene.positionCamera(0, 0, 0);
		Scene.pointCamera(0, 0, -100);
		Mesh far = box("far", textured("hud/left.png"));
		far.z = -10;
		// The mesh is 10 units away: 25 culls it and 121 keeps it, the two values bracketing 10
		// squared.
		far.setDistanceCull(1, 25);
		Scene.draw();
		assertEquals(0, Scene.drawCalls);
		far.setDistanceCull(1, 121);
		Scene.draw();
		assertEquals(1, Scene.drawCalls);

		Scene.positionCamera(0, 0, -45);
		Scene.pointCamera(0, 0, -100);
		Mesh parent = box("parent", textured("hud/left.png"));
		// The camera at -45 has the parent 5 units behind it, while the child's -10 puts it at
		// -50, 5 units ahead, so each is culled at its own place.
		parent.z = -40;
		Mesh child = box("child", textured("hud/left.png"));
		child.z = -10;
		child.parent = parent;
		// far is past its distance and parent behind the camera: the one draw is the child's
		Scene.draw();
		assertEquals(1, Scene.drawCalls);
	}

	@Test
	public void aCopyHasItsSourcesBoundsAndMeasuresAtItsOwnScale() {
		Mesh src = box("src", null);
		float[] v = src.mbuffers.get(0).vertices;
		// Shifting every vertex by 5 in x and y moves the bounds centre from 0 to 5.
		for (int i = 0; i < 9; i += 3) {
			v[i] += 5;
			v[i + 1] += 5;
		}
		src.calcBounds();
		Mesh copy = src.duplicate();
		assertEquals(5.0f, copy.cx, 1e-5f);
		assertEquals(5.0f, copy.cy, 1e-5f);
		// At scale 10, the centre becomes 50 and the cull radius grows tenfold.
		copy.setScale(10, 10, 10);
		copy.calcBounds();
		assertEquals(50.0f, copy.cx, 1e-4f);
		assertEquals(10 * src.cullRadius, copy.cullRadius, 1e-3f);
	}

	@Test
	public void bakedRotationsUseDrawsOrder() {
		Mesh target = Scene.addMesh("batch", "");
		Mesh src = box("crate", textured("hud/left.png"));
		src.setRotation(0, 90, 90);
		float[] r = new float[16];
		android.opengl.Matrix.setIdentityM(r, 0);
		android.opengl.Matrix.rotateM(r, 0, 90, 0, 0, 1);
		android.opengl.Matrix.rotateM(r, 0, 90, 0, 1, 0);
		float[] drawn = new float[4];
		// w is 0 and src sits at the origin, so only the rotation applies to the corner (-1, -1,
		// -1), in the order draw uses.
		android.opengl.Matrix.multiplyMV(drawn, 0, r, 0, new float[]{-1, -1, -1, 0}, 0);
		Scene.appendMesh(target, src, false);
		float[] baked = target.mbuffers.get(0).vertices;
		for (int k = 0; k < 3; k++) assertEquals(drawn[k], baked[k], 1e-4f);
	}

	/** One buffer of n vertices with normals, its last triangle on the last three. */
	private static Mesh big(Material mt, int n) {
		Mesh m = Scene.addMesh("big", "");
		MeshBuffer b = m.addMeshBuffer(0);
		b.material = mt;
		b.hasNormals = 1;
		b.initVertices(n);
		b.initTriangles(1);
		for (int i = 0; i < n; i++) b.addVertex(i, 0, 0, 0, 1, 0, 0, 0, 0, 0);
		b.addTriangle(n - 3, n - 2, n - 1);
		return m;
	}

	@Test
	public void appendedIndicesAreReadUnsignedAndABufferGrowsWhenRefinished() {
		Material mt = textured("hud/left.png");
		Mesh target = Scene.addMesh("batch", "");
		Scene.appendMesh(target, big(mt, 20000), false);
		Scene.finishAppendedMesh(target);
		// The second copy's last triangle indexes 20000 + 19999 = 39999. That is past a signed
		// short's 32767, hence the & 0xFFFF read.
		Scene.appendMesh(target, big(mt, 20000), false);
		Scene.finishAppendedMesh(target);
		MeshBuffer b = target.mbuffers.get(0);
		assertEquals(39999, b.indices[5] & 0xFFFF);
		// 40000 vertices of 3 floats: the second finish grows the buffer to 120000.
		assertEquals(120000, b.vertexBuffer.capacity());
		// Vertex 39999 is the second copy's last vertex, whose x was i = 19999.
		assertEquals(19999.0f, b.vertexBuffer.get(39999 * 3), 0);
	}

	@Test
	public void theSkyboxShowsOnlyInAreasThatSeeIt() {
		Scene.positionCamera(0, 0, 0);
		Scene.pointCamera(0, 0, -10);
		Scene.skyBox = box("sky", textured("hud/left.png"));
		Scene.skyBox.visible = 0;
		Scene.useAreaVis = 1;
		Scene.area_cnt = 1;
		Scene.inArea = 0;
		Scene.areaSkybox[0] = 0;
		Scene.draw();
		int without = Scene.drawCalls;
		// The skybox is marked invisible, yet it is drawn once the current area is flagged as
		// seeing it.
		Scene.areaSkybox[0] = 1;
		Scene.draw();
		assertEquals(without + 1, Scene.drawCalls);
	}

	@Test
	public void materialsInUseAreKeptTexturesOfAnySlotStayAndUntexturedOnesAreSkipped() {
		Material m1 = new Material(0, 12, -1, 0);
		Material m2 = new Material(0, 12, -1, 0);
		Scene.materials.add(m1);
		Scene.materials.add(m2);
		box("a", m1);
		Mesh b = box("b", m2);
		Mesh c = box("c", m2);
		// Both untextured materials are in use. After compaction b and c share m1, and m1 keeps
		// type 12.
		Scene.compactMaterials();
		assertSame(m1, b.mbuffers.get(0).material);
		assertSame(m1, c.mbuffers.get(0).material);
		assertEquals(12, m1.type);

		Material two = textured("hud/left.png");
		Texture second = new Texture(app, "hud/right.png", 0, 0, 0);
		two.texture[1] = second;
		box("d", two);
		// A texture held only in slot 1 of a used material keeps its filename and cache entry.
		Scene.flushTextures(1);
		assertEquals("hud/right.png", second.filename);
		assertTrue(Material.texCache.contains(second));

		// The colour is an ARGB int, so 0xFFFF0000 gives a red of 1 and a green of 0.
		Scene.setTextureMaterialColor("left", 0xFFFF0000);
		assertEquals(1.0f, two.color_diffuse[0], 0);
		assertEquals(0.0f, two.color_diffuse[1], 0);
	}

	@Test
	public void loadingScreensDrawAndFreeTheirLogosAndSetTheDelay() {
		// The loading screen draws through this view, so it must exist first.
		OpenGLES20Activity.mGLView = new MyGLSurfaceView(app, null);
		int materials = Scene.materials.size();
		Scene.showLoadingScreen("hud/loader.png", "hud/logo256.png", 640, 360, 200, 100, 0, 0, 0);
		assertTrue(Scene.gotLoadingScreen);
		assertNull(Scene.loadingLogo);
		// The logo is freed after drawing and adds no lasting material.
		assertEquals(materials, Scene.materials.size());
		Scene.hideLoadingScreen(1500);
		assertFalse(Scene.gotLoadingScreen);
		// The two clock reads match because the test clock does not move between them.
		assertEquals(SystemClock.elapsedRealtime() + 1500, MyGLRenderer.delayUntil);
		Scene.hideLoadingScreen(0);
		assertEquals(0, MyGLRenderer.delayUntil);
		assertNotNull(Scene.camNode);
	}
}
