package io.lordalix.minecraft.diagnostics;

/// Build identity read from the artifact's build properties resource.
public final class BuildInfo {
   private static final java.util.Properties VALUES = load();

   private BuildInfo() {}

   /**
    * A missing resource or a failed read leaves the table empty, so every getter falls back to its
    * default.
    */
   private static java.util.Properties load() {
      var result = new java.util.Properties();
      try (var in = BuildInfo.class.getResourceAsStream(
            "/META-INF/lordalix-build.properties")) {
         if (in != null) result.load(in);
      } catch (java.io.IOException ignored) {
         result.clear(); // identity is optional; a partial load is discarded
      }
      return result;
   }

   public static String commit() {
      return commit(VALUES.getProperty("commit", "unknown"));
   }

   /**
    * Only a full 40-character lowercase hex hash passes; uppercase or abbreviated hashes report
    * "unknown".
    */
   static String commit(String value) {
      return value.matches("[a-f0-9]{40}") ? value : "unknown";
   }

   public static String version() {
      var version = VALUES.getProperty("version", "development");
      // Anything other than a plain version token falls back to the default.
      return version.matches("[A-Za-z0-9.+_-]{1,96}") ? version : "development";
   }

   /// Gates the local performance log; on unless the JVM property
   /// lordalix.perfLog is set to something other than true.
   private static final boolean DIAGNOSTICS =
         Boolean.parseBoolean(System.getProperty("lordalix.perfLog", "true"));

   public static boolean diagnostics() {
      return DIAGNOSTICS;
   }
}
