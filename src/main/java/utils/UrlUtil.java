/*
 * Derives server base URLs from a host URL plus fixed ports. The host is read again on every call
 * from the first line of .dwf/serverUrl under the working directory, falling back to the localhost
 * default, so every getter reflects the file's current content.
 */
package utils;

import java.io.BufferedReader;
import java.io.FileReader;

public class UrlUtil {

    /**
     * 服务器地址，默认 localhost
     */
    private static String DWF_INSTANCE_URL = "http://localhost";

    private static String APP_PORT = "9090";

    private static String MODELER_PORT = "6060";

    private static String TOMCAT_PORT = "8081";

    public static String getAppPort() {
        return APP_PORT;
    }

    public static String getDwfInstanceUrl() {
        // The path uses a literal slash and the same .dwf folder name as WorkspaceUtil.
        String dir = System.getProperty("user.dir") + "/.dwf/serverUrl";

        try {
            FileReader fileReader = new FileReader(dir);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String url = bufferedReader.readLine();
            bufferedReader.close();
            // An empty file gives null and so the default; otherwise the first line is used as it
            // stands, so any trailing slash or port in it ends up before the appended port.
            if (url != null) {
                return url;
            } else {
                return DWF_INSTANCE_URL;
            }
        } catch (Exception e) {
            return DWF_INSTANCE_URL;
        }
    }

    /**
     * 获取modeler端的链接
     *
     * @return modeler端的链接
     */
    public static String getModelerBaseUrl() {
        // Example: with no serverUrl file this is the default host followed by :6060/dwf/v1.
        return getDwfInstanceUrl() + ":" + MODELER_PORT + "/dwf/v1";
    }

    /**
     * 获取app端的链接
     *
     * @return app端的链接
     */
    public static String getAppBaseUrl() {
        return getDwfInstanceUrl() + ":" + APP_PORT + "/dwf/v1";
    }

    /**
     * 获取modelpackage的链接
     *
     * @return modelpackage的链接
     */
    public static String getModelPackageBaseUrl() {
        return getModelerBaseUrl() + "/modelpackage/v2";
    }

    public static String getTomcatUrl() {
        return getDwfInstanceUrl() + ":" + TOMCAT_PORT;
    }
}
