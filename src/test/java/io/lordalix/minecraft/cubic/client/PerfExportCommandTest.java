/*
 * Registers PerfExportCommand on a bare Brigadier dispatcher and runs it with a stub source
 * against a class_310 built over a temporary folder. export checks that the command returns 1 at
 * once and that no chat line appears within 300 ms while runTasks is not called, then runs
 * runTasks until the single line arrives. Each test then reads that line's text, colour and click
 * action, and the zip left in the exports folder.
 */
package io.lordalix.minecraft.cubic.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class PerfExportCommandTest {
	@TempDir Path game;

	/**
	 * Drops feedback and errors, has no player and answers true to method_9259 for every level.
	 */
	static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {
		public void sendFeedback(class_2561 message) {}
		public void sendError(class_2561 message) {}
		public class_310 getClient() { return class_310.method_1551(); }
		public class_746 getPlayer() { return null; }
		public boolean method_9259(int level) { return true; }
	};

	/** Runs {@code /earthperf export} on a client dispatcher; its one chat line comes later, by the client's tasks. */
	static class_2561 export(class_310 client) throws Exception {
		CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
		PerfExportCommand.register(dispatcher);
		// The bare command, without export, must fail.
		assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("earthperf", SOURCE));
		List<class_2561> chat = client.field_1705.method_1743().messages;
		// Cleared so the one line counted next is this run's.
		chat.clear();
		assertEquals(1, dispatcher.execute("earthperf export", SOURCE));
		Thread.sleep(300);
		assertTrue(chat.isEmpty(), "chat written off the client thread");
		// Runs the client's queued tasks every 5 ms for up to ten seconds, stopping as soon as a
		// line arrives.
		for (long end = System.nanoTime() + 10_000_000_000L; chat.isEmpty() && System.nanoTime() < end; Thread.sleep(5))
			client.runTasks();
		assertEquals(1, chat.size());
		return chat.get(0);
	}

	@Test
	void exportSavesTheZipAndOffersItsFolder() throws Exception {
		class_310 client = new class_310(game.toFile());
		// The log is read from lordalix/perf under the game folder and the report is written to
		// its exports folder.
		Path perf = Files.createDirectories(game.resolve("lordalix/perf")), exports = perf.resolve("exports");
		Files.writeString(perf.resolve("latest.jsonl"), "{}\n");
		class_2561 line = export(client);
		String zip;
		try (var files = Files.list(exports)) {
			zip = files.findFirst().orElseThrow().getFileName().toString();
		}
		// earth-performance-, eight digits, a dash, six digits, .zip.
		assertTrue(zip.matches("earth-performance-\\d{8}-\\d{6}\\.zip"), zip);
		assertTrue(line.getString().startsWith("Saved performance report " + zip + ". [Open folder] Attach it"), line.getString());
		// The line's first sibling carries an open_file click on the absolute path of the exports
		// folder.
		assertEquals("ClickEvent{action=open_file, value='" + exports.toAbsolutePath() + "'}",
				String.valueOf(line.method_10855().get(0).method_10866().method_10970()));
	}

	@Test
	void noLogIsANoticeAndAFailureNamesItsKind() throws Exception {
		class_310 client = new class_310(game.toFile());
		// No log has been written, so the notice comes back with field_1054; the failure below
		// must carry field_1061.
		class_2561 none = export(client);
		assertEquals("No performance log yet. Play for a minute and try again.", none.getString());
		assertEquals(class_124.field_1054, none.method_10866().color());
		// A file where the log folder belongs is a failure, not a missing log.
		Files.createDirectories(game.resolve("lordalix"));
		// An empty file at lordalix/perf makes the export fail with NotDirectoryException, whose
		// simple class name ends the message.
		Files.writeString(game.resolve("lordalix/perf"), "");
		class_2561 failed = export(client);
		assertEquals("Could not save the performance report: NotDirectoryException", failed.getString());
		assertEquals(class_124.field_1061, failed.method_10866().color());
	}
}
