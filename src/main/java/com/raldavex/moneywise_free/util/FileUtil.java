package com.raldavex.moneywise_free.util;

import android.content.Context;

import com.raldavex.moneywise_free.MoneyWise;

import java.io.File;

public class FileUtil {

	/**
	 * The folder for temporary files (exports, backups to send), shared through the FileProvider
	 * (res/xml/file_paths.xml: cache-path "temp/"). Its files may be deleted at any time.
	 *
	 * @return the absolute path of the existing folder, ending with a separator
	 */
	public static String tempDirectoryPath() {
		File dir = new File(MoneyWise.instance.getCacheDir(), "temp");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/**
	 * The folder of the local backups: the "backups" folder in the app's external files,
	 * or in its internal files if there is no external storage.
	 *
	 * @return the absolute path of the existing folder
	 */
	public static String backupDirectoryPath(Context ctx) {
		File dir = ctx.getExternalFilesDir("backups");
		if (dir == null) {
			dir = new File(ctx.getFilesDir(), "backups");
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
