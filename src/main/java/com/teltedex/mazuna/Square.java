package com.teltedex.mazuna;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

//this is the main 2D sprite class, an instance of this is just a single flat quad that can show an image or solid color
//to create one, call Scene.addSprite

public class Square {

	public boolean noScroll = true;	//scroll flag for the 2D viewport
	public int visible;		//boolean for visibility
	public int persist;		//boolean for persistence

	public float x;	//Square's x position (3D) if rendered using a 3D perspective camera
	public float y;	//Square's y position (3D) if rendered using a 3D perspective camera
	public float z;	//Square's z position (3D) if rendered using a 3D perspective camera
	public float x2d;	//Square's x position as passed by the user, if rendered with orthographic camera
	public float y2d;	//Square's y position as passed by the user, if rendered with orthographic camera
	public float rx;	//Square's x rotation (3D) if rendered using a 3D perspective camera
	public float ry;	//Square's y rotation (3D) if rendered using a 3D perspective camera
	public float rz;	//Square's z rotation (3D) if rendered using a 3D perspective camera
	
	public float cullDist; 						//length of distance-cull if used
	public int distcull;						//boolean set by setDistanceCull	
	
	public float sx;					//Square's x scale
	public float sy;					//Square's y scale
	public int align_type;				//alignment of graphic (3=top-left, used for 2D GUI placement)
	public float color_diffuse[];		//diffuse color
	public int blend_type = 0;			//alpha blend mode
	public int depthFunc = GLES20.GL_LEQUAL;	//depth function for depth testing
	public boolean depthTest = true;			//whether depth testing is enabled or not for this object
	public int area = -1;				//area index passed to the shader

	public Shader shader;							//the assigned shader, specifies the shader program for rendering this object
	public Texture[] texture;						//array of texture objects, each 1 references 1 texture handle
	private static Texture tex;
	
	public int use16bit = 0;				//tell the engine to load textures from this quad with 16-bit color depth

	private static FloatBuffer uvBuffer;
    private static FloatBuffer vertexBuffer;
    private static ShortBuffer drawListBuffer;
    /**
     * Two triangles covering the quad: top-left, bottom-left, bottom-right, then top-left,
     * bottom-right, top-right.
     */
    private final short drawOrder[] = { 0, 1, 2, 0, 2, 3 }; // order to draw vertices
    /**
     * One UV pair per vertex in squareCoords order, so the top-left vertex samples (0,0).
     */
    private static float uvs[] = {  0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f };
    /**
     * A 1x1 quad centred on the origin. sx and sy set its actual size.
     */
    private static float squareCoords[] = { -0.5f,  0.5f, 0.0f, -0.5f, -0.5f, 0.0f, 0.5f, -0.5f, 0.0f, 0.5f,  0.5f, 0.0f };
    static final int COORDS_PER_VERTEX = 3; // number of coordinates per vertex in squareCoords
    private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float
    private final int vertexuvStride = 2 * 4;
    private static int initBuffers = 0;
    
    //for temporary calculations
    private static float offsetX;
    /**
     * These temporaries are static and shared by every Square. They are overwritten on each
     * pointAt or distance call and mean nothing outside it.
     */
    private static float offsetY;
    private static float offsetZ;
    private static float planarDistance;
	private static float pitchAngle;
	private static float yawAngle;

