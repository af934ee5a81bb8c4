/*
 * Prepares Android resources and classes for a Maven build in one ordered pass, run with key=value
 * arguments. main parses the arguments into arg and then drives every other method. They share
 * static state: readFramework fills frameworkPublic, attrFormat and attrNames, and collectMacros
 * fills macros; both must run before copyRes and sanitizeManifest, whose sanitize calls read those
 * tables and write to log. The styleable rewrites inside copyRes add to compatAttrs, so the compat
 * attrs file can only be written after every copy is done. The aapt output, R.txt in work, is the
 * input to writeLibraryR.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Android resources for the Maven build (facts in BUILD-NOTES.md), run by exec-maven-plugin with the
 * java source launcher. Arguments are key=value (see pom.xml).
 *
 * 1. Unpacks the AARs that dependency:copy-dependencies put in target/aars/{main,test}; the classes of
 *    classes.jar and libs/*.jar go to target/classes (test AARs: target/test-classes).
 * 2. Copies the app's res and each AAR's res to work/res, rewriting what aapt v1 with the API 29
 *    framework rejects (each change is logged to work/sanitize-log.txt).
 * 3. Runs aapt package: the app's R.java and the resources apk that Robolectric reads.
 * 4. Writes one R class per AAR package from its R.txt and the app's symbol table.
 * Nothing is done when the inputs did not change (fingerprint).
 */
public class AndroidResPrep {
    /**
     * Namespace of android: attributes; sanitizeAttributes compares it with getNamespaceURI, which
     * only returns it because parse builds a namespace-aware parser.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Bits of an attr's format word, read by readFramework from the bag entry keyed 0x01000000 and
     * tested in frameworkValue.
     */
    static final int FORMAT_STRING = 0x2, FORMAT_BOOLEAN = 0x8, FORMAT_ENUM = 0x10000, FORMAT_FLAGS = 0x20000;
    static final Pattern ANDROID_REF = Pattern.compile("^[@?]android:(?:([a-z-]+)/)?([A-Za-z0-9_.]+)$");
    /**
     * One or more identifiers joined by "|", e.g. "top|start"; a numeric literal such as "0x10"
     * does not match, so frameworkValue leaves numbers alone.
     */
    static final Pattern NAMES = Pattern.compile("[A-Za-z_]\\w*(\\s*\\|\\s*[A-Za-z_]\\w*)*");
    /**
     * Trailing -vN qualifier of a res directory name, e.g. "values-v31" yields 31.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");
    static final int FRAMEWORK_API = 29;

    /**
     * Filled by main from the command line; path and arg.get read it, and an absent key makes path
     * throw on Path.of(null).
     */
    static final Map<String, String> arg = new HashMap<>();
    /** Public framework resources of API 29 as "type/name". */
    static final Set<String> frameworkPublic = new HashSet<>();
    /** Framework attr formats and their enum/flag names. */
    static final Map<String, Integer> attrFormat = new HashMap<>();
    /**
     * Enum and flag names per framework attr; an entry exists for every attr that has a format in
     * attrFormat, because readFramework creates it when the bag starts.
     */
    static final Map<String, Set<String>> attrNames = new HashMap<>();
    /**
     * Macro name to body text, from every values file of every res dir; a later file with the same
     * name replaces the earlier body.
     */
    static final Map<String, String> macros = new HashMap<>();
    /** android:* attrs of styleables that API 29 lacks, declared as never-set local attrs. */
    static final Set<String> compatAttrs = new TreeSet<>();
    /**
     * Opened in main before the manifest and res copies are sanitized, and closed before aapt runs
     * so the log is complete even when aapt fails.
     */
    static PrintWriter log;
    /**
     * Created lazily by parse and reused for every file.
     */
    static DocumentBuilder xmlParser;

