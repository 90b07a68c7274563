/*
 * Hashes one installed package's dex bytes as lowercase hex MD5, asks CloudChecker about that
 * hash, and opens DetectDialog with the package name when it is reported suspicious.
 */
package com.renredor.cloudav;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.security.MessageDigest;

final class AppScanTask implements Runnable {
	private final Context context;
	private final String packageName;

	AppScanTask(final Context context, final String packageName) {
		this.context = context;
		this.packageName = packageName;
	}

	@Override
	public final void run() {
		// Any exception, such as an unknown package name, ends the scan silently with no dialog.
		try {
			final ApplicationInfo info = this.context.getPackageManager()
					.getApplicationInfo(this.packageName, 0);
			final byte[] bytes = AppEntry.readDexBytes(info.sourceDir);
			if (bytes != null) {
				final byte[] hash = MessageDigest.getInstance("MD5").digest(bytes);
				final StringBuilder stringBuilder = new StringBuilder(32);
				for (final byte b : hash) {
					// Each byte becomes two hex digits, e.g. -1 gives "ff", so the 16-byte digest
					// yields 32 characters.
					stringBuilder.append(String.format("%02x", b));
				}
				if (new CloudChecker().isSuspicious(stringBuilder.toString())) {
					// NEW_TASK is needed when the Context is not an Activity.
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
