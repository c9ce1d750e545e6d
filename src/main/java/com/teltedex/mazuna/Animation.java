/*
 * Plays one numbered sequence for a root mesh in one of two modes, chosen by whether the root has
 * morph buffers. Morph mode hands the frame to the root's own morph interpolation. Keyframe mode
 * reads the shared static keyframes list and moves each body mesh between two bracketing
 * keyframes. A sequence is started by the constructor, setSequence, blendSequence or
 * switchSequence, then update is called each tick to advance frame by speed times the time step
 * and rebuild the bracket. The static scratch fields and the keyframes list are shared by every
 * Animation, so scratch values only hold within one call.
 */
package com.teltedex.mazuna;

import java.util.ArrayList;

public class Animation {

	public Mesh root;
	/**
	 * Scratch reference reused by each loop over keyframes; it keeps whatever entry was visited
	 * last.
	 */
	public static Keyframe kf;
	public int seq;
	public int loop;
	public float frame;
	public float speed;
	/**
	 * lerpfr0 and lerpfr1 bracket frame in keyframe mode; update blends from the pose loaded at
	 * lerpfr0 toward the one at lerpfr1.
	 */
	public int lerpfr0;
	public int lerpfr1;
	/**
	 * Highest keyframe number found for seq; the scans only raise it from 0, so it is never
	 * negative.
	 */
	public int maxfr;
	/**
	 * Left at 0 by the constructor, so update does nothing until a caller sets it nonzero; update
	 * sets it back to 0 when a non-looping sequence ends.
	 */
	public int active;
	private static int fr;
	private static float dif;
	private static float gap;
	private static float fac;
	private static float fac2;
	private static int n;
	private static int i;
	public static ArrayList<Keyframe> keyframes = new ArrayList<Keyframe>();

	public Animation(Mesh porigin, int pseq, float pspeed, int ploop) {
		root = porigin;
		seq = pseq;
		loop = ploop;
		frame = 0;
		speed = pspeed;
		lerpfr0 = 0;
		lerpfr1 = 0;
		// Scans both the keyframes and the morph buffers for the highest frame of pseq, while
		// setSequence scans only the source its mode uses.
		for (int i = 0; i < keyframes.size(); i++) {
			kf = keyframes.get(i);
			if (kf.root == porigin && kf.seq == pseq) {
				if (kf.frame > maxfr) {
					maxfr = kf.frame;
				}
			}
		}
		//morph
		if (root.morphbuffer_cnt > 0) {
			for (int i = 0; i < root.morphbuffer_cnt; i++) {
				MorphBuffer mob = root.mobuffers.get(i);
				if (mob.seq == pseq) {
					if (mob.keyframe > maxfr) {
						maxfr = mob.keyframe;
					}
				}
			}
		}
		setPose(0); // ensure we set to the start of the animation
	}

	public void setSequence(int pseq, float pspeed, int ploop) {
		seq = pseq;
		loop = ploop;
		frame = 0;
		speed = pspeed;
		lerpfr0 = 0;
		lerpfr1 = 0;

		// clear
		maxfr = 0;
		//morph
		if (root.morphbuffer_cnt > 0) {

			for (int i = 0; i < root.morphbuffer_cnt; i++) {
				MorphBuffer mob = root.mobuffers.get(i);
				if (mob.seq == pseq) {
					if (mob.keyframe > maxfr) {
						maxfr = mob.keyframe;
					}
				}
			}
		}
		else {
			for (int i = 0; i < keyframes.size(); i++) {
				kf = keyframes.get(i);
				if (kf.root == root && kf.seq == pseq) {
					if (kf.frame > maxfr) {
						maxfr = kf.frame;
					}
				}
			}
		}
		setPose(0); // ensure we set to the start of the animation
	}

