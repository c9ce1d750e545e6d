/*
 * Loads paired GLSL vertex and fragment sources from shader asset folders, rewrites their
 * precision and feature markers, links them into GL programs, and records each program in the
 * static shaders registry. loadStockShaders builds the stock set, and the GL calls in the
 * constructor need a current GL context. Game code then finds a shader with getShader, or a
 * lighting variant with getDynamicShaderIndex, and calls process before each draw to bind the
 * program, textures and uniforms. The enableAttrib methods toggle vertex arrays through a
 * per-shader cache, and resetAttribArrays clears that cache for every shader. Colour grading
 * values are static and shared by all shaders, while process also reads light data from Light and
 * fog from Scene.
 */
package com.teltedex.mazuna;

import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**<p>The Shader class manages OpenGL ES Shaders.</p>*/
public class Shader
{

    /**
     * Every constructed Shader adds itself here, so both getShader lookups and resetAttribArrays
     * walk this list in creation order.
     */
    public static ArrayList<Shader> shaders = new ArrayList<>();
    /**
     * Saturation and hue are sent together as the two-component u_colorGrade uniform in process;
     * both start at 1.0, the same values as preset 3.
     */
    public static float CG_Saturation = 1.0f;
    public static float CG_Hue = 1.0f;

    /**
     * Preset values used by setColorGradePreset (0 default, 1 grey, 2 blue) and by
     * blendColorGrade.
     */
    private static final float CG_Saturation_Default = 0.75f;
    private static final float CG_Hue_Default = 0.8f;
    private static final float CG_Saturation_Grey = 0.0f;
    private static final float CG_Hue_Grey = 1.0f;

    private static final float CG_Saturation_Blue = 0.4f;
    private static final float CG_Hue_Blue = 0.45f;

    /**
     * Blend endpoints are kept between calls to blendColorGrade, so a preset number it does not
     * map leaves that endpoint at its previous value.
     */
    private static float cgBlendSatFrom;
    private static float cgBlendHueFrom;
    private static float cgBlendSatTo;
    private static float cgBlendHueTo;

    /**
     * Lookup key for getShader(int); the stock indices are fixed by loadStockShaders and the
     * dynamic variant offsets depend on them.
     */
    public int index;

    private int fragmentShader;
    private int vertexShader;
    private int mProgram;
    /**
     * Preprocessed source text, kept so getAttribLocation and getUniformLocation can test whether
     * a name occurs before asking GL.
     */
    private String vs;
    private String fs;

    public String name;
    /**
     * 0 until process has run once after construction or after resetAttribArrays; the colour grade
     * uniform is sent only while it is 0.
     */
    private int sentGlobals;
    /**
     * Cached array state per attribute: -1 unknown, 0 disabled, 1 enabled; used to skip repeated
     * GL enable and disable calls.
     */
    private int attrib_vPosition_on = -1;
    private int attrib_vNormal_on = -1;
    private int attrib_texCoord_on = -1;
    private int attrib_texCoord2_on = -1;

    /**
     * Attribute and uniform locations are -1 when the name does not occur in either source, and
     * process skips the matching upload in that case.
     */
    public int attrib_texCoord;
    public int attrib_texCoord2;
    public int attrib_vPosition;
    public int attrib_vNormal;
    private int uniform_texture;
    private int uniform_texture2;
    private int uniform_textureProj;
    private int uniform_vColor;
    private int uniform_MVPMatrix;
    private int uniform_MVMatrix;
    private int uniform_lightPos;
    private int uniform_lightDir;
    private int uniform_lightRange;
    private int uniform_lightAmbient;
    private int uniform_lightDirDiffuse;
    private int uniform_lightPntDiffuse;
    private int uniform_aspect;
    private int uniform_texOffset;
    private int uniform_colorGrade;
    private int uniform_fogColor;
    private int uniform_fogDist;
    private int uniform_texProjOffset;

    /**
     * Written into shader source as the text of Float.toString, which gives "0.06" for the
     * [CPV:SS] marker.
     */
    private static final float Spotlight_Scale = 0.06f;

    // Shader features
    private static final boolean shaderEnable_ColorGrading = false; // Color grading in fragment shaders.
    private static final boolean shaderEnable_Fog = false; // Fog in fragment shaders.

