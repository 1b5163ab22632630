package io.lordalix.minecraft.cubic;

/**
 * Orders work by view: what the player is looking at comes before what is behind them.
 */
public final class ViewOrder {
	private ViewOrder() {
	}

	/** View ordering is on unless {@code lordalix.view.order} is {@code false}. */
	static public final boolean ON = !"false".equals(System.getProperty("lordalix.view.order"));

	/**
	 * The distance factor for a position directly behind the player, from
	 * {@code lordalix.view.behind}; at least 1.
	 */
	static public final double BEHIND = Math.max(1, Double.parseDouble(System.getProperty("lordalix.view.behind", "4")));

	/** Number of yaw sectors, 22.5 degrees each. */
	static public final int SECTORS = 16;

	/**
	 * Distance factor for a horizontal offset against a look direction: 1 for offsets closer than
	 * {@code near} or within 60 degrees of the look direction, growing to BEHIND directly behind.
	 */
	public static double later(double dx, double dz, double lookX, double lookZ, double near) {
		double length = Math.sqrt(dx * dx + dz * dz);
		// With a positive near, this also keeps a zero offset out of the division below.
		if (length < near) return 1;
		double facing = (dx * lookX + dz * lookZ) / length;
		// facing is the cosine to the look direction. With BEHIND 4, a side offset (facing 0) gets
		// 2 and one straight behind gets 4.
		return facing >= 0.5 ? 1 : 1 + (BEHIND - 1) * (0.5 - facing) / 1.5;
	}

	/** Unit look direction for a yaw: yaw 0 is south, 90 west, the way Minecraft spins. */
	public static double lookX(double yaw) {
		return -Math.sin(Math.toRadians(yaw));
	}

	public static double lookZ(double yaw) {
		return Math.cos(Math.toRadians(yaw));
	}

	static public int sector(double yaw) {
		// Rounds to the nearest sector and wraps negative yaw: -30 gives 15. Returns -1 when
		// ordering is off.
		return ON ? Math.floorMod((int) Math.round(yaw / (360.0 / SECTORS)), SECTORS) : -1;
	}

	static public double sectorYaw(int sector) {
		return sector * (360.0 / SECTORS);
	}
}
