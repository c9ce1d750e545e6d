/*
 * Loads game content from the app's bundled assets and reads and writes the player's own files in
 * the app's external files directory. The asset readers turn binary model, keyframe, morph, scene
 * and text files into engine objects. They decode little-endian ints, floats and length-prefixed
 * strings with the helpers at the end. The device-file methods store tile maps, privacy choices,
 * demo recordings, progress, settings and save slots with DataOutputStream's big-endian calls, but
 * strings still go through the little-endian string helper. Most results land in static fields of
 * Scene, Light, Animation, Paths, Game and related classes rather than being returned. Loaders
 * share this class's static scratch fields, so a nested call such as loadScene calling loadMesh
 * overwrites them.
 */
package com.teltedex.mazuna;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Every member is static; the class holds no per-instance data, and its static fields carry
 * scratch values from one call to the next.
 */
public class FileIO {

    /**
     * Four-byte scratch array filled by readIntLE and readFloatLE on every call, so each decoded
     * value has to be used before the next read.
     */
    private static byte[] buffer = new byte[4];
    /**
     * Static loop counters shared by loadMesh and the other loaders; loadScene declares its own
     * local i and j so the loadMesh call inside its mesh loop cannot disturb its counters.
     */
    private static int i, j;
    /**
     * When 1, loadMesh returns a duplicate of an already loaded file instead of reading it again,
     * but only for calls with an empty group.
     */
    public static int useMeshCache = 1;

    /**
     * Scratch mesh references; m is the mesh currently being filled or inspected, p walks parent
     * chains or holds an animation target, and loadScene sets m back to null when it ends.
     */
    private static Mesh  m, p;
    private static Node node;
    private static Square spr;

    private static String s;
    private static String text_mesh, text_meshfile, text_name;
    /**
     * Holding fields for values read by loadMesh; many are read only to move the stream forward
     * and are overwritten by the next record.
     */
    private static int int_meshtype, int_meshcnt, int_cp, int_startidx, int_vertexschn, int_vertexcnt, int_trianglecnt, int_materialschn, int_matalphamode, int_matemission, int_useuv, int_v0, int_v1, int_v2, int_type, int_color, int_buffercnt, int_light_mode;
    private static float fx, fy, fz, fnx, fny, fnz, frx, fry, frz, fu0, fv0, fu1, fv1;
    private static String spritename;
    private static int spritetype, spriteblend;


    //-------------------------------------------------------------------------------------------------------------------------
    // Load Functions
    //-------------------------------------------------------------------------------------------------------------------------

    // The mesh of the file being loaded (prep 1) with this name, or null.
    private static Mesh findLoading(String name)
    {
        // Only meshes flagged prep 1 can match, and loadMesh clears that flag on each mesh it
        // finishes, so the search is confined to the file currently being read; with duplicate
        // names the first in list order wins.
        for (Mesh n : Scene.meshNodes)
            if (n.prep == 1 && n.name.equals(name)) return n;
        return null;
    }

