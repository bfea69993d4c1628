/*
 * An empty final class with no members that holds no constants.
 */
package dorvedex.java_conf.gr.jp.flashcard;

public final class ConstantsHolder {
}
