/*
 * A single compile-time constant, which the compiler copies into every class that reads it.
 */
package app.telrifen;

/** The app's version name. */
final class BuildConfigVersion {
  static final String NAME = "1.5";
}
