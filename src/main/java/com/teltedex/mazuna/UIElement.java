/*
 * Builds and animates screen-space 2D widgets: text rows, number counters and icons, each drawn as
 * one textured quad per character cell. It also routes touches on them to game actions. Every
 * constructed element joins the static UIElist, and the static methods walk that list in creation
 * order: updateAll uploads changed UVs and steps slides, fades, shakes and jumps, drawAll renders
 * each element over the 3D scene, getTouches hit-tests a press and releaseTouches later dispatches
 * the remembered touch ID. Each element keeps a home position (hx, hy) and an off-screen target
 * (tx, ty); setOn chooses between them and updateAll moves the mesh from one to the other. The
 * text and icon setters write glyph coordinates into mb.uvs and raise needUpdate, and one shared
 * scroll area shifts every scrollable element by a single clamped offset.
 */
package com.teltedex.mazuna;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.ArrayList;

public class UIElement{

	/**
	 * Only ALIGN_CENTRE and ALIGN_RIGHT are tested anywhere in the class, so ALIGN_LEFT and
	 * ALIGN_LEFTOF take the same left-anchored paths: x is the left edge and the off-screen target
	 * lies past the left screen edge.
	 */
	public static final int ALIGN_LEFT=0;
    public static final int ALIGN_CENTRE=1;
    public static final int ALIGN_RIGHT=2;
    public static final int ALIGN_LEFTOF=3;

    private static final boolean build_jumpTouchables=false;
    /**
     * 1 when the element has been asked to show, 0 when asked to hide. visible lags behind it
     * until updateAll finishes the transition, and getTouches, dragScrollArea and anyMoving all
     * read it.
     */
    public int on;
    
    public int align;
    /**
     * ox and oy keep the constructor's x and y before any alignment shift; setString re-centres
     * centred text on ox.
     */
    public float ox, oy;
    /**
     * Home position, read back from the mesh after placement. For ALIGN_CENTRE, hy is m.y as
     * stored; for other alignments hy is scr_height minus m.y, so updateAll, setYScroll and setOn
     * flip it back before writing m.y.
     */
    public float hx, hy;
    /**
     * ohy is hy before any scrolling, and it is the base that setYScroll and the scroll limits add
     * to. tx, ty is the off-screen spot a sliding element enters from and leaves to.
     */
    public float ohy, tx, ty;
    public float width, height;
    
    /**
     * yFade 1 fades alpha near yFadeMin and yFadeMax, which setYFade stores in flipped screen
     * space; it also keeps the element in updateAll's per-frame branch.
     */
    public int yFade;
    public float yFadeMin, yFadeMax;
    
    /**
     * 0/1 flag: elements with it set follow the shared scroll offset in dragScrollArea and are
     * culled in draw when outside the screen.
     */
    private int isScrollable;
    /**
     * yLimit 1 clamps hy to the range ohy+yScrollMin to ohy+yScrollMax in setYScroll and
     * updateYScroll.
     */
    public int yLimit;
    public float yScrollMin, yScrollMax;
    /**
     * Shared scroll box as left, right, top, bottom, tested with strict inequalities in
     * dragScrollArea.
     */
    private static float[] scrollArea=new float[4];
    public static int scrollAreaOn;
    /**
     * Offset last applied to scrollable elements, clamped to scrollAreaMin..scrollAreaMax;
     * setScrollArea and unsetScrollArea reset it to 0.
     */
    public static float scrollAreaOffset, scrollAreaMin, scrollAreaMax;
    /**
     * 1 means a drag only scrolls when it is inside scrollArea, and it also cancels any pending
     * touch; 0 means every drag scrolls.
     */
    public static int scrollAreaInteractive;
    
    private int isTouchable;
    /**
     * -1 until setTouchable(int, float) assigns one; releaseTouches switches on this value.
     */
    public int touchID;
    public boolean touchIDNoEffect;
    /**
     * touchingID is the element hit by the current press, lastTouchingID the one releaseTouches
     * acts on; -1 means none.
     */
    public static int touchingID;
    public static int lastTouchingID;
    /**
     * Extra margin added on all four sides of the hit box in getTouches.
     */
    private float touchPadding;
    
    /**
     * 0 slides the element off toward tx, ty; 1 fades alpha; 2 fades alpha and scales r, g, b by
     * it. setFadeOutMode sets it.
     */
    public int fadeOut;
    
    /**
     * Number of character cells (quads) in the mesh; text beyond it is not drawn.
     */
    public int chars;
        
    /**
     * spd grows by accel each update up to maxspd and is the per-update slide step.
     */
    public float spd,accel,maxspd;   
    /**
     * Current shake and jump amplitudes; each decays by scl*0.025 per unit of fauxDelta in
     * updateAll.
     */
    public float jump, shake;
    /**
     * Static scratch values reused by the constructor and the text setters; they carry no meaning
     * from one call to the next.
     */
    private static float frameIndex, cursorX, uOffset,vOffset;
    private static int vertexIndex,uvIndex;
    
    /**
     * m is the drawn mesh, either supplied or the Text2D mesh built by the constructor. mb is only
     * set for the built mesh, and every UV setter writes through it.
     */
    public Mesh m;
    public MeshBuffer mb;
    
    /**
     * Scratch reference reused by the list loops in unsetScrollArea and setAllUntouchable.
     */
    public static UIElement ui;
    public String currentText;
    /**
     * scl is the cell size. gap is the extra space between cells, (mygap-1)*scl, so mygap 1 packs
     * cells edge to edge.
     */
    public float scl,gap;
    /**
     * moving is 1 while a setOn transition runs; jumping and shaking are 1 while those effects
     * decay.
     */
    public int moving, jumping, shaking;
    /**
     * 1 while the element is drawn and can be hit, 0 after a hide finishes; draw skips it at 0.
     */
    public int visible;
    /**
     * Elements sharing a group number are switched together by setGroupOn; -1 is the default
     * shared by all ungrouped elements.
     */
    public int group=-1;
    /**
     * Results of splitWords: the first line and the remainder.
     */
    public static String split0, split1;

    /**
     * Set to 1 by the UV setters; updateAll uploads the UVs with finishUVsOnly and clears it.
     */
    public int needUpdate;
    public int currentIcon;
    public float r,g,b;

    /**
     * One builder reused by concatString and setNumber, so those calls need no new builder each
     * time.
     */
    private static StringBuilder textBuilder = new StringBuilder(64);
    /**
     * Every live element in creation order. That order sets draw order (later on top), hit
     * priority (earlier wins) and update order.
     */
    private static ArrayList <UIElement> UIElist=new ArrayList <UIElement> ();        

    private static String concatToString="";
    
    /**
     * Holds a copy of the model matrix so multiplyMM does not read and write the same array.
     */
    private static float[] scratch=new float[16];
                     
