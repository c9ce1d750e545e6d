/*
 * Describes a surface: diffuse and emissive colours, shininess, shader, three texture samplers,
 * and a type code that decides transparency. Each instance takes a sequential index. A static
 * cache keyed by filename lets loadTexture share Texture objects. cacheTexture fills that cache.
 * The two dirty-texture methods reload its entries one per call, and flushTextureCache empties it.
 * loadNormalMap puts a normal map in sampler 2 and switches the type.
 */
package com.teltedex.mazuna;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

public class Material {

	/**
	 * Never reset here, so index follows creation order across all materials: the first gets 0,
	 * the second 1.
	 */
	private static int maxindex = 0;

	private static String normalMapName;

	public float[] color_diffuse;
	public float[] color_emissive;
	public Texture[] texture;
	public Shader shader;
	public float shininess;
	public float offsetU;
	public float offsetV;

	public int subindex;
	public int index;
	public int type;
	public int flag_emissive;
	public int flag_lighting;
	public int isTransparent;

	public boolean depthMask;

	public static ArrayList<Texture> texCache = new ArrayList<Texture>();

	/**
	 * Scratch reference shared by the static cache methods.
	 */
	private static Texture cachedTex;

	public Material(int new_subindex, int new_type, int new_color, float new_shininess) {

		subindex = new_subindex;
		index = maxindex;

		type = new_type;

		// types 12 to 15 and 100 (multiply) are the blended ones
		if((type == 12) || (type == 13) || (type == 14) || (type == 15) || (type == 100) ) {

			isTransparent = 1;

		} else {

			isTransparent = 0;

		}

		shader = Shader.getShader("default");
		flag_lighting = 0;
		color_diffuse = new float[4];
		color_diffuse[0] = (float)(Color.red(new_color))/255;
		color_diffuse[1] = (float)(Color.green(new_color))/255;
		color_diffuse[2] = (float)(Color.blue(new_color))/255;
		color_diffuse[3] = 1;

		flag_emissive = 0;
		color_emissive = new float[4];
		color_emissive[0] = 0;
		color_emissive[1] = 0;
		color_emissive[2] = 0;
		color_emissive[3] = 1;

		shininess = new_shininess;

		// Samplers 0..2; a sampler argument outside that range throws
		// ArrayIndexOutOfBoundsException.
		texture = new Texture[3];

		depthMask = true;

		maxindex ++;

	}

	public void setShader(String new_shader) {

		shader = Shader.getShader(new_shader);

	}

	public void flagLighting(int new_flag) {

		flag_lighting = new_flag;

	}

	public void flagEmissive(int new_flag) {

		flag_emissive = new_flag;

	}

	public void flagEmissive(int new_flag, int new_color) {

		flag_emissive = new_flag;

		color_emissive[0] = (float)(Color.red(new_color))/255;
		color_emissive[1] = (float)(Color.green(new_color))/255;
		color_emissive[2] = (float)(Color.blue(new_color))/255;

	}

	public void setTextureOffset(float new_u, float new_v) {
	
		offsetU = new_u;
		offsetV = new_v;
	
	}

	public void loadTexture(int sampler, Context context, String filename, int clamp, int mipmap, int use16bit) {

		// An empty filename leaves the sampler slot unchanged.
		if(filename.equals("")) return;
// Cache checking
		for(int i = 0; i < texCache.size(); i++) {
		
			// A hit shares the cached Texture object. A miss builds a new Texture that is not
			// added here; only cacheTexture adds entries.
			cachedTex = texCache.get(i);
			if(cachedTex.filename.equals(filename)) {
			
				texture[sampler] = cachedTex;
				return;
			
			}
		
		}

		texture[sampler] = new Texture(context, filename, clamp, mipmap, use16bit);

	}

	public static void cacheTexture(Texture tex) {
	
// Cache
		for(int i = 0; i < texCache.size(); i++) {
		
			cachedTex = texCache.get(i);
			// Entries are unique by filename; the first one cached keeps its place.
			if(cachedTex.filename.equals(tex.filename)) {
			
				// filename already in cache so do not add again
				return;
			
			}
		
		}

		texCache.add(tex);
	
	}

	public static void uncacheTexture(Texture tex) {
	
		// ArrayList.remove drops the first element equal to tex; absent entries are ignored.
		texCache.remove(tex);
	
	}

	public static int getCachedTexture(String filename) {
	
		for(int i = 0; i < texCache.size(); i++) {
		
			cachedTex = texCache.get(i);
			if(cachedTex.filename.equals(filename)) {
			
				// Returns texh[0] of the first entry with that filename, or -1 when none matches.
				return cachedTex.texh[0];
			
			}
		
		}
		
		return -1;
	
	}

	public static void flushTextureCache() {
	
		texCache.clear();
	
	}
	
	public static void markAllCachedTexturesDirty() {
	
		for(int i = 0; i < texCache.size(); i++) {
		
			cachedTex = texCache.get(i);
			// Entries with an empty filename are never marked or reloaded.
			if(cachedTex.filename.equals("")) {
			
				continue;
			
			} else {
			
				cachedTex.dirty = 1;
			
			}
		
		}
	
	}
	
	public static void reloadDirtyCachedTextures() {
	
		for(int i = 0; i < texCache.size(); i++) {
		
			cachedTex = texCache.get(i);
			if(cachedTex.filename.equals("")) {
			
				continue;
			
			} else if(cachedTex.dirty == 1) {
			
				cachedTex.reload(MyGLSurfaceView.context);
				cachedTex.dirty = 0;
				// At most one texture is reloaded per call, so repeated calls are needed to reload
				// every dirty entry.
				break;
			
			}
		
		}
	
	}

	public boolean loadNormalMap(String filename, Context context, int filter, int wrap) {

		// Only types 0 and 4 take a normal map; on success 4 becomes 18 and 0 becomes 17.
		if((type != 0) && (type != 4)) return false;

		normalMapName = "";
		
		// Only these two filenames yield a normal map name; any other leaves the type unchanged
		// and returns false.
		if(filename.equals("xxxwall_panel00.png")) {
		
			normalMapName = "NM_wall_panel00.png";

		} else if(filename.equals("xxxwall_panel01.png")) {
		
			normalMapName = "NM_" + filename;
		
		}

		if(!(normalMapName.equals(""))) {
		
			if(type == 4) {
			
				type = 18;
			
			} else {
			
				type = 17;
			
			}

			loadTexture(2, context, normalMapName, filter, wrap, 0);
			return true;
		
		}
// No Normal Map available
		return false;

	}

}
