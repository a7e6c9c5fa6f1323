/*
 * Keeps a locally installed client jar in step with a remote properties file and then starts that
 * jar in a separate JVM. main builds the splash window on the Swing event thread and waits for it,
 * then hands off to a background thread whose run loop calls update and then launch, offering a
 * retry dialog on any failure. update reads the installed record, fetches and validates the remote
 * record, and downloads and digest-checks the jar when it is absent or differs. It then saves the
 * record and prunes other jars. launch builds a filtered command line from that record and watches
 * the child briefly before the launcher exits. The background thread reports progress only through
 * setStatus, which posts every change to the event thread.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The Atoll launcher.
 *
 * On startup it compares the client it has installed (installed.properties in
 * the launcher directory) against the remote version.properties. Missing, outdated or
 * corrupt clients get downloaded and digest-verified, and then the client JVM is started
 * with the configured JVM arguments and the usual -Dreign.gamehost plus -jar.
 *
 * version.properties keys:
 *      launcher   - this launcher's version (int); a newer value shows a notice
 *      jar        - file name of the client jar, directly under /client/
 *      sha256     - lowercase hex SHA-256 of the jar
 *      size       - exact jar size in bytes
 *      version    - human readable client version
 *      jvmArgs    - client JVM args, whitespace separated
 *      gameHost   - optional: becomes -Dreign.gamehost
 */
public class Main {

	/**
	 * Compared with the remote launcher value; only a larger remote number shows the notice
	 * dialog.
	 */
	static final int LAUNCHER_VERSION = 1;
	/**
	 * Can be overridden with the launcher.baseurl system property; version.properties and the jar
	 * name are appended directly to it, so it needs a trailing slash.
	 */
	static final String BASE_URL = System.getProperty("launcher.baseurl", "https://downloads.example/client/");
	/**
	 * Holds the jar, its .part download, installed.properties and client.log, and is also the
	 * client's working directory.
	 */
	static final File DIR = new File(System.getProperty("user.home"), ".reign" + File.separator + "launcher");
	static final File INSTALLED = new File(DIR, "installed.properties");

	/**
	 * Allows only letters, digits, dot, underscore and hyphen, so a name has no path separator and
	 * new File(DIR, name) stays directly inside DIR.
	 */
	static final Pattern JAR_NAME = Pattern.compile("[A-Za-z0-9._-]{1,80}\\.jar");
	/**
	 * Lowercase only, matching what hex produces, because digests are compared as plain strings.
	 */
	static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
	/**
	 * Only hostname characters; anything else, including an empty value, leaves the gamehost
	 * property off the command line.
	 */
	static final Pattern HOST = Pattern.compile("[A-Za-z0-9.-]{1,253}");
	/**
	 * 300 MiB, i.e. 314572800 bytes; a larger declared size is rejected before any download
	 * starts.
	 */
	static final long MAX_SIZE = 300L * 1024 * 1024;

	static final Color BG = new Color(0x070B08);
	static final Color PANEL = new Color(0x101912);
	static final Color GOLD = new Color(0xE3C46B);
	static final Color CREAM = new Color(0xF1E9D4);
	static final Color MUTED = new Color(0xA8A28B);

