package io.lordalix.minecraft;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Constants shared by the whole mod: its id and its logger.
 */
public final class LordaLixMod {

  /**
   * Bug Courier registers and opens this mod's form under this id.
   */
  public static final String MOD_ID = "lordalix";

  public static final Logger LOGGER = LogUtils.getLogger();

  private LordaLixMod() {}
}
