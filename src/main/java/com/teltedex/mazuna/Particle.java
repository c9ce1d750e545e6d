/*
 * Pooled 2D sprite particle effects: add() spawns a particle of a numbered preset at a point,
 * reusing a hidden one from particleCache when it can, and update(tpf) advances every live
 * particle each frame. Both lists and the scratch reference pt are static, so the class acts as
 * one global system shared by all callers. setProperties loads a preset's size, color, fade and
 * motion values. update grows or shrinks, fades and moves each particle, and calls destroy once it
 * has shrunk, faded or left the screen, or when the live count is over maxParticles. destroy hides
 * the sprite and parks the object in the cache, or removes the sprite from Scene once the cache is
 * past its limit; precolR/G/B must be set before an add and setLastColor called right after it.
 */
package com.teltedex.mazuna;

import java.util.ArrayList;

public class Particle{
	/**
	 * Cached objects are kept up to this count; destroy checks size <= maxCache before adding, so
	 * the cache can reach maxCache + 1. A value of -1 turns caching off, and every destroyed
	 * particle then has its sprite removed from Scene.
	 */
	private static int maxCache = 100;
	/**
	 * Soft limit trimmed by update: with 130 live particles and 125 here, the five oldest are
	 * destroyed at the start of the next update. A value of -1 disables trimming.
	 */
	private static int maxParticles = 125;
	/**
	 * Hard limit on spawning: add and the constructor refuse only when the live count is already
	 * above it, so up to 151 particles can exist until update trims them. A value of -1 disables
	 * it.
	 */
	private static int maxParticlesDoNotCreate = 150;
	/**
	 * Tint read only by presets 4 and 23; setProperties resets it to 1 after every spawn, so set
	 * it just before the add it is meant for.
	 */
	public static float precolR, precolG, precolB;
	
	/**
	 * Live particles in spawn order, oldest first; update's trimming and setLastColor both rely on
	 * that order.
	 */
	private static ArrayList<Particle>particles = new ArrayList<Particle>();
	/**
	 * Hidden particles whose sprites remain in Scene, waiting to be reused by add from the front.
	 */
	private static ArrayList<Particle>particleCache = new ArrayList<Particle>();
	/**
	 * Scratch reference shared by the static methods; every add, update and setLastColor call
	 * overwrites it.
	 */
	private static Particle pt;

	
	/**
	 * Sizes and speeds are scaled from Game.Chunk.tileScale, and speeds are applied per unit of
	 * tpf. gamma multiplies r, g and b into the sprite color, while alpha goes to its fourth
	 * channel on its own.
	 */
	private float r, g, b, xspd, yspd, gravity, scl, sclspd, gamma, gammaspd, alpha, alphaspd, rotspd, ang;
	private int type;
	private Square spr;
	
	
	private boolean useMaxScl, useFloorY, useCeilY;
	private float floorY, ceilY, maxScl;
	
	
	//constructor
	
	public Particle(int type, Texture texture, float px, float py){
		// Past the pool's own limit the constructor returns before making a sprite, so the
		// object is never listed, updated or drawn. add() only gets here when the cache is empty.
		if(maxParticlesDoNotCreate > -1 && particles.size() > maxParticlesDoNotCreate){
			return;
		}		
		
		
		// Each particle owns one sprite for its whole life; reuse from the cache keeps the same
		// sprite.
		spr = Scene.addSprite("", 3, 1, 0);
		setProperties(type, texture, px, py);
		particles.add(this);
		
		//reset the preset color
		precolR = precolG = precolB = 1;
	}
	
	
	//static global functions
	public static void add(int type, Texture texture, float px, float py){		
		
		//we add pt only if particle count <= maxParticlesDoNotCreate
		if(maxParticlesDoNotCreate > -1 && particles.size() > maxParticlesDoNotCreate){
			return;
		}
		
		//cache is enabled, and we have particles in cache?
		if(maxCache != -1 && particleCache.size() != 0){
			// The oldest cached object is reused; setProperties rewrites its preset values, and
			// visible is set back to 1 because destroy hid it.
			pt = particleCache.get(0);
			pt.setProperties(type, texture, px, py);
			pt.spr.visible = 1;
			particles.add(pt);
			particleCache.remove(0);
			
		}else{//else, if cache disabled or cache empty, create new particle instead of from cache
			new Particle(type, texture, px, py);	
		}
		

	}
	
	
	
