/*
 * Turns the AAR paths that the build resolved into classes on the class paths, one aapt resource
 * link and a Robolectric config, all in one pass of main. Output folders for generated sources and
 * assets are cleared and rebuilt, then each AAR is unpacked and, if it is a main AAR, adds its
 * package, res folder and assets. The collected lists then feed a single aapt run, whose R sources
 * javac compiles into the main classes folder. The helpers at the end do the file work of
 * unzipping, copying and deleting trees.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) in generate-sources: unpacks the AARs that Maven resolved, puts their
 * classes on the class paths, links the app's and the AARs' resources with Debian's aapt into R classes and a
 * resource apk, and writes Robolectric's test_config.properties.
 * R fields are not constants, so classes compiled before a resource was added still read the right ids.
 * Arguments: project dir, build dir, app package, base package, framework-res.apk.
 */
public class AndroidResources {
    /** AARs built on the old support libraries: rewritten to androidx with Jetifier first. */
    private static final List<String> JETIFY = List.of("material-dialogs", "materialprogressbar");

    /**
     * Takes five positional arguments in the order the class comment gives, and fails with an
     * index error if any is missing.
     */
    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path build = Path.of(args[1]);
        String appPackage = args[2];
        String basePackage = args[3];
        String frameworkRes = args[4];

        Path classes = build.resolve("classes");
        Path testClasses = build.resolve("test-classes");
        Path unpacked = build.resolve("aars");
        Path gen = build.resolve("generated-sources/r");
        Path assets = build.resolve("merged-assets");
        Path apk = build.resolve("resources.ap_");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        // Generated R sources and merged assets are rebuilt from nothing, so an AAR dropped from
        // the lists leaves none of its files behind; the classes folders are not cleared.
        deleteTree(gen);
        deleteTree(assets);
        Files.createDirectories(gen);
        Files.createDirectories(assets);

        // The loop below walks only the test list, and an AAR counts as main when its path is also
        // in the main list, so a path listed only in aars-main.txt is never unpacked.
        List<String> main = readList(build.resolve("aars-main.txt"));
        List<String> test = readList(build.resolve("aars-test.txt"));
        // Insertion order and no duplicates: the base package comes first, and each AAR package is
        // joined once into the colon-separated --extra-packages value.
        Set<String> packages = new LinkedHashSet<>();
        packages.add(basePackage);
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(project.resolve("src/main/res"));
        // App assets go in first; copyTree replaces existing files, so an AAR asset with the same
        // relative path overwrites the app's copy.
        copyTree(project.resolve("src/main/assets"), assets);

