/*
 * Keeps a static registry of axis-aligned boxes and uses it to hold a mesh, node or camera on
 * walkable ground and out of solid volumes. Each constructed box adds itself to pathNodes. Type 0
 * boxes bound the walkable area and switch on enforcement, type 2 boxes are steps, and other types
 * are obstacles whose shape picks rectangular, circular, ramp or curved handling. The resolve*
 * methods set the height from the floor and pick the walkable box around the last stored position.
 * They then run resolve on each enabled box, restart the scan after every correction and record
 * the result through storeOldXZ. Results travel through shared static fields, and each call
 * overwrites them, so read them before the next query.
 */
package com.teltedex.mazuna;

import java.util.ArrayList;

/**
 * Path surfaces and collision bounds helper
 */
public class Paths {

	/**
	 * 4 makes resolve act as a ceiling: it blocks only from at or above the centre, and only when
	 * a top or bottom face is nearest. 5 skips the top/bottom choice so hits always push sideways.
	 * The value is copied to onSurfaceType on a hit.
	 */
	public int surfaceType = 0;

	/**
	 * In resolve, 0 is a walkable area, 2 is a step and any other value is a solid obstacle.
	 */
	public int type;
	public int shape;
	// 0 - Rectangular, 1 = Curved Right, 2 = Ramp, 3= Circular
	public int enabled;

	/**
	 * resolve compares a point against the centre to choose which face, near or far, it measures
	 * to.
	 */
	public float cx;
	public float cy;
	public float cz;

	/**
	 * Set from centre and half size in the constructor; addStep later raises miny to the step's
	 * top.
	 */
	public float minx;
	public float maxx;
	public float miny;
	public float maxy;
	public float minz;
	public float maxz;

	/**
	 * Shared loop cursor that nearly every static method overwrites, so callers reload it after
	 * calling another method.
	 */
	public static Paths pth;

	public static float radius; // Distance to collide with edge of paths measured from the center of the mesh
	public static float pradius; // Padded radius for inside/outside testing
	public static int enforcePaths; // 1 if path enforcement is enabled

	/**
	 * List order is scan order, so getContainingPath returns the first type 0 match.
	 */
	public static ArrayList<Paths> pathNodes = new ArrayList<Paths>();

	// Global floor
	public static float floory;
	/**
	 * 1 once floory holds a usable height; clear resets it to 0.
	 */
	public static int gotFloor;
	/**
	 * The walkable box that the type 0 branch of resolve acts on; it is updated only when a
	 * containing box is found.
	 */
	public static Paths cpth;

	// Floor collision
	public static Paths floorCollided;
	/**
	 * Bounds of the last matched floor, shrunk by the pad; they keep their old values when nothing
	 * matches.
	 */
	public static float floorMinX;
	public static float floorMaxX;
	public static float floorMinZ;
	public static float floorMaxZ;

	/**
	 * Scratch values for the floor queries.
	 */
	private static float bestFloor;
	private static float surfaceY;

	private static float offsetX;
	private static float offsetZ;
	private static float ratioX;
	private static float ratioZ;
	private static float spanY;

	// Resolved collision position
	public static float resx;
	/**
	 * resolve sets all three and the resolve* loops copy them back; steps set only resy.
	 */
	public static float resy;
	public static float resz;

	/**
	 * Scratch distances used to choose the nearest face.
	 */
	private static float distX;
	private static float distXLow;
	private static float distXHigh;
	private static float distY;
	private static float distYLow;
	private static float distYHigh;
	private static float distZ;
	private static float distZLow;
	private static float distZHigh;
	/**
	 * 1 when the type 0 branch finds the point past its padded border; it also limits the pass
	 * count in resolve*.
	 */
	private static int outBounds;

