package com.bririlin.appstudio.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * An id for this installation of the app: a random UUID written to a file in
 * the app's private files the first time it is asked for, so it lasts until
 * the app is uninstalled or its data cleared.
 */
public class Installation {
	private static final String INSTALLATION_FILE = "INSTALLATION";
	private static String sId = null;

	public static synchronized String id(Context context) {
		if (sId == null) {
			File file = new File(context.getFilesDir(), INSTALLATION_FILE);
			try {
				if (!file.exists()) {
					writeNewId(file);
				}
				sId = readId(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sId;
	}

	private static String readId(File file) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			byte[] bytes = new byte[(int) in.length()];
			in.readFully(bytes);
			return new String(bytes, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void writeNewId(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
