/*
 * Saves a downloaded HTTP body under a fixed name in the app's files folder, then unpacks it
 * through FSUtils into that same folder; the instance form unpacks any zip given by its path.
 */
package com.meldalia.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Unpacks a zip that lies in the folder it is unpacked into.
 */
public class Decompress {

	private static final String ABOUT_ZIP = "aboutus.zip";

	private String zipFile;
	private String location;
	private Context context;

	public Decompress(String zipFile, String location, Context context) {
		this.zipFile = zipFile;
		this.location = location;
		this.context = context;
	}

	public void unzip() {
		// FSUtils gets only the folder and the zip's file name, so the zip must lie inside
		// location to be found.
		new FSUtils(context).unzip(location, new File(zipFile).getName());
	}

	/**
	 * Keeps the downloaded zip in the app's files folder and unpacks it there.
	 */
	public static void uncompress(HttpResponse response, Context context) throws Exception {
		File folder = context.getFilesDir();
		InputStream input = response.getEntity().getContent();
		// Each call writes over the file the previous call left.
		FileOutputStream output = new FileOutputStream(new File(folder, ABOUT_ZIP));
		byte[] buffer = new byte[1024];
		int count;
		while ((count = input.read(buffer)) != -1) {
			output.write(buffer, 0, count);
		}
		output.close();
		input.close();
		// The path built here names the file just written, and the unpack target is the folder
		// holding it.
		new Decompress(folder + File.separator + ABOUT_ZIP, folder.getAbsolutePath(), context).unzip();
	}
}
