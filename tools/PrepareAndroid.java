// Build step run by Maven (exec-maven-plugin, generate-sources) with the JDK alone:
// 1. unpacks each AAR's classes.jar and libs/*.jar onto the class path (main AARs into target/classes,
//    test-only AARs into target/test-classes);
// 2. packages the manifest, src/main/res (first), the libraries' res and src/main/assets with Debian's aapt
//    into target/resources.ap_, mending what aapt v1 can't read in modern AAR res;
// 3. writes each library's R class from the single resource table, and checks the committed R.java against it;
// 4. writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * Passed to aapt with -I, so android: attributes and framework resources resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * args[0] is the project base directory; every output goes under its target directory.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path mainAars = target.resolve("aars/main"), allAars = target.resolve("aars/all");
        // An AAR counts as test-only when its file name is absent from aars/main; only file names
        // are compared.
        List<Path> main = list(mainAars), testOnly = new ArrayList<>();
        Set<String> mainNames = main.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        for (Path p : list(allAars)) if (!mainNames.contains(p.getFileName().toString())) testOnly.add(p);

        // With the stamp present, unpacking is skipped; removing the stamp or target makes the
        // next run unpack again.
        Path stamp = target.resolve("aars/unpacked.stamp");
        if (!Files.exists(stamp)) {
            for (Path aar : main) unpackClasses(aar, target.resolve("classes"));
            for (Path aar : testOnly) unpackClasses(aar, target.resolve("test-classes"));
            Files.writeString(stamp, "");
        }

        // Library res, mended, app res first.
        Path resRoot = target.resolve("aar-res");
        // Cleared each run, so attribute drops start again from fresh copies of the library res.
        deleteTree(resRoot);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
            "-S", base.resolve("src/main/res").toString()));
        // A TreeMap, so packages are processed in name order. AARs sharing a package merge their
        // R.txt lines.
        Map<String, List<String>> libSymbols = new TreeMap<>(); // package -> R.txt lines
        List<Path> libRes = new ArrayList<>();
        for (Path aar : main) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml"), rtxt = zip.getEntry("R.txt");
                if (manifest != null && rtxt != null) {
                    // The package comes from the manifest's package attribute. An AAR without a
                    // manifest or an R.txt still contributes res but gets no R class.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, manifest));
                    if (m.find()) libSymbols.computeIfAbsent(m.group(1), k -> new ArrayList<>())
                        .addAll(Arrays.asList(read(zip, rtxt).split("\n")));
                }
                Path dir = resRoot.resolve(name);
                boolean any = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    Path out = dir.resolve(e.getName());
                    Files.createDirectories(out.getParent());
                    if (e.getName().startsWith("res/values")) {
                        // Rewrites <id name="x"/> and an empty <id name="x"></id> as <item
                        // type="id" name="x"/>; for example, <id name="tag"/> becomes <item
                        // type="id" name="tag"/>.
                        String xml = read(zip, e).replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<id name=\"([^\"]+)\">\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                        Files.writeString(out, xml);
                    } else {
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out); }
                    }
                    any = true;
                }
                // Only AARs with at least one res/ file add an -S directory.
                if (any) libRes.add(dir.resolve("res"));
            }
        }
        for (Path r : libRes) cmd.addAll(List.of("-S", r.toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        Path symbols = target.resolve("aapt");
        Files.createDirectories(symbols.resolve("gen"));
        // R.txt goes into target/aapt and is the table read below; -F writes resources.ap_, which
        // test_config.properties points Robolectric at.
        cmd.addAll(List.of("--output-text-symbols", symbols.toString(), "-J", symbols.resolve("gen").toString(),
            "-F", target.resolve("resources.ap_").toString()));

        // aapt v1 knows the API 29 framework only: drop library attrs it lacks and try again.
        Pattern missingAttr = Pattern.compile("attribute android:(\\w+)");
        // Runs aapt, collects the attribute names named in its errors, removes them from the
        // library res and tries again. It gives up when no names are found, or on the 22nd failing
        // run.
        for (int attempt = 0; ; attempt++) {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Merges stderr into stdout and reads all of it before waitFor, so aapt never blocks
            // on a full pipe.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() == 0) break;
            Matcher m = missingAttr.matcher(out);
            Set<String> attrs = new TreeSet<>();
            while (m.find()) attrs.add(m.group(1));
            // Prints aapt's output and exits with status 1, which fails the build.
            if (attrs.isEmpty() || attempt > 20) { System.err.println(out); System.exit(1); }
            // Only library res directories are edited; src/main/res is left as it is.
            for (Path r : libRes) dropAttrs(r, attrs);
        }

        // The table: "type name" -> value, as aapt wrote it.
        Map<String, String> table = new HashMap<>();
        // R.txt lines read "int type name value" or "int[] styleable name { … }". Limit 4 keeps an
        // array value whole.
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) table.put(f[1] + " " + f[2], f[3]);
        }

        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        for (Map.Entry<String, List<String>> lib : libSymbols.entrySet()) {
            // The app's own package is skipped, because its committed R.java is checked below
            // instead.
            if (lib.getKey().equals("cn.telnonor.app")) continue;
            Map<String, Map<String, String>> byType = new TreeMap<>();
            for (String line : lib.getValue()) {
                // trim removes a trailing \r, since the split is on \n alone.
                String[] f = line.trim().split(" ", 4);
                if (f.length < 4) continue;
                String value = table.get(f[1] + " " + f[2]);
                if (value == null) continue; // an old R.txt may name resources that no longer exist
                // The ids come from the app's table, so library R fields match resources.ap_.
                // Fields are non-final, matching --non-constant-id.
                String decl = f[0].equals("int[]")
                    ? "public static int[] " + f[2] + " = " + value.replace("{", "{ ").replace("}", " }") + ";"
                    : "public static int " + f[2] + " = " + value + ";";
                // Nested TreeMaps sort types and names, so the same input always writes the same
                // source.
                byType.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], decl);
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> t : byType.entrySet()) {
                src.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String d : t.getValue().values()) src.append("    ").append(d).append('\n');
                src.append("  }\n");
            }
            Path out = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.append("}\n"));
        }

        // The committed R.java must agree with the table (res/values/public.xml fixes the ids).
        String type = null;
        List<String> mismatches = new ArrayList<>();
        // Only hex-valued int fields match, so int[] lines in R.java are not compared.
        Pattern cls = Pattern.compile("class (\\w+) \\{"), field = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+);");
        for (String line : Files.readAllLines(base.resolve("src/main/java/cn/telnonor/app/R.java"))) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            // Each class line sets the type used for the fields that follow.
            if (c.find()) type = c.group(1);
            else if (f.find() && !f.group(2).equalsIgnoreCase(table.get(type + " " + f.group(1))))
                mismatches.add(type + "." + f.group(1) + " " + f.group(2) + " vs " + table.get(type + " " + f.group(1)));
        }
        // Reports every mismatch at once, then exits with status 1. A field absent from the table
        // shows as "vs null".
        if (!mismatches.isEmpty()) { System.err.println("R.java disagrees with the resource table: " + mismatches); System.exit(1); }

        // Robolectric reads com/android/tools/test_config.properties from the test class path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
            + "\nandroid_resource_apk=" + target.resolve("resources.ap_") + "\nandroid_custom_package=cn.telnonor.app\n");
    }

    /**
     * Returns the .aar files sorted by path, or an empty list when the directory is missing.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void unpackClasses(Path aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (!e.getName().equals("classes.jar") && !(e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        String n = c.getName();
                        // Every jar has its own MANIFEST.MF and signature files, so these per-jar
                        // files are left out of the shared tree.
                        if (c.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                        Path out = into.resolve(n);
                        Files.createDirectories(out.getParent());
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Line-based: in files under values* directories, it removes each line containing <attr
     * name="android:X" for a listed X. A file is rewritten only when a line was removed.
     */
    static void dropAttrs(Path res, Set<String> attrs) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                List<String> lines = Files.readAllLines(p), kept = new ArrayList<>();
                for (String l : lines) if (attrs.stream().noneMatch(a -> l.contains("<attr name=\"android:" + a + "\""))) kept.add(l);
                if (kept.size() != lines.size()) Files.write(p, kept);
            }
        }
    }

    /**
     * The reverse-sorted walk deletes children before their parents. A missing directory is a
     * no-op.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
