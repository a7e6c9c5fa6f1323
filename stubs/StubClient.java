/*
 * Prints its arguments, reign.gamehost and JVM options, then sleeps six seconds and exits.
 */
import java.lang.management.ManagementFactory;
import java.util.Arrays;

/**
 * Stand-in for the Atoll game client, which can't be had here. It prints what the launcher
 * passed on (program arguments, -Dreign.gamehost and the JVM options) to its output, which
 * the launcher sends to client.log, and ends by itself with exit code 0 after six seconds,
 * longer than the launcher's four-second wait.
 */
public class StubClient {

	public static void main(String[] args) throws InterruptedException {
		System.out.println("arguments: " + Arrays.toString(args));
		System.out.println("reign.gamehost: " + System.getProperty("reign.gamehost"));
		System.out.println("JVM options: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
		System.out.flush();
		Thread.sleep(6000);
	}
}
