/*
 * Implements the package subcommand, which manages model packages through PackageService and
 * WorkspaceService. It can list packages, create one from a directory, upload a file, and release,
 * download or delete a package by id. Every option given is handled in one call in a fixed order,
 * each in its own try block, so a failing step is logged and the later steps still run. The exit
 * code is 0 regardless of outcome.
 */
import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

import service.PackageService;
import service.WorkspaceService;

import utils.WorkspaceUtil;

/**
 * command package
 */
@CommandLine.Command(name = "package", header = "Command for package.")
public class DwfPackage implements Callable<Integer> {

    private static final Logger logger = LogManager.getLogger(DwfPackage.class);

    @CommandLine.Option(names = "--list", description = "List all model package")
    boolean isList;

    /**
     * The _NULL_ default leaves the field null when --create is absent. When --create is given
     * without a value, the fallback "." makes it the current directory, so the create step runs.
     */
    @CommandLine.Option(names = "--create", arity = "0..1", defaultValue = "_NULL_", fallbackValue = ".", description = "Create model package")
    File createDir;

    @CommandLine.Option(names = "--upload", arity = "1", defaultValue = "_NULL_", description = "Upload model package")
    File uploadPath;

    @CommandLine.Option(names = "--release", arity = "1", defaultValue = "_NULL_", description = "Release model package")
    String releaseOid;

    @CommandLine.Option(names = "--download", arity = "1", defaultValue = "_NULL_", description = "Download model package")
    String downloadOid;

    @CommandLine.Option(names = "--delete", arity = "1", defaultValue = "_NULL_", description = "Delete model package")
    String deleteOid;

    @Override
    public Integer call() {
        if (isList) {
            try {
                System.out.println("List model packages:");
                PackageService.printAllModelPackage();
            } catch (Exception e) {
                // Failures go to the log4j logger, while success messages go to standard output.
                logger.error("failed to list model packages", e);
            }
        }

        if (createDir != null) {
            try {
                WorkspaceService.createModelPackage(createDir);
                System.out.println("create model package successfully!");
            } catch (Exception e) {
                logger.error("failed to create model package", e);
            }
        }

        if (uploadPath != null) {
            try {
                PackageService.uploadModelPackage(uploadPath);
                System.out.println("upload model package successfully!");
            } catch (Exception e) {
                logger.error("failed to upload model package", e);
            }
        }

        // Uses isNotBlank rather than a null check, so an empty or whitespace-only id is skipped
        // without any message. The same holds for download and delete.
        if (StringUtils.isNotBlank(releaseOid)) {
            try {
                PackageService.releaseModelPackage(releaseOid);
                System.out.println("release model package successfully!");
            } catch (Exception e) {
                logger.error("failed to release model package", e);
            }
        }

        if (StringUtils.isNotBlank(downloadOid)) {
            try {
                // The package is written into the current working directory reported by
                // WorkspaceUtil, since the option takes only the id.
                PackageService.downloadModelPackage(downloadOid, new File(WorkspaceUtil.getCurrentDir()));
                System.out.println("download model package successfully!");
            } catch (Exception e) {
                logger.error("failed to download model package", e);
            }
        }

        if (StringUtils.isNotBlank(deleteOid)) {
            try {
                PackageService.deleteModelPackage(deleteOid);
                System.out.println("delete model package successfully!");
            } catch (Exception e) {
                logger.error("failed to delete model package", e);
            }
        }

        return 0;
    }

}
