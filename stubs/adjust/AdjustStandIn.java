// A plain stand-in for the Adjust KPI service (https://api.adjust.com/kpis/v1/), which can't be had here; it is not
// Adjust and rebuilds nothing of it. It answers only the two GETs the AdjustDataStore/AdjustReattributionDataStore
// jobs send, from its own data file, on 127.0.0.1:
//   /kpis/v1/<app_token>.json          the KPI report: each group's kpi_values
//   /kpis/v1/<app_token>/cohorts.json  the cohort report: each group's periods, each with its period and kpi_values
// An app_token or user_token other than those of tokens.properties is refused (404 / 401, a JSON error body). The
// answer takes the data rows (kpis.tsv) whose day lies in start_date..end_date (and day + period <= end_date), whose
// reattributed is the request's (all rows when "all" or not sent) and, for cohorts, whose period is in
// cohort_period_filter; nests them in the order the grouping parameter names (os_names, countries, networks,
// campaigns, adgroups, creatives, day) under result_set, and sums each KPI of the kpis parameter, in that order.
// utc_offset, attribution_type and period (always "day") are taken as sent: the data rows are days already.
// Run (no build step, JDK only): java AdjustStandIn.java <port> <kpis.tsv> <tokens.properties>; start-adjust.sh does it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AdjustStandIn {

    /** grouping name -> data column, list key, item key (null: the cell is "name:token", items get name and token) */
    static final Map<String, String[]> GROUPS = new HashMap<>();
    static {
        GROUPS.put("os_names", new String[] { "os_name", "os_names", "os_name" });
        GROUPS.put("countries", new String[] { "country", "countries", "country" });
        GROUPS.put("networks", new String[] { "network", "networks", null });
        GROUPS.put("campaigns", new String[] { "campaign", "campaigns", null });
        GROUPS.put("adgroups", new String[] { "adgroup", "adgroups", null });
        GROUPS.put("creatives", new String[] { "creative", "creatives", null });
        GROUPS.put("day", new String[] { "day", "dates", "date" });
    }

    /** the data file's columns that are not KPIs */
    static final List<String> DIMENSIONS = Arrays.asList("os_name", "country", "network", "campaign", "adgroup",
            "creative", "reattributed", "day", "period");

    static final Pattern PATH = Pattern.compile("/kpis/v1/([^/]+?)(/cohorts)?\\.json");

    static Path data;
    static Path tokens;

    /** a refused request: HTTP status and message */
    static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[1]);
        tokens = Paths.get(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", AdjustStandIn::handle);
        server.start();
        System.out.println("adjust stand-in ready on http://127.0.0.1:" + args[0] + "/kpis/v1/");
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            body = answer(ex.getRequestMethod(), ex.getRequestURI());
        } catch (Refused e) {
            status = e.status;
            body = "{\"error\":" + str(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 500;
            body = "{\"error\":" + str(String.valueOf(e)) + "}";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String answer(String method, URI uri) throws Exception {
        Matcher m = PATH.matcher(uri.getPath());
        if (!method.equals("GET") || !m.matches()) {
            throw new Refused(404, "Not found");
        }
        Properties tok = new Properties();
        try (Reader r = Files.newBufferedReader(tokens, UTF_8)) {
            tok.load(r);
        }
        Map<String, String> q = params(uri.getRawQuery());
        if (!m.group(1).equals(tok.getProperty("app_token"))) {
            throw new Refused(404, "App not found: " + m.group(1));
        }
        if (!tok.getProperty("user_token").equals(q.get("user_token"))) {
            throw new Refused(401, "Unauthorized: unknown user_token");
        }
        for (String p : new String[] { "start_date", "end_date", "kpis", "grouping" }) {
            if (q.get(p) == null || q.get(p).isEmpty()) {
                throw new Refused(400, "missing parameter " + p);
            }
        }
        boolean cohorts = m.group(2) != null;

        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(data, UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line.split("\t", -1));
            }
        }
        List<String> head = Arrays.asList(lines.remove(0));
        Report rep = new Report(head, cohorts);
        List<String> kpis = Arrays.asList(q.get("kpis").split(","));
        rep.kpis = new int[kpis.size()];
        for (int i = 0; i < kpis.size(); i++) {
            rep.kpis[i] = DIMENSIONS.contains(kpis.get(i)) ? -1 : head.indexOf(kpis.get(i));
            if (rep.kpis[i] < 0) {
                throw new Refused(400, "unknown kpi " + kpis.get(i));
            }
        }
        // the events KPI counts the event of tokens.properties, when the events parameter names it
        List<String> events = Arrays.asList(q.getOrDefault("events", "").split(","));
        rep.countEvents = events.contains(tok.getProperty("event_token"));
        List<String> grouping = Arrays.asList(q.get("grouping").split(","));
        for (String g : grouping) {
            if (!GROUPS.containsKey(g)) {
                throw new Refused(400, "unknown grouping " + g);
            }
        }

        LocalDate start = LocalDate.parse(q.get("start_date"));
        LocalDate end = LocalDate.parse(q.get("end_date"));
        String reattributed = q.getOrDefault("reattributed", "all");
        String filter = cohorts ? q.get("cohort_period_filter") : null;
        List<String[]> rows = new ArrayList<>();
        for (String[] row : lines) {
            if (row.length != head.size()) {
                throw new IllegalStateException(data + ": a row of " + row.length + " fields, not " + head.size());
            }
            LocalDate day = LocalDate.parse(rep.get(row, "day"));
            int period = Integer.parseInt(rep.get(row, "period"));
            if (day.isBefore(start) || day.plusDays(period).isAfter(end)
                    || !(reattributed.equals("all") || reattributed.equals(rep.get(row, "reattributed")))
                    || (filter != null && !inFilter(period, filter))) {
                continue;
            }
            rows.add(row);
        }
        return "{\"result_set\":{" + rep.nest(rows, grouping) + "}}";
    }

    /** one answer: the data file's columns, the requested KPI columns, the report kind */
    static class Report {
        final List<String> head;
        final boolean cohorts;
        int[] kpis;
        boolean countEvents;

        Report(List<String> head, boolean cohorts) {
            this.head = head;
            this.cohorts = cohorts;
        }

        String get(String[] row, String column) {
            return row[head.indexOf(column)];
        }

        /** the rows nested by the grouping names, in order; then kpi_values (KPI report) or periods (cohorts) */
        String nest(List<String[]> rows, List<String> grouping) {
            if (grouping.isEmpty()) {
                if (!cohorts) {
                    return "\"kpi_values\":" + values(rows);
                }
                Map<Integer, List<String[]>> periods = new TreeMap<>();
                for (String[] row : rows) {
                    periods.computeIfAbsent(Integer.parseInt(get(row, "period")), k -> new ArrayList<>()).add(row);
                }
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<Integer, List<String[]>> e : periods.entrySet()) {
                    sb.append(sb.length() > 0 ? "," : "").append("{\"period\":").append(str(e.getKey().toString()))
                            .append(",\"kpi_values\":").append(values(e.getValue())).append('}');
                }
                return "\"periods\":[" + sb + "]";
            }
            String[] g = GROUPS.get(grouping.get(0));
            Map<String, List<String[]>> groups = new LinkedHashMap<>();
            for (String[] row : rows) {
                groups.computeIfAbsent(get(row, g[0]), k -> new ArrayList<>()).add(row);
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<String[]>> e : groups.entrySet()) {
                String v = e.getKey();
                int colon = v.lastIndexOf(':');
                sb.append(sb.length() > 0 ? ",{" : "{").append(g[2] != null ? str(g[2]) + ":" + str(v)
                        : "\"name\":" + str(v.substring(0, colon)) + ",\"token\":" + str(v.substring(colon + 1)))
                        .append(',').append(nest(e.getValue(), grouping.subList(1, grouping.size()))).append('}');
            }
            return "\"" + g[1] + "\":[" + sb + "]";
        }

        /** each requested KPI summed over the rows, as JSON numbers */
        String values(List<String[]> rows) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < kpis.length; i++) {
                BigDecimal sum = BigDecimal.ZERO;
                for (String[] row : rows) {
                    if (countEvents || kpis[i] != head.indexOf("events")) {
                        sum = sum.add(new BigDecimal(row[kpis[i]]));
                    }
                }
                sb.append(i > 0 ? "," : "").append(sum.toPlainString());
            }
            return sb.append(']').toString();
        }
    }

    /** cohort_period_filter: periods and ranges, e.g. "0", "0-119", "0,1,7" */
    static boolean inFilter(int period, String filter) {
        for (String part : filter.split(",")) {
            String[] r = part.split("-");
            if (period >= Integer.parseInt(r[0].trim()) && period <= Integer.parseInt(r[r.length - 1].trim())) {
                return true;
            }
        }
        return false;
    }

    static Map<String, String> params(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
            }
        }
        return q;
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
