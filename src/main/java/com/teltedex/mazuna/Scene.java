/*
 * Keeps the whole scene in static state: lists of nodes, meshes, sprites, materials and animated
 * instances, a camera, fog values and area-visibility tables, with a per-frame draw() that walks
 * all of them. The camera methods place the helper node camNode at the camera, turn it, and read
 * its position back after moveZ(100) to get a look-at point; draw() then builds the view matrix
 * from camx..camz, camlx..camlz and the roll camrz. calcAreaBounds() must run after area meshes
 * are loaded and before getArea(), getNewArea() or the area tests in draw() are used, because
 * those only read areaBounds, areachild and areaSkybox. Texture upkeep is a two-step pair:
 * markAllTexturesDirty() unloads and flags textures, and reloadDirtyTextures() gets them back.
 * Most methods reuse shared scratch fields (currentMesh, tempIndex, scanIndex, rotationFlag,
 * scratch, MyGLRenderer.mRotationMatrix), so calls must not overlap.
 */
package com.teltedex.mazuna;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

 //################################################
 // Class which holds all nodes to be displayed
 //        Also manages textures and cameras
 //################################################

public class Scene {
	
  // Camera
  
  public static float camx, camy, camz;
  /**
   * Look-at point of the camera, set by the camera methods to the camNode position after
   * moveZ(100), or given directly to pointCamera.
   */
  public static float camlx, camly, camlz;
  /**
   * Camera pitch, yaw and roll in degrees. In draw() only the roll camrz is applied directly;
   * pitch and yaw act through the look-at point.
   */
  public static float camrx, camry, camrz;
  /**
   * Helper node used only to work out positions. It is built with new Node rather than addNode, so
   * it is not in the nodes list and is never drawn by this class.
   */
  public static Node camNode = new Node("Camera");
  /**
   * Scratch value shared by updateCameraTarget and objectVisible; each one overwrites it.
   */
  private static float length;
  
  /**
   * Fog colour as red, green, blue in 0..1 at indices 0 to 2, and the fog distance at index 3, as
   * written by both setFog overloads.
   */
  public static float[] fog = {0, 0, 0, 100};
  
  public static float texOffsetX, texOffsetY, texOffsetZ;
  
  // Combined rotation in euler angles, set by combineEulerAngles()
  
  public static float cRX, cRY, cRZ;
 
  /**
   * Only the value 1 turns on the area tests for meshes, instances and sprites in draw(). The
   * skybox test draws without conditions only when this is 0.
   */
  public static int useAreaVis = 0;
  
  // Scratch fields shared by the methods below.
  private static int rotationFlag;
  /**
   * Billboard scratch values used by draw() for sprites with align_type 1 or 2.
   */
  private static float tmpDistXZ, tmpPitch, tmpYaw;
  private static float tmpPitchDeg, tmpYawDeg, tmpRollDeg;
  /**
   * Point scratch values shared by calcAreaBounds, draw and the distance tests.
   */
  private static float tmpX, tmpY, tmpZ;

  // Objects for internal use

  private static int findIndex;
  /**
   * Logo texture and element made by showLoadingScreen; both it and hideLoadingScreen free them
   * and set them back to null.
   */
  public static Texture loadingTex;
  public static UIElement loadingLogo;
  /**
   * Kept so the logo's material can be found by texture filename and removed from materials
   * afterwards.
   */
  private static String loadingFilename;
  /**
   * Optional second logo, handled like the first.
   */
  public static Texture loadingTex2;
  public static UIElement loadingLogo2;
  private static String loadingFilename2;
  /**
   * Scratch references reused by many methods while they walk the lists; they hold no lasting
   * meaning between calls.
   */
  private static Mesh currentMesh;
  private static Square currentSprite;
  private static Node currentNode;
  private static Material currentMaterial;
  /**
   * currentBuffer is the source buffer, compareBuffer a candidate in the target mesh, and
   * targetBuffer the chosen destination in appendMesh.
   */
  private static MeshBuffer currentBuffer, compareBuffer, targetBuffer;

  // Data used for visibility culling
  
  public static int gotDirtyTextures;
  
  /**
   * Frame statistics. draw() sets all three to 0 at its start; this class only resets them.
   */
  public static int tris, drawCalls, stateChanges;
  
  /**
   * Bounds per area as minX, maxX, minY, maxY, minZ, maxZ. Room for 32 areas, so area_cnt must
   * stay at 32 or below.
   */
  public static float[][] areaBounds = new float[32][6];
  /**
   * areavis[a][b] == 1 lets meshes, instances and sprites of area b be drawn while the camera is
   * in area a.
   */
  public static int[][] areavis = new int[32][32], areaportal = new int[32][32];
  /**
   * areadrawn marks areas that had something drawn this frame; areahide 1 hides an area; areachild
   * holds the nested area's index or -1; areaSkybox 1 means the skybox is drawn from that area.
   */
  public static int[] areadrawn = new int[32], areahide = new int[32], areachild = new int[32], areaSkybox = new int[32];
  public static float[] areaFloor = new float[32];
  /**
   * Number of areas in use. Every area loop runs over indices 0 to area_cnt-1.
   */
  public static int area_cnt = 0;
        
  /**
   * inArea is the camera's area or -1. isTransparentPass is also the pass counter in draw().
   * drawing is 1 only while draw() runs.
   */
  public static int inArea, isTransparentPass = 0, drawing = 0;
  
  // Lists of all objects contained in the scene

  public static ArrayList<Node> nodes = new ArrayList<Node>();
  /**
   * Kept in step with nodes.size() by addNode, remove(Node) and removeAll.
   */
  private static int node_cnt = 0;
    
  public static ArrayList<Mesh> meshNodes = new ArrayList<Mesh>();
  /**
   * draw() and several other loops stop at mesh_cnt, not at meshNodes.size(), so every add or
   * remove must change both. A mesh put into meshNodes without raising mesh_cnt is not drawn.
   */
  public static int mesh_cnt = 0;
  /**
   * draw() offsets by _scroll2Dx/_scroll2Dy and copies scroll2Dx/scroll2Dy into them only at its
   * end, so a new scroll value shows one frame later. projectedX/projectedY are the output of
   * getProjectedXY.
   */
  public static float _scroll2Dx, _scroll2Dy, scroll2Dx, scroll2Dy, projectedX, projectedY;
  
  /**
   * Drawn apart from the mesh loop, during the opaque pass and centred on the camera. setSkybox
   * takes a non-persistent skybox out of meshNodes.
   */
  public static Mesh skyBox;
  
  public static ArrayList<Square> spriteNodes = new ArrayList<Square>();  
  /**
   * draw() walks sprites from index sprite_cnt-1 down to 0, so sprite_cnt must match
   * spriteNodes.size(). tempIndex is shared scratch.
   */
  private static int sprite_cnt = 0, tempIndex = 0;
  
  /**
   * Global material list. Mesh buffers point to entries by reference, so removing an entry here
   * does not detach it from buffers.
   */
  public static ArrayList<Material> materials = new ArrayList<Material>();
  /**
   * Temporary copy of a matrix, so Matrix.multiplyMM never writes into an array that it also reads
   * from.
   */
  private static float[] scratch = new float[16];
  
  // Animated instances
      
  public static class AnimatedInstance {
 	
	/**
	 * Node whose transform (through getInstanceTransform) and area place this instance.
	 */
	public Node nd;
	/**
	 * Mesh drawn at the node; one mesh can be shared by several instances.
	 */
	public Mesh refmesh;
	/**
	 * 0 hides this instance in draw(); it is still kept in the list.
	 */
	public int visible;
	/**
	 * 1 keeps the instance through removeAll and removeAllFromNode unless includePersistent is 1.
	 */
	public int persist;
	/**
	 * Culling sphere centred at the node position raised by cullYoffs on Y, with radius
	 * cullRadius.
	 */
	public float cullYoffs, cullRadius;
	
	/**
	 * Starts visible, not persistent, with a 0.1 radius sphere at the node's own position.
	 */
	public AnimatedInstance(Node parentnode, Mesh instmesh) {
	  nd = parentnode;
	  refmesh = instmesh;
	  visible = 1;
      persist = 0;
      cullYoffs = 0;
      cullRadius = 0.1f;
	}
			 
	/**
	 * Walks the shared animinsts list by index. The nodes the instances point to stay in the nodes
	 * list.
	 */
	public static void removeAll(int includePersistent) {
	  int i=0;
	  while(i < animinsts.size()) {
        currentAnimInstance = animinsts.get(i);
	    // includePersistent == 1 removes persistent instances as well. i-- keeps the index on the
	    // element that shifted into place.
	    if(currentAnimInstance.persist == 0 || includePersistent == 1) {
	      animinsts.remove(i); i--;
	    }
	    i++;
	  }
    }			
	/**
	 * Same removal rule, limited to instances whose node is parentnode, matched by reference.
	 */
	public static void removeAllFromNode(Node parentnode, int includePersistent) {
	  int i=0;
	  while(i < animinsts.size()) {
        currentAnimInstance = animinsts.get(i);
        if(currentAnimInstance.nd == parentnode) {
  	      if(currentAnimInstance.persist == 0 || includePersistent == 1) {
	        animinsts.remove(i); i--;
	      }
	    }
	    i++;
	  }
    }			
	/**
	 * Sets the visible flag of each instance attached to parentnode; draw() skips those set to 0.
	 */
	public static void setAllVisibleForNode(Node parentnode, int vis) {
	  int i=0;
	  while(i < animinsts.size()) {
        currentAnimInstance = animinsts.get(i);
	    if(currentAnimInstance.nd == parentnode) {
	      currentAnimInstance.visible = vis;
	    }
  	    i++;
	  }
    }	
	/**
	 * Sets the persist flag of each instance attached to parentnode, so later removeAll calls keep
	 * or drop them together.
	 */
	public static void setAllPersistentForNode(Node parentnode, int pers) {
	  int i=0;
	  while(i < animinsts.size()) {
        currentAnimInstance = animinsts.get(i);
	    if(currentAnimInstance.nd == parentnode) {
	      currentAnimInstance.persist = pers;
        }
  	    i++;
	  }
    }	
	/**
	 * Changes only this instance; setAllCullRadius changes every instance of a node.
	 */
	public void setCullRadius(float r, float yoffs) {
	  cullRadius = r;
	  cullYoffs = yoffs;
	}
	/**
	 * Applies one culling sphere to all instances of the node, which suits instances built
	 * together by addAnimatedInstance.
	 */
	public static void setAllCullRadius(Node parentnode, float r, float yoffs) {
	  int i=0;
	  while(i < animinsts.size()) {
        currentAnimInstance = animinsts.get(i);
	    if(currentAnimInstance.nd == parentnode) {
	      currentAnimInstance.cullRadius = r;
	      currentAnimInstance.cullYoffs = yoffs;
	    }
  	    i++;
	  }
    }	    
  }
  
  /**
   * Scratch reference shared by the AnimatedInstance helpers and draw().
   */
  private static AnimatedInstance currentAnimInstance;
  
  /**
   * Instances are drawn in both passes of draw(), after the regular meshes.
   */
  public static ArrayList<AnimatedInstance> animinsts = new ArrayList<AnimatedInstance>();
  
  /**
   * Read by appendMesh. UP, DN, LT, RT, FT and BK drop triangles facing +Y, -Y, -X, +X, +Z and -Z.
   * The flags stay set for every later append until cleared.
   */
  public static boolean ignoreAppendFacesUP = false;
  public static boolean ignoreAppendFacesDN = false;
  public static boolean ignoreAppendFacesLT = false;
  public static boolean ignoreAppendFacesRT = false;
  public static boolean ignoreAppendFacesFT = false;
  public static boolean ignoreAppendFacesBK = false;
  
  // Call this to add an animated instance
   
  public static Node addAnimatedInstance(Mesh m1) {  
    Node n1 = addNode("");
    int i=0;
    while(i < mesh_cnt) {
      currentMesh = meshNodes.get(i);
      if(currentMesh.parent == m1) { 
        animinsts.add(new AnimatedInstance(n1, currentMesh));
      }
      i++;
    }
    return n1;
  }
  
  /**
   * One instance for m1 alone, at a fresh node, without looking at its children.
   */
  public static Node addAnimatedInstanceSingleMesh(Mesh m1) {  
    Node n1 = addNode("");
    animinsts.add(new AnimatedInstance(n1, m1));
    return n1;
  }

  /**
   * includePersistent 1 also drops persistent instances, so every instance of the node goes before
   * the node itself is removed.
   */
  public static void removeAnimatedInstance(Node node) {
	AnimatedInstance.removeAllFromNode(node, 1);
	remove(node);
  }
  
  // Called to send fog parameters
  
  public static void setFog(int argb, float dist) {
    // Color.red/green/blue give 0..255 and are scaled to 0..1, and alpha is ignored. For example
    // 0xFF8000 gives 1.0, about 0.502 and 0.0.
    fog[0] = (float)Color.red(argb) / 255;
    fog[1] = (float)Color.green(argb) / 255;
    fog[2] = (float)Color.blue(argb) / 255;
    fog[3] = dist;
  }
  /**
   * Values are stored as given, with no clamping to 0..1.
   */
  public static void setFog(float r, float g, float b, float dist) {
    fog[0] = r;
    fog[1] = g;
    fog[2] = b;
    fog[3] = dist;
  }
  
