/*
 * STAND-IN for the ticketing web service, the host that network.ServerManager posts to.
 * This machine has no such host; this small HTTP server (JDK only, com.sun.net.httpserver) plays it
 * on 127.0.0.1 for runs and tests. Start it from the project root with:
 *
 *     java stubs/webservice/TicketingServiceStandIn.java [port] [dataDir] [storeDir]
 *
 * port defaults to 18080, dataDir to stubs/webservice, storeDir to <java.io.tmpdir>/ticketing-webservice.
 * Parameters.config's ticketingServerApiURL points its base URLs at http://127.0.0.1:<port>; any path
 * before the endpoint paths of network.ConstantsServer is accepted (e.g. http://127.0.0.1:18080/ticketingTest/v1).
 *
 * Every answer is computed from what is posted, in the shapes ServerManager and MainManager read:
 * a JSON object {"statusCode": flag, "description": text, "data": JSON as text}, or, for passenger
 * counts and logs, a JSON array with one such object per posted item (data {"id": ...}).
 *   /android/loginEmployee, /login/signInWithPIN_Code_v2  login of an employee listed in
 *       dataDir/employeesDetails.json (the shape of the interface file of that name): id number, operator,
 *       PIN code, an active role (and for the second, a role of the asked "Type_id"). Success gives a new
 *       session: data {"sessionData": {"uid","session"}, "loginData": the employee record}, both as text.
 *   /login/logout  ends the session.
 *   /android/getDeviceId  a device id per device serial number, given out in order from 1.
 *   /android/getCreditTerminalDetails  the entry of dataDir/creditTerminals.json for the posted operator.
 *   /android/addTransaction, /android/saveShift, /android/saveTrip, /android/addPassengers,
 *   /android/notReceivedTransaction  store each posted object as storeDir/<kind>/<id>.json.
 *   /android/getTripFromGTFS  departures of dataDir/gtfsTrips.json (daily "HH:mm" times, UTC) of the
 *       posted Rte that fall between the posted startDt and endDt (UTC milliseconds).
 * All but login need the uid and session of a live login: an unknown pair answers 7, a logged-out one 5.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TicketingServiceStandIn {

    // flags of network.ConstantsServer
    static final int JSONOBJECT_ERROR = -1, OK = 1, SESSION_FOR_UID_NOT_LOGIN = 5, SESSION_OR_UID_NOT_EXIST = 7,
            ERROR_INSERT_TRANSACTION = 8, DRIVER_NOT_EXISTS = 10, DRIVER_EXISTS_FOR_ANOTHER_OPERATOR = 11,
            DRIVER_NOT_ACTIVE = 12, PASSWORD_NOT_CORRECT = 13, ERROR_SAVE_TRIP = 18, ERROR_SAVE_SHIFT = 19,
            TYPE_NOT_MATCH_EMPLOYEE = 40;
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Path dataDir;
    final Path storeDir;
    /** session -> uid of the employee who logged in */
    final Map<String, String> sessions = new HashMap<>();
    final Set<String> loggedOut = new HashSet<>();
    final Map<String, Integer> deviceIds = new LinkedHashMap<>();

    TicketingServiceStandIn(Path dataDir, Path storeDir) {
        this.dataDir = dataDir;
        this.storeDir = storeDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/webservice");
        Path storeDir = Paths.get(args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir") + "/ticketing-webservice");
        TicketingServiceStandIn service = new TicketingServiceStandIn(dataDir, storeDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", service::handle);
        server.start();
        System.out.println("Ticketing web service stand-in on http://127.0.0.1:" + port + " (data " + dataDir
                + ", received objects in " + storeDir + ")");
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Object answer;
        int httpCode = 200;
        try {
            Map<String, Object> request = asObject(Json.parse(body));
            if (!"POST".equals(exchange.getRequestMethod())) {
                httpCode = 405;
                answer = null;
            } else if (request == null) {
                answer = status(JSONOBJECT_ERROR, "body is not a JSON object", null);
            } else {
                answer = route(path, request);
                if (answer == null)
                    httpCode = 404;
            }
        } catch (RuntimeException e) {
            answer = status(JSONOBJECT_ERROR, "bad request: " + e.getMessage(), null);
        } catch (IOException e) {
            httpCode = 500;
            answer = null;
            System.out.println("stand-in error: " + e);
        }
        System.out.println("POST " + path + " -> " + (answer == null ? "HTTP " + httpCode : Json.write(answer)));
        byte[] bytes = answer == null ? new byte[0] : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(httpCode, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** null means no such endpoint (HTTP 404) */
    Object route(String path, Map<String, Object> request) throws IOException {
        if (path.endsWith("/android/loginEmployee"))
            return login(request, false);
        if (path.endsWith("/login/signInWithPIN_Code_v2"))
            return login(request, true);
        Map<String, Object> sessionError = checkSession(request);
        if (path.endsWith("/login/logout")) {
            if (sessionError != null)
                return sessionError;
            loggedOut.add(text(request.get("session")));
            return status(OK, "logged out", null);
        }
        if (path.endsWith("/android/getDeviceId")) {
            if (sessionError != null)
                return sessionError;
            String serial = text(request.get("deviceSerialNumber"));
            if (serial.isEmpty())
                return status(JSONOBJECT_ERROR, "deviceSerialNumber missing", null);
            Integer id = deviceIds.computeIfAbsent(serial, k -> deviceIds.size() + 1);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("deviceId", String.valueOf(id));
            return status(OK, "device id", data);
        }
        if (path.endsWith("/android/getCreditTerminalDetails")) {
            if (sessionError != null)
                return sessionError;
            for (Object terminal : readArray("creditTerminals.json"))
                if (sameNumber(asObject(terminal).get("operator_id"), request.get("operator_id")))
                    return status(OK, "credit terminal", terminal);
            return null;
        }
        if (path.endsWith("/android/addTransaction"))
            return sessionError != null ? sessionError : saveOne("Transactions", "id", request, ERROR_INSERT_TRANSACTION);
        if (path.endsWith("/android/saveShift"))
            return sessionError != null ? sessionError : saveOne("Shifts", "shiftId", request, ERROR_SAVE_SHIFT);
        if (path.endsWith("/android/saveTrip"))
            return sessionError != null ? sessionError : saveOne("Trips", "tripId", request, ERROR_SAVE_TRIP);
        if (path.endsWith("/android/addPassengers"))
            return sessionError != null ? sessionError : saveMany("PassengersCountings", request);
        if (path.endsWith("/android/notReceivedTransaction"))
            return sessionError != null ? sessionError : saveMany("Logs", request);
        if (path.endsWith("/android/getTripFromGTFS"))
            return sessionError != null ? sessionError : tripsFromGtfs(request);
        return null;
    }

    Map<String, Object> login(Map<String, Object> request, boolean withType) throws IOException {
        Map<String, Object> employee = null;
        for (Object item : readArray("employeesDetails.json"))
            if (sameNumber(asObject(item).get("idNumber"), request.get("idNumber")))
                employee = asObject(item);
        if (employee == null)
            return status(DRIVER_NOT_EXISTS, "no employee with this id number", null);
        if (!sameNumber(employee.get("operator_id"), request.get("operator_id")))
            return status(DRIVER_EXISTS_FOR_ANOTHER_OPERATOR, "employee of another operator", null);
        if (!sameNumber(employee.get("PIN_Code"), request.get("PIN_Code")))
            return status(PASSWORD_NOT_CORRECT, "wrong PIN code", null);
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        boolean active = false, typeMatches = false;
        Object roles = employee.get("roles");
        if (roles instanceof List)
            for (Object item : (List<?>) roles) {
                Map<String, Object> role = asObject(item);
                String start = text(role.get("typeStart")), end = text(role.get("typeEnd"));
                if ((start.isEmpty() || !LocalDateTime.parse(start, DATE_TIME).isAfter(now))
                        && (end.isEmpty() || !LocalDateTime.parse(end, DATE_TIME).isBefore(now))) {
                    active = true;
                    typeMatches |= sameNumber(role.get("Type_id"), request.get("Type_id"));
                }
            }
        if (!active)
            return status(DRIVER_NOT_ACTIVE, "employee has no active role", null);
        if (withType && !typeMatches)
            return status(TYPE_NOT_MATCH_EMPLOYEE, "employee has no active role of this type", null);

        String uid = text(employee.get("idNumber"));
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, uid);
        Map<String, Object> sessionData = new LinkedHashMap<>();
        sessionData.put("uid", uid);
        sessionData.put("session", session);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sessionData", Json.write(sessionData));
        data.put("loginData", Json.write(employee));
        return status(OK, "logged in", data);
    }

    /** null when uid and session belong to a live login */
    Map<String, Object> checkSession(Map<String, Object> request) {
        String session = text(request.get("session"));
        if (!sessions.containsKey(session) || !sessions.get(session).equals(text(request.get("uid"))))
            return status(SESSION_OR_UID_NOT_EXIST, "unknown uid or session", null);
        if (loggedOut.contains(session))
            return status(SESSION_FOR_UID_NOT_LOGIN, "session logged out", null);
        return null;
    }

    Map<String, Object> saveOne(String kind, String idKey, Map<String, Object> request, int errorFlag) throws IOException {
        Map<String, Object> object = asObject(Json.parse(text(request.get("data"))));
        if (object == null)
            return status(JSONOBJECT_ERROR, "data is not a JSON object", null);
        String id = text(object.get(idKey));
        if (id.isEmpty())
            return status(errorFlag, idKey + " missing", null);
        store(kind, id, request, object);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", id);
        return status(OK, kind + " saved", data);
    }

    /** one answer per posted item, as ServerManager reads an array endpoint */
    Object saveMany(String kind, Map<String, Object> request) throws IOException {
        Object items = Json.parse(text(request.get("data")));
        if (!(items instanceof List))
            return status(JSONOBJECT_ERROR, "data is not a JSON array", null);
        List<Object> answers = new ArrayList<>();
        for (Object item : (List<?>) items) {
            Map<String, Object> object = asObject(item);
            String id = object == null ? "" : text(object.get("id"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", id);
            if (id.isEmpty()) {
                answers.add(status(JSONOBJECT_ERROR, "id missing", data));
            } else {
                store(kind, id, request, object);
                answers.add(status(OK, kind + " saved", data));
            }
        }
        return answers;
    }

    void store(String kind, String id, Map<String, Object> request, Map<String, Object> object) throws IOException {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("uid", request.get("uid"));
        record.put("operator_id", request.get("operator_id"));
        record.put("data", object);
        Path folder = storeDir.resolve(kind);
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(id.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json"), Json.write(record));
    }

    Map<String, Object> tripsFromGtfs(Map<String, Object> request) throws IOException {
        LocalDateTime from = LocalDateTime.ofInstant(Instant.ofEpochMilli(number(request.get("startDt"))), ZoneOffset.UTC);
        LocalDateTime to = LocalDateTime.ofInstant(Instant.ofEpochMilli(number(request.get("endDt"))), ZoneOffset.UTC);
        List<Object> trips = new ArrayList<>();
        for (Object item : readArray("gtfsTrips.json")) {
            Map<String, Object> schedule = asObject(item);
            if (!text(schedule.get("Rte")).equals(text(request.get("Rte"))))
                continue;
            LocalTime time = LocalTime.parse(text(schedule.get("DepartureTime")));
            for (LocalDate day = from.toLocalDate(); !day.isAfter(to.toLocalDate()); day = day.plusDays(1)) {
                LocalDateTime departure = day.atTime(time);
                if (departure.isBefore(from) || departure.isAfter(to))
                    continue;
                Map<String, Object> trip = new LinkedHashMap<>(schedule);
                trip.put("DepartureTime", departure.format(DATE_TIME));
                trip.put("EndTime", departure.plusMinutes(number(schedule.get("DurationMinutes"))).format(DATE_TIME));
                trip.remove("DurationMinutes");
                trips.add(trip);
            }
        }
        return status(OK, trips.size() + " trips", trips);
    }

    List<?> readArray(String fileName) throws IOException {
        Object value = Json.parse(Files.readString(dataDir.resolve(fileName)));
        return value instanceof List ? (List<?>) value : new ArrayList<>();
    }

    static Map<String, Object> status(int statusCode, String description, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("statusCode", statusCode);
        answer.put("description", description);
        if (data != null)
            answer.put("data", Json.write(data));
        return answer;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asObject(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    static String text(Object value) {
        if (value == null)
            return "";
        if (value instanceof Double && (Double) value == Math.rint((Double) value))
            return String.valueOf(((Double) value).longValue());
        return value.toString();
    }

    static long number(Object value) {
        return value == null || text(value).isEmpty() ? 0 : Long.parseLong(text(value).trim());
    }

    /** the files may hold numbers as text ("PIN_Code":"1234") and requests as numbers */
    static boolean sameNumber(Object a, Object b) {
        try {
            return number(a) == number(b) && !text(a).isEmpty() && !text(b).isEmpty();
        } catch (NumberFormatException e) {
            return text(a).equals(text(b));
        }
    }

    /** A minimal JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        /** null for empty or unparseable text */
        static Object parse(String text) {
            if (text == null || text.isBlank())
                return null;
            try {
                Json json = new Json(text);
                Object value = json.value();
                json.skip();
                return json.i == text.length() ? value : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                    if (s.charAt(i++) == '}')
                        return map;
                    if (s.charAt(i - 1) != ',')
                        throw new IllegalArgumentException("expected , or }");
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    skip();
                    if (s.charAt(i++) == ']')
                        return list;
                    if (s.charAt(i - 1) != ',')
                        throw new IllegalArgumentException("expected , or ]");
                }
            }
            if (c == '"')
                return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
                i++;
            String n = s.substring(start, i);
            if (n.isEmpty())
                throw new IllegalArgumentException("unexpected " + c);
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c)
                throw new IllegalArgumentException("expected " + c);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"')
                    return b.toString();
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(value, b);
            return b.toString();
        }

        private static void write(Object value, StringBuilder b) {
            if (value == null) {
                b.append("null");
            } else if (value instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first)
                        b.append(',');
                    first = false;
                    write(String.valueOf(entry.getKey()), b);
                    b.append(':');
                    write(entry.getValue(), b);
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                for (int k = 0; k < ((List<?>) value).size(); k++) {
                    if (k > 0)
                        b.append(',');
                    write(((List<?>) value).get(k), b);
                }
                b.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                b.append(value);
            } else {
                b.append('"');
                for (char c : value.toString().toCharArray()) {
                    if (c == '"' || c == '\\')
                        b.append('\\').append(c);
                    else if (c < 0x20)
                        b.append(String.format("\\u%04x", (int) c));
                    else
                        b.append(c);
                }
                b.append('"');
            }
        }
    }
}
