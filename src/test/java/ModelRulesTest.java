import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import analyser.AnalyserFactory;

import domain.Difference;
import domain.ModelComponent;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.lang3.tuple.MutablePair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import parser.ComponentParserFactory;

import service.DiffService;
import service.GitService;

import utils.FileUtil;

/**
 * The rules under diff and merge, called in-process on folders of the test's own.
 */
class ModelRulesTest extends CliTestSupport {

    @TempDir
    Path dir;

    @Test
    void analyserReportsLeafPathsAndDropsFilteredProps() {
        Map<String, Object> oldProps = map("oid", "g1", "modifyTime", "1", "meta", map("a", "1", "gone", "x"));
        Map<String, Object> newProps = map("oid", "g1", "modifyTime", "2", "meta", map("a", "2", "new", map("deep", "y")));
        Difference d = AnalyserFactory.getAnalyser("globalFunction").compare(
                new ModelComponent("globalFunction", "g1", oldProps), new ModelComponent("globalFunction", "g1", newProps));
        assertEquals(List.of("meta.a"), d.getDiffProps().getModifiedProps());
        assertEquals(List.of("meta.new.deep"), d.getDiffProps().getAddedProps());
        assertEquals(List.of("meta.gone"), d.getDiffProps().getRemovedProps());

        Map<String, Object> onlyTime = map("oid", "g1", "modifyTime", "3", "meta", map("a", "1", "gone", "x"));
        assertNull(AnalyserFactory.getAnalyser("globalFunction").compare(
                new ModelComponent("globalFunction", "g1", oldProps), new ModelComponent("globalFunction", "g1", onlyTime)));
    }

    @Test
    void compareFindsAddedAndRemovedComponentsAndTypes() throws Exception {
        write(dir.resolve("old/model.yml"), MODEL);
        write(dir.resolve("new/model.yml"), MODEL.replace("itemClassOpr", "itemClassOprX")
                .replace("  - attributeName: name\n    displayName: Name", "  - attributeName: title\n    displayName: Title"));
        Map<String, Map<String, Difference>> diffs = DiffService.compare(
                DiffService.generateGraph(dir.resolve("old").toString()), DiffService.generateGraph(dir.resolve("new").toString()));
        assertEquals(Set.of("metaAttribute", "itemClassOpr"), diffs.keySet());
        assertNull(diffs.get("metaAttribute").get("title").getOldMc());
        assertNull(diffs.get("metaAttribute").get("name").getNewMc());
        assertNull(diffs.get("itemClassOpr").get("Part::create").getNewMc());
    }

    @Test
    void correctDeletesRemovedKeysThenPutsChosenValuesIntoTheNamedOpr() {
        Map<String, Object> create = map("authority", "create", "oid", "op1", "old", "x");
        Map<String, Object> delete = map("authority", "delete", "oid", "op2", "old", "x");
        Map<String, Object> props = map("metaClassBO", map("className", "Part"), "oprs", new ArrayList<>(List.of(create, delete)));
        ComponentParserFactory.getParser("itemClassOpr").correct("Part::create", props,
                new MutablePair<>(map("script.body", "run()"), Set.of("old")));
        assertEquals(map("authority", "create", "oid", "op1", "script", map("body", "run()")), create);
        assertEquals("x", delete.get("old"));
    }

    @Test
    void acceptCurrentChangesKeepsOursAndTheLinesAround() throws Exception {
        Path file = write(dir.resolve("model.yml"), "a: 1\n<<<<<<< HEAD\nb: ours\n=======\nb: theirs\n>>>>>>> feature\nc: 3\n"
                + "<<<<<<< HEAD\nd: ours\n=======\nd: theirs\n>>>>>>> feature\n");
        GitService.acceptCurrentChanges(file.toString());
        assertEquals("a: 1\nb: ours\nc: 3\nd: ours\n", read(file));
    }

    @Test
    void extractTarKeepsEntriesInsideItsFolderAndDeletesTheTar() throws Exception {
        Path tar = dir.resolve("snap/x.tar");
        Files.createDirectories(tar.getParent());
        try (OutputStream out = Files.newOutputStream(tar); TarArchiveOutputStream t = new TarArchiveOutputStream(out)) {
            for (String name : new String[]{"globalFunction/f.js", "../escaped.txt"}) {
                byte[] data = name.getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry e = new TarArchiveEntry(name);
                e.setSize(data.length);
                t.putArchiveEntry(e);
                t.write(data);
                t.closeArchiveEntry();
            }
        }
        FileUtil.extractTar(tar);
        assertEquals("globalFunction/f.js", read(dir.resolve("snap/globalFunction/f.js")));
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
        assertFalse(Files.exists(tar));
    }

    @Test
    void filesCompareEqualOnlyWhenTheyEndTogether() throws Exception {
        Path a = write(dir.resolve("a"), "x\r\ny\n");
        assertTrue(FileUtil.compareFiles(a.toString(), write(dir.resolve("b"), "x\ny").toString()));
        assertFalse(FileUtil.compareFiles(a.toString(), write(dir.resolve("c"), "x\ny\nz\n").toString()));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
