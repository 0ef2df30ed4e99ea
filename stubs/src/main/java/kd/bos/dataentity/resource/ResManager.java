// Stand-in for the platform's resource manager: gives the text in the default language, the one passed in.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
