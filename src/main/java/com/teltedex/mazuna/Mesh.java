/*
 * Holds one drawable object: a list of MeshBuffers, each with vertex arrays and a Material,
 * optional MorphBuffers used as animation keyframes, a transform (position, rotation in degrees,
 * scale) and render flags. Builders such as makeQuad register the mesh with Scene.addMesh, fill
 * buffers, call finish on each buffer and then calcBounds. Most editing methods loop over the
 * first meshbuffer_cnt buffers, change their Material or vertex arrays in place and call a finish
 * variant to push the change. Morph playback copies or blends keyframe data into buffer 0 only.
 * Static scratch fields (mb0, the temp floats, pmat, the rotation matrices) are shared by every
 * Mesh, so each call overwrites what the last call left there.
 */
package com.teltedex.mazuna;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class Mesh {
	
	/**
	 * Pi divided by 180; the move methods use it to turn degree angles into the radians that
	 * Math.sin and Math.cos expect.
	 */
	private static final double DEG_TO_RAD = 0.017453292519943295;
	/**
	 * In setQuadFrame, when inset is true, each edge of the chosen cell moves inward by this many
	 * UV units.
	 */
	private static final float pixelInset = 0.001953125f;
	/**
	 * Layout is [minX, maxX, minY, maxY, minZ, maxZ], written by calcBounds or
	 * calcTransformedBounds.
	 */
	public float[] bounds;
	/**
	 * Centre of the bounds box and 0.55 times its diagonal, both set together with bounds.
	 */
	public float cx,cy,cz,cullRadius;
	/**
	 * Written only by setAbsolutePosition and updateAbsolutePosition, as a copy of x, y, z.
	 */
	public float abx,aby,abz;
	/**
	 * Taken from the static maxindex counter in the constructor and passed to every MeshBuffer and
	 * MorphBuffer this mesh creates.
	 */
	public int index;
	public Mesh parent; //parent mesh, null if none
	/**
	 * Cursor used by getParentTransform while it climbs the parent chain.
	 */
	private Mesh par;
	public int ownsMeshBuffers; //0 if the mesh buffers are shared with another mesh
	public int ownsMorphBuffers; //0 if the morph buffers are shared with another mesh
	/**
	 * Set to 1 on the source by duplicate when it owns its buffers; burnStaticLights then refuses
	 * to edit them.
	 */
	public int dependentMeshbuffers;
	public int dependentMorphbuffers;
	public int hasTransparency;
	public float x,y,z,rx,ry,rz,sx,sy,sz; //position, rotation and scale
	/**
	 * Shared by every Mesh; pointAt, distance, isOnCamera and the bounds methods all overwrite
	 * them.
	 */
	private static float tempX,tempY,tempZ,distance,angle,angleY;
	public float rx0,ry0,rz0,rx1,ry1,rz1;
	/**
	 * x2d and y2d hold the screen position given to setPosition2D.
	 */
	public float x0,y0,z0,x1,y1,z1,x2d,y2d;
	public float[] color_diffuse;
	public int drawn;
	public int prep;
	public String name; //Name of Mesh or Group
	public String filename;
	public String parentName; //name of the parent mesh within its group, "" if none
	public int area; //-1 if not bound to an area
	public int distcull; //distance culling flag
	public float cullDist; //see distcull;
	public int frustumCull; //view frustum cull
	public int visible; //if 0 then not visible
	public int persist;
	public int batched;
	public int align2D; //overlay align
	public int depthFunc; //depth function
	public boolean depthMask,overrideDepthMask,depthTest,overrideDepthTest;
	public boolean noScroll2D;
	public int color_override; //see if color has been overriden
	public int texture_override; //see if texture has been overriden
	public Texture ovr_Texture; //Texture set by overrideTexture
	public int drawLayer;
	public int morphbuffer_cnt; //number of morphbuffers (animation keyframes)
	public int meshbuffer_cnt; //number of meshbuffers
	public ArrayList<MeshBuffer> mbuffers;
	public ArrayList<MorphBuffer> mobuffers;
	public int lerpfr0,lerpfr1; //lerp frame for morph animation
	public Animation anim; //animation state
	/**
	 * Set only inside setMorphLerpFrame and reset to null before it returns.
	 */
	private static MorphBuffer morphFrameA,morphFrameB;
	/**
	 * Used only by the fixRotationGeometry methods; the other rotating methods write into
	 * MyGLRenderer.mRotationMatrix.
	 */
	private static final float[] mRotationMatrix = new float[16];
	/**
	 * Output of getParentTransform and getInstanceTransform; it holds only the latest call's
	 * result.
	 */
	public static float pmat[]=new float[16];
	/**
	 * Copy of pmat used as the input of Matrix.multiplyMM, whose result is undefined when the
	 * output array overlaps an input.
	 */
	private static float[] scratch = new float[16];
	
	/**
	 * Each constructed mesh takes the current maxindex and then increments it, so indices run 0,
	 * 1, 2 in creation order. mobuffers is left null here, so it must be assigned, for example by
	 * borrowMorphBuffersFrom, before addMorphBuffer is called.
	 */
	public Mesh(String name, String filename) {
		bounds= new float[6];
		this.name=name;
		this.filename=filename;
		parentName="";
		index=maxindex;
		parent=null;
		visible=1;
		persist=0;
		batched=0;
		ownsMeshBuffers=1;
		dependentMeshbuffers=0;
		ownsMorphBuffers=0;
		dependentMorphbuffers=0;
		hasTransparency=0;	
		x=0;
		y=0;
		z=0;
		rx=0;
		ry=0;
		rz=0;
		sx=1;
		sy=1;
		sz=1;
		color_diffuse = new float[4];
		color_override=0;
		// -1 is the starting value of texture_override; overrideTexture replaces it.
		texture_override=-1;
		ovr_Texture=null;
		meshbuffer_cnt=0;
		mbuffers = new ArrayList<MeshBuffer>();
		morphbuffer_cnt=0;
		area=-1;
		// Default depth state: LEQUAL test with writes on. The override flags stay false until
		// setDepthMask or setDepthTest is called.
		depthFunc=GLES20.GL_LEQUAL;
		depthMask=true;
		overrideDepthMask=false;
		depthTest=true;
		overrideDepthTest=false;
		
		
		noScroll2D=false;
		frustumCull=1;  //frustum culling enabled
		drawLayer=0;
		
		maxindex++;
		
	}

	/**
	 * Builds a single-buffer quad spanning x from 0 to radius and y from -radius/2 to +radius/2,
	 * so its left edge sits at the origin. For radius 64 the corners are (0,32), (64,32), (64,-32)
	 * and (0,-32). It ends hidden, persistent, without depth writes, with frustum culling off and
	 * placed at screen position (0,0).
	 */
	public static Mesh makeQuad(Material mt, float radius) {
		Mesh quad = Scene.addMesh("Quad2D","_Quad2D");
		quad.setHasTransparency(1);

		MeshBuffer mb0 = quad.addMeshBuffer(0);
		mb0.material=mt;
		mb0.hasNormals=0;
		mb0.hasUV2=0;
		mb0.initVertices(4);
		mb0.initTriangles(2);

		// Draw made from 2 triangles
		// 1. top left, top right, bottom right
		// 2. top left, bottom right, bottom left

		//TL
		float p=radius*0.5f;
		// Every corner gets the same normal, facing -z.
		float nx=0,ny=0,nz=-1;
		float u=0.0f,v=0.0f;
		// Corners go in the order top-left, top-right, bottom-right, bottom-left, with UVs (0,0),
		// (1,0), (1,1), (0,1). setQuadFrame writes uvs[0..7] by this order.
		mb0.addVertex(0, +p, 0.f,   nx, ny, nz,   u, v,    0,0);
		u=1.0f;v=0.0f;
		mb0.addVertex(     radius, +p, 0.f,   nx, ny, nz,   u, v,    0,0);
		u=1.0f;v=1.0f;
		mb0.addVertex(     radius, -p, 0.f,   nx, ny, nz,   u, v,    0,0);
		u=0.0f;v=1.0f;
		mb0.addVertex(0, -p, 0.f,   nx, ny, nz,   u, v,    0,0);

		mb0.addTriangle(0,1,2);
		mb0.addTriangle(0,2,3);

		mb0.finish();
		// Bounds must be measured after the vertices are filled, because calcBounds reads
		// mb0.vertices.
		quad.calcBounds();
		quad.setPersistent(1);
		quad.setVisible(0);
		quad.setDepthMask(false);
		quad.setArea(-1);
		quad.enableFrustumCulling(0);
		// setPosition2D runs after the scale is final, since it divides by sx and sy. It also
		// turns on align2D.
		quad.setPosition2D(0, 0);
		return quad;

	}

	/**
	 * Picks one cell of a sprite sheet laid out as framesPerRow by framesPerRow cells, with cell
	 * size spx = 1/framesPerRow on both axes. Example: framesPerRow 4 and frame 6 give spx 0.25,
	 * x0 = 1.5 % 1 = 0.5 and y0 = floor(1.5) × 0.25 = 0.25, so u runs 0.5 to 0.75 and v runs 0.25
	 * to 0.5. Only buffer 0 is changed, and it must have the four-corner layout of makeQuad.
	 */
	public void setQuadFrame(int frame, int framesPerRow,boolean flipX,boolean inset) {
		// A mesh with no buffers is left untouched.
		if(mbuffers==null) { return;}
		if(mbuffers.size()<1) { return;}
		MeshBuffer mb0= mbuffers.get(0);
		float pixInset=pixelInset;
		if(!inset) {
			pixInset=0;
		}
		float spx=1.0f/framesPerRow;
		float x0=(frame*spx)%1.0f;
		float y0=(float)(Math.floor((float)frame/framesPerRow)*spx);
		// Flipping swaps which u goes on the left corners (0 and 3) and which on the right corners
		// (1 and 2), mirroring the image horizontally.
		if(flipX){
			mb0.uvs[2]= x0+pixInset;
			mb0.uvs[0]= x0+spx-pixInset;
			mb0.uvs[6]= x0+spx-pixInset; 
			mb0.uvs[4]= x0+pixInset; 
		} else {
			mb0.uvs[0]= x0+pixInset;
			mb0.uvs[2]= x0+spx-pixInset;
			mb0.uvs[4]= x0+spx-pixInset; 
			mb0.uvs[6]= x0+pixInset; 
		}
		// The top corners take the cell's top v and the bottom corners its bottom v, whether or
		// not the image is flipped.
		mb0.uvs[1]= y0+pixInset; 
		mb0.uvs[3]= y0+pixInset; 
		mb0.uvs[5]= y0+spx-pixInset; 
		mb0.uvs[7]= y0+spx-pixInset; 
		// Only the UV data is pushed again; vertices and normals stay as they were.
		mb0.finishUVsOnly();
		

	}

	/**
	 * The new buffer's id is meshbuffer_cnt before the increment, so ids run 0, 1, 2 as long as
	 * the count matches the list size. The buffer just appended is returned.
	 */
	public MeshBuffer addMeshBuffer(int material_index) {
		mbuffers.add(new MeshBuffer(index,meshbuffer_cnt,material_index));
		meshbuffer_cnt++;
		return mbuffers.get(mbuffers.size()-1);
	}
	
	/**
	 * Appends a keyframe buffer tagged with sequence and frame id; setMorphKeyframe and
	 * setMorphLerpFrame look buffers up by these tags.
	 */
	public MorphBuffer addMorphBuffer(int seq,int frame_id,int vcnt) {
        this.mobuffers.add(new MorphBuffer(index,seq,frame_id,vcnt));
        morphbuffer_cnt++;
        return mobuffers.get(mobuffers.size()-1);
    }
	
	public void setArea(int area) {
		this.area=area;
	}
	
	/**
	 * Box of the vertices in local space with scale applied but not rotation or position. A mesh
	 * that shares its buffers measures them at its own scale.
	 */
	public void calcBounds() {
		// Sentinels far outside any expected coordinate, so the first vertex replaces all six
		// values.
		bounds[0]= 9999999.0f;
		bounds[1]=-9999999.0f;
		bounds[2]= 9999999.0f;
		bounds[3]=-9999999.0f;
		bounds[4]= 9999999.0f;
		bounds[5]=-9999999.0f;
		distance=0;
		tempX1=0;
		foundone = 0;
		// Only the first meshbuffer_cnt buffers are read, and buffers whose vertices array is null
		// are skipped.
		for(int b=0;b<meshbuffer_cnt;b++) {
			mb0=mbuffers.get(b);
			if(mb0.vertices!=null){
				for (int j = 0; j<(mb0.vcnt)*3; j+=3) {
					foundone = 1;
					
					tempX = mb0.vertices[j+0] * sx;
					tempY = mb0.vertices[j+1] * sy;
					tempZ = mb0.vertices[j+2] * sz;
					if(tempX<bounds[0]){
						bounds[0]=tempX;
					}
					if(tempX>bounds[1]){
						bounds[1]=tempX;
					}
					if(tempY<bounds[2]){
						bounds[2]=tempY;
					}
					if(tempY>bounds[3]){
						bounds[3]=tempY;
					}
					if(tempZ<bounds[4]){
						bounds[4]=tempZ;
					}
					if(tempZ>bounds[5]){
						bounds[5]=tempZ;
					}
				}
			}
		}
		
		// foundone stays 0 when no buffer had a vertex, and the else branch then reports a
		// zero-size box at the origin.
		if(foundone == 1) {
			cx = (bounds[0] + bounds[1])/2;
			cy = (bounds[2] + bounds[3])/2;
			cz = (bounds[4] + bounds[5])/2;
			// -cullfactor
			tempX = (bounds[1]-bounds[0]);
			tempY = (bounds[3]-bounds[2]);
			tempZ = (bounds[5]-bounds[4]);
			// 0.55 times the diagonal is 1.1 times the half-diagonal, a margin over the sphere
			// that encloses the box. For a 2×2×2 box the diagonal is about 3.464, giving a radius
			// of about 1.905 against 1.732.
			cullRadius = 0.55f * (float) Math.sqrt(tempX * tempX + tempY * tempY  + tempZ * tempZ);
		} else {
			bounds[0]=0;
			bounds[1]=0;
			bounds[2]=0;
			bounds[3]=0;
			bounds[4]=0;
			bounds[5]=0;
			
			cx = 0;
			cy = 0;
			cz = 0;
			cullRadius=0;		
		}
		
	}
	
	
	/**
	 * Shared buffer reference used as a loop variable by most methods here.
	 */
	private static MeshBuffer mb0;
	/**
	 * Flag set to 1 as soon as any vertex is read by either bounds method.
	 */
	private static int foundone;
	private static float tempX1;
	private static float temp0; //1 if a rotation has to be applied
	/**
	 * Like calcBounds, but the scaled vertices are also rotated (z, then y, then x, as draw). It writes
	 * into MyGLRenderer.mRotationMatrix, and an empty mesh leaves cx, cy, cz unchanged.
	 */
	public void calcTransformedBounds() {
		bounds[0]= 9999999.0f;
		bounds[1]=-9999999.0f;
		bounds[2]= 9999999.0f;
		bounds[3]=-9999999.0f;
		bounds[4]= 9999999.0f;
		bounds[5]=-9999999.0f;
		distance=0;
		tempX1=0;
		foundone = 0;
		
		Matrix.setIdentityM(MyGLRenderer.mRotationMatrix,0);
		temp0=0;
		// An axis is rotated only when its angle is larger than 0.001 degrees; with none rotated,
		// temp0 stays 0 and the scaled vertices are used as they are.
		if(Math.abs(rz)>0.001f) {
			Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, rz, 0.0f, 0.0f, 1.0f); 		
			temp0=1;
		}	
		if(Math.abs(ry)>0.001f) {
			Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, ry, 0.0f, 1.0f, 0.0f); 		
			temp0=1;
		}
		if(Math.abs(rx)>0.001f) {
			Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, rx, 1.0f, 0.0f, 0.0f); 		
			temp0=1;
		}
		

		for(int b=0;b<meshbuffer_cnt;b++) {
			mb0=mbuffers.get(b);
			if(mb0.vertices!=null){
				for (int j = 0; j<(mb0.vcnt)*3; j+=3) {
					foundone = 1;
					
					tempX = mb0.vertices[j+0] * sx;
					tempY = mb0.vertices[j+1] * sy;
					tempZ = mb0.vertices[j+2] * sz;
												
					float[] result = new float[4];
					if(temp0==1) {	
						// With a pure rotation matrix the w component does not change x, y, z;
						// here it is set to 0.
						float[] vect = new float[] {tempX,tempY,tempZ, 0};   
						Matrix.multiplyMV(result, 0, MyGLRenderer.mRotationMatrix, 0, vect, 0);
						tempX=result[0];
						tempY=result[1];
						tempZ=result[2];
					}
	
					if(tempX<bounds[0]){
						bounds[0]=tempX;
					}
					if(tempX>bounds[1]){
						bounds[1]=tempX;
					}
					if(tempY<bounds[2]){
						bounds[2]=tempY;
					}
					if(tempY>bounds[3]){
						bounds[3]=tempY;
					}
					if(tempZ<bounds[4]){
						bounds[4]=tempZ;
					}
					if(tempZ>bounds[5]){
						bounds[5]=tempZ;
					}
				}
			}
		}
		
		if(foundone == 1) {
			cx = (bounds[0] + bounds[1])/2;
			cy = (bounds[2] + bounds[3])/2;
			cz = (bounds[4] + bounds[5])/2;
			// -cullfactor
			tempX = (bounds[1]-bounds[0]);
			tempY = (bounds[3]-bounds[2]);
			tempZ = (bounds[5]-bounds[4]);
			cullRadius = 0.55f * (float) Math.sqrt(tempX * tempX + tempY * tempY  + tempZ * tempZ);
		} else {
			bounds[0]=0;
			bounds[1]=0;
			bounds[2]=0;
			bounds[3]=0;
			bounds[4]=0;
			bounds[5]=0;
			cullRadius=0;		
		}
		
	}
	
	
	/**
	 * Product of the three extents from the last bounds call; an empty mesh gives 0.
	 */
	public float getVolume() {
		return (bounds[1]-bounds[0])*(bounds[3]-bounds[2])*(bounds[5]-bounds[4]);
	}
	
	public void setPosition(float x,float y, float z) {	
		this.x=x;
		this.y=y;
		this.z=z;
	}
	
	/**
	 * Keeps abx, aby, abz equal to the local position; updateAbsolutePosition copies the same
	 * values later.
	 */
	public void setAbsolutePosition(float x,float y, float z) {	
		this.x=x;
		this.y=y;
		this.z=z;
		this.abx=x;
		this.aby=y;
		this.abz=z;
	}
	
	/**
	 * Converts a top-left screen position into the mesh's coordinates by flipping y against
	 * MyGLRenderer.scr_height and dividing by scale. With scr_height 1080, sx = sy = 2 and input
	 * (100,200), x becomes 50 and y becomes 440. The mesh also stops being frustum culled and is
	 * flagged as transparent.
	 */
	public void setPosition2D(float x,float y) {	
		x2d=x;
		y2d=y;
		align2D=1;
		frustumCull=0;

		hasTransparency=1;		
		this.x=x2d/sx;
		this.y=(MyGLRenderer.scr_height-y2d)/sy;
	}

	public void updateAbsolutePosition() {	
		this.abx=x;
		this.aby=y;
		this.abz=z;
	}
	
	public void setRotation(float rx, float ry, float rz) {
		this.rx=rx;
		this.ry=ry;
		this.rz=rz;

	}
	
	public void setScale(float sx,float sy, float sz) {	
		this.sx=sx;
		this.sy=sy;
		this.sz=sz;
	}
	
	public void translate(float dx,float dy, float dz) {	
		x+=dx;
		y+=dy;
		z+=dz;
	}

	/**
	 * Sideways step: heading ry plus 90 degrees. With ry 0 and dist 1, x drops by sin 90° = 1 and
	 * z by cos 90° = 0.
	 */
	public void moveX(float dist) {	
		x-=(float)Math.sin((ry+90.0f)*DEG_TO_RAD)*dist;
		z-=(float)Math.cos((ry+90.0f)*DEG_TO_RAD)*dist;
	}

	/**
	 * Vertical step scaled by cos(rx); with rx 60, dist 2 raises y by 1.
	 */
	public void moveY(float dist) {	
		y+=(float)Math.cos(rx*DEG_TO_RAD)*dist;
	}

	/**
	 * Forward step along -z at heading ry, also lowering y by sin(rx)·dist. With rx and ry both 0
	 * and dist 1, only z drops by 1.
	 */
	public void moveZ(float dist) {
		x-=(float)Math.sin(ry*DEG_TO_RAD)*dist;
		z-=(float)Math.cos(ry*DEG_TO_RAD)*dist;
		y-=(float)Math.sin(rx*DEG_TO_RAD)*dist;

	}
	
	/**
	 * Same horizontal step as moveZ, but pitch is ignored so y stays fixed.
	 */
	public void moveZFlat(float dist) {
		x-=(float)Math.sin(ry*DEG_TO_RAD)*dist;
		z-=(float)Math.cos(ry*DEG_TO_RAD)*dist;

	}
	

	/**
	 * Adds the deltas and wraps with %, which keeps the sign. 350 + 20 gives 10, and -350 - 20
	 * gives -10.
	 */
	public void rotate(float rx, float ry, float rz) {
		this.rx+=rx;
		this.rx%=360.0f;
		this.ry+=ry;
		this.ry%=360.0f;		
		this.rz+=rz;
		this.rz%=360.0f;
	}
	
	
	/**
	 * Yaw comes from atan2(dx, dz) and pitch from atan2(dy, horizontal distance); rx stores the
	 * negated pitch. A target at dx 1, dy 0, dz 1 gives rx 0 and ry 45. roll is taken as radians
	 * and converted to degrees. The two overloads below use the same steps.
	 */
	public void pointAt(Mesh mesh, float roll) {
		tempX = mesh.x-x;
		tempY = mesh.y-y;
		tempZ = mesh.z-z;

		
		distance=(float)Math.sqrt((tempX*tempX) + (tempZ*tempZ));
		angle=(float)Math.atan2(tempY, distance);
		angleY=(float)Math.atan2(tempX, tempZ);
		this.rx=(float)Math.toDegrees(-angle);
		this.ry=(float)Math.toDegrees(angleY);
		this.rz=(float)Math.toDegrees(roll);
	}
	
	public void pointAt(Node node, float roll) {
		tempX = node.x-x;
		tempY = node.y-y;
		tempZ = node.z-z;

		
		distance=(float)Math.sqrt((tempX*tempX) + (tempZ*tempZ));
		angle=(float)Math.atan2(tempY, distance);
		angleY=(float)Math.atan2(tempX, tempZ);
		this.rx=(float)Math.toDegrees(-angle);
		this.ry=(float)Math.toDegrees(angleY);
		this.rz=(float)Math.toDegrees(roll);
	}
	
	public void pointAt(float x,float y,float z, float roll) {
		tempX = x-this.x;
		tempY = y-this.y;
		tempZ = z-this.z;

		
		distance=(float)Math.sqrt((tempX*tempX) + (tempZ*tempZ));
		angle=(float)Math.atan2(tempY, distance);
		angleY=(float)Math.atan2(tempX, tempZ);
		this.rx=(float)Math.toDegrees(-angle);
		this.ry=(float)Math.toDegrees(angleY);
		this.rz=(float)Math.toDegrees(roll);
	}
	
	/**
	 * True only when the camera is closer than minDist and, seen from above (y ignored), the mesh
	 * lies within viewAngle degrees of the view direction. Both headings are taken from the far
	 * point toward the camera, so their difference is the angle off the view direction. Camera at
	 * the origin looking at (0,0,-1): a mesh at (0,0,-5) gives 0, and one at (0,0,5) gives 180.
	 */
	public boolean isOnCamera(float minDist, float viewAngle) {
		tempX = Scene.camx-x;
		tempY = Scene.camy-y;
		tempZ = Scene.camz-z;
		distance=(float)Math.sqrt((tempX*tempX)+(tempY*tempY)+(tempZ*tempZ));
		if(distance<minDist) {
			angle=(float)Math.toDegrees(Math.atan2(Scene.camx-x,Scene.camz-z));
			tempAngleY=(float)Math.toDegrees(Math.atan2(Scene.camx-Scene.camlx,Scene.camz-Scene.camlz));
			angle%=360.0f;
			if(angle>180.0f) {angle-=360.0f;}
			tempAngleY%=360.0f;
			if(tempAngleY>180.0f) {tempAngleY-=360.0f;}
			// The difference is folded into 0 to 180, so 350 degrees counts as 10.
			tempX=Math.abs(angle-tempAngleY);
			tempX%=360.0f;
			if(tempX>180.0f){
				tempX=Math.abs(tempX-360.0f);
			}			
			if(tempX<viewAngle) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Straight-line distance in 3D from the mesh position.
	 */
	public float distance(float tx, float ty, float tz) {
		tempX=(tx-x);
		tempY=(ty-y);
		tempZ=(tz-z);
		return((float) Math.sqrt((tempX*tempX)+(tempY*tempY )+(tempZ*tempZ)));	
	}
	
	// 2 dim
	public float distance(float tx, float tz) {
		tempX=(tx-x);
		tempZ=(tz-z);
		return((float) Math.sqrt((tempX*tempX)+(tempZ*tempZ)));	
	}
	
	/**
	 * Both values are stored as given; no other code in this class reads them.
	 */
	public void setDistanceCull(int val, float distance_squared) {
		distcull=val;
		cullDist=distance_squared;
	}
	
	public void setPersistent(int i){
		persist=i;
	}
	
	public void setVisible(int i){
		visible=i;
	}
	
	public void enableFrustumCulling(int i) {
		frustumCull=i;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	// Materialfunktions
	public void setColorDiffuse(int col) {
		for(int i=0;i<meshbuffer_cnt;i++) {
			mb0 = mbuffers.get(i);
			mb0.material.color_diffuse[0]=Color.red(col)/255.0f;
			mb0.material.color_diffuse[1]=Color.green(col)/255.0f;
			mb0.material.color_diffuse[2]=Color.blue(col)/255.0f;
			mb0.material.color_diffuse[3]=Color.alpha(col)/255.0f;
		}
	}
	
	/**
	 * An out-of-range buffer index throws IndexOutOfBoundsException from ArrayList.get.
	 */
	public void setColorDiffuse(int col, int meshbuffer) {
		mb0 = mbuffers.get(meshbuffer);
		mb0.material.color_diffuse[0]=Color.red(col)/255.0f;
		mb0.material.color_diffuse[1]=Color.green(col)/255.0f;
		mb0.material.color_diffuse[2]=Color.blue(col)/255.0f;
		mb0.material.color_diffuse[3]=Color.alpha(col)/255.0f;
	}
	
	/**
	 * Alpha is left unchanged.
	 */
	public void setColorDiffuseRGB(float r, float g, float b, int meshbuffer) {
		mb0 = mbuffers.get(meshbuffer);
		mb0.material.color_diffuse[0]=r;
		mb0.material.color_diffuse[1]=g;
		mb0.material.color_diffuse[2]=b;
	}
	
	public void overrideColorDiffuse(int i) {
		color_override=i;		
	}
	
	/**
	 * Fills the mesh's own color_diffuse rather than any Material; the one-argument form above
	 * only changes the flag.
	 */
	public void overrideColorDiffuse(int i, int col) {
		color_override=i;		
		color_diffuse[0]=Color.red(col)/255.0f;
		color_diffuse[1]=Color.green(col)/255.0f;
		color_diffuse[2]=Color.blue(col)/255.0f;
		color_diffuse[3]=Color.alpha(col)/255.0f;
	}
	
	/**
	 * Only alpha changes; isTransparent and hasTransparency stay as they were.
	 */
	public void setAlpha(float aval) {
		for(int i=0;i<meshbuffer_cnt;i++) {
			mb0 = mbuffers.get(i);
			mb0.material.color_diffuse[3]=aval;
		}
	}
	
	public void setShininess(float value) {
		for(int i=0;i<meshbuffer_cnt;i++) {
			mb0 = mbuffers.get(i);
			mb0.material.shininess=value;
		}
	}	
	
	/**
	 * Fills texture slot 0 of each buffer's Material; setTexture2 fills slot 1 of one buffer.
	 */
	public void setTexture(Texture tex) {
		for(int i=0;i<meshbuffer_cnt;i++) {	
			mb0 = mbuffers.get(i);
			mb0.material.texture[0]=tex;
		}
	}
	
	public void setTexture(Texture tex,int meshbuffer) {
		mb0 = mbuffers.get(meshbuffer);
		mb0.material.texture[0]=tex;
	}
	
	public void setTexture2(Texture tex,int meshbuffer) {
		mb0 = mbuffers.get(meshbuffer);
		mb0.material.texture[1]=tex;
	}
	
	public void overrideTexture(Texture tex, int override){
		texture_override=override;	
		ovr_Texture=tex;
	}
	
	/**
	 * Types 12, 13, 14, 15 and 100 mark the Material transparent, and any other type clears the
	 * mark. The mesh's hasTransparency is not recomputed, so call setHasTransparency() afterwards.
	 */
	public void setMaterialType(int shadermode) {
		for(int i=0;i<meshbuffer_cnt;i++) {
			mb0=mbuffers.get(i);
			mb0.material.type=shadermode;
			// transparent material types
			if(	shadermode==12 ||
				shadermode==13 ||
				shadermode==14 ||
				shadermode==15 ||
				shadermode==100) {
				mb0.material.isTransparent=1;
			} else {
				mb0.material.isTransparent=0;
			}
		}
	}
	
	public Material getMaterial(int buffer) {
		mb0 = mbuffers.get(buffer);
		return mb0.material;
	}
	

	public void setEmissive(int flag_emissive, float r, float g, float b) {
		for(int i=0;i<meshbuffer_cnt;i++) {
			mb0 = mbuffers.get(i);
			mb0.material.flag_emissive=flag_emissive;
			mb0.material.color_emissive[0]=r;
			mb0.material.color_emissive[1]=g;
			mb0.material.color_emissive[2]=b;
		}
	}
	
	public void setShader(String name) {
		for(int i=0;i<meshbuffer_cnt;i++) {
			mb0 = mbuffers.get(i);
			mb0.material.shader=Shader.getShader(name);
		}
	}

	public void setShader(String name, int meshbuffer) {
		mb0 = mbuffers.get(meshbuffer);
		mb0.material.shader=Shader.getShader(name);
	}
	
	public void setShader(int index, int meshbuffer) {
		mb0 = mbuffers.get(meshbuffer);
		mb0.material.shader = Shader.getShader(index);
	}
	
	public void swapShader(String name_orig, String name_swap) {
		for(int i=0;i<meshbuffer_cnt;i++) {
			mb0 = mbuffers.get(i);
			if(mb0.material.shader.name.equals(name_orig)) {
				mb0.material.shader = Shader.getShader(name_swap);
			}
		}
	}
	
	public void setHasTransparency(int mode) {
		this.hasTransparency=mode;
	}
	
	/**
	 * Sets hasTransparency to 1 if any buffer's material is flagged or has one of the transparent
	 * types. A mesh with no buffers keeps its earlier value.
	 */
	public void setHasTransparency() {
		if(meshbuffer_cnt<1) { return;}
		hasTransparency=0;
		for(int i=0;i<meshbuffer_cnt;i++) {
			mb0 = mbuffers.get(i);
			// transparent flag or transparent material types
			if(mb0.material.isTransparent==1 ||
					mb0.material.type==12 ||
					mb0.material.type==13 ||
					mb0.material.type==14 ||
					mb0.material.type==15 ||
					mb0.material.type==100) {
				hasTransparency=1;
				break;
			}
		}
	}
	
	/**
	 * Setting either depth property also sets its override flag; setDepthFunc sets no such flag.
	 */
	public void setDepthMask(boolean d_mask) {
		depthMask=d_mask;
		overrideDepthMask=true;
	}
	
	public void setDepthTest(boolean d_test) {
		depthTest=d_test;
		overrideDepthTest=true;
	}
	
	public void setDepthFunc(int d_func) {
		depthFunc=d_func;
	}	
	
	// Geometryfunction
	public void translateGeometry(float dx,float dy,float dz) {
		for(int m=0; m<meshbuffer_cnt;m++) {
			mb0=mbuffers.get(m);
			for(int i=0; i<mb0.vcnt;i++) {
				mb0.vertices[(i*3)  ]+=dx;
				mb0.vertices[(i*3)+1]+=dy;
				mb0.vertices[(i*3)+2]+=dz;
			}
			mb0.finish();
		}
	}

	/**
	 * Multiplies stored vertices and leaves the sx, sy, sz fields alone, so both scalings combine
	 * when drawn.
	 */
	public void scaleGeometry(float sx,float sy, float sz) {
		for(int m=0; m<meshbuffer_cnt;m++) {
			mb0=mbuffers.get(m);
			for(int i=0; i<mb0.vcnt;i++) {
				mb0.vertices[(i*3)  ]*=sx;
				mb0.vertices[(i*3)+1]*=sy;
				mb0.vertices[(i*3)+2]*=sz;
			}
			mb0.finish();
		}
	}
	
	 /**
	  * Adds this mesh's rotation onto tmpmesh's rotation, zeroes its own, then rebuilds its
	  * vertices and normals from tmpmesh's buffers rotated by that total. tmpmesh must have at
	  * least meshbuffer_cnt buffers, each with at least as many vertices and normals. Example:
	  * this ry 30 and tmpmesh ry 60 leave tmpmesh ry at 90 and this mesh's geometry turned 90
	  * degrees about y.
	  */
	 public void fixRotationGeometry(Mesh tmpmesh) { 
		 rx=Math3D.wrapAngle(rx);
		 ry=Math3D.wrapAngle(ry);
		 rz=Math3D.wrapAngle(rz); 
		 if(Math.abs(rx) <= 0.001f) {rx=0.0f;}
		 if(Math.abs(ry) <= 0.001f) {ry=0.0f;}
		 if(Math.abs(rz) <= 0.001f) {rz=0.0f;}
		 tmpmesh.rotate(rx,ry,rz);			 
		 tmpmesh.rx=Math3D.wrapAngle(tmpmesh.rx); 
		 tmpmesh.ry=Math3D.wrapAngle(tmpmesh.ry); 
		 tmpmesh.rz=Math3D.wrapAngle(tmpmesh.rz); 
		 // Rotation is cleared so the geometry, which now carries the turn, is not rotated again
		 // when drawn.
		 setRotation(0,0,0);
		 Matrix.setIdentityM(mRotationMatrix, 0);
		 float[] result = new float[4]; 
		 float[] vect = new float[] {0,0,0, 0};
		 int rotated=0;
		 // Same z, then y, then x order as calcTransformedBounds, so baked geometry matches what
		 // the transform would have shown.
		 if(Math.abs(tmpmesh.rz)>0.001f) {
				Matrix.rotateM(mRotationMatrix, 0, tmpmesh.rz, 0.0f, 0.0f, 1.0f); 		
				rotated=1;
		 }
		 if(Math.abs(tmpmesh.ry)>0.001f) {
				Matrix.rotateM(mRotationMatrix, 0, tmpmesh.ry, 0.0f, 1.0f, 0.0f); 		
				rotated=1;
		 }
		 if(Math.abs(tmpmesh.rx)>0.001f) {
				Matrix.rotateM(mRotationMatrix, 0, tmpmesh.rx, 1.0f, 0.0f, 0.0f); 		
				rotated=1;
		 }
		 for(int m=0; m<meshbuffer_cnt;m++) {
				mb0=mbuffers.get(m);
				MeshBuffer mb1=tmpmesh.mbuffers.get(m);
				// When no axis passes the 0.001 threshold, the loop only copies tmpmesh's
				// geometry.
				for(int i=0; i<mb0.vcnt;i++) {
						// start from the geometry of tmpmesh
						mb0.vertices[(i*3)  ] = mb1.vertices[(i*3)];
						mb0.vertices[(i*3)+1] = mb1.vertices[(i*3)+1];
						mb0.vertices[(i*3)+2] = mb1.vertices[(i*3)+2];
							
						// Normals
						mb0.normals[(i*3)  ] = mb1.normals[(i*3)];
						mb0.normals[(i*3)+1] = mb1.normals[(i*3)+1];
						mb0.normals[(i*3)+2] = mb1.normals[(i*3)+2];
						if(rotated==1) {		
							 // vertices
							 vect[0]=mb0.vertices[(i*3)  ];
							 vect[1]=mb0.vertices[(i*3)+1];
							 vect[2]=mb0.vertices[(i*3)+2];
							 vect[3]=0;
								Matrix.multiplyMV(result, 0, mRotationMatrix, 0, vect, 0);
							 mb0.vertices[(i*3)  ] = result[0];
							 mb0.vertices[(i*3)+1] = result[1];
							 mb0.vertices[(i*3)+2] = result[2];
							
							// normals
			 				vect[0] = mb0.normals[(i*3)  ];
			 				vect[1] = mb0.normals[(i*3)+1];
			 				vect[2] = mb0.normals[(i*3)+2];
							// The rotation matrix has no translation column, so w = 1 here still
							// leaves the normal's x, y, z purely rotated.
							vect[3]=1;
							Matrix.multiplyMV(result, 0, mRotationMatrix, 0, vect, 0);
							mb0.normals[(i*3)  ] = result[0];
							mb0.normals[(i*3)+1] = result[1];
							mb0.normals[(i*3)+2] = result[2];
						}
					
					}
				mb0.finish();
			}
			
	 }
	
	
	/**
	 * Bakes the mesh's own rotation into its vertices and normals, then sets the rotation to zero.
	 * Rotation keeps lengths, so normals stay unit length. When every angle is within 0.001 of
	 * zero, the data is unchanged but each buffer is still pushed again.
	 */
	public void fixRotationGeometry() { 
		 rx=Math3D.wrapAngle(rx);
		 ry=Math3D.wrapAngle(ry);
		 rz=Math3D.wrapAngle(rz); 
		 if(Math.abs(rx) <= 0.001f) {rx=0.0f;}
		 if(Math.abs(ry) <= 0.001f) {ry=0.0f;}
		 if(Math.abs(rz) <= 0.001f) {rz=0.0f;}
		 Matrix.setIdentityM(mRotationMatrix, 0);
		 float[] result = new float[4]; 
		 float[] vect = new float[] {0,0,0, 0};
		 int rotated=0;
		 if(Math.abs(rz)>0.001f) {
				Matrix.rotateM(mRotationMatrix, 0, rz, 0.0f, 0.0f, 1.0f); 		
				rotated=1;
		 }
		 if(Math.abs(ry)>0.001f) {
				Matrix.rotateM(mRotationMatrix, 0, ry, 0.0f, 1.0f, 0.0f); 		
				rotated=1;
		 }
		 if(Math.abs(rx)>0.001f) {
				Matrix.rotateM(mRotationMatrix, 0, rx, 1.0f, 0.0f, 0.0f); 		
				rotated=1;
		 }
		 for(int m=0; m<meshbuffer_cnt;m++) {
				mb0=mbuffers.get(m);
				for(int i=0; i<mb0.vcnt;i++) {
						if(rotated==1) {		
							 // vertices
							 vect[0]=mb0.vertices[(i*3)  ];
							 vect[1]=mb0.vertices[(i*3)+1];
							 vect[2]=mb0.vertices[(i*3)+2];
							 vect[3]=0;
								Matrix.multiplyMV(result, 0, mRotationMatrix, 0, vect, 0);
							 mb0.vertices[(i*3)  ] = result[0];
							 mb0.vertices[(i*3)+1] = result[1];
							 mb0.vertices[(i*3)+2] = result[2];
							
							// normals
			 				vect[0] = mb0.normals[(i*3)  ];
			 				vect[1] = mb0.normals[(i*3)+1];
			 				vect[2] = mb0.normals[(i*3)+2];
							Matrix.multiplyMV(result, 0, mRotationMatrix, 0, vect, 0);
			 				mb0.normals[(i*3)  ] = result[0];
			 				mb0.normals[(i*3)+1] = result[1];
			 				mb0.normals[(i*3)+2] = result[2];
						}
					
					}
				mb0.finish();
			}
			setRotation(0,0,0);
			
	 }
	
	/**
	 * New scene mesh that shares the same mbuffers and mobuffers list objects, so geometry or
	 * material edits through either mesh show in both. Only the transform, visibility, bounds,
	 * transparency and depth settings are copied; the copy is not persistent and keeps constructor
	 * defaults for area, culling and overrides.
	 */
	public Mesh duplicate() {//shares the meshbuffers and morphbuffers
		if(ownsMeshBuffers==1) {
			dependentMeshbuffers=1;
		}
		if(ownsMorphBuffers==1) {
			dependentMorphbuffers=1;
		}
		Mesh tmpmesh=Scene.addMesh(name,filename);
		tmpmesh.visible=visible;
		tmpmesh.persist=0;
		tmpmesh.x=x;
		tmpmesh.y=y;
		tmpmesh.z=z;
		tmpmesh.rx=rx;
		tmpmesh.ry=ry;
		tmpmesh.rz=rz;
		tmpmesh.sx=sx;
		tmpmesh.sy=sy;
		tmpmesh.sz=sz;
		tmpmesh.meshbuffer_cnt=meshbuffer_cnt;
		tmpmesh.morphbuffer_cnt=morphbuffer_cnt;
		// The copy's own lists are emptied before its fields are pointed at the source's lists.
		tmpmesh.mbuffers.clear();
		if(tmpmesh.mobuffers!=null){
			tmpmesh.mobuffers.clear();
		}
		tmpmesh.mbuffers=mbuffers;
		tmpmesh.mobuffers=this.mobuffers;
		tmpmesh.ownsMeshBuffers=0;
		tmpmesh.ownsMorphBuffers=0;
		for(int i=0;i<6;i++) {
			tmpmesh.bounds[i]=bounds[i];
		}
		tmpmesh.cx=cx;
		tmpmesh.cy=cy;
		tmpmesh.cz=cz;
		tmpmesh.cullRadius=cullRadius;
		tmpmesh.hasTransparency=hasTransparency;
		tmpmesh.depthMask=depthMask;
		tmpmesh.depthFunc=depthFunc;
		tmpmesh.depthTest=depthTest;
		tmpmesh.overrideDepthMask=overrideDepthMask;
		tmpmesh.overrideDepthTest=overrideDepthTest;
		return tmpmesh;
	}

    /**
     * Points mobuffers at the source's list and marks the source as depended on. This mesh's own
     * list is cleared first only if it owned it.
     */
    public void borrowMorphBuffersFrom(Mesh source) {
		source.dependentMorphbuffers = 1;
		// A list shared with another mesh is left as it is.
		if (mobuffers != null && ownsMorphBuffers == 1) {
			mobuffers.clear();
		}
		this.ownsMorphBuffers = 0;

		mobuffers = source.mobuffers;
		this.morphbuffer_cnt = source.morphbuffer_cnt;
    }
	
	/**
	 * Gives each buffer slot a copy of the buffer and a fresh Material registered in
	 * Scene.materials. Only type, diffuse colour and the first two textures are carried over.
	 */
	public Mesh deepCopy() {//copies the meshbuffer list and gives each buffer a new material
		Mesh tmpmesh=Scene.addMesh(name,filename);
		tmpmesh.visible=visible;
		tmpmesh.persist=persist;
		tmpmesh.x=x;
		tmpmesh.y=y;
		tmpmesh.z=z;
		tmpmesh.rx=rx;
		tmpmesh.ry=ry;
		tmpmesh.rz=rz;
		tmpmesh.sx=sx;
		tmpmesh.sy=sy;
		tmpmesh.sz=sz;
		tmpmesh.meshbuffer_cnt=this.meshbuffer_cnt;
		// Collections.copy throws unless the target is at least as long as the source, so null
		// slots are added first. The loop below then replaces each slot with a copied buffer.
		tmpmesh.mbuffers.ensureCapacity(this.mbuffers.size());	
		for(int i=0;i<this.mbuffers.size();i++) {
			tmpmesh.mbuffers.add(null);
		}
		Collections.copy(tmpmesh.mbuffers,this.mbuffers);
		// Add new Material
		for(int i=0;i<this.mbuffers.size();i++) {
			MeshBuffer mb0= this.mbuffers.get(i);
			MeshBuffer mb1= mb0.copy();
			tmpmesh.mbuffers.set(i, mb1);
			// The constructor's colour and float arguments are placeholders here; the diffuse
			// values are overwritten right after. Morph buffers are not copied.
			Material mt0=new Material(mb0.material.subindex,
					mb0.material.type,
					0xffffff,
					0.0f);
			for(int j=0;j<4;j++) {
				mt0.color_diffuse[j]=mb0.material.color_diffuse[j];
			}
			for(int j=0;j<2;j++) {
				mt0.texture[j]=mb0.material.texture[j];
			}	
			Scene.materials.add(mt0);
			mb1.material=mt0;
		}

		return tmpmesh;
	}
	

	/**
	 * Fills the shared pmat by walking up the parent chain until a null parent. Each ancestor's
	 * own translate and rotate goes before what its children added, so the outermost comes first.
	 */
	public void getParentTransform() {	
		Matrix.setIdentityM(pmat,0);
		par = parent;
		// The chain must end in a null parent; the loop has no depth limit. Parents contribute
		// translation and rotation but not scale.
		while(par!=null) {	
			Matrix.setIdentityM(MyGLRenderer.mRotationMatrix,0);
			Matrix.translateM(MyGLRenderer.mRotationMatrix,0,par.x,par.y,par.z);
			Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, par.rz,0, 0, 1f);//z
			Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, par.ry, 0f, 1f, 0);//y
			Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, par.rx,1f, 0, 0);//x
			Scene.copyMatrix(scratch,pmat);
			// pmat becomes the parent's local matrix times the accumulated one, so after the walk
			// the outermost ancestor's transform is the leftmost factor.
			Matrix.multiplyMM(pmat,0,MyGLRenderer.mRotationMatrix,0,scratch,0);
			par = par.parent;
		}
	}
	
	// note: pmat is shared by all meshes
	public void getInstanceTransform(Node ni) {
		Matrix.setIdentityM(pmat,0);
			Matrix.translateM(pmat,0,ni.x,ni.y,ni.z);
			Matrix.setIdentityM(MyGLRenderer.mRotationMatrix,0);
			if(Math.abs(ni.rz)>0.001f) {
				Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, ni.rz,0, 0, 1f);//z
			}
			if(Math.abs(ni.ry)>0.001f) {
				Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, ni.ry, 0f, 1f, 0);//y
			}
			if(Math.abs(ni.rx)>0.001f) {
				Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, ni.rx,1f, 0, 0);//x
			}
			Scene.copyMatrix(scratch,pmat);
			Matrix.multiplyMM(pmat,0,scratch,0,MyGLRenderer.mRotationMatrix,0);
	}
	
	/**
	 * On the first call a new Animation starts and blendFrames is ignored. After that, 0 switches
	 * the sequence directly and any other value blends into it, starting that many frames early.
	 */
	public void playAnimation(int aniIndex,float speed, int loop, int blendFrames) {
		if(anim==null) {
			anim = new Animation(this,aniIndex,speed,loop);
		} else {
			if(blendFrames==0) {
				anim.setSequence(aniIndex, speed, loop);
			} else {
				anim.blendSequence(aniIndex, speed, loop, blendFrames);	
			}
		}
		// The animation is marked active in every branch, including a fresh start.
		anim.active=1;
	}
	
	/**
	 * Like playAnimation but always through switchSequence, with no blend option.
	 */
	public void switchAnimation(int seq, float speed, int loop) {
		if(anim==null) {
			anim = new Animation(this, seq, speed, loop);
		} else {
			anim.switchSequence(seq, speed, loop);
		}
		anim.active=1;
	}
	
	/**
	 * Only deactivates; the Animation object is kept, so a later play call goes through
	 * setSequence or blendSequence.
	 */
	public void stopAnimation() {
		if(anim==null) {
			return;
		}
		anim.active=0;
	}
	
	/**
	 * Copies the first morph buffer matching both seq and frame into buffer 0 and pushes it. When
	 * no buffer matches, nothing changes. Buffer 0 needs room for the morph buffer's vcnt
	 * vertices, and for as many normals when useNormals is true.
	 */
	public void setMorphKeyframe(int seq,int frame,boolean useNormals) {
		mb0 = this.mbuffers.get(0);
		for(int i=0;i<morphbuffer_cnt;i++){
			currentMorph=mobuffers.get(i);
			if(currentMorph.seq == seq && currentMorph.keyframe==frame ) {
				for(int p=0;p<currentMorph.vcnt;p++) {
					mb0.vertices[p*3]  = currentMorph.vertices[p*3];
					mb0.vertices[p*3+1]= currentMorph.vertices[p*3+1];
					mb0.vertices[p*3+2]= currentMorph.vertices[p*3+2];
					if(useNormals) {
						mb0.normals[p*3]   = currentMorph.normals[p*3];
						mb0.normals[p*3+1] = currentMorph.normals[p*3+1];
						mb0.normals[p*3+2]=  currentMorph.normals[p*3+2];
					}
				}
				if(useNormals) {
					mb0.finishVerticesAndNormals();
				} else {
					mb0.finishVerticesOnly();
				}
				break;

			}
		}
	}

	/**
	 * Blends buffer 0 between keyframes lerpfr0 and lerpfr1, which must be set before the call.
	 * fac1 = (lerpfr1 - lerpfr) / (lerpfr1 - lerpfr0). For lerpfr0 2, lerpfr1 4 and lerpfr 3.5,
	 * fac1 is 0.25 and frame B gets 0.75. When lerpfr1 is not above lerpfr0, frame A gets full
	 * weight.
	 */
	public void setMorphLerpFrame(int seq, float lerpfr, boolean useNormals) {
		mb0 = mbuffers.get(0);
		// find morph0 and morph1 reference; calculate factor
		float fac1;
		float fac2;
		if(lerpfr1-lerpfr0>0.001f) {
			fac1 = (lerpfr1-lerpfr)/(float)(lerpfr1-lerpfr0);// weight of frame A (goes to 0 at lerpfr1)
		} else {
			fac1= 1.0f;
		}
		fac2 = 1.0f - fac1;
		morphFrameA=null;
		morphFrameB=null;
		for(int i=0;i<morphbuffer_cnt;i++){
			currentMorph=mobuffers.get(i);
			if(currentMorph.seq==seq) {
				if(currentMorph.keyframe == lerpfr0) {
					morphFrameA = currentMorph;
				}
				if(currentMorph.keyframe == lerpfr1) {
					morphFrameB = currentMorph;
				}
				if(morphFrameA!=null&&morphFrameB!=null){
					break;
				}
			}
		}
		// Without frame B the geometry is not touched and nothing is pushed.
		if(morphFrameB==null) { // target frame not found
			return;
		}

		// Blends the current geometry toward B; repeated calls with the same weight move it closer
		// to B each time.
		if(morphFrameA==null) { // lerp from the current geometry towards frame B

			for(int p=0;p<mb0.vcnt;p++) {
				mb0.vertices[p*3]  = (mb0.vertices[p*3]  * fac1)   +  (morphFrameB.vertices[p*3] * fac2);
				mb0.vertices[p*3+1]= (mb0.vertices[p*3+1]* fac1)   +  (morphFrameB.vertices[p*3+1] * fac2);
				mb0.vertices[p*3+2]= (mb0.vertices[p*3+2]* fac1)   +  (morphFrameB.vertices[p*3+2] * fac2);
				if(useNormals) {
					mb0.normals[p*3]   = (mb0.normals[p*3]* fac1) +  (morphFrameB.normals[p*3] * fac2);
					mb0.normals[p*3+1] = (mb0.normals[p*3+1]* fac1) +  (morphFrameB.normals[p*3+1] * fac2);
					mb0.normals[p*3+2] = (mb0.normals[p*3+2]* fac1) +  (morphFrameB.normals[p*3+2] * fac2);
				}
			}
		}else{ // lerp between frame A and B
			for(int p=0;p<mb0.vcnt;p++) {
				mb0.vertices[p*3]  = (morphFrameA.vertices[p*3]  * fac1)   +  (morphFrameB.vertices[p*3] * fac2);
				mb0.vertices[p*3+1]= (morphFrameA.vertices[p*3+1]* fac1)   +  (morphFrameB.vertices[p*3+1] * fac2);
				mb0.vertices[p*3+2]= (morphFrameA.vertices[p*3+2]* fac1)   +  (morphFrameB.vertices[p*3+2] * fac2);
				if(useNormals) {
					mb0.normals[p*3]   = (morphFrameA.normals[p*3]* fac1) +  (morphFrameB.normals[p*3] * fac2);
					mb0.normals[p*3+1] = (morphFrameA.normals[p*3+1]* fac1) +  (morphFrameB.normals[p*3+1] * fac2);
					mb0.normals[p*3+2] = (morphFrameA.normals[p*3+2]* fac1) +  (morphFrameB.normals[p*3+2] * fac2);
				}

			}

		}
		morphFrameA=null;
		morphFrameB=null;
		if(useNormals) {
			mb0.finishVerticesAndNormals();
		} else {
			mb0.finishVerticesOnly();
		}


	}
	
	/**
	 * The first attach hides the mesh and sets its parent. Later calls keep the existing parent
	 * and only copy the limb's position and rotation as this mesh's local transform.
	 */
	public void attachToLimb(Mesh parent, Mesh limb) {
		if(this.parent==null) {
			setVisible(0); // no visibility if attached
			this.parent=parent;		
		}
		setPosition(limb.x,limb.y,limb.z);
		setRotation(limb.rx, limb.ry, limb.rz);
	}
	
	/**
	 * Only the parent link is cleared; the visibility set by attachToLimb stays 0.
	 */
	public void detatchFromLimb() {
		parent=null;
	}
	
	/**
	 * For each buffer with normals whose shader is named shader_from, switches to shader_to and
	 * replaces each normal with a lit RGB colour clamped to 0–1. Returns true if any buffer was
	 * changed. Meshes that share buffers, either way round, are refused and return false.
	 */
	public boolean burnStaticLights(String shader_from, String shader_to) {
		// only handle own meshes
		if(ownsMeshBuffers==0 || dependentMeshbuffers == 1) {return false;}
		float[] vect= new float[4];
		float[] result= new float[4];
		float lit_r,lit_g,lit_b;
		// loop material
		boolean burned=false;
		for(int i=0;i<this.meshbuffer_cnt;i++) {
			mb0=mbuffers.get(i);
			if(mb0.hasNormals ==1 && mb0.material.shader.name.equals(shader_from)) {
				// set new material
				mb0.material.setShader(shader_to);
				// store the light colors in the vertex normals
				for(int j=0;j<mb0.vcnt;j++) {
					// rotate vertex and normal with the mesh rotation
					Matrix.setIdentityM(MyGLRenderer.mRotationMatrix, 0);
					// Vertex to world: scale, rotate z then y then x, then add the position.
					// Parent transforms are not included.
					Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, this.rz, 0.0f, 0.0f, 1.0f);
					Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, this.ry, 0.0f, 1.0f, 0.0f);
					Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, this.rx, 1.0f, 0.0f, 0.0f);

					vect[0]=mb0.vertices[(j*3)]*sx;
					vect[1]=mb0.vertices[(j*3)+1]*sy;
					vect[2]=mb0.vertices[(j*3)+2]*sz;
					vect[3]=0;
					Matrix.multiplyMV(result, 0, MyGLRenderer.mRotationMatrix, 0, vect, 0);
					float mvx,mvy,mvz;
					mvx = result[0]+x;
					mvy = result[1]+y;
					mvz = result[2]+z;
					Matrix.setIdentityM(MyGLRenderer.mRotationMatrix, 0);
					Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, this.rz, 0.0f, 0.0f, 1.0f);
					Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, this.ry, 0.0f, 1.0f, 0.0f);
					Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, this.rx, 1.0f, 0.0f, 0.0f);

					vect[0]=mb0.normals[(j*3)];
					vect[1]=mb0.normals[(j*3)+1];
					vect[2]=mb0.normals[(j*3)+2];
					vect[3]=1;
					Matrix.multiplyMV(result, 0, MyGLRenderer.mRotationMatrix, 0, vect, 0);
					float nx,ny,nz;
					// Math3D.normalize leaves its result in the static normX, normY, normZ, which
					// are read right away before the next normalize overwrites them.
					Math3D.normalize(result[0],result[1],result[2]);
					nx = Math3D.normX;
					ny = Math3D.normY;
					nz = Math3D.normZ;
					//iterate lights, Check if light influences this object in any way
					float dist;
					lit_r=0;
					lit_g=0;
					lit_b=0;
					for(int k=0;k<Light.lights.size();k++){
						Light l0=Light.lights.get(k);
						// Only lights whose area equals this mesh's area count, so a mesh with
						// area -1 is lit only by lights with area -1.
						if(l0.area!=this.area){
							continue;
						}

						// point light
						if(l0.type==0) {
							dist=Math3D.length(l0.x-mvx, l0.y-mvy, l0.z-mvz) / l0.range;
							Math3D.normalize(l0.x-mvx, l0.y-mvy, l0.z-mvz);
							float diff=Math3D.max(0, Math3D.dotProduct(nx,ny,nz, Math3D.normX,Math3D.normY,Math3D.normZ));
							lit_r+=(diff*l0.diffuse[0]) * (1.0f-Math3D.clamp((dist*dist), 0.0f, 1.0f));
							lit_g+=(diff*l0.diffuse[1]) * (1.0f-Math3D.clamp((dist*dist), 0.0f, 1.0f));
							lit_b+=(diff*l0.diffuse[2]) * (1.0f-Math3D.clamp((dist*dist), 0.0f, 1.0f));
								
						}else if(l0.type==2){
						// directional light
							float diff=Math3D.max(0, Math3D.dotProduct(nx,ny,nz, l0.dx,l0.dy,l0.dz));
							lit_r+=diff*l0.diffuse[0];
							lit_g+=diff*l0.diffuse[1];
							lit_b+=diff*l0.diffuse[2];
						}

					}
					// The normal array now carries colour, so the new shader must read it that
					// way.
					mb0.normals[(j*3)]=Math3D.clamp(lit_r, 0.0f, 1.0f);
					mb0.normals[(j*3)+1]=Math3D.clamp(lit_g, 0.0f, 1.0f);
					mb0.normals[(j*3)+2]=Math3D.clamp(lit_b, 0.0f, 1.0f);

				}
				// set all new normals
				mb0.finish();
				burned=true;
			}
		}
		return burned;
	}
	
	/**
	 * Planar projection from above: u comes from x and v from z, both times the mesh scale and a
	 * factor. Vertex x 2, z 3 with unit scale and factors 0.5 gives (1, 1.5). uv_set 0 writes uvs,
	 * and any other value writes uvs2.
	 */
	public void setWorldUVCoords(int uv_set, float sx_factor, float sy_factor) {
		for(int i=0;i<this.meshbuffer_cnt;i++) {
			mb0=mbuffers.get(i);
			for(int j=0;j<mb0.vcnt;j++) {
				if(uv_set==0){
					mb0.uvs[j*2]=mb0.vertices[j*3]*sx*sx_factor;
					mb0.uvs[(j*2)+1]=mb0.vertices[(j*3)+2]*sz*sy_factor;
				} else {
					mb0.uvs2[j*2]=mb0.vertices[j*3]*sx*sx_factor;
					mb0.uvs2[(j*2)+1]=mb0.vertices[(j*3)+2]*sz*sy_factor;
				}
			}
			mb0.finish();
		}
	}
	
    private static MorphBuffer currentMorph;
    private static int maxindex=0;
    private static float tempAngleY;
    
    /**
     * If the count exceeds the list size, logs an error and lowers the count to the list size so
     * get stays in range. Buffers with no vertices are skipped, and each remaining buffer draws
     * itself with this mesh and the given view and projection matrices.
     */
    public void draw(float[] vMatrix,float[] pMatrix) {
		if(mbuffers!=null) {
			if(meshbuffer_cnt>mbuffers.size()) {
				Log.e("MESHBUFFER MISSING",""+this.filename+" : "+this.name);
				meshbuffer_cnt=mbuffers.size();
			}
		} else {
			Log.e("NULL MESHBUFFER",""+this.filename+" : "+this.name);
		}
		for(int i=0;i<meshbuffer_cnt;i++) {
			mb0 = this.mbuffers.get(i);
			if(mb0.vcnt<=0){continue;}
		
			mb0.draw(this,vMatrix,pMatrix);	
		}
	}

}
