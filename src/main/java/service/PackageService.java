/*
 * Handles model packages on a remote service reached through HttpUtil: listing, uploading,
 * releasing, downloading and deleting. Each JSON reply is parsed with fastjson, and a body code of
 * 403 becomes a RuntimeException asking the user to run 'connect' for a token. Release is a
 * two-step exchange: a first call with no duplicates returns any clashing entries, which are then
 * sent back to overwrite them.
 */
package service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import domain.modelpackage.DupInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.collections4.CollectionUtils;

import utils.HttpUtil;

public class PackageService {

    public static JSONArray getAllModelPackage() throws Exception {
        String responseBodyStr = HttpUtil.callGetAllModelPackage();
        JSONObject responseBody = JSON.parseObject(responseBodyStr);
        // Only 403 raises here; any other non-200 code goes on to parse data, which yields null
        // when the reply has none.
        if(responseBody.getInteger("code")!=200){
            if(responseBody.getInteger("code")==403){
                throw new RuntimeException("Please use 'connect' to get TOKEN");
            }
        }
        return JSONArray.parseArray(responseBody.getString("data"));
    }

    public static void printAllModelPackage() throws Exception {
        JSONArray allModelPackage = getAllModelPackage();
        // A null list, such as from a reply without data, is reported as an error; an empty list
        // only prints a message.
        if(allModelPackage==null){
            throw new RuntimeException("fail to get all model package");
        }
        if(CollectionUtils.isEmpty(allModelPackage)){
            System.out.println("no model package");
            return;
        }
        for (Object mpObject : allModelPackage) {
            JSONObject mp = (JSONObject) mpObject;
            System.out.println("UUID:"+mp.getString("UUID")+"  ModelPackageName:"+mp.getString("ModelPackageName"));
        }
    }

    public static void uploadModelPackage(File uploadZip) throws Exception {
        if(!checkMpZip(uploadZip)){
            throw new RuntimeException("invalid model package path");
        }
        String responseBodyStr = HttpUtil.callUploadModelPackage(uploadZip);
        JSONObject responseBody = JSON.parseObject(responseBodyStr);
        if(responseBody.getInteger("code")!=200){
            if(responseBody.getInteger("code")==403){
                throw new RuntimeException(String.format("Please use 'connect' to get TOKEN, response message: %s",responseBody.getString("message")));
            }
        }
    }

    /**
     * Only the name suffix is checked, case-sensitively, so "pkg.ZIP" is rejected.
     */
    private static boolean checkMpZip(File mpZip){
        return mpZip.getName().endsWith(".zip");
    }

    public static void releaseModelPackage(String UUID) throws Exception {
        // The first pass sends an empty duplicate list; the reply's data lists packages that
        // clash.
        Response response = HttpUtil.callConflictDetectionAndRelease(UUID, Collections.emptyList());
        JSONObject responseBody = JSON.parseObject(response.body().string());
        if(responseBody.getInteger("code")!=200){
            if(responseBody.getInteger("code")==403){
                throw new RuntimeException(String.format("Please use 'connect' to get TOKEN, response message: %s",responseBody.getString("message")));
            }
        }
        JSONArray dupinfoJSONArray = JSONArray.parseArray(responseBody.getString("data"));
        // A non-empty clash list is converted to DupInfo objects and sent back in a second call,
        // which overwrites those packages.
        if(dupinfoJSONArray != null && !dupinfoJSONArray.isEmpty()){
            System.out.println("Overwriting...");
            List<DupInfo> dupInfos = new ArrayList<>();
            for (Object dupinfoJSON : dupinfoJSONArray) {
                DupInfo dupInfo = JSON.toJavaObject((JSONObject) dupinfoJSON, DupInfo.class);
                dupInfos.add(dupInfo);
            }
            Response forceReleaseResponse = HttpUtil.callConflictDetectionAndRelease(UUID, dupInfos);
            JSONObject forceReleaseResponseBody = JSON.parseObject(forceReleaseResponse.body().string());
            if(forceReleaseResponseBody.getInteger("code")!=200){
                if(forceReleaseResponseBody.getInteger("code")==403){
                    throw new RuntimeException(String.format("Please use 'connect' to get TOKEN, response message: %s",forceReleaseResponseBody.getString("message")));
                }
            }
        }
    }

    public static void downloadModelPackage(String UUID,File downloadPath) throws Exception {
        try (Response response = HttpUtil.callDownloadModelPackage(UUID)) {
            // Only 403 aborts; for any other status the body is still written to the file.
            if(!response.isSuccessful()){
                if(response.code() == 403){
                    throw new RuntimeException("Please use 'connect' to get TOKEN");
                }
            }
            // Saved as <UUID>.zip in downloadPath; an existing file of that name is overwritten.
            File file = new File(downloadPath.getAbsolutePath()+File.separator+UUID+".zip");

            // writeAll streams the whole body into the file; the sink and the response are both
            // closed by their try blocks.
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                ResponseBody body = response.body();
                BufferedSource source = body.source();
                sink.writeAll(source);
                sink.flush();
            }
        }
    }

    /**
     * As with the other calls, only a 403 code raises; any other reply returns normally.
     */
    public static void deleteModelPackage(String UUID) throws Exception {
        String responseBodyStr = HttpUtil.callDeleteModelPackage(UUID);
        JSONObject responseBody = JSON.parseObject(responseBodyStr);
        if(responseBody.getInteger("code")!=200){
            if(responseBody.getInteger("code")==403){
                throw new RuntimeException(String.format("Please use 'connect' to get TOKEN, response message: %s",responseBody.getString("message")));
            }
        }
    }


}