    /**
     * Builds an element at screen point myx, myy with mychars cells of size myscl laid out left to
     * right. A null mymesh builds a quad strip on the Text2D mesh textured from mytexture.
     * Otherwise mymesh is used as a scaled sprite, mb stays null and the UV setters must not be
     * called. The element ends up placed at home, shown, and added to UIElist.
     */
    public UIElement (Mesh mymesh,Texture mytexture, float myx,float myy,float myscl, float mygap, int mychars, int myalignment){
        ox=myx;
        oy=myy;
        currentText="";
        scl=myscl;
        // Example: scl 20 and mygap 1.2 give gap 4.
        gap=(mygap-1)*scl;
        // For 5 cells with scl 20 and gap 4, width is 5*24-4=116, because the last cell has no
        // trailing gap.
        if (mychars>1){
        	//calculate total text width
        	width=mychars*(scl+gap)-gap;
        } else {
            // A single cell is exactly scl wide, and gap plays no part.
            width=scl;
        }
        height=scl;
        
        align=myalignment;
        moving=0;
        fadeOut=0;
        yLimit=0;
        yScrollMin=0;
        yScrollMax=MyGLRenderer.scr_height;
        isScrollable=0;
        isTouchable=0;
        touchID=-1;
        touchIDNoEffect=false;
        touchPadding=0;

        //target is where object starts moving from, and finishes upon
        if (align==ALIGN_CENTRE){
            // Centred elements take myx as their centre. They slide vertically: the off target
            // keeps the same x and leaves through the nearer of the bottom or top edge, a full
            // height beyond it.
            myx=myx-(width*0.5f);
        	tx=myx;
        	if(myy<=MyGLRenderer.scr_height*0.5f){
        		//bottom half
        		ty=-height;
        	} else {
        		//top half
        		ty=MyGLRenderer.scr_height+height;
        	}
        	// After the flip, a bottom-half element gets ty=scr_height+height and a top-half one
        	// gets ty=-height.
        	ty=MyGLRenderer.scr_height-ty; //this is also for Y fliping
        } else if (align==ALIGN_RIGHT){
        	// Right-aligned: myx is the right edge, and the element slides off past the right
        	// screen edge.
        	myx=myx-width;
        	tx=MyGLRenderer.scr_width;
        	ty=myy;
        } else {
        	// Left-aligned and ALIGN_LEFTOF: the element slides off to the left by its full width.
        	tx=-width;
        	ty=myy;
        }
        
        chars=mychars;
        visible=1;//0=off screen   1=on screen
        // With no mesh given, the element draws from a new Text2D mesh. Its material is shared
        // with any existing material that uses the same texture file.
        if (mymesh==null){
        	//using text mesh "Text2D" from scene
            m=Scene.addMesh("Text2D","_Text2D");
            m.setHasTransparency(1);
            mb=m.addMeshBuffer(0);
            mb.material=Scene.findMaterialWithTexture(mytexture.filename);
            // No match: a new unlit material with the default2D shader is created and added to
            // Scene.materials, so later elements with this texture find it.
            if (mb.material==null){
                mb.material=new Material(0,13,-1,0);
                mb.material.flagLighting(0);
                mb.material.texture[0]=mytexture;
                mb.material.setShader("default2D");
                Scene.materials.add(mb.material);
            } 
            mb.hasNormals=0;
            mb.hasUV2=0;

            //build mesh buffer
            cursorX=0;
            // Each cell adds 4 vertices and 2 triangles, so the buffers are sized chars*4 and
            // chars*2 up front.
            vertexIndex=0;
            mb.initVertices(chars*4);
            mb.initTriangles(chars*2);
            
            for ( int v=0; v<chars; v++){
                //add vertices for character
            	if (chars<2){
                    mb.addVertex(cursorX, (myscl*0.5f), 0, 0,0,-1, 0,0, 0,0);//top left
                    mb.addVertex(cursorX+myscl,(myscl*0.5f), 0, 0,0,-1, 1.00f,0, 0,0);//top right
                    mb.addVertex(cursorX+myscl,-(myscl*0.5f), 0, 0,0,-1, 1.00f,1.00f, 0,0);//bottom right
                    mb.addVertex(cursorX,-(myscl*0.5f), 0, 0,0,-1, 0,1.00f, 0,0);//bottom left
            	} else {
                    mb.addVertex(cursorX, (myscl*0.5f), 0, 0,0,-1, 0,0, 0,0);//top left
                    mb.addVertex(cursorX+myscl,(myscl*0.5f), 0, 0,0,-1, 0,0, 0,0);//top right
                    mb.addVertex(cursorX+myscl,-(myscl*0.5f), 0, 0,0,-1, 0,0, 0,0);//bottom right
                    mb.addVertex(cursorX,-(myscl*0.5f), 0, 0,0,-1, 0,0, 0,0);//bottom left
                }

	        	// Two triangles over the vertices top-left, top-right, bottom-right and
	        	// bottom-left cover the quad; the UV setters depend on this same vertex order.
	        	mb.addTriangle(vertexIndex, vertexIndex+1, vertexIndex+2);
	        	mb.addTriangle( vertexIndex, vertexIndex+2, vertexIndex+3);
            	//move cursor
	        	cursorX+=(gap+myscl); //inter char space is gap
            	vertexIndex+=4;
            }
            mb.finish();
            m.calcBounds();
        } else {
            // A supplied mesh is scaled by myscl in x and y instead of being rebuilt.
            this.m=mymesh;
            m.setScale(myscl,myscl,1);
            m.setHasTransparency(1);
        }
        // draw() renders the mesh directly from drawAll, so its scene visibility is set off. Depth
        // writes and frustum culling are also switched off for the overlay.
        m.setPersistent(1);
        m.setVisible(0);
        m.setDepthMask(false);
        m.area=-1;
        m.frustumCull=0;
        m.noScroll2D=true;
        
        // The mesh is placed at the off target first only to read tx back from m.x. It is then
        // moved home and hx is read the same way, so tx and hx compare directly with m.x in
        // updateAll.
        m.setPosition2D(tx,ty);
        tx=m.x;
        
        m.setPosition2D(myx,myy);
        
        //home position
        hx=m.x;
        if (align==ALIGN_CENTRE){
        	//m.y is not fliped - it is already in the flipped vertical space
        	hy=m.y;
        } else {
        	//this is for Y fliping
        	ty=MyGLRenderer.scr_height-m.y;
        	// For non-centred elements ty now equals hy, so they slide only horizontally.
        	hy=MyGLRenderer.scr_height-m.y;
        }
        // ohy freezes the unscrolled home for setYScroll.
        ohy=hy;
        
        if (mb!=null){
            // The vertex array is dropped after finish(); later changes touch only mb.uvs.
            mb.vertices=null;
        }

        // Shows the element at home immediately, so it is on and visible after construction.
        setOn(1,1);
        
        // Default slide speed: with scl 20 and width 116, accel is 2 per update and the cap is 87.
        accel=this.scl*0.1f;
        maxspd=width*0.75f;
        r=1.0f; g=1.0f; b=1.0f;
        // Registration puts the element in every static update, draw and touch loop until remove
        // or removeAll.
        UIElist.add(this);
    }
    
    /**
     * Looks up a string by resource ID through the activity's static context.
     */
    public static String getStringResource(int resID){
    	return OpenGLES20Activity.context.getResources().getString(resID);
    }
    /**
     * Resolves a resource by name. getIdentifier returns 0 for an unknown name, which yields an
     * empty string.
     */
    public static String getStringResource(String resName){
    	String mystring="";
    	int resID=OpenGLES20Activity.context.getResources().getIdentifier(resName, "string", OpenGLES20Activity.context.getPackageName());
    	if (resID>0){
    		mystring=OpenGLES20Activity.context.getResources().getString(resID);
    	} 
    	return mystring;
    }
    /**
     * Same lookup as above, but returns only the length, or 0 for an unknown name.
     */
    public static int getStringResourceLength(String resName){
    	int mylength=0;
    	int resID=OpenGLES20Activity.context.getResources().getIdentifier(resName, "string", OpenGLES20Activity.context.getPackageName());
    	if (resID>0){
    		mylength=OpenGLES20Activity.context.getResources().getString(resID).length();
    	} 
    	return mylength;
    }
    
    /**
     * Only when the string is longer than maxlen, splits it into split0 and split1 at the last
     * space before the limit or at the first '#'. Example: "HELLO BIG WORLD" with maxlen 8 records
     * the space at index 5, triggers at index 8 and yields "HELLO" and "BIG WORLD".
     */
    public static void splitWords(String fullstring, int maxlen){
    	int pos=0;
    	char mychar;
    	split0="";
    	split1="";
    	if (fullstring.length()>maxlen){
    		//have to split anyway
    		for (int i=0; i<fullstring.length(); i++){
    			mychar=fullstring.charAt(i);
    			// pos keeps the most recent space or '#'. A '#' also forces the split at once and
    			// is dropped from split1.
    			if (mychar==' ' || mychar=='#') pos=i;
    			// If no space or '#' came before the limit, pos is still 0, so split0 is empty and
    			// split1 holds the whole trimmed string.
    			if (i>maxlen-1 || mychar=='#'){
    				split0=fullstring.substring(0, pos).trim();
    				split1=fullstring.substring(fullstring.charAt(pos)=='#' ? pos+1 : pos).trim();
    				// Setting i to the length ends the loop after the first split.
    				i=fullstring.length();
    			}
    		}
    	} else {
    		//to string, nothing to change
    		split0=fullstring;
    		split1="";
    	}
    }

    /**
     * Joins two strings through the shared textBuilder. Empty parts are skipped, and a null part
     * throws on equals.
     */
    public static String concatString(String string1, String string2){
    	textBuilder.setLength(0);
    	if (!string1.equals("")) textBuilder.append(string1);
    	if (!string2.equals("")) textBuilder.append(string2);
    	concatToString=textBuilder.toString();
    	return concatToString;
    }
    /**
     * Appends an int in decimal, e.g. ("Lv", 3) gives "Lv3".
     */
    public static String concatString(String string1, int int2){
    	textBuilder.setLength(0);
    	if (!string1.equals("")) textBuilder.append(string1);
    	textBuilder.append(int2);
    	concatToString=textBuilder.toString();
    	return concatToString;
    }
    /**
     * Appends a float in Java's Float.toString form, so 2 appears as "2.0".
     */
    public static String concatString(String string1, float float2){
    	textBuilder.setLength(0);
    	if (!string1.equals("")) textBuilder.append(string1);
    	textBuilder.append(float2);
    	concatToString=textBuilder.toString();
    	return concatToString;
    }
    /**
     * Builds string1 + long + string2 + double in one pass, e.g. ("", 5, "/", 1.5) gives "5/1.5".
     */
    public static String concatString(String string1, long long3, String string2, double double4){
    	textBuilder.setLength(0);
    	if (!string1.equals("")) textBuilder.append(string1);
    	textBuilder.append(long3);
    	if (!string2.equals("")) textBuilder.append(string2);
    	textBuilder.append(double4);
    	concatToString=textBuilder.toString();
    	return concatToString;
    }

    /**
     * Replaces each listed token with a single character whose code (153 to 159) becomes a glyph
     * cell index in setString. The replacements run in the written order.
     */
    public static String convertButtonString(String myString){
    	return myString.replace("\u00a9",Character.toString((char) 153)).replace("(X)", Character.toString((char) 154)).replace("(Y)", Character.toString((char) 155)).replace("(A)", Character.toString((char) 156)).replace("(B)", Character.toString((char) 157)).replace("[L1]", Character.toString((char) 158)).replace("[R1]", Character.toString((char) 159));
    }
    
    /**
     * Sets slide acceleration as a multiple of the cell size and the speed cap as a multiple of
     * width; setSpeed(0.1f, 0.75f) restores the constructor defaults.
     */
    public void setSpeed(float acc, float maxspeed){
        accel=scl*acc;
        maxspd=width*maxspeed;
    }
    
    /**
     * Enables the one shared scroll area. The offset restarts at 0, but no element moves until the
     * next dragScrollArea, and only elements marked with setScrollable follow it.
     */
    public static void setScrollArea(int interactive, float left, float right, float top, float bottom, float minimum_offset, float maximum_offset){
        scrollAreaOn=1;
        scrollAreaInteractive=interactive;
        scrollAreaOffset=0;
        scrollAreaMin=minimum_offset;
        scrollAreaMax=maximum_offset;
    	scrollArea[0]=left; scrollArea[1]=right; scrollArea[2]=top; scrollArea[3]=bottom;
    }