	/** Sets up the drawing object data for use in an OpenGL ES context. */
	public Square(Context context, String tex, int align_type, int blend_type, int col, int use16bit) {
		this.use16bit = use16bit;
		
		// Because the buffers are shared and filled once, drawOrder, uvs and squareCoords are only
		// read by the first Square. Changing them afterwards has no effect on drawing.
		if (initBuffers == 0) {
			//if this is the first time a Square is being created, init the buffers this program will need to reference mesh data
			//note that these buffers are static objects shared by all Squares, therefore, this set of buffers
			//here is only initialized once
		    ByteBuffer bb = ByteBuffer.allocateDirect(squareCoords.length * 4);
		    // GL reads these floats in the device's native byte order.
		    bb.order(ByteOrder.nativeOrder());
		    vertexBuffer = bb.asFloatBuffer();
		    vertexBuffer.put(squareCoords);
		    // Rewinds to the start so glVertexAttribPointer reads from the first element.
		    vertexBuffer.position(0);
	
		    ByteBuffer btb = ByteBuffer.allocateDirect(uvs.length * 4);
		    btb.order(ByteOrder.nativeOrder());
		    uvBuffer = btb.asFloatBuffer();
		    uvBuffer.put(uvs);
		    uvBuffer.position(0);
		    
		    ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
		    dlb.order(ByteOrder.nativeOrder());
		    drawListBuffer = dlb.asShortBuffer();
		    drawListBuffer.put(drawOrder);
		    drawListBuffer.position(0);
		    initBuffers = 1;
		}

	    x = 0;
	    y = 0;
	    z = 0;
	    rx = 0;
	    ry = 0;
	    rz = 0;
	    sx = 1;
	    sy = 1;
	    this.align_type = align_type;
	    this.blend_type = blend_type;
	    shader = Shader.getShader("default2D");

	    visible = 1;
	    persist = 0;
	    distcull = 0;
	    area = -1;
	    
	    depthFunc = GLES20.GL_LEQUAL;
	    depthTest = true;
	    noScroll = true;
	    
	    color_diffuse = new float[4];
	    // Color.red/green/blue return 0..255. Example: 0xFFFF8000 gives 1.0, about 0.502 and 0.0.
	    // The alpha byte of col is ignored and alpha always starts at 1.0.
	    color_diffuse[0] = (float)Color.red(col) / 255.0f;
	    color_diffuse[1] = (float)Color.green(col) / 255.0f;
	    color_diffuse[2] = (float)Color.blue(col) / 255.0f;
	    color_diffuse[3] = 1.0f;
	    
	    texture = new Texture[1];
	    if (!tex.equals(""))
	    {
	        // GUI sprites (align_type 3) load without mipmaps and all others load with them.
	        // Texture still forces mipmaps at quality preset 2.
	        if (align_type == 3)
	        loadTexture(context, tex, 0);
	        else
	        loadTexture(context, tex, 1);
	    }
}

	//load a new texture into this quad object
	public void loadTexture(Context context, String filename, int mipmap) {
		if (filename.equals("")) return;
		
		//before going to the trouble of creating a texture for this filename, we first cycle through cache to see if we already have
		//the texture loaded. if it is found, set this object to use it instead of creating a duplicate
		for (int i = 0; i < Material.texCache.size(); i++) {
			// tex is a static scratch field shared by all Squares.
			tex = Material.texCache.get(i);
			if (tex != null)
			{
				if (tex.filename.equals(filename))
				{
					texture[0] = tex;
					return;
				}
			}
		}
		
		// Square textures are always clamped to edge.
		texture[0] = new Texture(context, filename, 1, mipmap, use16bit);
	}
	
	//unload this quad's texture from the GPU
	public void unloadTexture() {
		texture[0].unload();
	}

    public void setArea(int t) {
            area = t;
    }

    public void setPersistent(int t) {
	    	persist = t;
	}

	public void setVisible(int v) {
		visible = v;
	}
	
	public void setPosition(float nx, float ny, float nz) {
		x = nx;
		y = ny;
		z = nz;
	}
	
	public void setPosition2D(float nx, float ny) {
		//the only time this method is meant to be used is to plot the location of a GUI element like a button, it uses a top-left screen coordinate to
		//move the sprite, will not rotate the object or anything

		x2d = nx;
		y2d = ny;
		align_type = 3;
		x = (x2d / sx);
		// Converts the top-left screen coordinate to a bottom-up one and divides by scale, so the
		// later scale restores it. Example: scr_height 800, y2d 100, sy 2 gives y = 350.
		y = ((MyGLRenderer.scr_height - y2d) / sy);
	}

	public void setRotation(float nx, float ny, float nz) {
		rx = nx;
		ry = ny;
		rz = nz;
	}

	public void setScale(float nx, float ny) {
		sx = nx;
		sy = ny;
	}

	public void translate(float nx, float ny, float nz) {
		//NOTE: these translations are cumulative
		x += nx;
		y += ny;
		z += nz;
	}

	public void moveX(float spd) {
	    //NOTE: this will move the sprite
	    z = (float) (z + Math.sin(ry * Math.PI / 180) * spd);
	    x = (float) (x - Math.cos(ry * Math.PI / 180) * spd);
	}

	public void moveZ(float spd) {
	    //NOTE: this will move the sprite
	    x = (float) (x - Math.sin(ry * Math.PI / 180) * spd);
	    z = (float) (z - Math.cos(ry * Math.PI / 180) * spd);
	    // Also climbs or descends by pitch. The horizontal step is not reduced by cos(rx), so
	    // pitched movement covers more than spd in total.
	    y = (float) (y - Math.sin(rx * Math.PI / 180) * spd);
	}

	public void rotate(float nx, float ny, float nz) {
	    //NOTE: these rotations are cumulative
	    rx = rx + nx;
	    // Adding 360 before the modulo keeps the angle in [0, 360) for results down to -360.
	    // Example: 350 + 20 gives 10. Java's float % keeps the sign of the dividend, so a sum
	    // below -360 stays negative.
	    rx = (rx+360)%360;
	    ry = ry + ny;
	    ry = (ry+360)%360;
	    rz = rz + nz;
	    rz = (rz+360)%360;
	}

