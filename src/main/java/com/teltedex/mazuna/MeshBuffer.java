package com.teltedex.mazuna;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Holds the geometry of one part of a mesh as plain arrays. The init, grow and add methods fill
 * them, then one of the finish methods copies them into direct buffers. draw does nothing until
 * isFinished is nonzero.
 */
public class MeshBuffer {
	public float[] vertices;						// The vertices with 3 coordinates.
	public float[] normals;							// The normal vectors for each vertex (if needed).
	public float[] uvs;								// The UV coordinates for each vertex.
	public float[] uvs2;							// The auxilillary UV coordinates (optional).
	public short[] indices;							// The triangle indices.
	private int mesh_index;							// The index of the mesh where this MeshBuffer belongs to.
	private int buffer_index;						// The index of the meshbuffer (also for texturing override).
	private int material_index;						// The index of the material to be used.
	public Material material;						// The material to use when rendering.
	public int vcnt;                                // Number of added vertices.
	public int tcnt;                                // Number of added triangles.
	/**
	 * These statics keep only the most recently allocated byte buffer. Each instance holds its own
	 * view in vertexBuffer and the others, and that view keeps its memory reachable.
	 */
	private static ByteBuffer bb;                   // Byte buffer to hold vertex buffer object.
	private static ByteBuffer bbn;					// Byte buffer to hold normal buffer object.
	private static ByteBuffer bbuv;                 // Byte buffer to hold uv buffer object.
	private static ByteBuffer bbuv2;                // Byte buffer to hold uv2 buffer object.
	private static ByteBuffer dlb;					// Byte buffer that holds the index buffer object.
	public FloatBuffer vertexBuffer;				// The buffer for all the vertices.
	public FloatBuffer normalBuffer;				// The buffer for the normals (if needed).
	public FloatBuffer uvBuffer;					// The buffer for the UV coordinates.
	public FloatBuffer uv2Buffer;					// The buffer for the UV2 coordinates (optional).
	public ShortBuffer indexBuffer;					// The order/indices of drawing the triangles.
	public int hasNormals;							// Flag if a normal buffer is available.
	public int hasUV2;								// Flag if a UV2 buffer is available.
	/**
	 * Scratch arrays shared by every instance and overwritten on each draw call, so draw must not
	 * run on several threads at once.
	 */
	private static float[] color_diffuse = new float[4];// Reused vector with 4 values.
	private static int[] texh0 = new int[1];		// Reused vector with 1 value.
	private static int[] texh1 = new int[1];		// Reused vector with 1 value.
	private static float[] texoffs = new float[2];	// Reused vector with 2 values.
	private static int shaderIndex;					// Used to determine if there needs to be used a specific shader.
	public final static int COORDS_PER_VERTEX = 3;	// Number of coordinates per vertex in this array.
	/**
	 * 3 floats of 4 bytes give a stride of 12 bytes; the uv stride is 2 floats, or 8 bytes.
	 */
	public final static int vertexStride = COORDS_PER_VERTEX * 4; // The VBO 4 bytes per vertex.
	public final static int vertexuvStride = 2 * 4; // The VBO 4 bytes per texture coordinate.
	public int isFinished;							// Flag to check if this MeshBuffer is initialized and has data.

	public MeshBuffer(int mesh_index, int buffer_index, int material_index) {

		super();

		this.mesh_index = mesh_index;
		this.buffer_index = buffer_index;
		this.material_index = material_index;
		this.hasNormals = 0;
		this.hasUV2 = 0;
		this.isFinished = 0;

		// Find and set the material this MeshBuffer holds.
		for (int i = Scene.materials.size() - 1; i > -1; i--) {
			// The scan runs from the last material down, so if several share this subindex, the
			// one latest in the list wins. draw needs a material, so a matching subindex must
			// exist.
			Material mat = Scene.materials.get(i);
			if (mat.subindex == material_index) {
				this.material = mat;
				// Check if we need normal buffers.
				if (this.material.flag_lighting == 1) {
					this.hasNormals = 1;
				}
				// Check if there is a UV2 texture.
				if (this.material.texture[1] != null) {
					// A second texture counts only when it has a non-empty file name; this decides
					// whether uv2 data is stored at all.
					if (!this.material.texture[1].filename.equals("")) {
						this.hasUV2 = 1;
					}
				}
				break;
			}
		}

		// Vertex count.
		this.vcnt = 0;
		// Triangle count.
		this.tcnt = 0;
	}

