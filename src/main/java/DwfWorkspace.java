/*
 * Implements the workspace subcommand. It can install all remote models into a local directory,
 * export the remote model graph to a file, deploy local models, check integrity of the current
 * directory and clean a folder. Each option that is set is handled in that order within one call,
 * and the update option runs the same deploy as the deploy option. A failed integrity check
 * returns early, so the clean step is then skipped. Directory options are checked for existence
 * and type before use.
 */
import domain.IntegrityFailure;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;

import service.IntegrityService;
import service.WorkspaceService;

import utils.UrlUtil;
import utils.WorkspaceUtil;

/**
 * command workspace
 */
@CommandLine.Command(name = "workspace", header = "Command for workspace.")
public class DwfWorkspace implements Callable<Integer> {

    @CommandLine.Option(names = "--install", arity = "0..1", defaultValue = "_NULL_", fallbackValue = ".", description = "Download all models of remote instance")
    File installDir;

    /**
     * The empty fallback marks --graph given without a file name, and call then derives a name
     * from the instance URL. Absent, the _NULL_ default keeps the field null and the export is
     * skipped.
     */
    @CommandLine.Option(names = "--graph", arity = "0..1", defaultValue = "_NULL_", fallbackValue = "", description = "Export the model graph of remote instance")
    String fileName;

    @CommandLine.Option(names = "--deploy", arity = "0..1", defaultValue = "_NULL_", fallbackValue = ".", description = "Deploy local models to remote instance")
    File deployDir;

    @CommandLine.Option(names = "--update", arity = "0..1", defaultValue = "_NULL_", fallbackValue = ".", description = "Update models to remote instance")
    File updateDir;

    @CommandLine.Option(names = "--clean", arity = "0", defaultValue = "_NULL_", fallbackValue = ".", description = "Clean local workspace")
    File cleanDir;

    @CommandLine.Option(names = "--integrity", description = "check integrity")
    boolean integrityFlag;

    @Override
    public Integer call() {
        if (installDir != null) {
            if (!installDir.exists() || !installDir.isDirectory()) {
                System.out.println("Error: invalid path");
            } else {
                System.out.println("Installing all models of instance...");

                // Success is printed only when installAllModels returns true, and a false result
                // prints nothing more.
                if (WorkspaceService.installAllModels(installDir)) {
                    System.out.println("Success");
                }
            }
        }

        if (fileName != null) {
            if (StringUtils.isEmpty(fileName)) {
                // Keeps the URL from its last slash onward, slash included. For example, a URL
                // ending in /abc gives /abc, and a URL ending in a slash gives just /.
                fileName = UrlUtil.getDwfInstanceUrl().substring(UrlUtil.getDwfInstanceUrl().lastIndexOf("/"));
            }
            System.out.println("Exporting model graph...");

            WorkspaceService.exportModelGraph(fileName);

            // Printed unconditionally, since exportModelGraph's outcome is not checked here.
            System.out.println("Success");
        }

        if (deployDir != null) {
            if (!deployDir.exists() || !deployDir.isDirectory()) {
                System.out.println("Error: invalid path");
            } else {
                System.out.println("Deploying all local models...");

                if (WorkspaceService.deployAllModels(deployDir)) {
                    System.out.println("Success");
                }
            }
        }

        if (updateDir != null) {
            if (!updateDir.exists() || !updateDir.isDirectory()) {
                System.out.println("Error: invalid path");
            } else {
                System.out.println("Deploying all local models...");

                // Calls the same deployAllModels as --deploy, so --update differs only in which
                // directory it reads. It also prints the same Deploying message.
                if (WorkspaceService.deployAllModels(updateDir)) {
                    System.out.println("Success");
                }
            }
        }

        if (integrityFlag) {
            //check integrity
            System.out.println("");
            // Checks the current working directory, not any directory passed to the other options.
            List<IntegrityFailure> fs = IntegrityService.isIntegrityOK(new File(WorkspaceUtil.getCurrentDir()));
            if (CollectionUtils.isNotEmpty(fs)) {
                System.out.println("");
                IntegrityService.outputIntegrityFailures(fs);
                // Returns before the clean step, so an integrity failure leaves the workspace
                // uncleaned, and the exit code is still 0.
                return 0;
            } else {
                System.out.println("");
            }
        }

        if (cleanDir != null) {
            System.out.println("Clean local workspace");

            WorkspaceService.cleanFolder(cleanDir);
        }

        return 0;
    }

}