	private void destroy(){
		// The sprite is only hidden, not removed, so a reused particle costs no new Scene sprite.
		if(maxCache != -1 && particleCache.size() <= maxCache){
			//we add this fx to cache particleCache
			spr.visible = 0;
			particleCache.add(this);
		}else{
			Scene.remove(spr);
		}
		
		// Removing from particles shifts later entries down, so callers iterating the list must
		// step back one index, as update does.
		particles.remove(this);
	}

	
	
	/**
	 * Unlike clear, this also removes the hidden cached sprites, leaving both pools empty.
	 */
	public static void destroyAll(){
		for(int i=0; i< particles.size(); i++){
			pt=particles.get(i);
			Scene.remove(pt.spr);
			pt=null;
		}
		
		for(int i=0; i< particleCache.size(); i++){
			pt=particleCache.get(i);
			Scene.remove(pt.spr);
			pt=null;
		}		

	
		particles.clear();
		particleCache.clear();
	}


	/**
	 * Used by both the constructor and cache reuse, so every field a preset may change is reset
	 * here first. A type outside 0 to 24 matches no case and keeps the size, color and speeds the
	 * object already held.
	 */
	private void setProperties(int type, Texture texture, float px, float py){
		this.type = type;
		spr.shader = Shader.getShader(0);
		spr.texture[0] = texture;
		
		spr.area = -1; //no shadow
		spr.setDepthTest(true);
		useMaxScl=false;
		useFloorY=false;
		useCeilY=false;
		floorY=0;
		ceilY=0;
		maxScl=0;
		rotspd=0;
		ang=0;
		// Reset because presets 14 and 18 set noScroll, and a cached object may have been one of
		// them.
		spr.noScroll = false;
		
		
		switch(type){
			case 0://pixel rain/sund
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale;
				sclspd = 0;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.00f;
				r=1;g=1;b=1;
				// Spawn jitter is a fraction of a tile: with a tileScale of 32 this spreads the
				// start within about 10.6 units of the given point.
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.07f,0.07f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(0.035f,0.2f);
				gravity=Game.Chunk.tileScale*0.021f;
				break;
				
			case 1://pixel rain/sund 2
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.6f;
				sclspd = 0;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.00f;
				r=1;g=1;b=1;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.06f,0.06f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(0.035f,0.16f);
				gravity=Game.Chunk.tileScale*0.022f;
				break;
				
			case 2://bonux star
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.25f;
				sclspd = Game.Chunk.tileScale*0.09f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.125f;
				r=1;g=1;b=1;
				xspd=0;
				yspd=0;
				gravity=0;
				break;	
				
			case 3://firework_slow
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.65f;
				sclspd = -Game.Chunk.tileScale*0.04f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.02f;
				r=1;g=1;b=1;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.2f,0.2f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.2f,0.2f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.03f,0.03f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(0.025f,0.12f);
				gravity=Game.Chunk.tileScale*0.022f;				
				break;
				
			case 4://bonus stone
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.75f;
				sclspd = Game.Chunk.tileScale*0.12f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.12f;
				// Tinted by the caller's precolR/G/B instead of a fixed color.
				r=precolR;g=precolG;b=precolB;
				xspd=0;
				yspd=0;
				gravity=0;
				
				break;
				
			case 5://firework_slow 2. white
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.8f;
				sclspd = -Game.Chunk.tileScale*0.04f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.02f;
				r=1;g=1;b=1;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.2f,0.2f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.2f,0.2f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.03f,0.03f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(-0.03f,0.03f);
				gravity=0;				
				break;
				
			case 6://bonus diadem
				// Presets 6 and 7 use blend type 2 and fade by gamma, dimming the color, rather
				// than by alpha.
				spr.setBlendType(2);
				scl = Game.Chunk.tileScale*0.8f;
				sclspd = Game.Chunk.tileScale*0.14f;
				gamma=1;
				gammaspd=-0.06f;
				alpha=1;
				alphaspd=0f;
				r=0.80f;g=0.05f;b=1;
				xspd=0;
				yspd=0;
				gravity=0;
				break;
				
			case 7://bonus gold coin
				spr.setBlendType(2);
				scl = Game.Chunk.tileScale*4.0f;
				// With tpf 1, gamma falls by 0.05 per update and nears zero on about the
				// twentieth, while scl is still 1.6 tiles, so the fade and not the shrink ends
				// this particle.
				sclspd = -Game.Chunk.tileScale*0.12f;
				gamma=1;
				gammaspd=-0.05f;
				alpha=1;
				alphaspd=0f;
				r=1;g=0.1f;b=0.9f;
				xspd=0;
				yspd=0;
				gravity=0;
				break;
				
			case 8://pixel rain/straight line
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale;
				sclspd = 0;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.04f;
				r=1;g=1;b=1;
				xspd=0;
				yspd=-Game.Chunk.tileScale*0.02f;
				gravity=-Game.Chunk.tileScale*0.007f;
				break;
				
				
			case 9://lightning breath.
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.8f;
				sclspd = -Game.Chunk.tileScale*0.074f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.10f;
				r=1;g=1;b=1;
				xspd=0;
				yspd=0;
				gravity=0;	
				break;
				
			case 10://madalai fear coins
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.5f;
				sclspd = -Game.Chunk.tileScale*0.03f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.05f;
				r=1;g=1;b=1;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.4f,0.4f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.3f,0.44f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.04f,0.04f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(0.025f,0.12f);
				gravity=Game.Chunk.tileScale*0.01f;
				break;
				
			case 11://dark fear rain/sund
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.5f;
				sclspd = -Game.Chunk.tileScale*0.02f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.02f;
				r=1;g=1;b=1;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.77f,0.77f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.062f,0.062f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(0.05f,0.17f);
				gravity=Game.Chunk.tileScale*0.022f;
				break;
				
			case 12://Golem fire ball.  
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*2.0f;
				sclspd = -Game.Chunk.tileScale*0.095f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.052f;
				r=1;g=1;b=1;
				xspd=0;
				yspd=Game.Chunk.tileScale*0.055f;
				gravity=Game.Chunk.tileScale*0.008f;
				break;
				
			case 13://Talbin fire.  
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*1.33f;
				sclspd = -Game.Chunk.tileScale*0.085f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.08f;
				r=1;g=1;b=1;
				xspd=0;
				yspd=Game.Chunk.tileScale*0.033f;
				gravity=Game.Chunk.tileScale*0.006f;
				break;	
				
			case 14://MadaKaal sand wind left
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.5f;
				sclspd = -Game.Chunk.tileScale*0.015f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.052f;
				r=1;g=1;b=1;
				xspd=-Game.Chunk.tileScale*0.04f;
				yspd=0;
				gravity=0;
				// noScroll particles are culled in update against the raw screen bounds, ignoring
				// Scene scrolling.
				spr.noScroll = true;
				break;	
				
			case 15://Electric discharge in the clouds		
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*Math3D.randFloat(0.4f,0.58f);
				sclspd = -Game.Chunk.tileScale*0.014f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.052f;
				// One random value feeds all three channels, giving a grey between 0.7 and 1.
				r=Math3D.randFloat(0.7f,1.0f);b=g=r;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.24f,0.24f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.1f,0.1f);			
				xspd=0;
				yspd=0;
				gravity=-Game.Chunk.tileScale*0.001f;
				break;
				
			case 16://white star far	
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*Math3D.randFloat(0.34f,0.42f);
				sclspd = -Game.Chunk.tileScale*0.015f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.044f;
				r=1.0f;b=g=r;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.3f,0.1f);			
				xspd=0;
				yspd=0;
				gravity=-Game.Chunk.tileScale*0.0065f;
				break;
				