	/**
	 * Number of corrections applied in the current resolve* call.
	 */
	private static int passes;
	/**
	 * Last position recorded by storeOldXZ; hits revert to it before sliding.
	 */
	public static float oldx;
	public static float oldz;
	/**
	 * Fallback position the resolve* loops snap to when they stop early.
	 */
	public static float hardx;
	public static float hardz;
	/**
	 * didCollide, onSurfaceType and the collide directions are reset at the start of each resolve*
	 * call and set by resolve on a hit.
	 */
	public static int didCollide;
	public static int onSurfaceType;

	public static int collideXDir;
	public static int collideZDir;

	/**
	 * Scratch counter for pointInsideCount.
	 */
	private static int insideCount;

	/**
	 * Builds a box from its centre and full size and registers it at once, so creating one has a
	 * global effect.
	 */
	public Paths(int type, int shape, float cx, float cy, float cz, float w, float h, float l) {
		this.type = type;
		this.shape = shape;
		this.enabled = 1;

		this.cx = cx;
		this.cy = cy;
		this.cz = cz;

		// Example: cx 5 and w 4 give minx 3 and maxx 7.
		float hW = w * 0.5f;
		this.minx = cx - hW;
		this.maxx = cx + hW;

		float hH = h * 0.5f;
		this.miny = cy - hH;
		this.maxy = cy + hH;

		float hL = l * 0.5f;
		this.minz = cz - hL;
		this.maxz = cz + hL;

		pathNodes.add(this);

		// A single walkable box is enough to turn on path enforcement for the whole list.
		if (type == 0) {
			enforcePaths = 1;
		}
	}

	/**
	 * Resets the registry and floor state; radius, old positions and results keep their values.
	 */
	public static void clear() {
		pathNodes.clear();
		enforcePaths = 0;
		gotFloor = 0;
		cpth = null;
	}

	public void enable(int state) {
		this.enabled = state;
	}

	/**
	 * When there are fewer than two areas, the first step only sets the global floor height to its
	 * top and creates no box. Later steps become type 2 boxes.
	 */
	public static void addStep(float cx, float cy, float cz, float w, float h, float l) {
		if (Scene.area_cnt < 2 && gotFloor == 0) {
			floory = cy + h * 0.5f;
			gotFloor = 1;
		} else {
			pth = new Paths(2, 0, cx, cy, cz, w, h, l);
			// The top then serves as both miny and maxy; resolve lifts to miny and getStepFloor
			// reports maxy.
			pth.miny = cy + h * 0.5f;
		}
	}

	/**
	 * The resolve* methods overwrite pradius with 1.2 times their own radius, so this 1.5 factor
	 * holds only until one of them runs.
	 */
	public static void setRadius(float r) {
		radius = r;
		pradius = radius * 1.5f;
	}

