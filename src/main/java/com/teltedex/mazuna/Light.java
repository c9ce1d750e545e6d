/*
 * Holds the scene's lighting state: an ambient colour, a list of every constructed light, per-area
 * tables for 32 areas, and a projective texture with its offset. Each Light adds itself to the
 * static list when built. calcAreaLights then flattens that list into per-area slots, one point
 * light and one directional light per area, which other code reads; LightFlare takes its tint from
 * them. The setters change only the instance, so calcAreaLights must run again before the tables
 * show the change. clear resets the tables and empties the list.
 */
package com.teltedex.mazuna;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;

public class Light {
	
	/**
	 * RGBA in the 0..1 range; both setAmbient overloads force alpha to 1.
	 */
	public static float[] ambient = { 0, 0, 0, 1 };

	public static final boolean clamp_range = false;
	public static final boolean use_simpleModel = true;
	
	public static final float simpleModel_bias = 0f;
	public static final float range_factor = 1f;
	
	public static final float atten_const = 0.9f;
	public static final float atten_linear = 1f;
	public static final float atten_quad = 0f;
	
	public static Texture textureProj;
	public static float textureProjOffsX, textureProjOffsY;
	public static boolean projectiveTextureEnabled = false;
	
	/**
	 * calcAreaLights reads 0 as a point light and 2 as a directional light; any other value never
	 * reaches the area tables.
	 */
	public int type;
	/**
	 * Index 0..31 for a local light, or -1 for a global one; calcAreaLights indexes the 32-slot
	 * arrays with it, so 32 or more throws ArrayIndexOutOfBoundsException there.
	 */
	public int area;
	
	/**
	 * dx, dy, dz are derived from rx and ry by calcDirection, so assigning them directly is lost
	 * on the next rotation.
	 */
	public float x, y, z, rx, ry, rz, dx, dy, dz;

	public float[] diffuse;
	
	public float range;
	
	// per area lights
	public static boolean[] areaDirectional = new boolean[32];
	/**
	 * A flag marks a slot as holding a light. Position and direction entries are never reset, so
	 * they mean something only while the matching flag is true.
	 */
	public static boolean[] areaPoint = new boolean[32];
	public static float[] areaDirDX = new float[32];
	public static float[] areaDirDY = new float[32];
	public static float[] areaDirDZ = new float[32];
	public static float[] areaDirR = new float[32];
	public static float[] areaDirG = new float[32];
	public static float[] areaDirB = new float[32];
	public static float[] areaPntX = new float[32];
	public static float[] areaPntY = new float[32];
	public static float[] areaPntZ = new float[32];
	public static float[] areaPntR = new float[32];
	public static float[] areaPntG = new float[32];
	public static float[] areaPntB = new float[32];
	public static float[] areaPntRange = new float[32];
	
	public static ArrayList<Light> lights = new ArrayList<Light>();
	/**
	 * Scratch reference reused by calcAreaLights while it walks the list.
	 */
	private static Light lit;
	
	public Light(int new_type, int new_area, float new_x, float new_y, float new_z, float new_rx, float new_ry, float new_rz, int new_color, float new_range_factor) {
	
		type = new_type;
		area = new_area;
		x = new_x;
		y = new_y;
		z = new_z;
		rx = new_rx;
		ry = new_ry;
		rz = new_rz;
		calcDirection();
		
		// range_factor is 1, so range equals the factor passed in.
		range = range_factor * new_range_factor;
		
		diffuse = new float[4];
		setColor(new_color);
		
		// The light stays registered until clear empties the list.
		lights.add(this);

	}

	/**
	 * rx, ry, rz stay in degrees; the direction is worked out from their radians.
	 */
	private void calcDirection() {
	
		// rz is wrapped but plays no part in the direction below.
		rx = Math3D.wrapAngle(rx);
		ry = Math3D.wrapAngle(ry);
		rz = Math3D.wrapAngle(rz);
		float radx = (float)Math.toRadians(rx);
		float rady = (float)Math.toRadians(ry);

		// Worked values: rx=0, ry=0 gives (0,0,-1); rx=0, ry=90 gives (-1,0,0); rx=90 gives
		// (0,1,0) whatever ry is.
		dx = -((float)Math.sin(rady) * (float)Math.cos(radx));
		dy = ((float)Math.sin(radx));
		dz = -((float)Math.cos(rady) * (float)Math.cos(radx));

	}
	
	public void setPosition(float new_x, float new_y, float new_z) {
	
		x = new_x;
		y = new_y;
		z = new_z;
	
	}
	
	public void setRotation(float new_rx, float new_ry, float new_rz) {
	
		rx = new_rx;
		ry = new_ry;
		rz = new_rz;
		
		calcDirection();
	
	}
	
	public void rotate(float add_rx, float add_ry, float add_rz) {
	
		rx += add_rx;
		ry += add_ry;
		rz += add_rz;
		
		calcDirection();
	
	}

	public static void setAmbient(int new_color) {

		// Channels 0..255 map to 0..1, e.g. a red byte of 128 gives 128/255 ≈ 0.502.
		ambient[0] = (float)(Color.red(new_color))/255;
		ambient[1] = (float)(Color.green(new_color))/255;
		ambient[2] = (float)(Color.blue(new_color))/255;
		ambient[3] = 1;
		
	}