    private static boolean gotDynamicStockShaders = false; // Becomes true when loadStockShaders loads the dynamic stock shaders.

    /**
     * Scratch reference shared by the static loops in resetAttribArrays and both getShader
     * methods.
     */
    private static Shader shd;
    /**
     * Holds the point-light flag of the area passed to getDynamicShaderIndex; false when no area
     * is given.
     */
    private static boolean dynAreaPoint;

    /**<p>This constructor creates a new Shader from the specified folder / name of a set of .vert / .frag text files.</p>*/
    public Shader(int index, String folder, String name)
    {
        this.index = index;
        this.name = name;

        // The constructor reads both source files, preprocesses them, compiles and links them,
        // then caches every known location; the order matters because locations can only be
        // queried on a linked program.
        Log.d("Loading Shader", name);

        try
        {
			// An empty folder reads straight from shaders/, otherwise from shaders/<folder>/; both
			// files share the base name with .vert and .frag extensions.
			if (folder.equals("")){
				vs = FileIO.loadTextFile("shaders/", name + ".vert", MyGLSurfaceView.context);
				fs = FileIO.loadTextFile("shaders/", name + ".frag", MyGLSurfaceView.context);
			}else{
				vs = FileIO.loadTextFile("shaders/" + folder + "/", name + ".vert", MyGLSurfaceView.context);
				fs = FileIO.loadTextFile("shaders/" + folder + "/", name + ".frag", MyGLSurfaceView.context);
			}

			// Markers must be replaced before compiling, since the raw files hold bracketed
			// placeholders that are not valid GLSL.
			vs = preProcess(vs);
			fs = preProcess(fs);

			vertexShader = MyGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vs);
			fragmentShader = MyGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fs);
			
			mProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(mProgram, vertexShader);
			GLES20.glAttachShader(mProgram, fragmentShader);
			// Locations are queried only after linking, because GL assigns them at link time.
			GLES20.glLinkProgram(mProgram);

			attrib_texCoord = getAttribLocation("a_texCoord");
			attrib_texCoord2 = getAttribLocation("a_texCoord2");
			attrib_vPosition = getAttribLocation("a_vPosition");
			attrib_vNormal = getAttribLocation("a_vNormal");