    /**
     * Turns the area off and clears every element's scrollable flag. Elements keep their current
     * hy and are not moved back home.
     */
    public static void unsetScrollArea(){
        scrollAreaOn=0;
        scrollAreaOffset=0;
        for (int i=0; i<UIElist.size(); i++){
        	ui=UIElist.get(i);
            ui.isScrollable=0;
        }
    }

    /**
     * setYScroll(0) snaps the element to its unscrolled home, matching scrollAreaOffset 0.
     */
    public void setScrollable(){
        isScrollable=1;
        setYScroll(0);
    }
    public void setUnscrollable(){
    	isScrollable=0;
    }

    /**
     * Adds spd to the shared offset, clamps it and applies it as an absolute position to each
     * scrollable element that is on. Returns true only if at least one element was repositioned.
     * Example: offset 40, spd 30 and max 60 give 60, not 70.
     */
    public static synchronized boolean dragScrollArea(float x, float y, float spd){
        boolean foundScrollable=false;
        if (scrollAreaOn==0) return false;
        //a non-interactive area always scrolls, an interactive one only when dragged inside it
        if (scrollAreaInteractive==0 || (x>scrollArea[0] && x<scrollArea[1] && y>scrollArea[2] && y<scrollArea[3])){
        	scrollAreaOffset+=spd;
            if (scrollAreaOffset<scrollAreaMin) scrollAreaOffset=scrollAreaMin;
            if (scrollAreaOffset>scrollAreaMax) scrollAreaOffset=scrollAreaMax;
            for (int i=0; i<UIElist.size(); i++){
            	UIElement currentElement=UIElist.get(i);
                if (currentElement.isScrollable==1 && currentElement.on==1){
                    currentElement.setYScroll(scrollAreaOffset);
                    foundScrollable=true;
                }
            }
        }
        
        // Clearing both touch IDs makes the releaseTouches that follows a drag do nothing, so
        // scrolling across a button does not press it.
        if (scrollAreaInteractive==1){
            lastTouchingID=-1;
            touchingID=-1;
        }
        return foundScrollable;
    }
    
    /**
     * Makes the element hit-testable under myID, with padding added on every side of the hit box.
     */
    public void setTouchable(int myID, float padding){
    	touchID=myID;
    	touchPadding=padding;
    	isTouchable=1;
    }
    /**
     * Re-enables touch with the touchID and padding already stored.
     */
    public void setTouchable(){
    	isTouchable=1;
    }
    public void setUntouchable(){
    	isTouchable=0;
    }
    public boolean isTouchable(){
    	return isTouchable==1;
    }
    /**
     * Clears the touch flag on every element; they stay drawn, but getTouches skips them.
     */
    public static void setAllUntouchable(){
    	for (int i=0; i<UIElist.size(); i++){
        	ui=UIElist.get(i);
        	ui.isTouchable=0;
        }
    }
    
    /**
     * Returns the first element in creation order that carries myID, or null. With mustBeActive it
     * also requires on==1 and the touch flag; otherwise hidden and untouchable elements match too.
     */
    public static UIElement getByTouchID(int myID, boolean mustBeActive){
        UIElement me=null;
        for (int i=0; i<UIElist.size(); i++){
        	UIElement currentElement=UIElist.get(i);
            if (currentElement.touchID==myID && (!mustBeActive || (currentElement.on==1 && currentElement.isTouchable==1))){
        		me=currentElement;
            	i=UIElist.size();
            }
        }
        return me;
    }

    
    //return true if consumed (i.e. touched an object)
	public static synchronized boolean getTouches(float tx, float ty){
        float touchY;

        // The previous press is kept in lastTouchingID before this hit test, and a miss clears
        // both IDs.
        lastTouchingID=touchingID;
        touchingID=-1;
                
        for (int i=0; i<UIElist.size(); i++){
        	UIElement currentElement=UIElist.get(i);
            // Only elements that are on, touchable, visible and not mid-slide or mid-fade can be
            // hit, so buttons cannot be pressed while they travel in or out.
            if (currentElement.isTouchable==1 && currentElement.on==1 && currentElement.moving==0 && currentElement.visible==1){
                // hy of a centred element lies in flipped space, so the touch y is flipped to
                // match.
                if (currentElement.align==ALIGN_CENTRE){ 
                	//y is vertically flipped during calculations
                    touchY=MyGLRenderer.scr_height-ty;
                } else {
                    touchY=ty;
                }
                // hx is the left edge and hy the vertical centre. Example: hx 100, width 116 and
                // padding 10 accept x in (90, 226); with height 20 and hy 300, y must be in (280,
                // 320). The first hit in list order wins overlaps.
                if ( tx>currentElement.hx-(currentElement.touchPadding) && tx<currentElement.hx+(currentElement.width+currentElement.touchPadding) && touchY>currentElement.hy-((currentElement.height*0.5f)+currentElement.touchPadding) && touchY<currentElement.hy+((currentElement.height*0.5f)+currentElement.touchPadding)){
                    touchingID=currentElement.touchID;
                    lastTouchingID=currentElement.touchID;
                    return true;
                }
            }
        }
        // touchingID is always -1 at this point, so a miss also clears the remembered touch.
        if (touchingID==-1) lastTouchingID=-1;

        return false;
    }