    /**
     * Reads one mesh file from the assets and returns its root mesh. The file holds a header,
     * materials with four texture slots each, mesh objects with vertex and triangle buffers, then
     * four sections that are skipped. Meshes are created in Scene as they are read and flagged
     * prep 1. Three passes over Scene.meshNodes then link parents, add ancestor offsets and
     * reparent everything to the root. A missing asset or a read error returns null; a bad header
     * returns a plain mesh from Scene.addMesh.
     */
    public static Mesh loadMesh(String root, String filename, String group, Context guicontext)
            throws IOException
    {

        // The cache is bypassed for grouped loads because grouped meshes carry a group prefix in
        // their names that a copy would not get.
        if (useMeshCache == 1 && group.equals("") )
        {
            // The first registered mesh whose filename matches is used; Scene.mesh_cnt bounds the
            // scan rather than the list size.
            for (j=0; j<Scene.mesh_cnt; j++)
            {
                m = Scene.meshNodes.get(j);
                if (m.filename.equals(filename))
                {
                    // Returns m.duplicate(), not the registered mesh itself, with a copy of each
                    // mesh under it, so a multi-mesh file comes back whole.
                    Mesh copy = m.duplicate();
                    for (int k = 0; k < Scene.mesh_cnt; k++)
                        if (Scene.meshNodes.get(k).parent == m) Scene.meshNodes.get(k).duplicate().parent = copy;
                    return copy;
                }
            }
        }

        Mesh rootmesh;

        // Open file from assets
        AssetManager assetManager = (guicontext.getResources()).getAssets();
        InputStream inputStream = null;
        DataInputStream dis = null;
        try
        {
            // The asset path is plain concatenation, so root must end with a separator, for
            // example "models/" plus "box.dpx".
            inputStream = assetManager.open(root + filename);
            dis = new DataInputStream(inputStream);
        }
        catch(IOException e)
        {
            Log.e("loadMesh", "Not found: " + root + filename);
            // A missing asset returns null before anything is added to Scene, so callers such as
            // loadScene must check for null.
            return null;
        }

        try
        {
            // check header
            s = readCString(dis);
            // The first string must be exactly IDX200; any other value stops the load with nothing
            // read past the header.
            if (!s.equals("IDX200"))
            {
                // close file and return default mesh if invalid
                dis.close();
                Log.e("loadMesh", "Invalid format: " + root + filename);
                // The fallback is a fresh empty mesh registered under the filename, so the caller
                // still gets a usable non-null mesh.
                return Scene.addMesh(filename, filename);
            }

            // read name
            s = readCString(dis);

            // read materials
            int_materialschn = readIntLE(dis);

            // Each material record is ten ints and a float, 44 bytes, followed by four texture
            // slots of a string and a clamp int each.
            for (i=0; i<int_materialschn; i++)
            {
                int_matalphamode = readIntLE(dis);
                int_meshtype = readIntLE(dis);          // shader type
                int_startidx = readIntLE(dis);          // unused
                int_light_mode = readIntLE(dis);        // lighting flag
                int_vertexschn = readIntLE(dis);        // unused
                int_vertexcnt = readIntLE(dis);         // unused
                int_trianglecnt = readIntLE(dis);       // unused

                int_color = readIntLE(dis);

                int_matemission = readIntLE(dis);       // emission color
                int_useuv = readIntLE(dis);             // unused
                fu0 = readFloatLE(dis);

                // create materials
                Material tmpmatl = new Material(int_matalphamode, int_meshtype, int_color, fu0);

                // An emission color of 0 or of 0xFF000000 leaves the material non-emissive; any
                // other value flags emission with that color.
                if (int_matemission != 0xFF000000 && int_matemission != 0x00000000)  tmpmatl.flagEmissive(1, int_matemission);

                // Per-file overrides match by substring of the filename, so any name containing
                // ball_swish.dpx matches; forcing int_light_mode to 0 here happens before shader
                // selection, so that material gets the default shader.
                if (filename.contains("ball_swish.dpx"))
                {
                    tmpmatl.depthMask = false;
                    int_light_mode = 0;
                }
                if (filename.contains("deco_plant.dpx"))
                {
                    tmpmatl.depthMask = false;
                }
                if (filename.contains("cubefade.dpx"))
                {
                    tmpmatl.depthMask = false;
                }

                // Each else binds to the nearest open if. For type 0 with light mode 1, fu0 0.1
                // gives dirpntspecspt and fu0 0.05 gives dirpntspt, since the test is strictly
                // greater; light mode 0 gives default. Unlisted types also get default.
                if (int_meshtype == 0 || int_meshtype == 12 || int_meshtype == 13 ||  int_meshtype == 14)
                    if (int_light_mode == 1)
                        if (fu0 > 0.05f)
                            tmpmatl.setShader("dirpntspecspt");
                        else
                            tmpmatl.setShader("dirpntspt");
                    else
                        tmpmatl.setShader("default");
                else if (int_meshtype == 2)
                    tmpmatl.setShader("lmspt");	                        // lightmapped
                else if (int_meshtype == 4)
                    tmpmatl.setShader("lm2spt");	                    // dual lightmapped
                else if (int_meshtype == 6)
                    tmpmatl.setShader("lmdirpntspt");
                else if (int_meshtype == 10)
                    tmpmatl.setShader("srmdirpntspt");
                else if (int_meshtype == 11)
                    tmpmatl.setShader("srm2dirpntspt");
                else
                    tmpmatl.setShader("default");

                // The lighting flag uses int_light_mode after any per-file override above.
                tmpmatl.flagLighting(int_light_mode);
                // Materials are appended to the global Scene list in file order before any mesh
                // buffer of this file is read.
                Scene.materials.add(tmpmatl);

                // read the texture slots
                int_cp=0;
                // All four slots are always read to keep the stream aligned, even though only the
                // first two can load a texture.
                while (int_cp < 4)
                {
                    s = readCString(dis);                //  texture file name
                    int clampmode = readIntLE(dis);      //  clamping
                    boolean use16bit = true;
                    // 16-bit loading is off for transparent materials and for slots 1 and up of
                    // type 4 materials.
                    if (tmpmatl.isTransparent == 1 || (int_meshtype == 4 && int_cp > 0))
                        use16bit = false;
                    boolean mipmap = true;
                    // Filename overrides run inside the slot loop, so they apply to every slot;
                    // the shad cases also turn off depth writes for the material.
                    if (filename.contains("skybox.dpx"))
                    {
                        clampmode = 1;          // prevent tiling
                        mipmap = false;
                    }
                    if (filename.contains("shad.dpx"))
                    {
                        tmpmatl.depthMask = false;
                        clampmode = 1;  		// prevent tiling
                    }
                    if (filename.contains("shad2.dpx"))
                    {
                        tmpmatl.depthMask = false;
                        clampmode = 1;  	    // prevent tiling
                    }
                    if (filename.contains("shad3.dpx"))
                    {
                        tmpmatl.depthMask = false;
                        clampmode = 1;  	    // prevent tiling
                    }
                    if (filename.contains("shad_exit.dpx"))
                    {
                        tmpmatl.depthMask = false;
                        clampmode = 1;  	    // prevent tiling
                    }

                    // special cases
                    if (s.contains("arrow.png"))
                    {
                        // Texture-name checks run for every slot, including empty ones and slots 2
                        // and 3 that never load, so a matching name in any slot turns off depth
                        // writes for the whole material. arrow.png also sets clamp mode back to 0
                        // after any filename override above.
                        tmpmatl.depthMask = false;
                        clampmode = 0;
                    }
                    if (s.contains("beam.png"))
                    {
                        tmpmatl.depthMask = false;
                    }
                    if (s.contains("mflash.png"))
                    {
                        tmpmatl.depthMask = false;
                    }
                    if (s.contains("shad.png"))
                    {
                        tmpmatl.depthMask = false;
                    }
                    if (s.contains("Cross09.png"))
                    {
                        tmpmatl.depthMask = false;
                    }
                    if (s.contains("dudv.png"))
                    {
                        // Only a dudv texture in slot 1 switches to the water shader, replacing
                        // whatever the type mapping chose.
                        if (int_cp == 1)
                        {
                            tmpmatl.setShader("water");
                        }
                    }

                    // Slots 0 and 1 with a non-empty name load a texture from root plus the name;
                    // the boolean flags are passed as 1 or 0.
                    if (int_cp < 2 && !s.equals(""))
                    {
                        tmpmatl.loadTexture(int_cp, guicontext, root + s, clampmode, mipmap ? 1:0, use16bit ? 1:0);
                    }
                    int_cp++;
                }
            }

            // Read Mesh Objects

            int_meshcnt = readIntLE(dis);
            // With more than one mesh, an extra mesh named after the file becomes the root; with
            // exactly one, the root is the first mesh whose parent name is empty, and with none,
            // loadMesh returns null.
            if (int_meshcnt > 1)
                rootmesh = Scene.addMesh(filename, filename);    // use idx root for multimesh groups
            else
                rootmesh = null;

            // Each mesh record is a name, a parent name, position and rotation floats, an unused
            // int, then its buffers.
            for (i=0; i<int_meshcnt; i++)
            {
                s = readCString(dis);                // name
                text_name = s;

                // An unnamed mesh takes the filename, so name lookups by group plus name still
                // have something to match.
                if (text_name.equals(""))
                    text_name = filename;

                // The group prefix keeps meshes from several loads of the same file apart; prep 1
                // marks the mesh as part of the load in progress for the passes below.
                m = Scene.addMesh(group + text_name, filename);
                m.prep = 1;

                s = readCString(dis);                // parent
                m.parentName = s;
                // Only the first parentless mesh becomes the root; a second parentless mesh is
                // attached to it in the parent pass.
                if (rootmesh == null && m.parentName.equals(""))
                    rootmesh = m;

                fx = readFloatLE(dis);
                fy = readFloatLE(dis);
                fz = readFloatLE(dis);
                // Position and rotation are taken as stored; parent offsets are added later, once
                // every mesh and its parent exist.
                m.setAbsolutePosition(fx, fy, fz);

                frx = readFloatLE(dis);
                fry = readFloatLE(dis);
                frz = readFloatLE(dis);
                m.setRotation(frx, fry, frz);

                // Skipped field; the next int is the buffer count.
                readIntLE(dis);                             // unused
                int_buffercnt = readIntLE(dis);             // mesh buffer count

                for (j=0; j<int_buffercnt; j++)
                {
                    // The first int of each buffer record is its material index.
                    MeshBuffer b = m.addMeshBuffer(readIntLE(dis));

                    // Vertex count of this buffer; initVertices sizes the buffer before any
                    // addVertex call.
                    int_vertexcnt = readIntLE(dis);

                    b.initVertices(int_vertexcnt);
                    int v = 0;
                    // Each vertex record is eleven values, 44 bytes: position, normal, two UV
                    // pairs and a color int that is read but not passed on to addVertex.
                    while (v<int_vertexcnt)
                    {
                        fx = readFloatLE(dis);
                        fy = readFloatLE(dis);
                        fz = readFloatLE(dis);
                        fnx = readFloatLE(dis);
                        fny = readFloatLE(dis);
                        fnz = readFloatLE(dis);
                        fu0 = readFloatLE(dis);
                        fv0 = readFloatLE(dis);
                        fu1 = readFloatLE(dis);
                        fv1 = readFloatLE(dis);
                        int_color = readIntLE(dis);
                        b.addVertex(fx, fy, fz, fnx, fny, fnz, fu0, fv0, fu1, fv1);
                        v++;
                    }

                    // Triangle records are three int indices, 12 bytes each; two triangles take 24
                    // bytes.
                    int_trianglecnt = readIntLE(dis);	                // total triangles
                    b.initTriangles(int_trianglecnt);
                    v = 0;
                    while (v<int_trianglecnt)
                    {
                        int_v0 = readIntLE(dis);
                        int_v1 = readIntLE(dis);
                        int_v2 = readIntLE(dis);
                        b.addTriangle(int_v0, int_v1, int_v2);
                        v++;
                    }

                    // finish is called once all vertices and triangles of this buffer are in.
                    b.finish();
                }
                // Bounds and the transparency flag are worked out per mesh after all its buffers
                // are complete.
                m.calcBounds();
                m.setHasTransparency();
            }

            // The remaining sections are read and discarded
            int_cp = readIntLE(dis);
            // First skipped section: count, then per entry two strings and six floats.
            for (i = 0; i<int_cp; i++)
            {
                s = readCString(dis);
                s = readCString(dis);
                fx = readFloatLE(dis);
                fy = readFloatLE(dis);
                fz = readFloatLE(dis);
                frx = readFloatLE(dis);
                fry = readFloatLE(dis);
                frz = readFloatLE(dis);
            }

            // Second skipped section: per entry two strings, two ints and four floats.
            int_cp = readIntLE(dis);
            for (i=0; i<int_cp; i++)
            {
                s = readCString(dis);
                s = readCString(dis);
                int_type = readIntLE(dis);
                int_type = readIntLE(dis);
                fu0 = readFloatLE(dis);
                fx = readFloatLE(dis);
                fy = readFloatLE(dis);
                fz = readFloatLE(dis);
            }

            // Third skipped section: per entry a string, an int and six floats.
            int_cp = readIntLE(dis);
            for (i=0; i<int_cp; i++)
            {
                s = readCString(dis);
                int_type = readIntLE(dis);
                fx = readFloatLE(dis);
                fy = readFloatLE(dis);
                fz = readFloatLE(dis);
                frx = readFloatLE(dis);
                fry = readFloatLE(dis);
                frz = readFloatLE(dis);
            }

            // A lone int precedes the last skipped section's count; each entry holds a string, two
            // ints and thirteen floats.
            int_color = readIntLE(dis);
            int_cp = readIntLE(dis);
            for (i=0; i<int_cp; i++)
            {
                s = readCString(dis);
                int_type = readIntLE(dis);
                int_color = readIntLE(dis);
                fu0 = readFloatLE(dis);
                fu0 = readFloatLE(dis);
                fu0 = readFloatLE(dis);
                fu0 = readFloatLE(dis);
                fu0 = readFloatLE(dis);
                fu0 = readFloatLE(dis);
                fu0 = readFloatLE(dis);
                fx = readFloatLE(dis);
                fy = readFloatLE(dis);
                fz = readFloatLE(dis);
                frx = readFloatLE(dis);
                fry = readFloatLE(dis);
                frz = readFloatLE(dis);
            }

            // Resolve the parents of the meshes loaded from this file
            for (j=0; j<Scene.mesh_cnt; j++)
            {
                // A parentless mesh other than the root gets the root. All others are looked up by
                // group plus parentName among the meshes of this file.
                m = Scene.meshNodes.get(j);
                // This pass must finish before the offset pass, because that pass walks the parent
                // chains set here; an unknown parent name leaves the parent null.
                if (m.prep == 1)
                {
                    if (m.parentName.equals("") && m != rootmesh)
                        m.parent = rootmesh;
                    else
                        m.parent = findLoading(group + m.parentName);
                }
            }

            // Add the absolute offsets of all parents
            for (j=0; j<Scene.mesh_cnt; j++)
            {
                // Adds every ancestor's abx, aby and abz to the mesh position. A parent at abx 2
                // whose parent has abx 3 adds 5 to m.x. This must run before the next pass
                // flattens all parents to the root, which would shorten the chain to one step.
                m = Scene.meshNodes.get(j);
                if (m.prep == 1)
                {
                    if (m.parent != null)
                    {
                        p = m.parent;

                        fx = 0;
                        fy = 0;
                        fz = 0;
                        while (p != null)
                        {
                            fx += p.abx;
                            fy += p.aby;
                            fz += p.abz;
                            p = p.parent;
                        }

                        m.x += fx;
                        m.y += fy;
                        m.z += fz;
                    }
                }
            }

            // Attach to the root mesh and calculate absolute positions
            for (j=0; j<Scene.mesh_cnt; j++)
            {
                // After this pass every mesh of the file except the root has the root as its
                // direct parent, which loadScene relies on when it looks only one level down.
                m = Scene.meshNodes.get(j);
                if (m.prep == 1)
                {
                    if (m != rootmesh)
                        m.parent = rootmesh;
                    m.updateAbsolutePosition();
                    // The stored parent name gets the group prefix, matching the names meshes were
                    // registered under.
                    m.parentName = group + m.parentName;			// change from file name to full group name
                    // Clearing prep takes the mesh out of findLoading and out of these passes for
                    // later loads.
                    m.prep = 0;
                }
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        // The returned root is null when the file has no meshes, or when its single mesh names a
        // parent.
        dis.close();
        return rootmesh;
    }


    // ----------------------------------------------------------------------------------------------------------------

    public static void loadAnimation(Mesh m, int anim_stateidx, String root, String filename, String group, Context gamecontext)
            throws IOException
    {

        // Open file from assets
        AssetManager assetManager = (gamecontext.getResources()).getAssets();
        // Unlike loadMesh, a missing asset here throws IOException to the caller instead of
        // returning null.
        InputStream inputStream = assetManager.open(root + filename);
        DataInputStream dis = new DataInputStream(inputStream);

        try
        {
            // read header
            s = readCString(dis);

            // read keyframes
            int_cp = readIntLE(dis);

            // Each keyframe record is a target name, a frame int, three position floats and three
            // rotation floats.
            for (i=0; i<int_cp; i++)
            {
                s = readCString(dis);                    //	target name
                int frame = readIntLE(dis);
                fx = readFloatLE(dis);
                fy = readFloatLE(dis);
                fz = readFloatLE(dis);
                frx = readFloatLE(dis);
                fry = readFloatLE(dis);
                frz = readFloatLE(dis);
                // Moves each angle into the range -180 to below 180 for inputs from -540 up. For
                // 270: (270 + 360) % 360 is 270, which is at least 180, so it becomes -90. Input
                // -90 goes to 270 and back to -90.
                frx = (frx + 360) % 360;
                if (frx >= 180)
                    frx -= 360;

                fry = (fry + 360) % 360;
                if (fry >= 180)
                    fry -= 360;

                frz = (frz + 360) % 360;
                if (frz >= 180)
                    frz -= 360;

                // Targets are found by group plus name; a keyframe whose target is not loaded is
                // read and dropped.
                p = Scene.findMesh(group + s);
                if (p != null)
                {
                    // Positions are scaled by the target's current scale, so a target at sx 2
                    // turns an x of 1.5 into 3.
                    fx *= p.sx;
                    fy *= p.sy;
                    fz *= p.sz;
                    // m is the animated owner and p the target mesh; the keyframe is added to the
                    // global Animation list.
                    Animation.keyframes.add(new Keyframe(m, p, anim_stateidx, frame, fx, fy, fz, frx, fry, frz));
                }
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        dis.close();

    }

    // ----------------------------------------------------------------------------------------------------------------
    public static void loadMorphAnimation(Mesh m, int anim_stateidx, String root, String filename, Context gamecontext)
            throws IOException
    {

        // Creates the morph list on first use and marks m as its owner; a list already present is
        // appended to.
        if (m.mobuffers == null)
        {
            m.mobuffers = new ArrayList<>();
            m.ownsMorphBuffers = 1;
        }

        // Open file from assets
        AssetManager assetManager = (gamecontext.getResources()).getAssets();
        InputStream inputStream = assetManager.open(root + filename);
        DataInputStream dis = new DataInputStream(inputStream);

        try
        {
            // read header
            s = readCString(dis);
            // count keyframes follow, each with the same vertexcount; after the header every
            // keyframe takes 4 + 24 × vertexcount bytes, so 100 vertices take 2404 bytes.
            int count = readIntLE(dis);
            int vertexcount = readIntLE(dis);

            for (i=0; i<count; i++)
            {
                int keyframe = readIntLE(dis);

                // Each keyframe gets its own MorphBuffer sized to vertexcount before its vertices
                // are filled in.
                MorphBuffer mbuff = m.addMorphBuffer(anim_stateidx, keyframe, vertexcount);

                for (j=0; j<vertexcount; j++)
                {
                    fx = readFloatLE(dis);
                    fy = readFloatLE(dis);
                    fz = readFloatLE(dis);

                    fnx = readFloatLE(dis);
                    fny = readFloatLE(dis);
                    fnz = readFloatLE(dis);

                    // Vertices are stored by index, position then normal, so index j in the file
                    // maps to slot j of the buffer.
                    mbuff.addVertex(j, fx, fy, fz, fnx, fny, fnz);
                }
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        dis.close();
    }


    // ----------------------------------------------------------------------------------------------------------------

    public static void loadScene(String root, String filename, Context gamecontext)
            throws IOException
    {

        // Open file from assets
        AssetManager assetManager = (gamecontext.getResources()).getAssets();
        // Reads a scene layout file and builds everything in it: area visibility, nodes, sprites,
        // meshes or path shapes, lights and sound triggers. Area ids in the file are one-based
        // with 0 meaning no area, so each is stored minus one. A missing asset throws; a read
        // error is caught and the area and light setup after the loop still runs.
        InputStream inputStream = assetManager.open(root + filename);
        DataInputStream dis = new DataInputStream(inputStream);

        try
        {
            // read header
            s = readCString(dis);
            // The second header string is read only to advance; the ambient color follows it.
            s = readCString(dis);
            int ambient = readIntLE(dis);

            // Lights are cleared before the new ambient is set, so lights from an earlier scene do
            // not carry over.
            Light.clear();                          // clear all lights
            Light.setAmbient(ambient);              // reset ambient
            // Scene.areahide, areavis, areaportal, areachild and areaFloor must already hold at
            // least area_cnt entries per dimension; nothing here resizes them.
            Scene.area_cnt = readIntLE(dis);

            for (int i=0; i<Scene.area_cnt; i++)
            {
                Scene.areahide[i] = readIntLE(dis);
            }
            for (int i=0; i<Scene.area_cnt; i++)
            {
                for (int j=0; j<Scene.area_cnt; j++)
                {
                    // Visibility is stored row by row, area_cnt × area_cnt ints; with 3 areas that
                    // is 9 ints after the 3 hide flags. Portal flags are reset as each cell is
                    // read.
                    Scene.areavis[i][j] = readIntLE(dis);
                    Scene.areaportal[i][j] = 0;
                }
            }

            // Every area is marked visible from itself whatever the file says; -99999 marks an
            // area with no floor until a floor step sets one.
            for (int i=0; i<Scene.area_cnt; i++)
            {
                Scene.areavis[i][i] = 1;
                Scene.areachild[i] = -1;
                Scene.areaFloor[i] = -99999;
            }

            // Read nodes
            int itemcnt = readIntLE(dis);
            for (int j=0; j<itemcnt; j++)
            {
                readIntLE(dis);                  //  unused
                s = readCString(dis);            //  type
                float ox = readFloatLE(dis);
                float oy = readFloatLE(dis);
                float oz = readFloatLE(dis);
                float orx = readFloatLE(dis);
                float ory = readFloatLE(dis);
                float orz = readFloatLE(dis);

                // convert to node
                int scanarea = readIntLE(dis);
                // Each node record is an unused int, a type string, position, rotation and an area
                // id.
                node = Scene.addNode(s);
                node.setPosition(ox, oy, oz);
                node.setRotation(orx, ory, orz);
                // One-based area ids become zero-based, so area 1 is stored as 0 and area 0,
                // meaning none, as -1.
                node.setArea(scanarea-1);
            }

            // Read sprites
            itemcnt = readIntLE(dis);
            for (int j=0; j<itemcnt; j++)
            {
                readIntLE(dis);                  //  unused
                s = readCString(dis);            //  name

                float fpx = readFloatLE(dis);
                float fpy = readFloatLE(dis);
                float fpz = readFloatLE(dis);

                float frx = readFloatLE(dis);
                float fry = readFloatLE(dis);
                float frz = readFloatLE(dis);

                float fsx = readFloatLE(dis);
                float fsy = readFloatLE(dis);

                int sprarea = readIntLE(dis);

                // The sprite image path is root plus the stored name, read after the area id.
                spritename = root + readCString(dis);
                spritetype = readIntLE(dis);
                // Sprite type 12 maps to blend type 2, types below 2 map to 0, and all others map to 1.
                if (spritetype == 12)
                    spriteblend = 2;
                else if (spritetype < 2)
                    spriteblend = 0;
                else
                    spriteblend = 1;

                // Blend mode comes from the type mapping above; the other arguments are fixed at 1
                // and 0.
                spr = Scene.addSprite(spritename, 1, spriteblend, 0);
                spr.setPosition(fpx, fpy, fpz);
                spr.setRotation(frx, fry, frz);
                spr.setScale(fsx, fsy);
                spr.setArea(sprarea-1);
            }

            // Read mesh objects
            itemcnt = readIntLE(dis);
            // Each mesh record is an unused int, name, position, rotation, three scale floats,
            // area, mesh file name, alpha, unused int, color, unused int.
            for (int j=0; j<itemcnt; j++)
            {
                readIntLE(dis);                  //  unused

                s = readCString(dis);            //  name
                text_mesh = s;

                float fpx = readFloatLE(dis);
                float fpy = readFloatLE(dis);
                float fpz = readFloatLE(dis);

                float frx = readFloatLE(dis);
                float fry = readFloatLE(dis);
                float frz = readFloatLE(dis);

                float fsx = readFloatLE(dis);
                float fsy = readFloatLE(dis);
                float fsz = readFloatLE(dis);

                int sprarea = readIntLE(dis);

                s = readCString(dis);            //  meshfilename
                text_meshfile = s;

                // Scene files may name .dpm files; the name is switched to .dpx, so rock.dpm is
                // loaded as rock.dpx, and this switch comes before the special-name checks below.
                s = text_meshfile.replace(".dpm", ".dpx");
                text_meshfile = s;

                int texalpha = readIntLE(dis);

                readIntLE(dis);                  //  unused

                int meshcolor = readIntLE(dis);

                readIntLE(dis);                  //  unused

                // Reserved file names become Paths shapes instead of meshes: _path gives kind 0,
                // and _block, _dome, _slope and _cylinder give kind 1 with subtypes 0, 1, 2 and 3.
                if (text_meshfile.equals("_path.dpx"))
                {
                    new Paths(0, 0, fpx, fpy, fpz, fsx, fsy, fsz);
                }
                else if (text_meshfile.equals("_block.dpx"))
                {
                    new Paths(1, 0, fpx, fpy, fpz, fsx, fsy, fsz);
                }
                else if (text_meshfile.equals("_slope.dpx"))
                {
                    new Paths(1, 2, fpx, fpy, fpz, fsx, fsy, fsz);
                }
                else if (text_meshfile.equals("_cylinder.dpx"))
                {
                    new Paths(1, 3, fpx, fpy, fpz, fsx, fsy, fsz);
                }
                else if (text_meshfile.equals("_dome.dpx"))
                {
                    new Paths(1, 1, fpx, fpy, fpz, fsx, fsy, fsz);
                }
                else if (text_meshfile.equals("_step.dpx"))					// Floor Steps
                {
                    // A step named "floor" sets the area floor to its top face. For example, fpy 2
                    // and fsy 1 give 2.5. Area 1 also sets Paths.floory. A floor in no area (0) sets
                    // neither.
                    if (text_mesh.equals("floor"))
                    {
                        if (sprarea > 0) Scene.areaFloor[sprarea-1] = fpy + fsy * 0.5f;
                        if (sprarea == 1)
                        {
                            Paths.floory = fpy + fsy * 0.5f;
                            Paths.gotFloor = 1;
                        }
                    }
                    else
                    {
                        // miny is the top face, which resolve() uses as the step's height, as
                        // Paths.addStep sets it.
                        Paths step = new Paths(2, 0, fpx, fpy, fpz, fsx, fsy, fsz);
                        step.miny = fpy + fsy * 0.5f;
                    }

                }
                else
                {

                    // Convert to mesh
                    m = loadMesh(root, text_meshfile, "", gamecontext);
                    // The empty group lets the mesh cache apply, so a file named twice in the
                    // scene is read once and duplicated after that; a null result skips every
                    // setting below.
                    if (m != null)
                    {
                        // Name, placement and scale go on the returned root, which every other
                        // mesh of the file has as its parent.
                        m.setName(text_mesh);
                        m.setPosition(fpx, fpy, fpz);
                        m.setRotation(frx, fry, frz);
                        m.setScale(fsx, fsy, fsz);

                        if (text_mesh.equals("skybox"))
                            Scene.setSkybox(m);

                        // The settings go to every mesh of the file: the root and the meshes
                        // under it.
                        for (Mesh part : Scene.meshNodes)
                        {
                            // Only one parent level is checked; that reaches every mesh of the
                            // file because loadMesh leaves each of them directly under the root.
                            if (part != m && part.parent != m) continue;

                            // A color of -1 turns the diffuse override off; any other value
                            // replaces the diffuse color.
                            if (meshcolor != -1)
                                part.overrideColorDiffuse(1, meshcolor);
                            else
                                part.overrideColorDiffuse(0, -1);

                            // An alpha of 255 or more leaves the mesh alpha as it is; 128 gives
                            // about 0.502.
                            if (texalpha < 255)
                                part.setAlpha(texalpha / 255f);

                            // Bounds are recalculated after the area and the other settings are
                            // applied.
                            part.setArea(sprarea-1);

                            part.calcBounds();
                        }
                    }
                }

            }

            // Read Lights
            itemcnt = readIntLE(dis);
            // Each light record is name, type, color, range, six unused floats, position, rotation
            // and area id.
            for (int j=0; j<itemcnt; j++)
            {
                s = readCString(dis);            //  name

                int lighttype = readIntLE(dis);

                int lightcolor = readIntLE(dis);

                float lightrange = readFloatLE(dis);

                // unused
                readFloatLE(dis);
                readFloatLE(dis);
                readFloatLE(dis);
                readFloatLE(dis);
                readFloatLE(dis);
                readFloatLE(dis);

                float fx = readFloatLE(dis);
                float fy = readFloatLE(dis);
                float fz = readFloatLE(dis);

                float frx = readFloatLE(dis);
                float fry = readFloatLE(dis);
                float frz = readFloatLE(dis);

                int scanareaid = readIntLE(dis);

                // The constructed Light is not stored in this method.
                new Light(lighttype, scanareaid-1, fx, fy, fz, frx, fry, frz, lightcolor, lightrange);
            }

            // Read Sounds
            itemcnt = readIntLE(dis);
            // The constructor argument order differs from the read order.
            for (int j=0; j<itemcnt; j++)
            {
                // Each sound record is an unused int, name, position, area, sound file, trigger
                // radius, once and loop flags, volume, falloff radius, audio type, trigger type,
                // pitch variance, retrigger delay, max length and echo.
                readIntLE(dis);                  //  unused
                text_name = readCString(dis);    //  name

                float fx = readFloatLE(dis);
                float fy = readFloatLE(dis);
                float fz = readFloatLE(dis);

                int scanareaid = readIntLE(dis);

                String soundFile = readCString(dis);

                float triggerRadius = readFloatLE(dis);

                int once = readIntLE(dis);
                int loop = readIntLE(dis);

                float volume = readFloatLE(dis);
                // The file holds volume as a percentage; 75 becomes 0.75.
                volume /= 100f;
                float falloffRadius = readFloatLE(dis);

                int audioType = readIntLE(dis);
                int triggerType = readIntLE(dis);
                float pitchVariance = readFloatLE(dis);
                int retriggerDelay = readIntLE(dis);
                int maxLength = readIntLE(dis);
                int echo = readIntLE(dis);

                new SoundManager.SoundTrigger(scanareaid-1, text_name, soundFile, fx, fy, fz, volume, triggerRadius, falloffRadius, pitchVariance, retriggerDelay, once, loop, echo, audioType, triggerType, maxLength);
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        dis.close();

        // Area visibility is used only when there are at least two areas; with one or none it is
        // switched off.
        if (Scene.area_cnt > 1)
        {
            Scene.calcAreaBounds();
            Scene.useAreaVis(1);
        }
        else
            Scene.useAreaVis(0);

        // Runs after every light in the file exists and after the area setup above.
        Light.calcAreaLights();

        // Drops the static references to the last node, mesh and sprite created.
        node = null;
        m = null;
        spr = null;

    }

    // ----------------------------------------------------------------------------------------------------------------
    // Common string load function, for script, etc.

    public static String loadTextFile(String root, String filename, Context gamecontext)
            throws IOException
    {

        // Reads a whole asset as text with the platform default charset. Each line is joined with
        // a newline, so CRLF files come back with plain newlines. The final trim removes blank
        // lines and spaces at both ends, so "a\r\nb\r\n" yields "a\nb". A missing asset throws to
        // the caller.
        StringBuilder buf = new StringBuilder();

        // Open file from assets
        AssetManager assetManager = (gamecontext.getResources()).getAssets();
        InputStream inputStream = assetManager.open(root + filename);

        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(isr);

        String text = "";

        try
        {
            while ((text = reader.readLine()) != null)
            {
                buf.append(text);
                buf.append('\n');
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        reader.close();
        return buf.toString().trim();

    }



    //-------------------------------------------------------------------------------------------------------------------------
    // File System Interface
    //-------------------------------------------------------------------------------------------------------------------------

    static public synchronized void saveTileMap(Context cx, String fileName)
    {
        // Writes the current tile map to the device. Chunk.update and applyRulesets run first, so
        // the tiles written are their state after those calls. This method and loadTileMap are
        // static synchronized and so cannot run at the same time.
        Game.Chunk.update();
        Game.Chunk.applyRulesets(false);

        try
        {
            // The file is replaced, not appended, and lives in the app's external files directory,
            // not under maps/.
            File file = new File(cx.getExternalFilesDir(null), fileName );
            FileOutputStream f = new FileOutputStream(file, false);

            DataOutputStream dos = new DataOutputStream(f);

            // DataOutputStream writes ints big-endian, unlike the asset readers; loadTileMap reads
            // them back with DataInputStream.
            dos.writeInt(4);                // version is currently 4

            int versionNumber = -1;
            try {
                // The app's version code is stored, or -1 if the package lookup fails.
                versionNumber = cx.getPackageManager().getPackageInfo(cx.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            dos.writeInt(versionNumber);
            // Screen size is truncated to whole pixels; loadTileMap reads these two values and
            // ignores them.
            dos.writeInt((int) MyGLRenderer.scr_width);
            dos.writeInt((int) MyGLRenderer.scr_height);
            dos.writeInt(-1);               // reserved
            // The level name is written with writeCString, so it is little-endian inside this
            // big-endian file.
            writeCString(dos, Game.levelName);
            dos.writeInt(Game.Loader.timerStart);
            dos.writeInt(Game.Loader.levelTheme);
            dos.writeBoolean(Game.Loader.autoScroll);
            dos.writeInt(Game.Chunk.gridRows);
            dos.writeInt(Game.Chunk.gridColumns);
            dos.writeInt(Game.Chunk.gridTileRows);

            // Each chunk record is gridx, gridy and a tile count, followed by five ints per tile.
            dos.writeInt(Game.Chunk.chunks.size());

            for (int i=0; i<Game.Chunk.chunks.size(); i++)
            {
                Game.Chunk c = Game.Chunk.chunks.get(i);
                dos.writeInt(c.gridx);
                dos.writeInt(c.gridy);
                dos.writeInt(c.tiles.size());
                for (int j=0; j<c.tiles.size(); j++)
                {
                    Game.Tile t = c.tiles.get(j);
                    dos.writeInt(t.gridx);
                    dos.writeInt(t.gridy);
                    dos.writeInt(t.tileset);
                    dos.writeInt(t.baseTile);
                    dos.writeInt(t.tile);
                }
            }
            dos.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    /**
     * Reads a tile map from assets under maps/ or from the device and rebuilds the level from it.
     * Fields added in later versions get defaults when an older file lacks them. Returns false on
     * any read or open failure, true otherwise.
     */
    static public synchronized boolean loadTileMap(Context cx, String fileName, boolean assets, boolean obeyMapTile)
    {
        try
        {
            DataInputStream dis;
            if (assets)
            {
                // Open file from assets
                AssetManager assetManager = (cx.getResources()).getAssets();
                InputStream inputStream = assetManager.open("maps/" + fileName);
                dis = new DataInputStream(inputStream);
            }
            else
            {
                File file = new File(cx.getExternalFilesDir(null), fileName );
                FileInputStream f = new FileInputStream(file);
                dis = new DataInputStream(f);
            }

            // Version decides which header fields are present; a version 4 file has every field
            // saveTileMap writes.
            int ver = dis.readInt();

            if (ver >= 4)
            {
                // Saved app version, screen width and height and the reserved int are skipped.
                dis.readInt();      // version number
                dis.readInt();      // width
                dis.readInt();      // height
                dis.readInt();      // reserved
                Game.levelName = readCString(dis);
                Game.Loader.timerStart = dis.readInt();
            }
            else
            {
                // Files older than version 4 get an empty name and a timer start of 200.
                Game.levelName = "";
                Game.Loader.timerStart = 200;
            }

            // Version 2 adds the theme and version 3 adds autoScroll; a version 1 file gets theme
            // 0 and no autoScroll.
            if (ver > 1)
            {
                Game.Loader.setLevelTheme(dis.readInt(), false);

                if (ver > 2)
                    Game.Loader.autoScroll = dis.readBoolean();
                else
                    Game.Loader.autoScroll = false;
            }
            else
            {
                Game.Loader.setLevelTheme(0, false);
                Game.Loader.autoScroll = false;
            }

            Game.Chunk.gridRows = dis.readInt();
            Game.Chunk.gridColumns = dis.readInt();
            Game.Chunk.gridTileRows = dis.readInt();

            // The old map is cleared before the new grid is built, and all chunks must exist
            // before tiles are placed into them below.
            Game.Loader.clearTileMap();
            Game.Background.show(1);
            Game.Loader.createTileMap(Game.Chunk.gridRows, Game.Chunk.gridColumns, Game.Chunk.gridTileRows, false, obeyMapTile);

            int cc = dis.readInt();

            for (int i=0; i<cc; i++)
            {
                // Java evaluates arguments left to right, so the first int read is the chunk's x
                // and the second its y, matching the write order.
                Game.Chunk.getChunkByGrid(dis.readInt(), dis.readInt());

                // getChunkByGrid leaves its result in the static Chunk.chk, which is read here.
                Game.Chunk chk = Game.Chunk.chk;
                int tm = dis.readInt();
                for (int j=0; j<tm; j++)
                {
                    int x = dis.readInt();
                    int y = dis.readInt();
                    int t = dis.readInt();
                    int b = dis.readInt();
                    // The fifth tile value is read only to advance; addTile gets the tileset and
                    // base tile values.
                    dis.readInt();
                    // Tile records are still read when no chunk matched, so the stream stays
                    // aligned. With tileScale 2 and x 3, the tile sits at minx + 6 + 0.5.
                    if (chk != null)
                        chk.addTile(t, b, chk.minx+(Game.Chunk.tileScale*x)+(Game.Chunk.tileScale *0.25f), chk.miny+(Game.Chunk.tileScale *y)+(Game.Chunk.tileScale *0.25f), Game.Chunk.tileScale);
                }

            }

            dis.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File read failed: " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Device files are looked up in the external files directory itself, while asset files are
     * looked up under maps/, so the same name can give different answers.
     */
    static public boolean fileExists(Context cx, String filename, boolean assets)
    {
        if (!assets)
        {
            // check for file on device
            File file = new File(cx.getExternalFilesDir(null), filename);
            return file.exists();
        }
        else
        {
            // Open file from assets
            AssetManager assetManager = (cx.getResources()).getAssets();
            InputStream inputStream = null;
            DataInputStream dis = null;
            try
            {
                inputStream = assetManager.open("maps/" + filename);
                dis = new DataInputStream(inputStream);
                dis.close();            // successfully opened, so close it and return true
                return true;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Returns false when the file does not exist or could not be removed.
     */
    static public boolean deleteFile(Context cx, String filename)
    {
        File file = new File(cx.getExternalFilesDir(null), filename);
        return file.delete();
    }


    /**
     * Version 2 layout: player id string, then the seen, personalized-ads and metrics consent
     * flags.
     */
    static public void savePrivacySettings(Context cx)
    {
        try
        {
            File file = new File(cx.getExternalFilesDir(null), "privacy.dat" );
            FileOutputStream f = new FileOutputStream(file, false);

            DataOutputStream dos = new DataOutputStream(f);

            dos.writeInt(2);

            writeCString(dos, OpenGLES20Activity.playerID);
            dos.writeBoolean(Game.build_consentSeen);
            dos.writeBoolean(Game.build_consentPersonalizedAds);
            dos.writeBoolean(Game.build_consentMetrics);
            dos.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    static public void loadPrivacySettings(Context cx)
    {
        try
        {
            // check for file on device
            File file = new File(cx.getExternalFilesDir(null), "privacy.dat");
            FileInputStream f = new FileInputStream(file);
            DataInputStream dis = new DataInputStream(f);

            int ver = dis.readInt();

            // Version 1 files have no player id, so the current one is kept and the flags are read
            // straight away.
            if (ver > 1)
                OpenGLES20Activity.playerID = readCString(dis);
            Game.build_consentSeen = dis.readBoolean();
            Game.build_consentPersonalizedAds = dis.readBoolean();
            Game.build_consentMetrics = dis.readBoolean();

            dis.close();

        }
        catch (IOException e)
        {
            Log.e("Exception", "File read failed: " + e.toString());
        }
    }


    // Save Demo
    static public void saveDemo(Context cx, int demo)
    {
        try
        {
            File file = new File(cx.getExternalFilesDir(null), "demo"+demo+".vid" );
            FileOutputStream f = new FileOutputStream(file, false);

            DataOutputStream dos = new DataOutputStream(f);

            // Version 2 layout: screen width and height as floats, the last frame index, then
            // maxBFrame + 1 frame records of 48 bytes each.
            dos.writeInt(2);

            dos.writeFloat(MyGLRenderer.scr_width);
            dos.writeFloat(MyGLRenderer.scr_height);
            dos.writeInt(Game.Demo.maxBFrame);

            // Frames run from 0 to maxBFrame inclusive; each is two longs, a float and seven ints.
            for (int i=0; i<Game.Demo.maxBFrame+1; i++)
            {
                dos.writeLong(Game.Demo.BFrame_millisecs[i]);
                dos.writeLong(Game.Demo.BFrame_cycles[i]);

                dos.writeFloat(Game.Demo.BFrame_delta[i]);
                dos.writeInt(Game.Demo.BFrame_lft[i]);
                dos.writeInt(Game.Demo.BFrame_rgt[i]);
                dos.writeInt(Game.Demo.BFrame_btn1[i]);
                dos.writeInt(Game.Demo.BFrame_btn2[i]);
                dos.writeInt(Game.Demo.BFrame_lft_sticky[i]);
                dos.writeInt(Game.Demo.BFrame_rgt_sticky[i]);
                dos.writeInt(Game.Demo.BFrame_btn1_sticky[i]);
            }

            dos.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }


    // Load Demo
    static public void loadDemo(Context cx, int demo, boolean assets)
    {
        try
        {
            DataInputStream dis;
            // Only device files have a known length; assets keep Long.MAX_VALUE, so the length
            // test below never rejects them.
            long fileLength = Long.MAX_VALUE;
            if (assets)
            {
                // Open file from assets
                AssetManager assetManager = (cx.getResources()).getAssets();
                InputStream inputStream = assetManager.open("maps/demo"+demo+".vid");
                dis = new DataInputStream(inputStream);
            }
            else
            {
                File file = new File(cx.getExternalFilesDir(null), "demo"+demo+".vid" );
                fileLength = file.length();
                FileInputStream f = new FileInputStream(file);
                dis = new DataInputStream(f);
            }

            // Version 1 files lack the cycles long, so their frames are 40 bytes instead of 48.
            int ver = dis.readInt();

            Game.Demo.scr_width = dis.readFloat();
            Game.Demo.scr_height = dis.readFloat();
            Game.Demo.scr_centreX = Game.Demo.scr_width * 0.5f;
            Game.Demo.scr_centreY = Game.Demo.scr_height * 0.5f;
            // For a 1000-byte file, a count of 30 needs 31 × 40 = 1240 bytes and is rejected.
            // Excluding Integer.MAX_VALUE keeps frames + 1 from overflowing the array sizes below.
            int frames = dis.readInt();
            // every frame takes at least 40 bytes in the file
            if (frames < 0 || frames == Integer.MAX_VALUE || ((long) frames + 1) * 40L > fileLength)
            {
                dis.close();
                throw new IOException("Invalid frame count: " + frames);
            }
            // The frame arrays are replaced only after the check passes, so a rejected file keeps
            // the previous recording, though the screen size and centre above are already
            // overwritten.
            Game.Demo.maxBFrame = frames;
            // Playback position is reset to before the first frame.
            Game.Demo.BFrame = -1;
            Game.Demo.BFrame_millisecs = new long[Game.Demo.maxBFrame + 1];
            Game.Demo.BFrame_cycles = new long[Game.Demo.maxBFrame + 1];
            Game.Demo.BFrame_delta = new float[Game.Demo.maxBFrame + 1];
            Game.Demo.BFrame_lft = new int[Game.Demo.maxBFrame + 1];
            Game.Demo.BFrame_rgt = new int[Game.Demo.maxBFrame + 1];
            Game.Demo.BFrame_btn1 = new int[Game.Demo.maxBFrame + 1];
            Game.Demo.BFrame_btn2 = new int[Game.Demo.maxBFrame + 1];
            Game.Demo.BFrame_lft_sticky = new int[Game.Demo.maxBFrame + 1];
            Game.Demo.BFrame_rgt_sticky = new int[Game.Demo.maxBFrame + 1];
            Game.Demo.BFrame_btn1_sticky = new int[Game.Demo.maxBFrame + 1];

            for (int i=0; i<Game.Demo.maxBFrame+1; i++)
            {
                Game.Demo.BFrame_millisecs[i] = dis.readLong();
                // With version 1 files the cycles stay 0, as the freshly allocated array is
                // zero-filled.
                if (ver > 1)
                    Game.Demo.BFrame_cycles[i] = dis.readLong();
                Game.Demo.BFrame_delta[i] = dis.readFloat();
                Game.Demo.BFrame_lft[i] = dis.readInt();
                Game.Demo.BFrame_rgt[i] = dis.readInt();
                Game.Demo.BFrame_btn1[i] = dis.readInt();
                Game.Demo.BFrame_btn2[i] = dis.readInt();
                Game.Demo.BFrame_lft_sticky[i] = dis.readInt();
                Game.Demo.BFrame_rgt_sticky[i] = dis.readInt();
                Game.Demo.BFrame_btn1_sticky[i] = dis.readInt();
            }

            dis.close();
        }
        catch (IOException e)
        {
            // Also catches the invalid frame count thrown above; nothing is rethrown to the
            // caller.
            Log.e("Exception", "File read failed: " + e.toString());
        }
    }

    // Game Data
    static public void saveGameData(Context cx)
    {
        try
        {
            File file = new File(cx.getExternalFilesDir(null), "gamedata.sav" );
            FileOutputStream f = new FileOutputStream(file, false);

            DataOutputStream dos = new DataOutputStream(f);

            // Version 5 layout: player id, plays and deaths for four modes, the unlock purchase
            // flag, four level-state arrays each led by its length, a per-mode record, then
            // trophies.
            dos.writeInt(5);

            writeCString(dos, OpenGLES20Activity.playerID);

            for (int j=0; j<4; j++)
            {
                dos.writeInt(Game.game_modePlays[j]);
                dos.writeInt(Game.game_modeDeaths[j]);
            }

            dos.writeBoolean(Game.build_purchasedIAPUnlockModes);

            // Each level-state array is written with its own length, so loadGameData can read
            // files written with a different level count.
            int[] cnt = new int[4];
            cnt[0] = Game.LevelSelect.levelState.length;
            cnt[1] = Game.LevelSelect.levelState_challenge.length;
            cnt[2] = Game.LevelSelect.levelState_coindash.length;
            cnt[3] = Game.LevelSelect.levelState_edit.length;

            for (int j=0; j<4; j++)
            {
                dos.writeInt(cnt[j]);
                for (int i=0; i<cnt[j]; i++)
                {
                    if (j==0)
                        dos.writeInt(Game.LevelSelect.levelState[i]);
                    else if (j==1)
                        dos.writeInt(Game.LevelSelect.levelState_challenge[i]);
                    else if (j==2)
                        dos.writeInt(Game.LevelSelect.levelState_coindash[i]);
                    else if (j==3)
                        dos.writeInt(Game.LevelSelect.levelState_edit[i]);
                }
            }

            // Per-mode record: three flags, four ints, two flags and the medal int.
            for (int j=0; j<4; j++)
            {
                dos.writeBoolean(Game.game_modeUnlocked[j]);
                dos.writeBoolean(Game.game_modeNew[j]);
                dos.writeBoolean(Game.game_modeComplete[j]);
                dos.writeInt(Game.game_modeGotGems[j]);
                dos.writeInt(Game.game_modeGotCoins[j]);
                dos.writeInt(Game.game_modeGotLives[j]);
                dos.writeInt(Game.game_modeGotScore[j]);
                dos.writeBoolean(Game.game_modeGotHat[j]);
                dos.writeBoolean(Game.game_modeGotWhip[j]);
                dos.writeInt(Game.TitleScreen.game_modeGotMedal[j]);
            }

            // The trophy count comes from the names array; cnt and got must have at least that
            // many entries.
            cnt[0] = Game.Trophies.name.length;
            dos.writeInt(cnt[0]);
            for (int i=0; i<cnt[0]; i++)
            {
                dos.writeInt(Game.Trophies.cnt[i]);
                dos.writeBoolean(Game.Trophies.got[i]);
            }
            dos.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    static public void loadGameData(Context cx)
    {
        try
        {
            // check for file on device
            File file = new File(cx.getExternalFilesDir(null), "gamedata.sav" );
            FileInputStream f = new FileInputStream(file);
            DataInputStream dis = new DataInputStream(f);

            // Later versions only add fields: version 4 adds the player id, 3 adds plays and
            // deaths, 5 adds the purchase flag, and 2 adds the medal in each mode record.
            int ver = dis.readInt();

            if (ver > 3)
                OpenGLES20Activity.playerID = readCString(dis);

            if (ver > 2)
            {
                for (int i=0; i<4; i++)
                {
                    Game.game_modePlays[i] = dis.readInt();
                    Game.game_modeDeaths[i] = dis.readInt();
                }
            }

            // A recorded purchase turns off all three ad flags; a false value leaves them as they
            // are.
            if (ver > 4)
            {
                Game.build_purchasedIAPUnlockModes = dis.readBoolean();
                if (Game.build_purchasedIAPUnlockModes)
                {
                    Game.build_enableAds = false;
                    Game.build_enableVideoRewardAds = false;
                    Game.build_enableInterstitialAds = false;
                }
            }

            int[] cnt = new int[4];
            for (int j=0; j<4; j++)
            {
                cnt[j] = dis.readInt();
                // Every stored value is read, but only those that fit the current arrays are kept;
                // extra entries are skipped, and entries missing from the file keep their current
                // values.
                for (int i=0; i<cnt[j]; i++)
                {
                    int value = dis.readInt();
                    if (j==0 && i < Game.LevelSelect.levelState.length)
                        Game.LevelSelect.levelState[i] = value;
                    else if (j==1 && i < Game.LevelSelect.levelState_challenge.length)
                        Game.LevelSelect.levelState_challenge[i] = value;
                    else if (j==2 && i < Game.LevelSelect.levelState_coindash.length)
                        Game.LevelSelect.levelState_coindash[i] = value;
                    else if (j==3 && i < Game.LevelSelect.levelState_edit.length)
                        Game.LevelSelect.levelState_edit[i] = value;
                }
            }

            for (int j=0; j<4; j++)
            {
                Game.game_modeUnlocked[j] = dis.readBoolean();
                Game.game_modeNew[j] = dis.readBoolean();
                Game.game_modeComplete[j] = dis.readBoolean();
                Game.game_modeGotGems[j] = dis.readInt();
                Game.game_modeGotCoins[j] = dis.readInt();
                Game.game_modeGotLives[j] = dis.readInt();
                Game.game_modeGotScore[j] = dis.readInt();
                Game.game_modeGotHat[j] = dis.readBoolean();
                Game.game_modeGotWhip[j] = dis.readBoolean();
                // Version 1 files have no medal; -1 is stored instead.
                if (ver > 1)
                    Game.TitleScreen.game_modeGotMedal[j] = dis.readInt();
                else
                    Game.TitleScreen.game_modeGotMedal[j] = -1;
            }
            // The first mode is unlocked whatever the file says.
            Game.game_modeUnlocked[0] = true; // the first mode is always unlocked

            cnt[0] = dis.readInt();
            for (int i=0; i<cnt[0]; i++)
            {
                int trophyCount = dis.readInt();
                boolean trophyGot = dis.readBoolean();
                // Trophy entries beyond the current arrays are read and dropped, keeping the
                // stream aligned.
                if (i < Game.Trophies.cnt.length && i < Game.Trophies.got.length)
                {
                    Game.Trophies.cnt[i] = trophyCount;
                    Game.Trophies.got[i] = trophyGot;
                }
            }

            dis.close();

        }
        catch (IOException e)
        {
            Log.e("Exception", "File read failed: " + e.toString());
        }
    }


    // Settings
    static public void saveSettings(Context cx)
    {
        try
        {
            File file = new File(cx.getExternalFilesDir(null), "settings.dat" );
            FileOutputStream f = new FileOutputStream(file, false);

            DataOutputStream dos = new DataOutputStream(f);
            // Version 1 layout: HUD visibility float, d-pad scale preset, then the sound-effect
            // and music mute ints.
            dos.writeInt(1);
            dos.writeFloat(Game.config_HUDVisibility);
            dos.writeInt(Game.config_dpadScalePreset);
            dos.writeInt(Game.config_mute_sfx);
            dos.writeInt(Game.config_mute_bgm);
            dos.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    static public void loadSettings(Context cx)
    {
        try
        {
            // check for file on device
            File file = new File(cx.getExternalFilesDir(null), "settings.dat" );
            FileInputStream f = new FileInputStream(file);
            DataInputStream dis = new DataInputStream(f);

            // The version is not checked; the four values are read in the fixed order that
            // saveSettings writes them.
            dis.readInt();      // version

            Game.config_HUDVisibility = dis.readFloat();
            Game.config_dpadScalePreset = dis.readInt();
            Game.config_mute_sfx = dis.readInt();
            Game.config_mute_bgm = dis.readInt();

            dis.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File read failed: " + e.toString());
        }
    }

    // Save Game
    static public void saveGame(Context cx, int slot)
    {
        try
        {
            File file = null;
            // Slot -1 is the quick save; other slots are zero-padded to at least three digits, so
            // 7 gives savegame.007 and 1234 gives savegame.1234.
            if (slot == -1)
            {
                file = new File(cx.getExternalFilesDir(null),  "quicksave.000" );
            }
            else
            {
                String idx = String.format("%03d", slot);
                file = new File(cx.getExternalFilesDir(null), "savegame." + idx);
            }

            FileOutputStream f = new FileOutputStream(file, false);

            DataOutputStream dos = new DataOutputStream(f);

            // The file holds only this version int.
            dos.writeInt(1);     // version for save game is 1

            dos.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }


    // Load Game
    static public void loadGame(Context cx, int slot)
    {
        try
        {
            File file = null;
            if (slot == -1)
                file = new File(cx.getExternalFilesDir(null),  "quicksave.000" );
            else {
                String idx = String.format("%03d", slot);
                file = new File(cx.getExternalFilesDir(null),  "savegame." + idx);
            }

            FileInputStream f = new FileInputStream(file);
            DataInputStream dis = new DataInputStream(f);

            // Only the version is read; nothing else is restored.
            dis.readInt();      // version

            dis.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File read failed: " + e.toString());
        }
    }

    static public boolean canLoadGame(Context cx, int slot)
    {
        File file = null;
        if (slot == -1)
            file = new File(cx.getExternalFilesDir(null),  "quicksave.000" );
        else {
            String idx = String.format("%03d", slot);
            file = new File(cx.getExternalFilesDir(null),  "savegame." + idx);
        }
        // Uses the same slot naming as saveGame and loadGame; only existence is checked, not
        // contents.
        return file.exists();
    }



    //-------------------------------------------------------------------------------------------------------------------------
    //  Sub Functions
    //-------------------------------------------------------------------------------------------------------------------------

    public static int readIntLE(DataInputStream dis) throws IOException {
        // Assembles four bytes with the lowest first, masking each with 0xFF so a negative byte
        // does not sign-extend. Bytes 01 02 00 00 give 513 and FF FF FF FF give -1. readFully
        // throws EOFException when fewer than four bytes remain.
        dis.readFully(buffer, 0, 4);
        return (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8) | ((buffer[2] & 0xFF) << 16) | ((buffer[3] & 0xFF) << 24);
    }

    public static float readFloatLE(DataInputStream dis) throws IOException {
        dis.readFully(buffer, 0, 4);
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        float value = 0;
        // With little-endian order, getFloat takes all four bytes, so the loop runs once; bytes 00
        // 00 80 3F give 1.0.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        while (bb.hasRemaining())
            value = bb.getFloat();

        return value;
    }

    private static int charCode;

    /**
     * Reads size characters with no length prefix, one little-endian int per character; the char
     * cast keeps the low 16 bits, and a size of 0 or less gives an empty string.
     */
    public static String readCString(int size, DataInputStream dis) throws IOException {
        String value = "";
        for (int j=0; j<size; j++) {
            charCode = readIntLE(dis);
            value = value + (char)charCode;
        }
        return value;
    }

    // string stored as a length followed by one little endian int per character
    public static String readCString(DataInputStream dis) throws IOException {
        // The prefix is a character count, not a byte count; "ab" takes 12 bytes, the count and
        // two ints.
        int size = readIntLE(dis);
        String value = "";
        for (int j=0; j<size; j++) {
            charCode = readIntLE(dis);
            value = value + (char)charCode;
        }
        return value;
    }

    public static void writeIntLE(DataOutputStream dos, int value) throws IOException {
        // Writes the lowest byte first, the inverse of readIntLE; 513 becomes 01 02 00 00.
        dos.writeByte(value & 0xFF);
        dos.writeByte((value >> 8) & 0xFF);
        dos.writeByte((value >> 16) & 0xFF);
        dos.writeByte((value >> 24) & 0xFF);
    }

    public static void writeFloatLE(DataOutputStream dos, float value) throws IOException {
        // Raw bits keep the exact float pattern, NaN payloads included, so readFloatLE returns the
        // same bits.
        int d = Float.floatToRawIntBits(value);
        writeIntLE(dos, d);
    }

    public static void writeCString(DataOutputStream dos, String text) throws IOException {
        // Writes the UTF-16 length, then each code unit as an int, so the text reads back with
        // readCString(DataInputStream); a character outside the basic plane takes two ints.
        writeIntLE(dos, text.length());
        for (int j=0; j<text.length(); j++) {
            charCode = (int)text.charAt(j);
            writeIntLE(dos, charCode);
        }
    }

}