  // Clear the model data (vertices, uvs and normals) of all non-2D meshes owning their
  // mesh buffers, to save memory. Persistent meshes are only cleared if includePersistent == 1.
  // Vertex data can't be inspected from within the model afterwards.
  
  public static void clearAllMeshGeometry(int includePersistent) 
  {
    // Walks the first mesh_cnt meshes with the shared tempIndex.
    tempIndex = -1;
    while (tempIndex < mesh_cnt-1) 
    {
      tempIndex++;
      currentMesh = meshNodes.get(tempIndex);
      if(currentMesh.align2D == 0 && currentMesh.ownsMeshBuffers == 1 && (currentMesh.persist == 0 || includePersistent == 1)) 
      {
  	    // Only the first meshbuffer_cnt buffers of each mesh are visited.
  	    for (int i2 = 0; i2 < currentMesh.meshbuffer_cnt; i2++) 
  	    {
          currentBuffer = currentMesh.mbuffers.get(i2);  
          // Buffers whose vertices are already null are skipped. All four arrays are dropped
          // together. calcAreaBounds skips buffers with null vertices, so run it before this.
          if(currentBuffer.vertices != null) 
          {
            currentBuffer.vertices = null;
            currentBuffer.uvs = null;
            currentBuffer.uvs2 = null;
            currentBuffer.normals = null;
          }      
        }
      }
    }
  }
  
  // Calculates the bounding-box extents of each area in the scene and detects child areas.
  // This information is used by getArea() for visibility culling.
  
