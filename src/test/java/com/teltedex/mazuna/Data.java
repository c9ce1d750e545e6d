package com.teltedex.mazuna;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * Test data written with FileIO's own little-endian writers, served as assets: the files go into
 * a small archive that an AssetManager of its own opens, as an app's assets are.
 */
public class Data {
	final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	final DataOutputStream out = new DataOutputStream(bytes);
	static final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	Data i(int... v) throws IOException {
		for (int x : v) FileIO.writeIntLE(out, x);
		return this;
	}

	Data f(float... v) throws IOException {
		for (float x : v) FileIO.writeFloatLE(out, x);
		return this;
	}

	Data s(String... v) throws IOException {
		for (String x : v) FileIO.writeCString(out, x);
		return this;
	}

	/** Adds the bytes written so far as asset name. */
	void as(String name) {
		files.put(name, bytes.toByteArray());
	}

	/** One of the game's own assets, copied in under another name. */
	static void asset(String name, String from) throws IOException {
		files.put(name, Files.readAllBytes(Paths.get("src/main/assets/" + from)));
	}

	/** A context whose assets are the files added so far. */
	static Context context() throws Exception {
		File zip = File.createTempFile("assets", ".apk");
		zip.deleteOnExit();
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			ZipEntry entry = new ZipEntry("assets/" + e.getKey());
			CRC32 crc = new CRC32();
			crc.update(e.getValue());
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(e.getValue().length);
			entry.setCrc(crc.getValue());
			z.putNextEntry(entry);
			z.write(e.getValue());
			z.closeEntry();
		}
		z.close();
		files.clear();
		final AssetManager am = AssetManager.class.getConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, zip.getPath());
		Context app = RuntimeEnvironment.getApplication();
		final Resources res = new Resources(am, app.getResources().getDisplayMetrics(), app.getResources().getConfiguration());
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return res;
			}

			@Override
			public AssetManager getAssets() {
				return am;
			}
		};
	}

	/** A .dpx mesh file: one untextured material, then the meshes, then four empty sections. */
	static Data mesh(String header, String texture, Object[]... meshes) throws IOException {
		Data d = new Data().s(header, "model").i(1);
		d.i(0, 0, 0, 0, 0, 0, 0, -1, 0, 0).f(0).s(texture).i(0).s("").i(0).s("").i(0).s("").i(0);
		d.i(meshes.length);
		for (Object[] m : meshes) {
			// name, parent, x, y, z, then one buffer with a triangle of size 1 at the origin
			d.s((String) m[0], (String) m[1]).f((Float) m[2], (Float) m[3], (Float) m[4], 0, 0, 0).i(0, 1, 0, 3);
			d.f(0, 0, 0, 0, 0, -1, 0, 0, 0, 0).i(-1);
			d.f(1, 0, 0, 0, 0, -1, 1, 0, 0, 0).i(-1);
			d.f(0, 1, 0, 0, 0, -1, 0, 1, 0, 0).i(-1);
			d.i(1, 0, 1, 2);
		}
		return d.i(0, 0, 0, 0, 0);
	}
}
