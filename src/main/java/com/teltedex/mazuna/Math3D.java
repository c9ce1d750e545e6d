package com.teltedex.mazuna;

import java.util.Random;

public class Math3D{
	public static Paths pickedCollider;
	private static float alpha;
	private static float beta;
	public static float transX, transY, transZ;//Result of moveZ.
	private static float deltaX, deltaY, deltaZ;//distance
	public static Random rand = new Random();
	private static float lambda1, lambda2, lambda3, determinant;
	private static float gamma;
	public static float[] pointFromAngle2D = new float[2];
	public static float[] crossProduct = new float[3];
	public static float normX,normY,normZ;//Contains the result of normalize.
	public static float pickX, pickY, pickZ;
	public static final double DEG_TO_RAD = 0.017453292519943295d;
	public static final double PI2 = 6.283185307179586d;
	private static float minx;
	private static float maxx;
	private static float miny;
	private static float maxy;

	public static int randInt(int min, int max){
		int range = (max - min);
		// nextInt excludes its bound, so max is never returned: min 2, max 5 gives 2, 3 or 4. max
		// must exceed min or nextInt throws.
		int randomInteger = min + rand.nextInt(range);
		return randomInteger;
	}

	public static float randFloat(float min, float max){
		float range = (max - min);
		// The result lies in [min, max); max itself is never produced.
		float randomFloat = min + ((float)Math.random() * range);
		return randomFloat;
	}

	/**
	 * Compares two floats using relative error.
	 * 
	 * @param a
	 * @param b
	 * @param epsilon
	 * @return
	 */
	public static boolean nearlyEqual(float a, float b, float epsilon) {
		final float absA = Math.abs(a);
		final float absB = Math.abs(b);
		final float diff = Math.abs(a - b);
		if (a == b) { // shortcut, handles infinities
			return true;
		} else if (a == 0 || b == 0 || diff < Float.MIN_NORMAL) {
			// a or b is zero or both are extremely close to it
			// relative error is less meaningful here
			return diff < (epsilon * Float.MIN_NORMAL);
		} else { // use relative error
			// Capping the sum at Float.MAX_VALUE keeps two huge inputs from adding to infinity,
			// which would turn every relative error into zero.
			return (diff / Math.min(absA + absB, Float.MAX_VALUE)) < epsilon;
		}
	}

	/**
	 * Returns the length of an xyz vector.
	 * 
	 * @param ax
	 * @param ay
	 * @param az
	 * @return
	 */
	public static float length(float ax, float ay, float az){
		float len = (float) Math.sqrt((ax * ax) + (ay * ay) + (az * az));

		return len;
	}

	/**
	 * Normalise x,y,z.
	 * 
	 * @param ax
	 * @param ay
	 * @param az
	 */
	public static void normalize(float ax, float ay, float az){
		float len = length(ax, ay, az);
		// A zero-length vector divides 0 by 0, so all three results become NaN.
		normX = ax / len;
		normY = ay / len;
		normZ = az / len;
	}

	/**
	 * Performs a cross product calculation between two vector3 elements.
	 * The result is stored in crossProduct[].
	 * 
	 * @param ax
	 * @param ay
	 * @param az
	 * @param bx
	 * @param by
	 * @param bz
	 */
	public static void crossProduct( float ax, float ay, float az, float bx, float by, float bz ){
		float[] a= new float[3];
		float[] b= new float[3];
		//Put the floats into array elements.
		a[0]=ax;
		a[1]=ay;
		a[2]=az;

		b[0]=bx;
		b[1]=by;
		b[2]=bz;

		//Perform the crossproduct calculation to find the normal vector.
		crossProduct[0] = a[1] * b[2] - b[1] * a[2];
		crossProduct[1] = a[2] * b[0] - b[2] * a[0];
		crossProduct[2] = a[0] * b[1] - b[0] * a[1];
	}

