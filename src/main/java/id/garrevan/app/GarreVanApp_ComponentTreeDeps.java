/*
 * Declares an empty final class with no members or behaviour.
 */
package id.garrevan.app;

public final class GarreVanApp_ComponentTreeDeps {
}
