/*
 * Each test launches Application with --cli in a child JVM, using the test's own java binary and
 * class path, and a temporary working directory where config.ini is written. Console reads the
 * child's merged output on a daemon thread and lets the test wait for text and answer prompts. The
 * tests cover a debug session on the virtual port, an exit on end of input, and a session against
 * the stubs/cooler-device program on a fixed terminal path. In that last test, a second child run
 * checks that the saved port is opened without asking and that the board keeps the value written.
 */
package ru.cymebex.cooler.controller.CLI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console as its user runs it: a child JVM started as the README starts it, answered at its
 * prompts.
 */
class ConsoleAppTest {

    /**
     * A child program's console: expect() waits for text printed after the last expected text.
     */
    private static final class Console {
        private final Process process;
        private final OutputStream input;
        /**
         * StringBuffer because the reader thread appends while the test thread searches it.
         */
        private final StringBuffer output = new StringBuffer();
        /**
         * Index just past the last text expect matched, so each prompt is matched only once.
         */
        private int mark = 0;

        Console(Path dir, boolean debug) throws IOException {
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path")));
            if (debug)
                command.add("-Ddebug=true");
            command.addAll(List.of("ru.cymebex.cooler.controller.Application", "--cli"));
            // The temporary directory is the working directory, so config.ini lands there, where
            // the serial test reads it. Merging stderr makes error traces visible in failure
            // messages.
            process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
            input = process.getOutputStream();
            Thread reader = new Thread(() -> {
                try (InputStreamReader stream = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    int c;
                    // Reads character by character rather than by line, because prompts such as
                    // "Your input: " end without a newline.
                    while ((c = stream.read()) != -1)
                        output.append((char) c);
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        String expect(String text) throws InterruptedException {
            // Waits up to 30 s; the failure message shows everything printed since the mark.
            long end = System.currentTimeMillis() + 30_000;
            int at;
            while ((at = output.indexOf(text, mark)) < 0) {
                assertTrue(System.currentTimeMillis() < end, "no '" + text + "' in:\n" + output.substring(mark));
                Thread.sleep(50);
            }
            String seen = output.substring(mark, at + text.length());
            mark = at + text.length();
            return seen;
        }

        void send(String line) throws IOException {
            input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            input.flush();
        }

        /**
         * Chooses the item of the menu printed last by its label.
         */
        void choose(String label) throws Exception {
            // expect returns the text since the mark, which is the menu just printed, ending at
            // its prompt. Items look like "[3] Read stats" on their own line. The label is quoted
            // because labels contain brackets and plus signs, and \r? allows CRLF output.
            Matcher matcher = Pattern.compile("\\[(\\d+)] " + Pattern.quote(label) + "\r?\n").matcher(expect("Your input: "));
            assertTrue(matcher.find(), "no item " + label);
            send(matcher.group(1));
        }

        int exit() throws Exception {
            // The exit code is read only after the child has ended within 30 s.
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "still running:\n" + output);
            input.close();
            return process.exitValue();
        }
    }

    @Test
    void debugSessionOnTheVirtualPort(@TempDir Path dir) throws Exception {
        Console console = new Console(dir, true);
        console.choose("debug/virtual");
        console.choose("Read stats");
        // The text returned runs from the mark to "°C" across several lines, so (?s) lets .* match
        // newlines.
        assertTrue(console.expect("°C").matches("(?s).*Current temp = \\d+ °C"));
        console.choose("Settings");
        // 25 on 0..40 is 6.25 cells, drawn as 6. After 30 is written, 7.5 cells are drawn as 7.
        console.choose("Start temperature [++++++----] 25.0°C");
        // A non-number is refused and the menu comes back, so the same item is chosen again.
        console.send("abc");
        console.expect("Invalid value!");
        console.choose("Start temperature [++++++----] 25.0°C");
        console.send("30");
        console.expect("Start temperature [+++++++---] 30.0°C");
        console.choose("Save settings");
        console.expect("Save OK");
        // The first Exit leaves Settings and the second leaves the main menu; exit code 0 is then
        // expected.
        console.choose("Exit");
        console.choose("Exit");
        assertEquals(0, console.exit());
    }

    @Test
    void endOfInputEndsTheConsole(@TempDir Path dir) throws Exception {
        Console console = new Console(dir, true);
        console.expect("Your input: ");
        // Closing stdin gives the console end of input, which must end it with code 0 rather than
        // leave it looping.
        console.input.close();
        assertTrue(console.process.waitFor(30, TimeUnit.SECONDS), "the console did not end");
        assertEquals(0, console.process.exitValue());
    }

    @Test
    void serialSessionThroughTheBoardStandIn(@TempDir Path dir) throws Exception {
        // COOLER_TTY tells the program where to create this terminal, and the test waits for it to
        // appear.
        Path tty = Path.of("/dev/ttyCoolerTest");
        // Its output is discarded: a stand-in left behind must not hold the test's output open.
        ProcessBuilder builder = new ProcessBuilder("stubs/cooler-device").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("COOLER_TTY", tty.toString());
        // Kept in the temporary directory, so each run starts with no saved settings.
        builder.environment().put("COOLER_EEPROM", dir.resolve("eeprom").toString());
        Process board = builder.start();
        try {
            while (!Files.exists(tty)) {
                assertTrue(board.isAlive(), "the stand-in did not start");
                Thread.sleep(50);
            }
            Console console = new Console(dir, false);
            console.choose("ttyCoolerTest");
            console.choose("Read stats");
            // 32 is the TEMP the CoolerDevice program starts with.
            console.expect("Current temp = 32 °C");
            console.choose("Settings");
            // 20 on 0..40 fills 5 cells. After 35, it is 8.75 cells, drawn as 8 at the second
            // check.
            console.choose("Stop temperature [+++++-----] 20.0°C");
            console.send("35");
            console.choose("Save settings");
            console.expect("Save OK");
            console.choose("Exit");
            console.choose("Exit");
            assertEquals(0, console.exit());
            // Choosing the port stored it in the working directory's config.ini.
            assertTrue(Files.readString(dir.resolve("config.ini")).contains("port=ttyCoolerTest"));

            // The saved port is opened at once, and the board answers with the value written.
            console = new Console(dir, false);
            console.choose("Settings");
            console.choose("Exit");
            console.choose("Exit");
            assertEquals(0, console.exit());
            assertTrue(console.output.toString().contains("Stop temperature [++++++++--] 35.0°C"));
        } finally {
            board.destroy();
            // Fails the test if the board program has not ended within 10 s of being destroyed.
            assertTrue(board.waitFor(10, TimeUnit.SECONDS), "the stand-in did not end");
        }
    }
}
