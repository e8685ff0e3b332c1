/*
 * Stand-in for the server script paperfreecontracts.php, which can't be had here. A small HTTP
 * server on 127.0.0.1 (the JDK's own HttpServer, with Gson) that answers the app's requests, as
 * shared/design.md lists them, from the seed data file, keeping what the app sends in memory.
 * It has no speech engine: a transcript is a plain line naming the recording and its size.
 * Crash reports are appended to a text file, so that a run can read them.
 * Usage: java PaperFreeContractsStandIn PORT SEED_FILE [REPORT_FILE]
 */

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaperFreeContractsStandIn {
    static class User {
        String email, password, addedBy, medTransRemSeconds, favTempIds;
    }

    static class Variable {
        String id, name, type;
    }

    static class Template {
        String id, name, desc, dateTime, isMedical, html;
        List<Variable> variables;
    }

    static class FilledDocument {
        String id, tempID, email, dateTime;
        Map<String, String> values;
    }

    static class Seed {
        List<User> users;
        List<Template> templates;
        List<FilledDocument> filledDocuments;
    }

    private static final Gson GSON = new Gson();
    private final Seed seed;
    private final Path reportFile;
    private final Map<String, byte[]> recordings = new HashMap<>();
    private final Map<String, String> transcripts = new HashMap<>();
    private int lastDocID;

    PaperFreeContractsStandIn(Seed seed, Path reportFile) {
        this.seed = seed;
        this.reportFile = reportFile;
        for (FilledDocument doc : seed.filledDocuments) {
            lastDocID = Math.max(lastDocID, Integer.parseInt(doc.id));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Seed seed = GSON.fromJson(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8), Seed.class);
        Path reports = Paths.get(args.length > 2 ? args[2] : "target/stand-in-reports.txt");
        Files.deleteIfExists(reports);
        final PaperFreeContractsStandIn standIn = new PaperFreeContractsStandIn(seed, reports);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Stand-in server listening on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher m = Pattern.compile("(?:^|&)rquest=([^&]*)").matcher(query == null ? "" : query);
        String request = m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : "";
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, Object> answer;
        try {
            synchronized (this) {
                answer = answer(request, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            }
        } catch (RuntimeException e) {
            answer = status("false");
        }
        System.out.println(request + " -> " + answer.get("status"));
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> answer(String request, String contentType, byte[] body) throws IOException {
        if (request.equals("uploadRecording")) {
            return uploadRecording(contentType, body);
        }
        Map<?, ?> in = GSON.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
        User user = user(text(in, "email"));
        switch (request) {
            case "login":
                if (user == null || !user.password.equals(text(in, "password"))) {
                    return status("false");
                }
                return profile(user);
            case "changePassword":
                if (user == null || !user.password.equals(text(in, "oldPassword"))) {
                    return status("false");
                }
                user.password = text(in, "newPassword");
                return status("true");
            case "sendExceptionEmail":
                String report = text(in, "manufacturer") + " " + text(in, "model") + " SDK " + text(in, "version") + "\n"
                        + text(in, "message") + "\n" + text(in, "stacktrace") + "\n----\n";
                if (reportFile.getParent() != null) {
                    Files.createDirectories(reportFile.getParent());
                }
                Files.write(reportFile, report.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return status("true");
            case "getTemplates":
            case "getFavoriteTemplates":
            case "searchTemplates":
                return templates(request, user, text(in, "keyword"));
            case "addToFavoriteTemplate":
            case "removeFromFavoriteTemplate":
                return favorite(user, text(in, "fav_temp_id"), request.startsWith("add"));
            case "getFilledDocuments":
            case "searchFilledDocuments":
                return filledDocuments(user, text(in, "keyword"));
            case "getDocumentData":
                Template template = template(text(in, "docID"));
                return template == null ? status("false") : with(status("true"), "docData", template.html);
            case "getFilledDocumentData":
                FilledDocument doc = document(text(in, "docID"));
                return doc == null ? status("false") : with(status("true"), "docData", html(doc));
            case "getTemplateVariables":
                return templateVariables(template(text(in, "docID")), document(text(in, "filledDocID")));
            case "saveFilledDocument":
                return saveFilledDocument(in);
            case "getMedicalTranscription":
                return medicalTranscription(document(text(in, "docID")));
            default:
                return status("false");
        }
    }

    private Map<String, Object> profile(User user) {
        Map<String, Object> answer = status("true");
        answer.put("email", user.email);
        answer.put("addedBy", user.addedBy);
        answer.put("medTransRemSeconds", user.medTransRemSeconds);
        answer.put("favTempIds", user.favTempIds);
        return answer;
    }

    private Map<String, Object> templates(String request, User user, String keyword) {
        List<String> favorites = favorites(user);
        Map<String, Object> answer = status("true");
        for (Template t : seed.templates) {
            boolean shown = request.equals("getTemplates")
                    || (request.equals("getFavoriteTemplates") && favorites.contains(t.id))
                    || (request.equals("searchTemplates") && matches(keyword, t));
            if (shown) {
                row(answer, t.id, t.name, t.desc, t.dateTime);
            }
        }
        return lists(answer);
    }

    private Map<String, Object> favorite(User user, String templateID, boolean add) {
        if (user == null || template(templateID) == null) {
            return status("false");
        }
        List<String> favorites = favorites(user);
        favorites.remove(templateID);
        if (add) {
            favorites.add(templateID);
        }
        user.favTempIds = String.join(",", favorites);
        return with(status("true"), "favTempIds", user.favTempIds);
    }

    private Map<String, Object> filledDocuments(User user, String keyword) {
        Map<String, Object> answer = status("true");
        for (FilledDocument doc : seed.filledDocuments) {
            Template t = template(doc.tempID);
            if (user != null && doc.email.equals(user.email) && (keyword == null || matches(keyword, t))) {
                row(answer, doc.id, t.name, t.desc, doc.dateTime);
                add(answer, "tempIDList", doc.tempID);
            }
        }
        return lists(answer);
    }

    private Map<String, Object> templateVariables(Template template, FilledDocument doc) {
        if (template == null) {
            return status("false");
        }
        Map<String, Object> answer = with(status("true"), "isMedical", template.isMedical);
        for (Variable v : template.variables) {
            add(answer, "varIDList", v.id);
            add(answer, "varNameList", v.name);
            add(answer, "varTypeList", v.type);
            String value = doc == null ? null : doc.values.get(v.id);
            add(answer, "varValueList", value == null ? "" : value);
        }
        return answer;
    }

    private Map<String, Object> saveFilledDocument(Map<?, ?> in) {
        User user = user(first(in, "email"));
        Template template = template(first(in, "tempID"));
        String docID = first(in, "filledDocID");
        FilledDocument doc = document(docID);
        if (user == null || template == null || (docID != null && (doc == null || !doc.email.equals(user.email)))) {
            return status("false");
        }
        if (doc == null) {
            doc = new FilledDocument();
            doc.id = String.valueOf(++lastDocID);
            doc.tempID = template.id;
            doc.email = user.email;
            doc.values = new HashMap<>();
            seed.filledDocuments.add(doc);
        }
        doc.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        List<?> ids = (List<?>) in.get("varIDList"), values = (List<?>) in.get("varValueList"), durations = (List<?>) in.get("varDurationList");
        int seconds = 0;
        for (int i = 0; i < ids.size(); i++) {
            doc.values.put(String.valueOf(ids.get(i)), String.valueOf(values.get(i)));
            seconds += Integer.parseInt(String.valueOf(durations.get(i)));
        }
        if ("true".equals(template.isMedical)) {
            user.medTransRemSeconds = String.valueOf(Math.max(0, Integer.parseInt(user.medTransRemSeconds) - seconds));
        }
        Map<String, Object> answer = with(status("true"), "filledDocID", doc.id);
        answer.put("medTransRemSeconds", user.medTransRemSeconds);
        return answer;
    }

    private Map<String, Object> uploadRecording(String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || !part.endsWith("\r\n")) {
                continue;
            }
            String content = part.substring(split + 4, part.length() - 2);
            if (part.substring(0, split).contains("filename=")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String fileName = fields.get("file");
        Matcher m = Pattern.compile("(\\d+)_(\\d+)\\.mp3").matcher(fileName == null ? "" : fileName);
        FilledDocument doc = m.matches() ? document(m.group(1)) : null;
        if (file == null || doc == null || !doc.email.equals(fields.get("username"))) {
            return status("false");
        }
        recordings.put(fileName, file);
        transcripts.remove(fileName);
        return status("true");
    }

    private Map<String, Object> medicalTranscription(FilledDocument doc) {
        if (doc == null) {
            return status("false");
        }
        List<String> names = new ArrayList<>();
        for (Variable v : template(doc.tempID).variables) {
            if (v.type.equals("voice")) {
                names.add(doc.id + "_" + v.id + ".mp3");
            }
        }
        for (String name : names) {
            if (!recordings.containsKey(name)) {
                return status("not ready");
            }
        }
        for (String name : names) {
            transcripts.put(name, "Transcript of " + name + " (" + recordings.get(name).length + " bytes of audio)");
        }
        return status("true");
    }

    private String html(FilledDocument doc) {
        Template template = template(doc.tempID);
        String html = template.html;
        for (Variable v : template.variables) {
            String value = doc.values.get(v.id);
            if (v.type.equals("voice")) {
                String name = doc.id + "_" + v.id + ".mp3";
                value = transcripts.containsKey(name) ? transcripts.get(name) : "<a href=\"recordings/" + name + "\">" + name + "</a>";
            }
            html = html.replace("[" + v.name + "]", value == null ? "" : value);
        }
        return html;
    }

    private User user(String email) {
        for (User u : seed.users) {
            if (u.email.equals(email)) {
                return u;
            }
        }
        return null;
    }

    private Template template(String id) {
        for (Template t : seed.templates) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private FilledDocument document(String id) {
        for (FilledDocument d : seed.filledDocuments) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    private static List<String> favorites(User user) {
        List<String> ids = new ArrayList<>();
        if (user != null && !user.favTempIds.isEmpty()) {
            ids.addAll(Arrays.asList(user.favTempIds.split(",")));
        }
        return ids;
    }

    private static boolean matches(String keyword, Template t) {
        String k = keyword == null ? "" : keyword.toLowerCase();
        return t.name.toLowerCase().contains(k) || t.desc.toLowerCase().contains(k);
    }

    /** A value of a JSON map as text; numbers (IntegerMap values) as whole numbers. */
    private static String text(Map<?, ?> in, String key) {
        Object value = in == null ? null : in.get(key);
        if (value instanceof Number) {
            return String.valueOf(((Number) value).intValue());
        }
        return value == null ? null : value.toString();
    }

    /** The first entry of a list in a ListMap body, or null for an empty or missing list. */
    private static String first(Map<?, ?> in, String key) {
        List<?> list = (List<?>) in.get(key);
        return list == null || list.isEmpty() ? null : String.valueOf(list.get(0));
    }

    private static Map<String, Object> status(String status) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        return answer;
    }

    private static Map<String, Object> with(Map<String, Object> answer, String key, Object value) {
        answer.put(key, value);
        return answer;
    }

    private static void row(Map<String, Object> answer, String id, String name, String desc, String dateTime) {
        add(answer, "docIDList", id);
        add(answer, "docNameList", name);
        add(answer, "docDescList", desc);
        add(answer, "docDateTimeList", dateTime);
    }

    /** Makes sure the four row lists exist, empty when nothing matched. */
    private static Map<String, Object> lists(Map<String, Object> answer) {
        for (String key : new String[]{"docIDList", "docNameList", "docDescList", "docDateTimeList"}) {
            answer.putIfAbsent(key, new ArrayList<String>());
        }
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static void add(Map<String, Object> answer, String key, String value) {
        ((List<String>) answer.computeIfAbsent(key, k -> new ArrayList<String>())).add(value);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
