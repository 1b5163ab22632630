// Stand-in for Minecraft's CompassAnglePredicateProvider (intermediary class_7391): the compass needle.
package net.minecraft;

public class class_7391 {
}