  public static void calcAreaBounds() {
	// Recomputes every area from scratch, with tempIndex as the area index.
	tempIndex = -1;
	while(tempIndex < area_cnt-1) {
      tempIndex++;	
 	  // Min starts at 999999 and max at -999999, so the first vertex sets both. An area with no
 	  // vertices keeps min above max and no point can test inside it.
 	  areaBounds[tempIndex][0] = 999999;
	  areaBounds[tempIndex][1] = -999999;
	  areaBounds[tempIndex][2] = 999999;
	  areaBounds[tempIndex][3] = -999999;
	  areaBounds[tempIndex][4] = 999999;
	  areaBounds[tempIndex][5] = -999999;
	  areaSkybox[tempIndex] = 0;
	  // A skybox tied to an area is drawn from that area and from any area whose areavis row lists
	  // it. A skybox with area -1 is drawn from every area.
	  if(skyBox != null && skyBox.area > -1) { if(tempIndex == skyBox.area || areavis[tempIndex][skyBox.area] == 1) {areaSkybox[tempIndex] = 1;}}
	  else if(skyBox != null && skyBox.area == -1) {areaSkybox[tempIndex] = 1;}
	  int i2 = -1;
	  while (i2 < mesh_cnt-1) {
	    i2++;
  	    currentMesh = meshNodes.get(i2);
 	    // Only non-persistent meshes of this area add to its bounds.
 	    if(currentMesh.area == tempIndex && currentMesh.persist == 0) {
 	  	  // Get rotation matrix 
 	      Matrix.setIdentityM(MyGLRenderer.mRotationMatrix, 0);
 	      rotationFlag = 0;
          // Rotation is applied in the order Z, Y, X, the same order draw and appendMesh use.
          if(Math.abs(currentMesh.rz) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentMesh.rz, 0.0f, 0.0f, 1.0f); rotationFlag = 1;}
          if(Math.abs(currentMesh.ry) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentMesh.ry, 0.0f, 1.0f, 0.0f); rotationFlag = 1;}
          if(Math.abs(currentMesh.rx) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentMesh.rx, 1.0f, 0.0f, 0.0f); rotationFlag = 1;}
          int i3 = -1;
          while (i3 < currentMesh.mbuffers.size()-1) {i3++;
            if(currentMesh.mbuffers != null) {
              currentBuffer = currentMesh.mbuffers.get(i3);
              if(currentBuffer.vertices != null) {
 	            // i4 steps three floats per vertex, covering vertices 0 to vcnt-1.
 	            int i4 = -3;
 	            while(i4 < currentBuffer.vcnt*3-3) {i4 += 3;
                  // Scale first, then rotate, then add the position, the same T*R*S order draw()
                  // uses. Parent transforms are not included, so bounds use the mesh's own
                  // placement only.
                  tmpX = currentBuffer.vertices[i4] * currentMesh.sx;
                  tmpY = currentBuffer.vertices[i4+1] * currentMesh.sy;
                  tmpZ = currentBuffer.vertices[i4+2] * currentMesh.sz;
                  // w is 0 so the multiply applies only rotation; the position is added right
                  // after.
                  float[] tmp = new float[4];
                  if(rotationFlag == 1) {
                    float[] vertices = { tmpX, tmpY, tmpZ, 0.0f };
                    Matrix.multiplyMV(tmp, 0, MyGLRenderer.mRotationMatrix, 0, vertices, 0);
                  }
                  else {tmp[0] = tmpX; tmp[1] = tmpY; tmp[2] = tmpZ;}
                  tmpX = tmp[0] + currentMesh.x;
                  tmpY = tmp[1] + currentMesh.y;
                  tmpZ = tmp[2] + currentMesh.z;
 	              if(tmpX < areaBounds[tempIndex][0]) {areaBounds[tempIndex][0] = tmpX;}
 	              if(tmpX > areaBounds[tempIndex][1]) {areaBounds[tempIndex][1] = tmpX;}
 	              if(tmpY < areaBounds[tempIndex][2]) {areaBounds[tempIndex][2] = tmpY;}
   	              if(tmpY > areaBounds[tempIndex][3]) {areaBounds[tempIndex][3] = tmpY;}
   	              if(tmpZ < areaBounds[tempIndex][4]) {areaBounds[tempIndex][4] = tmpZ;}
   	              if(tmpZ > areaBounds[tempIndex][5]) {areaBounds[tempIndex][5] = tmpZ;}
                }
              }
            }	
          }
        }
      }
	  // Lowers minY by 2, so a point up to 2 units below the lowest vertex still counts as inside.
	  // With a lowest vertex at y 0, a camera at y -1.5 is in the area.
	  areaBounds[tempIndex][2] -= 2;
    }
    
    // Calculate mid-area of each area to detect child areas
    
    for(tempIndex=0; tempIndex<area_cnt; tempIndex++) {
      // Midpoint of the box, e.g. X bounds -10 to 30 give 10.
      tmpX = (areaBounds[tempIndex][0] + areaBounds[tempIndex][1]) / 2;
      tmpY = (areaBounds[tempIndex][2] + areaBounds[tempIndex][3]) / 2;
      tmpZ = (areaBounds[tempIndex][4] + areaBounds[tempIndex][5]) / 2;
      // The first other area containing this area's midpoint, or -1.
      int outerArea = getNewArea(tmpX, tmpY, tmpZ, tempIndex);
           
      // the middle of the current area lies within another area

      if(outerArea > -1) {
        // Sizes are the sum of the X, Y and Z extents of this area and of the containing area.
        float areaSize = (areaBounds[tempIndex][1] - areaBounds[tempIndex][0]) + (areaBounds[tempIndex][3] - areaBounds[tempIndex][2]) + (areaBounds[tempIndex][5] - areaBounds[tempIndex][4]);
        float outerSize = (areaBounds[outerArea][1] - areaBounds[outerArea][0]) + (areaBounds[outerArea][3] - areaBounds[outerArea][2]) + (areaBounds[outerArea][5] - areaBounds[outerArea][4]);
   
        // the current area is bigger than the other area or has almost no size: no child
       	if(areaSize > outerSize || areaSize < 0.1f) {
       	  areachild[outerArea] = -1;
       	}
       	
       	// the current area is not bigger than the other area: it is its child

       	else {
       	  areachild[outerArea] = tempIndex;
       	}
      }    
    } 
  }
  
  /**
   * With min equal to max on every axis, the strict tests in getArea and getNewArea never match,
   * so the area holds no point. The child link is cleared too.
   */
  public static void clearAreaBounds(int i0) {
    areaBounds[i0][0] = -999999.0f;
    areaBounds[i0][1] = -999999.0f;
    areaBounds[i0][2] = -999999.0f;
    areaBounds[i0][3] = -999999.0f;
    areaBounds[i0][4] = -999999.0f;
    areaBounds[i0][5] = -999999.0f;
    areachild[i0] = -1;
  }
  
  /**
   * a0 == -1 sets the flag of every area to a1. A flag of 1 hides that area only while useAreaVis
   * is 1 and inArea is above -1.
   */
  public static void showArea(int a0, int a1) {
    if(a0 == -1) {int i0=0; for(i0=0; i0<area_cnt; i0++) {areahide[i0] = a1;}}
    else {areahide[a0] = a1;}	  
  }
  
  // Returns the area containing the given point (unless the point lies in that area's child area),
  // or -1. With forceUpdate == 1 the result is also stored in inArea.
  
  public static int getArea(float x, float y, float z, int forceUpdate) {
	// Cleared first, so a forced lookup outside every area leaves inArea at -1.
	if(forceUpdate == 1) {inArea = -1;}
    scanIndex = -1;
    while(scanIndex < area_cnt-1) {
      scanIndex++;
      // Strict comparisons: a point exactly on a face is outside. Areas are tried in index order
      // and the first hit wins.
      if(x > areaBounds[scanIndex][0] && x < areaBounds[scanIndex][1] &&
    	 y > areaBounds[scanIndex][2] && y < areaBounds[scanIndex][3] &&
    	  z > areaBounds[scanIndex][4] && z < areaBounds[scanIndex][5]) {	    	 
        // A point also inside the child keeps the scan going, so it resolves to the child later.
        // With outer area 2 and child 5, a point in 5 skips 2 and matches 5.
        if(areachild[scanIndex] > -1) {
          if(x > areaBounds[areachild[scanIndex]][0] && x < areaBounds[areachild[scanIndex]][1] &&
      	     y > areaBounds[areachild[scanIndex]][2] && y < areaBounds[areachild[scanIndex]][3] &&
      	     z > areaBounds[areachild[scanIndex]][4] && z < areaBounds[areachild[scanIndex]][5]) {
            // do nothing as we're not really in this area but a child area
          }
          else {if(forceUpdate == 1) {inArea = scanIndex;} return scanIndex;}
        }
        else {if(forceUpdate == 1) {inArea = scanIndex;} return scanIndex;}
      }
    }	  
    // No area contains the point.
    return -1;
  }
   
  // Returns the area ID if we are in a new, distinct area (excluding the provided area, ie last known one)
  
  public static int getNewArea(float x, float y, float z, int lastArea) {
    scanIndex = -1;
    while(scanIndex < area_cnt-1) {
      scanIndex++;
      if(x > areaBounds[scanIndex][0] && x < areaBounds[scanIndex][1] &&
    	 y > areaBounds[scanIndex][2] && y < areaBounds[scanIndex][3] &&
    	  z > areaBounds[scanIndex][4] && z < areaBounds[scanIndex][5]) {	    	 
        if(scanIndex != lastArea) {return scanIndex;}
      }
    }	  
    return -1;
  }
	  
  public static void setArea(int nr) {inArea=nr;}
  
  public static void useAreaVis(int nr) {useAreaVis = nr;}
  
  // Call this to add a node

  public static Node addNode(String name) {
    // Names may repeat; findNextNode walks through nodes with the same name.
    node_cnt++;
    nodes.add(new Node(name));
    return nodes.get(nodes.size()-1);
  }
 
  // Call this to add a mesh

  public static Mesh addMesh(String name, String filename) {
    // mesh_cnt rises together with the list, keeping the loop bound in draw() right.
    mesh_cnt++;
    currentMesh = new Mesh(name, filename);
    meshNodes.add(currentMesh);
    return meshNodes.get(meshNodes.size()-1);
  }
  
  // Sort meshes by transparency (opaque first), volume and filename. They can instead be
  // sorted by a custom drawLayer value with sortMeshesByLayer().

  public static void sortMeshes() {
	// Equal transparency sorts by volume, smaller first, and equal volume by filename. Otherwise
	// hasTransparency 0 comes before 1. Sorting changes indices, so a findIndex left from an
	// earlier search no longer points where it did.
	Collections.sort(meshNodes, new Comparator<Mesh>() {
      @Override
      public int compare(Mesh m1, Mesh m2) {
      	if(m1.hasTransparency == m2.hasTransparency) {
          if(m1.getVolume() < m2.getVolume()) {
            return -1;
          }
          if(m1.getVolume() == m2.getVolume()) {
          	return m1.filename.compareTo(m2.filename);
          }
          else {
            return 1;
          }
        }
      	// Example: opaque (0) against transparent (1) gives -1, so opaque comes first.
      	return m1.hasTransparency-m2.hasTransparency;
      }
    });	  
  }

  // Sort meshes by their draw layer, with lowest first

  public static void sortMeshesByLayer() {
	Collections.sort(meshNodes, new Comparator<Mesh>() {
      @Override
      public int compare(Mesh m1, Mesh m2) {
       // Collections.sort is stable, so meshes on the same layer keep their current relative
       // order.
       return m1.drawLayer-m2.drawLayer;
      }
    });	  
  }

  // Sort nodes by name

  public static void sortNodes() {
	Collections.sort(nodes, new Comparator<Node>() {
      @Override
      public int compare(Node n1, Node n2) {
       // String.compareTo is case-sensitive, so "Zed" sorts before "alpha".
       return n1.name.compareTo(n2.name);
      }
    });	  
  }
  
  // Call this to add a sprite

  public static Square addSprite(String filename, int align_type, int blend_type, int use16bit) {
    // The texture is loaded through MyGLSurfaceView.context, which must be set before this call.
    // sprite_cnt and the list grow together.
    sprite_cnt++;
    currentSprite = new Square(MyGLSurfaceView.context, filename, align_type, blend_type, 0xffffff, use16bit);
    spriteNodes.add(currentSprite);
    return spriteNodes.get(spriteNodes.size()-1);
  }

  /**
   * Nothing checks for duplicates; a square added twice is drawn twice.
   */
  public static void addSprite(Square square) {
    sprite_cnt++;
    spriteNodes.add(square);
  }
  
  // Sets an already loaded mesh as the skybox (null removes the current skybox).
  // A non-persistent skybox mesh is taken out of the mesh list.

  public static void setSkybox(Mesh existingMesh) {
	if(existingMesh == null) {
      // Clearing the skybox: the buffer list of a non-persistent skybox is emptied before the
      // reference is dropped; a persistent one keeps its buffers.
      if(skyBox != null) {if(skyBox.persist == 0) {skyBox.mbuffers.clear();} skyBox = null;}
    }
	else
	{
      // Matched by reference. If the mesh is not in meshNodes, nothing changes.
      for (int i2 = 0; i2 < meshNodes.size(); i2++) 
      {
        currentMesh = meshNodes.get(i2);
  	    if (currentMesh == existingMesh) 
  	    {
    		skyBox = existingMesh;
    		// visible 0 keeps a persistent skybox, which stays in meshNodes, out of the regular
    		// mesh loop. Depth writes are off for it.
    		skyBox.visible = 0;
    		skyBox.setDepthMask(false);
		    skyBox.area = currentMesh.area;
    	    if(skyBox.persist == 0) 
    	    {
    		  // List and count change together so draw()'s loop bound stays right.
    		  meshNodes.remove(i2);
    		  mesh_cnt--;
    	    }
    		return;
  	    }
      }  
	}
  }
    
  // Call this to remove a node
  
  public static void remove(Node existingNode) {
	// Matched by reference; only the first match goes. Animated instances on this node stay unless
	// removeAnimatedInstance is used.
	for (int i = 0; i < nodes.size(); i++) {
   	  currentNode = nodes.get(i);
      if (currentNode == existingNode) {
        node_cnt--;
        nodes.remove(i);
        currentNode = null;
        return;
      }
    }  
  }

  // Call this to remove a mesh
  
  public static void remove(Mesh existingMesh) {
	// Order: drop this mesh's own keyframes, then remove its direct children, then the mesh
	// itself. The scan steps back after each keyframe removal so the next one is not skipped.
	if(existingMesh.anim != null) {
	  scanIndex = -1;
      while(scanIndex < existingMesh.anim.keyframes.size()-1) {
        scanIndex++;	
	    existingMesh.anim.kf = existingMesh.anim.keyframes.get(scanIndex);
	    if(existingMesh.anim.kf.root == existingMesh) {
    	  existingMesh.anim.keyframes.remove(scanIndex);
    	  scanIndex--;
    	}
      }
      existingMesh.anim = null;
	}
    for (int i = 0; i < meshNodes.size(); i++) {
   	  currentMesh = meshNodes.get(i);
      // Only meshes whose parent is this mesh are removed; deeper descendants are not visited
      // here.
      if (currentMesh.parent == existingMesh) {
        if(currentMesh.anim != null) {
          int k = -1;
          while(k < currentMesh.anim.keyframes.size()-1) {
            k++;	
     	    currentMesh.anim.kf = currentMesh.anim.keyframes.get(k);
     	    if(currentMesh.anim.kf.root == currentMesh) {
    	      currentMesh.anim.keyframes.remove(k);
    	      k--;
    	    }
          }
          currentMesh.anim = null;
        }  
        // Count and list change together; the i-- below revisits the element that moved into slot
        // i.
        mesh_cnt--;
        meshNodes.remove(i);
        if(currentMesh.mbuffers != null) {
          // Owned buffer lists are emptied. Shared ones are only detached, so other meshes still
          // holding them keep their contents.
          if(currentMesh.ownsMeshBuffers == 1) {
            currentMesh.mbuffers.clear();
          }  
        }
        currentMesh.mbuffers = null;
        if(currentMesh.mobuffers != null) {
          if(currentMesh.ownsMorphBuffers == 1) {
            currentMesh.mobuffers.clear();
          }  
        }
        currentMesh.mobuffers = null;
        currentMesh = null; i--;
      }
    }  
    for (int i = 0; i < meshNodes.size(); i++) {
      currentMesh = meshNodes.get(i);
      if (currentMesh == existingMesh) {
        mesh_cnt--;
        meshNodes.remove(i);
        if(existingMesh.mbuffers != null) {
  	      if(existingMesh.ownsMeshBuffers == 1) {
            existingMesh.mbuffers.clear();
  	      }  
        }
        existingMesh.mbuffers = null;
        if(existingMesh.mobuffers != null) {
  	      if(existingMesh.ownsMorphBuffers == 1) {
  	    	existingMesh.mobuffers.clear();
  	      }  
        }
        existingMesh.mobuffers = null;
        // Loops bounded by meshbuffer_cnt now do nothing for this mesh.
        existingMesh.meshbuffer_cnt = 0;
        currentMesh = null;
        return;
      }
    }  
  }
  
  // Call this to remove a sprite

  public static void remove(Square existingSquare) {
    // Matched by reference; the first match is removed together with the count.
    for (int i = 0; i < spriteNodes.size(); i++) {
      currentSprite = spriteNodes.get(i);
      if (currentSprite == existingSquare) {
    	sprite_cnt--;
        spriteNodes.remove(i);
        currentSprite = null;
        return;
      }
    }  
  }
  
  // Call this to remove all nodes / meshes / sprites
  
  public static void removeAll(int includePersistent) {
	// The skybox, instances and lights go first, then nodes, meshes and sprites, each kept when
	// persistent unless includePersistent is 1.
	setSkybox(null);
    AnimatedInstance.removeAll(includePersistent);
    Light.clear();

    // Remove nodes

    for (int i = 0; i < nodes.size(); i++) {
   	  currentNode = nodes.get(i);
      if((currentNode.persist == 0 || includePersistent == 1)) {
        currentNode = null;
        nodes.remove(i); 
        node_cnt--;
        // After each removal the scan restarts at index 0. Persistent items are kept unless
        // includePersistent == 1.
        i=-1;
      }
    }  
    
    // Remove meshes

    for (int i = 0; i < meshNodes.size(); i++) {
      currentMesh = meshNodes.get(i);
      // Unlike remove(Mesh), morph buffers and keyframes are left alone, and each child mesh is
      // judged by its own persist flag.
      if((currentMesh.persist == 0 || includePersistent == 1)) {
      	mesh_cnt--;
  	    if(currentMesh.mbuffers != null) {
  	      if(currentMesh.ownsMeshBuffers == 1) {
            currentMesh.mbuffers.clear();
  	      }  
        }
      	currentMesh = null;
        meshNodes.remove(i); 
        i=-1;
      }
    }  

    // Same rule for sprites, with sprite_cnt lowered for each one.
    for (int i = 0; i < spriteNodes.size(); i++) {
      currentSprite = spriteNodes.get(i);
      if((currentSprite.persist == 0 || includePersistent == 1)) {
    	sprite_cnt--;
        currentSprite = null;
        spriteNodes.remove(i);
        i=-1;
      }
    }  
    
  }

  // Flush materials: all of them if includePersistent == 1, else those used by non-persistent meshes

  public static void flushMaterials(int includePersistent) {
	// Empties the list completely. Buffers still point to their material objects.
	if(includePersistent == 1) {materials.clear();}  
	else {
      for (int i = 0; i < meshNodes.size(); i++) {
        currentMesh = meshNodes.get(i);
        if(currentMesh.persist == 0) {
          // With includePersistent != 1, only materials of non-persistent meshes are removed. Each
          // buffer removes at most one matching entry, because of the break.
          for(int ib = 0; ib < currentMesh.mbuffers.size(); ib++) {
            currentBuffer = currentMesh.mbuffers.get(ib);
            for(int ia = 0; ia < materials.size(); ia++) {
              currentMaterial = materials.get(ia);
              if(currentMaterial == currentBuffer.material) {
                materials.remove(ia);
                break;
              }
             }
          }
        }
      }	
	}
  }

  // Compact materials (mesh buffers with an identical material are switched to the same one)

  public static void compactMaterials() {
    // Every buffer whose material is a different object but has equal fields is pointed at the
    // current one. For example, with equal materials A and B, processing A moves B's buffers to A.
    for (int i=0; i < materials.size(); i++) {
      currentMaterial = materials.get(i);
      // Negative types mark retired materials, which are never used as a target.
      if(currentMaterial.type <= -1) {
        continue;
      }
      for (int i2 = 0; i2 < meshNodes.size(); i2++) {
  	    currentMesh = meshNodes.get(i2);
  	    for(int ib = 0; ib < currentMesh.mbuffers.size(); ib++) {
  	      currentBuffer = currentMesh.mbuffers.get(ib);
          if(currentBuffer.material == currentMaterial) {
            continue;	
          }
          // A buffer still on a retired material has type -1 and matches no target, so it stays
          // put.
          if(currentBuffer.material.type != currentMaterial.type) {continue;}
          if(currentBuffer.material.isTransparent != currentMaterial.isTransparent) {continue;}
          if(currentBuffer.material.flag_lighting != currentMaterial.flag_lighting) {continue;}
          if(currentBuffer.material.flag_emissive != currentMaterial.flag_emissive) {continue;}
          if(currentBuffer.material.depthMask != currentMaterial.depthMask) {continue;}
          if(currentBuffer.material.color_diffuse[0] != currentMaterial.color_diffuse[0]) {continue;}
          if(currentBuffer.material.color_diffuse[1] != currentMaterial.color_diffuse[1]) {continue;}
          if(currentBuffer.material.color_diffuse[2] != currentMaterial.color_diffuse[2]) {continue;}
          if(currentBuffer.material.color_diffuse[3] != currentMaterial.color_diffuse[3]) {continue;}
          if(currentBuffer.material.color_emissive[0] != currentMaterial.color_emissive[0]) {continue;}
          if(currentBuffer.material.color_emissive[1] != currentMaterial.color_emissive[1]) {continue;}
          if(currentBuffer.material.color_emissive[2] != currentMaterial.color_emissive[2]) {continue;}
          if(currentBuffer.material.shininess != currentMaterial.shininess) {continue;}
          if(currentBuffer.material.shader != currentMaterial.shader) {continue;}
          // Textures are compared by object, so two Texture objects for the same file do not
          // merge.
          if(currentBuffer.material.texture[0] != currentMaterial.texture[0]) {continue;}
          if(currentBuffer.material.texture[1] != currentMaterial.texture[1]) {continue;}
          if(currentBuffer.material.texture[2] != currentMaterial.texture[2]) {continue;}
          // The replaced material is marked type -1 once no buffer uses it, so later outer
          // iterations skip it. It stays in materials until flushUnusedMaterials removes it.
          Material replaced = currentBuffer.material;
          currentBuffer.material = currentMaterial;
          if(!materialInUse(replaced)) {replaced.type = -1;}
        }
      }
    }
  }
  
  /**
   * Linear scan by reference over the buffers of every mesh in meshNodes. A skybox taken out of
   * meshNodes by setSkybox is not scanned, so its materials count as unused here.
   */
  private static boolean materialInUse(Material m) {
    for (Mesh mesh : meshNodes) {
      for (MeshBuffer b : mesh.mbuffers) {
        if(b.material == m) {return true;}
      }
    }
    return false;
  }

  // Scan for and delete materials not used by any mesh buffer
  
  public static void flushUnusedMaterials() {
	// A material is kept if any buffer of any mesh refers to it, and ia-- keeps the index valid
	// after a removal.
	for(int ia = 0; ia < materials.size(); ia++) {
      currentMaterial = materials.get(ia);
      if(!materialInUse(currentMaterial)) {materials.remove(ia); currentMaterial = null; ia--;}
    }
  }
  
  // Change the type of all materials of a given type
  
  public static void swapMaterialTypes(int oldType, int newType) {
    // Changes every match in one pass, e.g. all type 2 materials to type 5.
    for(int ia = 0; ia < materials.size(); ia++) {
      currentMaterial = materials.get(ia);
      if(currentMaterial.type == oldType) {currentMaterial.type = newType;}
    }
  }
  
  // Find material with a certain texture
  
  public static Material findMaterialWithTexture(String textureName) {
	// First material whose first texture's filename contains the text, or null.
	// ArrayList.remove(null) removes only a null entry, so callers passing the null result remove
	// nothing.
	for (int i = 0; i < materials.size(); i++) {
      Material m = materials.get(i);
      if(m.texture[0] != null) {
        if(m.texture[0].filename.contains(textureName) == true) {
          return m;
        }
      }
    }
	return null;
  }
  
  // Set the color of all materials with a certain texture
  
  public static void setTextureMaterialColor(String textureName, int argb) {
	for (int i = 0; i < materials.size(); i++) {
      Material m = materials.get(i);
    // This is a substring match: "wall" also matches "wall2.png". Untextured materials are skipped.
    if(m.texture[0] != null && m.texture[0].filename.contains(textureName) == true) {
        // Alpha is included: 0x80FF0000 gives red 1.0, green and blue 0, and alpha 128/255, about
        // 0.502.
        m.color_diffuse[0] = (float)Color.red(argb) / 255;
        m.color_diffuse[1] = (float)Color.green(argb) / 255;
        m.color_diffuse[2] = (float)Color.blue(argb) / 255;
        m.color_diffuse[3] = (float)Color.alpha(argb) / 255;
      }
    }
  }
  
  /**
   * Material and sprite textures, and mesh override textures, are flagged and unloaded. Textures
   * reached through buffer materials are only flagged. gotDirtyTextures = 1 tells
   * reloadDirtyTextures there is work.
   */
  public static void markAllTexturesDirty() {
    // Mark all materials as dirty

	for (int i = 0; i < materials.size(); i++) {
      Material m = materials.get(i);
      for (int i2 = 0; i2 < 3; i2++) {
        if(m.texture[i2] != null) {
          m.texture[i2].dirty = 1;
          m.texture[i2].unload();
        }
      }
    }
    
    // Mark all sprite textures as dirty

    for (int i = 0; i < spriteNodes.size(); i++) {
      Square s = spriteNodes.get(i);
      if(s.texture[0] != null) {
        s.texture[0].dirty = 1;
        s.texture[0].unload();
      }
    }
    
    // Mark all mesh overrides and embedded materials as dirty

    for (int i = 0; i < meshNodes.size(); i++) {
      Mesh m = meshNodes.get(i);
      if(m != null) {
    	if(m.ovr_Texture != null) {m.ovr_Texture.dirty = 1; m.ovr_Texture.unload();}
        if(m.mbuffers != null) {
          for(int ib = 0; ib < m.mbuffers.size() && ib < m.mbuffers.size(); ib++) {
            currentBuffer = m.mbuffers.get(ib);
            // Buffers with no material are skipped.
            if(currentBuffer.material == null) {continue;}
            for (int i2 = 0; i2 < 3; i2++) {
              if(currentBuffer.material.texture[i2] != null) {
            	currentBuffer.material.texture[i2].dirty = 1;
              }
            }
          }
        }
      }
    }
    
    // Mark all skybox materials as dirty

    if(skyBox != null) {
      if(skyBox.ovr_Texture != null) {skyBox.ovr_Texture.dirty = 1; skyBox.ovr_Texture.unload();}
      if(skyBox.mbuffers != null) {
        for(int ib = 0; ib < skyBox.mbuffers.size(); ib++) {
          currentBuffer = skyBox.mbuffers.get(ib);
          if(currentBuffer.material == null) {continue;}
          for (int i2 = 0; i2 < 3; i2++) {
            if(currentBuffer.material.texture[i2] != null) {
              currentBuffer.material.texture[i2].dirty = 1;
            }
          }
        }
      }
    }
    
    // Cleared again at the end of reloadDirtyTextures.
    gotDirtyTextures = 1;
  }
  
  // Reload all dirty (expired OpenGL) textures
  
  public static void reloadDirtyTextures() {

	Material.flushTextureCache();

	// Reload dirty materials

	for (int i = 0; i < materials.size(); i++) {
      currentMaterial = materials.get(i);
      for (int i2 = 0; i2 < 3; i2++) {
        if(currentMaterial.texture[i2] != null) {
          if(currentMaterial.texture[i2].dirty == 1) {
      	    // A cached handle is reused; -1 means no cached handle, so the file is reloaded. dirty
      	    // goes to 0 either way, so a Texture shared by several owners is loaded once.
      	    currentMaterial.texture[i2].texh[0] = Material.getCachedTexture(currentMaterial.texture[i2].filename);
            if(currentMaterial.texture[i2].texh[0] == -1) {
              currentMaterial.texture[i2].reload(MyGLSurfaceView.context);
    	    }
    	    currentMaterial.texture[i2].dirty = 0;
  	      }
        }
      }
    }
    
    // Reload dirty sprites

    for (int i = 0; i < spriteNodes.size(); i++) {
      currentSprite = spriteNodes.get(i);
      if(currentSprite.texture[0] != null) {
        if(currentSprite.texture[0].dirty == 1) {
      	  // Same cache-first rule, for the first texture of each sprite.
      	  currentSprite.texture[0].texh[0] = Material.getCachedTexture(currentSprite.texture[0].filename);
      	  if(currentSprite.texture[0].texh[0] == -1) {
            currentSprite.texture[0].reload(MyGLSurfaceView.context);
          }
          currentSprite.texture[0].dirty = 0;
        }
      }
    }
    
    // Reload dirty mesh overrides and embedded materials

    for (int i = 0; i < meshNodes.size(); i++) {
      currentMesh = meshNodes.get(i);
      if(currentMesh.ovr_Texture != null) {
        if(currentMesh.ovr_Texture.dirty == 1) {
          // Override textures get their handle by the same cache-first rule.
          currentMesh.ovr_Texture.texh[0] = Material.getCachedTexture(currentMesh.ovr_Texture.filename);
          if(currentMesh.ovr_Texture.texh[0] == -1) {
            currentMesh.ovr_Texture.reload(MyGLSurfaceView.context);
          }
          currentMesh.ovr_Texture.dirty = 0;
        }
      }
      int ib = -1;
      // Every buffer here must have a material, since its texture array is read directly.
      while(ib < currentMesh.mbuffers.size()-1) {
        ib++;
    	currentBuffer = currentMesh.mbuffers.get(ib);
        for (int i2 = 0; i2 < 3; i2++) {
          if(currentBuffer.material.texture[i2] != null) {
            if(currentBuffer.material.texture[i2].dirty == 1) {
          	  currentBuffer.material.texture[i2].texh[0] = Material.getCachedTexture(currentBuffer.material.texture[i2].filename);
          	  if(currentBuffer.material.texture[i2].texh[0] == -1) {
                currentBuffer.material.texture[i2].reload(MyGLSurfaceView.context);
              }
          	  currentBuffer.material.texture[i2].dirty = 0;
            }
          }
        }
      }
    }

    // Reload dirty skybox materials

    if(skyBox != null) {
      // The skybox is handled apart from the mesh list, as it may no longer be in meshNodes.
      if(skyBox.ovr_Texture != null) {
        if(skyBox.ovr_Texture.dirty == 1) {
          skyBox.ovr_Texture.texh[0] = Material.getCachedTexture(skyBox.ovr_Texture.filename);
          if(skyBox.ovr_Texture.texh[0] == -1) {
            skyBox.ovr_Texture.reload(MyGLSurfaceView.context);
          }
          skyBox.ovr_Texture.dirty = 0;
        }
      }
      int ib = -1;
      while(ib < skyBox.mbuffers.size()-1) {
        ib++;
        currentBuffer = skyBox.mbuffers.get(ib);
        for (int i2 = 0; i2 < 3; i2++) {
          if(currentBuffer.material.texture[i2] != null) {
            if(currentBuffer.material.texture[i2].dirty == 1) {
          	  currentBuffer.material.texture[i2].texh[0] = Material.getCachedTexture(currentBuffer.material.texture[i2].filename);
          	  if(currentBuffer.material.texture[i2].texh[0] == -1) {
                currentBuffer.material.texture[i2].reload(MyGLSurfaceView.context);
              }
              currentBuffer.material.texture[i2].dirty = 0;
            }
          }
        }
      }
    }

    gotDirtyTextures = 0;
  }
  
  // Delete textures from the texture cache: all of them if onlyUnused = 0, else only
  // those not used by a sprite, a mesh buffer's material or a mesh's texture override

  public static void flushTextures(int onlyUnused) {
    // With onlyUnused 0, every cache entry is removed. After any removal texNr goes back to -1 and
    // the scan starts over.
    int inUse = 0;
    // With onlyUnused == 1, a texture counts as in use if a sprite's first texture, any texture of
    // a mesh buffer's material or a mesh's override texture refers to it.
    for (int texNr = 0; texNr < Material.texCache.size(); texNr++) {
      Texture tex = Material.texCache.get(texNr);
      if(onlyUnused == 1) {
        inUse = 0;
        for (int i = 0; i < spriteNodes.size(); i++) {
          currentSprite = spriteNodes.get(i);
          if(currentSprite.texture[0] == tex) {
            inUse = 1;
            break;
          }
        }
      }  
      
      if(onlyUnused == 1 && inUse == 0) {
        for(int i2 = 0; i2 < meshNodes.size(); i2++) {
          currentMesh = meshNodes.get(i2);
          // A texture is in use if any texture slot of a buffer's material, or the mesh's
          // override, is the same object.
          for (int i3 = 0; i3 < currentMesh.meshbuffer_cnt; i3++) {
            currentBuffer = currentMesh.mbuffers.get(i3);
            if(currentBuffer.material.texture[0] == tex || currentBuffer.material.texture[1] == tex
                || currentBuffer.material.texture[2] == tex || currentMesh.ovr_Texture == tex) {
              inUse = 1;
              // Pushes i2 to the last index so the break also ends the outer mesh loop.
              i2 = meshNodes.size()-1;
              break;
            }
          }
        }
      }
      
      if(inUse == 0 || onlyUnused == 0) {
        // The name and handle array are cleared before removal, so any remaining holder sees an
        // empty name and no handle. No GL delete call is made here.
        tex.filename = "";
        tex.texh = null;
        Material.texCache.remove(texNr);
        texNr = -1;
      }
    } 
  }
 
  // Call this to find a node by name

  public static Node findNode(String name) {
    // Exact, case-sensitive name match; the first node found wins, and null means none.
    for (int i = 0; i < nodes.size(); i++) {
   	  currentNode = nodes.get(i);
      if (currentNode.name.equals(name)==true) {
        return currentNode;
      }
    }
    return null;  
  }
  
  // Call this to find a mesh by name

  public static Mesh findMesh(String name) {
    // Exact name match on the first mesh found; null when none.
    for (int i = 0; i < meshNodes.size(); i++) {
      currentMesh = meshNodes.get(i);
      if (currentMesh.name.equals(name)==true) {
        return currentMesh;
      }
    }
    return null;  
  }

  /**
   * scanIndex, tempIndex and rotationFlag are shared static scratch values, reused across methods.
   * These methods therefore assume a single caller at a time.
   */
  private static int scanIndex;

  // Reset find index (then call findNextNode or findNextMesh to walk through all with same name)
  
  public static void resetFindIndex() {findIndex=0;}
  
  // Call this to find next node by name (halting before last found) - set reset=1 to start a fresh search

  public static Node findNextNode(String name, int reset) {
	// findIndex is shared by all three find-next methods and resetFindIndex, so mixing searches
	// moves one another's start. With nodes "a","b","a", calls return index 0, then 2, then null.
	if(reset == 1) {findIndex=0;}
    for (int i = findIndex; i < nodes.size(); i++) {
   	  currentNode = nodes.get(i);
      if (currentNode.name.equals(name)==true) {
        findIndex=i+1;
        return currentNode;
      }
    }
    return null;  
  }

  // Call this to find next mesh by name (halting before last found) - set reset=1 to start a fresh search

  public static Mesh findNextMesh(String name, int reset) {
	// Starts after the last hit; adding or removing meshes between calls shifts the indices it
	// skips.
	if(reset == 1) {findIndex=0;}
    for (int i = findIndex; i < meshNodes.size(); i++) {
   	  currentMesh = meshNodes.get(i);
   	  if (currentMesh.name.equals(name)==true) {
   	    findIndex=i+1;
   	    return currentMesh;
      }
    }
    return null;  
  }

  // Call this to find next mesh by filename (halting before last found) - set reset=1 to start a fresh search

  public static Mesh findNextMeshByFilename(String filename, int reset) {
	// Matches the whole filename exactly, not a part of it.
	if(reset == 1) {findIndex=0;}
    for (int i = findIndex; i < meshNodes.size(); i++) {
   	  currentMesh = meshNodes.get(i);
   	  if (currentMesh.filename.equals(filename)==true) {
 	    findIndex=i+1;
   	    return currentMesh;
      }
    }
    return null;  
  }

  // For loading textures outside of subclasses

  public static int loadTexture(Context c, String filename) {
    // Must run on the GL thread with a current context. The handle is made before decoding, so a
    // failed load still returns a handle, with no image.
    int[] texh;
    texh = new int[1];
    android.opengl.GLES20.glGenTextures(1, texh, 0);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inScaled = false;
    Bitmap bitmap = null;
    AssetManager assetManager = c.getAssets();
    InputStream in = null;
    try {
      in = assetManager.open(filename);
      bitmap = BitmapFactory.decodeStream(in);
      // Reached only after a successful open and decode; an IOException is printed and loading
      // goes on.
      in.close();
    } catch (IOException e) {e.printStackTrace();}
    android.opengl.GLES20.glBindTexture(android.opengl.GLES20.GL_TEXTURE_2D, texh[0]);
    // Nearest filtering and clamped edges, with no mipmaps.
    android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_MIN_FILTER, android.opengl.GLES20.GL_NEAREST);
    android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_MAG_FILTER, android.opengl.GLES20.GL_NEAREST);
    android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_WRAP_S, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
    android.opengl.GLES20.glTexParameteri(android.opengl.GLES20.GL_TEXTURE_2D, android.opengl.GLES20.GL_TEXTURE_WRAP_T, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
    // A missing or undecodable file leaves the handle without an image, as Texture does.
    if (bitmap != null) {
      GLUtils.texImage2D(android.opengl.GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
      // GLUtils.texImage2D has uploaded the pixels, so the bitmap can be freed.
      bitmap.recycle();
    }
    // A handle of 0 means glGenTextures gave no name, which is logged.
    if (texh[0] == 0) {Log.d("loadTexture", "texture[0]=0");}
    return texh[0];
  }
  
  // Move camera

  public static void positionCamera(float x2, float y2, float z2) {
	// Keeps the current angles; the look-at point becomes 100 units ahead along camNode's Z axis
	// from the new place.
	camx = x2;
	camy = y2;
	camz = z2;
    camNode.setPosition(camx, camy, camz);
    camNode.setRotation(camrx, camry, camrz);    
    camNode.moveZ(100);
    camlx = camNode.x;
    camly = camNode.y;
    camlz = camNode.z;
  }

  // Update camera with latest target

  public static void updateCameraTarget() {
	// Pitch and yaw in degrees towards the target, as moveZ reads them; the roll is kept.
	length = (float) Math.sqrt((camlx - camx) * (camlx - camx) + (camlz - camz) * (camlz - camz));
	// Camera at the origin with a target at (0,10,-10): the flat distance is 10, pitch is -45 and
	// yaw is atan2(0,10)=0. The roll camrz is kept.
	camrx = (float) Math.toDegrees(-Math.atan2(camly - camy, length));
	camry = (float) Math.toDegrees(Math.atan2(camx - camlx, camz - camlz));
  }

  // Move camera along current axis of z

  public static void moveCameraZ(float z, int keepPitch) {
    // keepPitch 1 moves on a level plane with pitch and roll set to zero, and leaves camy and
    // camly as they were.
    camNode.setPosition(camx, camy, camz);
    if(keepPitch == 1) {camNode.setRotation(0, camry, 0);}
    else {camNode.setRotation(camrx, camry, camrz);}
    camNode.moveZ(z);
    camx = camNode.x;
    if(keepPitch == 0) {camy = camNode.y;}
    camz = camNode.z;
    camNode.moveZ(100);
    camlx = camNode.x;
    if(keepPitch == 0) {camly = camNode.y;}
    camlz = camNode.z;
  }
  
  // Move camera along current axis of x

  public static void moveCameraX(float x, int keepPitch) {
    // Strafe: the move goes along camNode's X axis, then the target is put 100 units ahead along Z
    // from the new position.
    camNode.setPosition(camx, camy, camz);
    if(keepPitch == 1) {camNode.setRotation(0, camry, 0);}
    else {camNode.setRotation(camrx, camry, camrz);}
    camNode.moveX(x);
    camx = camNode.x;
    if(keepPitch == 0) {camy = camNode.y;}
    camz = camNode.z;
    camNode.moveZ(100);
    camlx = camNode.x;
    if(keepPitch == 0) {camly = camNode.y;}
    camlz = camNode.z;
  }
  
  // Change camera pitch yaw roll

  public static void rotateCamera(float rotx, float ry, float rz) {
    // Absolute angles; position stays and the target is rebuilt from them.
    camNode.setPosition(camx, camy, camz);
    camNode.setRotation(rotx, ry, rz);
    camNode.moveZ(100);
    camlx = camNode.x;
    camly = camNode.y;
    camlz = camNode.z;
    camrx = rotx;
    camry = ry;
    camrz = rz;
  }

  // Change camera pitch yaw roll incrementally

  public static void turnCamera(float rotx, float ry, float rz) {
    // Adds to the current angles and reads the result back from camNode, so whatever form
    // Node.rotate leaves the angles in is kept.
    camNode.setPosition(camx, camy, camz);
    camNode.setRotation(camrx, camry, camrz);    
    camNode.rotate(rotx, ry, rz);
    camrx = camNode.rx;
    camry = camNode.ry;
    camrz = camNode.rz;
    camNode.moveZ(100);
    camlx = camNode.x;
    camly = camNode.y;
    camlz = camNode.z;
  } 
     
  // Point camera to target location

  public static void pointCamera(float l0, float l1, float l2) {
	// The camera stays in place; pitch and yaw follow the new point and the roll stays.
	camlx = l0;
	camly = l1;
	camlz = l2;
	updateCameraTarget();
  }
  
  /**
   * Homogeneous input and output point for getProjectedXY.
   */
  public static float[] point3Din = new float[4];
  public static float[] point3Dout = new float[4];

  // The mesh's centre in the world, left in centre: turned as draw turns the mesh (Z, Y, X),
  // moved to its place, then through its parents.
  private static float[] centre = new float[4], centreLocal = new float[4];
  private static void meshCentre(Mesh m) {
    Matrix.setIdentityM(MyGLRenderer.mRotationMatrix, 0);
    Matrix.translateM(MyGLRenderer.mRotationMatrix, 0, m.x, m.y, m.z);
    Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, m.rz, 0.0f, 0.0f, 1.0f);
    Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, m.ry, 0.0f, 1.0f, 0.0f);
    Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, m.rx, 1.0f, 0.0f, 0.0f);
    // w is 1 so the translation in the matrix applies, placing the mesh's local centre cx,cy,cz in
    // world space.
    centreLocal[0] = m.cx; centreLocal[1] = m.cy; centreLocal[2] = m.cz; centreLocal[3] = 1;
    Matrix.multiplyMV(centre, 0, MyGLRenderer.mRotationMatrix, 0, centreLocal, 0);
    if(m.parent != null) {
      // Mesh.pmat is read right after getParentTransform, the same way draw() does.
      m.getParentTransform();
      System.arraycopy(centre, 0, centreLocal, 0, 4);
      Matrix.multiplyMV(centre, 0, Mesh.pmat, 0, centreLocal, 0);
    }
  }
  /**
   * Plane scratch arrays as a, b, c, d, filled and normalised by objectVisible.
   */
  private static float[] leftPlane = new float[4];
  private static float[] rightPlane = new float[4];
  private static float[] bottomPlane = new float[4];
  private static float[] topPlane = new float[4];
  private static float[] nearPlane = new float[4];
  private static float[] farPlane = new float[4];
  private static float distance;

  // Append the buffers of m2 to m1, merging them into buffers with a matching material.
  // The position, rotation and scale of m2 are baked in, relative to the position of m1.

  public static void appendMesh(Mesh m1, Mesh m2, boolean transformNormals) {
    for(int i=0; i<m2.meshbuffer_cnt; i++) {
      currentBuffer = m2.mbuffers.get(i);
      if(currentBuffer.vcnt > 0) {
        targetBuffer = null;
        for(int i2=0; i2<m1.meshbuffer_cnt; i2++) {
          compareBuffer = m1.mbuffers.get(i2);
          if(compareBuffer.material.texture[0] != null && currentBuffer.material.texture[0] != null 
          && compareBuffer.material.texture[0].filename.equals(currentBuffer.material.texture[0].filename) == true
          && (compareBuffer.material.texture[1] != null && currentBuffer.material.texture[1] != null
          || compareBuffer.material.texture[1] == null && currentBuffer.material.texture[1] == null)
          && compareBuffer.material.type == currentBuffer.material.type
          && compareBuffer.material.flag_emissive == currentBuffer.material.flag_emissive
          && compareBuffer.material.shader == currentBuffer.material.shader
          && compareBuffer.hasNormals == currentBuffer.hasNormals
          && compareBuffer.hasUV2 == currentBuffer.hasUV2) {
        	// Both second textures missing: match. Otherwise both are present and their filenames
        	// must be equal.
        	if(compareBuffer.material.texture[1] == null && currentBuffer.material.texture[1] == null) {
              targetBuffer = compareBuffer;
              break;
        	}
        	else if(compareBuffer.material.texture[1].filename.equals(currentBuffer.material.texture[1].filename) == true) {
              targetBuffer = compareBuffer;   
              break;
        	}
          }
        }
        
        // Create a new target buffer or grow the matching one

        int v1 = 0;
        int t1 = 0;
        if(targetBuffer == null) {
          // A new buffer takes the source material object and sizes, and gets a UV2 flag only if
          // UV2 data exists.
          targetBuffer = m1.addMeshBuffer(currentBuffer.material.index);
          targetBuffer.material = currentBuffer.material;
          if(currentBuffer.hasNormals == 1) {targetBuffer.hasNormals = 1;}
          if(currentBuffer.hasUV2 == 1 && currentBuffer.uvs2 != null) {targetBuffer.hasUV2 = 1;}
          targetBuffer.initVertices(currentBuffer.vcnt);
          targetBuffer.initTriangles(currentBuffer.tcnt);
          targetBuffer.vcnt = currentBuffer.vcnt;
          targetBuffer.tcnt = currentBuffer.tcnt;
        }
        else {
          t1 = targetBuffer.tcnt; 
          v1 = targetBuffer.vcnt;
          targetBuffer.growVertices(currentBuffer.vcnt);
          targetBuffer.growTriangles(currentBuffer.tcnt);
        }
	    Matrix.setIdentityM(MyGLRenderer.mRotationMatrix, 0);
	    rotationFlag = 0;
        // Built once per source buffer from m2's angles, Z then Y then X as in draw(). Angles
        // within 0.001 are skipped.
        if(Math.abs(m2.rz) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, m2.rz, 0.0f, 0.0f, 1.0f); rotationFlag = 1;}
        if(Math.abs(m2.ry) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, m2.ry, 0.0f, 1.0f, 0.0f); rotationFlag = 1;}
        if(Math.abs(m2.rx) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, m2.rx, 1.0f, 0.0f, 0.0f); rotationFlag = 1;}
        int i3 = -3;
        while(i3 < currentBuffer.vcnt*3-3) {i3 += 3;
          float[] tmp = new float[4];
          if(rotationFlag == 1) {
      	    // Scale, rotate, then offset by m2's position minus m1's. m1's own rotation and scale
      	    // are not undone, so the result matches m2's placement only when m1 is unrotated and
      	    // unscaled. Vertex (1,0,0), scale 2, m2 at x 5, m1 at x 2 gives x 5.
      	    float[] vertices = { currentBuffer.vertices[i3]*m2.sx, currentBuffer.vertices[i3+1]*m2.sy, currentBuffer.vertices[i3+2]*m2.sz, 0.0f };
            Matrix.multiplyMV(tmp, 0, MyGLRenderer.mRotationMatrix, 0, vertices, 0);
            targetBuffer.vertices[v1*3+i3] = tmp[0] + m2.x - m1.x;
            targetBuffer.vertices[v1*3+i3+1] = tmp[1] + m2.y - m1.y;
            targetBuffer.vertices[v1*3+i3+2] = tmp[2] + m2.z - m1.z;
          }  
          else {
        	targetBuffer.vertices[v1*3+i3] = currentBuffer.vertices[i3]*m2.sx + m2.x - m1.x;
            targetBuffer.vertices[v1*3+i3+1] = currentBuffer.vertices[i3+1]*m2.sy + m2.y - m1.y;
            targetBuffer.vertices[v1*3+i3+2] = currentBuffer.vertices[i3+2]*m2.sz + m2.z - m1.z;
          }
        }
        i3 = -2;
        while(i3 < currentBuffer.vcnt*2-2) {i3 += 2;
          // UVs are copied as they are.
          targetBuffer.uvs[v1*2+i3] = currentBuffer.uvs[i3];
          targetBuffer.uvs[v1*2+i3+1] = currentBuffer.uvs[i3+1];
        }
        if(targetBuffer.hasNormals == 1 && currentBuffer.normals != null) {
          i3 = -3;
          while(i3 < currentBuffer.vcnt*3-3) {i3 += 3;
            // Normals are rotated only when asked and are never scaled. The matrix has no
            // translation, so w = 1 has no effect.
            if(rotationFlag == 1 && transformNormals == true) {
              float[] vertices = { currentBuffer.normals[i3], currentBuffer.normals[i3+1], currentBuffer.normals[i3+2], 1.0f };
              float[] tmp = new float[4];
              Matrix.multiplyMV(tmp, 0, MyGLRenderer.mRotationMatrix, 0, vertices, 0);
              targetBuffer.normals[v1*3+i3] = tmp[0];
              targetBuffer.normals[v1*3+i3+1] = tmp[1];
              targetBuffer.normals[v1*3+i3+2] = tmp[2];
            }
            else {
              targetBuffer.normals[v1*3+i3] = currentBuffer.normals[i3];
              targetBuffer.normals[v1*3+i3+1] = currentBuffer.normals[i3+1];
              targetBuffer.normals[v1*3+i3+2] = currentBuffer.normals[i3+2];
            }
          }
        }
        if(targetBuffer.hasUV2 == 1 && currentBuffer.uvs2 != null) {
          i3 = -2;
          while(i3 < currentBuffer.vcnt*2-2) {i3 += 2;
            targetBuffer.uvs2[v1*2+i3] = currentBuffer.uvs2[i3];
            targetBuffer.uvs2[v1*2+i3+1] = currentBuffer.uvs2[i3+1];
          }
        }
        i3 = -3;
        while(i3 < currentBuffer.tcnt*3-3) {i3 += 3;
          float[] face = new float[3];
          // Indices are stored as short and read unsigned, as GL reads them, so up to 65535
          // vertices can be addressed.
          targetBuffer.indices[t1*3+i3] = (short) (v1 + (currentBuffer.indices[i3] & 0xFFFF));
          targetBuffer.indices[t1*3+i3+1] = (short) (v1 + (currentBuffer.indices[i3+1] & 0xFFFF));
          targetBuffer.indices[t1*3+i3+2] = (short) (v1 + (currentBuffer.indices[i3+2] & 0xFFFF));
          
          // Filter out triangle if one of its faces match the specified directions to ignore
          
          boolean triDelete = false;
          // Only the normal of the triangle's first vertex is tested, and it must lie within 0.999
          // of an axis. The first flag that matches decides.
          if(targetBuffer.normals != null) {
            face[0] = targetBuffer.normals[(targetBuffer.indices[t1*3+i3] & 0xFFFF)*3];
            face[1] = targetBuffer.normals[(targetBuffer.indices[t1*3+i3] & 0xFFFF)*3 + 1];
            face[2] = targetBuffer.normals[(targetBuffer.indices[t1*3+i3] & 0xFFFF)*3 + 2];
            if     (ignoreAppendFacesUP == true && face[1] > 0.999f) {triDelete = true;}
            else if(ignoreAppendFacesDN == true && face[1] < -0.999f) {triDelete = true;}
            else if(ignoreAppendFacesLT == true && face[0] < -0.999f) {triDelete = true;}
            else if(ignoreAppendFacesRT == true && face[0] > 0.999f) {triDelete = true;}
            else if(ignoreAppendFacesFT == true && face[2] > 0.999f) {triDelete = true;}
            else if(ignoreAppendFacesBK == true && face[2] < -0.999f) {triDelete = true;}
          }
          if(triDelete == true) {
            // The triangle stays in the index list, but its three vertices move to m1's origin so
            // it collapses. Vertices shared with other triangles move with them.
            targetBuffer.vertices[(targetBuffer.indices[t1*3+i3] & 0xFFFF)*3] = 0;
            targetBuffer.vertices[(targetBuffer.indices[t1*3+i3] & 0xFFFF)*3 + 1] = 0;
            targetBuffer.vertices[(targetBuffer.indices[t1*3+i3] & 0xFFFF)*3 + 2] = 0;
            targetBuffer.vertices[(targetBuffer.indices[t1*3+i3+1] & 0xFFFF)*3] = 0;
            targetBuffer.vertices[(targetBuffer.indices[t1*3+i3+1] & 0xFFFF)*3 + 1] = 0;
            targetBuffer.vertices[(targetBuffer.indices[t1*3+i3+1] & 0xFFFF)*3 + 2] = 0;
            targetBuffer.vertices[(targetBuffer.indices[t1*3+i3+2] & 0xFFFF)*3] = 0;
            targetBuffer.vertices[(targetBuffer.indices[t1*3+i3+2] & 0xFFFF)*3 + 1] = 0;
            targetBuffer.vertices[(targetBuffer.indices[t1*3+i3+2] & 0xFFFF)*3 + 2] = 0;
          }
        }
      }      
    }
  }

  // Call this after appending all meshes to finish the buffers of the target mesh

  public static void finishAppendedMesh(Mesh m1) {
    // Calls finish() on every buffer of the target, new and grown.
    for(int i=0; i<m1.meshbuffer_cnt; i++) {
      compareBuffer = m1.mbuffers.get(i);
      compareBuffer.finish();
    }
  }
  
  // Copy Matrix to new Matrix

  public static void copyMatrix(float[] target, float[] source) {
    // Copies all 16 floats using the shared tempIndex.
    tempIndex = -1;
    while(tempIndex < 15) {tempIndex += 1; target[tempIndex] = source[tempIndex];}
  } 

  // Combine two sets of Euler angles
  
  public static void combineEulerAngles(float ax1, float ay1, float az1, float ax2, float ay2, float az2) {
    // Each set becomes Rz*Ry*Rx; the product second*first applies the first set to a point before
    // the second.
    Matrix.setIdentityM(MyGLRenderer.mRotationMatrix, 0);
   	Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, az1, 0.0f, 0.0f, 1.0f);
   	Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, ay1, 0.0f, 1.0f, 0.0f);
   	Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, ax1, 1.0f, 0.0f, 0.0f);
    Matrix.setIdentityM(MyGLRenderer.mRotationMatrix2, 0);
   	Matrix.rotateM(MyGLRenderer.mRotationMatrix2, 0, az2, 0.0f, 0.0f, 1.0f);
   	Matrix.rotateM(MyGLRenderer.mRotationMatrix2, 0, ay2, 0.0f, 1.0f, 0.0f);
   	Matrix.rotateM(MyGLRenderer.mRotationMatrix2, 0, ax2, 1.0f, 0.0f, 0.0f);        
    Matrix.multiplyMM(MyGLRenderer.mMatrix, 0, MyGLRenderer.mRotationMatrix2, 0, MyGLRenderer.mRotationMatrix, 0);
    // Column-major indices 0, 1, 2, 6, 10 are entries (0,0), (1,0), (2,0), (2,1), (2,2). For
    // Rz*Ry*Rx they give x, y and z back, with cRY in -90..90. Near ±90 on Y the cosine goes to 0
    // and X and Z become unstable.
    cRX = (float) Math.atan2(MyGLRenderer.mMatrix[6], MyGLRenderer.mMatrix[10]);
    cRY = -(float) Math.asin(MyGLRenderer.mMatrix[2]);
    cRZ = (float) Math.atan2(MyGLRenderer.mMatrix[1], MyGLRenderer.mMatrix[0]); 
    cRX = (float) Math.toDegrees(cRX);
    cRY = (float) Math.toDegrees(cRY);
    cRZ = (float) Math.toDegrees(cRZ);
  }
  
  // Outputs the projectedX / projectedY for 3d point within the current frustum

  public static void getProjectedXY(float x, float y, float z) {
	// get projection matrix
	Matrix.setIdentityM(MyGLRenderer.mMVPMatrixP, 0);
    // Projection times view only, so x, y, z are world coordinates.
    Matrix.multiplyMM(MyGLRenderer.mMVPMatrixP, 0, MyGLRenderer.mProjectionMatrix, 0, MyGLRenderer.mViewMatrix, 0);
    point3Din[0] = x;
    point3Din[1] = y;
    point3Din[2] = z;
    point3Din[3] = 1.0f;
  	Matrix.multiplyMV(point3Dout, 0, MyGLRenderer.mMVPMatrixP, 0, point3Din, 0);
  	// w below 0.1 means the point is behind or almost at the camera, and both outputs become -1.
  	if(point3Dout[3] < 0.1f) {projectedX = -1; projectedY = -1; return;}
  	point3Dout[0] = point3Dout[0] / point3Dout[3]; point3Dout[1] = point3Dout[1] / point3Dout[3]; 
  	// NDC to pixels with Y flipped: NDC (0,0) on an 800×480 screen gives (400,240), and NDC y +1
  	// is the top row.
  	projectedX = (point3Dout[0] + 1.0f) / 2.0f * MyGLRenderer.scr_width; 
  	projectedY = (1.0f - point3Dout[1]) / 2.0f * MyGLRenderer.scr_height;
  }

  // Frustum culling: tests a sphere against the six planes of the current MVP matrix

  public static boolean objectVisible(float x, float y, float z, float radius) {
    // Calculate left frustum plane
    leftPlane[0]=MyGLRenderer.mMVPMatrix[3]+MyGLRenderer.mMVPMatrix[0];
	// Indices 3, 7, 11 and 15 are the fourth row of the column-major MVP, and 0, 4, 8 and 12 the
	// first; their sum gives the left plane. Callers set the MVP to projection times view, so x,
	// y, z are world coordinates.
	leftPlane[1]=MyGLRenderer.mMVPMatrix[7]+MyGLRenderer.mMVPMatrix[4];
	leftPlane[2]=MyGLRenderer.mMVPMatrix[11]+MyGLRenderer.mMVPMatrix[8];
	leftPlane[3]=MyGLRenderer.mMVPMatrix[15]+MyGLRenderer.mMVPMatrix[12];

	// Normalize the left plane
	length=(float) Math.sqrt( leftPlane[0] * leftPlane[0] + leftPlane[1] * leftPlane[1] + leftPlane[2] * leftPlane[2] );
	// Normalising makes the distance below a world-unit distance, comparable with radius.
	leftPlane[0] /= length;
	leftPlane[1] /= length;
	leftPlane[2] /= length;
	leftPlane[3] /= length;

	// Check left frustum plane for sphere
	distance=leftPlane[0]*x + leftPlane[1]*y + leftPlane[2]*z + leftPlane[3];
	// Culled only when the whole sphere is outside: with radius 1, a distance of -1.5 culls and
	// -0.5 keeps.
	if(distance<=-radius) {return false;}

	// Calculate right frustum plane
	rightPlane[0]=MyGLRenderer.mMVPMatrix[3]-MyGLRenderer.mMVPMatrix[0];
	// Fourth row minus first row gives the right plane.
	rightPlane[1]=MyGLRenderer.mMVPMatrix[7]-MyGLRenderer.mMVPMatrix[4];
	rightPlane[2]=MyGLRenderer.mMVPMatrix[11]-MyGLRenderer.mMVPMatrix[8];
	rightPlane[3]=MyGLRenderer.mMVPMatrix[15]-MyGLRenderer.mMVPMatrix[12];

	// Normalize the right plane
	length=(float) Math.sqrt( rightPlane[0] * rightPlane[0] + rightPlane[1] * rightPlane[1] + rightPlane[2] * rightPlane[2] );
	rightPlane[0] /= length;
	rightPlane[1] /= length;
	rightPlane[2] /= length;
	rightPlane[3] /= length;

	// Check right frustum plane for sphere
	distance=rightPlane[0]*x + rightPlane[1]*y + rightPlane[2]*z + rightPlane[3];
	if(distance<=-radius) {return false;}

	// Calculate bottom frustum plane
	bottomPlane[0]=MyGLRenderer.mMVPMatrix[3]+MyGLRenderer.mMVPMatrix[1];
	// Fourth row plus second row gives the bottom plane.
	bottomPlane[1]=MyGLRenderer.mMVPMatrix[7]+MyGLRenderer.mMVPMatrix[5];
	bottomPlane[2]=MyGLRenderer.mMVPMatrix[11]+MyGLRenderer.mMVPMatrix[9];
	bottomPlane[3]=MyGLRenderer.mMVPMatrix[15]+MyGLRenderer.mMVPMatrix[13];

	// Normalize the bottom plane
	length=(float) Math.sqrt( bottomPlane[0] * bottomPlane[0] + bottomPlane[1] * bottomPlane[1] + bottomPlane[2] * bottomPlane[2] );
	bottomPlane[0] /= length;
	bottomPlane[1] /= length;
	bottomPlane[2] /= length;
	bottomPlane[3] /= length;

	// Check bottom frustum plane for sphere
	distance=bottomPlane[0]*x + bottomPlane[1]*y + bottomPlane[2]*z + bottomPlane[3];
	if(distance<=-radius) {return false;}

	// Calculate top frustum plane
	topPlane[0]=MyGLRenderer.mMVPMatrix[3]-MyGLRenderer.mMVPMatrix[1];
	// Fourth row minus second row gives the top plane.
	topPlane[1]=MyGLRenderer.mMVPMatrix[7]-MyGLRenderer.mMVPMatrix[5];
	topPlane[2]=MyGLRenderer.mMVPMatrix[11]-MyGLRenderer.mMVPMatrix[9];
	topPlane[3]=MyGLRenderer.mMVPMatrix[15]-MyGLRenderer.mMVPMatrix[13];

	// Normalize the top plane
	length=(float) Math.sqrt( topPlane[0] * topPlane[0] + topPlane[1] * topPlane[1] + topPlane[2] * topPlane[2] );
	topPlane[0] /= length;
	topPlane[1] /= length;
	topPlane[2] /= length;
	topPlane[3] /= length;

	// Check top frustum plane for sphere
	distance=topPlane[0]*x + topPlane[1]*y + topPlane[2]*z + topPlane[3];
	if(distance<=-radius) {return false;}

	// Calculate near frustum plane
	nearPlane[0]=MyGLRenderer.mMVPMatrix[3]+MyGLRenderer.mMVPMatrix[2];
	// Fourth row plus third row gives the near plane.
	nearPlane[1]=MyGLRenderer.mMVPMatrix[7]+MyGLRenderer.mMVPMatrix[6];
	nearPlane[2]=MyGLRenderer.mMVPMatrix[11]+MyGLRenderer.mMVPMatrix[10];
	nearPlane[3]=MyGLRenderer.mMVPMatrix[15]+MyGLRenderer.mMVPMatrix[14];

	// Normalize the near plane
	length=(float) Math.sqrt( nearPlane[0] * nearPlane[0] + nearPlane[1] * nearPlane[1] + nearPlane[2] * nearPlane[2] );
	nearPlane[0] /= length;
	nearPlane[1] /= length;
	nearPlane[2] /= length;
	nearPlane[3] /= length;

	// Check near frustum plane for sphere
	distance=nearPlane[0]*x + nearPlane[1]*y + nearPlane[2]*z + nearPlane[3];
	if(distance<=-radius) {return false;}

	// Calculate far frustum plane
	farPlane[0]=MyGLRenderer.mMVPMatrix[3]-MyGLRenderer.mMVPMatrix[2];
	// Fourth row minus third row gives the far plane; passing all six returns true.
	farPlane[1]=MyGLRenderer.mMVPMatrix[7]-MyGLRenderer.mMVPMatrix[6];
	farPlane[2]=MyGLRenderer.mMVPMatrix[11]-MyGLRenderer.mMVPMatrix[10];
	farPlane[3]=MyGLRenderer.mMVPMatrix[15]-MyGLRenderer.mMVPMatrix[14];

	// Normalize the far plane
	length=(float) Math.sqrt( farPlane[0] * farPlane[0] + farPlane[1] * farPlane[1] + farPlane[2] * farPlane[2] );
	farPlane[0] /= length;
	farPlane[1] /= length;
	farPlane[2] /= length;
	farPlane[3] /= length;

	// Check far frustum plane for sphere
	distance=farPlane[0]*x + farPlane[1]*y + farPlane[2]*z + farPlane[3];
	if(distance<=-radius) {return false;}
    return true;
  }

  /**
   * Set by showLoadingScreen and cleared by hideLoadingScreen.
   */
  public static boolean gotLoadingScreen = false;
   
  // Clears the screen with the given colour, draws the loading logo(s) to the screen
  // and frees them again.
  
  public static void showLoadingScreen(String filename, String filename2, float scr_x, float scr_y, float scr_zoom1, float scr_zoom2, float scr_r, float scr_g, float scr_b) 
  {
	// With an empty filename only the clear happens, followed by the cleanup below.
	GLES20.glClearColor(scr_r, scr_g, scr_b, 1.0f);
	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	if(!filename.equals("")) 
	{
	  loadingFilename = filename;
      loadingTex = new Texture(MyGLSurfaceView.context, filename, 0, 0, 0);
      loadingLogo = new UIElement(null, loadingTex, scr_x, scr_y, scr_zoom1, 0, 1, 1);
      // The second logo shares the first one's position and has its own zoom.
      if(!filename2.equals("")) {loadingFilename2 = filename2; loadingTex2 = new Texture(MyGLSurfaceView.context, filename2, 0, 0, 0); 
  	                             loadingLogo2 = new UIElement(null, loadingTex2, scr_x, scr_y, scr_zoom2, 0, 1, 1);}
      MyGLRenderer.resetUniforms();
      Shader.resetAttribArrays(); 
      // Left at 1 afterwards; the pass loop in draw() sets it again.
      isTransparentPass = 1;
      MyGLRenderer.enableDepthTest(false);
      MyGLRenderer.setDepthFunc(GLES20.GL_ALWAYS);
      loadingLogo.draw();
      if(loadingLogo2 != null) {loadingLogo2.draw();}
      MyGLRenderer.enableDepthTest(true);
      MyGLRenderer.setDepthFunc(GLES20.GL_LEQUAL);
      // glFinish waits until the logos have been drawn before they are freed below.
      GLES20.glFinish();     
	}
	if(loadingLogo != null) {UIElement.remove(loadingLogo); loadingLogo = null;}
	if(loadingTex != null) {loadingTex.unload(); loadingTex = null;}
	// The material is found by substring of the filename, and only the first match is removed.
	if(loadingFilename != null && !loadingFilename.equals("")) {materials.remove(Scene.findMaterialWithTexture(loadingFilename));}
	if(loadingLogo2 != null) {UIElement.remove(loadingLogo2); loadingLogo2 = null;}
	if(loadingTex2 != null) {loadingTex2.unload(); loadingTex2 = null;}
    if(loadingFilename2 != null && !loadingFilename2.equals("")) {materials.remove(Scene.findMaterialWithTexture(loadingFilename2));}
    gotLoadingScreen = true;
    OpenGLES20Activity.mGLView.requestRender();
  }
   
  /**
   * The clear colour goes back to a fixed dark blue. A delay above 0 sets delayUntil to now plus
   * delay in elapsedRealtime milliseconds, e.g. 500 gives now+500; otherwise it is 0.
   */
  public static void hideLoadingScreen(long delay) 
  {
    GLES20.glClearColor(0.0f, 0.1f, 0.2f, 1.0f);
    if(delay > 0) 
    { 
      MyGLRenderer.delayUntil = SystemClock.elapsedRealtime() + delay;
    }
    else
    {
      MyGLRenderer.delayUntil = 0;
    }
    gotLoadingScreen = false;
    // Same cleanup as showLoadingScreen, in case logos were left over.
    if(loadingLogo != null) {UIElement.remove(loadingLogo); loadingLogo = null;}
    if(loadingTex != null) {loadingTex.unload(); loadingTex = null;}
    if(loadingFilename != null && !loadingFilename.equals("")) {materials.remove(Scene.findMaterialWithTexture(loadingFilename));}
    if(loadingLogo2 != null) {UIElement.remove(loadingLogo2); loadingLogo2 = null;}
    if(loadingTex2 != null) {loadingTex2.unload(); loadingTex2 = null;}
    if(loadingFilename2 != null && !loadingFilename2.equals("")) {materials.remove(Scene.findMaterialWithTexture(loadingFilename2));}
    OpenGLES20Activity.mGLView.requestRender();
  } 
  
  // Draw every object in the scene

  public static void draw() {
	// Order: reset the counters, build the view, draw meshes then instances in an opaque and then
	// a transparent pass with the skybox in the opaque one, then sprites.
	drawing = 1;
	drawCalls = 0;
	stateChanges = 0;
	tris = 0;
	
    // Reset the drawn flags of all areas (if in use)

    if(useAreaVis == 1) {
      scanIndex = -1;
      // Cleared only while area visibility is on.
      while(scanIndex < area_cnt-1) {scanIndex++; areadrawn[scanIndex] = 0;} 
     } 
     
    MyGLRenderer.resetUniforms();
    Shader.resetAttribArrays();
    MyGLRenderer.setDepthMask(true);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    tmpX = 0; tmpY = 1.0f; tmpZ = 0;
    // Up vector (0,1,0); pitch and yaw come from the look-at point.
    Matrix.setLookAtM(MyGLRenderer.mViewMatrix, 0, camx, camy, camz, camlx, camly, camlz, tmpX, tmpY, tmpZ);
    Matrix.setIdentityM(MyGLRenderer.mRotationMatrix, 0);
   	Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, camrz, 0.0f, 0.0f, 1.0f);
    // The copy lets the roll matrix be multiplied in front of the view without overlapping arrays.
    copyMatrix(scratch, MyGLRenderer.mViewMatrix);
    // The roll turns the view about its own axis, after the look-at.
    Matrix.multiplyMM(MyGLRenderer.mViewMatrix, 0, MyGLRenderer.mRotationMatrix, 0, scratch, 0);    
    
    // First draw all solid objects, then transparent ones
    
    for(isTransparentPass=0; isTransparentPass < 2; isTransparentPass++) {
      MyGLRenderer.resetUniforms();
      Shader.resetAttribArrays();
      for (int i = 0; i < mesh_cnt; i++) {
        currentMesh = meshNodes.get(i);
        // Reset at each pass's start, so after draw() returns, drawn holds the result of the
        // transparent pass.
        currentMesh.drawn = 0;
        // Only the direct parent's visibility is checked.
        if(currentMesh.visible == 0 || currentMesh.parent != null && currentMesh.parent.visible == 0) {continue;}
        if(currentMesh.hasTransparency == 0 && isTransparentPass == 1) {continue;}
        // Transparent meshes with two or more buffers pass this test in both passes; those with
        // fewer are drawn only in pass 1.
        if(currentMesh.hasTransparency == 1 && isTransparentPass == 0 && currentMesh.meshbuffer_cnt < 2) {continue;}
        if(useAreaVis == 1 && currentMesh.area > -1) {
    	  // Area tests apply only while the camera is inside some area; outside all areas, every
    	  // area mesh is drawn.
    	  if(inArea > -1) 
    	  {
    		// With inArea 2 and mesh area 5, the mesh is drawn only if areavis[2][5] is 1 and
    		// areahide[5] is not 1.
    		if((inArea != currentMesh.area && areavis[inArea][currentMesh.area] == 0) || areahide[currentMesh.area] == 1) 
    		{
              continue;
    		}
    	  }
        }
        // Set depth mask for this mesh

        if(currentMesh.overrideDepthMask == true) {
          // The mesh's own depth mask is used only in the transparent pass; the opaque pass always
          // writes depth.
          if(isTransparentPass == 1) {
            MyGLRenderer.setDepthMask(currentMesh.depthMask);
          }
          else {MyGLRenderer.setDepthMask(true);}
        }
        else {MyGLRenderer.setDepthMask(true);}
        // Rebuilt for every mesh because the multiply below replaces mMVPMatrix with P*V*M.
        Matrix.setIdentityM(MyGLRenderer.mMVPMatrix, 0);
        Matrix.multiplyMM(MyGLRenderer.mMVPMatrix, 0, MyGLRenderer.mProjectionMatrix, 0, MyGLRenderer.mViewMatrix, 0);
        // cullDist is a squared distance, measured in x and z as for sprites.
        if(currentMesh.distcull == 1) {
          tmpX = currentMesh.x - camx;
          tmpZ = currentMesh.z - camz;
          // Example: dx 30 and dz 40 give 2500, culled when cullDist is below 2500.
          if(tmpX * tmpX + tmpZ * tmpZ > currentMesh.cullDist) {continue;}
        }
        // A mesh is culled at its centre, turned with it and placed through its parents. A child
        // mesh is culled only if the parent has frustumCull set.
        if(currentMesh.parent == null ? currentMesh.frustumCull == 1 : currentMesh.parent.frustumCull == 1) {
          meshCentre(currentMesh);
          // The sphere uses the mesh's cullRadius around the centre worked out by meshCentre.
          if(objectVisible(centre[0], centre[1], centre[2], currentMesh.cullRadius) != true) {continue;}
        }
        currentMesh.drawn = 1;
        // Marks the area as having drawn content this frame.
        if(currentMesh.area > -1) {areadrawn[currentMesh.area] = 1;}
        if(currentMesh.align2D == 1) {
          Matrix.setIdentityM(MyGLRenderer.mMatrix, 0);
          // Scale first, then translate in scaled units, so sx 2 and x 10 put the mesh at 20.
          // Scroll is divided by the scale so it moves in screen units.
          Matrix.scaleM(MyGLRenderer.mMatrix, 0, currentMesh.sx, currentMesh.sy, 1);
          if(currentMesh.noScroll2D == true) {
            Matrix.translateM(MyGLRenderer.mMatrix, 0, currentMesh.x, currentMesh.y, -0.1f);
          }
          else {
            Matrix.translateM(MyGLRenderer.mMatrix, 0, currentMesh.x + _scroll2Dx / currentMesh.sx, currentMesh.y + _scroll2Dy / currentMesh.sy, -0.1f);
          }
          // Depth testing stays off until the next mesh sets its own state.
          MyGLRenderer.enableDepthTest(false);
          MyGLRenderer.setDepthFunc(GLES20.GL_ALWAYS);
          copyMatrix(scratch, MyGLRenderer.mMatrix);
          Matrix.multiplyMM(MyGLRenderer.mMatrix, 0, MyGLRenderer.mOrthoMatrix, 0, scratch, 0);
          currentMesh.draw(MyGLRenderer.mMatrix, MyGLRenderer.mMatrix);
        }  
        else { 
          MyGLRenderer.setDepthFunc(currentMesh.depthFunc);
          MyGLRenderer.enableDepthTest(currentMesh.depthTest);
          Matrix.setIdentityM(MyGLRenderer.mMatrix, 0);
          // Model matrix = parent transform × translate × rotate × scale.
          if(currentMesh.parent != null) {
            currentMesh.getParentTransform();
            copyMatrix(scratch, MyGLRenderer.mMatrix);
            Matrix.multiplyMM(MyGLRenderer.mMatrix, 0, scratch, 0, Mesh.pmat, 0);
          }
          Matrix.translateM(MyGLRenderer.mMatrix, 0, currentMesh.x, currentMesh.y, currentMesh.z);
          Matrix.setIdentityM(MyGLRenderer.mRotationMatrix, 0);
          rotationFlag = 0;
          if(Math.abs(currentMesh.rz) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentMesh.rz, 0.0f, 0.0f, 1.0f); rotationFlag = 1;}
          if(Math.abs(currentMesh.ry) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentMesh.ry, 0.0f, 1.0f, 0.0f); rotationFlag = 1;}
          if(Math.abs(currentMesh.rx) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentMesh.rx, 1.0f, 0.0f, 0.0f); rotationFlag = 1;}
          if(rotationFlag == 1) {
            copyMatrix(scratch, MyGLRenderer.mMatrix);
            Matrix.multiplyMM(MyGLRenderer.mMatrix, 0, scratch, 0, MyGLRenderer.mRotationMatrix, 0);
          }
          Matrix.scaleM(MyGLRenderer.mMatrix, 0, currentMesh.sx, currentMesh.sy, currentMesh.sz);
          copyMatrix(scratch, MyGLRenderer.mMVPMatrix);
          // MVP = projection × view × model; both that and the model matrix go to Mesh.draw.
          Matrix.multiplyMM(MyGLRenderer.mMVPMatrix, 0, scratch, 0, MyGLRenderer.mMatrix, 0);
          currentMesh.draw(MyGLRenderer.mMVPMatrix, MyGLRenderer.mMatrix);
        }
      }    
      for (int i = 0; i < animinsts.size(); i++) {
        currentAnimInstance = animinsts.get(i);
        currentAnimInstance.refmesh.drawn = 0;
        // Same visibility and pass rules as for regular meshes.
        if(currentAnimInstance.visible == 0 || (currentAnimInstance.refmesh.hasTransparency == 0 && isTransparentPass == 1) || (currentAnimInstance.refmesh.hasTransparency == 1 && isTransparentPass == 0 && currentAnimInstance.refmesh.meshbuffer_cnt < 2)) {continue;}
        if(useAreaVis == 1 && currentAnimInstance.nd.area > -1) {
      	  if(inArea > -1) 
      	  {
          if((inArea != currentAnimInstance.nd.area && areavis[inArea][currentAnimInstance.nd.area] == 0) || areahide[currentAnimInstance.nd.area] == 1) 
    	  {
        	continue;
    	  }
        }
        }
        Matrix.setIdentityM(MyGLRenderer.mMVPMatrix, 0);
        Matrix.multiplyMM(MyGLRenderer.mMVPMatrix, 0, MyGLRenderer.mProjectionMatrix, 0, MyGLRenderer.mViewMatrix, 0);
        // The sphere sits at the node position raised by cullYoffs and is not turned with the
        // node.
        if(currentAnimInstance.refmesh.frustumCull == 1) {
          if(objectVisible(currentAnimInstance.nd.x, currentAnimInstance.nd.y + currentAnimInstance.cullYoffs, currentAnimInstance.nd.z, currentAnimInstance.cullRadius) != true) {currentAnimInstance.refmesh.drawn = 0; continue;}
        }    
        currentAnimInstance.refmesh.drawn = 1;
        // The area is copied from the node on each draw, so a mesh shared by instances holds the
        // last drawn instance's area.
        currentAnimInstance.refmesh.area = currentAnimInstance.nd.area;
        if(currentAnimInstance.refmesh.area > -1) {areadrawn[currentAnimInstance.refmesh.area] = 1;}
        if(currentAnimInstance.refmesh.overrideDepthMask == true) {
          if(isTransparentPass == 1) {
            MyGLRenderer.setDepthMask(currentAnimInstance.refmesh.depthMask);
          }
          else {MyGLRenderer.setDepthMask(true);}
        }
        else {MyGLRenderer.setDepthMask(true);}
        MyGLRenderer.setDepthFunc(currentAnimInstance.refmesh.depthFunc);
        MyGLRenderer.enableDepthTest(currentAnimInstance.refmesh.depthTest);
        Matrix.setIdentityM(MyGLRenderer.mMatrix, 0);
        if(currentAnimInstance.nd != null) {
          // Mesh.pmat is read right after getInstanceTransform, which is given the node.
          currentAnimInstance.refmesh.getInstanceTransform(currentAnimInstance.nd);
          copyMatrix(scratch, MyGLRenderer.mMatrix);
          Matrix.multiplyMM(MyGLRenderer.mMatrix, 0, scratch, 0, Mesh.pmat, 0);
        }
        Matrix.translateM(MyGLRenderer.mMatrix, 0, currentAnimInstance.refmesh.x, currentAnimInstance.refmesh.y, currentAnimInstance.refmesh.z);
        Matrix.setIdentityM(MyGLRenderer.mRotationMatrix, 0);
        rotationFlag = 0;
        if(Math.abs(currentAnimInstance.refmesh.rz) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentAnimInstance.refmesh.rz, 0.0f, 0.0f, 1.0f); rotationFlag = 1;}
        if(Math.abs(currentAnimInstance.refmesh.ry) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentAnimInstance.refmesh.ry, 0.0f, 1.0f, 0.0f); rotationFlag = 1;}
        if(Math.abs(currentAnimInstance.refmesh.rx) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentAnimInstance.refmesh.rx, 1.0f, 0.0f, 0.0f); rotationFlag = 1;}
        if(rotationFlag == 1) {
          copyMatrix(scratch, MyGLRenderer.mMatrix);
          Matrix.multiplyMM(MyGLRenderer.mMatrix, 0, scratch, 0, MyGLRenderer.mRotationMatrix, 0);
        }
        Matrix.scaleM(MyGLRenderer.mMatrix, 0, currentAnimInstance.refmesh.sx, currentAnimInstance.refmesh.sy, currentAnimInstance.refmesh.sz);
        copyMatrix(scratch, MyGLRenderer.mMVPMatrix);
        Matrix.multiplyMM(MyGLRenderer.mMVPMatrix, 0, scratch, 0, MyGLRenderer.mMatrix, 0);
        currentAnimInstance.refmesh.draw(MyGLRenderer.mMVPMatrix, MyGLRenderer.mMatrix);
      } 
      
      // Draw Skybox, if opaque pass

      if(skyBox != null && isTransparentPass == 0) {
        // With area visibility on, only areas that see the skybox draw it.
        if (useAreaVis == 0 || inArea < 0 || areaSkybox[inArea] == 1) {
          MyGLRenderer.resetUniforms();
          Shader.resetAttribArrays();
          // Depth range 1..1 puts every skybox fragment at the far plane. With LEQUAL and no depth
          // writes, it shows only where the opaque pass left far depth.
          GLES20.glDepthRangef(1.0f, 1.0f);
          MyGLRenderer.setDepthFunc(GLES20.GL_LEQUAL);
          MyGLRenderer.setDepthMask(false);
          Matrix.setIdentityM(MyGLRenderer.mMVPMatrix, 0);
          Matrix.multiplyMM(MyGLRenderer.mMVPMatrix, 0, MyGLRenderer.mProjectionMatrix, 0, MyGLRenderer.mViewMatrix, 0);
          Matrix.setIdentityM(MyGLRenderer.mMatrix, 0);
          // Centred on the camera and only scaled; the skybox's own rotation and position are not
          // used.
          Matrix.translateM(MyGLRenderer.mMatrix, 0, camx, camy, camz);
          Matrix.scaleM(MyGLRenderer.mMatrix, 0, skyBox.sx, skyBox.sy, skyBox.sz);
          copyMatrix(scratch, MyGLRenderer.mMVPMatrix);
          Matrix.multiplyMM(MyGLRenderer.mMVPMatrix, 0, scratch, 0, MyGLRenderer.mMatrix, 0);
          skyBox.draw(MyGLRenderer.mMVPMatrix, MyGLRenderer.mMatrix);
          // Restores the normal depth range for the next pass.
          GLES20.glDepthRangef(0.0f, 1.0f);
        }  
      }  
    }  
   
    // Now deal with sprites


    // Disable depth writes and face culling

    MyGLRenderer.setDepthMask(false);
    // Depth writes are off, so sprites do not hide one another by depth, and face culling is off
    // so both sides show.
    GLES20.glDisable(GLES20.GL_CULL_FACE);
    MyGLRenderer.enableDepthTest(true);
    MyGLRenderer.setDepthFunc(GLES20.GL_LEQUAL);
    MyGLRenderer.resetUniforms();
    Shader.resetAttribArrays();

    // Last added sprites are drawn first.
    for (int i = sprite_cnt-1; i > -1; i--) {
      currentSprite = spriteNodes.get(i); 
      if(currentSprite.visible == 0) {continue;}
      // Sprites with alpha below 0.001 are skipped.
      if(currentSprite.color_diffuse[3] < 0.001f) {continue;}
      if(useAreaVis == 1 && currentSprite.area > -1) {
        if(inArea > -1 && ((inArea != currentSprite.area && areavis[inArea][currentSprite.area] == 0) || areahide[currentSprite.area] == 1)) {
          continue;
        }
      }       
      // With area visibility on, sprites in the camera's own area skip the distance test.
      if(currentSprite.distcull == 1 && (useAreaVis == 0 || currentSprite.area != inArea)) {
        tmpX = currentSprite.distance(camx, camz);
        if(tmpX > currentSprite.cullDist) {continue;}
      }
      Matrix.setIdentityM(MyGLRenderer.mMVPMatrix, 0);
      Matrix.multiplyMM(MyGLRenderer.mMVPMatrix, 0, MyGLRenderer.mProjectionMatrix, 0, MyGLRenderer.mViewMatrix, 0);
      Matrix.setIdentityM(MyGLRenderer.mMatrix, 0);
      // align_type 3 is drawn in screen space with the orthographic matrix, the same way as 2D
      // meshes.
      if(currentSprite.align_type == 3) {       
        Matrix.scaleM(MyGLRenderer.mMatrix, 0, currentSprite.sx, currentSprite.sy, 1);
        if(currentSprite.noScroll == true) {
          Matrix.translateM(MyGLRenderer.mMatrix, 0, currentSprite.x, currentSprite.y, -0.1f);
        }
        else {
          Matrix.translateM(MyGLRenderer.mMatrix, 0, currentSprite.x + _scroll2Dx / currentSprite.sx, currentSprite.y + _scroll2Dy / currentSprite.sy, -0.1f);
        }
        MyGLRenderer.enableDepthTest(false);
        MyGLRenderer.setDepthFunc(GLES20.GL_ALWAYS);
        copyMatrix(scratch, MyGLRenderer.mMatrix);
        Matrix.multiplyMM(MyGLRenderer.mMatrix, 0, MyGLRenderer.mOrthoMatrix, 0, scratch, 0);
        currentSprite.draw(MyGLRenderer.mMatrix);
      }
      else {
        MyGLRenderer.enableDepthTest(currentSprite.depthTest);
        MyGLRenderer.setDepthFunc(currentSprite.depthFunc);
        Matrix.translateM(MyGLRenderer.mMatrix, 0, currentSprite.x, currentSprite.y, currentSprite.z);
        Matrix.setIdentityM(MyGLRenderer.mRotationMatrix, 0);
     	rotationFlag = 0;
     	// Billboard: a sprite at the origin with the camera at (10,0,0) gets yaw atan2(10,0)=90
     	// and pitch 0. Yaw, pitch and roll are applied in that order.
     	if(currentSprite.align_type == 1 || currentSprite.align_type == 2) {
          tmpX = camx - currentSprite.x;
     	  tmpY = camy - currentSprite.y;
          tmpZ = camz - currentSprite.z;
          tmpDistXZ = (float) Math.sqrt(tmpX * tmpX + tmpZ * tmpZ);
          tmpPitch = (float) Math.atan2(tmpY, tmpDistXZ);
          tmpYaw = (float) Math.atan2(tmpX, tmpZ);
          tmpPitchDeg = (float) Math.toDegrees(-tmpPitch);
          tmpYawDeg = (float) Math.toDegrees(tmpYaw); 
          if(currentSprite.align_type == 1) {tmpRollDeg = 0;} // auto
          else {tmpRollDeg = currentSprite.rz;} // fixed
          if(Math.abs(tmpYawDeg) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, tmpYawDeg, 0.0f, 1.0f, 0.0f); rotationFlag = 1;}
          if(Math.abs(tmpPitchDeg) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, tmpPitchDeg, 1.0f, 0.0f, 0.0f); rotationFlag = 1;}
          if(Math.abs(tmpRollDeg) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, tmpRollDeg, 0.0f, 0.0f, 1.0f); rotationFlag = 1;}
        }
        else {
          // Other alignments use the sprite's own angles in Z, Y, X order, as meshes do.
          if(Math.abs(currentSprite.rz) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentSprite.rz, 0.0f, 0.0f, 1.0f); rotationFlag = 1;}
          if(Math.abs(currentSprite.ry) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentSprite.ry, 0.0f, 1.0f, 0.0f); rotationFlag = 1;}
          if(Math.abs(currentSprite.rx) > 0.001f) {Matrix.rotateM(MyGLRenderer.mRotationMatrix, 0, currentSprite.rx, 1.0f, 0.0f, 0.0f); rotationFlag = 1;}
        }
        if(rotationFlag == 1) {
          copyMatrix(scratch, MyGLRenderer.mMatrix);
          Matrix.multiplyMM(MyGLRenderer.mMatrix, 0, scratch, 0, MyGLRenderer.mRotationMatrix, 0);
        }
        // Sprites are flat, so Z scale is 1.
        Matrix.scaleM(MyGLRenderer.mMatrix, 0, currentSprite.sx, currentSprite.sy, 1);
        copyMatrix(scratch, MyGLRenderer.mMVPMatrix);
        Matrix.multiplyMM(MyGLRenderer.mMVPMatrix, 0, scratch, 0, MyGLRenderer.mMatrix, 0);
        currentSprite.draw(MyGLRenderer.mMVPMatrix);
      }
    }
    // Scroll values set during this frame take effect on the next one.
    _scroll2Dx = scroll2Dx;
    _scroll2Dy = scroll2Dy;
    // Restores face culling for the next frame's meshes.
    GLES20.glEnable(GLES20.GL_CULL_FACE);
    drawing = 0;
  }
}
