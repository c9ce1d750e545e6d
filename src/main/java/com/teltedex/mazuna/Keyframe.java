/*
 * Holds one body mesh's target position and rotation at one frame of one sequence under a root
 * mesh; Animation matches entries by root, seq and frame.
 */
package com.teltedex.mazuna;

public class Keyframe {
	public Mesh root;
	public Mesh body;
	public int seq;
	public int frame;
	public float x;
	public float y;
	public float z;
	public float rx;
	public float ry;
	public float rz;

	public Keyframe(Mesh proot, Mesh pbody, int pseq, int pframe, float px, float py, float pz, float prx, float pry, float prz) {
		root = proot;
		body = pbody;
		seq = pseq;
		frame = pframe;
		x = px;
		y = py;
		z = pz;
		rx = prx;
		ry = pry;
		rz = prz;
	}
}
