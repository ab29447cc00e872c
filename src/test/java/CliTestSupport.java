import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the CLI as a user does: a child JVM on the top-level command, in a working directory of
 * the test's own, so that no command ever touches the project folder.
 */
abstract class CliTestSupport {

    /**
     * The child runs on the same java as the JVM running the tests.
     */
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    static String dwf(Path cwd, String... args) throws Exception {
        return dwfWithInput(cwd, "", args);
    }

    /** Runs the command with the given text on its standard input, as typed at a prompt. */
    static String dwfWithInput(Path cwd, String input, String... args) throws Exception {
        // Surefire's test class path comes first because under Maven java.class.path may name only
        // a launcher jar; the fallback covers runs outside Maven.
        List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "Dwf"));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout so error messages show up in the returned text. The working
        // directory places .dwf and all outputs in the test's own folder.
        Process p = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true).start();
        // Closing stdin after writing gives end-of-input, so a prompt reached with empty input
        // ends instead of waiting.
        try (java.io.OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // All output is drained before waitFor, so the child never blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The test fails if the child has not exited within 120 seconds. The exit status is not
        // checked; the tests judge by output alone.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "dwf did not finish: " + out);
        return out;
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * One class Part with attribute name and one opr "create" with oid op1. Tests build variants
     * by text replace, so strings such as "displayName: Part" and "className: Part\n    oprs" must
     * keep their exact spacing and appear once.
     */
    static final String MODEL = String.join("\n",
            "dataModel:",
            "  metaAttribute:",
            "  - attributeName: name",
            "    displayName: Name",
            "  metaItemClass:",
            "  - metaClassBO:",
            "      className: Part",
            "      displayName: Part",
            "    attributes:",
            "    - attributeName: name",
            "functionalModel:",
            "  itemClassOpr:",
            "  - metaClassBO:",
            "      className: Part",
            "    oprs:",
            "    - authority: create",
            "      oid: op1",
            "");

    /** Writes the three files a model folder must have, with MODEL as model.yml. */
    static void writeModelFolder(Path dir, String uuid, String model) throws IOException {
        // The header ties the package to uuid; for example, "pkg-up" gives ModelPackageName
        // "demo-pkg-up".
        write(dir.resolve("model.yml"), model);
        write(dir.resolve("header.yml"), "UUID: " + uuid + "\nModelPackageName: demo-" + uuid + "\n");
        write(dir.resolve("extension.dat"), "ext\n");
    }
}
