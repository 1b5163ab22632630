/*
 * Registers an earthperf export command that runs PerfExport.export on the perf log folder in a
 * virtual thread. It turns the outcome into a text message and hands that message back to the
 * game's executor to display.
 */
package io.lordalix.minecraft.cubic.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.diagnostics.PerfExport;

import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;

/** {@code /earthperf export}: bundle the local performance logs into a zip. */
public final class PerfExportCommand {
	private PerfExportCommand() {}

	/**
	 * Generic in the source type S, so the same literal tree fits any dispatcher. The command
	 * takes no arguments.
	 */
	public static <S> void register(CommandDispatcher<S> dispatcher) {
		dispatcher.register(LiteralArgumentBuilder
				.<S>literal("earthperf")
				.then(LiteralArgumentBuilder.<S>literal("export").executes(context -> {
			class_310 minecraft = class_310.method_1551();
			// This is the same folder PerformanceDiagnostics gives LocalPerfLog, so the export
			// bundles what the diagnostics wrote.
			var logs = minecraft.field_1697.toPath().resolve("lordalix/perf");
			// The zip is written off the calling thread, so the handler returns without waiting
			// for file I/O.
			Thread.ofVirtual().name("Earth performance export").start(() -> {
				class_2561 message;
				try {
					Path zip = PerfExport.export(logs, Instant.now());
					String folder = zip.getParent().toAbsolutePath().toString();
					message = class_2561.method_43470("Saved performance report " + zip.getFileName() + ". ")
							.method_10852(class_2561.method_43470("[Open folder]").method_27694(style -> style
									.method_10977(class_124.field_1075).method_30938(true)
									.method_10958(new class_2558(class_2558.class_2559.field_11746, folder))
									.method_10949(new class_2568(class_2568.class_5247.field_24342,
											class_2561.method_43470(folder)))))
							.method_10852(class_2561.method_43470(
									" Attach it to a bug report. It holds no names, places or addresses."));
				} catch (NoSuchFileException none) {
					// A missing file is read as no log written yet. It is caught before the
					// general Exception, which would otherwise match it too.
					message = class_2561.method_43470("No performance log yet. Play for a minute and try again.")
							.method_27692(class_124.field_1054);
				} catch (Exception failure) {
					LordaLixMod.LOGGER.warn("Performance export failed", failure);
					// Only the exception's simple class name is shown; the full trace goes to the
					// log.
					message = class_2561.method_43470("Could not save the performance report: "
							+ failure.getClass().getSimpleName()).method_27692(class_124.field_1061);
				}
				// message is assigned in three branches, so it isn't effectively final; the copy
				// lets the lambda capture it.
				var shown = message;
				// The display runs through minecraft.execute on the game's own executor, not the
				// export thread.
				minecraft.execute(() -> minecraft.field_1705.method_1743().method_1812(shown));
			});
			// Returns before the export finishes; the result shows up later as the message.
			return 1;
		})));
	}
}