    /**
     * Acts once on the touch remembered by the last getTouches hit, then clears both IDs so the
     * same press cannot fire twice. IDs in ranged groups map to an index by subtraction, and any
     * ID without its own case falls to default.
     */
    public static synchronized void releaseTouches(){
    	if(lastTouchingID>-1){
	        switch(lastTouchingID){
	        	//menu driven actions (touches)
	        	case 1:
                    // In edit mode the editor state is reset and a menu card shown; otherwise the
                    // game pauses.
                    Game.sm.playSound(62, 1.0f);
	            	if (Game.editMode==1){
	            		Game.editorSetEditType(0);
	            		Game.editorSetClearButtonConfirm(false);
	            		Game.MenuCard.showCard(3,-1,0,0);
	            	} else {
	            		Game.pauseGame(1);
		            }
	            break;
	            // IDs with an empty case are absorbed here instead of reaching default.
	            case 777:
	            break;
	            case 601:
	            	Game.sm.playSound(51, 1.0f);
	            	Game.queueAction(0);
	            break;
	            case 602:
	            	Game.sm.playSound(46, 1.0f);
	            	Game.queueAction(1);
	            break;
	            
	        	//main menu buttons
	            case 98:
	            	Game.sm.playSound(51, 1.0f);
	    			Game.TitleScreen.queueMenubutton(0);
	            break;
	            case 99:
	            	Game.sm.playSound(51, 1.0f);
	    			Game.TitleScreen.queueMenubutton(1);
	            break;
	            case 100:
	            	Game.sm.playSound(51, 1.0f);
	    			Game.TitleScreen.queueMenubutton(2);
	            break;

	            //settings
	            case 101:
	            	Game.sm.playSound(48, 1.0f,1.2f);
	            	// Cycles the scale preset 0, 1, 2, 3 and back to 0, then rescales the
	            	// controller and previews it at full opacity.
	            	Game.config_dpadScalePreset++;
	            	if (Game.config_dpadScalePreset>3){
	            		Game.config_dpadScalePreset=0;
	            	}
	            	Game.controllerAutoScale();
	            	Game.MenuCard.updateSelectorValues();
	            	Game.controllerPreview=true;
	            	Game.controllerPreviewAlpha=1.0f;
	            break;
	            case 102:
	            	Game.sm.playSound(48, 1.0f,1.2f);
	            	// Steps through 0, 0.25, 0.5, 0.75, 1.0; the 1.01 threshold lets 1.0 itself
	            	// through before the value wraps to 0. The preview alpha follows the new
	            	// value.
	            	Game.config_HUDVisibility+=0.25f;
	            	if (Game.config_HUDVisibility>1.01f){
	            		Game.config_HUDVisibility=0.0f;
	            	}
	            	Game.MenuCard.updateSelectorValues();
	            	Game.controllerPreview=true;
	            	Game.controllerPreviewAlpha=Game.config_HUDVisibility;
	            break;
	            case 103:
	            	// 1-x flips the 0/1 mute flag.
	            	Game.config_mute_sfx=1-Game.config_mute_sfx;
	            	Game.MenuCard.updateSelectorValues();
	            	Game.sm.playSound(48, 1.0f);
	            break;
	            case 104:
	            	Game.sm.playSound(48, 1.0f);
	            	Game.config_mute_bgm=1-Game.config_mute_bgm;
	            	Game.sm.setMusicVolume(SoundManager.currentVolume);
	            	Game.MenuCard.updateSelectorValues();
	            break;
	            case 105:
	            	// Settings are saved before the screen transition; cases 105 and 106 differ
	            	// only in the queued action.
	            	FileIO.saveSettings(OpenGLES20Activity.context);
	            	Game.sm.playSound(51, 1.0f);
	            	Game.fadeToBlack(1,1.0f,1);
	            	Game.queueAction(2);
	            	Game.pauseGame(0);
	            	Game.MenuCard.showCard(0,0,0,1);
	            	Game.hideController();
	            	Game.showHUDStats(0,1);
	            	Game.controllerPreview=false;
	            break;
	            case 106:
	            	FileIO.saveSettings(OpenGLES20Activity.context);
	            	Game.sm.playSound(51, 1.0f);
	            	Game.fadeToBlack(1,1.0f,1);
	            	Game.queueAction(3);
	            	Game.pauseGame(0);
	            	Game.MenuCard.showCard(0,0,0,1);
	            	Game.hideController();
	            	Game.showHUDStats(0,1);
	            	Game.controllerPreview=false;
	            break;
	            case 107:
	            	FileIO.saveSettings(OpenGLES20Activity.context);
	            	Game.sm.playSound(46, 1.0f);
	            	Game.pauseGame(0);
	            break;
	            case 108:
	            	FileIO.saveSettings(OpenGLES20Activity.context);
	            	Game.sm.playSound(46, 1.0f);
	            	Game.MenuCard.showCard(0,-1,0,0);
	            	// What follows closing the card depends on gameState: -1 shows another card,
	            	// and 2 returns to the level select page and its banner.
	            	if (Game.gameState==-1){
	            		Game.MenuCard.showCard(1,-1,1,0);
	            	} else if (Game.gameState==2){
	            		Game.LevelSelect.hideNavigation(false);
	            		Game.LevelSelect.showPage(1);
	            		// The ad call is posted to the activity's UI thread with runOnUiThread, as
	            		// are the other activity calls in this switch.
	            		OpenGLES20Activity.thisActivity.runOnUiThread(new Runnable() { public void run() { OpenGLES20Activity.showInGameBannerAd(true);}});
	            	}
	            break;
	
	        	//main menu buttons
	            case 109:
	    			Game.TitleScreen.queueMenubutton(3);
	            break;
	            case 110:
	    			Game.TitleScreen.queueMenubutton(4);
	            break;
	            case 111:
	    			Game.TitleScreen.queueMenubutton(5);
	            break;
	            case 112:
	            	Game.TitleScreen.queueMenubutton(6);
	            break;
	
	        	//title options buttons
	            case 113:
	            // IDs 113 to 120 are accepted and ignored.
	            break;
	            case 114:
	            break;
	            case 115:
	            break;
	            case 116:
	            break;
	            case 117:
	            break;
	            case 118:
	            break;
	            case 119:
	            break;
	            case 120:
	            break;
	            case 121:
	            	Game.sm.playSound(46, 1.0f);
	    			Game.TitleScreen.queueMenubutton(7);
	            break;
	            case 122:
	            	Game.sm.playSound(47, 1.0f);
	    			Game.TitleScreen.queueMenubutton(8);
	            break;
	            case 123:
	            	Game.sm.playSound(47, 1.0f);
	    			Game.TitleScreen.queueMenubutton(9);
	            break;
	            case 124:
	            	Game.sm.playSound(46, 1.0f);
	    			Game.TitleScreen.queueMenubutton(10);
	            break;
	
	        	//level select buttons
	            case 200:
	            	Game.LevelSelect.prevPage();
	            break;
	            case 201:
	            	Game.LevelSelect.nextPage();
	            break;
	            case 202:
	            	Game.LevelSelect.closeWithIntent(0,-1);
	            break;
	            case 203:
	            	Game.LevelSelect.doSocialButton(4);
	            break;
	            case 204:
	            	Game.LevelSelect.doSocialButton(3);
	            break;
	
	            case 205:
	            	Game.LevelSelect.doSocialButton(6);
	            break;
	            // 206 is accepted and ignored.
	            case 206:
	            break;
	            case 207:
	            	Game.LevelSelect.doSocialButton(0);
	            break;
	            case 208:
	            	Game.LevelSelect.doSocialButton(5);
	            break;

                //Trophy card
	            case 298:
	            	Game.sm.playSound(46, 1.0f);
	            	Game.Trophies.showTrophyDescriptor(0,-1);
	            break;
	            case 299:
	            	Game.sm.playSound(46,1.0f);
	            	
	            	Game.MenuCard.showCard(7,-1,0,0); //hide the menu card
	            	
					Game.LevelSelect.hideNavigation(false);
					Game.LevelSelect.showPage(1);
	            	OpenGLES20Activity.thisActivity.runOnUiThread(new Runnable() { public void run() { OpenGLES20Activity.showInGameBannerAd(true);}});
	            break;
	            // IDs 300 to 315 map to trophy slots 0 to 15, e.g. 307 shows slot 7.
	            case 300:
	            case 301:
	            case 302:
	            case 303:
	            case 304:
	            case 305:
	            case 306:
	            case 307:
	            case 308:
	            case 309:
	            case 310:
	            case 311:
	            case 312:
	            case 313:
	            case 314:
	            case 315:
	            	Game.sm.playSound(51, 1.0f);
	        		Game.Trophies.showTrophyDescriptor(1,lastTouchingID-300);
	            break;
	            case 316:
	            	Game.sm.playSound(46, 1.0f);
	            	Game.queueAction(20);
	            break;
	            case 317:
	            	Game.sm.playSound(46, 1.0f);
	            	Game.queueAction(21);
	            break;
	
	            
	        	//level theme items
	            case 400:
	            case 401:
	            case 402:
	            case 403:
	            case 404:
	            case 405:
	            case 406:
	            case 407:
	            case 408:
	            case 409:
	            case 410:
	            case 411:
	            case 412:
	            case 413:
	            case 414:
	            case 415:
	            	// IDs 400 to 415 pick level theme 0 to 15.
	            	Game.sm.playSound(51, 1.0f);
	            	Game.Loader.queueSetLevelTheme(lastTouchingID-400);
	            break;
	            
	            case 597:
	            	Game.sm.playSound(51, 1.0f);
	            	Game.queueAction(13);
	            break;
	            case 598:
	            	Game.sm.playSound(51, 1.0f);
	            	Game.queueAction(11);
	            break;
	            	
	            case 599:
	            	Game.sm.playSound(48, 1.0f);
	            	// Flips autoScroll and mirrors the new state, 1 or 0, into selector 599 on
	            	// card 3.
	            	Game.Loader.autoScroll=!Game.Loader.autoScroll;
	            	if (Game.Loader.autoScroll){
	            		Game.MenuCard.setSwitchSelector(3,599,1);
	            	} else {
	            		Game.MenuCard.setSwitchSelector(3,599,0);
	            	}
	            break;

	            case 700:
	            	Game.sm.playSound(51, 1.0f);
	            	OpenGLES20Activity.thisActivity.runOnUiThread(new Runnable() { public void run() { OpenGLES20Activity.doPrivacyWebsite();}});
	            break;
	            case 701:
	            	Game.sm.playSound(46, 1.0f);
            		Game.MenuCard.showCard(2,1,0,1); 
            		Game.MenuCard.showCard(2,0,1,0);
	            break;
	            case 702:
	            	Game.sm.playSound(51, 1.0f);
	            	OpenGLES20Activity.thisActivity.runOnUiThread(new Runnable() { public void run() { OpenGLES20Activity.doPrivacyWebsite();}});
	            break;
	            case 703:
	            	Game.sm.playSound(46, 1.0f);
	            	OpenGLES20Activity.thisActivity.runOnUiThread(new Runnable() { public void run() { OpenGLES20Activity.thisActivity.sendMetrics(true);}});
	            	FileIO.savePrivacySettings(OpenGLES20Activity.context);

                    Game.MenuCard.showCard(2,0,0,0);
	            	
	                if (Game.gameState==-1){
	                    //set title stage, keeping the current scroll position
	                	float tmpScrollX=Scene.scroll2Dx;
		            	Game.TitleScreen.show(1,0);
                        Scene.scroll2Dx =tmpScrollX;

                        Game.sm.setMusicVolume(1.0f);
		            	Game.fadeMusic(0,0.4f,1.0f,1);
	                } else {
	                    Game.LevelSelect.hideNavigation(false);
	                    Game.LevelSelect.showPage(1);
	                    OpenGLES20Activity.thisActivity.runOnUiThread(new Runnable() { public void run() { OpenGLES20Activity.showInGameBannerAd(true); }});
	                }
	            break;
	            case 704:
	            	Game.sm.playSound(48, 1.0f);
	            	// Toggles the consent flag and refreshes only the selector display; this case
	            	// saves nothing.
	            	Game.build_consentMetrics=!Game.build_consentMetrics;
	            	Game.MenuCard.updateSelectorValues();
	            break;
	            case 705:
	            	Game.sm.playSound(48, 1.0f);
	            	Game.build_consentPersonalizedAds=!Game.build_consentPersonalizedAds;
	            	Game.MenuCard.updateSelectorValues();
	            break;
	            

	        	//option buttons
	            case 800:
	            	Game.sm.playSound(51, 1.0f);
	            	// Cases 800, 801, 802 and 821 all queue action 6 and differ only in
	            	// queuedActionVal: 1, -1, 0 and 2.
	            	Game.queuedActionVal=1;
	            	Game.queueAction(6);
	            break;
	            case 801:
	            	Game.sm.playSound(51, 1.0f);
	            	Game.queuedActionVal=-1;
	            	Game.queueAction(6);
	            break;
	            case 802:
	            	Game.sm.playSound(51, 1.0f);
	            	Game.queuedActionVal=0;
	            	Game.queueAction(6);
	            break;
	            // IDs 803 to 818 select tiles 0 to 15 on page 0, e.g. 805 picks tile 2. The
	            // page-change sound plays only if another page was open.
	            case 803:
	            case 804:
	            case 805:
	            case 806:
	            case 807:
	            case 808:
	            case 809:
	            case 810:
	            case 811:
	            case 812:
	            case 813:
	            case 814:
	            case 815:
	            case 816:
	            case 817:
	            case 818:
	            	Game.sm.playSound(51, 1.0f,0.7f);
	            	Game.editorShowLimitWarning(false,1);
	        		Game.editorSetTileButtons(lastTouchingID-803);
	        		if (Game.editTilePage!=0){
		                Game.sm.playSound(44, 1.0f);
	        			Game.editorSetTilePage(0);
	        		}
	            break;
	            case 819:
	            	Game.sm.playSound(48, 1.0f,1.3f);
	            	Game.queueAction(10);
	            break;
	            case 820:
	            	Game.sm.playSound(47, 1.0f);
	            	Game.queueAction(9);
	            break;
	            case 821:
	            	Game.sm.playSound(51, 1.0f);
	            	Game.queuedActionVal=2;
	            	Game.queueAction(6);
	            break;
	            case 822:
	            	Game.sm.playSound(52, 1.0f);
	            	Game.queueAction(7);
	            break;
	            case 823:
	            	Game.queueAction(8);
	            break;

	            case 824:
	            	Game.sm.playSound(48, 1.0f,1.5f);
	            	Game.queueAction(14);
	            break;
	            case 825:
		            Game.sm.playSound(48,1.0f,1.5f);
		            Game.queueAction(15);
	            break;
	            case 826:
		            Game.sm.playSound(48,1.0f,1.5f);
		            Game.queueAction(16);
	            break;
	            case 827:
		            Game.sm.playSound(48,1.0f,1.5f);
		            Game.queueAction(17);
	            break;
	            case 828:
		            Game.sm.playSound(48,1.0f,1.5f);
		            Game.queueAction(18);
	            break;
	            case 829:
		            Game.sm.playSound(48,1.0f,1.5f);
		            Game.LevelSelect.doSocialButton(7);
	            break;
	            case 830:
		            Game.sm.playSound(48,1.0f,1.5f);
		            Game.LevelSelect.doSocialButton(10);
	            break;
	            case 831:
		            Game.sm.playSound(48,1.0f,1.5f);
		            Game.LevelSelect.doSocialButton(9);
	            break;
	            case 832:
		        	Game.sm.playSound(46,1.0f);
		        	
		        	Game.MenuCard.showCard(10,-1,0,0); //hide the menu card
		        	
		        	Game.LevelSelect.hideNavigation(false);
		        	Game.LevelSelect.showPage(1);
	            	OpenGLES20Activity.thisActivity.runOnUiThread(new Runnable() { public void run() { OpenGLES20Activity.showInGameBannerAd(true);}});
	            break;
	            case 833:
	            	Game.sm.playSound(48,1.0f,1.5f);
	            	Game.LevelSelect.showIntroCard(false);
	            break;
	            	
	            // 834 to 838 are absorbed with no action.
	            case 834:
	            case 835:
	            case 836:
	            case 837:
	            case 838:
	            break;
	
	            //tile buttons on edit pages 1 to 3
	            case 903:
	            case 904:
	            case 905:
	            case 906:
	            case 907:
	            case 908:
	            case 909:
	            case 910:
	            case 911:
	            case 912:
	            case 913:
	            case 914:
	            case 915:
	            case 916:
	            case 917:
	            case 918:
	            case 919:
	            case 920:  
	            case 921:  
	            case 922:  
	            case 923:  
	            case 924:  
	            case 925:  
	            case 926:  
	            case 927:  
	            case 928:  
	            case 929:  
	            case 930:  
	            case 931:  
	            case 932:  
	            case 933:  
	            case 934:
	            case 935:
	            case 936:  
	            case 937:  
	            case 938:  
	            case 939:  
	            case 940:  
	            case 941:  
	            case 942: 
	            case 943:
	            case 944:  
	            case 945:  
	            case 946:  
	            case 947:  
	            case 948:  
	            case 949:  
	            case 950:
	            	// IDs 903 to 950 select tiles 16 to 63. IDs 903 to 918 are on page 1, 919 to
	            	// 934 on page 2, and 935 to 950 on page 3. Example: 920 gives tile 33 on page
	            	// 2.
	            	Game.sm.playSound(51, 1.0f,0.7f);
	            	Game.editorShowLimitWarning(false,1);
	        		Game.editorSetTileButtons(lastTouchingID-903+16);

	        		if (lastTouchingID<919){
		        		if (Game.editTilePage!=1){
			                Game.sm.playSound(44, 1.0f);
		        			Game.editorSetTilePage(1);
		        		}
		        	} else if (lastTouchingID<935){
		        		if (Game.editTilePage!=2){
			                Game.sm.playSound(44, 1.0f);
		        			Game.editorSetTilePage(2);
		        		}
		        	} else {
		        		if (Game.editTilePage!=3){
			                Game.sm.playSound(44, 1.0f);
		        			Game.editorSetTilePage(3);
		        		}
		        	}
	            break;
	            	
	            // Every ID without its own case lands here and passes ID-1000 to closeWithIntent,
	            // e.g. 1005 closes with 5.
	            default:
            		Game.LevelSelect.closeWithIntent(1,lastTouchingID-1000);
	            break;
	        }
    	}
        
        // Both IDs are cleared whether or not a case ran.
        lastTouchingID=-1;
        touchingID=-1;
    }
    

