/*
 * Declares a final public class that has no fields or methods.
 */
package dorvedex.java_conf.gr.jp.flashcard;

public final class EmptyHolder {
}
