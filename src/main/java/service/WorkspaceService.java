/*
 * Sets up a local workspace layout and moves model packages between it and the server as zip
 * files. Installing calls initWorkspace, downloads one zip into packages, unzips it beside itself,
 * and copies each entry to the workspace root after stripping its UUID prefix. Deploying reads the
 * UUID from header.yml, copies the standard files and folders into packages/target/<UUID> with a
 * "<UUID>_" prefix, zips that folder and uploads it. The prefix added by copyModelsToTarget and
 * removed by removeUuidPrefix is the naming contract between the two directions. exportModelGraph
 * chains an install into a temporary folder with graph generation and JSON output, and all state
 * lives on disk.
 */
package service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import constant.WorkspaceConstants;

import domain.ModelComponent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utils.HttpUtil;
import utils.UUIDGenerator;
import utils.WorkspaceUtil;
import utils.ZipUtils;

public class WorkspaceService {

    /**
     * Runs a full export, writing a JSON file named after the literal argument into the current
     * working directory.
     */
    public static void main(String[] args) {
        exportModelGraph("172.21.11.55");
    }

    /**
     * Files a deployable directory must contain: checkDeployDir rejects a folder missing any of
     * them, and copyModelsToTarget copies each one with the UUID prefix.
     */
    private static final String[] STANDARD_FILE_NAME = {
            "header.yml",
            "model.yml",
            "extension.dat"
    };
    /**
     * Optional model folders: copyModelsToTarget copies those present and silently skips absent
     * ones, and no check requires them.
     */
    private static final String[] STANDARD_DIR_NAME = {
            "v3content",
            "itemClassOpr",
            "relationClassOpr",
            "globalFunction",
            "dwfDesignClassOpr",
            "extConfig",
            "applanguagepackage",
            "apptheme",
            "bvfile",
            "img"
    };

    private static final Logger logger = LogManager.getLogger(WorkspaceService.class);

    /**
     * 将path将初始化为dwf工作空间
     *
     * @param path 目标路径
     */
    public static void initWorkspace(File path) {
        // Only the root must already exist; everything below it is created, and existing files are
        // kept because createFile does not truncate them.
        if (!path.exists()) {
            System.out.println("Error: invalid path");
            return;
        }

        // 在根目录下创建packages子目录
        File packages = new File(path.getAbsolutePath() + File.separator + "packages");
        // Order matters here: createDir uses mkdir, which makes only one level, so packages must
        // exist before remote and target are created inside it.
        createDir(packages);
        File remote = new File(packages.getAbsolutePath() + File.separator + "remote");
        createDir(remote);
        File target = new File(packages.getAbsolutePath() + File.separator + "target");
        createDir(target);

        // 在根目录下创建.dwf隐藏文件夹
        File dwf = new File(path.getAbsolutePath() + File.separator + WorkspaceUtil.DWF_CONFIG_DIR_NAME);
        // Likewise .dwf is created before config.js, since createFile needs the parent folder to
        // exist.
        createDir(dwf);
        File configJs = new File(dwf.getAbsolutePath() + File.separator + "config.js");
        createFile(configJs);
        File analysis = new File(dwf.getAbsolutePath() + File.separator + "analysis");
        createDir(analysis);

        // 在根目录下创建readme.md子文件
        File readmeMd = new File(path.getAbsolutePath() + File.separator + "readme.md");
        createFile(readmeMd);
    }

