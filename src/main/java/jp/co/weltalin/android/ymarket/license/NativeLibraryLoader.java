package jp.co.weltalin.android.ymarket.license;

import android.os.Build;

/**
 * ネイティブライブラリのロード抽象クラスです。<br/>
 * 現時点ではArmeabiのsoのロードのみサポートされています。
 * 
 */
abstract public class NativeLibraryLoader {
	private String libName = null;
	private String libPath = null;
	private boolean flagLoaded = false;

	/**
	 * armeabi 用のライブラリ名を取得します。
	 * 
	 * @return ライブラリ名
	 */
	protected abstract String getLibNameArmeabi();

	/**
	 * armeabi 用の so ファイルのあるディレクトリを取得、下位クラスで必要に応じてオーバーライドします。<br/>
	 * 標準では null を返し、 <br/>
	 * System.loadLibraryで動作するものとみなします。
	 * 
	 * @return ライブラリのディレクトリ
	 */
	protected String getLibPathArmeabi() {
		return null;
	}

	private void getLibnameFromBuild() {
		// A substring match, so "armeabi-v7a" also selects the armeabi library. Other ABIs leave
		// libName null and the load fails.
		if (Build.CPU_ABI.indexOf("armeabi") >= 0) {
			libName = getLibNameArmeabi();
			libPath = getLibPathArmeabi();
		} else {
			libPath = null;
			libName = null;
		}
	}

	/**
	 * ライブラリをロードします。<br/>
	 * 対応していない CPU やロードに失敗した場合は getFlagLoaded() が false を返します。<br/>
	 */
	protected void load() {
		this.getLibnameFromBuild();
		if (libName != null) {
			try {
				if (libPath == null) {
					System.loadLibrary(libName);
				} else {
					// For example, libPath "/data/x" with libName "foo" gives "/data/x/libfoo.so".
					String libPathSO = libPath + "/lib" + libName + ".so";
					System.load(libPathSO);
				}
				flagLoaded = true;
				return;
			} catch (Error e) {
				// ロード失敗時は下で flagLoaded を false にする
			}
		}
		// Reached on an unsupported ABI or a load Error, and it clears any earlier success.
		flagLoaded = false;
	}

	/**
	 * ロード状況の取得
	 * 
	 * @return true if Loaded
	 */
	protected boolean getFlagLoaded() {
		return flagLoaded;
	}
}