	public void pointAt(float tx, float ty, float tz, float rzoffset) {
		//rotate this sprite to face a specified world coordinate
		offsetX = tx - x;
		offsetY = ty - y;
		offsetZ = tz - z;

		planarDistance = (float) Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);

		pitchAngle = (float) Math.atan2(offsetY, planarDistance);
		yawAngle = (float) Math.atan2(offsetX, offsetZ);
		
		// Pitch is negated so a target above gives a negative rx. rzoffset is taken in radians,
		// unlike every other angle here, which is in degrees.
		rx = (float) (Math.toDegrees(-pitchAngle));
		ry = (float) (Math.toDegrees(yawAngle));
		rz = (float) (Math.toDegrees(rzoffset));
	}
	
	//instantiate a duplicate of this square
	public Square duplicate() {
		// An empty filename skips texture loading, because the texture is copied below. area,
		// noScroll, distcull and cullDist are not copied and keep the constructor's values.
		// persist is always reset to 0.
		Square dup = Scene.addSprite("", this.align_type, this.blend_type, this.use16bit);
		dup.visible = visible;
		dup.shader = shader;
		dup.persist = 0;
		dup.x = x;
		dup.y = y;
		dup.z = z;
		dup.rx = rx;
		dup.ry = ry;
		dup.rz = rz;
		dup.sx = sx;
		dup.sy = sy;
		dup.color_diffuse[0] = color_diffuse[0];
		dup.color_diffuse[1] = color_diffuse[1];
		dup.color_diffuse[2] = color_diffuse[2];
		dup.color_diffuse[3] = color_diffuse[3];
		// The duplicate shares the same Texture object, so unloadTexture on either one deletes the
		// handle for both.
		dup.texture[0] = texture[0];
		dup.depthFunc = depthFunc;
		dup.depthTest = depthTest;
	
	return dup;
	}

	public float distance(float spx, float spy, float spz) {
	    offsetX = spx - x;
	    offsetY = spy - y;
	    offsetZ = spz - z;
	    return (float) Math.sqrt(offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ);
	}

	/**
	 * The second argument is compared against z, so this measures distance on the XZ ground plane.
	 */
	public float distance(float spx, float spy) {
	    offsetX = spx - x;
	    offsetZ = spy - z;
	    return (float) Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);
	}

	public void	setDistanceCull(int state, float dist) {
		distcull = state;
		cullDist = dist;
	}
	
	/**
	 * Alpha is left unchanged, because only RGB is taken from the packed colour.
	 */
	public void setColorDiffuse(int col) {
		color_diffuse[0] = (float)Color.red(col) / 255.0f;
		color_diffuse[1] = (float)Color.green(col) / 255.0f;
		color_diffuse[2] = (float)Color.blue(col) / 255.0f;
	}

	public void setColorDiffuseRGB(float r, float g, float b) {
	    color_diffuse[0] = r;
		color_diffuse[1] = g;
		color_diffuse[2] = b;
	}

	public void setAlpha(float a) {
		color_diffuse[3] = a;
	}

	public void setBlendType(int i) {
		blend_type = i;
	}

	//used to modify the alignment of the texture
	public void setAlignType(int i) {
		align_type = i;
	}

	public void setDepthTest(boolean state) {
		depthTest = state;
	}
	
	public void setDepthFunc(int i) {
		depthFunc = i;
	}
	
	/** Encapsulates the OpenGL ES instructions for drawing this shape. */
	public void draw(float[] mvpMatrix) {
		MyGLRenderer.setBlendMode(blend_type);
	
		// A location of -1 means the shader lacks this attribute. The array is disabled so it is
		// not read during the draw.
		if (shader.attrib_vPosition > -1)
		{
			shader.enableAttrib_vPosition(1);
			GLES20.glVertexAttribPointer(shader.attrib_vPosition, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
		}
		else shader.enableAttrib_vPosition(0);
		
		if (shader.attrib_texCoord > -1)
		{
			shader.enableAttrib_texCoord(1);
			GLES20.glVertexAttribPointer(shader.attrib_texCoord, 2, GLES20.GL_FLOAT, false, vertexuvStride, uvBuffer);
		}
		else shader.enableAttrib_texCoord(0);
		
		// Requires texture[0] to be set. A Square built with an empty filename has none until
		// loadTexture or duplicate assigns one.
		shader.process(null, mvpMatrix, color_diffuse, 0, color_diffuse, texture[0].texh, null, null, area);
		Scene.drawCalls += 1;
		
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);
	}
}
