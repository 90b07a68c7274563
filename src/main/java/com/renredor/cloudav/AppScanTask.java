package com.renredor.cloudav;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.security.MessageDigest;

/**
 * Hashes the package's dex bytes, asks CloudChecker about the hash, and opens DetectDialog when it
 * is flagged.
 */
final class AppScanTask implements Runnable {
	private final Context context;
	private final String packageName;
	
	
	AppScanTask(final Context context, final String packageName) {
		this.context = context;
		this.packageName = packageName;
	}

	@Override
	public final void run() {
		try {
			ApplicationInfo packageInfo;
			byte[] bytes;
			byte[] hash;
			StringBuilder stringBuilder;
			int i;
			int len;
			
			packageInfo = this.context.getPackageManager()
					.getApplicationInfo(this.packageName, 0);
			bytes = AppEntry.readDexBytes(packageInfo.sourceDir);
			// A null result means nothing is hashed or checked.
			if (bytes != null) {
				hash = MessageDigest.getInstance("MD5").digest(bytes);
				// An MD5 digest is 16 bytes, so 32 hex characters.
				stringBuilder = new StringBuilder(32);
				for (i = 0, len = hash.length; i<len; i++){
					stringBuilder.append(String.format("%02x", hash[i]));
				}
				if (new CloudChecker().isSuspicious(stringBuilder.toString())) {
					// The Context may not be an Activity, so NEW_TASK is required to start one.
					this.context.startActivity(
							new Intent(this.context, DetectDialog.class)
							.putExtra("packagename", this.packageName)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							);
				}
			}
		} catch (Exception e) {
		}
	}

}