    /**
     * r, g and b are kept so that fades and setOn can rebuild the colour from them. The alpha is
     * kept once the override is on.
     */
    public void setColor(float mr,float mg,float mb){
    	r=mr; g=mg; b=mb;
    	// The override is switched on only once; later calls just replace the diffuse r, g, b.
    	if (m.color_override!=1) m.overrideColorDiffuse(1,-1);
    	m.color_diffuse[0]=mr; m.color_diffuse[1]=mg; m.color_diffuse[2]=mb;
    }
    
    /**
     * Turns the override on at every call and restores r, g, b from the stored colour, so the new
     * alpha pairs with the element's own colour rather than one scaled by a fade.
     */
    public void setAlpha(float a){
        m.overrideColorDiffuse(1);
    	m.color_diffuse[0]=r; m.color_diffuse[1]=g; m.color_diffuse[2]=b;
    	m.color_diffuse[3]=a;
    }

    /**
     * false returns the element to sliding. true picks fade mode 2 for material type 12, whose r,
     * g, b are scaled by alpha during fades, and mode 1 for any other material.
     */
    public void setFadeOutMode(boolean colorControl){
        if (!colorControl){
            fadeOut=0;
        } else {
            if (m.getMaterial(0).type==12){
                fadeOut=2;
                // Mode 2 takes the mesh's current diffuse as r, g, b, so fades scale that colour.
                setColor(m.color_diffuse[0],m.color_diffuse[1],m.color_diffuse[2]);
            } else {
                fadeOut=1;
                // The override carries the fading alpha to the shader, in the element's colour.
                setColor(r,g,b);
            }
        	// With tx equal to hx, a fading element keeps its x when hidden, so an instant
        	// setOn(0, 1) does not throw it sideways off screen.
        	tx=hx;
        }
    }

    /**
     * Stores the fade band in flipped screen space, with each edge pulled inwards by one height.
     * Example: scr_height 800, top 100, bottom 700 and height 20 give yFadeMin 120 and yFadeMax
     * 680. Turning the fade on enables the colour override with r, g, b so updateAll can drive
     * alpha.
     */
    public void setYFade(int onOff, float top, float bottom){
    	yFade=onOff;
    	yFadeMin=MyGLRenderer.scr_height-bottom+height;
		yFadeMax=MyGLRenderer.scr_height-top-height;
		if (onOff==1){
	        m.overrideColorDiffuse(1,-1);
			m.color_diffuse[0]=r;
			m.color_diffuse[1]=g;
			m.color_diffuse[2]=b;
		}
    }

    /**
     * Limits are offsets from the unscrolled home. setYScroll negates the input for centred
     * elements, so their limits are negated and swapped: (-50, 200) becomes yScrollMin -200 and
     * yScrollMax 50.
     */
    public void setScrollLimits(float limitMin, float limitMax){
    	yLimit=1;
    	if (align==ALIGN_CENTRE){
    		yScrollMin=-limitMax;
        	yScrollMax=-limitMin;
    	} else {
	    	yScrollMin=limitMin;
	    	yScrollMax=limitMax;
    	}
    }

    /**
     * Places the element at an absolute scroll offset from ohy, so repeated calls with the same
     * value land in the same place.
     */
    public synchronized void setYScroll(float inputScrollPos){
    	float yPos=inputScrollPos;
    	if (align==ALIGN_CENTRE){
    		yPos=-yPos;
    	}
    	hy=ohy+yPos;

    	if (yLimit==1){
        	if (hy<ohy+yScrollMin) {
        		hy=ohy+yScrollMin;
        	} else if (hy>ohy+yScrollMax){
        		hy=ohy+yScrollMax;
        	}
    	}
        // m.y is divided by m.sy because draw scales before it translates, so the drawn offset is
        // m.y*m.sy. Example: hy 300, scr_height 800 and sy 20 give m.y 25 for a non-centred
        // element.
        if (align==ALIGN_CENTRE){
        	m.y=hy/m.sy;
        } else {
        	//this is for Y fliping
        	m.y=(MyGLRenderer.scr_height-hy)/m.sy;
        }
    }
    
    /**
     * Relative form of setYScroll: the input is added to the current hy rather than to ohy, with
     * the same clamping and flip.
     */
    public void updateYScroll(float inputScrollPos){
    	float yPos=inputScrollPos;
    	if (align==ALIGN_CENTRE){
    		yPos=-yPos;
    	}
    	hy+=yPos;
    	if (yLimit==1){
        	if (hy<ohy+yScrollMin) {
        		hy=ohy+yScrollMin;
        	} else if (hy>ohy+yScrollMax){
        		hy=ohy+yScrollMax;
        	}
    	}
        if (align==ALIGN_CENTRE){
        	m.y=hy/m.sy;
        } else {
        	m.y=(MyGLRenderer.scr_height-hy)/m.sy;
        }
    }
    