			case 17://Golem artifact. drops two gold coins.  
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.4f;
				sclspd = Game.Chunk.tileScale*0.08f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.10f;
				r=1;g=0.9f;b=0;
				xspd=0;
				yspd=0;
				gravity=0;
				break;
				
			case 18://elevator draft
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*1.25f;
				sclspd = -Game.Chunk.tileScale*0.03f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.033f;
				r=1;g=1;b=1;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.4f,0.4f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.3f,0.44f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.04f,0.04f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(-0.02f,0.07f);
				gravity=Game.Chunk.tileScale*0.001f;
				spr.noScroll = true;
				
				break;
				
			case 19://rocket cloud. Blue cloud
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.55f;
				sclspd = -Game.Chunk.tileScale*0.03f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.1f;
				r=1;g=1;b=1;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.8f,0.8f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.6f,0.88f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.07f,0.07f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(0.05f,0.24f);
				gravity=Game.Chunk.tileScale*0.01f;
				break;	
				
			case 20://bonux star laser white white
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.175f;
				sclspd = 0f;
				gamma=1;
				gammaspd=0f;
				alpha=1;
				alphaspd=-0f;
				r=1;g=1.00f;b=1;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.06f,0.06f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(0.035f,0.16f);
				gravity=Game.Chunk.tileScale*0.022f;
				break;
				
				
			case 21://bonux star laser white fuchsia
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.3f;
				sclspd = 0f;
				gamma=1;
				gammaspd=0f;
				alpha=1;
				alphaspd=-0f;
				r=1;g=1.00f;b=1;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.06f,0.06f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(0.035f,0.16f);
				gravity=Game.Chunk.tileScale*0.022f;
				break;
				
