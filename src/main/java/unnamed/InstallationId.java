/*
 * Returns an identifier for this installation and caches it in a static field after the first
 * call. The ID is the secure ANDROID_ID when present and not one of the listed values. Otherwise
 * it is a random UUID stored in an INSTALLATION file in app storage and read back on later calls.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * インストレーションIDのクラス
 */
public final class InstallationId {
	private static String cachedId = null;
    
    /**
     * インストレーションIDを取得する
     */
	public synchronized static String getInstallationId(Context context) {
		if (cachedId == null) {
            // できれば端末のIDを取得
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // A null ID or any listed value sends the lookup to the file instead.
            if (deviceId == null 
                    || "9774d56d682e549c".equals(deviceId) 
                    || "c77cf6d661a8080e".equals(deviceId) 
                    || "8432796b7be7bd7c".equals(deviceId) 
                    || "de36860dc021280e".equals(deviceId) 
                    ) {
                // 問題がある端末IDだった場合利用しない
                File installation = new File(context.getFilesDir(), "INSTALLATION");

                try {
                    // ファイルがなければ生成する
                    if (!installation.exists()) {
                        // The file is written only when it is absent, so the same UUID is returned
                        // across process restarts while the app's files remain.
                        try (FileOutputStream fos = new FileOutputStream(installation)) {
                            String instID = UUID.randomUUID().toString();
                            fos.write(instID.getBytes());
                        }
                    }

                    // インストールIDの取得
                    try (RandomAccessFile raf = new RandomAccessFile(installation, "r")) {
                        // The whole file is read as the ID; its length is cast to int for the
                        // buffer.
                        byte[] bytes = new byte[(int) raf.length()];
                        raf.readFully(bytes);

                        cachedId = new String(bytes);
                    }
                } catch (Exception e) {
                    // On any I/O failure, "unknown" is cached and returned for the rest of the
                    // process.
                    cachedId = "unknown";
                }
            } else {
                // 取得したIDをセット
                cachedId = deviceId;
            }
		}

        return cachedId;
	}
}
