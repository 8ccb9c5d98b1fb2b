/*
 * Holds the engine's current version string and compares dotted version strings, first by the
 * number before the first dot and then by the rest read as a decimal. isHistoricalVersion is
 * isPreviousVersion fixed against the current constant, so any lower version, or a null one,
 * counts as historical.
 */
package kd.bos.workflow.engine;

public class WFEngineVersion {

	public static final String LASTESTVERSION = "2.1.0";
	public static String getVersion(){
		return LASTESTVERSION;
	}
	public static boolean isHistoricalVersion(String version) {
		return isPreviousVersion(version, LASTESTVERSION);
	}

	public static boolean isPreviousVersion(String version, String version2) {
		// A null version is treated as older than every other version.
		if (version == null) {
			return true;
		}
		// Both strings need a dot. Without one, indexOf returns -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException. Non-numeric parts make the parse calls throw
		// NumberFormatException.
		int index = version.indexOf('.');
		String ver = version.substring(0, index);

		int idx = version2.indexOf('.');
		String latestVer = version2.substring(0, idx);
		// For example, "1.9.3" against "2.1.0" gives major numbers 1 and 2. They differ, so the
		// method returns 1 < 2, which is true.
		if (Integer.parseInt(ver) != Integer.parseInt(latestVer)) {
			return Integer.parseInt(ver) < Integer.parseInt(latestVer);
		}
		// For "2.0.9" against "2.1.0", the remainders "0.9" and "1.0" give 0.9 < 1.0, so the
		// result is true. Equal strings give false. A remainder with another inner dot, such as
		// "1.0.5", makes parseDouble throw.
		ver = version.substring(index + 1);
		latestVer = version2.substring(idx + 1);

		// Same major number: only the first dot splits it, so "1.0" from "2.1.0" parses as the
		// double 1.0.
		return Double.parseDouble(ver) < Double.parseDouble(latestVer);
	}

}