	/**
	 * Returns the highest surface under the point, or -99999 if none matches, and records its
	 * bounds in the floor fields. floorCollided is set only for non-type-0 boxes.
	 */
	public static float getFloor(float x, float y, float z, float padX, float padZ) {
		bestFloor = (float)(-99999);
		floorCollided = null;
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.enabled != 0) {
				if (pth.type == 0) {
					// Global room floor
					if (x >= pth.minx + padX && x <= pth.maxx - padX) {
						// Walkable floors must contain the point inside a box shrunk by the pad,
						// while the other boxes below are tested on a box grown by it.
						if (z >= pth.minz + padZ && z <= pth.maxz - padZ) {
							// For type 0 the floor height is miny, and y may be up to 0.5 below
							// it. The highest such floor wins.
							if (y >= pth.miny - 0.5f && bestFloor <= pth.miny) {
								bestFloor = pth.miny;
								floorMinX = pth.minx + padX;
								floorMaxX = pth.maxx - padX;
								floorMinZ = pth.minz + padZ;
								floorMaxZ = pth.maxz - padZ;
							}
						}
					}
				} else {
					// The expanded match box is wider than the shrunk floorMin/Max bounds stored
					// on a hit.
					if (x >= pth.minx - padX && x <= pth.maxx + padX) {
						if (z >= pth.minz - padZ && z <= pth.maxz + padZ) {
							// Surface collision
							if (pth.shape == 2) {
								// Ramp
								ratioZ = Math.abs(z - pth.minz) / (pth.maxz - pth.minz);
								// Example: a ramp with minz 0, maxz 4, miny 0, maxy 2 and z 1
								// gives ratio 0.25 and height 0.5.
								surfaceY = pth.miny + (pth.maxy - pth.miny) * ratioZ;
							} else {
								surfaceY = pth.maxy;
							}
							// Flat boxes need the point within 0.25 below their top; other shapes
							// need it above miny less 0.05 and a surface higher than any found so
							// far.
							if ((pth.shape == 0 && y > pth.maxy - 0.25f && bestFloor < pth.maxy) || (pth.shape != 0 && y > pth.miny - 0.05f && bestFloor < surfaceY)) {
								// Did collide
								if (pth.shape == 0) {
									// Rectangle
									bestFloor = pth.maxy;
									floorMinX = pth.minx + padX;
									floorMaxX = pth.maxx - padX;
									floorMinZ = pth.minz + padZ;
									floorMaxZ = pth.maxz - padZ;
									floorCollided = pth;
								} else if (pth.shape == 1) {
									// Curved Right/Double
									offsetX = x - pth.cx;
									offsetZ = z - pth.cz;
									distX = (float)Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);
									// The test uses the horizontal distance from the centre
									// against the half width plus padX, so the shape acts as a
									// disc.
									if (distX < pth.maxx - pth.cx + padX) {
										ratioX = Math.abs(x - pth.cx) / (pth.maxx - pth.cx + padX);
										ratioZ = Math.abs(z - pth.cz) / (pth.maxz - pth.cz + padZ);
										spanY = pth.maxy - pth.miny;
										// The height falls from maxy at the centre. Example: both
										// ratios 1 give (1 - sin 10°)² ≈ 0.683, so miny + 0.683 ×
										// span.
										offsetX = 1.0f - (float)Math.sin(Math.toRadians(ratioX * 10.0f));
										offsetZ = 1.0f - (float)Math.sin(Math.toRadians(ratioZ * 10.0f));
										bestFloor = pth.miny + (offsetX * offsetZ) * spanY;
										floorMinX = pth.minx + padX;
										floorMaxX = pth.maxx - padX;
										floorMinZ = pth.minz + padZ;
										floorMaxZ = pth.maxz - padZ;
										floorCollided = pth;
									}
								} else if (pth.shape == 2) {
									// Ramp
									ratioZ = Math.abs(z - pth.minz) / (pth.maxz - pth.minz);
									bestFloor = pth.miny + (pth.maxy - pth.miny) * ratioZ;
									floorMinX = pth.minx + padX;
									floorMaxX = pth.maxx - padX;
									floorMinZ = pth.minz + padZ;
									floorMaxZ = pth.maxz - padZ;
									floorCollided = pth;
								} else if (pth.shape == 3) {
									// Circular
									offsetX = x - pth.cx;
									offsetZ = z - pth.cz;
									distX = (float)Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);
									// A circular top counts only inside the disc of half width
									// plus padX around the centre.
									if (distX < pth.maxx - pth.cx + padX) {
										bestFloor = pth.maxy;
										floorMinX = pth.minx + padX;
										floorMaxX = pth.maxx - padX;
										floorMinZ = pth.minz + padZ;
										floorMaxZ = pth.maxz - padZ;
										floorCollided = pth;
									}
								}
							}
						}
					}
				}
			}
		}
		return bestFloor;
	}

	/**
	 * Works like getFloor but looks only at enabled steps, needs y above miny less padY and
	 * reports the highest step top.
	 */
	public static float getStepFloor(float x, float y, float z, float padX, float padY, float padZ) {
		bestFloor = (float)(-99999);
		floorCollided = null;
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.type == 2) {
				if (pth.enabled != 0) {
					if (x >= pth.minx - padX && x <= pth.maxx + padX) {
						if (z >= pth.minz - padZ && z <= pth.maxz + padZ) {
							if (y > pth.miny - padY && bestFloor < pth.maxy) {
								surfaceY = pth.maxy;
								bestFloor = pth.maxy;
								floorMinX = pth.minx + padX;
								floorMaxX = pth.maxx - padX;
								floorMinZ = pth.minz + padZ;
								floorMaxZ = pth.maxz - padZ;
								floorCollided = pth;
							}
						}
					}
				}
			}
		}
		return bestFloor;
	}

	/**
	 * Tests the box grown by the static radius, with open bounds.
	 */
	public boolean pointInside(float x, float z) {
		if (x > this.minx - radius && x < this.maxx + radius) {
			if (z > this.minz - radius && z < this.maxz + radius) {
				return true;
			}
		}
		return false;
	}

	public boolean pointInside(float x, float z, float r) {
		if (x > this.minx - r && x < this.maxx + r) {
			if (z > this.minz - r && z < this.maxz + r) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests enabled boxes of any type shrunk by pradius; only enabled == 1 counts here, whereas
	 * the floor queries accept any nonzero value.
	 */
	public static boolean pointInsideAny(float x, float z) {
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.enabled == 1) {
				if (x > pth.minx + pradius && x < pth.maxx - pradius) {
					if (z > pth.minz + pradius && z < pth.maxz - pradius) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same test with y added, so a box thinner than twice pradius never matches.
	 */
	public static boolean pointInsideAny(float x, float y, float z) {
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.enabled == 1) {
				if (x > pth.minx + pradius && x < pth.maxx - pradius) {
					if (y > pth.miny + pradius && y < pth.maxy - pradius) {
						if (z > pth.minz + pradius && z < pth.maxz - pradius) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tests the exact box of one type with open bounds.
	 */
	public static boolean pointInsideAny(int t, float x, float z) {
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.enabled == 1 && pth.type == t) {
				if (x > pth.minx && x < pth.maxx) {
					if (z > pth.minz && z < pth.maxz) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean pointInsideAny(int t, float x, float y, float z) {
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.enabled == 1 && pth.type == t) {
				if (x > pth.minx && x < pth.maxx) {
					if (y > pth.miny && y < pth.maxy) {
						if (z > pth.minz && z < pth.maxz) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tests boxes of one type grown by r.
	 */
	public static boolean pointInsideAnyWithRadius(int t, float x, float z, float r) {
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.enabled == 1 && pth.type == t) {
				if (x > pth.minx - r && x < pth.maxx + r) {
					if (z > pth.minz - r && z < pth.maxz + r) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks every type above 0, so walkable areas are skipped.
	 */
	public static boolean pointInsideAnyWithRadius(float x, float y, float z, float r) {
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.enabled == 1 && pth.type > 0) {
				if (x > pth.minx - r && x < pth.maxx + r) {
					if (y > pth.miny - r && y < pth.maxy + r) {
						if (z > pth.minz - r && z < pth.maxz + r) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Counts walkable boxes, enabled or not, whose padded interior holds the point.
	 */
	public static int pointInsideCount(float x, float z) {
		insideCount = 0;
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.type == 0) {
				if (x > pth.minx + pradius && x < pth.maxx - pradius) {
					if (z > pth.minz + pradius && z < pth.maxz - pradius) {
						insideCount++;
					}
				}
			}
		}
		return insideCount;
	}

	/**
	 * Returns 1 and sets cpth to the first walkable box holding the point within its padding,
	 * edges included; it returns 0 and leaves cpth unchanged otherwise.
	 */
	public static int getContainingPath(float x, float z) {
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.type == 0) {
				if (x >= pth.minx + pradius && x <= pth.maxx - pradius) {
					if (z >= pth.minz + pradius && z <= pth.maxz - pradius) {
						cpth = pth;
						return 1;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Tests one box against a point and writes the corrected position to resx/resy/resz. It
	 * returns true only when a correction or a step lift applies. ry is the facing angle in
	 * degrees, used to slide along walls.
	 */
	public boolean resolve(float x, float y, float z, float ry, float slideDamp) {
		outBounds = 0;
		// A hit leaves the height as it is unless it pushes up or down.
		resy = y;
		if (this.type == 0) {
			// Paths define the walkable area; their borders act as walls, so move back to the
			// previous position and slide along the nearest border
			if (cpth == this) {
				// The walkable box counts as left once the point comes within pradius of any side.
				if (x < this.minx + pradius || x > this.maxx - pradius) {
					outBounds = 1;
				}
				if (z < this.minz + pradius || z > this.maxz - pradius) {
					outBounds = 1;
				}
				// The border blocks only when no other walkable box holds the point, which lets a
				// point cross from one box into an overlapping one.
				if (outBounds == 1 && pointInsideCount(x, z) == 0) {
					resx = oldx;
					resz = oldz;

					// Distances to the padded borders; only the border on the point's side of the
					// centre is kept.
					distXLow = Math.abs(x - (this.minx + pradius));
					distXHigh = Math.abs(x - (this.maxx - pradius));
					distZLow = Math.abs(z - (this.minz + pradius));
					distZHigh = Math.abs(z - (this.maxz - pradius));

					distX = (x < cx) ? distXLow : distXHigh;
					distZ = (z < cz) ? distZLow : distZHigh;
					// Nearer to an x border means the wall runs along z, so only z movement
					// survives.
					if (distX < distZ) {
						float zMove = Math.abs(z - oldz);
						// Example: ry 0 gives sin 90° = 1; with z moved 0.4 and slideDamp 0.5,
						// resz = oldz - 0.2.
						resz = resz - (float)Math.sin((ry + 90.0f) * Math.PI / 180.0) * zMove * slideDamp;
						// A slide that would leave the padded box is dropped, keeping the old
						// value.
						if (resz < minz + pradius || resz > maxz - pradius) resz = oldz;
					} else {
						float xMove = Math.abs(x - oldx);
						// Example: ry 90 gives cos 0 = 1; with x moved 0.4 and slideDamp 0.5, resx
						// = oldx - 0.2.
						resx = resx - (float)Math.cos((ry - 90.0f) * Math.PI / 180.0) * xMove * slideDamp;
						if (resx < minx + pradius || resx > maxx - pradius) resx = oldx;
					}
					didCollide = 1;
					onSurfaceType = surfaceType;
					return true;
				}
			}
		} else if (this.type == 2) {
			// Steps, just use top side
			if (x > this.minx - radius && x < this.maxx + radius) {
				if (z > this.minz - radius && z < this.maxz + radius) {
					// Proposes the step top as the new height; the caller applies it only if it is
					// higher.
					resy = this.miny;
					return true;
				}
			}
		} else {
			// Ramps and curved shapes never block here; they only give height through getFloor.
			if (this.shape != 1 && this.shape != 2) {
				if (x > this.minx - radius && x < this.maxx + radius) {
					if (z > this.minz - radius && z < this.maxz + radius) {
						// The vertical window opens pradius below the box and closes 0.5 under its
						// top, so a point near the top passes over it.
						if (y > this.miny - pradius && y < this.maxy - 0.5f) {
							if (this.shape == 3) {
								offsetX = x - this.cx;
								offsetZ = z - this.cz;
								distX = (float)Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);
								// A circular obstacle ignores corners of its box outside the disc
								// of half width plus radius.
								if (distX > this.maxx - this.cx + radius) {
									return false;
								}
							}
							resx = oldx;
							resz = oldz;

							// The faces are pushed out by radius, so these are distances to where
							// the point may rest.
							distXLow = Math.abs(x - (this.minx - radius));
							distXHigh = Math.abs(x - (this.maxx + radius));
							distZLow = Math.abs(z - (this.minz - radius));
							distZHigh = Math.abs(z - (this.maxz + radius));
							distYLow = Math.abs(y - (this.miny - radius));
							distYHigh = Math.abs(y - (this.maxy + radius));

							distX = (x < cx) ? distXLow : distXHigh;
							distY = (y < cy) ? distYLow : distYHigh;
							distZ = (z < cz) ? distZLow : distZHigh;

							if (this.shape == 3) {
								// Circular
								Game.dummy.setPosition(cx, y, cz);
								Game.dummy.pointAt(x, y, z, 0);
								Game.dummy.moveZ(-(maxx - cx + radius));
								resx = Game.dummy.x;
								resz = Game.dummy.z;
							} else {
								// The vertical face wins when it is no farther than either
								// horizontal face.
								if (this.surfaceType != 5 && (distY <= distZ && distY <= distX)) {
									// Top or bottom surface is nearest
									if (this.surfaceType == 4) {
										// Ceiling
										if (y < cy) return false; // Below surface
									}
									// Below the centre the point is pushed under the box by
									// pradius; otherwise it rests on the top.
									resy = (y < cy) ? (miny - pradius) : maxy;
									resx = x;
									resz = z;
								} else {
									// Side surface is nearest
									if (this.surfaceType == 4) {
										// Ceiling
										return false;
									}
									// Example: minx 0, maxx 2, radius 0.5 and x 1.8 give 0.7 to
									// the far face. If z is farther from its face, x moves to 2.5
									// and collideXDir becomes 1.
									if (distX < distZ) {
										if (x < cx) {
											resx = this.minx - radius;
											collideXDir = -1;
										} else {
											resx = this.maxx + radius;
											collideXDir = 1;
										}
										// The z movement since the last stored position.
										float zMove = Math.abs(z - oldz);
										// The wall pins x, and z slides from the old position by
										// the damped z movement.
										resz = resz - (float)Math.sin((ry + 90.0f) * Math.PI / 180.0) * zMove * slideDamp;
									} else {
										if (z < cz) {
											resz = this.minz - radius;
											collideZDir = -1;
										} else {
											resz = this.maxz + radius;
											collideZDir = 1;
										}
										float xMove = Math.abs(x - oldx);
										resx = resx - (float)Math.cos((ry - 90.0f) * Math.PI / 180.0) * xMove * slideDamp;
									}
								}
							}
							didCollide = 1;
							onSurfaceType = surfaceType;
							return true;
						}
					}
				}
			}	
		}
		return false;
	}

	/**
	 * Corrects a mesh in place and calls resolve with heights relative to the py offset.
	 */
	public static void resolveMesh(Mesh mesh, float r, float slideDamp, float py, int area) {
		radius = r;
		// This overrides any value from setRadius.
		pradius = radius * 1.2f;

		passes = 0;
		didCollide = 0;
		collideXDir = 0;
		collideZDir = 0;
		onSurfaceType = 0;

		// With one area, or no valid area index, the global floor applies; otherwise the area's
		// floor replaces floory.
		if (Scene.area_cnt <= 1 || area <= -1) {
			if (gotFloor == 1) {
				mesh.y = floory + py;
			}
		} else {
			mesh.y = Scene.areaFloor[area] + py;
			floory = Scene.areaFloor[area];
			gotFloor = 1;
		}
		// Left the padded walkable space, so find the walkable box around the last stored position
		// for resolve to use.
		if (enforcePaths == 1 && !pointInsideAny(mesh.x, mesh.z)) {
			getContainingPath(oldx, oldz);
		}
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.enabled != 0) {
				// Passes height without the py offset, so resolve works in floor space.
				if (pth.resolve(mesh.x, mesh.y - py, mesh.z, mesh.ry, slideDamp)) {
					// resolve may call pointInsideCount, which moves the shared cursor, so the box
					// is fetched again.
					pth = pathNodes.get(i);
					if (pth.type == 2) {
						// Steps only raise the height, and a hit does not restart the scan.
						if (resy + py > mesh.y) {
							mesh.y = resy + py;
						}
					} else {
						mesh.x = resx;
						mesh.y = resy + py;
						mesh.z = resz;
						// Recording the result makes the next pass slide from it and may switch
						// cpth.
						storeOldXZ(mesh.x, mesh.z);
						passes++;
						// The limit is five passes, or two once a walkable border was crossed.
						// hardx/hardz were just set by storeOldXZ, so this stops at the position
						// just applied.
						if (passes > 4 || (outBounds == 1 && passes > 1)) {
							mesh.x = hardx;
							mesh.z = hardz;
							storeOldXZ(mesh.x, mesh.z);
							return;
						}
						// The loop increment makes this 0, so every box is checked again against
						// the corrected position.
						i = -1;
					}
				}
			}
		}
	}

	/**
	 * Same steps as resolveMesh, applied to a Node.
	 */
	public static void resolveNode(Node node, float r, float slideDamp, float py, int area) {
		radius = r;
		pradius = radius * 1.2f;

		passes = 0;
		didCollide = 0;
		collideXDir = 0;
		collideZDir = 0;
		onSurfaceType = 0;

		if (Scene.area_cnt <= 1 || area <= -1) {
			if (gotFloor == 1) {
				node.y = floory + py;
			}
		} else {
			node.y = Scene.areaFloor[area] + py;
			floory = Scene.areaFloor[area];
			gotFloor = 1;
		}
		if (enforcePaths == 1 && !pointInsideAny(node.x, node.z)) {
			getContainingPath(oldx, oldz);
		}
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.enabled != 0) {
				if (pth.resolve(node.x, node.y - py, node.z, node.ry, slideDamp)) {
					pth = pathNodes.get(i);
					if (pth.type == 2) {
						if (resy + py > node.y) {
							node.y = resy + py;
						}
					} else {
						node.x = resx;
						node.y = resy + py;
						node.z = resz;
						storeOldXZ(node.x, node.z);
						passes++;
						if (passes > 4 || (outBounds == 1 && passes > 1)) {
							node.x = hardx;
							node.z = hardz;
							storeOldXZ(node.x, node.z);
							return;
						}
						i = -1;
					}
				}
			}
		}
	}

	/**
	 * Same steps as resolveMesh, applied to the camera fields in Scene.
	 */
	public static void resolveCamera(float r, float slideDamp, float py, int area) {
		radius = r;
		pradius = radius * 1.2f;

		passes = 0;
		didCollide = 0;
		collideXDir = 0;
		collideZDir = 0;
		onSurfaceType = 0;

		if (Scene.area_cnt <= 1 || area <= -1) {
			if (gotFloor == 1) {
				Scene.camy = floory + py;
			}
		} else {
			Scene.camy = Scene.areaFloor[area] + py;
			floory = Scene.areaFloor[area];
			gotFloor = 1;
		}
		if (enforcePaths == 1 && !pointInsideAny(Scene.camx, Scene.camz)) {
			getContainingPath(oldx, oldz); // Find the path containing the last valid position
		}
		for (int i = 0; i < pathNodes.size(); i++) {
			pth = pathNodes.get(i);
			if (pth.enabled != 0) {
				if (pth.resolve(Scene.camx, Scene.camy - py, Scene.camz, Scene.camry, slideDamp)) {
					pth = pathNodes.get(i);
					if (pth.type == 2) {
						if (resy + py > Scene.camy) {
							Scene.camy = resy + py;
						}
					} else {
						Scene.camx = resx;
						Scene.camy = resy + py;
						Scene.camz = resz;
						storeOldXZ(Scene.camx, Scene.camz);
						passes++;
						if (passes > 4 || (outBounds == 1 && passes > 1)) {
							Scene.camx = hardx;
							Scene.camz = hardz;
							storeOldXZ(Scene.camx, Scene.camz);
							return;
						}
						i = -1;
					}
				}
			}
		}
	}

	/**
	 * Records a resolved position as both the revert point and the hard fallback.
	 */
	public static void storeOldXZ(float x, float z) {
		// Runs first so cpth follows the position into any walkable box that holds it.
		getContainingPath(x, z);
		oldx = x;
		oldz = z;
		hardx = x;
		hardz = z;
	}

}
