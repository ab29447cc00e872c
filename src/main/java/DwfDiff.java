/*
 * Implements the picocli diff subcommand. It opens the Git repository of the current working
 * directory and asks DiffService for the differences between two commits or two branches, or for a
 * single commit or branch, then prints each non-null Difference. The commit option is checked
 * before the branch option, so when both are given only commits are compared. Failures are caught
 * and printed, and every path returns 0.
 */
import com.google.common.base.Preconditions;

import domain.Difference;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.jgit.api.Git;

import picocli.CommandLine;

import service.DiffService;
import service.GitService;

import utils.WorkspaceUtil;

/**
 * command diff
 */
@CommandLine.Command(name = "diff", header = "Command for diff.")
public class DwfDiff implements Callable<Integer> {

    /**
     * The _NULL_ default leaves the field null when the option is absent, and call relies on that
     * null check to choose between commit, branch and usage message. Arity 1..2 makes the array
     * hold one or two ids.
     */
    @CommandLine.Option(names = {"-c", "--commit"}, arity = "1..2", defaultValue = "_NULL_", description = "Generate diff")
    String[] commits;

    @CommandLine.Option(names = {"-b", "--branch"}, arity = "1..2", defaultValue = "_NULL_", description = "Generate diff")
    String[] branches;

    @Override
    public Integer call() {
        if (this.commits != null) {
            try (Git git = GitService.getGit(new File(WorkspaceUtil.getCurrentDir()))) {
                Preconditions.checkNotNull(git);

                // Stays null if neither length branch matches, and outputDiffs then prints No
                // difference.
                Map<String, Map<String, Difference>> differences = null;
                if (this.commits.length == 2) {
                    // The two values go to DiffService in the order they were given on the command
                    // line.
                    differences = DiffService.compareByCommitIds(git, this.commits[0], this.commits[1]);
                } else if (this.commits.length == 1) {
                    differences = DiffService.compareByCommitId(git, this.commits[0]);
                }

                outputDiffs(differences);
            } catch (Exception e) {
                System.out.println("failed to diff commits");
                e.printStackTrace();
            }
        } else if (this.branches != null) {
            try (Git git = GitService.getGit(new File(WorkspaceUtil.getCurrentDir()))) {
                Preconditions.checkNotNull(git);

                Map<String, Map<String, Difference>> differences = null;
                if (this.branches.length == 2) {
                    differences = DiffService.compareByBranches(git, this.branches[0], this.branches[1]);
                } else if (this.branches.length == 1) {
                    differences = DiffService.compareByBranch(git, this.branches[0]);
                }

                outputDiffs(differences);
            } catch (Exception e) {
                System.out.println("failed to diff branches");
                e.printStackTrace();
            }
        } else {
            System.out.println("Please use --commits/--branches option.");
        }

        // Always 0, so the exit status does not show whether the diff failed.
        return 0;
    }

    /**
     * A null result prints No difference, but an empty map prints nothing. Null inner maps and
     * null values are skipped, and only each Difference's toString is printed, without its keys.
     */
    private void outputDiffs(Map<String, Map<String, Difference>> differences) {
        if (differences == null) {
            System.out.println("No difference");
            return;
        }
        for (Map.Entry<String, Map<String, Difference>> entry : differences.entrySet()) {
            Map<String, Difference> innerMap = entry.getValue();
            if (innerMap == null) {
                continue;
            }

            for (Map.Entry<String, Difference> innerEntry : innerMap.entrySet()) {
                if (innerEntry.getValue() == null) {
                    continue;
                }

                Difference difference = innerEntry.getValue();
                System.out.println(difference);
            }
        }
    }

}