        for (String aar : test) {
            boolean mainAar = main.contains(aar);
            Path aarFile = Path.of(aar);
            // Substring test on the whole path, so ".../material-dialogs-0.9.aar" is jetified into
            // build/jetified under the same file name and unpacked from there.
            if (JETIFY.stream().anyMatch(aar::contains)) {
                aarFile = jetify(aarFile, build.resolve("jetified"));
            }
            // Unpack folder named after the file with ".aar" removed, for example
            // "aars/materialprogressbar-1.4".
            Path dir = unpacked.resolve(aarFile.getFileName().toString().replace(".aar", ""));
            // Clears an earlier unpack so files removed from a newer AAR do not linger.
            deleteTree(dir);
            unzip(aarFile, dir);
            // Main AARs feed the main class path and test-only AARs feed only the test class path.
            Path target = mainAar ? classes : testClasses;
            if (Files.exists(dir.resolve("classes.jar"))) {
                // Jars are merged into one folder, so a class present in two jars keeps the copy
                // unzipped last.
                unzip(dir.resolve("classes.jar"), target);
            }
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                    for (Path lib : (Iterable<Path>) libs::iterator) {
                        if (lib.toString().endsWith(".jar")) unzip(lib, target);
                    }
                }
            }
            // Test-only AARs add classes only: no package, resources or assets.
            if (!mainAar) continue;
            // Only the first package attribute in the manifest is taken, and none is added when it
            // has none; a missing manifest makes readString throw.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
            if (Files.isDirectory(dir.resolve("res"))) {
                // Rewrites the unpacked copy in place before aapt reads it.
                fixForAapt(dir.resolve("res"));
                resDirs.add(dir.resolve("res"));
            }
            copyTree(dir.resolve("assets"), assets);
        }

        // -f overwrites old output, -m writes R files into package folders under -J, -F is the
        // resource apk, -A the merged assets, and -I links against framework-res.apk;
        // --custom-package puts the app's R in appPackage.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--non-constant-id", "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-J", gen.toString(), "-F", apk.toString(), "-A", assets.toString(),
                "--custom-package", appPackage, "--extra-packages", String.join(":", packages)));
        // Each res folder becomes its own -S, in list order: the app's first, then main AARs in
        // test-list order.
        for (Path res : resDirs) {
            aapt.add("-S");
            aapt.add(res.toString());
        }
        run(aapt);

        // R classes go into the main classes folder, so main and test code both compile against
        // them.
        List<String> sources = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn", "--release", "17"));
        try (Stream<Path> files = Files.walk(gen)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> sources.add(p.toString()));
        }
        // Returns null on a runtime without a compiler, so this step needs a JDK.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Null streams mean javac uses the process's standard streams; a non-zero result means at
        // least one R file failed.
        if (javac.run(null, null, null, sources.toArray(new String[0])) != 0) {
            throw new IllegalStateException("R classes failed to compile");
        }

        // Robolectric looks for this file on the test class path and takes the manifest, resource
        // apk and package from these three keys.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    /**
     * Writes the jetified AAR into outDir under the same file name and returns that path; the
     * processor uses Jetifier's default config.
     */
    private static Path jetify(Path aar, Path outDir) throws IOException {
        Files.createDirectories(outDir);
        Path out = outDir.resolve(aar.getFileName());
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        processor.transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
        return out;
    }

    /** Rewrites what aapt v1 rejects but aapt2 takes. */
    private static void fixForAapt(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Resource type comes from the parent folder name, such as "values-v21" or
                // "layout-land".
                String name = file.getParent().getFileName().toString();
                if (!file.toString().endsWith(".xml")) continue;
                String text = Files.readString(file);
                String fixed = text;
                if (name.startsWith("values")) {
                    // For example <id name="a"/> becomes <item type="id" name="a"/>, and a format
                    // on an android: attr is dropped whether it comes before or after the name.
                    fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                } else if (name.startsWith("layout")) {
                    // "@id/a" becomes "@+id/a", so an id referenced but not declared is declared
                    // here.
                    fixed = fixed.replace("\"@id/", "\"@+id/");
                }
                // Only changed files are written back.
                if (!fixed.equals(text)) Files.writeString(file, fixed);
            }
        }
    }

    /**
     * Splits on the platform path separator and drops blanks, so "a.aar:b.aar\n" gives [a.aar,
     * b.aar] on Unix; a missing file throws.
     */
    private static List<String> readList(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!s.isBlank()) list.add(s.trim());
        }
        return list;
    }

    private static void run(List<String> command) throws IOException, InterruptedException {
        // Inherited streams put aapt's output in the build log; the error message names only the
        // first two words of the command.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + command.get(0) + " " + command.get(1));
    }

    private static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // An entry whose normalized path falls outside dir, such as "../x", is skipped.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry's bytes, since the zip stream ends each entry
                    // there.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        // A missing source folder is a no-op, which covers AARs with no assets.
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Walk order lists a folder before its contents, so parents exist before files are
                // copied; the source root itself maps to the target root.
                Path out = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(out);
                else Files.copy(file, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Deepest paths first, so each folder is empty when deleted; a failed delete is
            // ignored.
            files.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(p -> p.toFile().delete());
        }
    }
}