	// Initialize the arrays of the vertices, uv's, normals, uv2's.
	public void initVertices(int vcount) {
		// Create the arrays for the vertices.
		this.vertices = new float[vcount * 3];
		// vcnt is not changed here; addVertex fills from vcnt onward. normals and uvs2 stay null
		// unless their flag is set, so the flags must be settled before this call.
		this.uvs = new float[vcount * 2];
		if (this.hasNormals == 1) {
			this.normals = new float[vcount * 3];
		}
		if (this.hasUV2 == 1) {
			this.uvs2 = new float[vcount * 2];
		}
	}

	// Initialize the array containing the drawing order of the triangle indices.
	public void initTriangles(int tcount) {
		// Create the indices array.
		this.indices = new short[tcount * 3];
	}

	// Grow an amount of vertices.
	public void growVertices(int vcount) {
		// Grow the vertices array.
		float[] vs = this.vertices;									// Old array
		// Old values keep their place at the front. For 4 vertices grown by 2, the array goes from
		// 12 to 18 floats. Needs initVertices first, and vcnt is advanced by vcount as well.
		this.vertices = new float[this.vertices.length + vcount * 3];		// New array
		System.arraycopy(vs, 0, this.vertices, 0, vs.length);

		// Grow the uvs array.
		float[] uvs2 = this.uvs;									// Old array
		this.uvs = new float[this.uvs.length + vcount * 2];		// New array
		System.arraycopy(uvs2, 0, this.uvs, 0, uvs2.length);

		if (this.hasNormals == 1) {
			// Grow the normals array.
			float[] normals2 = this.normals;									// Old array
			this.normals = new float[this.normals.length + vcount * 3];		// New array
			System.arraycopy(normals2, 0, this.normals, 0, normals2.length);
		}

		if (this.hasUV2 == 1) {
			// Grow the uvs2 array.
			float[] uvs3 = this.uvs2;										// Old array
			this.uvs2 = new float[this.uvs2.length + vcount * 2];		// New array
			System.arraycopy(uvs3, 0, this.uvs2, 0, uvs3.length);
		}
		// Increase vertex count.
		this.vcnt += vcount;
	}

	// Grow an amount of triangles.
	public void growTriangles(int tcount) {
		// Grow the indices array.
		short[] indices = this.indices;									// Old array
		// Needs initTriangles first. Growing 2 triangles by 3 takes indices from 6 to 15 shorts.
		this.indices = new short[indices.length + tcount * 3];		// New array
		System.arraycopy(indices, 0, this.indices, 0, indices.length);
		// Increase the triangle count.
		this.tcnt += tcount;
	}

	// Add a vertex and its UV coordinates and normals.
	public void addVertex(float x, float y, float z, float nx, float ny, float nz, float u, float v, float u2, float v2) {
		// Writes into slot vcnt, so only the count given to initVertices, plus any growth, can be
		// added before an index error. Normal and uv2 arguments are dropped when their flag is 0.
		this.vertices[this.vcnt * 3] = x;
		this.vertices[this.vcnt * 3 + 1] = y;
		this.vertices[this.vcnt * 3 + 2] = z;

		if (this.hasNormals == 1) {
			this.normals[this.vcnt * 3] = nx;
			this.normals[this.vcnt * 3 + 1] = ny;
			this.normals[this.vcnt * 3 + 2] = nz;
		}

		this.uvs[this.vcnt * 2] = u;
		this.uvs[this.vcnt * 2 + 1] = v;

		if (this.hasUV2 == 1) {
			this.uvs2[this.vcnt * 2] = u2;
			this.uvs2[this.vcnt * 2 + 1] = v2;
		}
		// Next vertex.
		this.vcnt++;
	}

	// Add a triangle.
	public void addTriangle(int t0, int t1, int t2) {
		// Indices go to GL as unsigned shorts, so values up to 65535 survive the cast. 40000 is
		// stored as -25536 and read back as 40000; larger values wrap.
		this.indices[this.tcnt * 3] = (short) t0;
		this.indices[this.tcnt * 3 + 1] = (short) t1;
		this.indices[this.tcnt * 3 + 2] = (short) t2;
		this.tcnt++;
	}

