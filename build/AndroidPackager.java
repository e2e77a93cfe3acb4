/*
 * Build step that stands in for the Android Gradle plugin, run by Maven before compiling (see pom.xml).
 * Maven puts no AAR on a class path and links no Android resources, so this step:
 * - unpacks the classes of each AAR that Maven copied to target/aar/main into target/classes, and of
 *   each test-only AAR (target/aar/test) into target/test-classes;
 * - links src/main/res and every AAR's res with Debian's aapt into target/resources.ap_;
 * - writes the app's R and one R for each library package, with the merged ids, and compiles them;
 * - tells Robolectric where the manifest and the resources are (com/android/tools/test_config.properties).
 * Usage: java build/AndroidPackager.java PROJECT_DIR FRAMEWORK_RES_APK
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

public class AndroidPackager {

    /** The project holds this package's R itself, with the id that its code was built with. */
    private static final Set<String> OWN_R = Set.of("com.google.android.play.corecommon");

    /**
     * Only the first package attribute counts; a manifest without one gives that library no R.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path aarRes = target.resolve("aar-res");
        Path rSources = target.resolve("generated-sources/r");
        // Starting from empty trees keeps earlier runs out: the R.java existence check below would
        // otherwise skip a package because of a stale file.
        deleteTree(aarRes);
        deleteTree(rSources);

        // Sorted, so the -S overlays are added in the same order on each run.
        Set<String> mainAars = list(target.resolve("aar/main"));
        Map<String, Path> libraryRTxt = new HashMap<>();
        // The app's res comes first; --auto-add-overlay lets each later AAR res add resources the
        // app does not define.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        for (String aar : mainAars) {
            // e.g. core-1.2.aar unpacks its res, R.txt and manifest into target/aar-res/core-1.2.
            Path dir = aarRes.resolve(aar.replaceAll("\\.aar$", ""));
            unpackAar(target.resolve("aar/main").resolve(aar), classes, dir);
            if (Files.isDirectory(dir.resolve("res"))) {
                aapt.add("-S");
                aapt.add(dir.resolve("res").toString());
            }
            // A missing manifest makes readString throw and stops the build; an AAR with no
            // package match or no R.txt gets no R class.
            Path manifest = dir.resolve("AndroidManifest.xml");
            Matcher m = PACKAGE.matcher(Files.readString(manifest));
            if (m.find() && Files.exists(dir.resolve("R.txt"))) {
                libraryRTxt.put(m.group(1), dir.resolve("R.txt"));
            }
        }
        // Test-only AARs give classes only: a null resDir keeps their res out of linking. Ones
        // also in aar/main were already unpacked into target/classes.
        for (String aar : list(target.resolve("aar/test"))) {
            if (!mainAars.contains(aar)) {
                unpackAar(target.resolve("aar/test").resolve(aar), testClasses, null);
            }
        }

        Files.createDirectories(rSources);
        // aapt writes the app package's R.java under rSources and the merged R.txt into target,
        // which is read just below.
        aapt.addAll(List.of("-J", rSources.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", target.toString()));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", aapt));
        }

        Map<String, String> merged = readSymbols(target.resolve("R.txt"));
        for (Map.Entry<String, Path> library : libraryRTxt.entrySet()) {
            String pkg = library.getKey();
            // Skips OWN_R and any package aapt already wrote an R.java for, such as the app's own.
            if (OWN_R.contains(pkg) || Files.exists(rSources.resolve(pkg.replace('.', '/')).resolve("R.java"))) {
                continue;
            }
            // The library's R.txt supplies only names; values come from merged, e.g. "drawable
            // icon" gets the id aapt linked into resources.ap_, not the one in the library's file.
            writeR(rSources, pkg, readSymbols(library.getValue()).keySet(), merged);
        }
        // R classes compile into target/classes beside the unpacked AAR classes; a nonzero result
        // from javac means a compile error.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-encoding", "UTF-8", "-d", classes.toString()));
        try (Stream<Path> files = Files.walk(rSources)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("R classes did not compile");
        }

        // target/test-classes is on Maven's test class path, where Robolectric finds this file.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.fenvalix.air\n");
    }

    /**
     * A missing directory gives an empty set, so a build with no test-only AARs still runs.
     */
    private static Set<String> list(Path dir) throws IOException {
        Set<String> names = new TreeSet<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).forEach(names::add);
            }
        }
        return names;
    }

    /** Classes (classes.jar and libs/*.jar) go to classesDir; res, R.txt and the manifest to resDir. */
    private static void unpackAar(Path aar, Path classesDir, Path resDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    // The nested jar is read straight from the AAR stream and never written to
                    // disk.
                    unpackJar(zip, classesDir);
                } else if (resDir != null && (name.startsWith("res/") || name.equals("R.txt") || name.equals("AndroidManifest.xml"))) {
                    Path out = resDir.resolve(name);
                    Files.createDirectories(out.getParent());
                    byte[] bytes = zip.readAllBytes();
                    // Only res XML is rewritten; images, R.txt and the manifest are copied
                    // unchanged.
                    if (name.startsWith("res/") && name.endsWith(".xml")) {
                        bytes = toAapt1(name, new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(out, bytes);
                }
            }
        }
    }

    private static void unpackJar(InputStream jar, Path classesDir) throws IOException {
        // Left open: closing it would close the AAR stream that unpackAar is still reading.
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String name = e.getName();
            // Each jar has its own manifest; without the skip each would overwrite the last one in
            // classesDir.
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.contains("..")) {
                continue;
            }
            Path out = classesDir.resolve(name);
            Files.createDirectories(out.getParent());
            Files.write(out, zip.readAllBytes());
        }
    }

    /** Rewrites the three aapt2 forms that aapt v1 rejects. */
    private static String toAapt1(String name, String xml) {
        if (name.startsWith("res/values")) {
            // e.g. <id name="tab"/> becomes <item type="id" name="tab"/>, and an android: attr
            // loses its format whichever attribute comes first.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
        } else if (name.startsWith("res/layout")) {
            // Every "@id/ becomes "@+id/, so a referenced id is created even when nothing else
            // declares it.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    /** R.txt lines by "type name", e.g. "styleable View" gives "int[] styleable View { 0x7f0400a1 }". */
    private static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> symbols = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // Limit 4 keeps a braced int[] list whole in parts[3]; shorter lines are dropped, and
            // a repeated key keeps its last line.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) {
                symbols.put(parts[1] + " " + parts[2], line);
            }
        }
        return symbols;
    }

    private static void writeR(Path root, String pkg, Set<String> names, Map<String, String> merged) throws IOException {
        Map<String, StringBuilder> types = new HashMap<>();
        // TreeSet gives key order within each type; a name that merged lacks gets no field.
        for (String key : new TreeSet<>(names)) {
            String line = merged.get(key);
            if (line == null) {
                continue;
            }
            String[] parts = line.split(" ", 4);
            // e.g. "int drawable icon 0x7f080003" adds public static final int icon = 0x7f080003;
            // to class drawable, and an int[] value is prefixed with new int[].
            types.computeIfAbsent(parts[1], t -> new StringBuilder())
                    .append("    public static final ").append(parts[0]).append(' ').append(parts[2])
                    .append(" = ").append(parts[0].equals("int[]") ? "new int[] " + parts[3] : parts[3]).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((type, fields) -> java.append("  public static final class ").append(type).append(" {\n")
                .append(fields).append("  }\n"));
        java.append("}\n");
        // The path mirrors the package and is the one main checks before calling writeR.
        Path file = root.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes each file before its directory; the lambda wraps
                // IOException since forEach takes no checked exception.
                files.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.delete(p);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            }
        }
    }
}
