/*
 * End-to-end tests of the commands that talk to a modelling server. The server is the process from
 * stubs/ModelingServer.java, started once for the class with a store folder and the credentials
 * admin and secret. One connect is run in a shared folder to obtain a token. Before each test the
 * store is refilled with a known model package, and that folder's .dwf is copied into a fresh
 * workspace. Every test therefore starts connected against the same server state, runs CLI
 * commands and checks their output, the workspace and the store.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that reach the modelling server, run against the stand-in in stubs/, which this class
 * starts on this machine's ports 9090 and 6060.
 */
class DwfServerJobsTest extends CliTestSupport {

    @TempDir
    static Path shared;

    /**
     * The folder the server serves models from. Tests write into it directly to set up server
     * state and read it to check results.
     */
    static Path store;
    static Process server;
    /**
     * The folder where the single connect ran. Its .dwf holds the token and server URL reused by
     * every test.
     */
    static Path connected;

    @TempDir
    Path ws;

    @BeforeAll
    static void startServer() throws Exception {
        store = Files.createDirectories(shared.resolve("store"));
        // Output goes to server.log so that a failed start can be shown in the assertion message.
        server = new ProcessBuilder(JAVA, "stubs/ModelingServer.java", store.toString(), "admin", "secret")
                .redirectErrorStream(true).redirectOutput(shared.resolve("server.log").toFile()).start();
        // Polls port 6060 every 100 ms until a connection is accepted. 600 tries give about 60
        // seconds, and a process that has died fails the check at once.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", 6060)) {
                break;
            } catch (Exception e) {
                assertTrue(i < 600 && server.isAlive(), "stand-in did not start: " + read(shared.resolve("server.log")));
                Thread.sleep(100);
            }
        }
        connected = Files.createDirectories(shared.resolve("connected"));
        // Connects to localhost with the right password once, so later tests need no login of
        // their own.
        dwf(connected, "connect", "localhost", "-u", "admin", "-p", "secret");
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /** A fresh store on the server, and a workspace that carries the token of a connect. */
    @BeforeEach
    void resetStoreAndConnect() throws Exception {
        // cleanDirectory empties the store but keeps the folder itself, so the path the server was
        // started with still exists.
        FileUtils.cleanDirectory(store.toFile());
        writeModelFolder(store, "pkg-store", MODEL);
        // A file two levels deep checks that install keeps subfolders.
        write(store.resolve("globalFunction/sub/f.js"), "function f() {}\n");
        // Copying .dwf gives the new workspace the token without another login.
        FileUtils.copyDirectory(connected.resolve(".dwf").toFile(), ws.resolve(".dwf").toFile());
    }

    @Test
    void connectSavesTokenAndServerUrlAndRefusesWrongPassword(@TempDir Path dir) throws Exception {
        // A wrong password must print both messages and leave no token file behind.
        String refused = dwf(dir, "connect", "localhost", "-u", "admin", "-p", "wrong");
        assertTrue(refused.contains("Fail to connect to DWF instance!"), refused);
        assertTrue(refused.contains("wrong user name or password"), refused);
        assertFalse(Files.exists(dir.resolve(".dwf/token")));

        // -p alone asks for the password
        String out = dwfWithInput(dir, "secret\n", "connect", "localhost", "-u", "admin", "-p");
        assertTrue(out.contains("Connect successfully!"), out);
        assertFalse(read(dir.resolve(".dwf/token")).isEmpty());
        assertEquals("http://localhost", read(dir.resolve(".dwf/serverUrl")));
    }

    @Test
    void callsBeforeConnectAskForConnect(@TempDir Path dir) throws Exception {
        // A folder with no .dwf has no token, so each server command must stop before changing
        // anything.
        String install = dwf(dir, "workspace", "--install");
        assertTrue(install.contains("Please use 'connect' to get TOKEN"), install);
        assertTrue(install.contains("Fail to install all models"), install);
        assertFalse(Files.exists(dir.resolve("model.yml")));

        String list = dwf(dir, "package", "--list");
        assertTrue(list.contains("Please use 'connect' to get TOKEN"), list);

        // The graph export must neither report success nor write graph.json.
        String graph = dwf(dir, "workspace", "--graph", "graph");
        assertFalse(graph.contains("Success"), graph);
        assertFalse(Files.exists(dir.resolve("graph.json")));
    }

    @Test
    void installCopiesServerModelsWithoutPrefix() throws Exception {
        String out = dwf(ws, "workspace", "--install");
        assertTrue(out.contains("Success"), out);
        // The store keeps its files as model.yml and so on, and the workspace gets them under the
        // same plain names.
        assertEquals(MODEL, read(ws.resolve("model.yml")));
        assertEquals("function f() {}\n", read(ws.resolve("globalFunction/sub/f.js")));
        // the downloaded archive and its unpacked folder are gone again
        assertEquals(List.of("remote", "target"), names(ws.resolve("packages")));
    }

    @Test
    void graphExportsTheServerModelAsJson() throws Exception {
        // graph is the base name: the command writes graph.json in the workspace and leaves no tmp
        // folder behind.
        String out = dwf(ws, "workspace", "--graph", "graph");
        assertTrue(out.contains("Success"), out);
        String json = read(ws.resolve("graph.json"));
        assertTrue(json.contains("\"metaItemClass\""), json);
        assertTrue(json.contains("\"Part::create\""), json);
        assertTrue(json.contains("\"globalFunction/sub/f.js\""), json);
        assertFalse(Files.exists(ws.resolve("tmp")));
    }

    @Test
    void graphLinksAuthRulesAndViewOprsOfTheServerModel() throws Exception {
        // Adds a customView and an objAuthRule whose attrName is name, so the graph can link the
        // rule to the metaAttribute name.
        write(store.resolve("model.yml"), MODEL + "  customView:\n  - className: Part\n    formType: form\n"
                + "    displayName: Edit\n    viewName: edit\nauthModel:\n  objAuthRule:\n  - id: r1\n    className: ''\n"
                + "    attrName: name\n    roleOid: ''\n    ruleName: rule1\n");
        // a view's content is read from the current folder
        write(ws.resolve("v3content/Part/form/Edit$$edit.json"),
                "{\"data\": {\"elements\": [{\"self\": {\"properties\": {\"events\": [{\"opr_path\": \"op1\"}]}}}]}}");
        dwf(ws, "workspace", "--graph", "graph");
        JSONObject graph = JSON.parseObject(read(ws.resolve("graph.json")));
        // Rule r1's linksV2 must be exactly the one attribute link, so its empty className and
        // roleOid add no links.
        assertEquals(JSON.parseArray("[{\"id\":\"name\",\"type\":\"metaAttribute\"}]"),
                graph.getJSONObject("objAuthRule").getJSONObject("r1").getJSONArray("linksV2"));
        // The view's events name op1, which is Part's create operation, so the view links to that
        // itemClassOpr.
        assertTrue(graph.getJSONObject("customView").getJSONObject("form::edit").getJSONArray("linksV2")
                .contains(JSON.parseObject("{\"id\":\"Part::create\",\"type\":\"itemClassOpr\"}")), graph.toString());
    }

    @Test
    void deployedNestedFoldersComeBackOnInstall(@TempDir Path other) throws Exception {
        // The display name Deployed marks the model so the store can be checked for what was
        // deployed.
        writeModelFolder(ws, "pkg-deploy", MODEL.replace("displayName: Part", "displayName: Deployed"));
        write(ws.resolve("globalFunction/a/b/g.js"), "function g() {}\n");
        assertTrue(dwf(ws, "workspace", "--deploy").contains("Success"));
        assertTrue(read(store.resolve("model.yml")).contains("displayName: Deployed"));

        // A second workspace with the same token installs back what was deployed. Nested folders
        // a/b must survive the round trip, and sub/f.js already in the store must remain.
        FileUtils.copyDirectory(ws.resolve(".dwf").toFile(), other.resolve(".dwf").toFile());
        dwf(other, "workspace", "--install");
        assertEquals("function g() {}\n", read(other.resolve("globalFunction/a/b/g.js")));
        assertEquals("function f() {}\n", read(other.resolve("globalFunction/sub/f.js")));
        // the package zip made for the deploy is removed
        assertEquals(List.of(), names(ws.resolve("packages/target")));
    }

    @Test
    void updateSendsLocalChanges() throws Exception {
        writeModelFolder(ws, "pkg-update", MODEL);
        // Changing extension.dat after writing the folder lets the store be checked for the new
        // content.
        write(ws.resolve("extension.dat"), "updated\n");
        assertTrue(dwf(ws, "workspace", "--update").contains("Success"));
        assertEquals("updated\n", read(store.resolve("extension.dat")));
    }

    @Test
    void deployReportsAServerError() throws Exception {
        writeModelFolder(ws, "pkg-fail", MODEL);
        // With a directory where the store's extension.dat file was, the deploy is expected to
        // fail and print the error instead of Success.
        Files.delete(store.resolve("extension.dat"));
        Files.createDirectories(store.resolve("extension.dat"));
        String out = dwf(ws, "workspace", "--deploy");
        assertTrue(out.contains("failed to deploy models"), out);
        assertFalse(out.contains("Success"), out);
    }

    @Test
    void deployWithoutNecessaryFilesSendsNothing() throws Exception {
        // Only model.yml exists, without header.yml and extension.dat, so the deploy stops locally
        // and the store keeps MODEL.
        write(ws.resolve("model.yml"), "dataModel: {}\n");
        String out = dwf(ws, "workspace", "--deploy");
        assertTrue(out.contains("missing necessary files"), out);
        assertEquals(MODEL, read(store.resolve("model.yml")));
    }

    @Test
    void mcommitReplacesTheFolderWithTheServerModels() throws Exception {
        // stale.txt must be removed and .gitignore kept when the folder is replaced by the server
        // models.
        write(ws.resolve("stale.txt"), "old");
        write(ws.resolve(".gitignore"), ".dwf/\n");
        // The server model has an opr on the missing class Ghost, so --integrity reports it after
        // the download.
        write(store.resolve("model.yml"), MODEL.replace("className: Part\n    oprs", "className: Ghost\n    oprs"));
        String out = dwf(ws, "mcommit", "--integrity");
        assertFalse(Files.exists(ws.resolve("stale.txt")));
        assertTrue(Files.exists(ws.resolve(".gitignore")));
        assertEquals("function f() {}\n", read(ws.resolve("globalFunction/sub/f.js")));
        assertTrue(out.contains("type: itemClassOpr, id: Ghost::create -> type: metaItemClass, id: Ghost"), out);
    }

    @Test
    void packageCreateZipsModelsUnderTheirUuidPrefix() throws Exception {
        writeModelFolder(ws, "pkg-create", MODEL);
        write(ws.resolve("globalFunction/sub/f.js"), "function f() {}\n");
        assertTrue(dwf(ws, "package", "--create").contains("create model package successfully!"));
        try (ZipFile zip = new ZipFile(ws.resolve("packages/target/pkg-create.zip").toFile())) {
            // Each file becomes an entry prefixed by the package UUID and an underscore, with
            // subfolders kept. For example, globalFunction/sub/f.js becomes
            // pkg-create_globalFunction/sub/f.js. The zip itself is named after the UUID.
            List<String> entries = zip.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
            assertEquals(List.of("pkg-create_extension.dat", "pkg-create_globalFunction/sub/f.js",
                    "pkg-create_header.yml", "pkg-create_model.yml"), entries);
        }
    }

    @Test
    void packageUploadListDownloadAndDelete() throws Exception {
        writeModelFolder(ws, "pkg-up", MODEL);
        dwf(ws, "package", "--create");
        String up = dwf(ws, "package", "--upload", "packages/target/pkg-up.zip");
        assertTrue(up.contains("upload model package successfully!"), up);
        String list = dwf(ws, "package", "--list");
        // The list prints each package as UUID: and ModelPackageName: separated by two spaces,
        // with the values from the header.yml written above.
        assertTrue(list.contains("UUID:pkg-up  ModelPackageName:demo-pkg-up"), list);

        assertTrue(dwf(ws, "package", "--download", "pkg-up").contains("download model package successfully!"));
        // Equal CRC32 checksums show that pkg-up.zip, downloaded into the workspace root, matches
        // the uploaded file.
        assertEquals(FileUtils.checksumCRC32(ws.resolve("packages/target/pkg-up.zip").toFile()),
                FileUtils.checksumCRC32(ws.resolve("pkg-up.zip").toFile()));

        assertTrue(dwf(ws, "package", "--delete", "pkg-up").contains("delete model package successfully!"));
        // After delete, the package must no longer appear in the list.
        assertFalse(dwf(ws, "package", "--list").contains("pkg-up"));
    }

    @Test
    void packageUploadRefusesAFileThatIsNotAZip() throws Exception {
        writeModelFolder(ws, "pkg-bad", MODEL);
        // header.yml exists but is not a zip, so the upload must be refused before any success
        // message.
        String out = dwf(ws, "package", "--upload", "header.yml");
        assertTrue(out.contains("invalid model package path"), out);
        assertFalse(out.contains("upload model package successfully!"), out);
    }

    @Test
    void packageReleaseOverwritesDuplicatesOnTheServer() throws Exception {
        writeModelFolder(ws, "pkg-rel", MODEL);
        write(ws.resolve("extension.dat"), "released\n");
        dwf(ws, "package", "--create");
        dwf(ws, "package", "--upload", "packages/target/pkg-rel.zip");
        // Upload alone must not change the store; only release applies the package.
        assertNotEquals("released\n", read(store.resolve("extension.dat")));

        // The package repeats what the store already has, so release reports overwriting, and
        // afterwards the store holds the released extension.dat.
        String out = dwf(ws, "package", "--release", "pkg-rel");
        assertTrue(out.contains("Overwriting..."), out);
        assertTrue(out.contains("release model package successfully!"), out);
        assertEquals("released\n", read(store.resolve("extension.dat")));
    }

    /**
     * Returns the sorted child names of dir, or an empty list when dir is missing, because
     * File.list returns null in that case.
     */
    static List<String> names(Path dir) {
        String[] names = dir.toFile().list();
        return names == null ? List.of() : java.util.Arrays.stream(names).sorted().collect(Collectors.toList());
    }
}