			uniform_texture = getUniformLocation("u_texture");
			uniform_texture2 = getUniformLocation("u_texture2");
			uniform_textureProj = getUniformLocation("u_textureProj");
			uniform_vColor = getUniformLocation("u_vColor");
			uniform_MVPMatrix = getUniformLocation("u_MVPMatrix");
			uniform_MVMatrix = getUniformLocation("u_MVMatrix");
			uniform_lightPos = getUniformLocation("u_lightPos");
			uniform_lightDir = getUniformLocation("u_lightDir");
			uniform_lightRange = getUniformLocation("u_lightRange");
			uniform_lightAmbient = getUniformLocation("u_lightAmbient");
			uniform_lightDirDiffuse = getUniformLocation("u_lightDirDiffuse");
			uniform_lightPntDiffuse = getUniformLocation("u_lightPntDiffuse");
			uniform_aspect = getUniformLocation("u_aspect");
			uniform_texOffset = getUniformLocation("u_texOffset");
			uniform_colorGrade = getUniformLocation("u_colorGrade");
			uniform_fogColor = getUniformLocation("u_fogColor");
			uniform_fogDist = getUniformLocation("u_fogDist");
			uniform_texProjOffset = getUniformLocation("u_texProjOffset");
        }
        catch (IOException e)
        {
            // On an IOException the stack trace is printed and the shader is still registered
            // below, with its program and locations left unset.
            e.printStackTrace();
        }

        // Registration happens whatever the load outcome, so getShader can find a shader by name
        // or index even if its files failed to load.
        shaders.add(this);
    }

    /**<p>This function loads all the stock shaders.</p>*/
    public static void loadStockShaders(boolean dynGlobals)
    {
        // Indices 0 and 1 are always loaded; the dynamic shaders exist only when dynGlobals is
        // true.
        new Shader(0, "stock", "default2D");
        new Shader(1, "stock", "default");

        if (dynGlobals)
        {
            // Set before the loads so getDynamicShaderIndex returns variant indices only when this
            // branch has run.
            gotDynamicStockShaders = true;

            // Dynamic stock shaders; the variants at index offsets 64, 128 and 256 are selected by getDynamicShaderIndex.
            new Shader(2, "stock", "dirpntspecspt");
            new Shader(3, "stock", "dirpntspt");
            new Shader(4, "stock", "staticspt");
            new Shader(5, "stock", "lmspt");
            new Shader(6, "stock", "lm2spt");
            new Shader(7, "stock", "lmdirpntspt");
            new Shader(8, "stock", "srmdirpntspt");
            new Shader(9, "stock", "srm2dirpntspt");
            new Shader(10, "stock", "refldirpntspt");
            new Shader(11, "stock", "water");
            new Shader(12, "stock", "treedirpntspt");

            // Base index plus 64; there is no variant at 75 for water.
            new Shader(66, "stock", "dirpntspec");
            new Shader(67, "stock", "dirpnt");
            new Shader(68, "stock", "static");
            new Shader(69, "stock", "lm");
            new Shader(70, "stock", "lm2");
            new Shader(71, "stock", "lmdirpnt");
            new Shader(72, "stock", "srmdirpnt");
            new Shader(73, "stock", "srm2dirpnt");
            new Shader(74, "stock", "refldirpnt");
            new Shader(76, "stock", "treedirpnt");

            // Base index plus 128; only indices 2, 3, 7 to 10 and 12 have variants here.
            new Shader(130, "stock", "dirspecspt");
            new Shader(131, "stock", "dirspt");
            new Shader(135, "stock", "lmdirspt");
            new Shader(136, "stock", "srmdirspt");
            new Shader(137, "stock", "srm2dirspt");
            new Shader(138, "stock", "refldirspt");
            new Shader(140, "stock", "treedirspt");

            // Base index plus 256; the same base indices as the plus-128 group.
            new Shader(258, "stock", "dirspec");
            new Shader(259, "stock", "dir");
            new Shader(263, "stock", "lmdir");
            new Shader(264, "stock", "srmdir");
            new Shader(265, "stock", "srm2dir");
            new Shader(266, "stock", "refldir");
            new Shader(268, "stock", "treedir");
        }
    }

    // Shader PreProcessor
    private static String preProcess(String code)
    {
        // Each marker is swapped for plain text with String.replace, which replaces every
        // occurrence; a marker missing from the source leaves the code unchanged.
        String processedCode = code.replace("[PRE:COLOR]", "lowp"); // color fragment shader precision
        processedCode = processedCode.replace("[PRE:SAMPL]", "lowp"); // sampler precision
        processedCode = processedCode.replace("[PRE:COORD]", "mediump"); // texture coord precision
        processedCode = processedCode.replace("[PRE:LIGHT]", "lowp"); // light variable precision
        processedCode = processedCode.replace("[PRE:FLOATV]", "highp"); // float precision used in vertex shader
        processedCode = processedCode.replace("[PRE:FLOATP]", "mediump"); // float precision used in shader attenuation

        processedCode = processedCode.replace("[CPV:SS]", Float.toString(Spotlight_Scale));

        // Colour grading and most fog markers become empty, so any source between them stays but
        // the marker text disappears.
        processedCode = processedCode.replace("[UNP:CG]", "");
        processedCode = processedCode.replace("[CPP:CG]", "");

        processedCode = processedCode.replace("[UNV:FG]", "");
        processedCode = processedCode.replace("[VAV:FG]", "");
        processedCode = processedCode.replace("[VAV2:FG]", "");

        processedCode = processedCode.replace("[CPV:FG]", "");
        processedCode = processedCode.replace("[CPV2:FG]", "");

        processedCode = processedCode.replace("[UNP:FG]", "");
        processedCode = processedCode.replace("[VAP:FG]", "");
        processedCode = processedCode.replace("[VAP2:FG]", "");
        // These fog markers are replaced with identifiers instead of being removed, so the
        // fragment code around them still names a value.
        processedCode = processedCode.replace("[CPP:FG]", "ftex");
        processedCode = processedCode.replace("[CPP2:FG]", "");
        processedCode = processedCode.replace("[CPP3:FG]", "fcol");
        processedCode = processedCode.replace("[CPP4:FG]", "ProjMapColor");

        // Attenuation on/off option
        if (Math3D.nearlyEqual(0.0f, 0.0f, 0.0001f))
        {
            // Both replacement texts square the distance, clamp it to 0..1 and scale pntLight by
            // one minus that; a distance of 0.5 gives 1 - 0.25 = 0.75.
            processedCode = processedCode.replace("[CPV:AT]", "pntLight *= (1.0 - clamp(distance * distance,0.0,1.0));");
        }
        else
        {
            processedCode = processedCode.replace("[CPV:AT]", "distance-=0.0; pntLight *= (1.0 - clamp(distance * distance,0.0,1.0));");
        }

        return processedCode;
    }

    /**<p>This function overrides Colour Grading settings.</p>*/
    public static void setColorGrade(float saturation, float hue)
    {
        // The new values reach a shader on its next process call only while its sentGlobals is
        // still 0, for example after resetAttribArrays.
        Shader.CG_Saturation = saturation;
        Shader.CG_Hue = hue;
    }

    /**<p>This function overrides Colour Grading settings (as defined in this Shader class) - using a preset.</p>*/
    public static void setColorGradePreset(int preset)
    {
        // Presets outside 0 to 3 leave both values unchanged.
        if (preset == 0) // Default
        {
            Shader.CG_Saturation = CG_Saturation_Default;
            Shader.CG_Hue = CG_Hue_Default;
        }
        else if (preset == 1) // Grey Scale
        {
            Shader.CG_Saturation = CG_Saturation_Grey;
            Shader.CG_Hue = CG_Hue_Grey;
        }
        else if (preset == 2) // Blue tint
        {
            Shader.CG_Saturation = CG_Saturation_Blue;
            Shader.CG_Hue = CG_Hue_Blue;
        }
        else if (preset == 3) // No Colour Grading at all
        {
            Shader.CG_Saturation = 1.0f;
            Shader.CG_Hue = 1.0f;
        }
    }

    /**<p>This function blends Colour Grading settings (as defined in this Shader class) - using a preset.</p>*/
    public static void blendColorGrade(int from, int to, float blend)
    {
        // Linear blend between two presets; blend 0 gives the from preset and 1 the to preset, and
        // preset 3 is not mapped here.
        if (from == 0) // Default
        {
            Shader.cgBlendSatFrom = CG_Saturation_Default;
            Shader.cgBlendHueFrom = CG_Hue_Default;
        }
        else if (from == 1) // Grey Scale
        {
            Shader.cgBlendSatFrom = CG_Saturation_Grey;
            Shader.cgBlendHueFrom = CG_Hue_Grey;
        }
        else if (from == 2) // Blue tint
        {
            Shader.cgBlendSatFrom = CG_Saturation_Blue;
            Shader.cgBlendHueFrom = CG_Hue_Blue;
        }

        if (to == 0) // Default
        {
            Shader.cgBlendSatTo = CG_Saturation_Default;
            Shader.cgBlendHueTo = CG_Hue_Default;
        }
        else if (to == 1) // Grey Scale
        {
            Shader.cgBlendSatTo = CG_Saturation_Grey;
            Shader.cgBlendHueTo = CG_Hue_Grey;
        }
        else if (to == 2) // Blue tint
        {
            Shader.cgBlendSatTo = CG_Saturation_Blue;
            Shader.cgBlendHueTo = CG_Hue_Blue;
        }

        // Example with from 0, to 2 and blend 0.5: saturation = 0.75*0.5 + 0.4*0.5 = 0.575 and hue
        // = 0.8*0.5 + 0.45*0.5 = 0.625.
        CG_Saturation = (cgBlendSatFrom * (1.0f - blend)) + (cgBlendSatTo * blend);
        CG_Hue = (cgBlendHueFrom * (1.0f - blend)) + (cgBlendHueTo * blend);
    }

	private int getAttribLocation(String name){
		// contains is a substring test, so "a_texCoord" passes when only "a_texCoord2" occurs; GL
		// then returns -1 if the shorter name is not an active attribute.
		if (vs.contains(name) || fs.contains(name)){ // Only query names that appear in the shader source.
			return GLES20.glGetAttribLocation(mProgram, name);
		}else{
			return -1;
		}
	}

	/**
	 * Same rule as getAttribLocation, applied to uniform names.
	 */
	private int getUniformLocation(String name){
		if (vs.contains(name) || fs.contains(name)){ // Only query names that appear in the shader source.
			return GLES20.glGetUniformLocation(mProgram, name);
		}else{
			return -1;
		}
	}

    /**<p>This function disables all the attrib arrays for all shaders. It can be used to completely reset the shaders
     * after interfacing directly with OpenGL.</p>*/
    public static void resetAttribArrays()
    {
        int sl = shaders.size();
        for (int i = 0; i < sl; i++)
        {
            shd = shaders.get(i);
            // The cached flags are set to -1 (unknown) before the calls below, so each of them
            // issues a real glDisableVertexAttribArray.
            shd.attrib_vPosition_on = -1;
            shd.attrib_vNormal_on = -1;
            shd.attrib_texCoord_on = -1;
            shd.attrib_texCoord2_on = -1;

            // Clearing this makes the next process call resend the colour grade uniform.
            shd.sentGlobals = 0;

            // Passing 0 disables each array; with the cache at -1 every call reaches GL.
            shd.enableAttrib_vPosition(0);
            shd.enableAttrib_vNormal(0);
            shd.enableAttrib_texCoord(0);
            shd.enableAttrib_texCoord2(0);
        }
    }

    /**<p>This function enables / disables the vPosition attrib array for the shader.</p>*/
    public void enableAttrib_vPosition(int on)
    {
        // Any nonzero value enables the array; GL is called only when the cached state differs, so
        // repeated calls each frame cost nothing.
        if (on == 0)
        {
            if (attrib_vPosition_on != 0)
            {
                GLES20.glDisableVertexAttribArray(attrib_vPosition);
                attrib_vPosition_on = 0;
            }
        }
        else
        {
            if (attrib_vPosition_on != 1)
            {
                GLES20.glEnableVertexAttribArray(attrib_vPosition);
                attrib_vPosition_on = 1;
            }
        }
    }

    /**<p>This function enables / disables the vNormal attrib array for the shader.</p>*/
    public void enableAttrib_vNormal(int on)
    {
        if (on == 0)
        {
            if (attrib_vNormal_on != 0)
            {
                GLES20.glDisableVertexAttribArray(attrib_vNormal);
                attrib_vNormal_on = 0;
            }
        }
        else
        {
            if (attrib_vNormal_on != 1)
            {
                GLES20.glEnableVertexAttribArray(attrib_vNormal);
                attrib_vNormal_on = 1;
            }
        }
    }

    /**<p>This function enables / disables the texCoord attrib array for the shader.</p>*/
    public void enableAttrib_texCoord(int on)
    {
        if (on == 0)
        {
            if (attrib_texCoord_on != 0)
            {
                GLES20.glDisableVertexAttribArray(attrib_texCoord);
                attrib_texCoord_on = 0;
            }
        }
        else
        {
            if (attrib_texCoord_on != 1)
            {
                GLES20.glEnableVertexAttribArray(attrib_texCoord);
                attrib_texCoord_on = 1;
            }
        }
    }

    /**<p>This function enables / disables the texCoord2 attrib array for the shader.</p>*/
    public void enableAttrib_texCoord2(int on)
    {
        if (on == 0)
        {
            if (attrib_texCoord2_on != 0)
            {
                GLES20.glDisableVertexAttribArray(attrib_texCoord2);
                attrib_texCoord2_on = 0;
            }
        }
        else
        {
            if (attrib_texCoord2_on != 1)
            {
                GLES20.glEnableVertexAttribArray(attrib_texCoord2);
                attrib_texCoord2_on = 1;
            }
        }
    }

    /**<p>This function binds the Shader and sets the textures and uniforms to the shader.</p>*/
    public void process(float[] modelViewMatrix, float[] mvpMatrix, float[] modelColor, int modelAmbientSource, float[] modelAmbientColor, int[] textures, int[] textures2, float[] texOffset, int lightIndex)
    {
        // Negative light indices fall back to area 0 so the Light arrays below are never read at a
        // negative index.
        if (lightIndex < 0) lightIndex = 0;

        // The program is bound first, because the uniform uploads that follow apply to the current
        // program.
        MyGLRenderer.setShader(mProgram);

        // Texture
        MyGLRenderer.bindTexture(GLES20.GL_TEXTURE0, textures[0]);
        // The first texture is bound to unit 0 without checking the uniform, so textures must be
        // non-null with at least one element.
        MyGLRenderer.setUniformi(uniform_texture, 0);

        // Texture2
        if (uniform_texture2 > -1)
        {
            // The second texture goes to unit 1, and only when the shader uses u_texture2 and an
            // array is given.
            if (textures2 != null)
            {
                MyGLRenderer.bindTexture(GLES20.GL_TEXTURE1, textures2[0]);
                MyGLRenderer.setUniformi(uniform_texture2, 1);
            }
        }

        // Texture3
        if (uniform_textureProj > -1)
        {
            if (Light.textureProj != null)
            {
                // The projected texture comes from Light.textureProj and is bound to unit 2.
                MyGLRenderer.bindTexture(GLES20.GL_TEXTURE2, Light.textureProj.texh[0]);
                MyGLRenderer.setUniformi(uniform_textureProj, 2);
            }
        }

        // Color
        if (uniform_vColor > -1) MyGLRenderer.setUniformStatic4fv(uniform_vColor, modelColor);

        // Light
        if (uniform_lightPos > -1) MyGLRenderer.setUniformStatic3f(uniform_lightPos, Light.areaPntX[lightIndex], Light.areaPntY[lightIndex], Light.areaPntZ[lightIndex]);
        // Direction, range and diffuse colours are all read from the same area slot as the light
        // position.
        if (uniform_lightDir > -1) MyGLRenderer.setUniformStatic3f(uniform_lightDir, Light.areaDirDX[lightIndex], Light.areaDirDY[lightIndex], Light.areaDirDZ[lightIndex]);
        if (uniform_lightRange > -1) MyGLRenderer.setUniformStatic1f(uniform_lightRange, Light.areaPntRange[lightIndex]);
        if (uniform_lightAmbient > -1)
        {
            // An ambient source of 0 uses the global Light.ambient; any other value uses
            // modelAmbientColor, which then must hold three values.
            if (modelAmbientSource == 0) // use the global ambient light
            {
                MyGLRenderer.setUniformStatic4fa(uniform_lightAmbient, Light.ambient[0], Light.ambient[1], Light.ambient[2], 1);
            }
            else // use the model's ambient colour
            {
                MyGLRenderer.setUniformStatic4fa(uniform_lightAmbient, modelAmbientColor[0], modelAmbientColor[1], modelAmbientColor[2], 1);
            }
        }
        // Alpha is fixed at 1 for both diffuse colours.
        if (uniform_lightDirDiffuse > -1) MyGLRenderer.setUniformStatic4fd(uniform_lightDirDiffuse, Light.areaDirR[lightIndex], Light.areaDirG[lightIndex], Light.areaDirB[lightIndex], 1);
        if (uniform_lightPntDiffuse > -1) MyGLRenderer.setUniformStatic4fd(uniform_lightPntDiffuse, Light.areaPntR[lightIndex], Light.areaPntG[lightIndex], Light.areaPntB[lightIndex], 1);

        // Texture Offset
        if (uniform_texOffset > -1)
        {
            // A null texOffset leaves the uniform with its last uploaded value.
            if (texOffset != null)
            {
                MyGLRenderer.setUniformStatic2f(uniform_texOffset, texOffset[0], texOffset[1]);
            }
        }

        // Projective Texture Offset
        if (uniform_texProjOffset > -1) MyGLRenderer.setUniformStatic2f(uniform_texProjOffset, Light.textureProjOffsX, Light.textureProjOffsY);

        // Screen Aspect Ratio
        if (uniform_aspect > -1) MyGLRenderer.setUniformStatic1f(uniform_aspect, MyGLRenderer.ratio);

        // Colour Grading
        if (uniform_colorGrade > -1 && sentGlobals == 0)
        {
            // Sent only on the first process call after construction or reset, because sentGlobals
            // is set to 1 at the end of this method.
            MyGLRenderer.setUniformStatic2f(uniform_colorGrade, CG_Saturation, CG_Hue);
        }

        // Fog
        if (uniform_fogColor > -1) MyGLRenderer.setUniformStatic4fa(uniform_fogColor, Scene.fog[0], Scene.fog[1], Scene.fog[2], 1);
        // Scene.fog holds colour in elements 0 to 2 and distance in element 3.
        if (uniform_fogDist > -1) MyGLRenderer.setUniformStatic1f(uniform_fogDist, Scene.fog[3]);

        // MODEL-VIEW-PROJECTION MATRIX
        GLES20.glUniformMatrix4fv(uniform_MVPMatrix, 1, false, mvpMatrix, 0);

        // MODEL-VIEW MATRIX (i.e. NO PROJECTION MATRIX)
        if (uniform_MVMatrix > -1)
        {
            // Shaders without u_MVMatrix, or calls with a null matrix, skip this upload.
            if (modelViewMatrix != null)
            {
                GLES20.glUniformMatrix4fv(uniform_MVMatrix, 1, false, modelViewMatrix, 0);
            }
        }

        // Marks the once-only uniforms as sent until resetAttribArrays sets this back to 0.
        sentGlobals = 1;
    }

    /**<p>This function retrieves a reference to a Shader with the specified name.</p>*/
    public static Shader getShader(String name)
    {
        // Linear search by name that returns the first match in creation order, or null when none
        // matches.
        int sl = shaders.size();
        for (int i = 0; i < sl; i++)
        {
            shd = shaders.get(i);
            if (shd.name.equals(name))
            {
                return shd;
            }
        }
        return null;
    }

    /**<p>This function retrieves a reference to a Shader with the specified index.</p>*/
    public static Shader getShader(int index)
    {
        // Same search by index; if two shaders share an index the earlier one wins.
        int sl = shaders.size();
        for (int i = 0; i < sl; i++)
        {
            shd = shaders.get(i);
            if (shd.index == index)
            {
                return shd;
            }
        }
        return null;
    }

    /**
     * Result of getDynamicShaderIndex is stored in this static field before being returned.
     */
    private static int dynIndex;
    /**<p>This function is used by game code to fetch the index of a dynamically modified shader, or -1 if there is none.</p>*/
    public static int getDynamicShaderIndex(int shaderIndex, int areaIndex)
    {
        dynIndex = -1;

        // A negative area index means no area, which is treated as having no point light.
        if (areaIndex < 0)
        {
            dynAreaPoint = false;
        }
        else
        {
            dynAreaPoint = Light.areaPoint[areaIndex];
        }

        // Without the dynamic stock shaders the result is always -1.
        if (gotDynamicStockShaders)
        {
            if (!Light.projectiveTextureEnabled)
            {
                if (!dynAreaPoint)
                {
                    // No projective texture and no point light: indices 2, 3, 7 to 10 and 12 map
                    // to plus 256, for example 3 to 259 (dir).
                    if ((shaderIndex > 1 && shaderIndex < 4) || (shaderIndex > 6 && shaderIndex < 11) || shaderIndex == 12)
                    {
                        dynIndex = shaderIndex + 256;
                    }
                    else
                    {
                        // Indices 4 to 6 map to plus 64 instead, for example 5 to 69 (lm).
                        if (shaderIndex > 3 && shaderIndex < 7)
                        {
                            dynIndex = shaderIndex + 64;
                        }
                    }
                }
                else
                {
                    // A point light without projective texture maps 2 to 10 and 12 to plus 64, for
                    // example 2 to 66 (dirpntspec).
                    if ((shaderIndex > 1 && shaderIndex < 11) || shaderIndex == 12)
                    {
                        dynIndex = shaderIndex + 64;
                    }
                }
            }
            else
            {
                if (!dynAreaPoint)
                {
                    // A projective texture without a point light maps base indices to plus 128,
                    // for example 3 to 131 (dirspt).
                    if ((shaderIndex > 1 && shaderIndex < 4) || (shaderIndex > 6 && shaderIndex < 11) || shaderIndex == 12)
                    {
                        dynIndex = shaderIndex + 128;
                    }
                    else
                    {
                        // A shader already at plus 64 is moved on by 192 to its plus-256 form, for
                        // example 67 to 259 (dir).
                        if (((shaderIndex - 64) > 1 && (shaderIndex - 64) < 4) || ((shaderIndex - 64) > 6 && (shaderIndex - 64) < 11) || (shaderIndex - 64) == 12)
                        {
                            dynIndex = shaderIndex + 192;
                        }
                    }
                }
            }
        }

        // The projective texture with point light case sets nothing, so it returns -1 like any
        // unmatched index.
        return dynIndex;
    }
}