	/**
	 * gets distance between two sets of 3d coords
	 * @param ax
	 * @param ay
	 * @param az
	 * @param bx
	 * @param by
	 * @param bz
	 * @return
	 */
	public static float distance(float ax, float ay, float az, float bx, float by, float bz){
		// The deltas are kept in static fields, so each call replaces the previous call's values.
		deltaX = ax - bx;
		deltaY = ay - by;
		deltaZ = az - bz;
		float len = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ));

		return len;
	}
	
	/**
	 * Gets 2D distance ignoring Y axis.
	 * @param ax
	 * @param az
	 * @param bx
	 * @param bz
	 * @return
	 */
	public static float distance(float ax, float az, float bx, float bz){
		deltaX = ax - bx;
		deltaZ = az - bz;
		float len = (float) Math.sqrt((deltaX * deltaX) + (deltaZ * deltaZ));

		return len;
	}

	/**
	 * Returns angle between 2 xy coordinate points
	 * 
	 * Returns angle in degrees if isDegrees is true.
	 * 
	 * @param ax	Origin point x.
	 * @param ay	Origin point Y
	 * @param bx	Target point x.
	 * @param by	Target point y.
	 * @param isDegrees		Set to true to return angle in degrees.
	 * @return
	 */
	public static float getAngleFromPoint2D(float ax, float ay, float bx, float by, boolean isDegrees){
		float angle;

		angle = (float) Math.atan2(( by - ay) , ( bx - ax) );

		//Return angle in degrees instead of radians
		if (isDegrees){
			angle= (float) Math.toDegrees( angle );
		}

		return angle;

	}

	/**
	 * Loads a vector to pointFromAngle2D[] that specifies the end point of a vector with
	 * the given start point, length and angle.
	 * 
	 * @param sx			Start x.
	 * @param sy			start y.
	 * @param angle			Angle to get coordinates from.
	 * @param length		Length to place the coordinate from start point.
	 * @param isDegrees		Set to true to treat angle as degrees.
	 */
	public static void getPointFromAngle2D(float sx, float sy, float angle, float length, boolean isDegrees){
		float tx,ty;

		if (isDegrees == true){
			angle= (float) Math.toRadians(angle);
		}

		tx=(float) Math.cos(angle)*length;
		ty=(float) Math.sin(angle)*length;

		pointFromAngle2D[0]=sx+tx;
		pointFromAngle2D[1]=sy+ty;
	}

	/**
	 * Rounds ax to the nearest multiple of snapWidth.
	 * 
	 * @param ax
	 * @param snapWidth
	 */
	public static float snapToGrid(float ax, float snapWidth){
		float alignX;
		float amount=snapWidth;

		// Example: ax 7, width 5 gives round(1.4) = 1, so 5.
		alignX=(float) Math.round(ax / amount) * amount;

		return alignX;
	}
	
	public static float snapToGridFloor(float ax, float snapWidth){
		float alignX;
		float amount=snapWidth;

		// Floor rounds toward negative infinity, not toward zero: ax -3 with width 5 gives
		// floor(-0.6) = -1, so -5.
		alignX=(float) Math.floor((double) ax / (double) amount) * amount;

		return alignX;
	}
	
	/**
	 * move entity on my z-axis
	 * @param xx
	 * @param yy
	 * @param zz
	 * @param pitch
	 * @param yaw
	 * @param amount
	 */
	public static void moveZ( float xx, float yy, float zz, float pitch, float yaw, float amount){
		//pitch and yaw are given in degrees.
		transX = xx - amount * (float) Math.sin(yaw * DEG_TO_RAD);
		transZ = zz - amount * (float) Math.cos(yaw * DEG_TO_RAD);
		transY = yy - amount * (float) Math.sin(pitch * DEG_TO_RAD);
	}

	/**
	 * Barycentric interpolation of the y value at posx,posz within a triangle.
	 * @param p1x
	 * @param p1y
	 * @param p1z
	 * @param p2x
	 * @param p2y
	 * @param p2z
	 * @param p3x
	 * @param p3y
	 * @param p3z
	 * @param posx
	 * @param posz
	 * @return
	 */
	private static float barryCentric( float p1x, float p1y, float p1z, float p2x, float p2y, float p2z, float p3x, float p3y, float p3z, float posx, float posz ) {
		// The determinant is zero when the corners are collinear in the XZ plane, which makes both
		// lambdas infinite or NaN. The three lambdas always sum to 1.
		determinant = (p2z - p3z) * (p1x - p3x) + (p3x - p2x) * (p1z - p3z);
		lambda1 = ((p2z - p3z) * (posx - p3x) + (p3x - p2x) * (posz - p3z)) / determinant;
		lambda2 = ((p3z - p1z) * (posx - p3x) + (p1x - p3x) * (posz - p3z)) / determinant;
		lambda3 = 1.0f - lambda1 - lambda2;
		return lambda1 * p1y + lambda2 * p2y + lambda3 * p3y;
	}

	/**
	 * Checks if a point is inside the bounding box of a triangle.
	 * This is less accurate than pointInTriangle.
	 * @param px point x
	 * @param py point y
	 * @param p1x Triangle corner p1x
	 * @param p1y Triangle corner p1y
	 * @param p2x Triangle corner p2x
	 * @param p2y Triangle corner p2y
	 * @param p3x Triangle corner p3x
	 * @param p3y Triangle corner p3y
	 * @return True if point inside the triangle's bounding box.
	 */
	private static boolean pointInTriangleFast (float px, float py, float p1x, float p1y, float p2x, float p2y, float p3x, float p3y) {
		// The sentinels only bound the box correctly while every corner lies within ±99999.
		minx=99999;
		maxx=-99999;
		miny=99999;
		maxy=-99999;
		//Find the min,max for each xy coord.
		if (p1x < minx) minx = p1x;
	    if (p1x > maxx) maxx = p1x;		
		if (p1y < miny) miny = p1y;
	    if (p1y > maxy) maxy = p1y;
	    if (p2x < minx) minx = p2x;
	    if (p2x > maxx) maxx = p2x;		
		if (p2y < miny) miny = p2y;
	    if (p2y > maxy) maxy = p2y;
	    if (p3x < minx) minx = p3x;
	    if (p3x > maxx) maxx = p3x;		
		if (p3y < miny) miny = p3y;
	    if (p3y > maxy) maxy = p3y;
	    
	    return px >= minx && px <= maxx && py >= miny && py <= maxy;
	} 
	
	/**
	 * Checks if a point is inside a triangle.
	 * @param px point x
	 * @param py point y
	 * @param p1x Triangle corner p1x
	 * @param p1y Triangle corner p1y
	 * @param p2x Triangle corner p2x
	 * @param p2y Triangle corner p2y
	 * @param p3x Triangle corner p3x
	 * @param p3y Triangle corner p3y
	 * @return True if point inside the triangle.
	 */
	private static boolean pointInTriangle( float px, float py, float p1x, float p1y, float p2x, float p2y, float p3x, float p3y ) {
		// This cheap bounding-box rejection runs before the divisions below.
		if (px<p1x && px<p2x && px<p3x) return false;
		if (px>p1x && px>p2x && px>p3x) return false;
		if (py<p1y && py<p2y && py<p3y) return false;
		if (py>p1y && py>p2y && py>p3y) return false;

		// alpha and beta share one denominator. A value of exactly 0 is accepted, so points on an
		// edge count as inside.
		alpha = ((p2y - p3y)*(px - p3x) + (p3x - p2x)*(py - p3y)) / 
		 ((p2y - p3y)*(p1x - p3x) + (p3x - p2x)*(p1y - p3y));
		if (alpha<0) return false;
		beta = ((p3y - p1y)*(px - p3x) + (p1x - p3x)*(py - p3y)) / 
		 ((p2y - p3y)*(p1x - p3x) + (p3x - p2x)*(p1y - p3y));
		if (beta<0) return false;
		gamma = 1.0f - alpha - beta;  
		if (gamma<0) return false; 
		return true;
		
	}
	
	/**
	 * Checks if a ray from the camera reaches the bounds of a mesh.
	 * 
	 * @param myEntity		Mesh to test the ray against.
	 * @param stepLength	Check collision point this often.
	 * @param rayRange		Max range to check ray collision.
	 * @return		True if ray reaches the mesh bounds, else false.
	 */
	public static boolean cameraPick( Mesh myEntity, float stepLength, float rayRange ) {
		pickedCollider = null;
		float camx=Scene.camx;
		float camy=Scene.camy;
		float camz=Scene.camz;
		float camrx=Scene.camrx;
		float camry=Scene.camry;
		
		//Current end point of the ray.
		pickX=camx;
		pickY=camy;
		pickZ=camz;		
		
		// The ray marches from the camera in fixed steps until it reaches rayRange.
		float distMoved=0;
		while (distMoved < rayRange){
			moveZ(camx, camy, camz, camrx, camry, stepLength);
			camx=transX;
			camy=transY;
			camz=transZ;
			
			//Current end point of the ray.
			pickX=camx;
			pickY=camy;
			pickZ=camz;
			
			distMoved = distance(Scene.camx,Scene.camy, Scene.camz, camx, camy, camz);
			// Once a step leaves every layer-0 area in XZ, the pick fails without further steps.
			if ( Paths.pointInsideAny(0, camx, camz) == false ) return false;
			//A collider blocks the ray.
			if ( Paths.pointInsideAny(1, camx, camy, camz) == true ) {
				pickedCollider=Paths.pth;
				break;
			}
			// bounds holds min/max offsets from the mesh position in the order x, x, y, y, z, z.
			// The comparisons are strict, so a point lying exactly on a face does not count.
			if (camx>myEntity.x + myEntity.bounds[0]){
				if (camx< myEntity.x + myEntity.bounds[1]){
					if (camy> myEntity.y + myEntity.bounds[2]){
						if (camy  < myEntity.y + myEntity.bounds[3]){
							if (camz> myEntity.z + myEntity.bounds[4]){
								if (camz  < myEntity.z + myEntity.bounds[5] ){
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks if a ray from the camera intersects with a collider.
	 * @param stepLength
	 * @param rayRange
	 * @return
	 */
	public static boolean cameraPick( float stepLength, float rayRange ) {
		pickedCollider=null;
		
		float camx=Scene.camx;
		float camy=Scene.camy;
		float camz=Scene.camz;
		float camrx=Scene.camrx;
		float camry=Scene.camry;
		
		//Current end point of the ray.
		pickX=camx;
		pickY=camy;
		pickZ=camz;
		
		float distMoved=0;
		// Unlike the mesh overload, a collider hit here means success. pickX/Y/Z keep the last
		// step's point whatever the outcome.
		while (distMoved < rayRange){
			moveZ(camx, camy, camz, camrx, camry, stepLength);
			camx=transX;
			camy=transY;
			camz=transZ;
			
			//Current end point of the ray.
			pickX=camx;
			pickY=camy;
			pickZ=camz;
			
			distMoved = distance(Scene.camx,Scene.camy, Scene.camz, camx, camy, camz);
			if ( Paths.pointInsideAny(0, camx, camz) == false ) return false;
			if ( Paths.pointInsideAny(1, camx, camy, camz) == true ){
				pickedCollider=Paths.pth;
				return true; 
			}
		}
		return false;
	}

	/**
	 * Clamps value between upper and lower.
	 * 
	 * @param val
	 * @param lower
	 * @param upper
	 * @return
	 */
	public static float clamp(float val, float lower, float upper) {
		if ( val > upper ) return upper;
		else if ( val < lower ) return lower;
		return val;   
	}

	/**
	 * Gets dot product between two vectors.
	 * 
	 * @param x1
	 * @param y1
	 * @param z1
	 * @param x2
	 * @param y2
	 * @param z2
	 * @return
	 */
	public static float dotProduct(float x1, float y1, float z1, float x2, float y2, float z2) {
		return x1 * x2 + y1 * y2 + z1 * z2;
	}

	public static float max(float a, float b) {
		return a > b ? a : b;
	}

	public static float min(float a, float b) {
		return a < b ? a : b;
	}
	
	/**
	 * Wraps angle between -180 to 180
	 * @param amount x-angle
	 * @return
	 */
	public static float wrapAngle(float amount){
		float newAngle;

		// Java % keeps the sign of the dividend, and adding 360 lifts negative inputs first.
		// Example: -90 gives 270, which then becomes -90. The result stays within -180..180 only
		// for inputs of -540 and above.
		newAngle=(amount +360)%360;
		if(newAngle > 180) newAngle-=360;

		return newAngle;
	}
	
	/**
	 * Shifts ax by 2*lx once if it lies outside -lx to lx.
	 * @param ax value to wrap.
	 * @param lx limit.
	 * @return
	 */
	public static float wrapValue(float ax, float lx){

		// The shift is a whole period, 2*lx: ax 5 with lx 3 gives -1. An input far outside the
		// limit is shifted only once.
		if (ax > lx) ax-=2*lx;
		else if (ax < -lx) ax+=2*lx;

		return ax;
	}

}