    /**
     * mx is the centre for ALIGN_CENTRE and the right edge for ALIGN_RIGHT, and single-cell
     * elements ignore gap.
     */
    public void setPosition(float mx, float my, int myalign){
    	float localGap=gap;
    	if (chars<2) localGap=0;
    	// Example: 5 cells, scl 20, gap 4, centred at mx 200: textWidth is 116, so the left edge
    	// is 142.
    	if (myalign==ALIGN_CENTRE){
    		float textWidth=(chars*(scl+localGap))-localGap;
    		mx=mx-(textWidth*0.5f);
    	} else if (myalign==ALIGN_RIGHT){
    		float textWidth=(chars*(scl+localGap))-localGap;
    		mx=mx-(textWidth);
    	}
    	// hx and hy are not updated, so the next setOn or slide brings the element back to its
    	// home.
    	m.setPosition2D(mx, my);
    }

    /**
     * A Float is printed with Float.toString, so 1.5 becomes "1.5" and uses the '.' glyph.
     */
    public synchronized void setNumber(Float number, boolean leadingZeros){
    	setNumber(String.valueOf(number),"",leadingZeros);
    }
    public synchronized void setNumber(Integer number, String prefix, boolean leadingZeros){
        setNumber(String.valueOf(number),prefix,leadingZeros);
    }
    /**
     * Draws the string on a 4x4 digit atlas. Each cell must be a digit or one of . + x t space P,
     * because any other character reaches Integer.valueOf and throws NumberFormatException.
     * currentText holds the unpadded input, so an unchanged value returns at once.
     */
    public synchronized void setNumber(String string, String prefix, boolean leadingZeros){
        if (currentText.equals(string)) return;
        currentText=string;

        // Shorter strings are padded to chars, so the substring below never runs past the end;
        // longer ones show only their first chars cells.
        if (string.length()<chars){
	        // Zero padding goes on the left: "42" in 5 cells becomes "00042".
	        if (leadingZeros){
	        	textBuilder.setLength(0);
	    		for (int z=0; z<chars-string.length(); z++){
	    			textBuilder.append("0");
	    		}
	        	textBuilder.append(string);
	        	string=textBuilder.toString();
            } else {
            	textBuilder.setLength(0);

            	// With a prefix, '?' holds cell 0 and the loop replaces it with the prefix. The
            	// text and trailing spaces follow, so prefix "x" and "7" in 3 cells draw "x7 ".
            	if (!prefix.equals("")) textBuilder.append("?");
            	 
	        	textBuilder.append(string);
	        	for (int z=string.length(); z<chars; z++){
	    			textBuilder.append(" ");
	    		}
	        	string=textBuilder.toString();
            }
        }
        vertexIndex=0;
        String mychar = "";
        for ( int v=0; v<chars; v++){
        	// Cell 0 always shows the prefix when one is given, even when the string was not
        	// padded, and the first character is then hidden. The prefix must itself be a single
        	// glyph from this table.
        	if (!prefix.equals("") && v==0){
            	mychar=prefix;
            } else {
	            mychar=string.substring(v,v+1);
            }
	        if (mychar.equals(".")){
	        	frameIndex=10;
	        } else if (mychar.equals("+")){
	        	frameIndex=11;
	        } else if (mychar.equals("x")){
	        	frameIndex=12;
	        } else if (mychar.equals("t")){
		        frameIndex=15;
	        } else if (mychar.equals(" ")){
	        	frameIndex=13;
	        } else if (mychar.equals("P")){
	        	frameIndex=14;
	        } else {
	        	frameIndex=Integer.valueOf(mychar);
	        }
            // Frame f sits at column f%4, row f/4 of the atlas. Example: '7' gives u 0.75 and v
            // 0.25; ' ' (13) gives u 0.25 and v 0.75.
            uOffset=(frameIndex*0.25f)%1.0f;
            vOffset=(float) ((Math.floor(frameIndex/4.0f))*0.25f);
        	//using verts clockwise from top left
            mb.uvs[vertexIndex*2]=uOffset;
    	    mb.uvs[vertexIndex*2+1]=vOffset;
    	    mb.uvs[vertexIndex*2+2]=uOffset+0.25f;
    	    mb.uvs[vertexIndex*2+3]=vOffset;
    	    mb.uvs[vertexIndex*2+4]=uOffset+0.25f;
    	    mb.uvs[vertexIndex*2+5]=vOffset+0.25f;
    	    mb.uvs[vertexIndex*2+6]=uOffset;
    	    mb.uvs[vertexIndex*2+7]=vOffset+0.25f;
    	    
            // Quad v owns uvs[8v..8v+7]; stepping vertexIndex by 4 vertices moves 8 floats.
            vertexIndex+=4;
        }
        // finishUVsOnly runs for this element on the next updateAll.
        needUpdate=1;
    }

    /**
     * Shows cel index of a grid with totalCels columns and rows on the first quad only. Example:
     * totalCels 4 and index 6 give celSize 0.25, u 0.5 and v 0.25. The mesh must have been built
     * by the constructor, since this writes mb.uvs.
     */
    public void setIcon(int index,int totalCels){
        synchronized (this){
            currentIcon=index;
            vertexIndex=0;
            float celSize=1.0f/totalCels;
            float uOffset=(index*celSize)%1.0f;
            float vOffset=(float) (Math.floor(index/(float) (totalCels))*celSize);
            //using verts clockwise from top left
            mb.uvs[vertexIndex*2]=uOffset;
            mb.uvs[vertexIndex*2+1]=vOffset;
            mb.uvs[vertexIndex*2+2]=uOffset+celSize;
            mb.uvs[vertexIndex*2+3]=vOffset;
            mb.uvs[vertexIndex*2+4]=uOffset+celSize;
            mb.uvs[vertexIndex*2+5]=vOffset+celSize;
            mb.uvs[vertexIndex*2+6]=uOffset;
            mb.uvs[vertexIndex*2+7]=vOffset+celSize;
            needUpdate=1;
        }
    }

    /**
     * Same mapping as setIcon, written to the first three quads for index, index1 and index2, so
     * the mesh needs at least three cells; currentIcon records only the first.
     */
    public void set3Icons(int index,int index1,int index2,int totalCels){
        synchronized (this){
            currentIcon=index;
            vertexIndex=0;
            int benchTrial=0;
            while (benchTrial<3){
                int myicon;
                if (benchTrial==0){
                    myicon=index;
                } else if (benchTrial==1){
                    myicon=index1;
                } else {
                    myicon=index2;
                }
                float celSize=1.0f/totalCels;
                float uOffset=(myicon*celSize)%1.0f;
                float vOffset=(float) (Math.floor(myicon/(float) (totalCels))*celSize);
                //using verts clockwise from top left
                mb.uvs[vertexIndex*2]=uOffset;
                mb.uvs[vertexIndex*2+1]=vOffset;
                mb.uvs[vertexIndex*2+2]=uOffset+celSize;
                mb.uvs[vertexIndex*2+3]=vOffset;
                mb.uvs[vertexIndex*2+4]=uOffset+celSize;
                mb.uvs[vertexIndex*2+5]=vOffset+celSize;
                mb.uvs[vertexIndex*2+6]=uOffset;
                mb.uvs[vertexIndex*2+7]=vOffset+celSize;
                vertexIndex+=4;
                benchTrial++;
            }
            needUpdate=1;
        }
    }

    /**
     * Maps each character to a cell of a 16x16 glyph atlas. Returns early when the text is
     * unchanged, since currentText holds the string before padding.
     */
    public synchronized void setString(String string, int fontMaterialID){
        if (currentText.equals(string)) return;
        currentText=string;

        // width follows the new string, not chars: 3 characters at scl 20 and gap 4 give
        // 3*24-4=68.
        width=((string.length())*(scl+this.gap))-this.gap;
        if (string.length()<=chars){
            // Only centred elements are repositioned, and only when the text fits in chars. tx
            // follows hx because centre elements slide only vertically.
            if (align==ALIGN_CENTRE){
                // Example: ox 200 and width 68 give hx 166.
                hx=ox-(width*0.5f);
            	if (fadeOut>0 || align==ALIGN_CENTRE){
            		tx=hx;
            	}
            	m.setPosition2D(hx,MyGLRenderer.scr_height-hy);
        	}
        }
        // Up to 18 spaces are appended so cells past the text show blanks. The loop also stops at
        // the string's end and where a quad would run past mb.uvs.
        if (string.length()<chars){
	    	string=concatString(string,"                  ");
        }
        // A local vertexIndex is used here, leaving the static one untouched.
        int vertexIndex=0;
        int mychar = 0;
        for ( int v=0; v<chars && v<=string.length()-1 && (vertexIndex*2)+7<=(mb.uvs.length-1); v++){
        	mychar=string.charAt(v);
	        // With a font ID, codes are rebased at 32 and each ID selects a block of 128 cells:
	        // 'A' (65) with ID 0 is cell 33, at u 0.0625 and v 0.125, and with ID 1 it is cell
	        // 161, at v 0.625. With -1 the raw code is the cell, so 'A' is cell 65.
	        if (fontMaterialID>-1) {
	        	mychar-=32; //reset back to the base
	        	frameIndex=mychar+fontMaterialID*128;
	        } else {
	        	frameIndex=mychar;
	        }
            // Cells are 0.0625 wide and high: u comes from column f%16 and v from row f/16.
            uOffset=(frameIndex*0.0625f)%1.0f;
            vOffset=(float) ((Math.floor(frameIndex/16.0f))*0.0625f);
        	//using verts clockwise from top left
            mb.uvs[vertexIndex*2]=uOffset;
    	    mb.uvs[vertexIndex*2+1]=vOffset;
    	    mb.uvs[vertexIndex*2+2]=uOffset+0.0625f;
    	    mb.uvs[vertexIndex*2+3]=vOffset;
    	    mb.uvs[vertexIndex*2+4]=uOffset+0.0625f;
    	    mb.uvs[vertexIndex*2+5]=vOffset+0.0625f;
    	    mb.uvs[vertexIndex*2+6]=uOffset;
    	    mb.uvs[vertexIndex*2+7]=vOffset+0.0625f;
    	    
            vertexIndex+=4;
        }
        needUpdate=1;
    }