			case 22://BonusStar grey white image.
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.7f;
				sclspd = 0f;
				gamma=1;
				gammaspd=0f;
				alpha=1;
				alphaspd=-0f;
				r=1;g=1.00f;b=1;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.06f,0.06f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(0.035f,0.16f);
				gravity=Game.Chunk.tileScale*0.022f;
				break;
				
				
			case 23://valkyrie slide					
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*1.25f;
				sclspd = Game.Chunk.tileScale*0.18f;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.09f;
				r=precolR;g=precolG;b=precolB;
				xspd=0;
				yspd=0;
				gravity=0;				
				
				break;
				
			case 24://ghost shield
				spr.setBlendType(1);
				scl = Game.Chunk.tileScale*0.46f;
				sclspd = 0;
				gamma=1;
				gammaspd=0;
				alpha=1;
				alphaspd=-0.00f;
				r=1;g=1;b=1;
				px+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				py+=Game.Chunk.tileScale*Math3D.randFloat(-0.33f,0.33f);
				xspd=Game.Chunk.tileScale*Math3D.randFloat(-0.06f,0.06f);
				yspd=Game.Chunk.tileScale*Math3D.randFloat(0.035f,0.16f);
				gravity=Game.Chunk.tileScale*0.022f;
				break;
		}
		
		
		//start properties
		spr.setScale(scl,scl);
		spr.setPosition2D(px,py);
		// The sprite starts at the full preset color; update only rewrites the channels whose
		// speed is nonzero.
		spr.color_diffuse[0] = r*gamma;spr.color_diffuse[1] = g*gamma;spr.color_diffuse[2] = b*gamma;spr.color_diffuse[3] = alpha;
		spr.rz = ang;
		
		// Reset so the tint applies to this spawn only.
		precolR = precolG = precolB = 1;
		
		//level theme 5 halves the particle motion
		if(Game.Loader.levelTheme == 5){
			// Only motion is halved; scale, gamma and alpha speeds keep their preset rates.
			xspd*=0.5f;
			yspd*=0.5f;
			gravity*=0.5f;
		}
	}
	
	public static void setLastColor(float r, float g, float b, float _gamma){
		// The last entry is the particle the latest add placed, so call this right after add. It
		// throws if no particle is live, and if add refused to spawn, an older particle is
		// recolored instead.
		pt = particles.get(particles.size()-1);
		pt.r=r; pt.g=g; pt.b=b; pt.gamma = _gamma;	
		
		// Alpha is left unchanged; update rewrites these channels each frame only when gammaspd is
		// nonzero.
		pt.spr.color_diffuse[0] = pt.r * pt.gamma;
		pt.spr.color_diffuse[1] = pt.g * pt.gamma;
		pt.spr.color_diffuse[2] = pt.b * pt.gamma;
	}
	
		
	/**
	 * Only live particles lose their sprites; the cache and its hidden sprites stay for later
	 * reuse.
	 */
	public static void clear(){
		while(particles.size()>0){
			pt = particles.get(0);	
			Scene.remove(pt.spr);
			particles.remove(0);
			pt=null;
		}			
	}
	
	/**
	 * Counts live particles only, not cached ones.
	 */
	public static synchronized int count (){
		return particles.size();
	}	
	
	public static synchronized int countCache(){
		return particleCache.size();
	}
	