	// Finish the mesh buffer by converting the vertices, normals, uv's
	// and indices to OpenGL float/short buffers.
	public void finish() {

		// Check if vertex buffer is available (re-usable).
		if (this.vertexBuffer == null || this.vertexBuffer.capacity() < vertices.length) {
			// GL reads client arrays straight from native memory, so the buffers must be direct
			// and in native byte order. A buffer is allocated once, and again when the array has
			// grown beyond it. Position is reset before the copy and rewound after it so GL reads from the
			// first element. The cast to Buffer keeps the position call binary-compatible across
			// Java versions where FloatBuffer overrides it.
			MeshBuffer.bb = ByteBuffer.allocateDirect(vertices.length * 4);
			MeshBuffer.bb.order(ByteOrder.nativeOrder());
			this.vertexBuffer = MeshBuffer.bb.asFloatBuffer();
		}
		// Init position of the buffer.
		((Buffer) this.vertexBuffer).position(0);
		// Add the coordinates to the FloatBuffer.
		this.vertexBuffer.put(vertices);
		// Set the buffer to read the first coordinate.
		((Buffer) this.vertexBuffer).position(0);

		if (this.hasNormals == 1) {
			// Check if normal buffer is available (re-usable).
			if (this.normalBuffer == null || this.normalBuffer.capacity() < normals.length) {
				MeshBuffer.bbn = ByteBuffer.allocateDirect(normals.length * 4);
				MeshBuffer.bbn.order(ByteOrder.nativeOrder());
				this.normalBuffer = MeshBuffer.bbn.asFloatBuffer();
			}
			// Init position of the buffer.
			((Buffer) this.normalBuffer).position(0);
			// Add the normals to the FloatBuffer.
			this.normalBuffer.put(normals);
			// Set the buffer to read the first coordinate.
			((Buffer) this.normalBuffer).position(0);
		}

		// Check if uv buffer is available (re-usable).
		if (this.uvBuffer == null || this.uvBuffer.capacity() < uvs.length) {
			MeshBuffer.bbuv = ByteBuffer.allocateDirect(uvs.length * 4); // (# of coordinate values * 4 bytes per float)
			MeshBuffer.bbuv.order(ByteOrder.nativeOrder());
			this.uvBuffer = MeshBuffer.bbuv.asFloatBuffer();
		}
		// Init position of the buffer.
		((Buffer) this.uvBuffer).position(0);
		// Add the UV coordinates to the FloatBuffer.
		this.uvBuffer.put(uvs);
		// Set the buffer to read the first coordinate.
		((Buffer) this.uvBuffer).position(0);

		if (this.hasUV2 == 1) {
			// Check if UV2 buffer is available (re-usable).
			if (this.uv2Buffer == null || this.uv2Buffer.capacity() < uvs2.length) {
				MeshBuffer.bbuv2 = ByteBuffer.allocateDirect(uvs2.length * 4);
				MeshBuffer.bbuv2.order(ByteOrder.nativeOrder());
				this.uv2Buffer = MeshBuffer.bbuv2.asFloatBuffer();
			}
			// Init position of the buffer.
			((Buffer) this.uv2Buffer).position(0);
			// Add the UV coordinates to the FloatBuffer.
			this.uv2Buffer.put(uvs2);
			// Set the buffer to read the first coordinate.
			((Buffer) this.uv2Buffer).position(0);
		}

		// Check if index buffer is available (re-usable).
		if (this.indexBuffer == null || this.indexBuffer.capacity() < indices.length) {
			// Indices take 2 bytes each; for example, 10 triangles need 30 shorts, or 60 bytes.
			MeshBuffer.dlb = ByteBuffer.allocateDirect(indices.length * 2);	// (# of index values * 2 bytes per short)
			MeshBuffer.dlb.order(ByteOrder.nativeOrder());
			this.indexBuffer = MeshBuffer.dlb.asShortBuffer();
		}
		// Init position of the buffer.
		((Buffer) this.indexBuffer).position(0);
		// Add the index coordinates to the ShortBuffer.
		this.indexBuffer.put(indices);
		// Set the buffer to read the first coordinate.
		((Buffer) this.indexBuffer).position(0);

		// All structures are made, make sure it gets drawn.
		this.isFinished = 1;
	}

