/*
 * Each test starts a local HttpServer that serves whatever publish put into served. It then runs
 * Main from target/classes as a child java process, with user.home set to a temporary directory
 * and the base URL set to that server. Tests check exit codes, per-file request counts,
 * standard-error lines and the files left under .reign/launcher. Where a dialog appears, the test
 * first waits for its line on standard error, then presses keys until a condition holds. The
 * served client jar is built at run time from TestClient's compiled class.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the launcher as its users do, in a child process on the X display, against a download
 * server that the test plays on 127.0.0.1. Dialogs are answered with java.awt.Robot.
 */
class MainTest {

	@TempDir
	Path home;

	/**
	 * Response bodies keyed by the path after /client/; written by test code and read on the
	 * server's thread, hence the concurrent map.
	 */
	private final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/**
	 * Counts every request per name, including those answered with 404.
	 */
	private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
	/**
	 * Lines read from the launcher's standard error by a background thread while await loops read
	 * them; cleared on each start.
	 */
	private final List<String> errors = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private Process launcher;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 takes any free port; start reads the real one back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/client/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/client/".length());
			requests.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
			byte[] body = served.get(name);
			// A length of -1 tells HttpServer that no body follows, so the empty write for a
			// missing name adds nothing.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body == null ? new byte[0] : body);
			}
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
		if (launcher != null) {
			// Forcing the process down keeps a launcher that is still waiting on a dialog after a
			// failed assertion from outliving the test.
			launcher.destroyForcibly();
		}
	}

	@Test
	void firstStartInstallsAndLaunchesTheClient() throws Exception {
		byte[] jar = clientJar();
		// The expected line below shows only the -Dtest.opt=1 value as the trailing 1, so stray
		// and -jar must not end up among the client's arguments, and "two words" must stay one
		// argument.
		publish("client-1.jar", jar, "jvmArgs=-Dtest.opt=1 stray -jar\ngameHost=game.example\n");
		assertEquals(0, launch("one", "two words"));
		assertEquals("[one, two words] game.example 1", Files.readString(dir().resolve("client.log")).trim());
		Properties installed = new Properties();
		installed.load(new StringReader(Files.readString(dir().resolve("installed.properties"))));
		assertEquals(sha256(jar), installed.getProperty("sha256"));
		// Exactly these three names: no partial download or other file may remain.
		assertEquals(List.of("client-1.jar", "client.log", "installed.properties"), files());
	}

	@Test
	void installedClientIsFetchedAgainOnlyWhenDamagedOrOutdated() throws Exception {
		publish("client-1.jar", clientJar(), "");
		assertEquals(0, launch());
		assertEquals(0, launch());
		// The second launch finds the jar intact and must not download it again.
		assertEquals(1, requests("client-1.jar"));

		// Same name but wrong content, so the launcher must notice and fetch it again.
		Files.writeString(dir().resolve("client-1.jar"), "damaged");
		assertEquals(0, launch());
		assertEquals(2, requests("client-1.jar"));

		// A stale .part file plus a new jar name: both the old jar and the leftover must be gone
		// afterwards.
		Files.writeString(dir().resolve("client-0.jar.part"), "left over");
		publish("client-2.jar", clientJar(), "");
		assertEquals(0, launch());
		assertEquals(List.of("client-2.jar", "client.log", "installed.properties"), files());
	}

	@Test
	void failedDownloadIsTriedThreeTimesAndLeavesNothing() throws Exception {
		byte[] jar = clientJar();
		publish("client-1.jar", jar, "");
		byte[] altered = jar.clone();
		// Flipping one bit keeps the size equal, so only the sha256 comparison can reject the
		// download.
		altered[altered.length / 2] ^= 1;
		served.put("client-1.jar", altered);
		start();
		awaitError("Downloading the client failed", 1);
		assertEquals(3, requests("client-1.jar"));
		assertEquals(List.of(), files());
		press(KeyEvent.VK_ESCAPE, () -> !launcher.isAlive());
		assertEquals(1, exitCode());
	}

	@Test
	void offlineStartRunsOnlyAnIntactClient() throws Exception {
		publish("client-1.jar", clientJar(), "");
		assertEquals(0, launch());
		// With the server down, the launcher has to start from the installed jar; deleting
		// client.log proves the client ran again.
		server.stop(0);
		Files.delete(dir().resolve("client.log"));
		assertEquals(0, launch());
		assertTrue(Files.exists(dir().resolve("client.log")));

		Files.writeString(dir().resolve("client-1.jar"), "damaged");
		start();
		awaitError("Couldn't reach", 1);
		// Enter must bring a second "Couldn't reach" line, meaning the dialog's default answer
		// tries again; Escape then quits with code 1.
		press(KeyEvent.VK_ENTER, () -> count("Couldn't reach") >= 2);
		press(KeyEvent.VK_ESCAPE, () -> !launcher.isAlive());
		assertEquals(1, exitCode());
	}

	@Test
	void newerLauncherShowsANoticeThenGoesOn() throws Exception {
		publish("client-1.jar", clientJar(), "launcher=2\n");
		start();
		assertTrue(await(() -> requests("version.properties") > 0, 60));
		// The jar must not be requested within two seconds while the notice about launcher=2 is
		// still open.
		assertFalse(await(() -> requests("client-1.jar") > 0, 2), "the update went on before the notice was answered");
		press(KeyEvent.VK_ENTER, () -> !launcher.isAlive());
		assertEquals(0, exitCode());
		assertTrue(Files.exists(dir().resolve("client.log")));
	}

	@Test
	void clientThatDiesWhileStartingIsReported() throws Exception {
		// These bytes are not a jar, so the client process fails at once with a nonzero exit code.
		publish("client-1.jar", "no jar".getBytes(StandardCharsets.ISO_8859_1), "");
		start();
		awaitError("The client closed while starting (exit code", 1);
		press(KeyEvent.VK_ESCAPE, () -> !launcher.isAlive());
		assertEquals(1, exitCode());
	}

	/** Serves jar under name, with a version.properties that describes it plus the extra lines. */
	private void publish(String name, byte[] jar, String extra) throws Exception {
		served.put(name, jar);
		// ISO-8859-1 is the encoding Properties.load uses for a byte stream.
		served.put("version.properties", ("jar=" + name + "\nsha256=" + sha256(jar) + "\nsize=" + jar.length + "\n" + extra)
				.getBytes(StandardCharsets.ISO_8859_1));
	}

	private void start(String... args) throws IOException {
		// Uses the java binary of the JVM running the tests; target/classes is resolved against
		// the working directory.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes", "-Duser.home=" + home,
				"-Dlauncher.baseurl=http://127.0.0.1:" + server.getAddress().getPort() + "/client/", "Main"));
		cmd.addAll(Arrays.asList(args));
		errors.clear();
		// Standard output is discarded so it cannot fill the pipe and block the child; standard
		// error is drained below.
		Process process = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		launcher = process;
		// The reader thread ends by itself once the process closes its standard error.
		new Thread(() -> new BufferedReader(new InputStreamReader(process.getErrorStream())).lines().forEach(errors::add)).start();
	}

	private int launch(String... args) throws Exception {
		start(args);
		return exitCode();
	}

	private int exitCode() throws InterruptedException {
		assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), "the launcher didn't exit");
		return launcher.exitValue();
	}

	private void awaitError(String text, int n) throws InterruptedException {
		assertTrue(await(() -> count(text) >= n, 60), "no \"" + text + "\" on standard error: " + errors);
	}

	/** Presses key until the launcher reacts: a dialog shows a moment after its line on standard error. */
	private void press(int key, BooleanSupplier reacted) throws Exception {
		Robot robot = new Robot();
		// The key is pressed again every round because the dialog may show, or take focus, only
		// after its error line was printed; each round waits 300 ms before checking.
		assertTrue(await(() -> {
			robot.keyPress(key);
			robot.keyRelease(key);
			robot.delay(300);
			return reacted.getAsBoolean();
		}, 60), "the launcher didn't react to the key");
	}

	/**
	 * Polls every 50 ms and checks the condition before the deadline, so a condition that is
	 * already true returns at once even with a zero timeout.
	 */
	private static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > deadline) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	private long count(String text) {
		return errors.stream().filter(line -> line.contains(text)).count();
	}

	private int requests(String name) {
		// getOrDefault gives 0 for a name never requested without adding an entry to the map.
		return requests.getOrDefault(name, new AtomicInteger()).get();
	}

	private Path dir() {
		return home.resolve(".reign").resolve("launcher");
	}

	private List<String> files() throws IOException {
		try (Stream<Path> files = Files.list(dir())) {
			// Sorted so the result can be compared with fixed, ordered lists.
			return files.map(f -> f.getFileName().toString()).sorted().toList();
		}
	}

	private static String sha256(byte[] bytes) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}

	/** Packs TestClient into a runnable jar. */
	private static byte[] clientJar() throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "TestClient");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
		     InputStream in = MainTest.class.getResourceAsStream("/TestClient.class")) {
			jar.putNextEntry(new JarEntry("TestClient.class"));
			in.transferTo(jar);
		}
		return bytes.toByteArray();
	}
}

/** The client the tests serve: its output, which the launcher sends to client.log, shows what it got. */
class TestClient {

	public static void main(String[] args) {
		// A missing property prints as null, which the first test's expected line would expose.
		System.out.println(Arrays.toString(args) + " " + System.getProperty("reign.gamehost") + " " + System.getProperty("test.opt"));
	}
}
