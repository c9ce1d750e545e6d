/*
 * Drives lens-flare sprites. Each LightFlare builds a blended Square anchored at an offset from a
 * light mesh, tints it from the Light area tables and adds itself to a static list. update, run
 * with a time factor, goes through that list and does the per-flare work. For each flare it
 * decides whether the flare is on (area visibility, camera position, screen size), eases gamma
 * toward a target and works out an edge and distance fade. It then writes r*gamma*fade as the
 * sprite colour. Static scratch fields are shared by construction and update. clear removes every
 * sprite from the Scene and empties the list.
 */
package com.teltedex.mazuna;

import android.graphics.Color;
import android.opengl.GLES20;

import java.util.ArrayList;

public class LightFlare {

	private float hx;
	private float hy;
	private float hz;
	private float r;
	private float g;
	private float b;
	/**
	 * Kept so setColor can scale a new colour the same way the constructor scaled the area tint.
	 */
	private float brightness;
	/**
	 * Current intensity in 0..1, eased toward maxgamma each update.
	 */
	private float gamma;
	private float maxgamma;
	/**
	 * Starts at 1 and is recomputed only for non-anamorphic flares, so anamorphic ones keep 1.
	 */
	private float fade = 1f;
	private float sx;
	private float sy;
	private float zMov;
	/**
	 * The mesh's yaw at construction; the zTest step in update moves along it.
	 */
	private float zYaw;
	private boolean isStatic;
	private boolean isAnamorph;
	private boolean on;
	private boolean zTest;
	
	private static float factorX;
	private static float factorY;
	
	private static float tintR;
	private static float tintG;
	private static float tintB;
	
	private Square spr;

	public static ArrayList<LightFlare> lightflares = new ArrayList<LightFlare>();
	private static LightFlare currentFlare;

	public LightFlare(Mesh lightMesh, Texture flareTex, float new_brightness, float new_hx, float new_hy, float new_hz, float new_sx, float new_sy, boolean new_isStatic, boolean new_isAnamorph, boolean new_zTest) {
	
		// The sprite stays hidden while it is configured and is shown again once the tint and
		// anchor are set.
		spr = new Square(MyGLSurfaceView.context, "", 2, 2, Color.BLACK, 0);
		Scene.addSprite(spr);
		spr.shader = Shader.getShader("default");
		spr.setPersistent(0);
		spr.setBlendType(2);
		spr.setVisible(0);
		
		// Anamorphic flares draw over everything (depth test off, GL_ALWAYS); others are
		// depth-tested with GL_LEQUAL.
		if(new_isAnamorph) {
		
			spr.setDepthTest(false);
			spr.setDepthFunc(GLES20.GL_ALWAYS);
		
		} else {
		
			spr.setDepthTest(true);
			spr.setDepthFunc(GLES20.GL_LEQUAL);
		
		}

		spr.texture[0] = flareTex;
		
		spr.area = lightMesh.area;
		
		sx = new_sx;
		sy = new_sy;
		spr.setScale(sx, sy);
		
		isAnamorph = new_isAnamorph;
		
		// The tint is read once here, so Light.calcAreaLights must already have filled the tables.
		// A point light wins over a directional one, and no light or area -1 gives white. Example:
		// point colour (1, 0.5, 0) with brightness 0.8 gives r, g, b = (0.8, 0.4, 0).
		if(lightMesh.area > -1) {
		
			if(Light.areaPoint[lightMesh.area]) {
			
				tintR = Light.areaPntR[lightMesh.area];
				tintG = Light.areaPntG[lightMesh.area];
				tintB = Light.areaPntB[lightMesh.area];
			
			} else if(Light.areaDirectional[lightMesh.area]) {
			
				tintR = Light.areaDirR[lightMesh.area];
				tintG = Light.areaDirG[lightMesh.area];
				tintB = Light.areaDirB[lightMesh.area];
			
			} else {

				tintR = 1f;
				tintG = 1f;
				tintB = 1f;

			}

		} else {

			tintR = 1f;
			tintG = 1f;
			tintB = 1f;

		}
		
		r = tintR*new_brightness;
		g = tintG*new_brightness;
		b = tintB*new_brightness;
		
		on = false;
		
		gamma = 0;
		brightness = new_brightness;
		maxgamma = 1f;
		
		isStatic = new_isStatic;
		
		zTest = new_zTest;
		zYaw = lightMesh.ry;
		
		spr.setVisible(1);
		
		spr.area = lightMesh.area;
		
		hx = lightMesh.x + new_hx;
		hy = lightMesh.y + new_hy;
		hz = lightMesh.z + new_hz;

		spr.setPosition(hx, hy, hz);
		
		// move distance towards the camera: half of the larger horizontal extent
		if((lightMesh.bounds[1] - lightMesh.bounds[0]) > (lightMesh.bounds[5] - lightMesh.bounds[4])) {

			// Example: x bounds -1..3 (extent 4) and z bounds -0.5..0.5 give zMov = 2.
			zMov = (lightMesh.bounds[1] - lightMesh.bounds[0]) * 0.5f;
		
		} else {

			zMov = (lightMesh.bounds[5] - lightMesh.bounds[4]) * 0.5f;
		
		}
		
		lightflares.add(this);
		
	}
	
