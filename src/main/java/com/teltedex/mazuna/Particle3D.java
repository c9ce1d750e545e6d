/*
 * Simulates falling pieces: each constructed instance adds itself to a shared static list, and
 * update advances every listed piece by the frame's delta. Active pieces spin and move, lose spin,
 * and gain downward speed; if they can collide, a path hit reverses horizontal speed. At the
 * floor, pieces that cannot collide are removed, and others bounce at most once before resting.
 * Resting pieces wait, then shrink and sink until they are removed from Scene and the list, while
 * clear removes every listed mesh at once.
 */
package com.teltedex.mazuna;

import java.util.ArrayList;

public class Particle3D {

	private static final float gravity = 0.02f;
	/**
	 * Scratch reference to the element being processed, shared by clear and update.
	 */
	private static Particle3D pt;
	private static ArrayList<Particle3D> particles = new ArrayList<Particle3D>();
		
	private Mesh mesh;
	private float xspd;
	private float yspd;
	private float zspd;
	private float rxspd;
	private float ryspd;
	private float rzspd;
	private float floory;
	private int bounce;
	private int collide;
	private float colradius;
	private boolean canCollide;
	private boolean canBounce;
	private float killtm;
	/**
	 * 1 while moving, 0 once resting; a resting piece is no longer moved or collision-checked.
	 */
	private int active;
	
	public Particle3D(Mesh mesh, float xspd, float yspd, float zspd, float floory, float colradius, boolean canCollide, boolean canBounce) {
		this.mesh = mesh;
		this.xspd = xspd;
		this.yspd = yspd;
		this.zspd = zspd;
		this.rxspd = Math3D.randFloat(-8f, 8f);
		this.ryspd = Math3D.randFloat(-8f, 8f);
		this.rzspd = Math3D.randFloat(-8f, 8f);
		this.floory = floory;
		this.bounce = 0;
		this.collide = 0;
		this.colradius = colradius;
		this.canCollide = canCollide;
		this.canBounce = canBounce;
		active = 1;
		particles.add(this);
	}
	public static void clear() {
		for (int i=0; i<particles.size(); i++) {
			pt = particles.get(i);
			Scene.remove(pt.mesh);
		}
		particles.clear();
	}
	
	public static void update(float delta) {
		for (int i=0; i<particles.size(); i++) {
			// particle active
			pt = particles.get(i);
			if (pt.active == 1) {
				pt.mesh.rotate(pt.rxspd*delta, pt.ryspd*delta, pt.rzspd*delta);
				pt.mesh.translate(pt.xspd*delta, pt.yspd*delta, pt.zspd*delta);
				pt.rxspd *= 0.998f;
				pt.ryspd *= 0.998f;
				pt.rzspd *= 0.998f;
				pt.yspd -= Particle3D.gravity*delta;

				// Collision is tested only until the first hit or bounce, so a piece reverses at
				// most once.
				if (pt.canCollide && pt.collide == 0 && pt.bounce == 0) {
					// check leaving path 0
					if (!Paths.pointInsideAnyWithRadius(0, pt.mesh.x, pt.mesh.z, pt.colradius)) {
						pt.collide = 1;
					}
					// check impact with any path
					else {
						if (Paths.pointInsideAnyWithRadius(pt.mesh.x, pt.mesh.y, pt.mesh.z, pt.colradius)) {
							pt.collide = 1;
						}
					}

					if (pt.collide == 1) {
						// Undoes this frame's move so the piece is not left inside what it hit.
						pt.mesh.translate(-pt.xspd*delta, -pt.yspd*delta, -pt.zspd*delta);
						pt.rxspd = Math3D.randFloat(-12f, 12f);
						pt.ryspd = Math3D.randFloat(-12f, 12f);
						pt.rzspd = Math3D.randFloat(-12f, 12f);
						pt.mesh.rx *= 1.5;
						pt.mesh.rz *= 1.5;
						// Flips both axes when the speeds nearly match, otherwise only the faster
						// one, e.g. xspd 0.3, zspd -0.1 gives xspd -0.294.
						if (Math3D.nearlyEqual(pt.xspd, pt.zspd, 0.001f)) {
							pt.xspd = -(pt.xspd*0.98f);
							pt.zspd = -(pt.zspd*0.98f);
						} 
						else if (Math.abs(pt.xspd) > Math.abs(pt.zspd)) {
							pt.xspd = -(pt.xspd*0.98f);
						}
						else {
							pt.zspd = -(pt.zspd*0.98f);
						}
					}
				}

				if (pt.mesh.y <= pt.floory) {
					// particles that cannot collide vanish at the floor
					if (!pt.canCollide) {
						Scene.remove(pt.mesh);
						pt.mesh = null;
						// Stepping i back keeps the next piece, which shifted into slot i, from
						// being skipped.
						particles.remove(i);
						i--;
						continue;
					}
					// else snap to the floor, bounce and come to rest
					pt.mesh.y = pt.floory;
					// Only a falling piece bounces or settles; after a bounce yspd is positive and
					// the next move lifts it clear.
					if (pt.yspd < 0f) {
						if (!pt.canBounce || pt.bounce >= 1) {
							pt.mesh.rx = Math3D.randFloat(-1f, 1f);
							pt.mesh.rz = Math3D.randFloat(-1f, 1f);
							pt.mesh.y += Math3D.randFloat(-0.05f, 0.05f);
							pt.active = 0;
						}
						else {
							// Returns half the downward speed upward, e.g. -0.4 becomes 0.2.
							pt.yspd = -(pt.yspd*0.5f);
							pt.xspd *= 0.97f;
							pt.zspd *= 0.97f;
							pt.mesh.rx *= 0.5;
							pt.mesh.rz *= 0.5;
							pt.rxspd = Math3D.randFloat(-pt.rxspd, pt.rxspd);
							pt.ryspd = Math3D.randFloat(-pt.ryspd, pt.ryspd);
							pt.rzspd = Math3D.randFloat(-pt.rzspd, pt.rzspd);
							pt.bounce++;
						}
					}
				}
			}
			// particle inactive so lets kill it off
			else {
				pt.killtm += delta;
				if (pt.killtm >= 100f) {
					// Shrinks by 0.5 percent per unit of delta, so with delta 1 a scale of 1
					// becomes 0.995.
					pt.mesh.sx -= pt.mesh.sx*0.005f*delta;
					pt.mesh.sy -= pt.mesh.sy*0.005f*delta;
					pt.mesh.sz -= pt.mesh.sz*0.005f*delta;
					pt.mesh.y -= 0.0005f*delta;
					// if scaled down to nothing or sunk under the floor then clear it
					if (pt.mesh.sx < 0.001f || pt.mesh.sy < 0.001f || pt.mesh.sz < 0.001f || 
						pt.mesh.y < pt.floory-0.25f) {
						Scene.remove(pt.mesh);
						pt.mesh = null;
						particles.remove(i);
						i--;
						continue;
					}
					// Pins the timer just past the threshold so it stops growing while shrinking
					// continues every update.
					pt.killtm = 101f;
				}
			}
		}
	}
}
