/*
 * Both modes first load R.java into a map from "type/field" to a lowercased hex id, and args[1]
 * decides which mode runs. In check mode, each plain int line of R.txt is compared against that
 * map. Otherwise, files under the comma-separated res dirs are walked to collect the resources
 * they define and every @+id name. A public.xml is then built from id declarations followed by the
 * R.java entries that were found.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Keeps aapt's resource ids equal to the first commit's R.java.
 * PublicIds R.java res[,res2] out.xml : writes public.xml for every R.java field that the res dirs define.
 * PublicIds R.java --check R.txt : fails when aapt gave a defined resource another id.
 */
public class PublicIds {
    /**
     * Each field is keyed by the most recent "static final class" header, and fields appearing
     * before any header are skipped. For example, "int app_name = 0x7F0B0001;" inside class string
     * becomes string/app_name -> 0x7f0b0001.
     */
    static Map<String, String> readR(Path r) throws IOException {
        Map<String, String> ids = new LinkedHashMap<>();
        String type = null;
        Pattern cls = Pattern.compile("static final class (\\w+)");
        Pattern field = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+);");
        for (String line : Files.readAllLines(r)) {
            Matcher c = cls.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = field.matcher(line);
            if (f.find() && type != null) ids.put(type + "/" + f.group(1), f.group(2).toLowerCase());
        }
        return ids;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> ids = readR(Paths.get(args[0]));
        if (args[1].equals("--check")) {
            int bad = 0;
            for (String line : Files.readAllLines(Paths.get(args[2]))) {
                String[] p = line.split(" ");
                // An R.txt line such as "int string app_name 0x7f0b0001" splits into four tokens,
                // while int[] styleable lines and short lines are skipped.
                if (p.length < 4 || p[0].startsWith("int[]") || !p[0].equals("int")) continue;
                String want = ids.get(p[1] + "/" + p[2]);
                // Resources that R.java lacks are ignored, so only changed ids count as failures.
                if (want != null && !want.equals(p[3].toLowerCase())) {
                    System.err.println("id differs from R.java: " + p[1] + "/" + p[2] + " " + p[3] + " != " + want);
                    bad++;
                }
            }
            if (bad > 0) System.exit(1);
            return;
        }
        Map<String, String> defined = new LinkedHashMap<>();
        TreeSet<String> plusIds = new TreeSet<>();
        // Dotted names are kept as written so that public.xml can use them, but their keys use
        // underscores, matching R.java fields: a style named Theme.App is stored under
        // style/Theme_App.
        Pattern named = Pattern.compile("<(string|color|dimen|style|array|string-array|integer-array|item|drawable)\\s[^>]*name=\"([\\w.]+)\"");
        Pattern typed = Pattern.compile("type=\"(\\w+)\"");
        Pattern plus = Pattern.compile("@\\+id/(\\w+)");
        List<Path> files = new ArrayList<>();
        for (String res : args[1].split(","))
            try (Stream<Path> s = Files.walk(Paths.get(res))) { s.filter(Files::isRegularFile).forEach(files::add); }
        for (Path f : files) {
            String dir = f.getParent().getFileName().toString();
            // The qualifier is dropped from the folder name, so drawable-hdpi gives drawable, and
            // res/layout/main.xml defines layout/main.
            String type = dir.split("-")[0];
            String name = f.getFileName().toString();
            if (!type.equals("values")) defined.put(type + "/" + name.substring(0, name.indexOf('.')), name.substring(0, name.indexOf('.')));
            if (!name.endsWith(".xml")) continue;
            String text = Files.readString(f);
            if (type.equals("values")) {
                Matcher m = named.matcher(text);
                while (m.find()) {
                    String tag = m.group(1);
                    // Both string-array and integer-array map to the single R type array.
                    String t = tag.endsWith("array") ? "array" : tag;
                    if (tag.equals("item")) {
                        // The type attribute is searched for only inside this item's opening tag,
                        // and untyped items are skipped.
                        int end = text.indexOf('>', m.start());
                        Matcher ty = typed.matcher(text.substring(m.start(), end));
                        if (!ty.find()) continue;
                        t = ty.group(1);
                    }
                    defined.put(t + "/" + m.group(2).replace('.', '_'), m.group(2));
                }
            }
            // @+id references are collected from every XML file, including values files.
            Matcher p = plus.matcher(text);
            while (p.find()) plusIds.add(p.group(1));
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The TreeSet keeps these id declarations sorted, and ids already defined by a values item
        // are not declared a second time.
        for (String id : plusIds) {
            if (!defined.containsKey("id/" + id)) out.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        }
        for (Map.Entry<String, String> e : ids.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("styleable/") || key.startsWith("attr/")) continue;
            boolean isId = key.startsWith("id/");
            // An id counts as defined if it is either declared in values or created through @+id.
            if (defined.containsKey(key) || (isId && plusIds.contains(key.substring(3)))) {
                String[] tn = key.split("/");
                // For a defined key, the stored name keeps its dots, while ids that come only from
                // @+id use the R.java field name.
                String name = defined.getOrDefault(key, tn[1]);
                out.append("  <public type=\"").append(tn[0]).append("\" name=\"").append(name)
                   .append("\" id=\"").append(e.getValue()).append("\"/>\n");
            }
        }
        out.append("</resources>\n");
        Path o = Paths.get(args[2]);
        Files.createDirectories(o.getParent());
        Files.writeString(o, out.toString());
    }
}