	/**
	 * Bakes the current interpolated root transform into root.x0 to rz0, then starts pseq pstart
	 * frames early so update eases each body from its present pose to the pseq keyframe at frame
	 * 0. Example: pstart 10 gives frame -10 and a bracket from -10 to 0, so at frame -5 fac is 0.5
	 * and bodies sit halfway.
	 */
	public void blendSequence(int pseq, float pspeed, int ploop, int pstart) {

		// fac weights the start pose: 1 at lerpfr0 and 0 at lerpfr1; a bracket of zero or negative
		// width counts as fully at the start.
		gap = (lerpfr1 - lerpfr0);
		if (gap > 0.001f) {
			dif = (lerpfr1 - frame);
			fac = dif/gap;
		}
		else {
			fac = 1;
		}
		root.x0 = root.x1 * (1-fac) + root.x0 * fac;
		root.y0 = root.y1 * (1-fac) + root.y0 * fac;
		root.z0 = root.z1 * (1-fac) + root.z0 * fac;
		root.rx0 = root.rx1 * (1-fac) + root.rx0 * fac;
		root.ry0 = root.ry1 * (1-fac) + root.ry0 * fac;
		root.rz0 = root.rz1 * (1-fac) + root.rz0 * fac;

		seq = pseq;
		loop = ploop;
		// start pstart frames before the beginning of the sequence
		frame = -pstart;
		speed = pspeed;
		lerpfr0 = ((int)frame);
		lerpfr1 = 0;
		maxfr = 0;

		if (root.morphbuffer_cnt > 0) {
			root.lerpfr0 = ((int)frame);
			root.lerpfr1 = 0;
			for (int i = 0; i < root.morphbuffer_cnt; i++) {
				MorphBuffer mob = root.mobuffers.get(i);
				if (mob.seq == pseq) {
					if (mob.keyframe > maxfr) {
						maxfr = mob.keyframe;
					}
				}
			}
		}
		else {
			for (int i = 0; i < keyframes.size(); i++) {
				kf = keyframes.get(i);
				if (kf.root == root && kf.seq == pseq) {
					if (kf.frame > maxfr) {
						maxfr = kf.frame;
					}
					// lerpfr1 is 0 here, so only frame-0 keyframes of pseq get a target; x0 takes
					// the body's displayed pose so the blend starts where the body is.
					if (kf.frame == lerpfr1) {
						kf.body.x0 = kf.body.x;
						kf.body.y0 = kf.body.y;
						kf.body.z0 = kf.body.z;
						kf.body.rx0 = kf.body.rx;
						kf.body.ry0 = kf.body.ry;
						kf.body.rz0 = kf.body.rz;
						kf.body.x1 = kf.x;
						kf.body.y1 = kf.y;
						kf.body.z1 = kf.z;
						kf.body.rx1 = kf.rx;
						kf.body.ry1 = kf.ry;
						kf.body.rz1 = kf.rz;
					}
				}
			}
		}
	}

	/**
	 * Like blendSequence, but it keeps frame and the bracket, so the rest of the current segment
	 * eases from the present pose into the pseq keyframe at the current lerpfr1.
	 */
	public void switchSequence(int pseq, float pspeed, int ploop) {

		gap = (lerpfr1 - lerpfr0);
		if (gap > 0.001f) {
			dif = (lerpfr1 - frame);
			fac = dif/gap;
		}
		else {
			fac = 1;
		}
		root.x0 = root.x1 * (1-fac) + root.x0 * fac;
		root.y0 = root.y1 * (1-fac) + root.y0 * fac;
		root.z0 = root.z1 * (1-fac) + root.z0 * fac;
		root.rx0 = root.rx1 * (1-fac) + root.rx0 * fac;
		root.ry0 = root.ry1 * (1-fac) + root.ry0 * fac;
		root.rz0 = root.rz1 * (1-fac) + root.rz0 * fac;

		// keep frame after switch
		seq = pseq;
		loop = ploop;
		speed = pspeed;
		maxfr = 0;

		if (root.morphbuffer_cnt > 0) {
			for (int i = 0; i < root.morphbuffer_cnt; i++) {
				MorphBuffer mob = root.mobuffers.get(i);
				if (mob.seq == pseq) {
					if (mob.keyframe > maxfr) {
						maxfr = mob.keyframe;
					}
				}
			}
		}
		else {
			for (int i = 0; i < keyframes.size(); i++) {
				kf = keyframes.get(i);
				if (kf.root == root && kf.seq == pseq) {
					if (kf.frame > maxfr) {
						maxfr = kf.frame;
					}
					if (kf.frame == lerpfr1) {
						kf.body.x0 = kf.body.x;
						kf.body.y0 = kf.body.y;
						kf.body.z0 = kf.body.z;
						kf.body.rx0 = kf.body.rx;
						kf.body.ry0 = kf.body.ry;
						kf.body.rz0 = kf.body.rz;
						kf.body.x1 = kf.x;
						kf.body.y1 = kf.y;
						kf.body.z1 = kf.z;
						kf.body.rx1 = kf.rx;
						kf.body.ry1 = kf.ry;
						kf.body.rz1 = kf.rz;
					}
				}
			}
		}
	}

