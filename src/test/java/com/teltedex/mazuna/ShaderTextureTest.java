/*
 * Covers Shader source preprocessing, attribute lookup and the shader registry, colour grading
 * presets, dynamic shader indices, per-unit texture binding, and Texture and Material loading
 * through variant folders and the texture cache. Shader sources and assets come from the Data test
 * context, and the compiled sources are read back from Host.RecordingGLES20.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShaderTextureTest {

	@Before
	public void fresh() {
		Host.reset();
		// Shaders read their files through this static context, so it is set before each test.
		MyGLSurfaceView.context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void shadersArePreprocessedAndLookUpOnlyTheNamesTheyUse() throws Exception {
		Data.files.put("shaders/t/p.vert", "attribute [PRE:FLOATV] vec4 a_vPosition; [CPV:SS] [CPV:AT]".getBytes());
		Data.files.put("shaders/t/p.frag", "uniform [PRE:COLOR] vec4 u_vColor; [CPP:FG] [UNP:FG]".getBytes());
		MyGLSurfaceView.context = Data.context();
		Shader s = new Shader(9, "t", "p");
		// The first two recorded sources are the vertex and fragment text after token
		// substitution.
		String vs = Host.RecordingGLES20.sources.get(0), fs = Host.RecordingGLES20.sources.get(1);
		assertTrue(vs.startsWith("attribute highp vec4 a_vPosition; 0.06 pntLight *="));
		// [PRE:COLOR] becomes lowp, [CPP:FG] becomes ftex, and [UNP:FG] leaves nothing.
		assertEquals("uniform lowp vec4 u_vColor; ftex", fs.trim());
		assertEquals(0, s.attrib_vPosition);
		// Only names present in the source get a location, so the unused normal attribute stays
		// -1.
		assertEquals(-1, s.attrib_vNormal);
		assertSame(s, Shader.getShader("p"));
		assertSame(s, Shader.getShader(9));
		assertNull(Shader.getShader("none"));
		new Shader(10, "t", "p");
		// A later shader with the same name does not replace the first in name lookup.
		assertSame(s, Shader.getShader("p"));
		s.enableAttrib_vPosition(1);
		Shader.resetAttribArrays();
		// Resetting disables every attribute array that was enabled, here location 0.
		assertTrue(Host.RecordingGLES20.calls.contains("disable 0"));
	}

	@Test
	public void colourGradingPresetsAndBlends() {
		Shader.setColorGradePreset(1);
		assertEquals(0.0f, Shader.CG_Saturation, 0);
		Shader.setColorGradePreset(7);
		assertEquals(0.0f, Shader.CG_Saturation, 0);
		// Halfway between presets 0 and 2 gives saturation 0.575 and hue 0.625.
		Shader.blendColorGrade(0, 2, 0.5f);
		assertEquals(0.575f, Shader.CG_Saturation, 1e-5f);
		assertEquals(0.625f, Shader.CG_Hue, 1e-5f);
		Shader.setColorGrade(0.3f, 0.4f);
		assertEquals(0.4f, Shader.CG_Hue, 0);
	}

	@Test
	public void dynamicShaderIndicesDependOnLightsAndProjection() {
		// Before the stock shaders load, every lookup returns -1.
		assertEquals(-1, Shader.getDynamicShaderIndex(2, -1));
		Shader.loadStockShaders(true);
		assertEquals(258, Shader.getDynamicShaderIndex(2, -1));
		assertEquals(69, Shader.getDynamicShaderIndex(5, -1));
		new Light(0, 4, 0, 0, 0, 0, 0, 0, -1, 1);
		Light.calcAreaLights();
		assertEquals(66, Shader.getDynamicShaderIndex(2, 4));
		Light.enableProjectiveTexture(true);
		// Enabling projection without a loaded texture leaves it off.
		assertFalse(Light.projectiveTextureEnabled);
		Light.loadProjectiveTexture(RuntimeEnvironment.getApplication(), "hud/loader.png");
		Light.enableProjectiveTexture(true);
		assertEquals(135, Shader.getDynamicShaderIndex(7, -1));
		assertEquals(258, Shader.getDynamicShaderIndex(66, -1));
		assertEquals(-1, Shader.getDynamicShaderIndex(7, 4));
	}

	@Test
	public void eachTextureUnitKeepsItsOwnBinding() {
		Host.RecordingGLES20.binds.clear();
		MyGLRenderer.resetUniforms();
		MyGLRenderer.bindTexture(GLES20.GL_TEXTURE0, 3);
		MyGLRenderer.bindTexture(GLES20.GL_TEXTURE1, 4);
		// Unit 0 still holds 3, so binding 4 there is not skipped; a single shared cache would
		// have dropped this third bind.
		MyGLRenderer.bindTexture(GLES20.GL_TEXTURE0, 4);
		assertEquals(java.util.Arrays.asList(3, 4, 4), Host.RecordingGLES20.binds);
	}

	@Test
	public void aReloadOpensTheVariantFileAgain() throws Exception {
		// The file exists only under the alt variant folder.
		Data.asset("maps/alt/y.png", "hud/fire.png");
		Context cx = Data.context();
		Game.config_textureVariant = "alt";
		Texture t = new Texture(cx, "maps/y.png", 0, 0, 0);
		Material.flushTextureCache();
		t.reload(cx);
		// The reload finds maps/alt/y.png again and caches it under the plain name.
		assertTrue(Material.getCachedTexture("maps/y.png") != -1);
	}

	@Test
	public void texturesTakeTheVariantFolderAndTheCache() throws Exception {
		Data.asset("maps/x.png", "hud/fire.png");
		Context cx = Data.context();
		Texture plain = new Texture(cx, "maps/x.png", 0, 0, 0);
		assertTrue(Material.getCachedTexture("maps/x.png") != -1);
		Material.flushTextureCache();
		Game.config_textureVariant = "alt";
		Texture alt = new Texture(cx, "maps/x.png", 0, 0, 0);
		// No alt copy of x.png exists, so the texture keeps the plain name and is not cached.
		assertEquals("maps/x.png", alt.filename);
		assertEquals(-1, Material.getCachedTexture("maps/x.png"));
		Game.config_textureVariant = "";

		Material.cacheTexture(plain);
		Material mt = new Material(0, 0, -1, 0);
		mt.loadTexture(1, cx, "maps/x.png", 0, 0, 0);
		// Asking for a cached filename reuses the same Texture object, and an empty filename
		// leaves the slot as it was.
		assertSame(plain, mt.texture[1]);
		mt.loadTexture(1, cx, "", 0, 0, 0);
		assertSame(plain, mt.texture[1]);

		Material.cacheTexture(new Texture(RuntimeEnvironment.getApplication(), "hud/left.png", 0, 0, 0));
		Material.markAllCachedTexturesDirty();
		Material.reloadDirtyCachedTextures();
		// After the reload, only the first cache entry is clean again; the second stays dirty.
		assertEquals(0, Material.texCache.get(0).dirty);
		assertEquals(1, Material.texCache.get(1).dirty);
		assertFalse(mt.loadNormalMap("other.png", cx, 0, 0));
		assertTrue(mt.loadNormalMap("xxxwall_panel01.png", cx, 0, 0));
		// A file not named like a known normal map is rejected, and the accepted one sets the
		// material type to 17.
		assertEquals(17, mt.type);
	}
}
