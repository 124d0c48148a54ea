/*
 * Stand-in for the test-results server that the client talks to: it serves the paths of the
 * client's interfaces with its state in memory, keeps uploaded files on disk and reads accounts,
 * projects, test cases and launches from a seed JSON file.
 */
package com.ixriza.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Started as {@code StubServer <port> <seed.json> [data folder]} on 127.0.0.1. Uploaded files are
 * written under {@code <data folder>/session-<id>} or {@code <data folder>/execution-<id>}.
 */
public class StubServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Pattern ID_IN = Pattern.compile("\\s*id\\s+in\\s+\\[([\\d,\\s]*)]\\s*");

    private static final Pattern NAME_LIKE = Pattern.compile("\\s*name\\s*~=\\s*\"(.*)\"\\s*");

    private final JsonNode seed;

    private final Path dataDir;

    private final HttpServer server;

    private final AtomicLong ids = new AtomicLong(1000);

    /**
     * Launches, jobs, executions, job runs and sessions by id, each kind in its own map.
     */
    private final Map<String, Map<Long, ObjectNode>> store = new ConcurrentHashMap<>();

    private final ThreadLocal<String> currentUser = new ThreadLocal<>();

    public StubServer(final int port, final Path seedFile, final Path dataDir) throws IOException {
        this.seed = MAPPER.readTree(seedFile.toFile());
        this.dataDir = dataDir;
        seed.path("launches").forEach(launch -> put("launch", ((ObjectNode) launch).deepCopy()));
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(final String[] args) throws IOException {
        final Path data = args.length > 2 ? Paths.get(args[2]) : Files.createTempDirectory("stub-server");
        final StubServer stub = new StubServer(Integer.parseInt(args[0]), Paths.get(args[1]), data);
        stub.start();
        System.out.printf("Server stand-in on http://127.0.0.1:%d/ with files under %s%n", stub.getPort(), data);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The stored object of a kind (launch, job, execution, jobrun, session), or null.
     */
    public ObjectNode get(final String kind, final long id) {
        return kind(kind).get(id);
    }

    public Path getDataDir() {
        return dataDir;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, MAPPER.createObjectNode().put("message", "Unauthorized"));
                return;
            }
            final String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            final byte[] body = exchange.getRequestBody().readAllBytes();
            final String route = exchange.getRequestMethod() + " " + Arrays.stream(path)
                    .map(part -> part.matches("\\d+") ? "{id}" : part).collect(Collectors.joining("/"));
            final long id = Arrays.stream(path).filter(part -> part.matches("\\d+"))
                    .mapToLong(Long::parseLong).reduce((first, last) -> last).orElse(-1);
            try {
                send(exchange, 200, route(route, id, query, body, exchange.getRequestHeaders().getFirst("Content-Type")));
            } catch (HttpError e) {
                send(exchange, e.status, MAPPER.createObjectNode().put("message", e.getMessage()));
            } catch (RuntimeException e) {
                send(exchange, 400, MAPPER.createObjectNode().put("message", String.valueOf(e.getMessage())));
            }
        }
    }

    private JsonNode route(final String route, final long id, final Map<String, String> query, final byte[] body,
                           final String contentType) throws IOException {
        switch (route) {
            case "GET user/me":
                return MAPPER.createObjectNode().put("username", currentUser.get());
            case "GET project":
                return seed.path("projects");
            case "GET launch/{id}":
                return require("launch", id);
            case "POST launch":
                return createLaunch(json(body));
            case "POST job":
                return findOrCreateJob(json(body));
            case "GET execution/{id}":
                return require("execution", id);
            case "POST execution/start":
                return startExecution(json(body));
            case "POST execution/stop":
                return require("execution", json(body).path("executionId").asLong()).put("status", "stopped");
            case "POST execution/{id}/upload":
                return upload(require("execution", id), "execution-" + id, multipart(body, contentType));
            case "GET execution/{id}/plan":
                return plan(require("launch", require("execution", id).path("launchId").asLong()), false);
            case "GET testcase/rql":
                return findTestCases(Long.parseLong(query.get("projectId")), query.get("rql"),
                        Integer.parseInt(query.getOrDefault("page", "0")),
                        Integer.parseInt(query.getOrDefault("size", "20")));
            case "GET jobrun/{id}/testplan":
                return plan(require("launch", require("jobrun", id).path("launchId").asLong()),
                        Boolean.parseBoolean(query.get("selector")));
            case "GET upload/project/{id}/jobrun/{id}":
                return runResponse(require("jobrun", id));
            case "GET upload/jobrun":
                return runResponse(findJobRun(Long.parseLong(query.get("projectId")), query.get("jobUid"),
                        query.get("jobRunUid")));
            case "POST upload/jobrun/start":
                return startJobRun(json(body));
            case "POST upload/jobrun/stop":
                final JsonNode stop = json(body);
                findJobRun(stop.path("projectId").asLong(), stop.path("jobUid").asText(),
                        stop.path("jobRunUid").asText()).put("status", stop.path("status").asText().toLowerCase());
                return null;
            case "POST upload/session":
                return createSession(json(body));
            case "POST upload/session/files":
                final Map<String, Object> parts = multipart(body, contentType);
                final long sessionId = Long.parseLong(((String) parts.remove("sessionId")).trim());
                return upload(require("session", sessionId), "session-" + sessionId, parts);
            default:
                throw new HttpError(404, "No such path: " + route);
        }
    }

    private boolean authorized(final String header) {
        if (header == null) {
            return false;
        }
        for (JsonNode account : seed.path("accounts")) {
            final String basic = account.path("username").asText() + ":" + account.path("password").asText();
            if (header.equals("Bearer " + account.path("token").asText())
                    || header.equals("Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)))) {
                currentUser.set(account.path("username").asText());
                return true;
            }
        }
        return false;
    }

    private ObjectNode createLaunch(final JsonNode event) {
        final ObjectNode launch = MAPPER.createObjectNode()
                .put("projectId", event.path("projectId").asLong())
                .put("name", event.path("name").asText());
        launch.set("tags", event.path("tags").isArray() ? event.path("tags") : MAPPER.createArrayNode());
        launch.putArray("testCaseIds");
        return put("launch", launch);
    }

    private synchronized ObjectNode findOrCreateJob(final JsonNode job) {
        return kind("job").values().stream()
                .filter(existing -> existing.path("projectId").equals(job.path("projectId"))
                        && existing.path("externalId").equals(job.path("externalId")))
                .findFirst()
                .orElseGet(() -> put("job", ((ObjectNode) job).deepCopy()));
    }

    private ObjectNode startExecution(final JsonNode event) {
        final long executionId = event.path("executionId").asLong(-1);
        if (executionId >= 0) {
            return require("execution", executionId).put("status", "running");
        }
        require("launch", event.path("launchId").asLong());
        final ObjectNode execution = MAPPER.createObjectNode()
                .put("launchId", event.path("launchId").asLong())
                .put("name", event.path("name").asText())
                .put("url", event.path("url").asText())
                .put("status", "running");
        execution.set("job", require("job", event.path("jobId").asLong()));
        execution.set("variables", event.path("variables"));
        return put("execution", execution);
    }

    private synchronized ObjectNode startJobRun(final JsonNode request) {
        final long projectId = request.path("projectId").asLong();
        final String jobUid = request.path("job").path("uid").asText();
        final String jobRunUid = request.path("jobRun").path("uid").asText();
        final ObjectNode existing = kind("jobrun").values().stream()
                .filter(run -> matches(run, projectId, jobUid, jobRunUid)).findFirst().orElse(null);
        if (existing != null) {
            return runResponse(existing);
        }
        final JsonNode launchRequest = request.path("launch");
        final ObjectNode launch = launchRequest.hasNonNull("id")
                ? require("launch", launchRequest.path("id").asLong())
                : createLaunch(((ObjectNode) launchRequest.deepCopy()).put("projectId", projectId));
        final ObjectNode run = MAPPER.createObjectNode()
                .put("projectId", projectId)
                .put("launchId", launch.path("id").asLong())
                .put("jobUid", jobUid)
                .put("jobRunUid", jobRunUid)
                .put("status", "running");
        run.set("request", request);
        return runResponse(put("jobrun", run));
    }

    private ObjectNode findJobRun(final long projectId, final String jobUid, final String jobRunUid) {
        return kind("jobrun").values().stream()
                .filter(run -> matches(run, projectId, jobUid, jobRunUid)).findFirst()
                .orElseThrow(() -> new HttpError(404, "Job run not found"));
    }

    private static boolean matches(final JsonNode run, final long projectId, final String jobUid,
                                   final String jobRunUid) {
        return run.path("projectId").asLong() == projectId && run.path("jobUid").asText().equals(jobUid)
                && run.path("jobRunUid").asText().equals(jobRunUid);
    }

    private static ObjectNode runResponse(final JsonNode run) {
        return MAPPER.createObjectNode()
                .put("projectId", run.path("projectId").asLong())
                .put("launchId", run.path("launchId").asLong())
                .put("jobRunId", run.path("id").asLong());
    }

    private ObjectNode createSession(final JsonNode request) {
        final ObjectNode run = request.hasNonNull("jobRunId")
                ? require("jobrun", request.path("jobRunId").asLong())
                : findJobRun(request.path("projectId").asLong(), request.path("jobUid").asText(),
                        request.path("jobRunUid").asText());
        final ObjectNode session = MAPPER.createObjectNode()
                .put("projectId", run.path("projectId").asLong())
                .put("launchId", run.path("launchId").asLong())
                .put("jobRunId", run.path("id").asLong())
                .put("status", "open");
        session.set("environment", request.path("environment"));
        return put("session", session);
    }

    private JsonNode upload(final ObjectNode target, final String folder, final Map<String, Object> files)
            throws IOException {
        final Path dir = Files.createDirectories(dataDir.resolve(folder));
        final ArrayNode names = target.withArray("files");
        for (Map.Entry<String, Object> file : files.entrySet()) {
            final String name = Paths.get(file.getKey()).getFileName().toString();
            Files.write(dir.resolve(name), (byte[]) file.getValue());
            names.add(name);
        }
        return null;
    }

    private ArrayNode plan(final JsonNode launch, final boolean selector) {
        final ArrayNode plan = MAPPER.createArrayNode();
        for (JsonNode id : launch.path("testCaseIds")) {
            final ObjectNode item = plan.addObject().put("id", id.asLong());
            if (selector) {
                testCases().filter(test -> test.path("id").asLong() == id.asLong()).findFirst()
                        .ifPresent(test -> item.put("selector", test.path("fullName").asText()));
            }
        }
        return plan;
    }

    private ObjectNode findTestCases(final long projectId, final String rql, final int page, final int size) {
        final Matcher idIn = ID_IN.matcher(rql);
        final Matcher nameLike = NAME_LIKE.matcher(rql);
        final List<JsonNode> found;
        if (idIn.matches()) {
            final List<Long> wanted = Arrays.stream(idIn.group(1).split(",")).map(String::trim)
                    .filter(part -> !part.isEmpty()).map(Long::parseLong).collect(Collectors.toList());
            found = testCases().filter(test -> wanted.contains(test.path("id").asLong())).collect(Collectors.toList());
        } else if (nameLike.matches()) {
            found = testCases().filter(test -> test.path("name").asText().contains(nameLike.group(1)))
                    .collect(Collectors.toList());
        } else {
            throw new HttpError(400, "Unsupported filter: " + rql);
        }
        final List<JsonNode> inProject = found.stream()
                .filter(test -> test.path("projectId").asLong() == projectId).collect(Collectors.toList());
        final ObjectNode result = MAPPER.createObjectNode()
                .put("number", page)
                .put("size", size)
                .put("totalElements", inProject.size())
                .put("totalPages", (inProject.size() + size - 1) / size);
        final ArrayNode content = result.putArray("content");
        inProject.stream().skip((long) page * size).limit(size).forEach(content::add);
        return result;
    }

    private Stream<JsonNode> testCases() {
        return StreamSupport.stream(seed.path("testCases").spliterator(), false);
    }

    private Map<Long, ObjectNode> kind(final String kind) {
        return store.computeIfAbsent(kind, k -> new ConcurrentHashMap<>());
    }

    private ObjectNode put(final String kind, final ObjectNode value) {
        final long id = value.hasNonNull("id") ? value.path("id").asLong() : ids.incrementAndGet();
        value.put("id", id);
        kind(kind).put(id, value);
        return value;
    }

    private ObjectNode require(final String kind, final long id) {
        final ObjectNode value = get(kind, id);
        if (value == null) {
            throw new HttpError(404, String.format("No %s with id %d", kind, id));
        }
        return value;
    }

    private static JsonNode json(final byte[] body) throws IOException {
        return MAPPER.readTree(body);
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /**
     * Parts with a file name come back as that name and their bytes; other parts as their name and
     * text.
     */
    private static Map<String, Object> multipart(final byte[] body, final String contentType) {
        final byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))
                .getBytes(StandardCharsets.ISO_8859_1);
        final Map<String, Object> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            final int headersStart = start + boundary.length + 2;
            final int next = indexOf(body, boundary, headersStart);
            if (next < 0) {
                break;
            }
            final byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            final int contentStart = indexOf(body, crlf2, headersStart) + crlf2.length;
            final String headers = new String(body, headersStart, contentStart - headersStart, StandardCharsets.UTF_8);
            final byte[] content = Arrays.copyOfRange(body, contentStart, next - 2);
            final Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            final Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                parts.put(file.group(1), content);
            } else if (name.find()) {
                parts.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(final HttpExchange exchange, final int status, final JsonNode body) throws IOException {
        final byte[] bytes = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class HttpError extends RuntimeException {

        private final int status;

        HttpError(final int status, final String message) {
            super(message);
            this.status = status;
        }
    }
}
