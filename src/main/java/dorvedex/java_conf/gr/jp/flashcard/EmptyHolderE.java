/*
 * Declares an empty final class with no fields or methods.
 */
package dorvedex.java_conf.gr.jp.flashcard;

public final class EmptyHolderE {
}