	/**
	 * Program arguments, appended unchanged after the jar path on the client command line.
	 */
	private final String[] clientArgs;
	private final HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(15))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	/**
	 * Set by showWindow on the event thread before the launcher thread starts; used as the dialog
	 * owner.
	 */
	private JFrame frame;
	private JLabel status;
	private JProgressBar progress;

	Main(String[] clientArgs) {
		this.clientArgs = clientArgs;
	}

	public static void main(String[] args) {
		Main launcher = new Main(args);
		try {
			// Waiting here guarantees frame, status and progress exist before run touches them
			// from the launcher thread.
			SwingUtilities.invokeAndWait(launcher::showWindow);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Network and disk work runs off the event thread so the window keeps repainting.
		new Thread(launcher::run, "launcher").start();
	}

	private void showWindow() {
		frame = new JFrame("Atoll");
		frame.setUndecorated(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setIconImage(new ImageIcon(Main.class.getResource("/favicon.png")).getImage());

		JPanel root = new JPanel(new BorderLayout(0, 14));
		root.setBackground(BG);
		root.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(PANEL, 2),
				new EmptyBorder(22, 26, 20, 26)));

		JLabel logo = new JLabel(new ImageIcon(Main.class.getResource("/logo.png")));
		root.add(logo, BorderLayout.NORTH);

		status = new JLabel("Checking for updates", SwingConstants.CENTER);
		status.setForeground(CREAM);
		status.setFont(status.getFont().deriveFont(Font.PLAIN, 13f));
		root.add(status, BorderLayout.CENTER);

		progress = new JProgressBar();
		// Stays indeterminate until the first download chunk reports a percentage.
		progress.setIndeterminate(true);
		progress.setForeground(GOLD);
		progress.setBackground(PANEL);
		progress.setBorderPainted(false);
		progress.setPreferredSize(new Dimension(300, 8));
		root.add(progress, BorderLayout.SOUTH);

		frame.setContentPane(root);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private void run() {
		// Repeats the whole update-and-launch cycle until launch ends the JVM, or until the user
		// picks Close or the dialog cannot be shown.
		while (true) {
			try {
				launch(update());
				return;
			} catch (Exception e) {
				e.printStackTrace();
				// The exception message becomes the dialog text, which is why the IOExceptions
				// thrown below carry player-facing wording.
				if (!askRetry(e.getMessage())) {
					System.exit(1);
				}
			}
		}
	}

	/** @return the metadata of the client that ended up installed */
	private Properties update() throws Exception {
		setStatus("Checking for updates", -1);
		// A missing or unreadable file yields empty Properties, which installedJar treats as no
		// client.
		Properties installed = load(INSTALLED);
		final Properties remote;
		try {
			remote = fetchVersion();
		} catch (Exception e) {
			// offline or hiccup: an already installed and intact client still plays
			e.printStackTrace();
			File jar = installedJar(installed);
			// The installed jar is re-hashed against the recorded digest; without a jar or a match
			// there is nothing playable, so the error below is thrown.
			if (jar != null && installed.getProperty("sha256", "").equals(sha256(jar))) {
				setStatus("Couldn't reach downloads.example, starting your current client", -1);
				// Pauses so the message can be read before the client starts.
				Thread.sleep(1500);
				return installed;
			}
			throw new IOException(
					"Couldn't reach downloads.example to download the client. Check your connection and try again.");
		}

		// A missing or non-numeric launcher value counts as this launcher's version, which never
		// triggers the notice.
		if (parseInt(remote.getProperty("launcher"), LAUNCHER_VERSION) > LAUNCHER_VERSION) {
			SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(frame,
					"A new Atoll launcher is out. Download it from downloads.example when you can.\nThis one will keep working for now.",
					"Atoll", JOptionPane.INFORMATION_MESSAGE));
		}

		// fetchVersion already validated jar and sha256, so both are non-null here and the name
		// stays inside DIR.
		File jar = new File(DIR, remote.getProperty("jar"));
		String sha = remote.getProperty("sha256");
		// A jar with the right name but wrong contents also triggers a fresh download.
		if (!jar.isFile() || !sha.equals(sha256(jar))) {
			download(remote, jar);
		}
		// The record is saved only after the jar is verified in place, so installed.properties
		// never names a jar that failed its check.
		save(remote, INSTALLED);
		// Removes other jar versions and leftover .part files once the new one is active.
		deleteOldJars(jar);
		return remote;
	}

	private Properties fetchVersion() throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(BASE_URL + "version.properties"))
				.timeout(Duration.ofSeconds(20))
				.header("Cache-Control", "no-cache")
				.header("User-Agent", "AtollLauncher/" + LAUNCHER_VERSION)
				.build();
		// Properties.load(InputStream) reads Latin-1, so decoding the body the same way keeps both
		// paths consistent.
		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
		if (response.statusCode() != 200) {
			throw new IOException("version.properties: HTTP " + response.statusCode());
		}
		Properties p = new Properties();
		p.load(new StringReader(response.body()));
		String jar = p.getProperty("jar", "");
		String sha = p.getProperty("sha256", "");
		// A missing or non-numeric size becomes -1 and fails the check below.
		long size = parseLong(p.getProperty("size"), -1);
		// Rejects the record unless every field the download needs is usable; a positive size also
		// keeps the percentage division in download away from zero.
		if (!JAR_NAME.matcher(jar).matches() || !SHA256.matcher(sha).matches() || size <= 0 || size > MAX_SIZE) {
			throw new IOException("The update information from downloads.example is incomplete. Please try again later.");
		}
		return p;
	}

	/**
	 * Downloads the client to a .part file, digest-verifies it and only then
	 * moves it into place: at no point can a truncated or tampered-with jar
	 * become the active client.
	 */
	private void download(Properties remote, File target) throws Exception {
		String version = remote.getProperty("version", "");
		long size = parseLong(remote.getProperty("size"), -1);
		String sha = remote.getProperty("sha256");
		Files.createDirectories(DIR.toPath());
		// For example, client-1.2.jar downloads as client-1.2.jar.part in DIR.
		File part = new File(DIR, target.getName() + ".part");
		IOException last = null;
		// Up to three attempts; only IOException triggers a retry, and other exceptions leave at
		// once.
		for (int attempt = 1; attempt <= 3; attempt++) {
			setStatus("Downloading the Atoll client" + (version.isEmpty() ? "" : " (" + version + ")"), 0);
			try {
				HttpRequest request = HttpRequest.newBuilder(URI.create(BASE_URL + target.getName()))
						.timeout(Duration.ofSeconds(30))
						.header("User-Agent", "AtollLauncher/" + LAUNCHER_VERSION)
						.build();
				HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
				if (response.statusCode() != 200) {
					// Closing the unread body releases the connection before the retry.
					response.body().close();
					throw new IOException("HTTP " + response.statusCode());
				}
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				long read = 0;
				// DigestInputStream hashes each byte as it is read, so the file never has to be
				// read a second time.
				try (InputStream in = new DigestInputStream(response.body(), digest);
				     OutputStream out = new FileOutputStream(part)) {
					byte[] buf = new byte[65536];
					int n;
					while ((n = in.read(buf)) != -1) {
						read += n;
						// Stops as soon as the stream passes the declared size instead of writing
						// an oversized file.
						if (read > size) {
							throw new IOException("the download is bigger than expected");
						}
						out.write(buf, 0, n);
						// The percent is integer arithmetic: 52428800 bytes read of 209715200
						// gives 52428800*100/209715200 = 25.
						setStatus(String.format("Downloading the Atoll client  %.1f / %.1f MB", read / 1048576.0, size / 1048576.0),
								(int) (read * 100 / size));
					}
				}
				// A short stream fails here too, since the loop only catches overruns.
				if (read != size || !hex(digest.digest()).equals(sha)) {
					throw new IOException("the download didn't match its checksum");
				}
				Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				last = e;
				// Dropping the partial file makes each attempt start from an empty .part.
				part.delete();
			}
		}
		// last holds the reason from the final attempt.
		throw new IOException("Downloading the client failed (" + last.getMessage() + "). Please try again.");
	}

	private void launch(Properties settings) throws Exception {
		File jar = installedJar(settings);
		if (jar == null) {
			throw new IOException("The client is missing. Please try again.");
		}
		setStatus("Starting Atoll", -1);

		List<String> cmd = new ArrayList<>();
		cmd.add(javaExecutable());
		// only options starting with '-', and never a second -jar
		for (String arg : settings.getProperty("jvmArgs", "").trim().split("\\s+")) {
			if (arg.startsWith("-") && !arg.equals("-jar")) {
				cmd.add(arg);
			}
		}
		String host = settings.getProperty("gameHost", "").trim();
		if (HOST.matcher(host).matches()) {
			cmd.add("-Dreign.gamehost=" + host);
		}
		cmd.add("-jar");
		cmd.add(jar.getAbsolutePath());
		cmd.addAll(Arrays.asList(clientArgs));

		// A client that dies during startup must not look like a successful launch.
		File log = new File(DIR, "client.log");
		// Output and errors both go to client.log, replaced on each launch, so its path can be
		// shown in the error.
		Process process = new ProcessBuilder(cmd)
				.directory(DIR)
				.redirectErrorStream(true)
				.redirectOutput(log)
				.start();
		// Polls for up to about four seconds (40 × 100 ms); a client still running after that
		// counts as started.
		for (int i = 0; i < 40 && process.isAlive(); i++) {
			Thread.sleep(100);
		}
		// An exit code of 0 within the window also counts as a normal start, so only non-zero
		// codes are reported.
		if (!process.isAlive() && process.exitValue() != 0) {
			throw new IOException("The client closed while starting (exit code " + process.exitValue()
					+ ").\nDetails are in " + log.getAbsolutePath());
		}
		// Ends the launcher JVM; the client runs as its own process.
		System.exit(0);
	}

	private static String javaExecutable() {
		File bin = new File(System.getProperty("java.home"), "bin");
		// On Windows javaw.exe is tried first because it starts without a console window; plain
		// java covers other systems.
		for (String name : new String[] { "javaw.exe", "java.exe", "java" }) {
			File f = new File(bin, name);
			if (f.isFile()) {
				return f.getAbsolutePath();
			}
		}
		// Falls back to whatever java the PATH resolves.
		return "java";
	}

	private static File installedJar(Properties p) {
		String name = p.getProperty("jar", "");
		// Applies the same name rule as the remote record, so an edited installed.properties
		// cannot point outside DIR.
		if (!JAR_NAME.matcher(name).matches()) {
			return null;
		}
		File jar = new File(DIR, name);
		return jar.isFile() ? jar : null;
	}

	/** Deletes every client jar and partial download except the active client. */
	private static void deleteOldJars(File keep) {
		File[] files = DIR.listFiles((d, name) -> name.endsWith(".jar") || name.endsWith(".jar.part"));
		if (files != null) {
			for (File f : files) {
				// keep was built as new File(DIR, name), the same parent listFiles uses, so
				// File.equals matches the active jar by path.
				if (!f.equals(keep)) {
					f.delete();
				}
			}
		}
	}

	private static String sha256(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) != -1) {
				digest.update(buf, 0, n);
			}
		}
		return hex(digest.digest());
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// %x formats a Byte as unsigned, so -1 becomes "ff" and 10 becomes "0a"; a 32-byte
			// SHA-256 gives 64 characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static Properties load(File file) {
		Properties p = new Properties();
		if (file.isFile()) {
			try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1)) {
				p.load(r);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return p;
	}

	private static void save(Properties p, File file) throws IOException {
		// Writing to a .tmp sibling and then moving it means installed.properties is only ever
		// replaced by a fully written file.
		File tmp = new File(file.getPath() + ".tmp");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.ISO_8859_1)) {
			p.store(w, "The client the launcher installed (copied from " + BASE_URL + "version.properties)");
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static int parseInt(String s, int def) {
		try {
			// A null s throws on trim and falls back to the default just like a non-numeric one.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private void setStatus(String text, int percent) {
		// Called from the launcher thread, so Swing updates are queued to the event thread.
		SwingUtilities.invokeLater(() -> {
			status.setText(text);
			// A negative percent switches to an indeterminate bar; 0 to 100 shows a fixed fill.
			progress.setIndeterminate(percent < 0);
			if (percent >= 0) {
				progress.setValue(percent);
			}
		});
	}

	private boolean askRetry(String message) {
		// The array lets the event-thread lambda pass its result back; it stays CLOSED_OPTION if
		// the dialog never sets it.
		final int[] choice = { JOptionPane.CLOSED_OPTION };
		try {
			SwingUtilities.invokeAndWait(() -> choice[0] = JOptionPane.showOptionDialog(frame,
					message == null ? "Something went wrong." : message,
					"Atoll", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null,
					new Object[] { "Try again", "Close" }, "Try again"));
		} catch (Exception e) {
			return false;
		}
		// Closing the dialog and choosing Close both count as no.
		return choice[0] == JOptionPane.YES_OPTION;
	}
}