    /**
     * Draws only the first numChars characters; cells from index vertexIndex+numChars on show spaces.
     * numChars must not exceed the string length or substring throws.
     */
    public void setSubstring(String string, int fontMaterialID, int numChars){
        synchronized (this){
            // Only the visible prefix is compared, so a reveal that has not advanced does nothing.
            if (currentText.equals(string.substring(0,numChars))){
                return;
            }
            currentText=string.substring(0,numChars);

            // width covers the full string, not the shown part, so it does not grow as characters
            // appear.
            width=((string.length())*(scl+this.gap))-this.gap;
            vertexIndex=0;
            if (string.length()<chars){
                if (align==ALIGN_CENTRE){
                    //leading spaces to centre the text
                    vertexIndex=(int) Math.ceil((chars-string.length())/2.0);
                    for (int i=0; i<vertexIndex; i++){
                        string=concatString(" ", string);
                    }
                    string=concatString(string,"                  ");
                } else {
                    string=concatString(string,"                  ");
                }
            }
            uvIndex=0;
            int mychar=0;
            // uvIndex, not vertexIndex, walks the quads here because vertexIndex holds the
            // leading-space count.
            for ( int v=0; v<chars && v<=string.length()-1 && uvIndex*2+7<=mb.uvs.length-1; v++){
                // Example: 3 leading spaces and numChars 2 draw cells 0 to 4 from the padded
                // string and blank the rest.
                if (v<vertexIndex+numChars){
                    mychar=string.charAt(v);
                } else {
                    mychar=' ';
                }
                if (fontMaterialID>-1) {
                    mychar-=32; //reset back to the base
                    frameIndex=mychar+fontMaterialID*128;
                } else {
                    frameIndex=mychar;
                }
                uOffset=(frameIndex*0.0625f)%1.0f;
                vOffset=(float) ((Math.floor(frameIndex/16.0f))*0.0625f);
                //using verts clockwise from top left
                mb.uvs[uvIndex*2]=uOffset;
                mb.uvs[uvIndex*2+1]=vOffset;
                mb.uvs[uvIndex*2+2]=uOffset+0.0625f;
                mb.uvs[uvIndex*2+3]=vOffset;
                mb.uvs[uvIndex*2+4]=uOffset+0.0625f;
                mb.uvs[uvIndex*2+5]=vOffset+0.0625f;
                mb.uvs[uvIndex*2+6]=uOffset;
                mb.uvs[uvIndex*2+7]=vOffset+0.0625f;
            	uvIndex+=4;
            }
            needUpdate=1;
        }
    }

    
	/**
	 * Renders one element with its own matrix. It skips hidden elements, fully transparent
	 * overridden ones, and scrollable ones positioned beyond the screen edges.
	 */
	public void draw(){
        if (visible==0) return;
        if (m.color_override==1 && m.color_diffuse[3]<0.001f) return;
        
        //skip scrollable elements that are off screen
        if (isScrollable==1 && (m.x<-width || m.x>MyGLRenderer.scr_width || m.y<-(height*0.5f) || m.y>MyGLRenderer.scr_height+(height*0.5f) )){
            return;
        }
        
		// The model matrix is scale(sx, sy) followed by translate(x, y, -0.1).
		// android.opengl.Matrix applies the translation inside the scale, which is why setYScroll
		// divides by m.sy.
		Matrix.setIdentityM(MyGLRenderer.mMatrix, 0);
		Matrix.scaleM(MyGLRenderer.mMatrix, 0, m.sx,m.sy,1);
		Matrix.translateM(MyGLRenderer.mMatrix, 0, m.x,m.y,-0.1f);
		// multiplyMM must not write into an array it reads, so the model matrix is copied to
		// scratch first; mMatrix then receives ortho times model.
		Scene.copyMatrix(scratch,MyGLRenderer.mMatrix);
		Matrix.multiplyMM(MyGLRenderer.mMatrix, 0, MyGLRenderer.mOrthoMatrix, 0, scratch, 0);
		
        m.draw(MyGLRenderer.mMatrix,MyGLRenderer.mMatrix);
	}
	
    /**
     * Draws every element in list order over the 3D scene, then restores depth testing with
     * GL_LEQUAL. The loop bound is read once, so elements added during drawing wait until the next
     * frame.
     */
    public static void drawAll(){     	
    	MyGLRenderer.resetUniforms();
        Shader.resetAttribArrays();
        Scene.isTransparentPass=1;

        MyGLRenderer.enableDepthTest(false);
        MyGLRenderer.setDepthFunc(GLES20.GL_ALWAYS); //drawing all 2D stuff on top of 3D
        for (int i=0, call=UIElist.size(); i<call; i++){
        	UIElist.get(i).draw();
        }
        MyGLRenderer.enableDepthTest(true);
        MyGLRenderer.setDepthFunc(GLES20.GL_LEQUAL);
    }
    
    
    //--- sectioned stuff ---
    
    public void setGroup(int mygroup){
        group=mygroup;
    }
    /**
     * Calls setOn on each element whose group matches; group -1 reaches every ungrouped element.
     */
    public static synchronized void setGroupOn(int mygroup, int onoff, int instantly){
        for (int i=0; i<UIElist.size(); i++){
        	UIElement currentElement=UIElist.get(i);
        	if (currentElement.group==mygroup){
	        	currentElement.setOn(onoff,instantly);
	        }
        }
    }

    /**
     * Shows (onoff 1) or hides (0) the element. With isInstant 1 it snaps to home or to tx, ty,
     * sets alpha and visible, and ends movement. Otherwise it sets up the start of a transition
     * and leaves updateAll to finish it.
     */
    public synchronized void setOn(int onoff, int isInstant){
    	this.on=onoff;
    	if (isInstant==1){
	    	if (this.on==1){
	            if (fadeOut==1){
	            	// Mode 1 keeps r, g, b and only needs alpha. Mode 2 restores the stored colour
	            	// because fades scale it.
	            	m.color_diffuse[3]=1.0f;
	            } else  if (fadeOut==2){
	                m.color_diffuse[0]=r; m.color_diffuse[1]=g; m.color_diffuse[2]=b;
	                m.color_diffuse[3]=1.0f;
	            }
	            // Centred elements keep hy in flipped space, so it is flipped back when placing
	            // the mesh.
	            if (align==ALIGN_CENTRE){
	        	    m.setPosition2D(hx,MyGLRenderer.scr_height-hy);
	            } else {
	        	    m.setPosition2D(hx,hy);
	            }
	            visible=1;
	    	} else {
	            if (fadeOut==1){
	            	m.color_diffuse[3]=0.0f;
	            } else  if (fadeOut==2){
	                m.color_diffuse[0]=0.0f; m.color_diffuse[1]=0.0f; m.color_diffuse[2]=0.0f;
	                m.color_diffuse[3]=0.0f;
	            }
	            if (align==ALIGN_CENTRE){
	        	    m.setPosition2D(tx,MyGLRenderer.scr_height-ty);
	            } else {
	        	    m.setPosition2D(tx,ty);
	            }
	            visible=0;
	    	}
	    	moving=0;
    	} else {
	    	if (this.on==1){
	            // A fade-in starts at home with alpha 0. Mode 2 also zeroes r, g, b to match its
	            // scaled colour at alpha 0.
	            if (fadeOut==1){
	            	m.color_diffuse[3]=0.0f;
	                if (align==ALIGN_CENTRE){
	            	    m.setPosition2D(hx,MyGLRenderer.scr_height-hy);
	                } else {
	            	    m.setPosition2D(hx,hy);
	                }
	            } else  if (fadeOut==2){
	                m.color_diffuse[0]=0.0f; m.color_diffuse[1]=0.0f; m.color_diffuse[2]=0.0f;
	                m.color_diffuse[3]=0.0f;
	                if (align==ALIGN_CENTRE){
	                    m.setPosition2D(hx,MyGLRenderer.scr_height-hy);
	                } else {
	                    m.setPosition2D(hx,hy);
	                }
	            } else {
	                // A sliding element jumps to its off target and slides home from there.
	                if (align==ALIGN_CENTRE){
	                    m.setPosition2D(tx,MyGLRenderer.scr_height-ty);
	                } else {
	                    m.setPosition2D(tx,ty);
	                }
	            }
	            // visible is set at once, so the element draws during its entry.
	            visible=1;
	    	}
    	    // A hide changes only on, moving and spd. visible keeps its value until updateAll
    	    // reaches the target or alpha 0.
    	    moving=1;
	    	spd=0;
    	}
    }

    /**
     * Starts a horizontal shake of amplitude scl*0.25 and drops any jump amplitude; at fauxDelta 1
     * it decays over 10 updates.
     */
    public void shake(){
    	jump=0;
    	shaking=1;
    	shake=scl*0.25f;
    }
    
    /**
     * Starts a jump of height scl*0.2 and drops any shake amplitude; at fauxDelta 1 it lasts 8
     * updates.
     */
    public void jump(){
    	shake=0;
    	jumping=1;
    	jump=scl*0.2f;
    }
    