    /**
     * 安装服务器所有模型到工作空间中
     *
     * @param installDir 安装路径
     * @return 下载或拷贝失败返回false
     */
    public static boolean installAllModels(File installDir) {
        //先初始化工作空间
        initWorkspace(installDir);

        //  下载全部模型到packages目录
        File packages = new File(installDir.getAbsolutePath() + File.separator + "packages");
        // The zip is named after a fresh UUID, as <uuid>.zip, so repeated downloads get distinct
        // names inside packages.
        File zipFile = WorkspaceService.downloadAllModels(packages);
        if (zipFile == null) {
            System.out.println("Fail to install all models");
            return false;
        }

        // 解压到packages目录下与压缩包同名的目录
        System.out.println("Decompressing zip file..");
        // Drops the .zip suffix, so the archive unpacks into packages/<uuid>.
        File unzipDir = new File(packages.getAbsolutePath() + File.separator + getFileNameWithoutSuffix(zipFile));
        ZipUtils.unZip(zipFile, unzipDir.getAbsolutePath());

        // 依次将模型(文件夹)放到对应的真实模型目录
        boolean installed = true;
        // Each top-level entry of the unpacked archive lands directly in the workspace root; a
        // failed copy is printed, sets the result to false and the loop moves on to the next
        // entry.
        for (File file : unzipDir.listFiles()) {
            try {
                // removeUuidPrefix strips everything up to the first underscore, so
                // "abc_model.yml" is copied as "model.yml". This reverses the UUID prefix that
                // copyModelsToTarget adds.
                File destFile = new File(installDir.getAbsolutePath() + File.separator + removeUuidPrefix(file.getName()));
                if (file.isFile()) {
                    FileUtils.copyFile(file, destFile);
                } else {
                    FileUtils.copyDirectory(file, destFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                installed = false;
            }
        }
        // 删除无用压缩包
        FileUtils.deleteQuietly(zipFile);
        // Cleanup runs even when some copies failed, so a partial install leaves no archive or
        // unpacked folder behind.
        FileUtils.deleteQuietly(unzipDir);
        return installed;
    }

    /**
     * 导出模型构建模型图
     */
    public static void exportModelGraph(String fileName) {
        File installDir = null;
        try {
            // The temporary folder is relative to the working directory, so ./tmp is reused and is
            // deleted with all its content in the finally block, even if it existed before.
            installDir = new File("." + File.separator + "tmp");
            FileUtils.forceMkdir(installDir);
            // installAllModels reports failure as false rather than as an exception, so it is
            // turned into one here to stop before graph generation.
            if (!installAllModels(installDir)) {
                throw new RuntimeException("fail to export model graph");
            }
            Map<String, Map<String, ModelComponent>> graph = DiffService.generateGraph(installDir.getAbsolutePath());
            ObjectMapper objectMapper = new ObjectMapper();
            // Pretty-prints the graph; ./<fileName>.json is overwritten if it already exists.
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
            objectMapper.writeValue(new File("." + File.separator + fileName + ".json"), graph);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Removes the temporary install whether the export succeeded or failed; an IOException
            // here is rethrown and replaces any exception already in flight.
            if (installDir != null) {
                try {
                    FileUtils.deleteDirectory(installDir);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * 下载所有模型
     *
     * @param downloadDir 下载zip的存放目录
     * @return zip文件对象，下载失败返回null
     */
    public static File downloadAllModels(File downloadDir) {
        // try-with-resources closes the response on every path, including the early null returns.
        try (Response response = HttpUtil.callDownloadAllModels()) {
            if (!response.isSuccessful()) {
                // 403 gets an extra hint before the generic failure message; any status outside
                // 2xx returns null.
                if (response.code() == 403) {
                    System.out.println("Please use 'connect' to get TOKEN");
                }
                System.out.println("Request failure");
                return null;
            }

            String UUID = UUIDGenerator.getUUID();
            File file = new File(downloadDir.getAbsolutePath() + File.separator + UUID + ".zip");
            // The body is streamed straight into the file through Okio rather than held in memory;
            // a write error returns null.
            try (BufferedSink sink = Okio.buffer(Okio.sink(file));) {
                ResponseBody body = response.body();
                BufferedSource source = body.source();
                sink.writeAll(source);
                sink.flush();
                System.out.println("Success");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return file;
        } catch (Exception e) {
            System.out.println("Request failure");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 部署所有模型到服务器
     *
     * @param deployDir 待部署的模型文件目录
     * @return 部署失败返回false
     */
    public static boolean deployAllModels(File deployDir) {
        // createModelPackage runs outside the try, so a missing standard file, an unusable header
        // or a compression error escapes as a RuntimeException instead of returning false.
        File zipFile = WorkspaceService.createModelPackage(deployDir);
        boolean deployed = false;
        try (Response response = HttpUtil.callDeployModelPackage(zipFile)) {
            // Any status other than 200 fails the deploy, and 403 adds a hint to reconnect; both
            // throws are caught below and logged.
            if (response.code() != 200 && response.code() == 403) {
                throw new RuntimeException(String.format(
                        "Please use 'connect' to get TOKEN, response message: %s",
                        response.message()));
            }
            if (response.code() != 200) {
                throw new RuntimeException(String.format("response code: %d, response message: %s",
                        response.code(), response.message()));
            }
            deployed = true;
        } catch (Exception e) {
            // Deploy errors are logged and reported as false; the package zip is still deleted.
            logger.error("failed to deploy models", e);
        }
        FileUtils.deleteQuietly(zipFile);
        return deployed;
    }

    /**
     * 创建模型包
     *
     * @param createDir 待部署zip的目标目录
     * @return 模型包文件对象
     */
    public static File createModelPackage(File createDir) {
        // 检查是否包含必要文件
        if (!checkDeployDir(createDir)) {
            // Only names directly inside the folder are checked; extra files are allowed.
            throw new RuntimeException("missing necessary files");
        }

        // 拷贝模型到target目录/packages/target/xxx/xxx
        String UUID = getUUIDByHeader(new File(createDir.getAbsolutePath() + File.separator + "header.yml"));
        // 若无法获取UUID，则不进行deploy
        if (StringUtils.isBlank(UUID)) {
            // Thrown when the header is absent, unparsable, lacks a UUID key or holds a blank one;
            // isBlank covers both the empty string and the null that getUUIDByHeader can return.
            throw new RuntimeException("header.yml is corrupted");
        }
        // The staging folder sits inside the deploy directory itself, for example
        // <dir>/packages/target/<UUID>.
        File target = new File(createDir.getAbsolutePath() + File.separator + "packages" + File.separator + "target" + File.separator + UUID);
        // Emptying it first keeps leftovers of an earlier package out of the new zip.
        createEmptyDir(target);
        // 创建新目录，并复制各个模型文件到新目录，并修改名字
        copyModelsToTarget(createDir, target, UUID);

        // 压缩
        File zipFile = new File(target.getAbsolutePath() + ".zip");
        // 若已存在则进行覆盖
        if (zipFile.exists()) {
            // The zip sits beside the staging folder as <UUID>.zip, so it survives when that
            // folder is deleted below; any earlier zip with this name is removed first.
            FileUtils.deleteQuietly(zipFile);
        }
        try {
            ZipUtils.toZipWithoutRoot(target.getAbsolutePath(), Files.newOutputStream(zipFile.toPath()), true);
        } catch (IOException e) {
            throw new RuntimeException("fail to compress");
        }
        // 删除原目录
        FileUtils.deleteQuietly(target);
        // The caller owns the returned zip; deployAllModels deletes it after the upload.
        return zipFile;
    }

    /**
     * 检查目录下是否包含必要文件
     *
     * @param deployDir 需要检查的目录
     * @return 若通过检查返回true，若没有通过(即没有包含全部必要文件)则返回false
     */
    private static boolean checkDeployDir(File deployDir) {
        // Every standard name must match some entry; a directory with that name also passes,
        // because only names are compared.
        for (String fileName : STANDARD_FILE_NAME) {
            boolean findFile = false;
            for (File file : deployDir.listFiles()) {
                if (file.getName().equals(fileName)) {
                    findFile = true;
                    break;
                }
            }
            if (!findFile) {
                return false;
            }
        }
        return true;
    }

    /**
     * 从header.yml中读取UUID，读取失败返回空字符串
     */
    private static String getUUIDByHeader(File headerFile) {
        //解析器
        ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
        try {
            // A missing header, or a directory at that path, returns the empty string without
            // printing an error.
            if (!headerFile.isFile()) {
                return "";
            }
            Map<String, Object> headerMap = yamlMapper.readValue(headerFile, LinkedHashMap.class);
            // Returns null when the key is absent; a non-string value throws ClassCastException,
            // which the catch turns into an empty string.
            return (String) headerMap.get("UUID");
        } catch (Exception e) {
            System.out.println("Error: Fail to load header.yml");
            return "";
        }
    }

    /**
     * 拷贝模型到目标目录
     *
     * @param deployDir 待拷贝模型文件的根目录
     * @param target    拷贝目标目录
     * @param UUID      模型包UUID
     */
    private static void copyModelsToTarget(File deployDir, File target, String UUID) {
        // 复制文件至目标目录
        for (String fileName : STANDARD_FILE_NAME) {
            File file = new File(deployDir.getAbsolutePath() + File.separator + fileName);
            if (file.exists()) {
                try {
                    // Each copied file gets a "<UUID>_" prefix, for example "<uuid>_header.yml".
                    // removeUuidPrefix strips this prefix again on install.
                    FileUtils.copyFile(file, new File(target.getAbsolutePath() + File.separator + UUID + "_" + fileName));
                } catch (IOException e) {
                    // A failed copy is printed and skipped, so the package can lack that entry
                    // without the deploy failing.
                    System.out.println("\u93b7\u75af\u7909" + fileName + "\u6fb6\u8fab\u89e6");
                }
            }
        }
        for (String fileName : STANDARD_DIR_NAME) {
            File file = new File(deployDir.getAbsolutePath() + File.separator + fileName);
            if (file.exists()) {
                try {
                    // Folders are copied recursively and renamed the same way, for example
                    // <UUID>_img.
                    FileUtils.copyDirectory(file, new File(target.getAbsolutePath() + File.separator + UUID + "_" + fileName));
                } catch (IOException e) {
                    System.out.println("\u93b7\u75af\u7909" + fileName + "\u6fb6\u8fab\u89e6");
                }
            }
        }
    }

    /**
     * 清理文件夹
     *
     * @param folder 需要清理的文件夹路径
     */
    public static void cleanFolder(File folder) {
        if (!folder.isDirectory()) {
            System.out.println("Error: The file corresponding to this path is not a folder");
        } else {
            // Only direct children are considered: any whose name is in the keep set survives, and
            // everything else is deleted, folders included.
            for (File file : folder.listFiles()) {
                if (!WorkspaceConstants.DO_NOT_CLEAN_FILE_NAMES_SET.contains(file.getName())) {
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

    /**
     * 创建目录，若存在同名文件会将其删除
     *
     * @param path 文件目录
     */
    public static void createDir(File path) {
        // 若存在同名文件，则直接删除
        if (path.exists() && path.isFile()) {
            // A plain file in the way is deleted so the folder can take its place; an existing
            // folder is kept along with its contents.
            FileUtils.deleteQuietly(path);
        }
        if (!path.exists()) {
            // mkdir creates only the last path element, so the parent must already exist.
            path.mkdir();
        }
    }

    /**
     * 创建空的目录，若存在会将之前的删除
     *
     * @param path 文件目录
     */
    public static void createEmptyDir(File path) {
        // 若已存在，则直接删除
        if (path.exists()) {
            // Files and whole folder trees alike are deleted before being recreated.
            FileUtils.deleteQuietly(path);
        }
        // Unlike createDir, mkdirs also creates any missing parents.
        path.mkdirs();
    }

    /**
     * 创建文件，若存在同名文件夹会将其删除
     *
     * @param path 文件路径
     */
    public static void createFile(File path) {
        try {
            //若存在同名文件夹，则直接删除
            if (path.exists() && path.isDirectory()) {
                // A folder at the path is deleted with its contents so the file can be created; an
                // existing file is left untouched.
                FileUtils.deleteQuietly(path);
            }
            if (!path.exists()) {
                path.createNewFile();
            }
        } catch (IOException e) {
            System.out.println("\u9352\u72bb\u6ace" + path.getName()
                    + "\u93c2\u56e6\u6b22\u6fb6\u7470\u3051\u7490\ufffd");
            e.printStackTrace();
        }
    }

    /**
     * 去除文件后缀
     */
    private static String getFileNameWithoutSuffix(File file) {
        String fileName = file.getName();
        // Cuts at the last dot, so <uuid>.zip becomes <uuid>; the name must contain a dot.
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    /**
     * 将模型文件/文件夹前所携带的uuid去除
     */
    private static String removeUuidPrefix(String fileName) {
        // Without an underscore, indexOf gives -1, so the whole name is returned unchanged.
        return fileName.substring(fileName.indexOf("_") + 1);
    }
}
