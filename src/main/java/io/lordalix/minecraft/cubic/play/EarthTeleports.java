/*
 * The /earth tpa, tpahere, tpaccept and tpdeny commands, with their pending requests kept in one
 * static list shared by every call. ask() records a request and messages the target with clickable
 * answers. answer() finds the newest matching request, removes it, and either tells the asker no
 * or charges the player being moved and teleports them. second() drops requests that have passed
 * EXPIRES. Nothing else removes old requests, so answer() itself never looks at a request's age.
 */
package io.lordalix.minecraft.cubic.play;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.lordalix.geography.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * /earth tpa and /earth tpahere: ask to go to a player, or ask them to
 * come to you, with a click to accept. The trip is paid by whoever it
 * moves.
 */
final class EarthTeleports {
	/**
	 * Lifetime in milliseconds, compared with the method_658 timestamps stored in Request.at; 120
	 * 000 ms matches the "two minutes" the asker is told.
	 */
	private static final long EXPIRES = 120_000;

	/**
	 * here is true for tpahere, where the player who answers moves to the asker; when it is false,
	 * the asker moves to the player who answers.
	 */
	private record Request(UUID from, UUID to, boolean here, long at) {
	}

	private static final List<Request> REQUESTS = new ArrayList<>();

	private EarthTeleports() {
	}

	static void register(LiteralArgumentBuilder<class_2168> root) {
		root.then(class_2170.method_9247("tpa").requires(EarthTeleports::allowed)
				.then(class_2170.method_9244("player", class_2186.method_9305())
						.executes(context -> ask(context.getSource(), class_2186.method_9315(context, "player"), false))));
		root.then(class_2170.method_9247("tpahere").requires(EarthTeleports::allowed)
				.then(class_2170.method_9244("player", class_2186.method_9305())
						.executes(context -> ask(context.getSource(), class_2186.method_9315(context, "player"), true))));
		// Without a player argument, tpaccept and tpdeny answer the newest request addressed to
		// the caller; with one, they answer only that asker's request.
		root.then(class_2170.method_9247("tpaccept").requires(EarthTeleports::allowed)
				.executes(context -> answer(context.getSource(), null, true))
				.then(class_2170.method_9244("player", class_2186.method_9305())
						.executes(context -> answer(context.getSource(), class_2186.method_9315(context, "player"), true))));
		root.then(class_2170.method_9247("tpdeny").requires(EarthTeleports::allowed)
				.executes(context -> answer(context.getSource(), null, false))
				.then(class_2170.method_9244("player", class_2186.method_9305())
						.executes(context -> answer(context.getSource(), class_2186.method_9315(context, "player"), false))));
	}

	/**
	 * The source must be a player (method_44023 non-null). The command then also needs either the
	 * TELEPORT_REQUESTS switch or permission level 2.
	 */
	private static boolean allowed(class_2168 source) {
		return source.method_44023() != null && (EarthConfig.TELEPORT_REQUESTS.get()
				|| source.method_9259(2));
	}

	private static int ask(class_2168 source, class_3222 other, boolean here)
			throws CommandSyntaxException {
		class_3222 player = source.method_9207();
		// An identity comparison: asking yourself is refused before anything is stored.
		if (other == player) {
			source.method_9213(class_2561.method_43470("That's you."));
			return 0;
		}
		// Removes an earlier request from the same asker to the same target, so asking again
		// replaces it with a fresh time and direction. Requests to other players stay.
		REQUESTS.removeIf(request -> request.from.equals(player.method_5667()) && request.to.equals(other.method_5667()));
		REQUESTS.add(new Request(player.method_5667(), other.method_5667(), here, class_156.method_658()));
		String name = player.method_7334().getName();
		// Each button runs the answer command with the asker's name, so clicking answers this
		// exact request even when several are pending.
		other.method_43496(class_2561.method_43470(here ? name + " asks you to come to them. "
						: name + " asks to come to you. ").method_27692(class_124.field_1065)
				.method_10852(button("[Accept]", "/earth tpaccept " + name, class_124.field_1060))
				.method_10852(class_2561.method_43470(" "))
				.method_10852(button("[Deny]", "/earth tpdeny " + name, class_124.field_1061)));
		source.method_9226(() -> class_2561.method_43470("Asked " + other.method_7334().getName() + ". The request lasts two minutes."), false);
		return 1;
	}

	private static class_2561 button(String text, String command, class_124 color) {
		return class_2561.method_43470(text).method_27694(style -> style.method_10977(color)
				.method_10958(new class_2558(class_2558.class_2559.field_11750, command))
				.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(command))));
	}

	private static int answer(class_2168 source, @Nullable class_3222 asker, boolean accept)
			throws CommandSyntaxException {
		class_3222 player = source.method_9207();
		Request found = null;
		// Requests are appended at the end, so scanning backwards finds the newest match first.
		// For example, if A asks and then B asks, a bare tpaccept answers B.
		for (int i = REQUESTS.size() - 1; i >= 0; i--) {
			Request request = REQUESTS.get(i);
			if (request.to.equals(player.method_5667()) && (asker == null || request.from.equals(asker.method_5667()))) {
				found = request;
				break;
			}
		}
		if (found == null) {
			source.method_9213(class_2561.method_43470("No teleport request to answer."));
			return 0;
		}
		// The request is consumed here, before the checks below, so it is gone even when the asker
		// has left or the target is not on the Earth.
		REQUESTS.remove(found);
		class_3222 from = player.field_13995.method_3760().method_14602(found.from);
		if (from == null) {
			source.method_9213(class_2561.method_43470("They have left."));
			return 0;
		}
		if (!accept) {
			from.method_43496(class_2561.method_43470(player.method_7334().getName() + " said no.").method_27692(class_124.field_1080));
			source.method_9226(() -> class_2561.method_43470("Denied."), false);
			return 1;
		}
		// Worked case: A runs tpahere B and B accepts. Then here is true, player is B, so B is the
		// mover and A is the target.
		class_3222 mover = found.here ? player : from;
		class_3222 target = found.here ? from : player;
		if (EarthRules.where(target) == null) {
			source.method_9213(class_2561.method_43470("They're not on the Earth right now."));
			return 0;
		}
		GeoPoint to = EarthRules.where(target);
		class_2168 payer = mover.method_5671();
		// The mover pays from their own command source. If pay fails it returns 0 and nobody
		// moves; the request has already been removed.
		if (!EarthRules.pay(payer, mover, to.latitude(), to.longitude())) return 0;
		// The mover goes to the target's world and position and takes the target's yaw, but keeps
		// their own pitch.
		mover.method_14251(target.method_51469(), target.method_23317(), target.method_23318(), target.method_23321(),
				target.method_36454(), mover.method_36455());
		mover.method_38785();
		EarthRace.travelled(mover);
		mover.method_43496(class_2561.method_43470("Teleported to " + target.method_7334().getName() + ".")
				.method_27692(class_124.field_1060));
		// When the answering player is the one moved, the "Teleported" line already reached them,
		// so "Accepted." is only sent to the other case.
		if (mover != player) source.method_9226(() -> class_2561.method_43470("Accepted."), false);
		return 1;
	}

	static void second(MinecraftServer server) {
		long now = class_156.method_658();
		REQUESTS.removeIf(request -> now - request.at > EXPIRES);
	}
}