    public static void main(String[] args) throws Exception {
        long start = System.currentTimeMillis();
        // Splits each argument at its first '=', so a value may itself hold '='; an argument
        // without '=' makes substring throw.
        for (String a : args) {
            int eq = a.indexOf('=');
            arg.put(a.substring(0, eq), a.substring(eq + 1));
        }
        Path work = path("work"), genDir = path("genDir"), apk = path("apk");
        List<Path> mainAars = files(path("mainAars"), ".aar");
        List<Path> testAars = files(path("testAars"), ".aar");

        // The build is skipped only when the apk exists and the stored fingerprint matches, so a
        // deleted apk forces a full rerun.
        String fingerprint = fingerprint(args, mainAars, testAars);
        Path fingerprintFile = work.resolve("fingerprint");
        if (Files.exists(apk) && Files.exists(fingerprintFile)
                && Files.readString(fingerprintFile).equals(fingerprint)) {
            System.out.println("[android-res] up to date");
            return;
        }
        // Wipes earlier copies and generated R classes; the fingerprint file is inside work and is
        // rewritten only after success, so a failed run is redone next time.
        deleteTree(work);
        deleteTree(genDir);
        Files.createDirectories(work);
        log = new PrintWriter(Files.newBufferedWriter(work.resolve("sanitize-log.txt")));

        // 1. AARs
        Map<String, Path> unpacked = new TreeMap<>();
        for (Path aar : mainAars) {
            Path dir = unzip(aar, work.resolve("aars"));
            unpacked.put(dir.getFileName().toString(), dir);
            extractClasses(dir, path("classes"));
        }
        for (Path aar : testAars) {
            extractClasses(unzip(aar, work.resolve("aars")), path("testClasses"));
        }

        // 2. res copies for aapt: the app's first, then the AARs alphabetically (first wins)
        readFramework();
        Map<String, Path> resDirs = new LinkedHashMap<>();
        // The app's res is inserted first under "_app", so it leads the -S list and its copy lands
        // in work/res/_app.
        if (Files.isDirectory(path("appRes"))) {
            resDirs.put("_app", path("appRes"));
        }
        unpacked.forEach((name, dir) -> {
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.put(name, dir.resolve("res"));
            }
        });
        // All macros are gathered before any copy, so a file can use a macro declared in another
        // res dir.
        for (Path res : resDirs.values()) {
            collectMacros(res);
        }
        List<String> aapt = new ArrayList<>(List.of(arg.get("aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors"));
        // Returns either the original manifest or a rewritten copy in work; packageOf later reads
        // whichever was used.
        Path manifest = sanitizeManifest(path("manifest"), work);
        aapt.addAll(List.of("-M", manifest.toString(), "-I", arg.get("framework")));
        List<String> sourceDirs = new ArrayList<>();
        for (Map.Entry<String, Path> e : resDirs.entrySet()) {
            Path copy = work.resolve("res").resolve(e.getKey());
            copyRes(e.getValue(), copy, e.getKey());
            sourceDirs.add(copy.toString());
        }
        // compatAttrs is only filled by the copyRes calls above, so this file has to be written
        // after that loop.
        if (!compatAttrs.isEmpty()) {
            Path compat = work.resolve("res/_compat/values/attrs.xml");
            Files.createDirectories(compat.getParent());
            Files.writeString(compat, compatAttrs.stream()
                    .map(a -> "    <attr name=\"" + a + "\" format=\"reference\" />\n")
                    .collect(Collectors.joining("", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n",
                            "</resources>\n")));
            // The compat dir goes right after the app's dir, or first without one, e.g. [_app, a,
            // b] becomes [_app, _compat, a, b].
            sourceDirs.add(resDirs.containsKey("_app") ? 1 : 0, work.resolve("res/_compat").toString());
        }
        for (String dir : sourceDirs) {
            aapt.addAll(List.of("-S", dir));
        }
        if (Files.isDirectory(path("appAssets"))) {
            aapt.addAll(List.of("-A", arg.get("appAssets")));
        }
        // The text symbols go to work/R.txt, which step 4 reads as the app's symbol table.
        aapt.addAll(List.of("-J", genDir.toString(), "--output-text-symbols", work.toString(),
                "-F", apk.toString()));
        log.close();

        // 3. aapt
        Files.createDirectories(genDir);
        Files.createDirectories(apk.getParent());
        // The command is saved with shell line continuations so it can be rerun by hand when aapt
        // fails.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" \\\n  ", aapt) + "\n");
        // stderr is merged and the whole output is read before waitFor, so aapt cannot stall on a
        // full pipe.
        Process process = new ProcessBuilder(aapt).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            System.err.println(output);
            System.err.println("[android-res] aapt failed; command in " + work.resolve("aapt-command.txt")
                    + ", rewrites in " + work.resolve("sanitize-log.txt"));
            // Exits without writing the fingerprint, so the next run starts again from scratch.
            System.exit(1);
        }

