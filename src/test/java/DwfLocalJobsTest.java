/*
 * End-to-end tests of the commands that need no server. Each runs as a child process in a git
 * repository built fresh before every test. The repository has a base commit and two branches,
 * main and feature, that each give Part a different display name, so diff and merge meet a real
 * conflict. .dwf is ignored by git and holds the tool's working files. Tests check the printed
 * text, the files left behind and the git state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that work on the local folder only: the top-level help, integrity, clean, diff and
 * merge, on a small git repository made here.
 */
class DwfLocalJobsTest extends CliTestSupport {

    /**
     * JUnit makes a new temporary directory for each test, so no repository is shared between
     * tests.
     */
    @TempDir
    Path repo;

    /**
     * The commits are kept so diff tests can pass their ids and merge tests can compare the
     * resulting history.
     */
    RevCommit base;
    RevCommit feature;
    RevCommit main;

    /** main and feature both change the display name of Part, each to its own value. */
    @BeforeEach
    void makeRepository() throws Exception {
        // setInitialBranch fixes the first branch name as main, whatever git's configured default
        // is.
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            // Ignoring .dwf keeps the tool's working files out of commits and out of the
            // clean-status checks.
            write(repo.resolve(".gitignore"), ".dwf/\n");
            Files.createDirectories(repo.resolve(".dwf"));
            write(repo.resolve("model.yml"), MODEL);
            base = commit(git, "base");
            git.checkout().setCreateBranch(true).setName("feature").call();
            write(repo.resolve("model.yml"), MODEL.replace("displayName: Part", "displayName: PartB"));
            feature = commit(git, "feature");
            // Setup ends on main, so HEAD is main's commit and feature is the branch merged in.
            git.checkout().setName("main").call();
            write(repo.resolve("model.yml"), MODEL.replace("displayName: Part", "displayName: PartA"));
            main = commit(git, "main");
        }
    }

    static RevCommit commit(Git git, String msg) throws Exception {
        // Adding "." stages every change in the work tree that .gitignore does not exclude.
        git.add().addFilepattern(".").call();
        return git.commit().setMessage(msg).setAuthor("t", "t@t").setCommitter("t", "t@t").call();
    }

    @Test
    void helpListsTheSixCommands() throws Exception {
        String out = dwf(repo, "--help");
        for (String command : new String[]{"connect", "workspace", "mcommit", "package", "diff", "merge"}) {
            // Two leading spaces and a trailing space match picocli's usage line for a subcommand,
            // so a name found only inside other text does not count.
            assertTrue(out.contains("  " + command + " "), out);
        }
    }

    @Test
    void integrityReportsOprsOfMissingClasses() throws Exception {
        // Renaming the class of the operation entry to Ghost leaves an opr whose class is absent
        // from metaItemClass. The expected line reads as source -> missing target.
        write(repo.resolve("model.yml"), MODEL.replace("className: Part\n    oprs", "className: Ghost\n    oprs"));
        String out = dwf(repo, "workspace", "--integrity");
        assertTrue(out.contains("type: itemClassOpr, id: Ghost::create -> type: metaItemClass, id: Ghost"), out);

        // a model with no item classes at all
        write(repo.resolve("model.yml"), MODEL.substring(MODEL.indexOf("functionalModel:")));
        // Cutting MODEL at functionalModel: drops dataModel entirely, so even Part is reported
        // missing.
        out = dwf(repo, "workspace", "--integrity");
        assertTrue(out.contains("type: itemClassOpr, id: Part::create -> type: metaItemClass, id: Part"), out);
    }

    @Test
    void integrityFindsViewOprsByOidInLeafElements() throws Exception {
        write(repo.resolve("model.yml"), MODEL + "  customView:\n  - className: Part\n    formType: form\n"
                + "    displayName: Edit\n    viewName: edit\n");
        // The top-level opr_path op1 exists in the model, while ghost sits in a leaf element's
        // events. The asserts show that only the leaf reference is reported.
        write(repo.resolve("v3content/Part/form/Edit$$edit.json"), "{\"opr_path\": \"op1\", \"data\": {\"elements\": "
                + "[{\"self\": {\"properties\": {\"events\": [{\"opr_path\": \"ghost\"}]}}}]}}");
        String out = dwf(repo, "workspace", "--integrity");
        // The view is identified as formType::viewName, here form::edit.
        assertTrue(out.contains("type: customView, id: form::edit -> type: opr, id: ghost"), out);
        assertFalse(out.contains("id: op1"), out);
    }

    @Test
    void cleanKeepsOnlyDwfGitAndGitignore() throws Exception {
        write(repo.resolve("v3content/a.json"), "{}");
        dwf(repo, "workspace", "--clean");
        // Everything else must be deleted, including model.yml from the commits and the v3content
        // folder.
        assertEquals(java.util.Set.of(".dwf", ".git", ".gitignore"), java.util.Set.of(repo.toFile().list()));
    }

    @Test
    void diffByCommitsShowsTheModifiedProperty() throws Exception {
        // Both commits are passed by full id. The output shows main's value first, then base's.
        String out = dwf(repo, "diff", "-c", base.getName(), main.getName());
        assertTrue(out.contains("type: metaItemClass\nid: Part\nmodified: \n###############\n"
                + "metaClassBO.displayName: \nPartA\n---------------\nPart\n"), out);
        // Counting the entries of .dwf checks that the diff leaves nothing behind there.
        assertEquals(0, Files.list(repo.resolve(".dwf")).count(), "snapshots are removed");
    }

    @Test
    void diffByBranchComparesItWithTheWorkTree() throws Exception {
        // An untracked file shows as added because the branch is compared with the folder as it
        // stands, not with HEAD. The work tree's PartA comes first and the branch's PartB second.
        write(repo.resolve("globalFunction/f.js"), "function f() {}\n");
        String out = dwf(repo, "diff", "-b", "feature");
        assertTrue(out.contains("metaClassBO.displayName: \nPartA\n---------------\nPartB\n"), out);
        assertTrue(out.contains("type: file\nid: globalFunction/f.js\nadded: \ncontent: function f() {}\n"), out);
    }

    @Test
    void mergeWritesModelConflictsAndContinueAppliesTheirResolution() throws Exception {
        String out = dwf(repo, "merge", "feature");
        assertTrue(out.contains("Merge conflict detected"), out);
        // the git merge keeps the current side; the model conflict goes to conflict.yml
        assertEquals(MODEL.replace("displayName: Part", "displayName: PartA"), read(repo.resolve("model.yml")));
        // The conflict file marks each clash git-style, with the current side above ======= and
        // the merged branch below.
        String conflict = read(repo.resolve(".dwf/conflict.yml"));
        assertTrue(conflict.contains("<<<<<<<\n    metaClassBO:\n      displayName: PartA\n=======\n"
                + "    metaClassBO:\n      displayName: PartB\n>>>>>>>\n"), conflict);

        // A conflict file that still holds the markers does not parse as YAML, so --continue
        // refuses it.
        String refused = dwf(repo, "merge", "--continue");
        assertTrue(refused.contains("is not a yaml file"), refused);

        // (?s) lets the pattern span lines, and only the text between ======= and >>>>>>> is kept,
        // which takes feature's side.
        write(repo.resolve(".dwf/conflict.yml"), conflict.replaceAll("(?s)<<<<<<<.*=======\n(.*)>>>>>>>\n", "$1"));
        assertTrue(dwf(repo, "merge", "--continue").contains("Success"));
        assertEquals(MODEL.replace("displayName: Part", "displayName: PartB"), read(repo.resolve("model.yml")));
        assertFalse(Files.exists(repo.resolve(".dwf/conflict.yml")));
        assertFalse(Files.exists(repo.resolve(".dwf/raw.yaml")));
        try (Git git = Git.open(repo.toFile())) {
            // The newest commit must be a merge with two parents and the fixed message naming the
            // source and target branch.
            RevCommit merged = git.log().call().iterator().next();
            assertEquals("DWF-CLI merge conflict resolution: feature -> main", merged.getFullMessage());
            assertEquals(2, merged.getParentCount());
            assertTrue(git.status().call().isClean());
        }
    }

    @Test
    void mergeAbortReturnsToTheCurrentCommit() throws Exception {
        dwf(repo, "merge", "feature");
        assertTrue(dwf(repo, "merge", "--abort").contains("merge abort"));
        try (Git git = Git.open(repo.toFile())) {
            // SAFE means no merge is still in progress. HEAD must also be back on main's commit
            // with a clean tree.
            assertEquals(RepositoryState.SAFE, git.getRepository().getRepositoryState());
            assertEquals(main, git.log().call().iterator().next());
            assertTrue(git.status().call().isClean());
        }
    }

    @Test
    void mergeOfTheSameChangeOnBothSidesWritesNoConflict() throws Exception {
        // feature is rewritten to make the same PartA change as main, plus a Name to Title change
        // on its side only, so a three-way merge has nothing to conflict on.
        try (Git git = Git.open(repo.toFile())) {
            git.checkout().setName("feature").call();
            write(repo.resolve("model.yml"), MODEL.replace("displayName: Part", "displayName: PartA")
                    .replace("displayName: Name", "displayName: Title"));
            commit(git, "same change");
            git.checkout().setName("main").call();
        }
        String out = dwf(repo, "merge", "feature");
        assertTrue(out.contains("Merge successful"), out);
        // With no conflict, no conflict file is written at all.
        assertFalse(Files.exists(repo.resolve(".dwf/conflict.yml")), out);
    }
}
