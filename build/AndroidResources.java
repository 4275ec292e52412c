/*
 * Turns the argument lists into ordered sets of AAR paths, then unpacks runtime AARs into
 * target/classes, collecting their res folders and R packages, and test-only AARs into
 * target/test-classes. It then builds one aapt command from the app's manifest, res and assets
 * plus what the runtime AARs gave. It runs that command and stops the build on a nonzero exit. The
 * properties file is written last, only after aapt has made the apk it names. All output lands
 * under target, and a rerun overwrites files in place.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (Maven puts no AAR on a class path): unpacks each
 * AAR, puts the classes of its classes.jar and libs/*.jar where javac and surefire see them,
 * runs Debian's aapt once over the app's and the AARs' resources to make R and the resources
 * apk, and writes the test_config.properties that Robolectric reads.
 * Arguments: project dir, framework-res.apk, runtime AARs, test AARs (path-separated lists).
 */
public class AndroidResources {

    /**
     * Captures the manifest's package attribute value, e.g. package="com.a.b" gives com.a.b; only
     * the first match is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        // Missing list arguments count as empty lists, while the project dir and framework apk
        // must be given.
        Set<String> mainAars = split(args.length > 2 ? args[2] : "");
        Set<String> testAars = split(args.length > 3 ? args[3] : "");
        // An AAR in both lists is treated as runtime only, so its classes go to classes and its
        // resources reach aapt once.
        testAars.removeAll(mainAars);

        List<String> resDirs = new ArrayList<>();
        // LinkedHashSet keeps first-seen order and drops repeats, so each package appears once in
        // --extra-packages.
        Set<String> packages = new LinkedHashSet<>();
        for (String aar : mainAars) {
            unpack(target, aar, target.resolve("classes"), resDirs, packages);
        }
        for (String aar : testAars) {
            // Null lists make test AARs contribute classes only; their resources and R packages
            // are skipped.
            unpack(target, aar, target.resolve("test-classes"), null, null);
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path rDir = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(rDir);
        // -f overwrites outputs, -m makes package directories under -J, and --auto-add-overlay
        // lets later -S folders add resources absent from earlier ones; the app's res comes first,
        // so it takes priority over AAR resources.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", args[1], "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            aapt.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        for (String res : resDirs) {
            aapt.addAll(List.of("-S", res));
        }
        if (!packages.isEmpty()) {
            // aapt writes an R class for each colon-joined package, e.g. packages a.b and c.d give
            // a.b:c.d.
            aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        }
        aapt.addAll(List.of("-J", rDir.toString(), "-F", apk.toString()));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        // waitFor blocks until aapt exits, so a failure stops the build before a config naming a
        // missing apk is written.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The paths are absolute because base was made absolute, so the file holds wherever the
        // tests run from.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.zallevik\n");
    }

    /**
     * Splits on the platform path separator and keeps only entries ending in .aar, so an empty
     * argument yields an empty set; e.g. a.aar:b.jar on a Unix-like system gives {a.aar}.
     */
    private static Set<String> split(String list) {
        Set<String> set = new LinkedHashSet<>();
        for (String s : list.split(java.io.File.pathSeparator)) {
            if (s.endsWith(".aar")) {
                set.add(s);
            }
        }
        return set;
    }

    /**
     * Copies the AAR's classes into classesDir; with resDirs given, also unpacks its res folder
     * and notes its package when its classes use that package's R.
     */
    private static void unpack(Path target, String aar, Path classesDir, List<String> resDirs, Set<String> packages) throws IOException {
        // The folder is the file name without .aar, e.g. foo-1.0.aar unpacks to
        // target/aars/foo-1.0.
        String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
        Path dir = target.resolve("aars").resolve(name);
        String manifest = "";
        // Jars are held in memory because the stream reads each entry once and the manifest may
        // come after them, while the R scan needs the package first.
        List<byte[]> jars = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(aar)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String entry = e.getName();
                if (entry.equals("classes.jar") || (entry.startsWith("libs/") && entry.endsWith(".jar"))) {
                    jars.add(zip.readAllBytes());
                } else if (entry.equals("AndroidManifest.xml")) {
                    manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                } else if (resDirs != null && entry.startsWith("res/") && !e.isDirectory()) {
                    write(dir.resolve(entry), zip);
                }
            }
        }
        Matcher m = PACKAGE.matcher(manifest);
        // Class files name R's inner classes with this prefix, e.g. package com.a gives com/a/R$,
        // which matches com/a/R$string; no manifest or no package attribute gives null and skips
        // the scan.
        String rPrefix = m.find() ? m.group(1).replace('.', '/') + "/R$" : null;
        boolean usesR = false;
        for (byte[] jar : jars) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.isDirectory() || !e.getName().endsWith(".class")) {
                        continue;
                    }
                    byte[] bytes = zip.readAllBytes();
                    Files.createDirectories(classesDir.resolve(e.getName()).getParent());
                    Files.write(classesDir.resolve(e.getName()), bytes);
                    // After one class matches, later classes are still copied but no longer
                    // scanned.
                    if (rPrefix != null && !usesR) {
                        // ISO-8859-1 maps each byte to one char, so ASCII names inside the class
                        // bytes are found as plain substrings.
                        usesR = new String(bytes, StandardCharsets.ISO_8859_1).contains(rPrefix);
                    }
                }
            }
        }
        // Only an AAR that had res files gets an -S entry, so aapt is not given a folder that does
        // not exist.
        if (resDirs != null && Files.isDirectory(dir.resolve("res"))) {
            resDirs.add(dir.resolve("res").toString());
        }
        if (packages != null && usesR) {
            // m still holds the earlier match; usesR can be true only when rPrefix, and so that
            // match, exists.
            packages.add(m.group(1));
        }
    }

    private static void write(Path file, InputStream in) throws IOException {
        Files.createDirectories(file.getParent());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