	/**
	 * Snaps to keyframe pframe without touching frame or the bracket; in keyframe mode only bodies
	 * with a keyframe exactly at pframe move.
	 */
	public void setPose(int pframe) {
		if (root.morphbuffer_cnt > 0) {
			root.lerpfr0 = pframe;
			root.lerpfr1 = pframe;
			root.setMorphLerpFrame(seq, pframe, true);
		}
		else {
			for (int i = 0; i < keyframes.size(); i++) {
				kf = keyframes.get(i);
				if (kf.root == root && kf.seq == seq && kf.frame == pframe) {
					kf.body.setPosition(kf.x, kf.y, kf.z);
					kf.body.setRotation(kf.rx, kf.ry, kf.rz);
				}
			}
		}
	}

	public void setCurrentFramePose() {
		if (root.morphbuffer_cnt > 0) {
			root.setMorphLerpFrame(seq, frame, true);
		}
		else {
			for (int i = 0; i < keyframes.size(); i++) {
				kf = keyframes.get(i);
				// kf.frame is an int, so this matches only when frame holds a whole number.
				if (kf.root == root && kf.seq == seq && kf.frame == frame) {
					kf.body.setPosition(kf.x, kf.y, kf.z);
					kf.body.setRotation(kf.rx, kf.ry, kf.rz);
				}
			}
		}
	}