	// A copy with arrays of its own, finished like this one; the material is shared.
	public MeshBuffer copy() {
		MeshBuffer mb = new MeshBuffer(mesh_index, buffer_index, material_index);
		mb.material = material;
		mb.hasNormals = hasNormals;
		mb.hasUV2 = hasUV2;
		mb.vcnt = vcnt;
		mb.tcnt = tcnt;
		mb.vertices = vertices == null ? null : vertices.clone();
		mb.normals = normals == null ? null : normals.clone();
		mb.uvs = uvs == null ? null : uvs.clone();
		mb.uvs2 = uvs2 == null ? null : uvs2.clone();
		mb.indices = indices == null ? null : indices.clone();
		if (isFinished == 1) mb.finish();
		return mb;
	}

	// Only finish the vertex buffer.
	public void finishVerticesOnly() {
		// Check if vertex buffer is available (re-usable).
		if (this.vertexBuffer == null) {
			MeshBuffer.bb = ByteBuffer.allocateDirect(vertices.length * 4);
			MeshBuffer.bb.order(ByteOrder.nativeOrder());
			this.vertexBuffer = MeshBuffer.bb.asFloatBuffer();
		}
		// Init position of the buffer.
		((Buffer) this.vertexBuffer).position(0);
		// Add the coordinates to the FloatBuffer.
		this.vertexBuffer.put(vertices);
		// Set the buffer to read the first coordinate.
		((Buffer) this.vertexBuffer).position(0);
		// All vertices are made, make sure it gets drawn.
		this.isFinished = 1;
	}

	// Only finish the vertex and normal buffer.
	public void finishVerticesAndNormals() {
		// Check if vertex buffer is available (re-usable).
		if (this.vertexBuffer == null) {
			MeshBuffer.bb = ByteBuffer.allocateDirect(vertices.length * 4);
			MeshBuffer.bb.order(ByteOrder.nativeOrder());
			this.vertexBuffer = MeshBuffer.bb.asFloatBuffer();
		}
		// Init position of the buffer.
		((Buffer) this.vertexBuffer).position(0);
		// Add the coordinates to the FloatBuffer.
		this.vertexBuffer.put(vertices);
		// Set the buffer to read the first coordinate.
		((Buffer) this.vertexBuffer).position(0);

		if (this.hasNormals == 1) {
			// Check if normal buffer is available (re-usable).
			if (this.normalBuffer == null) {
				MeshBuffer.bbn = ByteBuffer.allocateDirect(normals.length * 4);
				MeshBuffer.bbn.order(ByteOrder.nativeOrder());
				this.normalBuffer = MeshBuffer.bbn.asFloatBuffer();
			}
			// Init position of the buffer.
			((Buffer) this.normalBuffer).position(0);
			// Add the normals to the FloatBuffer.
			this.normalBuffer.put(normals);
			// Set the buffer to read the first coordinate.
			((Buffer) this.normalBuffer).position(0);
		}
		// All vertices and normals are made, make sure it gets drawn.
		this.isFinished = 1;
	}

	// Only finish the uv and uv2 buffers.
	public void finishUVsOnly() {
		// Check if uv buffer is available (re-usable).
		if (this.uvBuffer == null) {
			MeshBuffer.bbuv = ByteBuffer.allocateDirect(uvs.length * 4);
			MeshBuffer.bbuv.order(ByteOrder.nativeOrder());
			this.uvBuffer = MeshBuffer.bbuv.asFloatBuffer();
		}
		// Init position of the buffer.
		((Buffer) this.uvBuffer).position(0);
		// Add the UV coordinates to the FloatBuffer.
		this.uvBuffer.put(uvs);
		// Set the buffer to read the first coordinate.
		((Buffer) this.uvBuffer).position(0);

		if (this.hasUV2 == 1) {
			// Check if UV2 buffer is available (re-usable).
			if (this.uv2Buffer == null) {
				MeshBuffer.bbuv2 = ByteBuffer.allocateDirect(uvs2.length * 4);
				MeshBuffer.bbuv2.order(ByteOrder.nativeOrder());
				this.uv2Buffer = MeshBuffer.bbuv2.asFloatBuffer();
			}
			// Init position of the buffer.
			((Buffer) this.uv2Buffer).position(0);
			// Add the UV coordinates to the FloatBuffer.
			this.uv2Buffer.put(uvs2);
			// Set the buffer to read the first coordinate.
			((Buffer) this.uv2Buffer).position(0);
		}
		// Uv's and uv2's are made, make sure the Mesh gets drawn.
		this.isFinished = 1;
	}