//----------------------------------------------------------------------------------------|	
//----------------------------------- update function -------------------------------------|		
//---------------------------------------------------------------------------------------|
	public static void update(float tpf){
		// A value of -1 means no trimming is due this update.
		int excess = -1;
		//we kill older particles, if particles.size >  n.
		if(maxParticles > -1){//is enabled
			if(particles.size() > maxParticles){//limiter
				excess = particles.size() - maxParticles;
			}
		}
		
				
		// Each destroy removes the current entry and shifts the rest down, so every kill path
		// decrements i to revisit the same index.
		loop: for(int i=0; i< particles.size(); i++){
			pt=particles.get(i);
			
			//destroy the oldest particles while the count is over the limit
			if(maxParticles > -1){//is enabled
				// Trace: 130 live with limit 125 gives excess 5; index 0 is destroyed, i returns
				// to 0, excess is recomputed to 4, and so on until the five oldest are gone and
				// excess becomes -1.
				if(i < excess){
					//we kill oldest particle
					pt.destroy();
					
					pt=null;
					i--;
					
					if(particles.size() > maxParticles){//limiter
						excess =  particles.size()- maxParticles;
					}else{
						excess = -1;
					}
					
					continue loop;
				}
			}
			
			//scale
			if(pt.sclspd != 0 ) {				
				// Scale changes only when sclspd is nonzero.
				pt.scl+=pt.sclspd*tpf;				

				
				if(pt.useMaxScl){
					if(pt.scl > pt.maxScl){
						pt.destroy();
						pt=null; 
						i--;
						continue loop;
					}
				}
				
				// A shrinking particle dies once its scale is near zero; a growing one is capped
				// here only when useMaxScl is set.
				if(pt.sclspd < -0.0001f){
					if (pt.scl < 0.0001f) {
						pt.destroy();
						pt=null; 
						i--;
						continue loop;
					}
				}
				
				pt.spr.setScale(pt.scl, pt.scl);
			}			
			
			
			//gamma fade-in fade-out
			if(pt.gammaspd != 0 ) {
				pt.gamma+=pt.gammaspd*tpf;
				
				// Gamma is capped at 1; a falling gamma destroys the particle once it drops below
				// 0.0001.
				if(pt.gamma>1) pt.gamma=1;
				
				if(pt.gammaspd < -0.0001f){
					if (pt.gamma < 0.0001f) {					
						pt.destroy();
						pt=null; 
						i--;
						continue loop;
					}
				}					
	
				pt.spr.color_diffuse[0] = pt.r*pt.gamma;pt.spr.color_diffuse[1] = pt.g*pt.gamma;pt.spr.color_diffuse[2] = pt.b*pt.gamma;
			}
			
			//alpha
			if(pt.alphaspd != 0 ) {
				// Example, preset 2 with tpf 1: alpha drops by 0.125 per update, reaches 0 on the
				// eighth update, and the particle is destroyed then.
				pt.alpha+=pt.alphaspd*tpf;
				
				if(pt.alpha>1) pt.alpha=1;
				if(pt.alpha<0) pt.alpha=0;
				
				if(pt.alphaspd < -0.0001f){				
					if (pt.alpha < 0.00001f) {
						pt.destroy();
						pt=null; 
						i--;
						continue loop;
					}
				}				
	
				pt.spr.color_diffuse[3] = pt.alpha;
			}
			
			// A positive yspd lowers y2d. Gravity is subtracted from yspd each update, so a
			// positive gravity eventually reverses it and y2d then grows.
			pt.spr.x2d+=pt.xspd*tpf;
			pt.spr.y2d-=pt.yspd*tpf;
			pt.yspd-=pt.gravity*tpf;
			
			pt.spr.setPosition2D(pt.spr.x2d,pt.spr.y2d);
			
			
			//destroy particles that leave the screen
			if(pt.spr.noScroll == false){
				// A particle is culled once it lies more than its own size beyond any screen edge.
				// Scrolled particles are measured in screen space by adding scroll2Dx and
				// subtracting scroll2Dy.
				if((pt.spr.x2d + Scene.scroll2Dx < -pt.spr.sx) || (pt.spr.x2d + Scene.scroll2Dx > MyGLRenderer.scr_width + pt.spr.sx) ||
					   (pt.spr.y2d - Scene.scroll2Dy < -pt.spr.sy) || (pt.spr.y2d - Scene.scroll2Dy > MyGLRenderer.scr_height + pt.spr.sy)){
						pt.destroy();
						pt=null;       
						i--;
						continue loop;
				}				
			}else{
				// noScroll sprites are already in screen coordinates, so no scroll offset is
				// applied.
				if(
					(pt.spr.x2d < -pt.spr.sx) || (pt.spr.x2d > MyGLRenderer.scr_width + pt.spr.sx) ||
					(pt.spr.y2d < -pt.spr.sy) || (pt.spr.y2d > MyGLRenderer.scr_height + pt.spr.sy)
				){
					pt.destroy();
					pt=null;       
					i--;
					continue loop;
				}				
				
			}

			
		}
	}
	

	
	
}//end class