    /**
     * True while any visible element is sliding, fading, jumping or shaking, or while any
     * element's on differs from visible, as during a hide in progress.
     */
    public static boolean anyMoving(){
        for (int i=0; i<UIElist.size(); i++){
        	UIElement currentElement=UIElist.get(i);
            if ((currentElement.visible==1 && (currentElement.moving==1 || currentElement.jumping==1 || currentElement.shaking==1)) || (currentElement.on!=currentElement.visible)) return true;
        }
        return false;
    }

    /**
     * Advances every element by fauxDelta, a time scale where 1 gives the base rates. Pending UVs
     * are uploaded first, and only elements that are moving, shaking, jumping or have yFade on are
     * animated.
     */
    public static synchronized void updateAll(float fauxDelta){
    	
        for (int i=0; i<UIElist.size(); i++){
            UIElement currentElement=UIElist.get(i);
            //update any vbos tagged as being changed
            if (currentElement.needUpdate==1){
                // Every UV setter defers its upload to this point.
                currentElement.mb.finishUVsOnly();
                currentElement.needUpdate=0;
            }
            if (currentElement.moving==1 || currentElement.shaking==1 || currentElement.jumping==1 || currentElement.yFade==1){
                // Example: accel 2, maxspd 87 and fauxDelta 1 make spd go 2, 4, 6 and so on, then
                // hold at 87.
                currentElement.spd+=currentElement.accel*fauxDelta;
                if (currentElement.spd>currentElement.maxspd) currentElement.spd=currentElement.maxspd;
                	
                // Shake and jump hold spd at 0, so the slide code moves nothing while they run.
                if (currentElement.shaking==1){
                	currentElement.spd=0;
                	currentElement.shake-=currentElement.scl*0.025f*fauxDelta;
                	if (currentElement.shake<=0){
                		currentElement.shake=0;
                		currentElement.shaking=0;
                	}
                    // m.x is set each update to a random point within hx plus or minus shake.
                    currentElement.m.x=currentElement.hx-currentElement.shake+((float) Math.random()*currentElement.shake*2);
                } 
                if (currentElement.jumping==1){
                	currentElement.spd=0;
                	currentElement.jump-=currentElement.scl*0.025f*fauxDelta;
                	if (currentElement.jump<=0){
                		currentElement.jump=0;
                		currentElement.jumping=0;
                	}
                	// Both branches raise m.y by jump above home; non-centred hy is flipped back
                	// first.
                	if (currentElement.align==ALIGN_CENTRE){
                        currentElement.m.y=currentElement.hy+currentElement.jump;
                	} else {
                        currentElement.m.y=MyGLRenderer.scr_height-(currentElement.hy-currentElement.jump);
                	}
                } 
                
                // Hiding: the fade modes lower alpha and end hidden at 0, while sliding moves
                // toward tx, ty, snaps on arrival and then hides.
                if (currentElement.on==0){
                    if (currentElement.fadeOut==1){
                    	// Mode 1 lowers alpha by 0.1 per unit of fauxDelta and mode 2 by 0.095;
                    	// hiding completes once alpha drops below 0.
                    	currentElement.m.color_diffuse[3]-=0.1f*fauxDelta;
                    	if (currentElement.m.color_diffuse[3]<0){
                    		currentElement.m.color_diffuse[3]=0;
                    		currentElement.visible=0;
                    		currentElement.moving=0;
                    	}
                    } else if (currentElement.fadeOut==2){
                    	currentElement.m.color_diffuse[3]-=0.095f*fauxDelta;
                    	if (currentElement.m.color_diffuse[3]<0){
                    		currentElement.m.color_diffuse[3]=0;
                    		currentElement.visible=0;
                    		currentElement.moving=0;
                    	}
                        // Mode 2 scales the stored colour by alpha, so r, g, b and alpha reach 0
                        // together.
                        currentElement.m.color_diffuse[0]=currentElement.r*currentElement.m.color_diffuse[3];
                        currentElement.m.color_diffuse[1]=currentElement.g*currentElement.m.color_diffuse[3];
                        currentElement.m.color_diffuse[2]=currentElement.b*currentElement.m.color_diffuse[3];
                    } else if(currentElement.align==ALIGN_CENTRE){
			            // Centred elements slide vertically toward ty from either side; the others
			            // slide horizontally toward tx.
			            if (currentElement.m.y<currentElement.ty){
			                currentElement.m.y+=currentElement.spd;
			                if (currentElement.m.y>=currentElement.ty){ 
			                	currentElement.m.y=currentElement.ty;
			                	currentElement.visible=0;
                    		currentElement.moving=0;
			                }
			            } else {
			                currentElement.m.y-=currentElement.spd;
			                if (currentElement.m.y<=currentElement.ty){ 
			                	currentElement.m.y=currentElement.ty;
			                	currentElement.visible=0;
                    		currentElement.moving=0;
			                }
			            }
                    } else {
			            if (currentElement.m.x<currentElement.tx){
			                currentElement.m.x+=currentElement.spd;
			                if (currentElement.m.x>=currentElement.tx){ 
			                	currentElement.m.x=currentElement.tx;
			                	currentElement.visible=0;
                    		currentElement.moving=0;
			                }
			            } else {
			                currentElement.m.x-=currentElement.spd;
			                if (currentElement.m.x<=currentElement.tx){ 
			                	currentElement.m.x=currentElement.tx;
			                	currentElement.visible=0;
                    		currentElement.moving=0;
			                }
			            }
                    }
                } else { //turning on
                    // Showing: the fade modes raise alpha by 0.095 per unit of fauxDelta and
                    // finish once it passes 1.
                    if (currentElement.fadeOut==1){ 
                    	currentElement.m.color_diffuse[3]+=(0.095f*fauxDelta);
                    	if (currentElement.m.color_diffuse[3]>1){
                    		currentElement.m.color_diffuse[3]=1;
                    		currentElement.moving=0;
                    	}
                    } else if (currentElement.fadeOut==2){
                    	currentElement.m.color_diffuse[3]+=0.095f*fauxDelta;
                    	if (currentElement.m.color_diffuse[3]>1){
                    		currentElement.m.color_diffuse[3]=1;
                    		currentElement.moving=0;
                    	}
                        currentElement.m.color_diffuse[0]=currentElement.r*currentElement.m.color_diffuse[3];
                        currentElement.m.color_diffuse[1]=currentElement.g*currentElement.m.color_diffuse[3];
                        currentElement.m.color_diffuse[2]=currentElement.b*currentElement.m.color_diffuse[3];
                    } else {
                    	// yFade sets alpha from position. Below yFadeMin+height, the fade grows
                    	// over two heights: height 20, yFadeMin 100 and m.y 100 give fade 0.5 and
                    	// alpha 0.5, while m.y 80 gives alpha 0. The top band mirrors this above
                    	// yFadeMax-height.
                    	if (currentElement.yFade==1){
	                    	if (currentElement.m.y<currentElement.yFadeMin+currentElement.height){
	                    		float fade=((currentElement.yFadeMin+currentElement.height)-currentElement.m.y)/(currentElement.height*2);
	                    		if (fade>1) fade=1;
	                    		if (fade<=0) fade=0;
	                    		currentElement.m.color_diffuse[3]=1-fade;
	                    	} else if (currentElement.m.y>currentElement.yFadeMax-currentElement.height){
	                    		float fade=(currentElement.m.y-(currentElement.yFadeMax-currentElement.height))/(currentElement.height*2);
	                    		if (fade>1) fade=1;
	                    		if (fade<0) fade=0;
	                    		currentElement.m.color_diffuse[3]=1-fade;
	                    	} else {
	                    		currentElement.m.color_diffuse[3]=1;
	                    	}
                    	}
                        // Sliding elements approach hx or hy from either side and stop exactly on
                        // it, with visible left at 1.
                        if (currentElement.align==ALIGN_CENTRE){
				            if (currentElement.m.y<currentElement.hy){
				                currentElement.m.y+=currentElement.spd;
					            if (currentElement.m.y>=currentElement.hy){ 
				                	currentElement.m.y=currentElement.hy;
				                	currentElement.moving=0;
				                }
				            } else {
				                currentElement.m.y-=currentElement.spd;
				                if (currentElement.m.y<=currentElement.hy){ 
				                	currentElement.m.y=currentElement.hy;
				                	currentElement.moving=0;
				                }
				            }
	                    } else {
				            if (currentElement.m.x<currentElement.hx){
					        	currentElement.m.x+=currentElement.spd;
					            if (currentElement.m.x>=currentElement.hx){ 
				                	currentElement.m.x=currentElement.hx;
				                	currentElement.moving=0;
				                }
				            } else {
				            	currentElement.m.x-=currentElement.spd;
				                if (currentElement.m.x<=currentElement.hx){ 
				                	currentElement.m.x=currentElement.hx;
				                	currentElement.moving=0;
				                }
				            }
	                    }
                    }
                }
	        }
        }
    }

    
    /**
     * Removes the given element by identity, along with its mesh from the scene; an element not in
     * the list is ignored.
     */
    public static void remove(UIElement mel){
    	for (int i=0; i<UIElist.size(); i++){
    		if (UIElist.get(i)==mel){
    			 if(mel.m!=null) Scene.remove(mel.m);
    			 UIElist.remove(i);
    			 break;
    		}
    	}
    }

    /**
     * Removes every element's mesh from the scene, nulls each m and empties the list. The static
     * scroll and touch fields keep their values.
     */
    public static void removeAll(){
        UIElement mye;
    	while (UIElist.size()>0){
    		mye=UIElist.get(0);
        	if(mye.m!=null){
        		Scene.remove(mye.m);
        		mye.m=null;
        	}
    		UIElist.remove(0);
    	}
        UIElist.clear();
    }
}
