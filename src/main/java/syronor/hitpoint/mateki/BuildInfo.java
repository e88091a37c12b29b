/*
 * Holds static build settings; when debugMode is true, Mateki_Android sets the engine's debugCode
 * to 3339.
 */
package syronor.hitpoint.mateki;

public class BuildInfo {

    public static String buildDate = "2019/10/28 10:02";

    public static boolean debugMode = false;
}
