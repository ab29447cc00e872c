/*
 * Builds and sends the CLI's HTTP requests to a DWF instance through one shared OkHttpClient.
 * Login posts a form to the app port. The other calls start from a base URL given by UrlUtil, add
 * path segments and query parameters through url, and go out through call, which also sets the
 * token header. Methods returning String read the body and close the response in callForString.
 * Methods returning Response hand it over open, and the caller must read and close it.
 */
package utils;

import com.alibaba.fastjson.JSON;

import domain.modelpackage.DupInfo;
import domain.modelpackage.ReleaseParam;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import service.ConnectService;

/**
 * 调用dwf服务器接口；除登录外，每个请求都携带ConnectService.getToken()保存的token
 */
public class HttpUtil {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static final MediaType ZIP = MediaType.get("application/zip");

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    private static final String TOKEN_HEADER = "token";

    /**
     * 登录app端，返回响应体
     */
    public static String callAppLogin(String url, String user, char[] password) throws IOException {
        RequestBody body = new FormBody.Builder()
                .add("userName", user)
                .add("password", new String(password))
                .build();
        Request request = new Request.Builder().url(url + ":" + UrlUtil.getAppPort() + "/dwf/v1/login").post(body).build();
        // try-with-resources closes the response once its body is read, so only the String
        // outlives the call.
        try (Response response = CLIENT.newCall(request).execute()) {
            return response.body().string();
        }
    }

    /**
     * 下载服务器全部模型（zip），响应由调用方读取
     */
    public static Response callDownloadAllModels() throws IOException {
        return call(url(UrlUtil.getModelerBaseUrl(), "model", "download").build(), "GET", null);
    }

    public static Response callDeployModelPackage(File zip) throws IOException {
        // The zip file is streamed as the raw request body with type application/zip; the returned
        // Response is still open.
        return call(url(UrlUtil.getModelPackageBaseUrl(), "deploy").build(), "POST", RequestBody.create(zip, ZIP));
    }

    public static String callGetAllModelPackage() throws IOException {
        return callForString(url(UrlUtil.getModelPackageBaseUrl(), "list").build(), "GET", null);
    }

    public static String callUploadModelPackage(File zip) throws IOException {
        // Only the file's own name goes in the fileName query parameter, e.g.
        // packages/target/pkg-up.zip is sent with fileName=pkg-up.zip.
        HttpUrl url = url(UrlUtil.getModelPackageBaseUrl(), "upload").addQueryParameter("fileName", zip.getName()).build();
        return callForString(url, "POST", RequestBody.create(zip, ZIP));
    }

    /**
     * 发布模型包；dupInfos为允许覆盖的重复项
     */
    public static Response callConflictDetectionAndRelease(String uuid, List<DupInfo> dupInfos) throws IOException {
        // The JSON body carries the package uuid, the tomcat and modeler base URLs and the
        // duplicates to override; fastjson serialises it.
        ReleaseParam param = new ReleaseParam();
        param.setUuid(uuid);
        param.setTomcatUrl(UrlUtil.getTomcatUrl());
        param.setBaseUrl(UrlUtil.getModelerBaseUrl());
        param.setOverrideInfo(dupInfos);
        return call(url(UrlUtil.getModelPackageBaseUrl(), "release").build(), "POST", RequestBody.create(JSON.toJSONString(param), JSON_TYPE));
    }

    public static Response callDownloadModelPackage(String uuid) throws IOException {
        return call(url(UrlUtil.getModelPackageBaseUrl(), "download").addQueryParameter("uuid", uuid).build(), "GET", null);
    }

    public static String callDeleteModelPackage(String uuid) throws IOException {
        HttpUrl url = url(UrlUtil.getModelPackageBaseUrl(), "delete").addQueryParameter("uuid", uuid).build();
        return callForString(url, "DELETE", null);
    }

    /**
     * Returns a builder rather than a URL so callers can add query parameters before build().
     * HttpUrl.get throws IllegalArgumentException when the base is not a valid http or https URL.
     * Each segment is appended encoded, e.g. a base ending in /pkg plus "list" gives /pkg/list.
     */
    private static HttpUrl.Builder url(String baseUrl, String... pathSegments) {
        HttpUrl.Builder builder = HttpUrl.get(baseUrl).newBuilder();
        for (String segment : pathSegments) {
            builder.addPathSegment(segment);
        }
        return builder;
    }

    private static Response call(HttpUrl url, String method, RequestBody body) throws IOException {
        // method(method, body) lets GET and DELETE pass a null body; OkHttp rejects a null body
        // for POST.
        Request request = new Request.Builder().url(url).header(TOKEN_HEADER, ConnectService.getToken()).method(method, body).build();
        return CLIENT.newCall(request).execute();
    }

    private static String callForString(HttpUrl url, String method, RequestBody body) throws IOException {
        // Closing the response after the body string is read releases its connection back to the
        // client.
        try (Response response = call(url, method, body)) {
            return response.body().string();
        }
    }
}
