package com.teltedex.mazuna;

/**
 * Position, plus rotation in degrees. ix..jz hold intermediate results and are overwritten by
 * pointAt, distance and the turn methods. ff is static and shared by every Node.
 */
public class Node {

	public float x;
	public float y;
	public float z;
	public float rx;
	public float ry;
	public float rz;
	public String name;
	public int persist;
	public int area;
	private static final double DEG_TO_RAD = 0.017453292519943295769236907684886;
	public float jx;
	public float ix;
	public float iy;
	public float iz;
	public float jy;
	public float jz;
	public static float ff;

	public Node(String name) {
		this.name = name;
		this.x = 0;
		this.y = 0;
		this.z = 0;
		this.rx = 0;
		this.ry = 0;
		this.rz = 0;
		this.area = -1;
		this.persist = 0;

	}

	public void setPersistent(int isPersistent) {
		this.persist = isPersistent;
	}

	public void setArea(int area) {
		this.area = area;
	}

	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setRotation(float xr, float yr, float zr) {
		this.rx = xr;
		this.ry = yr;
		this.rz = zr;
	}

	public void translate(float ax, float ay, float az) {
		this.x = this.x + ax;
		this.y = this.y + ay;
		this.z = this.z + az;
	}

	public void moveX(float amount) {
		// Sideways move, 90 degrees off the heading.
		this.x -= (float) Math.sin(DEG_TO_RAD * (this.ry + 90)) * amount;
		this.z -= (float) Math.cos(DEG_TO_RAD * (this.ry + 90)) * amount;
	}

	public void moveY(float amount) {
		this.y += (float) Math.cos(DEG_TO_RAD * (this.rx)) * amount;
	}

	/**
	 * At ry = 0 this moves towards -z, and at ry = 90 towards -x. Pitch adds a y component without
	 * shortening the horizontal one, so at rx = 45 one unit moves about 1.22 in total.
	 */
	public void moveZ(float amount) {
		this.x -= (float) Math.sin(DEG_TO_RAD * this.ry) * amount;
		this.z -= (float) Math.cos(DEG_TO_RAD * this.ry) * amount;
		this.y -= (float) Math.sin(DEG_TO_RAD * this.rx) * amount;
	}

	public void moveZFlat(float amount) {
		this.x -= (float) Math.sin(DEG_TO_RAD * this.ry) * amount;
		this.z -= (float) Math.cos(DEG_TO_RAD * this.ry) * amount;
	}

	public void rotate(float ax, float ay, float az) {
		// Java % keeps the sign, so results stay within -360..360 and negative angles stay
		// negative.
		this.rx = (this.rx + ax) % 360;
		this.ry = (this.ry + ay) % 360;
		this.rz = (this.rz + az) % 360;
	}

	public void pointAt(Mesh subject, float alignment) {
		this.ix = subject.x - this.x;
		this.iy = subject.y - this.y;
		this.iz = subject.z - this.z;

		this.jx = (float) Math.sqrt(ix * ix + iz * iz);// in 2d
		this.jy = (float) Math.atan2(this.iy, this.jx);
		// Yaw is measured from +z toward +x: a target at (+1, 0, +1) relative gives ry = 45.
		this.jz = (float) Math.atan2(this.ix, this.iz); // in 2d

		rx = (float) Math.toDegrees(-jy);
		ry = (float) Math.toDegrees(jz);
		// alignment is taken in radians, although rx and ry end up in degrees.
		rz = (float) Math.toDegrees(alignment);
	}

	public void pointAt(Node subject, float alignment) {
		this.ix = subject.x - this.x;
		this.iy = subject.y - this.y;
		this.iz = subject.z - this.z;

		this.jx = (float) Math.sqrt(ix * ix + iz * iz);// in 2d
		this.jy = (float) Math.atan2(this.iy, this.jx);
		this.jz = (float) Math.atan2(this.ix, this.iz); // in 2d

		rx = (float) Math.toDegrees(-jy);
		ry = (float) Math.toDegrees(jz);
		rz = (float) Math.toDegrees(alignment);
	}

	public void pointAt(float xPos, float yPos, float zPos, float alignment) {
		this.ix = xPos - this.x;
		this.iy = yPos - this.y;
		this.iz = zPos - this.z;

		this.jx = (float) Math.sqrt(ix * ix + iz * iz);// in 2d
		this.jy = (float) Math.atan2(this.iy, this.jx);
		this.jz = (float) Math.atan2(this.ix, this.iz); // in 2d

		rx = (float) Math.toDegrees(-jy);
		ry = (float) Math.toDegrees(jz);
		rz = (float) Math.toDegrees(alignment);
	}

	public void setName(String name) {
		this.name = name;
	}

	public float distance(float x2, float y2, float z2) {
		this.ix = x2 - this.x;
		this.iy = y2 - this.y;
		this.iz = z2 - this.z;
		return (float) Math.sqrt(ix * ix + this.iy * iy + this.iz * iz);

	}

	public float distance(float x2, float z2) {
		this.ix = x2 - this.x;
		this.iz = z2 - this.z;
		return (float) Math.sqrt(ix * ix + this.iz * iz);
	}

	/**
	 * Also rewrites ry into -180..180 and the scratch fields. Targets more than 180 degrees from
	 * the heading are measured the other way round, so the result runs from 0 to 180: ry 0 and a
	 * target yaw of 175 gives 175.
	 */
	public float angleDistance(float x2, float z2) {// compute angle I am facing
		// normalise own heading to the -180..180 range
		this.ry = (this.ry + 360) % 360;
		if (this.ry > 180) {
			this.ry -= 360;
			}
		// how much to look left/right?
		this.ix = x2 - x;
		this.iz = z2 - z;
		jz = (float) Math.atan2(ix, iz); // in 2d
		// yaw in degrees
		ff = (float) Math.toDegrees(jz);
		ff = (ff + 360) % 360;
		if (ff > 180) {
			ff -= 360;
		}

		// is it more than 180 away? Go the other way
		if (ff > this.ry + 180) {
			ff -= 360;
		} else if (ff < this.ry - 180) {
			ff += 360;
		}
		if (ff > this.ry) {
			return ff - this.ry;
		} else {
			return this.ry - ff;
		}
	}
	
	/**
	 * Returns 1 when increasing ry turns toward the target by the same rule as angleDistance.
	 * Otherwise it returns -1, including when already facing the target.
	 */
	public int shortestTurnTo(float x2, float z2){
		this.ry = (this.ry + 360) % 360;
		if (this.ry > 180) {
			this.ry -= 360;
			}
		// how much to look left/right?
		this.ix = x2 - x;
		this.iz = z2 - z;
		jz = (float) Math.atan2(ix, iz); // in 2d
		// yaw in degrees
		ff = (float) Math.toDegrees(jz);
		ff = (ff + 360) % 360;
		if (ff > 180) {
			ff -= 360;
		}

		// is it more than 180 away? Go the other way
		if (ff > this.ry + 180) {
			ff -= 360;
		} else if (ff < this.ry - 180) {
			ff += 360;
		}
		if (ff>this.ry) {
			return 1;// angle will be increased
		} else {
			return -1;
		}
		
	}

}
