package com.teltedex.mazuna;

/**
 * One morph target: the vertex positions and normals of a mesh at a given keyframe of a sequence.
 */
public class MorphBuffer {
    private int mesh_index; // Index of the Mesh that holds the main Mesh.
    public int seq;         // Sequence this MorphBuffer belongs to.
    public int keyframe;    // KeyFrameIndex of this MorphBuffer.
    public int vcnt;        // Vertex count.
    public float[] vertices; // Vertices of the MorphTarget.
    public float[] normals;  // Normals of the MorphTarget.
    // The pieces of data that should be sent to the shader are 3 coordinates per vertex.
    public final static int COORDS_PER_VERTEX = 3;
    public final static int vertexStride = COORDS_PER_VERTEX * 4; // The VBO 4 bytes per vertex.
    public final static int vertexuvStride = 2 * 4; // The VBO 4 bytes per texture coordinate.

    public MorphBuffer(int mesh_index, int seq, int keyframe, int vcnt) {
        this.mesh_index = mesh_index;
        this.seq = seq;
        this.keyframe = keyframe;
        this.vcnt = vcnt;
        this.vertices = new float[vcnt*3];
        this.normals = new float[vcnt*3];
    }

    /**
     * Writes by explicit vertex number, so vertices may arrive in any order. vnum must be below
     * the vcnt given to the constructor.
     */
    public void addVertex(int vnum, float x, float y, float z, float nx, float ny, float nz) {
        // Set the vertex.
        this.vertices[vnum*3] = x;
        this.vertices[vnum*3+1] = y;
        this.vertices[vnum*3+2] = z;
        // Set the normal.
        this.normals[vnum*3] = nx;
        this.normals[vnum*3+1] = ny;
        this.normals[vnum*3+2] = nz;
    }
}
