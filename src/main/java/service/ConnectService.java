/*
 * Logs in to a server over HTTP and keeps the returned token and the server URL as plain files in
 * a config directory under the working directory, so later calls can read the token back.
 * connectToServer completes the URL, calls the login helper and checks the JSON code field. On 200
 * it writes both files through saveData, which first makes sure the directory exists via
 * createDir. getToken reads the first line of the token file and turns every failure into an empty
 * string.
 */
package service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import utils.HttpUtil;
import utils.WorkspaceUtil;

public class ConnectService {
    /**
     * Writes data to fileName inside the config directory, replacing any earlier content because
     * FileWriter opens in overwrite mode; IO errors reach the caller.
     */
    private static void saveData(String fileName, String  data) throws IOException {
        String dwfDir = System.getProperty("user.dir") + File.separator + WorkspaceUtil.DWF_CONFIG_DIR_NAME;
        createDir(new File(dwfDir));

        String dir = dwfDir + File.separator + fileName;

        FileWriter fileWriter = new FileWriter(dir);
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        bufferedWriter.write(data);
        bufferedWriter.flush();
        bufferedWriter.close();
    }
    public static void main(String[] args) {
        String dir = System.getProperty("user.dir") + File.separator + WorkspaceUtil.DWF_CONFIG_DIR_NAME
                + File.separator + "token";
    }

    /**
     * Only the first line is read, so a token must be stored without line breaks; an empty file
     * gives null from readLine and, like a missing file or any other error, ends as an empty
     * string, so callers test for empty instead of catching.
     */
    public static String getToken() {
        String dir = System.getProperty("user.dir") + File.separator + WorkspaceUtil.DWF_CONFIG_DIR_NAME
                + File.separator + "token";

        try {
            FileReader fileReader = new FileReader(dir);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String token = bufferedReader.readLine();
            bufferedReader.close();

            if(token == null) {
                return "";
            }
            return token;
        } catch (FileNotFoundException fileNotFoundException) {
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    public static void connectToServer(String url, String user, char[]  password){
        try {
            if(!url.startsWith("http")) {
                url = "http://" + url;
            }
            String responseBodyStr = HttpUtil.callAppLogin( url, user, password);
            JSONObject responseBody = JSON.parseObject(responseBodyStr);
            // Any code other than 200 is a failure and the server's message is printed; the token
            // is read from the data field only on success.
            if((responseBody.getInteger("code")) != 200 ) {
                System.out.println("Fail to connect to DWF instance!");
                System.out.println(responseBody.getString("message"));
            } else {
                String token = responseBody.getString("data");
                try {
                    saveData("token", token);
                    saveData("serverUrl", url);
                    System.out.println("Connect successfully!");
                } catch (Exception e) {
                    System.out.println("File path error.");
                }

            }
        } catch (Exception e) {
            System.out.println("Fail to connect to Server!");
        }
    }

    /**
     * A plain file sitting at the path is deleted first so the directory can take its place; mkdir
     * creates only the last level, so the parent must already exist.
     */
    public static void createDir(File path){
        if(path.isFile()) {
            FileUtils.deleteQuietly(path);
        }
        if(!path.exists()) {
            path.mkdir();
        }
    }
}
