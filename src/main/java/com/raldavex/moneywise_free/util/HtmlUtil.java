package com.raldavex.moneywise_free.util;

import android.content.Context;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HtmlUtil {

	/**
	 * Reads a file from the assets folder as text.
	 *
	 * @return the content of assets/fileName, or "" if it can't be read
	 */
	public static String getAsset(Context ctx, String fileName) {
		try (InputStream in = ctx.getAssets().open(fileName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e(MoneyWise.TAG, "Unable to read asset " + fileName, e);
			return "";
		}
	}
}