	// Note: it is up to you to finish the MeshBuffer structure again when you call this.
	public void removeNormals() {
		// Only the GL buffer goes; the normals array is kept, and a finish method must be called
		// again before drawing.
		this.hasNormals = 0;
		if (this.normalBuffer != null) {
			// Reset the buffer and set it ready for garbage collection.
			((Buffer) this.normalBuffer).clear();
			this.normalBuffer = null;
		}
	}

	public void removeUV2() {
		this.hasUV2 = 0;
		if (this.uv2Buffer != null) {
			// Reset the buffer and set it ready for garbage collection.
			((Buffer) this.uv2Buffer).clear();
			this.uv2Buffer = null;
		}
	}

	/**
	 * Sets blending, depth writes, textures and attribute arrays for this buffer, then issues one
	 * indexed draw. Only buffers whose transparency matches the current pass are drawn, so each
	 * one is drawn in a single pass.
	 */
	public void draw(Mesh mesh, float[] mvpMatrix, float[] mMatrix) {

		if (this.isFinished != 0) {
			// Check for transparency failure.
			if (this.material.isTransparent == Scene.isTransparentPass) {
				// Transparency check.
				if (this.material.isTransparent == 1) {
					// Check the material type.
					if (this.material.type == 12) {
						// Get the diffuse color of the mesh (if it has one).
						if (mesh.color_override == 1) {
							// For material type 12, a colour whose red, green and blue are all
							// below 0.001 is treated as invisible and the draw is skipped. Alpha
							// is not checked.
							if (mesh.color_diffuse[0] < 0.001f &&
									mesh.color_diffuse[1] < 0.001f &&
									mesh.color_diffuse[2] < 0.001f) {
								// Don't draw this mesh, it is fully dark (black).
								return;
							}
						} else {
							if (this.material.color_diffuse[0] < 0.001f &&
									this.material.color_diffuse[1] < 0.001f &&
									this.material.color_diffuse[2] < 0.001f) {
								// Don't draw this mesh, it is fully dark (black).
								return;
							}
						}
						MyGLRenderer.setBlendMode(2);
					} else if (this.material.type == 100) {
						MyGLRenderer.setBlendMode(3);
					} else {
						MyGLRenderer.setBlendMode(1);
					}

					// Set the correct depth mask for transparency.
					if (mesh.overrideDepthMask == false) {
						MyGLRenderer.setDepthMask(this.material.depthMask);
					} else {
						MyGLRenderer.setDepthMask(mesh.depthMask);
					}
				} else {
					// Disable transparancy.
					MyGLRenderer.setBlendMode(0);

					// (Re)set the depth buffer to writable on opaque materials.
					if (mesh.overrideDepthMask == false) {
						// Opaque materials write depth unless the mesh overrides the mask, in
						// which case the current mask is left as it was.
						MyGLRenderer.setDepthMask(true);
					}
				}

				// Get the first texture, check for textureoverride by the Mesh.
				// The index of this MeshBuffer is used to check which texture must be overriden.
				if (mesh.texture_override == this.buffer_index && mesh.ovr_Texture != null) {
					// The override applies only to the buffer whose index equals the mesh's
					// texture_override.
					MeshBuffer.texh0[0] = mesh.ovr_Texture.texh[0];
				} else {
					// Get the first texture of the material.
					MeshBuffer.texh0[0] = this.material.texture[0].texh[0];
				}

				// Get the 2nd texture we need, if available.
				if (this.material.texture[1] != null) {
					MeshBuffer.texh1[0] = this.material.texture[1].texh[0];
				} else {
					// -1 tells the shader there is no second texture.
					MeshBuffer.texh1[0] = -1;
				}

				// Enable and position data for the vertex shader, if used.
				if (this.material.shader.attrib_vPosition > -1) {
					// A location of -1 means the shader has no such attribute, and the attribute
					// is then switched off.
					this.material.shader.enableAttrib_vPosition(1);
					GLES20.glVertexAttribPointer(this.material.shader.attrib_vPosition, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
				} else {
					this.material.shader.enableAttrib_vPosition(0);
				}

				// Enable and position data for the vertex normal shader, if used.
				if (this.material.shader.attrib_vNormal > -1 && this.normalBuffer != null) {
					// Also needs normalBuffer, which is null after removeNormals.
					this.material.shader.enableAttrib_vNormal(1);
					GLES20.glVertexAttribPointer(this.material.shader.attrib_vNormal, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, normalBuffer);
				} else {
					this.material.shader.enableAttrib_vNormal(0);
				}

				// Enable and position data for the first texture, if required.
				// If we have a shader, enable and position the texturedata.
				if (this.material.shader.attrib_texCoord > -1) {
					this.material.shader.enableAttrib_texCoord(1);
					GLES20.glVertexAttribPointer(this.material.shader.attrib_texCoord, 2, GLES20.GL_FLOAT, false, vertexuvStride, uvBuffer);
				} else {
					this.material.shader.enableAttrib_texCoord(0);
				}

				// Enable and position data for the 2nd texture, if required.
				// If we have a shader, enable and position the texturedata.
				if (this.material.shader.attrib_texCoord2 > -1 && this.uv2Buffer != null) {
					// Also needs uv2Buffer, which is null when there is no second texture or after
					// removeUV2.
					this.material.shader.enableAttrib_texCoord2(1);
					GLES20.glVertexAttribPointer(this.material.shader.attrib_texCoord2, 2, GLES20.GL_FLOAT, false, vertexuvStride, uv2Buffer);
				} else {
					this.material.shader.enableAttrib_texCoord2(0);
				}

				// Get the diffuse color of the mesh (if it has one) otherwise get it from the material.
				if (mesh.color_override == 1) {
					MeshBuffer.color_diffuse[0] = mesh.color_diffuse[0];
					MeshBuffer.color_diffuse[1] = mesh.color_diffuse[1];
					MeshBuffer.color_diffuse[2] = mesh.color_diffuse[2];
					MeshBuffer.color_diffuse[3] = mesh.color_diffuse[3];
				} else {
					MeshBuffer.color_diffuse[0] = this.material.color_diffuse[0];
					MeshBuffer.color_diffuse[1] = this.material.color_diffuse[1];
					MeshBuffer.color_diffuse[2] = this.material.color_diffuse[2];
					MeshBuffer.color_diffuse[3] = this.material.color_diffuse[3];
				}

				// Get the texture position (translation).
				MeshBuffer.texoffs[0] = this.material.offsetU;
				MeshBuffer.texoffs[1] = this.material.offsetV;

				// If we have a dynamic shader, use it. Otherwise use the automatically selected shader.
				MeshBuffer.shaderIndex = Shader.getDynamicShaderIndex(this.material.shader.index, mesh.area);

				// A dynamic shader found for the mesh area replaces the material's own shader.
				if (MeshBuffer.shaderIndex > -1) {
					// Process the dynamic shader and the texturemapping shader.
					Shader.getShader(MeshBuffer.shaderIndex).process(mMatrix, mvpMatrix, MeshBuffer.color_diffuse, this.material.flag_emissive, this.material.color_emissive, MeshBuffer.texh0, MeshBuffer.texh1, MeshBuffer.texoffs, mesh.area);
				} else {
					// Process the automatic selected shader and the texturemapping shader.
					this.material.shader.process(mMatrix, mvpMatrix, MeshBuffer.color_diffuse, this.material.flag_emissive, this.material.color_emissive, MeshBuffer.texh0, MeshBuffer.texh1, MeshBuffer.texoffs, mesh.area);
				}

				// Update global statistics for this mesh.
				Scene.drawCalls++;
				// The draw count is the full indices length, so the array is expected to hold
				// exactly tcnt times 3 filled entries.
				Scene.tris += this.tcnt;

				// Draw the triangles.
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
			}
		}
	} // END OF DRAW METHOD
}