	public static void setAmbient(float new_r, float new_g, float new_b) {

		ambient[0] = new_r;
		ambient[1] = new_g;
		ambient[2] = new_b;
		ambient[3] = 1;
		
	}
	
	public void setColor(int new_color) {

		diffuse[0] = (float)(Color.red(new_color))/255;
		diffuse[1] = (float)(Color.green(new_color))/255;
		diffuse[2] = (float)(Color.blue(new_color))/255;
		diffuse[3] = 1;
		
	}
	
	public void setColor(float new_r, float new_g, float new_b) {

		diffuse[0] = new_r;
		diffuse[1] = new_g;
		diffuse[2] = new_b;
		diffuse[3] = 1;
		
	}

	/**
	 * With area -1, calcAreaLights copies this light into all 32 slots of its type, though a local
	 * light of the same type still overrides its own area.
	 */
	public void setGlobal() {

		area = -1;
		
	}
	
	public static void calcAreaLights() {
	
		for(int i = 0; i < 32; i++) {
		
			areaDirectional[i] = false;
			areaPoint[i] = false;
			
			areaPntR[i] = 0f;
			areaPntG[i] = 0f;
			areaPntB[i] = 0f;
			areaPntRange[i] = 0f;
			 
			areaDirR[i] = 0f;
			areaDirG[i] = 0f;
			areaDirB[i] = 0f;

			// Every global light is visited for every area, so when several global lights share a
			// type, the last one in the list fills each slot.
			for(int l = 0; l < lights.size(); l++) {
			
				lit = lights.get(l);
				if(lit.area == -1) { // only if global light
				
					if(lit.type == 0) { // point light

						areaPoint[i] = true;
						areaPntX[i] = lit.x;
						areaPntY[i] = lit.y;
						areaPntZ[i] = lit.z;
						areaPntR[i] = lit.diffuse[0];
						areaPntG[i] = lit.diffuse[1];
						areaPntB[i] = lit.diffuse[2];
						areaPntRange[i] = lit.range;
					
					} else if(lit.type == 2) { // directional light
					
						areaDirectional[i] = true;
						areaDirDX[i] = lit.dx;
						areaDirDY[i] = lit.dy;
						areaDirDZ[i] = lit.dz;
						areaDirR[i] = lit.diffuse[0];
						areaDirG[i] = lit.diffuse[1];
						areaDirB[i] = lit.diffuse[2];
					
					}

				}

			}

		}
	
		// This pass runs after the global one so that local lights replace global ones; among
		// local lights of one type in the same area, the last in the list wins.
		for(int l = 0; l < lights.size(); l++) { // Update (Override) with lights which have their own area
		
			lit = lights.get(l);
			if(lit.area > -1) { // only if local light
			
				if(lit.type == 0) {

					areaPoint[lit.area] = true;
					areaPntX[lit.area] = lit.x;
					areaPntY[lit.area] = lit.y;
					areaPntZ[lit.area] = lit.z;
					areaPntR[lit.area] = lit.diffuse[0];
					areaPntG[lit.area] = lit.diffuse[1];
					areaPntB[lit.area] = lit.diffuse[2];
					areaPntRange[lit.area] = lit.range;
				
				} else if(lit.type == 2) {
				
					areaDirectional[lit.area] = true;
					areaDirDX[lit.area] = lit.dx;
					areaDirDY[lit.area] = lit.dy;
					areaDirDZ[lit.area] = lit.dz;
					areaDirR[lit.area] = lit.diffuse[0];
					areaDirG[lit.area] = lit.diffuse[1];
					areaDirB[lit.area] = lit.diffuse[2];
				
				}

			}

		}
	
	}
	
	public static void clear() {
	
		ambient[0] = 0f;
		ambient[1] = 0f;
		ambient[2] = 0f;
	
		// ambient[3] is left as it is.
		for(int i = 0; i < 32; i++) {
		
			areaDirectional[i] = false;
			areaPoint[i] = false;
			
			areaPntR[i] = 0f;
			areaPntG[i] = 0f;
			areaPntB[i] = 0f;
			
			areaDirR[i] = 0f;
			areaDirG[i] = 0f;
			areaDirB[i] = 0f;
			
			areaPntRange[i] = 0f;
			
		}
	
		lights.clear();
		lit = null;
	
	}

	// loads a projective texture
	public static void loadProjectiveTexture(Context context, String filename) {
	
		textureProj = new Texture(context, filename, 1, 0, 0);
	
	}
	
	// sets the projective texture offset
	public static void setProjectiveTextureOffset(float new_u, float new_v) {
	
		// u is divided by the renderer's ratio and v is kept, e.g. ratio 1.6 and u 0.8 give 0.5.
		textureProjOffsX = new_u/MyGLRenderer.ratio;
		textureProjOffsY = new_v;
	
	}

	// enables projective texture
	public static void enableProjectiveTexture(boolean enable) {
	
		// Enabling has no effect until loadProjectiveTexture has set a texture; the flag is forced
		// false instead.
		if(null == textureProj) {
		
			projectiveTextureEnabled = false;
		
		} else {
		
			projectiveTextureEnabled = enable;
		
		}
	
	}

}