        // 4. library R classes
        int[] skipped = {0};
        int libraries = writeLibraryR(unpacked, work.resolve("R.txt"), genDir, packageOf(manifest), skipped);

        Files.writeString(fingerprintFile, fingerprint);
        // The res count leaves out the app's own dir.
        System.out.printf("[android-res] %d AARs (%d with res), %d library R classes (%d symbols absent from the"
                        + " app table), %.1f s%n", mainAars.size() + testAars.size(), resDirs.size()
                        - (resDirs.containsKey("_app") ? 1 : 0), libraries, skipped[0],
                (System.currentTimeMillis() - start) / 1000.0);
    }

    static Path path(String key) {
        return Path.of(arg.get(key));
    }

    /**
     * Recursive and sorted, so the fingerprint and copy order are stable; a missing dir gives an
     * empty list, and the suffix "" matches every regular file.
     */
    static List<Path> files(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(suffix)).sorted()
                    .collect(Collectors.toList());
        }
    }

    /**
     * Hashes the joined arguments plus, for each input file, its path, size and modification time;
     * contents are not read, so only a change to one of those values is noticed.
     */
    static String fingerprint(String[] args, List<Path> mainAars, List<Path> testAars) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        List<Path> inputs = new ArrayList<>(mainAars);
        inputs.addAll(testAars);
        inputs.addAll(files(path("appRes"), ""));
        inputs.addAll(files(path("appAssets"), ""));
        inputs.add(path("manifest"));
        inputs.add(path("tool"));
        md.update(String.join("\n", args).getBytes(StandardCharsets.UTF_8));
        for (Path p : inputs) {
            String line = p + " " + Files.size(p) + " " + Files.getLastModifiedTime(p).toMillis() + "\n";
            md.update(line.getBytes(StandardCharsets.UTF_8));
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Reverse order puts every child path before its parent directory, so each directory is
     * already empty when it is deleted.
     */
    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
        }
    }

    // ---- AARs -------------------------------------------------------------------------------

    static Path unzip(Path aar, Path into) throws IOException {
        // The directory takes the file name minus ".aar", e.g. "core.aar" is unpacked to
        // into/core.
        String name = aar.getFileName().toString();
        Path dir = into.resolve(name.substring(0, name.length() - ".aar".length()));
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Entries whose normalized path leaves dir, such as "../x", are skipped; directory
                // entries are skipped because createDirectories makes parents.
                Path target = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !target.startsWith(dir)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    // Files.copy without REPLACE_EXISTING throws on an existing file, so this
                    // relies on main having wiped work.
                    Files.copy(in, target);
                }
            }
        }
        return dir;
    }

    /** Classes and resources of classes.jar and libs/*.jar; of META-INF only the Kotlin module files. */
    static void extractClasses(Path aarDir, Path classes) throws IOException {
        // classes.jar is put first, so libs jars copied after it replace entries with the same
        // name.
        List<Path> jars = new ArrayList<>(files(aarDir.resolve("libs"), ".jar"));
        if (Files.exists(aarDir.resolve("classes.jar"))) {
            jars.add(0, aarDir.resolve("classes.jar"));
        }
        for (Path jar : jars) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    String name = e.getName();
                    boolean meta = name.startsWith("META-INF/");
                    Path target = classes.resolve(name).normalize();
                    // Skips everything under META-INF except top-level *.kotlin_module files,
                    // skips every module-info.class, and skips paths that normalize outside
                    // classes.
                    if (e.isDirectory() || (meta && !name.matches("META-INF/[^/]+\\.kotlin_module"))
                            || name.endsWith("module-info.class") || !target.startsWith(classes)) {
                        continue;
                    }
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // ---- framework (API 29) -----------------------------------------------------------------

    /** Reads from `aapt dump --values resources` which framework resources are public, and each attr's formats. */
    static void readFramework() throws Exception {
        // The dump output is scanned twice: first for resource ids, names and public flags, then
        // for attr bags.
        Process p = new ProcessBuilder(arg.get("aapt"), "dump", "--values", "resources", arg.get("framework"))
                .redirectErrorStream(true).start();
        List<String> lines = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines()
                .collect(Collectors.toList());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt dump failed: " + String.join("\n", lines));
        }
        // Groups: resource id in hex, "type/name", and the spec flags in hex.
        Pattern spec = Pattern.compile("\\s*spec resource 0x(\\w+) android:(\\w+/[\\w.]+): flags=0x(\\w+)");
        Pattern bag = Pattern.compile("\\s*resource 0x\\w+ android:attr/(\\w+): <bag>.*");
        Pattern entry = Pattern.compile("\\s*#\\d+ \\(Key=0x(\\w+)\\): \\(\\w+\\) #?(\\w+)");
        Map<String, String> names = new HashMap<>();
        for (String line : lines) {
            Matcher m = spec.matcher(line);
            if (m.matches()) {
                names.put(m.group(1), m.group(2));
                // The 0x40000000 spec flag is the bit taken as public; only those names go into
                // frameworkPublic.
                if ((Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) {
                    frameworkPublic.add(m.group(2));
                }
            }
        }
        // attr holds the bag being read; entry lines belong to it, "Parent=" lines keep it open,
        // and any other line ends it.
        String attr = null;
        for (String line : lines) {
            Matcher m;
            if ((m = bag.matcher(line)).matches()) {
                // A bag for an attr that already has a format is ignored, so a later bag cannot
                // overwrite the first one read.
                attr = attrFormat.containsKey(m.group(1)) ? null : m.group(1);
                if (attr != null) {
                    attrNames.put(attr, new HashSet<>());
                }
            } else if (attr != null && (m = entry.matcher(line)).matches()) {
                // Key 0x01000000 holds the attr's format word; other keys are enum or flag values,
                // named by the ids from the first pass, stored without their "id/" prefix.
                if (m.group(1).equals("01000000")) {
                    attrFormat.put(attr, Integer.parseInt(m.group(2), 16));
                } else if (names.containsKey(m.group(1))) {
                    attrNames.get(attr).add(names.get(m.group(1)).substring("id/".length()));
                }
            } else if (!line.trim().startsWith("Parent=")) {
                attr = null;
            }
        }
    }

    static boolean frameworkHas(String ref) {
        Matcher m = ANDROID_REF.matcher(ref.trim());
        if (!m.matches()) {
            return true; // not a plain framework reference (or a private @*android: one): leave it
        }
        String type = m.group(1) == null ? "attr" : m.group(1);
        return frameworkPublic.contains(type + "/" + m.group(2));
    }

    /** A literal value of a framework attr without the enum/flag names API 29 lacks; null if none is left. */
    static String frameworkValue(String attr, String value) {
        int format = attrFormat.getOrDefault(attr, 0);
        String v = value.trim();
        if ((format & (FORMAT_ENUM | FORMAT_FLAGS)) == 0 || (format & FORMAT_STRING) != 0
                || !NAMES.matcher(v).matches()
                || ((format & FORMAT_BOOLEAN) != 0 && (v.equals("true") || v.equals("false")))) {
            return value;
        }
        List<String> kept = new ArrayList<>();
        for (String name : v.split("\\|")) {
            // attrNames has an entry here, because an attr gets a format only after its bag
            // created that entry.
            if (attrNames.get(attr).contains(name.trim())) {
                kept.add(name.trim());
            }
        }
        return kept.isEmpty() ? null : String.join("|", kept);
    }

    // ---- res copies -------------------------------------------------------------------------

    static void collectMacros(Path res) throws IOException {
        // A regex over the raw text, not a DOM parse, run only on files in values* dirs; DOTALL
        // lets macro bodies span lines.
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
        for (Path f : files(res, ".xml")) {
            if (f.getParent().getFileName().toString().startsWith("values")) {
                Matcher m = macro.matcher(Files.readString(f));
                while (m.find()) {
                    macros.put(m.group(1), m.group(2).trim());
                }
            }
        }
    }

    /**
     * Up to ten rounds so macros that reference macros expand too; an unknown name stays as
     * written, and quoteReplacement keeps $ and \ in a body literal.
     */
    static String inlineMacros(String s) {
        for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            }
            s = m.appendTail(sb).toString();
        }
        return s;
    }

    static void copyRes(Path from, Path to, String label) throws Exception {
        for (Path f : files(from, "")) {
            Path rel = from.relativize(f);
            String dir = rel.getParent() == null ? "" : rel.getParent().toString();
            Matcher v = VERSION_QUALIFIER.matcher(dir);
            // Drops files in dirs qualified above API 29, e.g. values-v31, while layout-v21 is
            // kept.
            if (v.find() && Integer.parseInt(v.group(1)) > FRAMEWORK_API) {
                log.println(label + "/" + rel + ": dropped (" + dir + " is newer than API " + FRAMEWORK_API + ")");
                continue;
            }
            Path target = to.resolve(rel);
            Files.createDirectories(target.getParent());
            // XML outside raw* dirs is parsed and rewritten only when sanitize changed it; every
            // other file is copied byte for byte.
            if (f.toString().endsWith(".xml") && !dir.startsWith("raw")) {
                Document doc = parse(f);
                if (sanitize(doc, dir.startsWith("values"), label + "/" + rel)) {
                    write(doc, target);
                    continue;
                }
            }
            Files.copy(f, target);
        }
    }

    /** The manifest itself when aapt v1 accepts it, else a filtered copy in work. */
    static Path sanitizeManifest(Path manifest, Path work) throws Exception {
        // The manifest is sanitized as a non-values file, so @id/ references become @+id/ and
        // android: attributes are filtered.
        Document doc = parse(manifest);
        if (!sanitize(doc, false, "AndroidManifest.xml")) {
            return manifest;
        }
        Path copy = work.resolve("AndroidManifest.xml");
        write(doc, copy);
        return copy;
    }

    static Document parse(Path f) throws Exception {
        if (xmlParser == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            xmlParser = factory.newDocumentBuilder();
        }
        return xmlParser.parse(f.toFile());
    }

    /**
     * Serializes the DOM as UTF-8 and creates parent dirs first, since the manifest copy can be
     * the first file in its directory.
     */
    static void write(Document doc, Path target) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        Files.createDirectories(target.getParent());
        t.transform(new DOMSource(doc), new StreamResult(target.toFile()));
    }

    /** Applies the aapt v1 / API 29 rewrites of BUILD-NOTES §3 to one XML file; true if it changed. */
    static boolean sanitize(Document doc, boolean values, String where) {
        boolean changed = false;
        List<Element> elements = new ArrayList<>();
        // Every element is listed first, because the loop below removes and renames nodes as it
        // goes.
        collect(doc.getDocumentElement(), elements);
        for (Element el : elements) {
            if (el.getParentNode() == null) {
                continue; // inside a removed element
            }
            String tag = el.getTagName(), name = el.getAttribute("name");
            // Only direct children of the root in values files get the tag rewrites; macro
            // elements are removed because collectMacros already holds their bodies for inlining.
            if (values && el.getParentNode() == doc.getDocumentElement()) {
                if (tag.equals("macro")) {
                    el.getParentNode().removeChild(el);
                    log.println(where + ": macro " + name + " inlined");
                    changed = true;
                    continue;
                }
                if (tag.equals("id")) {
                    el = rename(el, "item");
                    el.setAttribute("type", "id");
                    log.println(where + ": <id name=\"" + name + "\"> -> <item type=\"id\">");
                    changed = true;
                } else if (tag.equals("dimen") && el.getTextContent().trim().endsWith("%")) {
                    el = rename(el, "item");
                    el.setAttribute("type", "dimen");
                    el.setAttribute("format", "fraction");
                    log.println(where + ": dimen " + name + " -> fraction item");
                    changed = true;
                } else if (tag.equals("declare-styleable")) {
                    // Styleables are handled whole by sanitizeStyleable, so their attributes skip
                    // the checks below.
                    changed |= sanitizeStyleable(el, where);
                    continue;
                }
            }
            // Style items for android: attrs are removed when API 29 has no public attr of that
            // name or no enum/flag name remains; otherwise unknown names are stripped from the
            // text.
            if (values && tag.equals("item") && name.startsWith("android:")) {
                String attr = name.substring("android:".length());
                String value = el.getTextContent();
                String kept = frameworkPublic.contains("attr/" + attr) ? frameworkValue(attr, value) : null;
                if (kept == null) {
                    el.getParentNode().removeChild(el);
                    log.println(where + ": item " + name + " removed (not in API " + FRAMEWORK_API + ")");
                    changed = true;
                    continue;
                } else if (!kept.equals(value)) {
                    el.setTextContent(kept);
                    log.println(where + ": item " + name + " \"" + value + "\" -> \"" + kept + "\"");
                    changed = true;
                }
            }
            // Elements holding only text get macros inlined, or are removed when the text is a
            // framework reference API 29 lacks.
            if (values && el.getChildNodes().getLength() == 1 && el.getFirstChild().getNodeType() == Node.TEXT_NODE) {
                String text = el.getTextContent();
                if (text.contains("@macro/")) {
                    el.setTextContent(inlineMacros(text));
                    changed = true;
                } else if (!frameworkHas(text)) {
                    el.getParentNode().removeChild(el);
                    log.println(where + ": <" + tag + " name=\"" + name + "\"> removed (" + text.trim()
                            + " not in API " + FRAMEWORK_API + ")");
                    changed = true;
                    continue;
                }
            }
            changed |= sanitizeAttributes(el, values, where);
        }
        return changed;
    }

    /**
     * Walks the attributes backwards because removeAttributeNode shifts later indexes in the
     * NamedNodeMap.
     */
    static boolean sanitizeAttributes(Element el, boolean values, String where) {
        boolean changed = false;
        NamedNodeMap attrs = el.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            String value = a.getValue(), fixed = inlineMacros(value);
            // In layouts and the manifest, "@id/x" becomes "@+id/x", so aapt declares the id
            // instead of requiring it to exist.
            if (!values && fixed.startsWith("@id/")) {
                fixed = "@+id/" + fixed.substring("@id/".length());
            }
            // An android: attribute becomes null, and is removed, when its name is not a public
            // framework attr or none of its enum/flag names remain.
            if (ANDROID_NS.equals(a.getNamespaceURI())) {
                String attr = a.getLocalName();
                fixed = frameworkPublic.contains("attr/" + attr) ? frameworkValue(attr, fixed) : null;
            }
            // A value that is, or became, a framework reference API 29 lacks is removed too.
            if (fixed != null && !frameworkHas(fixed)) {
                fixed = null;
            }
            if (fixed == null) {
                el.removeAttributeNode(a);
                log.println(where + ": <" + el.getTagName() + "> " + a.getName() + "=\"" + value
                        + "\" removed (not in API " + FRAMEWORK_API + ")");
                changed = true;
            } else if (!fixed.equals(value)) {
                a.setValue(fixed);
                // Rewrites from macro inlining alone are not logged.
                if (!value.contains("@macro/")) {
                    log.println(where + ": <" + el.getTagName() + "> " + a.getName() + "=\"" + value + "\" -> \""
                            + fixed + "\"");
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * android:* attrs in a styleable lose their format (aapt v1: "already defined"); those API 29 lacks
     * become a never-set local attr aaptcompat_android_X (the library R aliases the old index to it);
     * duplicates are removed.
     */
    static boolean sanitizeStyleable(Element styleable, String where) {
        boolean changed = false;
        Set<String> seen = new HashSet<>();
        for (Element attr : children(styleable)) {
            String name = attr.getAttribute("name");
            if (name.startsWith("android:")) {
                String plain = name.substring("android:".length());
                if (!frameworkPublic.contains("attr/" + plain)) {
                    name = "aaptcompat_android_" + plain;
                    attr.setAttribute("name", name);
                    compatAttrs.add(name);
                    log.println(where + ": styleable " + styleable.getAttribute("name") + " android:" + plain
                            + " -> " + name);
                    changed = true;
                }
                if (attr.hasAttribute("format") || attr.hasChildNodes()) {
                    log.println(where + ": styleable " + styleable.getAttribute("name") + " " + name
                            + " format removed");
                    attr.removeAttribute("format");
                    while (attr.hasChildNodes()) {
                        attr.removeChild(attr.getFirstChild());
                    }
                    changed = true;
                }
            }
            if (!seen.add(name)) {
                styleable.removeChild(attr);
                log.println(where + ": styleable " + styleable.getAttribute("name") + " duplicate " + name
                        + " removed");
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Pre-order, depth first; recursion depth equals the XML nesting depth.
     */
    static void collect(Element el, List<Element> into) {
        into.add(el);
        for (Element child : children(el)) {
            collect(child, into);
        }
    }

    /**
     * Direct element children only, returned as a snapshot list, so callers can remove nodes while
     * iterating.
     */
    static List<Element> children(Element el) {
        List<Element> list = new ArrayList<>();
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * Keeps the namespace; callers use the returned node, since renameNode may return a different
     * object.
     */
    static Element rename(Element el, String tag) {
        return (Element) el.getOwnerDocument().renameNode(el, el.getNamespaceURI(), tag);
    }

    // ---- library R classes ------------------------------------------------------------------

    static String packageOf(Path manifest) throws IOException {
        // The first package="..." in the raw text, or "" when there is none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : "";
    }

    /** "type/name" -> "int 0x7f..." or "int[] { ... }" from an R.txt. */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> symbols = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) {
                symbols.put(f[1] + "/" + f[2], f[0] + " " + f[3]);
            }
        }
        return symbols;
    }

    /** Like AGP for libraries: non-final fields named by the AAR's R.txt, values from the app's table. */
    static int writeLibraryR(Map<String, Path> aars, Path appRTxt, Path genDir, String appPackage, int[] skipped)
            throws IOException {
        Map<String, String> app = readSymbols(appRTxt);
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (Path dir : aars.values()) {
            Path rTxt = dir.resolve("R.txt"), manifest = dir.resolve("AndroidManifest.xml");
            // AARs sharing a package are merged into one set; the app's own package is skipped, as
            // aapt already wrote its R.java to genDir.
            if (Files.exists(rTxt) && Files.exists(manifest) && !packageOf(manifest).equals(appPackage)) {
                byPackage.computeIfAbsent(packageOf(manifest), k -> new TreeSet<>())
                        .addAll(readSymbols(rTxt).keySet());
            }
        }
        int written = 0;
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            Map<String, List<String>> types = new TreeMap<>();
            for (String symbol : e.getValue()) {
                String value = app.get(symbol);
                // A styleable index like "styleable/Foo_android_bar" missing from the app table is
                // looked up as "styleable/Foo_aaptcompat_android_bar", the name the renamed attr
                // got in sanitizeStyleable.
                int compat = symbol.lastIndexOf("_android_");
                if (value == null && symbol.startsWith("styleable/") && compat > 0) {
                    value = app.get(symbol.substring(0, compat) + "_aaptcompat" + symbol.substring(compat));
                }
                if (value == null) {
                    skipped[0]++;
                    continue;
                }
                String[] typeName = symbol.split("/", 2), javaTypeValue = value.split(" ", 2);
                // Fields are static but not final, so they are not compile-time constants; the
                // type and value come from the app's table.
                types.computeIfAbsent(typeName[0], k -> new ArrayList<>()).add("        public static "
                        + javaTypeValue[0] + " " + typeName[1] + " = " + javaTypeValue[1] + ";");
            }
            // A package with no resolved symbol gets no R class and is not counted.
            if (types.isEmpty()) {
                continue;
            }
            StringBuilder java = new StringBuilder("/* Generated by tools/AndroidResPrep.java. */\npackage "
                    + e.getKey() + ";\n\npublic final class R {\n    private R() {}\n");
            types.forEach((type, fields) -> java.append("\n    public static final class ").append(type)
                    .append(" {\n        private ").append(type).append("() {}\n\n")
                    .append(String.join("\n", fields)).append("\n    }\n"));
            java.append("}\n");
            // Written to genDir in the package path, one nested class per resource type, in
            // alphabetical order.
            Path out = genDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, java);
            written++;
        }
        return written;
    }
}
