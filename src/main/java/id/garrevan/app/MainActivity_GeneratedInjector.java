/*
 * Declares the single method through which a MainActivity receives its dependencies.
 */
package id.garrevan.app;

public interface MainActivity_GeneratedInjector {
    void injectMainActivity(MainActivity mainActivity);
}