	/**
	 * The new colour replaces the area tint and is scaled by the constructor's brightness.
	 */
	public void setColor(float new_r, float new_g, float new_b) {
	
		r = new_r * brightness;
		g = new_g * brightness;
		b = new_b * brightness;
	
	}
	
	public static void clear() {
	
		// Each sprite is taken out of the Scene before the list is cleared, so no flare sprite is
		// left drawing.
		for(int i = 0; i < lightflares.size(); i++) {
		
			currentFlare = lightflares.get(i);
			if(null != currentFlare.spr) {
			
				Scene.remove(currentFlare.spr);
				currentFlare.spr = null;
			
			}
		
			currentFlare = null;
		
		}
	
		lightflares.clear();
	
	}

	public static void update(float timeFactor) {
	
		for(int i = 0; i < lightflares.size(); i++) {
		
			currentFlare = lightflares.get(i);
			
			// Non-static flares are rebuilt from the anchor every frame, so the offset never
			// accumulates.
			if(!currentFlare.isStatic) {
			
				currentFlare.spr.setPosition(currentFlare.hx, currentFlare.hy, currentFlare.hz);
				currentFlare.spr.pointAt(Scene.camx, Scene.camy, Scene.camz, 0);
				currentFlare.spr.moveZ(-currentFlare.zMov);
				currentFlare.spr.setRotation(0f, 0f, 0f);
				currentFlare.spr.y = currentFlare.hy - (currentFlare.spr.y - currentFlare.hy); // mirror the height around the anchor
	
			}
	
			if(currentFlare.isAnamorph) {
			
				currentFlare.spr.setRotation(0f, Scene.camry, 0f);
				factorX = currentFlare.spr.distance(Scene.camx, Scene.camz);

				// Width scales with ground distance to the camera: at distance 5 the sprite is
				// half its base width.
				currentFlare.spr.sx = currentFlare.sx * (factorX / 10f);
				
				// On only when the camera is in the flare's area and the scaled width is at least
				// 0.1; with base width 0.2 that needs distance 5 or more.
				if(Scene.inArea == currentFlare.spr.area) {
				
					currentFlare.on = true;
					
					if(currentFlare.spr.sx < 0.1f) {
					
						currentFlare.on = false;
					
					}

				} else {
				
					currentFlare.on = false;

				}
				
				if(currentFlare.on) {
				
					Scene.getProjectedXY(currentFlare.hx, currentFlare.hy, currentFlare.hz);
					// Target grows toward the screen sides: width 800 and projectedX 600 give
					// |400-600|/400 = 0.5, and a centred flare gives 0.
					currentFlare.maxgamma = Math.abs((((MyGLRenderer.scr_width/2f) - Scene.projectedX) / (MyGLRenderer.scr_width/2f)));
					
				}
			
			} else {
	
				// With the camera outside every area (-1), the flare is off.
				if(Scene.inArea > -1) {

					// Lit from the flare's own area, from no area (-1), or from an area visible
					// from the current one that is not hidden.
					if((Scene.inArea == currentFlare.spr.area) || (currentFlare.spr.area < 0) || ((Scene.areavis[Scene.inArea][currentFlare.spr.area] == 1) && (Scene.areahide[currentFlare.spr.area] == 0))) {
					
						currentFlare.on = true;
					
					} else {
					
						currentFlare.on = false;
					
					}
				
				} else {
				
					currentFlare.on = false;
				
				}
				
				if(currentFlare.on) {
				
					Scene.getProjectedXY(currentFlare.hx, currentFlare.hy, currentFlare.hz);
	
					factorX = Math.abs((((MyGLRenderer.scr_width/2f) - Scene.projectedX) / (MyGLRenderer.scr_width/2f)));
					factorY = Math.abs((((MyGLRenderer.scr_height/2f) - Scene.projectedY) / (MyGLRenderer.scr_height/2f)));
					
					// Inside the screen both factors are at most 1, so this is at least 1.4 and is
					// capped to 1. Only well off screen does it drop, e.g. factors 2 and 2 give
					// 0.8.
					currentFlare.maxgamma = 2f - ((factorX + factorY) * 0.3f);
					if(currentFlare.maxgamma > 1f) currentFlare.maxgamma = 1f;
				
				}

			}
			
			if(currentFlare.zTest) {
			
				// A point 0.1 units from the anchor is taken along zYaw (Math3D.transX/transZ). If
				// that point is nearer the camera than the anchor, the flare is switched off; this
				// test never switches it on.
				Math3D.moveZ(currentFlare.hx, currentFlare.hy, currentFlare.hz, 0, currentFlare.zYaw, -0.1f);
				factorX = Math3D.distance(currentFlare.hx, currentFlare.hz, Scene.camx, Scene.camz);
				factorY = Math3D.distance(Math3D.transX, Math3D.transZ, Scene.camx, Scene.camz);
				if(factorY < factorX) {
			
					currentFlare.on = false;
			
				}
			
			}

			if(currentFlare.on) { // if set on, make brighter/visible
				
				currentFlare.spr.visible = 1;

				// gamma rises at 0.05*timeFactor and falls at 0.1*timeFactor, stopping at
				// maxgamma; from 0 to 1 at timeFactor 1 takes 20 updates.
				if(currentFlare.gamma < currentFlare.maxgamma) {

					currentFlare.gamma += 0.05f * timeFactor;
					if(currentFlare.gamma > currentFlare.maxgamma) currentFlare.gamma = currentFlare.maxgamma;

				} else if(currentFlare.gamma > currentFlare.maxgamma) {

					currentFlare.gamma -= 0.1f * timeFactor;
					if(currentFlare.gamma < currentFlare.maxgamma) currentFlare.gamma = currentFlare.maxgamma;

				}
				
				currentFlare.gamma = Math3D.clamp(currentFlare.gamma, 0, 1); // cannot go over 1 or under 0
			
				if(!currentFlare.isAnamorph) {								

					Scene.getProjectedXY(currentFlare.hx, currentFlare.hy, currentFlare.hz);
				
					// When projectedX is -0.1 or less, fade keeps its value from the previous
					// update.
					if(Scene.projectedX > -0.1f) {
	
						tintR = Scene.projectedX - (MyGLRenderer.scr_width/2f);
						tintG = Scene.projectedY - (MyGLRenderer.scr_height/2f);
						
						factorX = Math.abs((((MyGLRenderer.scr_width/2f) - Scene.projectedX) / (MyGLRenderer.scr_width/2f))); // screen fading
						factorY = Math.abs((((MyGLRenderer.scr_height/2f) - Scene.projectedY) / (MyGLRenderer.scr_height/2f))); // screen fading

						// Example on 800x480 with the flare projected at (600, 240): factors 0.5
						// and 0 give 0.75. At camera distance 4 the distance term is 0.6, so fade
						// is 0.45. Distance 10 or more gives no fade above 0.
						factorX = 1f - (factorX + factorY)*0.5f;
						
						if(factorX > 0) {
						
							factorY = currentFlare.spr.distance(Scene.camx, Scene.camy, Scene.camz);

							factorY = (10f - factorY)/10f;
						
						}

						// the edge and distance fade, clamped, scales the colour below
						currentFlare.fade = factorX > 0 ? Math3D.clamp(factorX * factorY, 0, 1) : 0;
					
					}
				
				}
			
			} else {
			
				// An off flare fades at 0.1*timeFactor and its sprite is hidden once gamma reaches
				// 0; a hidden sprite is left alone.
				if(currentFlare.spr.visible == 1) {
				
					currentFlare.gamma -= 0.1f * timeFactor;
					if(currentFlare.gamma <= 0) {
					
						currentFlare.gamma = 0;
						currentFlare.spr.visible = 0;
					
					}
				
				}
			
			}

			// Written every update, including while fading out, so the colour follows gamma down
			// to 0.
			currentFlare.spr.setColorDiffuseRGB(currentFlare.r*currentFlare.gamma*currentFlare.fade, currentFlare.g*currentFlare.gamma*currentFlare.fade, currentFlare.b*currentFlare.gamma*currentFlare.fade);

		}

	}

}
