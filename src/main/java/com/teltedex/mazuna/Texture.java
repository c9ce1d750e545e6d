package com.teltedex.mazuna;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

//wrapper for texture handles for use with meshes

public class Texture {
	public int[] texh; 	//texture handle (number)
	public String filename;	//texture filename (within assets) related to this object (used for caching)
	private String assetPath; //the file opened, in the texture variant's folder when one was set
	public int use16bit; //tells to load this from 16-bit depth (RGB565)
	/**
	 * Static, so it applies to every texture loaded or reloaded afterwards.
	 */
	static public boolean scaleHalfSize = false;
	public int mipmap;
	public int dirty;
	public int clamp;
	
	public Texture(Context context, String file, int clamp, int mipmap, int use16bit) {
		//loads specified image using context
		//clamp specifies whether U and V texture coordinates are clamped (0=off, 1=on)
		//mipmap specifies whether to generate and use mipmaps (0=off, 1=on)
		filename = file;
		this.use16bit = use16bit;
		// filename keeps the name before substitution, so cache lookups compare against the plain
		// asset path.
		if (!Game.config_textureVariant.equals("")) file = file.replace("maps/", "maps/"+Game.config_textureVariant+"/");
		assetPath = file;
		
		texh = new int[1];
		GLES20.glGenTextures(1, texh, 0);
		
		//get input stream
		BitmapFactory.Options esoptions = new BitmapFactory.Options();
	
		// By precedence, this reads: ARGB_8888 when preset is 2, or when preset is above 0 and
		// use16bit is 0. Otherwise RGB_565.
		if ((use16bit == 0) && (Game.config_texture_quality_preset > 0) || (Game.config_texture_quality_preset == 2))
			esoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		else
			esoptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
		esoptions.inDither = false;
		// Decodes at the asset's own pixel size, with no screen-density scaling.
		esoptions.inScaled = false;
		Bitmap bmp = null;
		
		AssetManager assetManager = context.getAssets();
		
		try {
			InputStream istr = assetManager.open(file);
			bmp = BitmapFactory.decodeStream(istr, null, esoptions);
			istr.close();
			if (scaleHalfSize) {
				// Integer halving of each side. Example: 512x256 becomes 256x128.
				bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/2, bmp.getHeight()/2, true);
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texh[0]);
		
		this.mipmap = mipmap;
		this.clamp = clamp;
		
		//minification filter (for getting pixels out of 2D texture handle when the screen space area being sampled is smaller than the image resolution)
		//if using mipmap, use nearest mipmap (meaning to generate lower resolution once now on the GPU and pick from a certain level with linear filter)
		if ((mipmap == 1) || (Game.config_texture_quality_preset == 2))
		{
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR_MIPMAP_NEAREST);
		}
		else GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		
		//magnification filter (for getting pixels out of 2D texture handle when the screen space area being sampled is larger than the image resolution)
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		if (clamp == 1)
		{
			//S (U) wrapping mode
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			//T (V) wrapping mode
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		} else {
			//S (U) wrapping mode
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			//T (V) wrapping mode
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		}
		
		// If decoding failed, the handle exists with parameters set but holds no image, and it is
		// not added to the cache.
		if (bmp != null) {
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
			
			if ((mipmap == 1) || (Game.config_texture_quality_preset == 2))
			{
				//generate mip map on GPU
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
			}
			
			// The pixels are already on the GPU, so the Java-side bitmap is released.
			bmp.recycle();
			// Cached only after a successful upload.
			Material.cacheTexture(this);
		}
	}
	
	//reload previously unloaded texture to GPU
	public void reload(Context context) {
		if (!filename.equals("")) {
			// Overwrites texh[0] with a new handle. This is meant to follow unload, or a lost GL
			// context, where the old handle is gone.
			GLES20.glGenTextures(1, texh, 0);
			
			//get input stream
			BitmapFactory.Options esoptions = new BitmapFactory.Options();
		
			if ((use16bit == 0) && (Game.config_texture_quality_preset > 0) || (Game.config_texture_quality_preset == 2))
				esoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			else esoptions.inPreferredConfig = Bitmap.Config.RGB_565;
			
			esoptions.inDither = false;
			esoptions.inScaled = false;
			Bitmap bmp = null;
			
			AssetManager assetManager = context.getAssets();
			
			try {
				InputStream istr = assetManager.open(assetPath);
				bmp = BitmapFactory.decodeStream(istr, null, esoptions);
				if (scaleHalfSize) {
					bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/2, bmp.getHeight()/2, true);
				}
				istr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texh[0]);
			
			//minification filter (for getting pixels out of 2D texture handle when the screen space area being sampled is smaller than the image resolution)
			//if using mipmap, use nearest mipmap with linear filter
			if ((mipmap == 1) || (Game.config_texture_quality_preset == 2))
			{
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR_MIPMAP_NEAREST);
			}
			else GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			
			//magnification filter (for getting pixels out of 2D texture handle when the screen space area being sampled is larger than the image resolution)
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			
			if (clamp == 1)
			{
				//S (U) wrapping mode
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				//T (V) wrapping mode
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			} else {
				//S (U) wrapping mode
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
				//T (V) wrapping mode
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			}
			
			if (bmp != null) {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
				
				if ((mipmap == 1) || (Game.config_texture_quality_preset == 2))
				{
					//generate mip map on GPU
					GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
				}
				
				bmp.recycle();
				Material.cacheTexture(this);
			}
		}
	}
	
	//remove texture from the cache and delete it from the GPU
	public void unload() {
		// Removed from the cache before deletion so lookups cannot return the deleted handle.
		Material.uncacheTexture(this);
		GLES20.glDeleteTextures(1, texh, 0);
	}	
}