	public void update(float deltatime) {
		if (active == 0) {
			return;
		}

		frame += (speed*deltatime*1);
		// This advances past every keyframe passed, each step picking the smallest keyframe above
		// lerpfr1 that does not exceed maxfr. With none left, it goes back to 0.
		while (frame > lerpfr1) {

			lerpfr0 = lerpfr1;
			// fr at -1 means no later keyframe was found, and n is the running minimum, starting
			// at 99999.
			fr = -1;
			n = 99999;
			if (root.morphbuffer_cnt > 0) {
				// set keyframe lerp
				root.lerpfr0 = root.lerpfr1;
				for (int ii = 0; ii < root.morphbuffer_cnt; ii++) {
					MorphBuffer mob = root.mobuffers.get(ii);
					if (mob.seq == seq) {
						if (mob.keyframe > lerpfr1) {
							if (mob.keyframe < n) {
								if (mob.keyframe <= maxfr) {
									fr = mob.keyframe;
									n = mob.keyframe;
								}
							}
						}
					}
				}
				if (fr > -1) {
					root.lerpfr1 = fr;
				}
				else {
					root.lerpfr1 = 0;
				}
			}
			else {
				for (int ii = 0; ii < keyframes.size(); ii++) {
					kf = keyframes.get(ii);
					if (kf.root == root && kf.seq == seq) {
						if (kf.frame > lerpfr1) {
							if (kf.frame < n) {
								if (kf.frame <= maxfr) {
									fr = kf.frame;
									n = kf.frame;
								}
							}
						}
					}
				}
				if (fr > -1) {
					lerpfr1 = fr;
				}
				else {
					lerpfr1 = 0;
				}
			}

			// set startpose
			if (root.morphbuffer_cnt > 0) {
				// These defaults stand when no morph keyframe of seq lies on that side of frame.
				root.lerpfr0 = 0;
				root.lerpfr1 = maxfr;
				for (int ii = 0; ii < root.morphbuffer_cnt; ii++) {
					MorphBuffer mob = root.mobuffers.get(ii);
					if (mob.seq == seq) {
						// Brackets frame with the nearest morph keyframes, a keyframe at frame itself
						// starting the bracket. The defaults are 0 and maxfr.
						if (mob.keyframe <= frame) {
							if (mob.keyframe > root.lerpfr0) {
								root.lerpfr0 = mob.keyframe;
							}
						}
						if (mob.seq == seq) {
							if (mob.keyframe > frame) {
								if (mob.keyframe < root.lerpfr1) {
									root.lerpfr1 = mob.keyframe;
								}
							}
						}
					}
				}
			}
			else {
				for (int ii = 0; ii < keyframes.size(); ii++) {
					kf = keyframes.get(ii);
					if (kf.root == root && kf.seq == seq) {
						if (kf.frame == lerpfr0) {
							kf.body.x0 = kf.x;
							kf.body.y0 = kf.y;
							kf.body.z0 = kf.z;
							kf.body.rx0 = kf.rx;
							kf.body.ry0 = kf.ry;
							kf.body.rz0 = kf.rz;
						}
						if (kf.frame == lerpfr1) {
							kf.body.x1 = kf.x;
							kf.body.y1 = kf.y;
							kf.body.z1 = kf.z;
							kf.body.rx1 = kf.rx;
							kf.body.ry1 = kf.ry;
							kf.body.rz1 = kf.rz;
						}
					}
				}
				// adjust any weird values that make us go all spinny, somes rotations have to be
				// chopped up into segments
				for (int ii = 0; ii < keyframes.size(); ii++) {
					kf = keyframes.get(ii);
					if (kf.root == root && kf.seq == seq) {
						// Unwraps the target angle so the turn takes the short way: with rx0 at 10
						// and rx1 at 350, 350 exceeds 180, so rx1 becomes -10 and the body turns
						// 20 degrees instead of 340.
						if (kf.body.rx1 > (kf.body.rx0 + 170) ) {
							kf.body.rx1 -= 360;
						}
						else if (kf.body.rx1 < (kf.body.rx0 - 170) ) {
							kf.body.rx1 += 360;
						}
						if (kf.body.ry1 > (kf.body.ry0 + 170) ) {
							kf.body.ry1 -= 360;
						}
						else if (kf.body.ry1 < (kf.body.ry0 - 170) ) {
							kf.body.ry1 += 360;
						}
						if (kf.body.rz1 > (kf.body.rz0 + 170) ) {
							kf.body.rz1 -= 360;
						}
						else if (kf.body.rz1 < (kf.body.rz0 - 170) ) {
							kf.body.rz1 += 360;
						}
					}
				}
			}
			// morph brackets come from frame itself; keyframes step on until one lies ahead
			if (fr == -1 || root.morphbuffer_cnt > 0) break;
		}

		// Example with keyframes 0, 10 and 20: once past 20 the search finds none, lerpfr1 drops
		// to 0, and a looping sequence restarts at 0 with any overshoot dropped.
		if (frame > maxfr) {
			if (loop == 1) {
				frame = 0;
			}
			else {
				// stop the animation
				frame = maxfr;
				// Pinning frame and both bracket ends to maxfr gives a zero gap, so the final lerp
				// leaves each body on its x0 pose.
				lerpfr0 = maxfr;
				lerpfr1 = maxfr;
				if (root.morphbuffer_cnt > 0) {
					root.lerpfr0 = maxfr;
					root.lerpfr1 = maxfr;
				}
				active = 0;
			}
		}

		if (root.morphbuffer_cnt > 0) {
			root.setMorphLerpFrame(seq, frame, true);
		}
		else {
			// Example: a bracket from 10 to 20 at frame 12 gives fac 0.8, so each body is 80
			// percent its lerpfr0 pose and 20 percent its lerpfr1 pose.
			gap = (lerpfr1 - lerpfr0);
			if (gap > 0.001f) {
				dif = (lerpfr1 - frame);
				fac = dif/gap;
			}
			else {
				fac = 1;
			}
			fac2 = (1-fac);
			// lerp groups
			for (int i = 0; i < keyframes.size(); i++) {
				kf = keyframes.get(i);
				if (kf.root == root && kf.seq == seq) {
					// Only bodies with a keyframe at one end of the bracket are moved; all others
					// keep their last values.
					if (kf.frame == lerpfr0 || kf.frame == lerpfr1) {

						kf.body.x = (kf.body.x1 * fac2 + kf.body.x0 * fac);
						kf.body.y = (kf.body.y1 * fac2 + kf.body.y0 * fac);
						kf.body.z = (kf.body.z1 * fac2 + kf.body.z0 * fac);
						kf.body.rx = (kf.body.rx1 * fac2 + kf.body.rx0 * fac);
						kf.body.ry = (kf.body.ry1 * fac2 + kf.body.ry0 * fac);
						kf.body.rz = (kf.body.rz1 * fac2 + kf.body.rz0 * fac);
					}
				}
			}
		}
	}
}
